/*
 * Checks that FacebookNativeIntegration, once constructed, wraps a native ad's listener so that a
 * click is posted as an EVENT_AD_CLICKED local event carrying the ad type "native", the placement
 * id and the ad's hash code in hex. The app's own AdListener must still receive onAdClicked,
 * exactly once. The listener is registered with LocalEventManager before the click, and the
 * integration is created before the view is registered.
 */
package com.dralatec.traceback.integrations.facebookan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookNativeIntegrationTest {
    @Test
    public void wrappedNativeAdPostsItsClickAndStillCallsTheAppListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().start().resume().get();
        // Started before the event listener and the integration are set up, so the integration has
        // an activity to work with.
        DralatecTraceback.start(activity);
        final List<JSONObject> clicks = new ArrayList<>();
        LocalEventManager.register(LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                clicks.add(data);
            }
        });
        // A one-element array lets the anonymous listener increment a count the test reads
        // afterwards.
        final int[] appClicks = new int[1];
        NativeAd ad = new NativeAd(activity, "native-placement");
        ad.setAdListener(new AdListener() {
            public void onError(Ad a, AdError e) {
            }

            public void onAdLoaded(Ad a) {
            }

            public void onAdClicked(Ad a) {
                appClicks[0]++;
            }

            public void onLoggingImpression(Ad a) {
            }
        });
        new FacebookNativeIntegration();
        // Idling the main looper lets any work queued during construction run before the ad's view
        // is registered.
        shadowOf(Looper.getMainLooper()).idle();
        // the view is not shown yet, so the display waits for a frame; the listener is wrapped now
        ad.registerViewForInteraction(new View(activity));
        ad.click();

        assertEquals(1, clicks.size());
        assertEquals("native", clicks.get(0).getString(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals("native-placement", clicks.get(0).getString(LocalEventConsts.EVENT_KEY_PLACEMENT));
        // The hash key holds ad.hashCode() in hex, e.g. 255 becomes "ff".
        assertEquals(Integer.toHexString(ad.hashCode()), clicks.get(0).getString(LocalEventConsts.EVENT_KEY_AD_HASH));
        // The wrapper still calls the app's listener, once for the one click.
        assertEquals(1, appClicks[0]);
    }
}
