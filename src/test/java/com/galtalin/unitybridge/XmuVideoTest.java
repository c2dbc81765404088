/*
 * Runs the Unity bridge for video ads against a served unit whose only network is AdColony, and
 * checks the messages the bridge sends to the engine through UnityPlayer.messages, each a callback
 * call on VideoViewEventManager. Before each test, AdColony.noFill and the recorded messages are
 * reset because both are static, and the unit is served before the bridge is created.
 */
package com.galtalin.unitybridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.galtalin.startapp.NetworkCases;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmuVideoTest extends NetworkCases {

    private XmuVideo bridge;

    @Before
    public void createBridge() throws Exception {
        AdColony.noFill = false;
        UnityPlayer.messages.clear();
        serve("video", network("adcolony", "aNAppId", "ac", "video_zone_id", "z"));
        bridge = new XmuVideo(activity, null);
        bridge.create();
    }

    @Test
    public void theEngineHearsEachVideoEvent() throws Exception {
        bridge.loadAd(null);
        waitFor(() -> !UnityPlayer.messages.isEmpty());
        // The first engine message is the load, after which the bridge reports an ad ready.
        assertTrue(bridge.isLoaded());
        AdColonyInterstitial ad = AdColonyInterstitial.last;
        bridge.show();
        // isLoaded turns false as soon as show is called, before any open event is handed on.
        assertFalse(bridge.isLoaded());
        // Opening brings both the opened and started-playing messages, and the click brings both
        // clicked and left-application.
        act(ad::click, ad::expire);
        bridge.destroy();
        // After destroy, the close is still played on the ad but no closed message reaches the
        // engine, so the list ends at expiring.
        act(ad::close);
        assertEquals(asList("VideoViewEventManager.OnVideoLoadedCallback()", "VideoViewEventManager.OnVideoOpenedCallback()",
                "VideoViewEventManager.OnVideoStartedPlayingCallback()", "VideoViewEventManager.OnVideoClickedCallback()",
                "VideoViewEventManager.OnVideoLeftApplicationCallback()", "VideoViewEventManager.OnVideoExpiringCallback()"),
                UnityPlayer.messages);
    }

    @Test
    public void failuresReachTheEngineWithTheErrorCodesText() throws Exception {
        AdColony.noFill = true;
        bridge.loadAd(null);
        waitFor(() -> !UnityPlayer.messages.isEmpty());
        assertFalse(bridge.isLoaded());
        // The error code's name, NO_FILL, goes inside the callback's parentheses.
        assertEquals(asList("VideoViewEventManager.OnVideoFailedToLoadCallback(NO_FILL)"), UnityPlayer.messages);
    }
}
