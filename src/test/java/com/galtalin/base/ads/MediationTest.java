/*
 * Robolectric tests that drive each public ad format from the app's side against the local ad
 * server started by StandInTest. They check the recorded listener calls, their order, and the
 * tracking URLs the server received. The custom events in TestCustomEvents fill through a posted
 * main-looper call and keep their instance in static fields, so a test can replay the network's
 * later calls (click, leave, dismiss, complete) by hand. The last two tests feed the managers and
 * adapter factories empty server answers or empty waterfalls and check that each ends with a
 * failure code.
 */
package com.galtalin.base.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.InternalInterstitialAd;
import com.galtalin.base.ads.internal.LoadTimeTracker;
import com.galtalin.base.ads.internal.RewardedVideoAdManager;
import com.galtalin.base.ads.internal.VideoAdManager;
import com.galtalin.base.ads.internal.banner.BannerAdapter;
import com.galtalin.base.ads.internal.banner.BannerAdapterFactory;
import com.galtalin.base.ads.internal.interstitial.InterstitialAdapter;
import com.galtalin.base.ads.internal.interstitial.InterstitialAdapterFactory;
import com.galtalin.base.ads.internal.rwdvideo.RewardedVideoAdapter;
import com.galtalin.base.ads.internal.rwdvideo.RewardedVideoAdapterFactory;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdServerResponse;
import com.galtalin.base.ads.internal.video.VideoAdapter;
import com.galtalin.base.ads.internal.video.VideoAdapterFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Each format from the app's side against the stand-in: the waterfall skips the first network
 * (no custom event, NETWORK_NO_FILL) and loads the test network named by class in the data file.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationTest extends StandInTest {

    @Test
    public void bannerLandsInTheViewAndSendsItsTrackers() throws Exception {
        // loads is static and counts across tests, so it is zeroed here to count only this test's
        // loads.
        TestCustomEvents.Banner.loads = 0;
        XmAdView view = new XmAdView(activity, new XmAdSize(300, 250));
        activity.setContentView(view);
        view.setBannerAdListener(recorder(XmBannerAdListener.class));
        view.loadAd(null);
        waitFor(() -> events.contains("onBannerLoaded"));
        // The View the test network made must be the ad view's first child, which shows the banner
        // was placed in it.
        assertSame(TestCustomEvents.banner.view, view.getChildAt(0));
        // the mopub network's class is missing: skipped, and the next network loads once
        assertEquals(1, TestCustomEvents.Banner.loads);
        assertEquals("app-banner", TestCustomEvents.banner.params.get("aNAppId"));
        // the server's 320x50 replaced the view's own size
        assertEquals(50 * activity.getResources().getDisplayMetrics().density, view.getChildAt(0).getLayoutParams().height, 1);

        // a touch makes the leave expected; after a refresh an expansion counts as a bad ad
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // From here the network's calls are replayed by hand: a leave after the touch, a second
        // load as the refresh, an expansion after it, and a click.
        TestCustomEvents.banner.listener.onLeaveApplication("test");
        TestCustomEvents.banner.listener.onBannerLoaded("test", TestCustomEvents.banner.view);
        TestCustomEvents.banner.listener.onBannerExpanded("test");
        TestCustomEvents.banner.listener.onBannerClicked("test");
        // The failed networks are listed in fANIds, and the impression of the refresh carries
        // refr=1.
        waitForHits("/track/networkRequest?unit=banner&aNId=12:banner-test&fANIds=11:banner-acme,13:banner-mopub&ver=1.3.3",
                "/track/impression?unit=banner&aNId=12:banner-test&ver=1.3.3",
                "/track/impression?unit=banner&aNId=12:banner-test&ver=1.3.3&refr=1",
                "/track/badAd?unit=banner&aNId=12:banner-test&ver=1.3.3",
                "/track/click?unit=banner&aNId=12:banner-test&ver=1.3.3");
        waitFor(() -> events.contains("onBannerClicked"));
        // Only the expansion after the refresh is a bad ad, so badAd is hit exactly once and the
        // leave after the touch adds none.
        assertEquals(1, server.requestsTo("/track/badAd").size());
        // Every replayed call still reaches the app listener, including the expansion reported as
        // a bad ad.
        assertEquals(Arrays.asList("onBannerLoaded", "onLeaveApplication", "onBannerLoaded", "onBannerExpanded", "onBannerClicked"), events);
    }

    @Test
    public void interstitialShowsAfterLoadAndRefusesOtherwise() throws Exception {
        XmInterstitial ad = new XmInterstitial(activity);
        ad.setInterstitialAdListener(recorder(XmInterstitialAdListener.class));
        assertFalse(ad.show());
        ad.load(null);
        // Of the two refused shows before the ad is ready, only one reaches the listener: the list
        // below holds a single AD_LOADING.
        assertFalse(ad.show());
        waitFor(() -> ad.isReady());
        // the mopub network's class is missing: skipped, and the next network loads once
        assertEquals("app-interstitial", TestCustomEvents.interstitial.params.get("aNAppId"));
        // The test network's showInterstitial reports the show at once, inside the show call.
        assertTrue(ad.show());
        waitFor(() -> events.contains("onInterstitialShown"));
        // While the ad is showing, a second show is refused and reported as AD_SHOWING.
        assertFalse(ad.show());
        TestCustomEvents.interstitial.listener.onInterstitialClicked("test");
        waitFor(() -> events.contains("onInterstitialClicked"));
        TestCustomEvents.interstitial.listener.onInterstitialDismissed("test");
        // After dismissal no ad is ready.
        assertFalse(ad.isReady());
        assertEquals(Arrays.asList("onInterstitialFailedToLoad:AD_LOADING", "onInterstitialLoaded", "onInterstitialShown",
                "onInterstitialFailedToLoad:AD_SHOWING", "onInterstitialClicked", "onInterstitialDismissed"), events);
        waitForHits("/track/networkRequest?unit=interstitial&aNId=12:interstitial-test&fANIds=11:interstitial-acme,13:interstitial-mopub&ver=1.3.3",
                "/track/impression?unit=interstitial&aNId=12:interstitial-test&ver=1.3.3",
                "/track/click?unit=interstitial&aNId=12:interstitial-test&ver=1.3.3");
    }

    @Test
    public void videoPlaysToCompletion() throws Exception {
        XmVideoAd ad = new XmVideoAd(activity);
        ad.setVideoAdListener(recorder(XmVideoAdListener.class));
        // Empty settings are passed here, while the other formats load with null.
        ad.load(new XmAdSettings());
        assertFalse(ad.show());
        waitFor(() -> events.contains("onVideoLoaded"));
        assertTrue(ad.show());
        waitFor(() -> events.contains("onVideoOpened"));
        assertFalse(ad.show());
        // Complete and close are replayed by hand, and both reach the app as onVideoComplete and
        // onVideoClosed.
        TestCustomEvents.video.listener.onVideoAdComplete("test");
        TestCustomEvents.video.listener.onVideoAdClosed("test");
        waitFor(() -> events.contains("onVideoClosed"));
        assertFalse(ad.isReady());
        assertEquals(Arrays.asList("onVideoFailedToPlay:AD_LOADING", "onVideoLoaded", "onVideoOpened",
                "onVideoFailedToPlay:AD_SHOWING", "onVideoComplete", "onVideoClosed"), events);
        // For video the network ids in the URLs are 12:2 and 11:1, and fANIds lists a single
        // failed network.
        waitForHits("/track/networkRequest?unit=video&aNId=12:2&fANIds=11:1&ver=1.3.3",
                "/track/impression?unit=video&aNId=12:2&ver=1.3.3",
                "/track/videoComplete?unit=video&aNId=12:2&ver=1.3.3");
    }

    @Test
    public void rewardedVideoCompletesWithItsReward() throws Exception {
        XmRewardedVideoAd ad = new XmRewardedVideoAd(activity);
        ad.setRewardedVideoAdListener(recorder(XmRewardedVideoAdListener.class));
        ad.load(null);
        waitFor(() -> ad.isReady());
        assertTrue(ad.show());
        waitFor(() -> events.contains("onRwdVideoOpened"));
        // The reward passes through unchanged: the third recorded call's second argument must be
        // this same instance.
        XmRewardItem reward = new XmRewardItem("coins", 5);
        TestCustomEvents.rewardedVideo.listener.onRwdVideoAdComplete("test", reward);
        TestCustomEvents.rewardedVideo.listener.onRwdVideoAdClicked("test");
        waitFor(() -> events.contains("onRwdVideoClicked"));
        assertEquals(Arrays.asList("onRwdVideoLoaded", "onRwdVideoOpened", "onRwdVideoComplete", "onRwdVideoClicked"), events);
        assertSame(reward, eventArgs.get(2)[1]);
        waitForHits("/track/networkRequest?unit=rewarded_video&aNId=12:2&fANIds=11:1&ver=1.3.3",
                "/track/videoComplete?unit=rewarded_video&aNId=12:2&ver=1.3.3",
                "/track/click?unit=rewarded_video&aNId=12:2&ver=1.3.3");
    }

    @Test
    public void emptyOrFailedServerAnswersReachTheListener() throws Exception {
        File data = File.createTempFile("adunits", ".json");
        // The data file lists the app but no units, so the interstitial load must fail with
        // SERVER_NO_DATA.
        Files.write(data.toPath(), "{\"apps\":[\"com.meltetro.snakesmash\"],\"units\":[]}".getBytes("UTF-8"));
        startServer(data);
        XmInterstitial interstitial = new XmInterstitial(activity);
        interstitial.setInterstitialAdListener(recorder(XmInterstitialAdListener.class));
        interstitial.load(null);
        waitFor(() -> events.contains("onInterstitialFailedToLoad:SERVER_NO_DATA"));

        // The file is rewritten without restarting the server; with no app listed, the video load
        // must fail with SERVER_ERROR and leave nothing ready.
        Files.write(data.toPath(), "{\"apps\":[],\"units\":[]}".getBytes("UTF-8"));
        XmVideoAd video = new XmVideoAd(activity);
        video.setVideoAdListener(recorder(XmVideoAdListener.class));
        video.load(null);
        waitFor(() -> events.contains("onVideoFailedToLoad:SERVER_ERROR"));
        assertFalse(video.isReady());
        data.delete();
    }

    @Test
    public void answersWithoutAnAdUnitOrANetworkEndTheLoad() throws Exception {
        // The managers are built directly, with their listener and load tracker set by hand, and
        // each gets an empty AdServerResponse.
        InternalInterstitialAd interstitial = new InternalInterstitialAd(activity, new XmInterstitial(activity));
        interstitial.listener = recorder(XmInterstitialAdListener.class);
        interstitial.eventTracker = new LoadTimeTracker();
        interstitial.onServerResponse(new AdServerResponse());
        VideoAdManager video = new VideoAdManager(activity, new XmVideoAd(activity));
        video.listener = recorder(XmVideoAdListener.class);
        video.eventTracker = new LoadTimeTracker();
        video.onServerResponse(new AdServerResponse());
        RewardedVideoAdManager rewarded = new RewardedVideoAdManager(activity, new XmRewardedVideoAd(activity));
        rewarded.listener = recorder(XmRewardedVideoAdListener.class);
        rewarded.eventTracker = new LoadTimeTracker();
        rewarded.onServerResponse(new AdServerResponse());
        // Waits until all three failures have arrived, then checks them in call order:
        // interstitial, video, rewarded video.
        waitFor(() -> events.size() == 3);
        assertEquals(Arrays.asList("onInterstitialFailedToLoad:SERVER_NO_DATA", "onVideoFailedToLoad:SERVER_NO_DATA",
                "onRwdVideoFailedToLoad:SERVER_NO_DATA"), events);

        // a waterfall with no networks (or none at all) ends with NO_FILL
        events.clear();
        List<AdNetworkData> none = new ArrayList<>();
        // loadBanner is not public, so it is called by reflection on the adapter the factory
        // built.
        Method loadBanner = BannerAdapter.class.getDeclaredMethod("loadBanner");
        loadBanner.setAccessible(true);
        loadBanner.invoke(BannerAdapterFactory.create(activity, none, new AdConfig(), new HashMap<>(), new XmAdSettings(),
                recorder(BannerAdapter.BannerAdapterListener.class)));
        InterstitialAdapterFactory.create(activity, none, new AdConfig(), new XmAdSettings(),
                recorder(InterstitialAdapter.InterstitialAdapterListener.class)).loadInterstitial();
        // The video factory gets null instead of an empty list and must still end with NO_FILL.
        VideoAdapterFactory.create(activity, null, new AdConfig(), new XmAdSettings(), recorder(VideoAdapter.VideoAdapterListener.class)).loadVideo();
        RewardedVideoAdapterFactory.create(activity, none, new AdConfig(), new XmAdSettings(),
                recorder(RewardedVideoAdapter.RewardedVideoAdapterListener.class)).loadVideo();
        // The video and rewarded-video adapter listeners both use the name onAdFailedToLoad, so
        // the last two entries look the same.
        assertEquals(Arrays.asList("onBannerFailed:NO_FILL", "onInterstitialFailed:NO_FILL", "onAdFailedToLoad:NO_FILL",
                "onAdFailedToLoad:NO_FILL"), events);
    }
}
