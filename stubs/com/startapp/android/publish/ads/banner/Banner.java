// Stand-in for the StartApp SDK's banner view (com.startapp.android.publish.ads.banner.Banner). showBanner
// requests the ad and answers on the main looper; click is what the person looking at it does.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.startapp.android.publish.adsCommon.StartAppSDK;

public class Banner extends View {

    public static Banner last;
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
        setVisibility(GONE);
        last = this;
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void showBanner() {
        final boolean fill = !StartAppSDK.noFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    setVisibility(VISIBLE);
                    listener.onReceiveAd(Banner.this);
                } else {
                    listener.onFailedToReceiveAd(Banner.this);
                }
            }
        });
    }

    public void hideBanner() {
        setVisibility(GONE);
    }

    public void click() {
        listener.onClick(this);
    }
}
