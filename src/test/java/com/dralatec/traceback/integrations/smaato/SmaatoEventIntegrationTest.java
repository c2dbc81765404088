/*
 * Checks that SmaatoEventIntegration posts a click and a close for a VASTAdActivity with ad type
 * "video" when the activity shows no video view. One listener is registered for both event keys,
 * so events holds the click and then the close, in call order.
 */
package com.dralatec.traceback.integrations.smaato;

import static org.junit.Assert.assertEquals;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.smaato.soma.video.VASTAdActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmaatoEventIntegrationTest {
    @Test
    public void clickAndCloseArePostedAsVideoWhenTheActivityHasNoVideoView() throws Exception {
        final List<JSONObject> events = new ArrayList<>();
        LocalEvent keep = new LocalEvent() {
            @Override
            public void onEvent(JSONObject data, Object... params) {
                events.add(data);
            }
        };
        LocalEventManager.register(LocalEventConsts.EVENT_AD_CLICKED, keep);
        LocalEventManager.register(LocalEventConsts.EVENT_AD_CLOSED, keep);
        // the activity is not created, so it shows no VASTView
        VASTAdActivity activity = Robolectric.buildActivity(VASTAdActivity.class).get();

        // The activity was built but never created, so it has no view hierarchy to search.
        SmaatoEventIntegration.postAdClicked(new JSONObject(), activity);
        SmaatoEventIntegration.postAdClosed(new JSONObject(), activity);

        // Exactly two events: one per call, with none doubled or dropped.
        assertEquals(2, events.size());
        assertEquals("video", events.get(0).getString(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals("video", events.get(1).getString(LocalEventConsts.EVENT_KEY_AD_TYPE));
    }
}
