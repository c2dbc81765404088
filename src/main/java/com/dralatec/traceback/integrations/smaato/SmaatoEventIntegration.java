/*
 * Connects Smaato VAST ad activities to the LocalEventManager event bus. The constructor registers
 * an activity descriptor and three handlers, for displayed, clicked and closed events. Each
 * handler takes the VASTAdActivity from the optional parameters, finds its VASTView by reflection,
 * adds the video click-through URL to the params, and reposts a generic ad event typed as rewarded
 * or plain video. On display it also swaps the view's listener for a tracking wrapper, so later
 * SDK callbacks post started, completed and click events. The inner wrapper classes forward every
 * callback to the original listener and hold the params and a weak view reference for those
 * trackers.
 */
package com.dralatec.traceback.integrations.smaato;

import com.smaato.soma.video.RewardedVideoListener;
import com.smaato.soma.video.VASTAdActivity;
import com.smaato.soma.video.VASTAdListener;
import com.smaato.soma.video.VASTView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getParam and buildAdEventParams are not defined here and come from AdIntegrationBase; the
 * tracker classes call buildAdEventParams through this class.
 */
final class SmaatoEventIntegration extends AdIntegrationBase {

    SmaatoEventIntegration() {
		// The descriptor from createActivityInfo names VASTAdActivity by class name, together with
		// a computed suffix and a true flag.
		IntegrationUtils.setupActivityListener(createActivityInfo());

        // outer lets the anonymous handlers construct the inner-class trackers. All three
        // registrations append the same two computed suffixes to their base event names, and the
        // second suffix is also stored in the activity descriptor.
        final SmaatoEventIntegration outer = this;

        // Listen to AD_DISPLAYED event to add extra information to the params and wrap the view's listeners.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED
                + decode(encodedStrings[30], encodedStrings[66], (byte) (encodedStrings[66] | 0x12))
                + decode(encodedStrings[44], encodedStrings[37], (byte) (encodedStrings[37] + 3)), new LocalEvent() {
            @Override
            public void onEvent(JSONObject params, Object... optionalParams) {
                // Index 1 of the optional parameters is expected to be the activity.
                VASTAdActivity activity = getParam(1, optionalParams);

                // instanceof is false for null, so a missing or foreign activity produces no
                // events at all.
                if (activity instanceof VASTAdActivity) {
                    // findVastView returns null if reflection fails; AD_DISPLAYED is still posted,
                    // typed VIDEO in that case.
                    VASTView vastView = findVastView(activity);
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                            buildAdEventParams(params, vastView != null && vastView.isRewardedVideo()
                                    ? Advertising.AdType.REWARDED_VIDEO
                                    : Advertising.AdType.VIDEO, vastView));

                    // This is null when the view is null or building the JSON fails.
                    JSONObject smaatoParams = getClickDestination(vastView);

                    // The click URL is copied into params itself, and this happens before the
                    // trackers are created below. Because the trackers keep this same params
                    // object, their handlers can read the destination URL from it.
                    if (smaatoParams != null) {
                        // add extra information from smaato, in this case URL.
                        IntegrationUtils.copyJSONEntries(params, smaatoParams);

                        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA,
                                buildAdEventParams(params, vastView.isRewardedVideo()
                                        ? Advertising.AdType.REWARDED_VIDEO
                                        : Advertising.AdType.VIDEO, vastView));
                    }

                    if (vastView != null) {
                        if (vastView.isRewardedVideo()) {
                            if (vastView != null) {
                                RewardedVideoListener listener = vastView.getRewardedVideoListener();
                                // This check stops a repeated displayed event from wrapping a
                                // wrapper. The original listener, even a null one, is kept inside
                                // the tracker, which null-checks it before forwarding.
                                if (!(listener instanceof RewardedVideoListenerWrapper)) {
                                    listener = new RewardedVideoEventTracker(outer, listener, params, vastView);
                                    vastView.setRewardedVideoListener(listener);
                                }
                            }
                        } else {
                            if (vastView != null) {
                                VASTAdListener vastAdListener = vastView.getVastAdListener();
                                // Non-rewarded views get a VastAdClickTracker instead, with the
                                // same guard against double wrapping.
                                if (!(vastAdListener instanceof VastAdListenerWrapper)) {
                                    vastAdListener = new VastAdClickTracker(outer, vastAdListener, params, vastView);
                                    vastView.setVastAdListener(vastAdListener);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Listen to AD_CLICKED event.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED
                + decode(encodedStrings[30], encodedStrings[66], (byte) (encodedStrings[66] | 0x12))
                + decode(encodedStrings[44], encodedStrings[37], (byte) (encodedStrings[37] + 3)), new LocalEvent() {
            @Override
            public void onEvent(JSONObject params, Object... optionalParams) {
                VASTAdActivity activity = getParam(1, optionalParams);
                postAdClicked(params, activity);
            }
        });

        // Listen to AD_CLOSED event.
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED
                + decode(encodedStrings[30], encodedStrings[66], (byte) (encodedStrings[66] | 0x12))
                + decode(encodedStrings[44], encodedStrings[37], (byte) (encodedStrings[37] + 3)), new LocalEvent() {
            @Override
            public void onEvent(JSONObject params, Object... optionalParams) {
                VASTAdActivity activity = getParam(1, optionalParams);
                postAdClosed(params, activity);
            }
        });
	}

    /**
     * Builds the three-entry descriptor passed to IntegrationUtils.setupActivityListener.
     */
    static private JSONObject createActivityInfo() {
        JSONObject params = new JSONObject();

        try {
            params.put(decode((short) 92, (byte) -encodedStrings[4], (byte) -encodedStrings[78]),
                    VASTAdActivity.class.getName());

            params.put(decode(encodedStrings[53], (byte) -encodedStrings[4], encodedStrings[71]),
                    decode(encodedStrings[44], encodedStrings[37], (byte) (encodedStrings[37] + 3)));

            params.put(decode((short) (encodedStrings[13] - 1), (short) 26, encodedStrings[30]), true);

        } catch (JSONException e) {
            // On failure the error is logged and the partly filled object is still returned.
            LogUtils.LogError(decode((short) 117, (byte) -encodedStrings[73], (byte) (encodedStrings[49] + 1)),
                    decode(encodedStrings[30], encodedStrings[31], (byte) 48), e);
        }


        return params;
    }

    /**
     * Static so it can be called without an instance; a null or non-VAST activity posts nothing.
     * The VastAdClickTracker also reports clicks independently, from the landing-page callback.
     */
    static void postAdClicked(JSONObject params, VASTAdActivity activity) {
        if (activity instanceof VASTAdActivity) {
            VASTView vastView = findVastView(activity);
            JSONObject smaatoParams = getClickDestination(vastView);

            IntegrationUtils.copyJSONEntries(params, smaatoParams);

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildAdEventParams(params, vastView != null && vastView.isRewardedVideo()
                    ? Advertising.AdType.REWARDED_VIDEO
                    : Advertising.AdType.VIDEO, vastView));
        }
    }

    /**
     * Follows the same flow as postAdClicked but posts AD_CLOSED, and the params passed in are
     * enriched in place with the click URL.
     */
    static void postAdClosed(JSONObject params, VASTAdActivity activity) {
        if (activity instanceof VASTAdActivity) {
            VASTView vastView = findVastView(activity);
            JSONObject smaatoParams = getClickDestination(vastView);

            IntegrationUtils.copyJSONEntries(params, smaatoParams);

            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                    buildAdEventParams(params, vastView != null && vastView.isRewardedVideo()
                            ? Advertising.AdType.REWARDED_VIDEO
                            : Advertising.AdType.VIDEO, vastView));
        }
    }

    /**
     * Reads the click-through from the view's VAST ad and returns null for a null view.
     */
    static JSONObject getClickDestination(VASTView vastView) {

        JSONObject smaatoParams = null;

        if (vastView != null) {
            try {
                smaatoParams = new JSONObject()
                        .put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, vastView.getVastAd().getVideoClickThrough());
            } catch (JSONException e) {
                LogUtils.LogError(decode((short) 117, (byte) -encodedStrings[73], (byte) (encodedStrings[49] + 1)),
                        decode((short) (decodeKey - 4), (byte) (encodedStrings[113] - 1), (byte) 48), e);
            }
        }

        return smaatoParams;
    }

