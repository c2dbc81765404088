// Stand-in for the AdColony SDK's filled full-screen ad (com.adcolony.sdk.AdColonyInterstitial). show displays
// it; click, complete (with the zone's reward), expire and close are what the person watching does.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {

    public static AdColonyInterstitial last;
    public final String zoneId;
    public final AdColonyAdOptions options;
    public boolean shown;
    private boolean expired;
    private AdColonyInterstitialListener listener;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        this.zoneId = zoneId;
        this.listener = listener;
        this.options = options;
        last = this;
    }

    public void setListener(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    public boolean isExpired() {
        return expired;
    }

    /**
     * Returns nothing in this stub, unlike the AdColony SDK, whose show returns a boolean telling
     * whether the ad will be shown.
     */
    public void show() {
        if (expired || shown)
            return;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onOpened(AdColonyInterstitial.this);
            }
        });
    }

    public void click() {
        listener.onClicked(this);
    }

    public void complete(String rewardName, int rewardAmount) {
        if (AdColony.rewardListener != null)
            AdColony.rewardListener.onReward(new AdColonyReward(rewardName, rewardAmount));
    }

    public void expire() {
        expired = true;
        if (listener != null)
            listener.onExpiring(this);
    }

    public void close() {
        expired = true;
        if (listener != null)
            listener.onClosed(this);
    }

    public void destroy() {
        expired = true;
    }
}
