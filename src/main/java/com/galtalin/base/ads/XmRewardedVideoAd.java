package com.galtalin.base.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.AdFormat;
import com.galtalin.base.ads.internal.BaseAdManager;
import com.galtalin.base.ads.internal.LoadTimeTracker;
import com.galtalin.base.ads.internal.RewardedVideoAdManager;

/**
 * A full-screen rewarded video ad. load asks the ad server for the app's rewarded video unit and
 * loads the first network in its waterfall that fills; show plays it, and completion brings the
 * reward.
 */
public class XmRewardedVideoAd extends FrameLayout {

    private final RewardedVideoAdManager manager;

    public XmRewardedVideoAd(Context context) {
        super(context);
        manager = new RewardedVideoAdManager(context, this);
    }

    public void setRewardedVideoAdListener(XmRewardedVideoAdListener listener) {
        manager.listener = listener;
    }

    /**
     * settings may be null for none.
     */
    public void load(XmAdSettings settings) {
        manager.adSettings = settings != null ? settings : RewardedVideoAdManager.createDefaultSettings();
        manager.eventTracker = new LoadTimeTracker();
        manager.ready = false;
        manager.loading = true;
        BaseAdManager.requestAd(getContext(), manager.serverRequester, AdFormat.REWARDED_VIDEO, 0, manager);
    }

    public boolean isReady() {
        return manager.ready;
    }

    /**
     * Returns whether the video started showing. While it shows or loads the listener hears
     * AD_SHOWING or AD_LOADING through onRwdVideoFailedToPlay; before it has loaded nothing happens.
     */
    public boolean show() {
        return manager.show();
    }

    public void destroy() {
        manager.destroy();
    }
}
