/*
 * Checks the StartApp adapters for banner, interstitial, video and rewarded video by loading each
 * through NetworkCases and reading StartAppSDK's static state: the app id it was given, the last
 * Banner or StartAppAd, and the preferences that ad was loaded with. Only an app id is configured
 * for StartApp; no placement param is used. StartAppSDK.noFill is reset before every test because
 * it is static.
 */
package com.galtalin.startapp.internal.customevents;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.CustomEventBanner;
import com.galtalin.base.ads.internal.interstitial.CustomEventInterstitial;
import com.galtalin.base.ads.internal.rwdvideo.CustomEventRewardedVideo;
import com.galtalin.base.ads.internal.video.CustomEventVideo;
import com.galtalin.startapp.NetworkCases;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.SDKAdPreferences;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.common.model.AdPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StartAppAdaptersTest extends NetworkCases {

    @Before
    public void fill() {
        StartAppSDK.noFill = false;
    }

    @Test
    public void eachFormatLoadsShowsAndReportsThePersonsActions() throws Exception {
        // The same click, complete and close sequence is played on every full-screen format, so
        // these lists show what each adapter forwards: the interstitial drops the completion, and
        // a click yields both a clicked and a left-application event.
        Object[][] cases = {
                {"banner", "onBannerLoaded onBannerClicked"},
                {"interstitial", "onInterstitialLoaded onInterstitialShown onInterstitialClicked onInterstitialLeaveApplication onInterstitialDismissed"},
                {"video", "onVideoLoaded onVideoOpened onVideoClicked onVideoLeftApplication onVideoComplete onVideoClosed"},
                {"rewarded_video", "onRwdVideoLoaded onRwdVideoOpened onRwdVideoClicked onRwdVideoLeftApplication onRwdVideoComplete onRwdVideoClosed"},
        };
        for (Object[] c : cases) {
            Object ad = load((String) c[0], null, network("startapp", "aNAppId", "sa-" + c[0]));
            assertEquals("sa-" + c[0], StartAppSDK.appId);
            // Only the banner load returns an XmAdView; the other three formats are full-screen
            // and need show.
            if (ad instanceof com.galtalin.base.ads.XmAdView) {
                waitFor(() -> Banner.last.getParent() != null);
                // A banner reports only a click; it has no close or completion to play.
                act(Banner.last::click);
            } else {
                assertTrue(show(ad));
                // Each method reference binds to StartAppAd.last as it is at this point, which is
                // the ad that show was just called on.
                act(StartAppAd.last::click, StartAppAd.last::complete, StartAppAd.last::close);
            }
            assertEquals(c[0].toString(), c[1], String.join(" ", events));
        }
    }

    @Test
    public void missingAppIdFailsWithNetworkNoFillAndTheWaterfallGoesOn() throws Exception {
        XmAdSettings settings = new XmAdSettings();
        // Empty params mean no app id; the four adapters are called directly with no wait, so each
        // NETWORK_NO_FILL must be recorded by the time its call returns.
        new CustomEventBannerStartApp().loadBanner(activity, recorder(CustomEventBanner.CustomEventBannerListener.class), null, new HashMap<>(), settings);
        new CustomEventInterstitialStartApp().loadInterstitial(activity, recorder(CustomEventInterstitial.CustomEventInterstitialListener.class), null, new HashMap<>(), settings);
        new CustomEventVideoStartApp().load(activity, recorder(CustomEventVideo.CustomEventVideoListener.class), null, new HashMap<>(), settings);
        new CustomEventRewardedVideoStartApp().load(activity, recorder(CustomEventRewardedVideo.CustomEventRewardedVideoListener.class), null, new HashMap<>(), settings);
        assertEquals(asList("onBannerFailedToLoad:NETWORK_NO_FILL", "onInterstitialFailedToLoad:NETWORK_NO_FILL",
                "onVideoAdFailedToLoad:NETWORK_NO_FILL", "onRwdVideoAdFailedToLoad:NETWORK_NO_FILL"), events);

        for (String format : asList("banner", "interstitial", "video", "rewarded_video")) {
            // network("startapp") has an empty params list and fails, then the second network,
            // with app id "next", loads; a first public event ending in Loaded shows the failure
            // stayed inside the waterfall.
            load(format, null, network("startapp"), network("startapp", "aNAppId", "next"));
            assertEquals(format, "next", StartAppSDK.appId);
            assertTrue(format, events.get(0).endsWith("Loaded"));
        }
    }

    @Test
    public void noFillEndsTheLoadWithNoFill() throws Exception {
        StartAppSDK.noFill = true;
        load("interstitial", null, network("startapp", "aNAppId", "sa"));
        // With fill refused, the interstitial ends with a single NO_FILL and nothing else.
        assertEquals(asList("onInterstitialFailedToLoad:NO_FILL"), events);
    }

    @Test
    public void targetingReachesTheAdPreferences() throws Exception {
        load("video", targeting(), network("startapp", "aNAppId", "sa"));
        // The loaded video ad's preferences carry the targeting: age becomes an Integer, the
        // gender string becomes an enum, and the location is checked only by latitude and
        // longitude.
        AdPreferences preferences = StartAppAd.last.preferences;
        assertEquals(SDKAdPreferences.Gender.FEMALE, preferences.gender);
        assertEquals(Integer.valueOf(34), preferences.age);
        assertEquals("puzzle,snake", preferences.keywords);
        assertEquals(52.5, preferences.latitude, 0);
        assertEquals(13.4, preferences.longitude, 0);
        // A plain video unit asks StartApp for the VIDEO ad type, and the ad runs in VIDEO mode.
        assertEquals(Ad.AdType.VIDEO, preferences.type);
        assertEquals(StartAppAd.AdMode.VIDEO, StartAppAd.last.mode);

        // an age that is no whole number is left unset, and the load goes on
        XmAdSettings settings = new XmAdSettings();
        // "34.5" fails whole-number parsing, so age stays null, while the one-letter gender "m"
        // still maps to MALE.
        settings.setTargetingParams(new JSONObject().put("age", "34.5").put("gender", "m"));
        load("video", settings, network("startapp", "aNAppId", "sa"));
        // The load still succeeds, with a single event.
        assertEquals(asList("onVideoLoaded"), events);
        assertNull(StartAppAd.last.preferences.age);
        assertEquals(SDKAdPreferences.Gender.MALE, StartAppAd.last.preferences.gender);
    }
}
