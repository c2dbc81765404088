/*
 * Builds a BannerAdapter from the server's network waterfall, the ad config, local extras and the
 * app's settings; the adapter reports back to the caller through the given listener.
 */
package com.galtalin.base.ads.internal.banner;

import android.content.Context;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;

import java.util.List;
import java.util.Map;

/**
 * Builds the banner adapter; the banner ad finds it by name.
 */
public final class BannerAdapterFactory {

    /**
     * Not instantiable; create is static.
     */
    private BannerAdapterFactory() {
    }

    public static BannerAdapter create(Context context, List<AdNetworkData> adNetworks, AdConfig adConfig,
                                       Map<String, Object> localExtras, XmAdSettings adSettings,
                                       BannerAdapter.BannerAdapterListener listener) {
        // Each call gives a new adapter, so each load gets its own waterfall state.
        return new BannerAdapter(context, adNetworks, adConfig, localExtras, adSettings, listener);
    }
}
