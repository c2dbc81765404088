// Stand-in for the InMobi SDK's full-screen ad (com.inmobi.ads.InMobiInterstitial). load answers on the main
// looper; click, leave and close are what the person watching does.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {

    public interface InterstitialAdListener2 {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdDismissed(InMobiInterstitial ad);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    public static InMobiInterstitial last;
    public final long placementId;
    public String keywords;
    public boolean shown;
    private boolean ready;
    private InterstitialAdListener2 listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
        last = this;
    }

    public void setInterstitialAdListener(InterstitialAdListener2 listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Unlike the InMobi SDK, which fetches the ad from its servers, no request is made here: the
     * posted answer is a fill unless InMobiSdk.noFill was set at the call.
     */
    public void load() {
        final boolean fill = !InMobiSdk.noFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (fill) {
                    ready = true;
                    listener.onAdReceived(InMobiInterstitial.this);
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("No fill for placement " + placementId));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the SDK, which opens the ad full screen, this only flags shown and posts
     * onAdWillDisplay then onAdDisplayed.
     */
    public void show() {
        ready = false;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdWillDisplay(InMobiInterstitial.this);
                    listener.onAdDisplayed(InMobiInterstitial.this);
                }
            }
        });
    }

    public void click() {
        listener.onAdInteraction(this, new HashMap<Object, Object>());
    }

    public void leave() {
        listener.onUserLeftApplication(this);
    }

    public void close() {
        shown = false;
        if (listener != null)
            listener.onAdDismissed(this);
    }
}
