/*
 * Builds a RewardedVideoAdapter from the server's waterfall, ad config and app settings; like the
 * interstitial factory it takes no local extras, and each call gives a new adapter.
 */
package com.galtalin.base.ads.internal.rwdvideo;

import android.content.Context;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;

import java.util.List;

public final class RewardedVideoAdapterFactory {

    /**
     * Not instantiable; create is static.
     */
    private RewardedVideoAdapterFactory() {
    }

    public static RewardedVideoAdapter create(Context context, List<AdNetworkData> adNetworks, AdConfig adConfig,
                                      XmAdSettings adSettings, RewardedVideoAdapter.RewardedVideoAdapterListener listener) {
        return new RewardedVideoAdapter(context, adNetworks, adConfig, adSettings, listener);
    }
}
