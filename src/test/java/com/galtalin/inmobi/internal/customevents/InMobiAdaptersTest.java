/*
 * Drives the InMobi banner, interstitial and video adapters through the public ad classes that
 * NetworkCases loads from a served waterfall, then reads what reached InMobiSdk's static fields
 * (app id, targeting) and the last InMobiBanner or InMobiInterstitial, along with the event names
 * the recording listeners collected. The actions a person takes in an ad are played with act,
 * which idles the main looper before each step so that earlier callbacks are handed on first.
 */
package com.galtalin.inmobi.internal.customevents;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.CustomEventBanner;
import com.galtalin.base.ads.internal.interstitial.CustomEventInterstitial;
import com.galtalin.base.ads.internal.video.CustomEventVideo;
import com.galtalin.startapp.NetworkCases;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InMobiAdaptersTest extends NetworkCases {

    @Before
    public void fill() {
        // noFill is a static field, so it would carry over from noFillEndsTheLoadWithNoFill into
        // later tests without this reset.
        InMobiSdk.noFill = false;
    }

    @Test
    public void eachFormatLoadsShowsAndReportsThePersonsActions() throws Exception {
        // Each row is the format, the placement key its adapter reads, and the public events
        // expected in order; the banner's leave shows up as onLeaveApplication and its dismiss as
        // onBannerCollapsed.
        String[][] cases = {
                {"banner", "banner_placement_id", "onBannerLoaded onBannerClicked onLeaveApplication onBannerCollapsed"},
                {"interstitial", "interstitial_placement_id", "onInterstitialLoaded onInterstitialShown onInterstitialClicked onInterstitialLeaveApplication onInterstitialDismissed"},
                {"video", "video_placement_id", "onVideoLoaded onVideoOpened onVideoClicked onVideoLeftApplication onVideoClosed"},
        };
        long placement = 100;
        for (String[] c : cases) {
            // The pre-increment gives the banner placement 101, the interstitial 102 and the video
            // 103, and that same value is then compared with the created ad's placementId.
            Object ad = load(c[0], null, network("inmobi", "aNAppId", "im-" + c[0], c[1], String.valueOf(++placement)));
            // The per-format app id value shows that this load, not an earlier one, configured the
            // SDK.
            assertEquals("im-" + c[0], InMobiSdk.appId);
            if (c[0].equals("banner")) {
                InMobiBanner banner = InMobiBanner.last;
                assertEquals(placement, banner.placementId);
                // 320 is the width of the XmAdSize that load gives the banner view.
                assertEquals(320, banner.bannerWidth);
                // The banner counts as shown once it has been put into a parent view.
                waitFor(() -> banner.getParent() != null);
                act(banner::click, banner::leave, banner::dismiss);
            } else {
                // Video also takes this branch, so the video adapter is expected to create an
                // InMobiInterstitial.
                InMobiInterstitial interstitial = InMobiInterstitial.last;
                assertEquals(placement, interstitial.placementId);
                assertTrue(show(ad));
                act(interstitial::click, interstitial::leave, interstitial::close);
            }
            // load cleared events, so it holds only this format's run; the format name labels a
            // failing assertion.
            assertEquals(c[0], c[2], String.join(" ", events));
        }
    }

    @Test
    public void missingAppIdOrPlacementFailsWithNetworkNoFillAndTheWaterfallGoesOn() throws Exception {
        XmAdSettings settings = new XmAdSettings();
        // Two bad configurations: an app id with no placement, and placements for all three
        // formats with no app id.
        Map<String, String> noPlacement = Collections.singletonMap("aNAppId", "im");
        Map<String, String> noAppId = new HashMap<>();
        for (String key : asList("banner_placement_id", "interstitial_placement_id", "video_placement_id")) {
            noAppId.put(key, "7");
        }
        for (Map<String, String> params : asList(noPlacement, noAppId)) {
            // The adapters are called directly and nothing waits afterwards, so each failure must
            // be recorded by the time its call returns; the six events come banner, interstitial,
            // video for each map in turn.
            new CustomEventBannerInMobi().loadBanner(activity, recorder(CustomEventBanner.CustomEventBannerListener.class), null, params, settings);
            new CustomEventInterstitialInMobi().loadInterstitial(activity, recorder(CustomEventInterstitial.CustomEventInterstitialListener.class), null, params, settings);
            new CustomEventVideoInMobi().load(activity, recorder(CustomEventVideo.CustomEventVideoListener.class), null, params, settings);
        }
        // At adapter level the video failure is onVideoAdFailedToLoad, while the public listener
        // in noFillEndsTheLoadWithNoFill reports onVideoFailedToLoad.
        assertEquals(asList("onBannerFailedToLoad:NETWORK_NO_FILL", "onInterstitialFailedToLoad:NETWORK_NO_FILL", "onVideoAdFailedToLoad:NETWORK_NO_FILL",
                "onBannerFailedToLoad:NETWORK_NO_FILL", "onInterstitialFailedToLoad:NETWORK_NO_FILL", "onVideoAdFailedToLoad:NETWORK_NO_FILL"), events);

        for (String format : asList("banner", "interstitial", "video")) {
            // The first network has placement 8 but no app id and fails; appId becoming "next"
            // proves the second network was tried, and a first public event ending in Loaded shows
            // the first failure was not handed to the app.
            load(format, null, network("inmobi", format + "_placement_id", "8"), network("inmobi", "aNAppId", "next", format + "_placement_id", "9"));
            assertEquals(format, "next", InMobiSdk.appId);
            assertTrue(format, events.get(0).endsWith("Loaded"));
        }
    }

    @Test
    public void noFillEndsTheLoadWithNoFill() throws Exception {
        InMobiSdk.noFill = true;
        load("video", null, network("inmobi", "aNAppId", "im", "video_placement_id", "5"));
        // A real no fill reaches the public listener as NO_FILL, unlike the NETWORK_NO_FILL the
        // adapters give for a bad configuration, and it is the only event.
        assertEquals(asList("onVideoFailedToLoad:NO_FILL"), events);
    }

    @Test
    public void targetingReachesTheSdkAndTheAd() throws Exception {
        // targeting() gives age "34", gender "Female" and location 52.5, 13.4 with accuracy 20,
        // which must arrive on the SDK as an int, an enum and a Location.
        load("banner", targeting(), network("inmobi", "aNAppId", "im", "banner_placement_id", "5"));
        assertEquals(InMobiSdk.Gender.FEMALE, InMobiSdk.gender);
        assertEquals(34, InMobiSdk.age);
        assertEquals(52.5, InMobiSdk.location.getLatitude(), 0);
        assertEquals(13.4, InMobiSdk.location.getLongitude(), 0);
        assertEquals(20f, InMobiSdk.location.getAccuracy(), 0);

        load("interstitial", targeting(), network("inmobi", "aNAppId", "im", "interstitial_placement_id", "6"));
        // Keywords go to the ad object rather than the SDK, and the comma list arrives unchanged.
        assertEquals("puzzle,snake", InMobiInterstitial.last.keywords);
    }
}
