package com.galtalin.base.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.AdFormat;
import com.galtalin.base.ads.internal.BaseAdManager;
import com.galtalin.base.ads.internal.LoadTimeTracker;
import com.galtalin.base.ads.internal.VideoAdManager;

/**
 * A full-screen video ad. load asks the ad server for the app's video unit and loads the first
 * network in its waterfall that fills; show plays it.
 */
public class XmVideoAd extends FrameLayout {

    private final VideoAdManager manager;

    public XmVideoAd(Context context) {
        super(context);
        manager = new VideoAdManager(context, this);
    }

    public void setVideoAdListener(XmVideoAdListener listener) {
        manager.listener = listener;
    }

    /**
     * settings may be null for none.
     */
    public void load(XmAdSettings settings) {
        manager.adSettings = settings != null ? settings : VideoAdManager.createDefaultSettings();
        manager.eventTracker = new LoadTimeTracker();
        manager.ready = false;
        manager.loading = true;
        BaseAdManager.requestAd(getContext(), manager.serverRequester, AdFormat.VIDEO, 0, manager);
    }

    public boolean isReady() {
        return manager.ready;
    }

    /**
     * Returns whether the video started showing. While it shows or loads the listener hears
     * AD_SHOWING or AD_LOADING through onVideoFailedToPlay; before it has loaded nothing happens.
     */
    public boolean show() {
        return manager.show();
    }

    public void destroy() {
        manager.destroy();
    }
}
