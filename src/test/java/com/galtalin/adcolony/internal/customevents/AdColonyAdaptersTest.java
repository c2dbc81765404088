/*
 * Robolectric tests for the AdColony video and rewarded-video custom events, run through the load,
 * show and act helpers of NetworkCases. The AdColony classes expose static fields (appId, zoneIds,
 * noFill, the last interstitial and its options) that show what the adapter passed on. Listener
 * calls gather in events and their arguments in eventArgs, and the tests compare them in order, as
 * one space-joined string or as a list. The @Before method turns noFill off, so every test starts
 * with ads that fill.
 */
package com.galtalin.adcolony.internal.customevents;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.galtalin.base.ads.XmRewardItem;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.rwdvideo.CustomEventRewardedVideo;
import com.galtalin.base.ads.internal.video.CustomEventVideo;
import com.galtalin.startapp.NetworkCases;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdColonyAdaptersTest extends NetworkCases {

    @Before
    public void fill() {
        // noFill is static, so a test that sets it would otherwise leave it on for the tests after
        // it.
        AdColony.noFill = false;
    }

    @Test
    public void eachFormatLoadsShowsAndReportsThePersonsActions() throws Exception {
        // Each case pairs a format with the full, space-joined list of listener calls expected
        // from load to close.
        String[][] cases = {
                {"video", "onVideoLoaded onVideoOpened onVideoStartedPlaying onVideoClicked onVideoLeftApplication onVideoExpiring onVideoClosed"},
                {"rewarded_video", "onRwdVideoLoaded onRwdVideoOpened onRwdVideoStartedPlaying onRwdVideoClicked onRwdVideoLeftApplication onRwdVideoComplete onRwdVideoExpiring onRwdVideoClosed"},
        };
        for (String[] c : cases) {
            // The network takes name, key, value pairs; for "video" the app id is ac-video and
            // video_zone_id is zone-video, which the assertions below read back from AdColony.
            Object ad = load(c[0], null, network("adcolony", "aNAppId", "ac-" + c[0], c[0] + "_zone_id", "zone-" + c[0]));
            assertEquals("ac-" + c[0], AdColony.appId);
            assertArrayEquals(new String[]{"zone-" + c[0]}, AdColony.zoneIds);
            AdColonyInterstitial interstitial = AdColonyInterstitial.last;
            assertEquals("zone-" + c[0], interstitial.zoneId);
            assertTrue(show(ad));
            // act plays click, a completion of 25 "coins", expire and close in that order; the
            // expected list also holds calls the test never triggers itself, such as the opened
            // and left-application ones.
            act(interstitial::click, () -> interstitial.complete("coins", 25), interstitial::expire, interstitial::close);
            assertEquals(c[0], c[1], String.join(" ", events));
        }
        // The reward is the second argument of onRwdVideoComplete, built from complete("coins",
        // 25).
        XmRewardItem reward = (XmRewardItem) eventArgs.get(events.indexOf("onRwdVideoComplete"))[1];
        assertEquals("coins", reward.getType());
        assertEquals(25, reward.getAmount());
    }

    @Test
    public void missingAppIdOrZoneFailsWithTheAdaptersCodeAndTheWaterfallGoesOn() throws Exception {
        XmAdSettings settings = new XmAdSettings();
        Map<String, String> noZone = Collections.singletonMap("aNAppId", "ac");
        // These loads call the custom events directly, outside any waterfall, with a settings
        // object shared by all three.
        new CustomEventVideoAdColony().load(activity, recorder(CustomEventVideo.CustomEventVideoListener.class), null, noZone, settings);
        new CustomEventRewardedVideoAdColony().load(activity, recorder(CustomEventRewardedVideo.CustomEventRewardedVideoListener.class), null, noZone, settings);
        new CustomEventVideoAdColony().load(activity, recorder(CustomEventVideo.CustomEventVideoListener.class), null,
                Collections.singletonMap("video_zone_id", "z"), settings);
        // A video with no zone and a video with no app id both give INVALID_DATA, while the
        // rewarded video with no zone reports NETWORK_NO_FILL.
        assertEquals(asList("onVideoAdFailedToLoad:INVALID_DATA", "onRwdVideoAdFailedToLoad:NETWORK_NO_FILL", "onVideoAdFailedToLoad:INVALID_DATA"), events);

        for (String format : asList("video", "rewarded_video")) {
            // The first network has no zone and fails, so the load must move on to the second; its
            // app id "next" must become AdColony.appId and the first event must be a loaded call.
            load(format, null, network("adcolony", "aNAppId", "first"), network("adcolony", "aNAppId", "next", format + "_zone_id", "z"));
            assertEquals(format, "next", AdColony.appId);
            assertTrue(format, events.get(0).endsWith("Loaded"));
        }
    }

    @Test
    public void noFillEndsTheLoadWithNoFill() throws Exception {
        AdColony.noFill = true;
        load("rewarded_video", null, network("adcolony", "aNAppId", "ac", "rewarded_video_zone_id", "z"));
        // With noFill set, the load ends with the single call onRwdVideoFailedToLoad:NO_FILL.
        assertEquals(asList("onRwdVideoFailedToLoad:NO_FILL"), events);
    }

    @Test
    public void targetingReachesTheUserMetadata() throws Exception {
        // The targeting settings must reach the metadata on the last interstitial's options:
        // gender, age 34, the interests as one joined string, and a location of 52.5, 13.4 with
        // accuracy 20.
        load("video", targeting(), network("adcolony", "aNAppId", "ac", "video_zone_id", "z"));
        AdColonyUserMetadata metadata = AdColonyInterstitial.last.options.userMetadata;
        assertEquals("Female", metadata.gender);
        assertEquals(Integer.valueOf(34), metadata.age);
        assertEquals(asList("puzzle,snake"), metadata.interests);
        assertEquals(52.5, metadata.location.getLatitude(), 0);
        assertEquals(13.4, metadata.location.getLongitude(), 0);
        assertEquals(20f, metadata.location.getAccuracy(), 0);

        // an age or income that is no whole number is skipped, and the load goes on
        XmAdSettings settings = new XmAdSettings();
        // "34.5" and "high" are not whole numbers, while education is a plain string that is
        // passed on as given.
        settings.setTargetingParams(new JSONObject().put("age", "34.5").put("income", "high").put("education", "college"));
        load("video", settings, network("adcolony", "aNAppId", "ac", "video_zone_id", "z"));
        // Only one loaded call may come from this load, so the skipped values cause no failure
        // call.
        assertEquals(asList("onVideoLoaded"), events);
        metadata = AdColonyInterstitial.last.options.userMetadata;
        assertNull(metadata.age);
        assertNull(metadata.income);
        assertEquals("college", metadata.education);
    }
}
