// Stand-in for the InMobi SDK's banner view (com.inmobi.ads.InMobiBanner). load answers on the main looper;
// click, leave and dismiss are what the person looking at it does.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends View {

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }

    public static InMobiBanner last;
    public final long placementId;
    public int bannerWidth, bannerHeight;
    private BannerAdListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        last = this;
    }

    public void setBannerSize(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the InMobi SDK, which requests the banner from its servers, no request is made here:
     * the answer, posted to the main looper, is a fill unless InMobiSdk.noFill was set at the
     * call.
     */
    public void load() {
        final boolean fill = !InMobiSdk.noFill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fill)
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                else
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("No fill for placement " + placementId));
            }
        });
    }

    public void click() {
        listener.onAdInteraction(this, new HashMap<Object, Object>());
    }

    public void leave() {
        listener.onUserLeftApplication(this);
    }

    public void dismiss() {
        listener.onAdDismissed(this);
    }
}