    /**
     * The first field of type VASTView declared on the activity's class is read from the activity.
     * Any exception, including a null activity, is reported through sendErrorForIntegration and
     * results in null.
     */
    static VASTView findVastView(VASTAdActivity activity) {
        VASTView vastView = null;

        try {
            Field vastViewField = IntegrationUtils.getFirstFieldOfType(activity.getClass(), VASTView.class);
            vastView = (VASTView) vastViewField.get(activity);
        } catch (Exception exception) {
            IntegrationUtils.sendErrorForIntegration(
                    decode((short) 117, (byte) -encodedStrings[73], (byte) (encodedStrings[49] + 1)),
                    decode((short) 64, encodedStrings[30], (byte) (encodedStrings[30] | 0x30)),
                    decode((short) (decodeKey + 1), (byte) -encodedStrings[59], (byte) (-encodedStrings[59] - 2)),
                    exception);
            vastView = null;
        }

        return vastView;
    }

    /**
     * Each callback is forwarded only when a wrapped listener exists, so wrapping a view that had
     * no listener still works. Subclasses override only the callbacks they track and call super
     * first.
     */
    class VastAdListenerWrapper implements VASTAdListener {
        private VASTAdListener wrappedListener;

        // information needed to post the tracked events.
        JSONObject params;
        /**
         * A weak reference so the wrapper, which stays attached to the view, does not itself keep
         * the view reachable.
         */
        WeakReference<VASTView> viewRef;

