package com.galtalin.base.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.AdFormat;
import com.galtalin.base.ads.internal.BaseAdManager;
import com.galtalin.base.ads.internal.InternalInterstitialAd;
import com.galtalin.base.ads.internal.LoadTimeTracker;

/**
 * A full-screen interstitial. load asks the ad server for the app's interstitial unit and loads
 * the first network in its waterfall that fills; show puts it on screen.
 */
public class XmInterstitial extends FrameLayout {

    private final InternalInterstitialAd interstitialAd;

    public XmInterstitial(Context context) {
        super(context);
        interstitialAd = new InternalInterstitialAd(context, this);
    }

    public void setInterstitialAdListener(XmInterstitialAdListener listener) {
        interstitialAd.listener = listener;
    }

    /**
     * settings may be null for none.
     */
    public void load(XmAdSettings settings) {
        interstitialAd.adSettings = settings != null ? settings : InternalInterstitialAd.createDefaultSettings();
        interstitialAd.eventTracker = new LoadTimeTracker();
        interstitialAd.ready = false;
        interstitialAd.loading = true;
        BaseAdManager.requestAd(getContext(), interstitialAd.serverRequester, AdFormat.INTERSTITIAL, 0, interstitialAd);
    }

    public boolean isReady() {
        return interstitialAd.ready;
    }

    /**
     * Returns whether the ad went on screen. While it shows or loads the listener hears
     * AD_SHOWING or AD_LOADING; before it has loaded nothing happens.
     */
    public boolean show() {
        return interstitialAd.show();
    }

    public void destroy() {
        interstitialAd.destroy();
    }
}
