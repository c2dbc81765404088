package com.dralatec.traceback.integrations.facebookan;

import android.view.View;

import com.facebook.ads.NativeAd;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Weak map used for holding ad views and their ads, tracking every ad put into it. */
final class WeakViewTracker extends WeakHashMap {
    private FacebookNativeIntegration owner;

    WeakViewTracker(FacebookNativeIntegration owner, WeakHashMap map) {
        this.owner = owner;
        // copied once the owner is set, so the existing entries are tracked as well.
        this.putAll(map);
    }

    @Override
    public final Object put(Object key, Object value) {
        View view = (View) key;
        WeakReference<NativeAd> adRef = (WeakReference<NativeAd>) value;
        if (null != adRef) {
            // we have a view that we're going to be tracking.
            NativeAd ad = adRef.get();
            if (null != ad) {
                owner.trackAdView(ad);
            }
        }

        return super.put(view, adRef);
    }
}
