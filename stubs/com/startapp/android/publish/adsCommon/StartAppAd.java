// Stand-in for the StartApp SDK's full-screen ad (com.startapp.android.publish.adsCommon.StartAppAd).
// A load is answered on the main looper; click, close and complete are what the person watching does.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

public class StartAppAd extends Ad {

    public enum AdMode { FULLPAGE, VIDEO, REWARDED_VIDEO }

    public static StartAppAd last;
    public static boolean splashDisabled, autoInterstitialDisabled;

    public AdMode mode;
    public AdPreferences preferences;
    public boolean shown;
    private boolean ready;
    private VideoListener videoListener;
    private AdDisplayListener displayListener;

    public StartAppAd(Context context) {
        last = this;
    }

    public static void disableSplash() {
        splashDisabled = true;
    }

    public static void disableAutoInterstitial() {
        autoInterstitialDisabled = true;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * Unlike the StartApp SDK, which fetches the ad from its servers, no request is made here: the
     * main-looper answer follows StartAppSDK.noFill as read at the call.
     */
    public void loadAd(AdMode mode, AdPreferences preferences, final AdEventListener listener) {
        this.mode = mode;
        this.preferences = preferences;
        final boolean fill = !StartAppSDK.noFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = fill;
                if (fill)
                    listener.onReceiveAd(StartAppAd.this);
                else
                    listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No ad screen is opened here, unlike the SDK; only adDisplayed is posted.
     */
    public void showAd(final AdDisplayListener listener) {
        displayListener = listener;
        ready = false;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.adDisplayed(StartAppAd.this);
            }
        });
    }

    public void click() {
        displayListener.adClicked(this);
    }

    public void complete() {
        if (videoListener != null)
            videoListener.onVideoCompleted();
    }

    public void close() {
        shown = false;
        displayListener.adHidden(this);
    }
}
