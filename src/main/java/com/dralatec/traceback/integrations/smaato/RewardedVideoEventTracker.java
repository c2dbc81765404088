/*
 * Reports rewarded-video playback to LocalEventManager by extending the rewarded listener wrapper,
 * which keeps the original listener, the ad params and a weak reference to the VASTView. Each
 * tracked callback first forwards to the wrapped listener through super, then copies params into a
 * new JSON object and adds the destination URL under the click-URL key. It then posts a started,
 * completed or clicked event, with the ad type taken from the view's isRewardedVideo flag. The
 * static counters are shared by all instances and have no effect on what gets posted.
 */
package com.dralatec.traceback.integrations.smaato;

import com.smaato.soma.video.RewardedVideoListener;
import com.smaato.soma.video.VASTView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmaatoEventIntegration creates this for rewarded views only, and only when the view's current
 * listener is not already a RewardedVideoListenerWrapper.
 */
final class RewardedVideoEventTracker extends SmaatoEventIntegration.RewardedVideoListenerWrapper {
    /**
     * Enclosing integration given to the constructor; it is also bound as the outer instance of
     * the inner superclass.
     */
    private SmaatoEventIntegration owner;
    // control-flow counters; they do not affect any result
    private static int readIndex = 0;

    RewardedVideoEventTracker (SmaatoEventIntegration outer, RewardedVideoListener listener, JSONObject params, VASTView view) {
        // The qualified super call is required because RewardedVideoListenerWrapper is a
        // non-static inner class and needs an enclosing SmaatoEventIntegration.
        outer.super(listener, params, view);
        owner = outer;
    }

    @Override
    public void onRewardedVideoStarted() {
        // Forwarding first leaves the app's own listener behaviour unchanged, and tracking runs
        // afterwards.
        super.onRewardedVideoStarted();

        // post event
        JSONObject copy = new JSONObject();
        String destinationUrl = null;

        // Entries go into a fresh object and the click URL is put there, so the params held by the
        // wrapper are not modified by this handler.
        try {
            IntegrationUtils.copyJSONEntries(copy, params);
            // If there is no destination URL this yields null, and org.json's put with a null
            // value removes the key, so the click-URL entry is then absent.
            destinationUrl = params.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null);
            copy.put(LocalEventConsts.EVENT_KEY_CLICK_URL, destinationUrl);
        } catch (JSONException e) {
            // A JSON failure is only logged; the event below is still posted with whatever entries
            // were copied.
            LogUtils.LogError(decode(encodedBytes1[19], (byte) -encodedBytes1[5], (byte) -encodedBytes1[5]).intern(),
                    decode((byte) -encodedBytes1[5], encodedBytes1[19], encodedBytes1[19]).intern(), e);
        }

        // Started events are typed REWARDED_VIDEO when the view reports a rewarded video and VIDEO
        // otherwise, and the view itself is passed along.
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED,
                SmaatoEventIntegration.buildAdEventParams(copy, viewRef.get().isRewardedVideo()
                        ? Advertising.AdType.REWARDED_VIDEO
                        : Advertising.AdType.VIDEO, viewRef.get()));
    }

    @Override
    public void onRewardedVideoCompleted() {
        super.onRewardedVideoCompleted();

        // post event
        JSONObject copy = new JSONObject();
        String destinationUrl = null;

        try {
            IntegrationUtils.copyJSONEntries(copy, params);
            destinationUrl = params.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null);
            copy.put(LocalEventConsts.EVENT_KEY_CLICK_URL, destinationUrl);
        } catch (JSONException e) {
            LogUtils.LogError(decode(encodedBytes1[19], (byte) -encodedBytes1[5], (byte) -encodedBytes1[5]).intern(),
                    decode((byte) -encodedBytes1[5], encodedBytes1[19], encodedBytes1[19]).intern(), e);
            // On the failure path the completion event is posted here and the method returns, so
            // exactly one completion event is posted on either path.
            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                    SmaatoEventIntegration.buildAdEventParams(copy, viewRef.get().isRewardedVideo()
                            ? Advertising.AdType.REWARDED_VIDEO
                            : Advertising.AdType.VIDEO, viewRef.get()));
            return;
        }

        // This arithmetic only updates readIndex, and both branches post the same event. For
        // example, decodeCounter 1 gives counter 118 and readIndex 118; 118 is even, so control
        // falls through to the last post.
        int counter = decodeCounter + 117;
        readIndex = counter % 128;
        if (counter % 2 != 0) {
            LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                    SmaatoEventIntegration.buildAdEventParams(copy, viewRef.get().isRewardedVideo()
                            ? Advertising.AdType.REWARDED_VIDEO
                            : Advertising.AdType.VIDEO, viewRef.get()));
            return;
        }

        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                SmaatoEventIntegration.buildAdEventParams(copy, viewRef.get().isRewardedVideo()
                        ? Advertising.AdType.REWARDED_VIDEO
                        : Advertising.AdType.VIDEO, viewRef.get()));
    }

    @Override
    public void onWillOpenLandingPage() {
        // Opening the landing page is reported as an ad click.
        super.onWillOpenLandingPage();

        // post event
        JSONObject copy = new JSONObject();
        String destinationUrl = null;

        try {
            IntegrationUtils.copyJSONEntries(copy, params);
            destinationUrl = params.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null);
            copy.put(LocalEventConsts.EVENT_KEY_CLICK_URL, destinationUrl);
        } catch (JSONException e) {
            LogUtils.LogError(decode(encodedBytes1[19], (byte) -encodedBytes1[5], (byte) -encodedBytes1[5]).intern(),
                    decode((byte) -encodedBytes1[5], encodedBytes1[19], encodedBytes1[19]).intern(), e);
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                SmaatoEventIntegration.buildAdEventParams(copy, viewRef.get().isRewardedVideo()
                        ? Advertising.AdType.REWARDED_VIDEO
                        : Advertising.AdType.VIDEO, viewRef.get()));
    }

    // Decodes an obfuscated string out of encodedBytes1.
    private static String decode(int valueKey, int lengthKey, short offsetKey) {
        // Output length grows four bytes per lengthKey step, for example lengthKey 2 gives 30
        // bytes.
        int length = lengthKey * 4 + 22;
        // offset is incremented before each read, so the first table byte used is at this start
        // value plus one.
        int offset = 28 - offsetKey * 25;
        int value = 83 - valueKey * 14;
        int position = -1;
        byte[] encodedBytes = encodedBytes1;
        byte[] decoded = new byte[length];
        int last = length - 1;

        while (true) {
            offset++;
            position++;
            // The first output byte is the starting value itself, and each later byte depends on
            // the one before it.
            decoded[position] = (byte) value;
            if (position == last) {
                // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to a
                // char in 0..255.
                return new String(decoded, 0);
            }
            byte current = encodedBytes[offset];
            int counter = decodeCounter + 101;
            readIndex = counter % 128;
            // Each next byte is the previous value plus the table byte plus one, truncated to a
            // byte when stored.
            value = value + current + 1;
            // These counter updates do not feed into the decoded bytes.
            counter = readIndex + 113;
            decodeCounter = counter % 128;
        }
    }

    /**
     * Static and shared by all instances and by decode.
     */
    private static int decodeCounter = 1;
    private static final byte[] encodedBytes1 = {};

}
