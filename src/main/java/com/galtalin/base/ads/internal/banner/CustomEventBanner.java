package com.galtalin.base.ads.internal.banner;

import android.content.Context;
import android.view.View;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import java.util.Map;

/**
 * A network's banner in the waterfall. Subclasses need a public no-argument constructor, since
 * the adapter creates them by class name.
 */
public abstract class CustomEventBanner {

    /**
     * localExtras holds "ad_width" and "ad_height" in dp; serverParams holds the network's
     * parameters from the ad server.
     */
    public abstract void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras,
                                    Map<String, String> serverParams, XmAdSettings adSettings);

    /**
     * Called when the adapter drops this banner; no callback may follow.
     */
    public abstract void onInvalidate();

    public interface CustomEventBannerListener {
        /**
         * Also called for each refresh after the first load.
         */
        void onBannerLoaded(String networkName, View view);

        /**
         * NETWORK_NO_FILL lets the waterfall go on with the next network.
         */
        void onBannerFailedToLoad(String networkName, XmErrorCode errorCode);

        void onBannerExpanded(String networkName);

        void onBannerCollapsed(String networkName);

        void onBannerClicked(String networkName);

        void onLeaveApplication(String networkName);
    }
}
