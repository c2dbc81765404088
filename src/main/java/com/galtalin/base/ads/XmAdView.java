package com.galtalin.base.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.AdFormat;
import com.galtalin.base.ads.internal.BaseAdManager;
import com.galtalin.base.ads.internal.InternalBannerAd;
import com.galtalin.base.ads.internal.LoadTimeTracker;
import com.galtalin.base.ads.internal.banner.BannerEvents;

/**
 * A banner slot. loadAd asks the ad server for the app's banner unit and shows the banner of the
 * first network in its waterfall that fills.
 */
public class XmAdView extends FrameLayout {

    private final InternalBannerAd bannerAd;
    private BannerEvents bannerEvents;

    /**
     * adSize is the slot's size in dp; the server's ad unit size replaces it when it has one.
     */
    public XmAdView(Context context, XmAdSize adSize) {
        super(context);
        bannerAd = new InternalBannerAd(context, this);
        bannerAd.adSize = adSize;
    }

    public AdFormat getAdFormat() {
        return AdFormat.BANNER;
    }

    public void setBannerAdListener(XmBannerAdListener listener) {
        bannerAd.listener = listener;
    }

    /**
     * settings may be null for none.
     */
    public void loadAd(XmAdSettings settings) {
        bannerAd.adSettings = settings != null ? settings : InternalBannerAd.createDefaultSettings();
        bannerAd.eventTracker = new LoadTimeTracker();
        bannerAd.loading = true;
        int height = bannerAd.adSize != null && bannerAd.adSize.getHeight() != null ? bannerAd.adSize.getHeight() : 0;
        BaseAdManager.requestAd(getContext(), bannerAd.serverRequester, AdFormat.BANNER, height, bannerAd);
    }

    /**
     * Replaces what the slot shows by the network's banner.
     */
    public void setAdContentView(View bannerView, FrameLayout.LayoutParams layoutParams, BannerEvents events) {
        removeAllViews();
        bannerEvents = events;
        addView(bannerView, layoutParams);
    }

    /**
     * A touch on the banner makes the expansion or leave that follows an expected one.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && bannerEvents != null) {
            bannerEvents.markLeft();
        }
        return false;
    }

    public void destroy() {
        bannerAd.destroy();
        removeAllViews();
    }
}
