/*
 * Builds an InterstitialAdapter from the server's waterfall, ad config and app settings; unlike
 * the banner factory it takes no local extras, and each call gives a new adapter.
 */
package com.galtalin.base.ads.internal.interstitial;

import android.content.Context;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;

import java.util.List;

public final class InterstitialAdapterFactory {

    /**
     * Not instantiable; create is static.
     */
    private InterstitialAdapterFactory() {
    }

    public static InterstitialAdapter create(Context context, List<AdNetworkData> adNetworks, AdConfig adConfig,
                                             XmAdSettings adSettings, InterstitialAdapter.InterstitialAdapterListener listener) {
        return new InterstitialAdapter(context, adNetworks, adConfig, adSettings, listener);
    }
}
