// Stand-in for the Facebook Audience Network SDK's NativeAd: keeps its placement, its AdListener and the view
// the app registered for it; every registered view and its ad are kept in one map of the class (weakly, like
// the views). loadAd answers on the main looper; impression and click are what the person looking does.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class NativeAd implements Ad {

    private static WeakHashMap<View, WeakReference<NativeAd>> registeredViews = new WeakHashMap<View, WeakReference<NativeAd>>();

    private final String placementId;
    private AdListener listener;
    private View adView;

    public NativeAd(Context context, String placementId) {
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
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    public void registerViewForInteraction(View view) {
        adView = view;
        registeredViews.put(view, new WeakReference<NativeAd>(this));
    }

    public void impression() {
        listener.onLoggingImpression(this);
    }

    public void click() {
        listener.onAdClicked(this);
    }
}
