/*
 * Tracks landing-page opens of a non-rewarded VAST view. After forwarding the callback to the
 * original listener, it posts an ad-clicked event built from a copy of the stored params, with the
 * destination URL added under the click-URL key.
 */
package com.dralatec.traceback.integrations.smaato;

import com.smaato.soma.video.VASTAdListener;
import com.smaato.soma.video.VASTView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmaatoEventIntegration creates this only for views whose isRewardedVideo is false.
 */
final class VastAdClickTracker extends SmaatoEventIntegration.VastAdListenerWrapper {
    private SmaatoEventIntegration owner;

    VastAdClickTracker(SmaatoEventIntegration outer, VASTAdListener listener, JSONObject params, VASTView view) {
        // The qualified super call supplies the enclosing instance that the inner
        // VastAdListenerWrapper needs.
        outer.super(listener, params, view);
        owner = outer;
    }

    @Override
    public void onWillOpenLandingPage() {
        super.onWillOpenLandingPage();

        // post event
        JSONObject copy = new JSONObject();
        String destinationUrl = null;

        try {
            IntegrationUtils.copyJSONEntries(copy, params);
            // A missing destination URL gives null, and putting null removes the click-URL key.
            destinationUrl = params.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null);
            copy.put(LocalEventConsts.EVENT_KEY_CLICK_URL, destinationUrl);
        } catch (JSONException e) {
            // JSON failures are logged, and the click is still posted below.
            LogUtils.LogError(decode(encodedBytes1[5], encodedBytes1[5], encodedBytes1[19]).intern(),
                    decode(encodedBytes1[19], encodedBytes1[19], encodedBytes1[5]).intern(), e);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                SmaatoEventIntegration.buildAdEventParams(copy, viewRef.get().isRewardedVideo()
                        ? Advertising.AdType.REWARDED_VIDEO
                        : Advertising.AdType.VIDEO, viewRef.get()));
    }

    // Decodes an obfuscated string out of encodedBytes1.
    private static String decode(short offsetKey, int lengthKey, byte valueKey) {
        // Length is lengthKey times four plus 22; each later byte is the previous value minus the
        // table byte plus one, with offset advanced before every read.
        int length = lengthKey * 4 + 22;
        byte[] encodedBytes = encodedBytes1;
        byte[] decoded = new byte[length];
        int value = 83 - valueKey * 14;
        int offset = 28 - offsetKey * 25;
        int position = 0;

        while (true) {
            int next = position + 1;
            decoded[position] = (byte) value;
            offset++;
            if (next == length) {
                return new String(decoded, 0);
            }
            value = value - encodedBytes[offset] + 1;
            position = next;
        }
    }

    private static final byte[] encodedBytes1 = {};

}
