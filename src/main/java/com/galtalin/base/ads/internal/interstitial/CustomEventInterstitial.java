package com.galtalin.base.ads.internal.interstitial;

import android.content.Context;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import java.util.Map;

/**
 * A network's interstitial in the waterfall. Subclasses need a public no-argument constructor,
 * since the adapter creates them by class name.
 */
public abstract class CustomEventInterstitial {

    public abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener,
                                          Map<String, Object> localExtras, Map<String, String> serverParams,
                                          XmAdSettings adSettings);

    public abstract void showInterstitial();

    /**
     * Called when the adapter drops this interstitial; no callback may follow.
     */
    public abstract void onInvalidate();

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded(String networkName);

        /**
         * NETWORK_NO_FILL lets the waterfall go on with the next network.
         */
        void onInterstitialFailedToLoad(String networkName, XmErrorCode errorCode);

        void onInterstitialShown(String networkName);

        void onInterstitialClicked(String networkName);

        void onInterstitialDismissed(String networkName);

        void onInterstitialLeaveApplication(String networkName);

        void onInterstitialExpiring(String networkName);
    }
}
