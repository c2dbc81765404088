// Stand-in for the Facebook Audience Network SDK's InterstitialAd: keeps its placement and its
// InterstitialAdListener. loadAd answers on the main looper; show, click and dismiss are what the person
// watching does, each told to the listener the ad has at that moment.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public void show() {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
    }

    public void click() {
        listener.onAdClicked(this);
    }

    public void dismiss() {
        listener.onInterstitialDismissed(this);
    }
}
