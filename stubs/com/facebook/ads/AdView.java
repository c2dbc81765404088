// Stand-in for the Facebook Audience Network SDK's banner view (com.facebook.ads.AdView): keeps its placement
// and its AdListener; loadAd puts the banner's web view inside and answers on the main looper; impression and
// click are what the person looking does.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (getChildCount() == 0)
            addView(new WebView(getContext()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdLoaded(AdView.this);
            }
        });
    }

    public void impression() {
        listener.onLoggingImpression(this);
    }

    public void click() {
        listener.onAdClicked(this);
    }
}