        public VastAdListenerWrapper(VASTAdListener listener, JSONObject params, VASTView view) {
            this.wrappedListener = listener;

            this.params = params;
            this.viewRef = new WeakReference<VASTView>(view);
        }

        @Override
        public void onReadyToShow() {
            if (wrappedListener != null) {
                wrappedListener.onReadyToShow();
            }
        }

        @Override
        public void onWillShow() {
            if (wrappedListener != null) {
                wrappedListener.onWillShow();
            }
        }

        @Override
        public void onWillOpenLandingPage() {
            if (wrappedListener != null) {
                wrappedListener.onWillOpenLandingPage();
            }
        }

        @Override
        public void onWillClose() {
            if (wrappedListener != null) {
                wrappedListener.onWillClose();
            }
        }

        @Override
        public void onFailedToLoadAd() {
            if (wrappedListener != null) {
                wrappedListener.onFailedToLoadAd();
            }
        }
    }

    /**
     * Besides the plain VAST callbacks it forwards start, quartile and completion callbacks;
     * RewardedVideoEventTracker builds on it.
     */
    class RewardedVideoListenerWrapper implements RewardedVideoListener {
        private RewardedVideoListener wrappedListener;

        // information needed to post the tracked events.
        JSONObject params;
        WeakReference<VASTView> viewRef;

        public RewardedVideoListenerWrapper(RewardedVideoListener listener, JSONObject params, VASTView view) {
            this.wrappedListener = listener;

            this.params = params;
            this.viewRef = new WeakReference<VASTView>(view);
        }

        @Override
        public void onRewardedVideoStarted() {
            if (wrappedListener != null) {
                wrappedListener.onRewardedVideoStarted();
            }
        }

        @Override
        public void onFirstQuartileCompleted() {
            if (wrappedListener != null) {
                wrappedListener.onFirstQuartileCompleted();
            }
        }

        @Override
        public void onSecondQuartileCompleted() {
            if (wrappedListener != null) {
                wrappedListener.onSecondQuartileCompleted();
            }
        }

        @Override
        public void onThirdQuartileCompleted() {
            if (wrappedListener != null) {
                wrappedListener.onThirdQuartileCompleted();
            }
        }

        @Override
        public void onRewardedVideoCompleted() {
            if (wrappedListener != null) {
                wrappedListener.onRewardedVideoCompleted();
            }
        }

        @Override
        public void onReadyToShow() {
            if (wrappedListener != null) {
                wrappedListener.onReadyToShow();
            }
        }

        @Override
        public void onWillShow() {
            if (wrappedListener != null) {
                wrappedListener.onWillShow();
            }
        }

        @Override
        public void onWillOpenLandingPage() {
            if (wrappedListener != null) {
                wrappedListener.onWillOpenLandingPage();
            }
        }

        @Override
        public void onWillClose() {
            if (wrappedListener != null) {
                wrappedListener.onWillClose();
            }
        }

        @Override
        public void onFailedToLoadAd() {
            if (wrappedListener != null) {
                wrappedListener.onFailedToLoadAd();
            }
        }
    }

    // Decodes an obfuscated string out of encodedStrings.
    private static String decode(short offsetKey, short lengthKey, byte valueKey) {
        // Length is 42 minus lengthKey, for example lengthKey 26 gives 16 bytes.
        int length = 42 - lengthKey;
        byte[] encodedBytes = encodedStrings;
        byte[] decoded = new byte[length];
        // Each later byte is the previous value minus the table byte minus two; reading starts at
        // 149 minus offsetKey and moves forward one byte per step.
        int value = 117 - valueKey;
        int offset = 149 - offsetKey;
        int position = 0;

        while (true) {
            int next = position + 1;
            decoded[position] = (byte) value;
            if (next == length) {
                // The result is interned, so equal decoded strings share one instance.
                return new String(decoded, 0).intern();
            }
            value = value - encodedBytes[offset] - 2;
            offset++;
            position = next;
        }
    }

    /**
     * Used as a base for the offset key in two error-message decode calls.
     */
    private static int decodeKey = 144;
    private static final byte[] encodedStrings = {};

}
