/*
 * Custom events used as ad networks in the mediation tests. On each load an event stores itself in
 * a static field of the outer class, keeps the listener it was given, and posts the loaded call to
 * the main looper instead of making it inside load. Tests then use these fields to read what the
 * event received and to replay the network's later calls by hand. Video and rewarded video also
 * post their opened call from show, while the interstitial reports its show directly inside
 * showInterstitial.
 */
package com.galtalin.base.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.CustomEventBanner;
import com.galtalin.base.ads.internal.interstitial.CustomEventInterstitial;
import com.galtalin.base.ads.internal.rwdvideo.CustomEventRewardedVideo;
import com.galtalin.base.ads.internal.video.CustomEventVideo;

import java.util.Map;

/** Test networks the waterfall picks by class name from the stand-in's data; each fills at once. */
public final class TestCustomEvents {
    /**
     * Each field is set by the latest load of its format and never cleared here, so until a test's
     * own load runs it can still hold an earlier test's instance.
     */
    static Banner banner;
    static Interstitial interstitial;
    static Video video;
    static RewardedVideo rewardedVideo;

    /**
     * The listener call runs on a later main-looper turn, after the caller's load has returned, so
     * tests must idle the looper before they see the fill.
     */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Banner extends CustomEventBanner {
        /**
         * Counts loadBanner calls over all instances; the tests reset it before counting.
         */
        static int loads;
        CustomEventBannerListener listener;
        View view;
        Map<String, String> params;

        @Override
        public void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras,
                               Map<String, String> serverParams, XmAdSettings adSettings) {
            banner = this;
            loads++;
            this.listener = listener;
            this.params = serverParams;
            // A plain View serves as the ad content, which the tests expect to find as the ad
            // view's child.
            view = new View(context);
            post(() -> listener.onBannerLoaded("test", view));
        }

        @Override
        public void onInvalidate() {
        }
    }

    public static final class Interstitial extends CustomEventInterstitial {
        CustomEventInterstitialListener listener;
        Map<String, String> params;

        @Override
        public void loadInterstitial(Context context, CustomEventInterstitialListener listener, Map<String, Object> localExtras,
                                     Map<String, String> serverParams, XmAdSettings adSettings) {
            interstitial = this;
            this.listener = listener;
            this.params = serverParams;
            post(() -> listener.onInterstitialLoaded("test"));
        }

        @Override
        public void showInterstitial() {
            // reports the show at once, as some networks do
            listener.onInterstitialShown("test");
        }

        @Override
        public void onInvalidate() {
        }
    }

    public static final class Video extends CustomEventVideo {
        CustomEventVideoListener listener;

        @Override
        protected void load(Context context, CustomEventVideoListener listener, Map<String, Object> localExtras,
                            Map<String, String> serverParams, XmAdSettings adSettings) {
            video = this;
            this.listener = listener;
            post(() -> listener.onVideoAdLoaded("test"));
        }

        @Override
        protected void show() {
            post(() -> listener.onVideoAdOpened("test"));
        }

        @Override
        protected void pause(Context context) {
        }

        @Override
        protected void resume(Context context) {
        }

        @Override
        protected void destroy(Context context) {
        }

        @Override
        protected void onInvalidate() {
        }
    }

    public static final class RewardedVideo extends CustomEventRewardedVideo {
        CustomEventRewardedVideoListener listener;

        @Override
        protected void load(Context context, CustomEventRewardedVideoListener listener, Map<String, Object> localExtras,
                            Map<String, String> serverParams, XmAdSettings adSettings) {
            rewardedVideo = this;
            this.listener = listener;
            post(() -> listener.onRwdVideoAdLoaded("test"));
        }

        @Override
        protected void show() {
            post(() -> listener.onRwdVideoAdOpened("test"));
        }

        @Override
        protected void pause(Context context) {
        }

        @Override
        protected void resume(Context context) {
        }

        @Override
        protected void destroy(Context context) {
        }

        @Override
        protected void onInvalidate() {
        }
    }
}
