/*
 * Turns Facebook Audience Network ad activity into this program's ad events: display, click,
 * close, impression extras, browser views and video progress. The constructor registers four
 * LocalEvent handlers under one shared suffix. The displayed handler either wraps a native ad's
 * InterstitialAdListener or registers an ActionReceiver for placement-scoped local broadcasts. It
 * then resets the per-ad state in adData, extraData, clickUrl, clicked, adType and placementId.
 * Later click, close and video paths read that state, so each ad's displayed event must arrive
 * before its other events. Every string literal is built at run time by decodeString or
 * decodeAction.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookAdIntegration extends BaseAdIntegration {
    /**
     * Byte tables that drive the string builders. ENCODED feeds decodeString and many of its
     * arguments, CHECKER_ENCODED feeds the marker loop in findClickUrl, LISTENER_ENCODED feeds the
     * click-source loop in AdListenerWrapper, and RECEIVER_ENCODED feeds decodeAction.
     */
    private static final byte[] ENCODED = {};
    private static final byte[] CHECKER_ENCODED = {};
    private static final byte[] LISTENER_ENCODED = {};
    private static final byte[] RECEIVER_ENCODED = {};
    /**
     * Only read, masked with 0x7f or 0x7e or ORed with a constant, to form decodeString arguments.
     */
    private static int keySeed = 163;
    /**
     * Last non-empty click URL seen by the clicked handler for the current ad. Reset to null on
     * each display and read by ActionReceiver's fallback click.
     */
    private String clickUrl;
    /**
     * Set once the clicked handler has posted a click, so ActionReceiver does not post a second
     * click for the same ad.
     */
    private boolean clicked;
    /**
     * Copy of the displayed event without its timestamp, used as the base payload for events
     * posted later by the wrapper and the receiver.
     */
    private JSONObject adData;
    private Advertising.AdType adType;
    private String placementId;
    /**
     * First impression payload carrying a URL or advertiser id for the current ad. It is filled
     * once by storeImpression and merged into later click, close and video-completed events.
     */
    private JSONObject extraData;
    /**
     * Receiver for non-native ads, kept so the closed handler can unregister the one registered
     * most recently.
     */
    private ActionReceiver actionReceiver;

    /**
     * All four registrations append the same two decoded suffixes to their base event constants,
     * so the handlers pair up with the same event source.
     */
    FacebookAdIntegration() {
        // Hands the parameters built by getActivityParams for AudienceNetworkActivity to the
        // shared activity-listener setup.
        IntegrationUtils.setupActivityListener(getActivityParams(AudienceNetworkActivity.class.getName()));
        // ad or browser activity displayed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED +
                decodeString(ENCODED[141], (byte) -ENCODED[385], (short) ((byte) -ENCODED[385] | 0x342)) +
                decodeString(ENCODED[409], ENCODED[289], 155), new LocalEvent(){
            @Override
            public void onEvent(JSONObject eventData, Object... params) {
                // The activity arrives as the second element of the varargs, fetched with
                // getParam(1, params).
                final Activity activity = (Activity) getParam(1, params);
                // getAdType rereads the intent extras on every call. On failure it returns null,
                // which matches no branch here, so nothing is posted for that activity.
                if ((getAdType(activity) == AudienceNetworkActivity.Type.DISPLAY) ||
                        (getAdType(activity) == AudienceNetworkActivity.Type.NATIVE) ||
                        (getAdType(activity) == AudienceNetworkActivity.Type.VIDEO) ||
                        (getAdType(activity) == AudienceNetworkActivity.Type.REWARDED_VIDEO)) {
                    if (getAdType(activity) == AudienceNetworkActivity.Type.NATIVE) {
                        try {
                            // Searches the activity's fields, limited to the classes from
                            // getTargetClassNames, for the first non-null field typed
                            // InterstitialAd.
                            IntegrationUtils.ObjectField field =
                                    IntegrationUtils.getObjectField(
                                            activity,
                                            new IntegrationUtils.ObjectFieldChecker() {
                                                @Override
                                                public boolean check(IntegrationUtils.ObjectField field) {
                                                    return (field.getField().getType().equals(InterstitialAd.class)) &&
                                                            (field.getValue() != null);
                                                }
                                            },
                                            new IntegrationUtils.FieldGetter() {
                                                @Override
                                                public Field[] get(Object o) {
                                                    return IntegrationUtils.getFields(o, true);
                                                }
                                            },
                                            getTargetClassNames(),
                                            9);
                            if (field != null) {
                                InterstitialAd ad = (InterstitialAd) field.getValue();
                                // The listener the SDK installed is read from the ad's first field
                                // of type InterstitialAdListener, so it can be kept as the
                                // wrapper's delegate.
                                InterstitialAdListener listener = (InterstitialAdListener)
                                        IntegrationUtils.getFirstFieldOfType((field.getValue()),
                                                InterstitialAdListener.class)
                                                .get(ad);
                                // Skips re-wrapping when the ad already holds a wrapper, which
                                // prevents double click events and wrappers nested inside
                                // wrappers.
                                if (!(listener instanceof AdListenerWrapper)) {
                                    ad.setAdListener(new AdListenerWrapper(listener));
                                }
                            }
                        } catch (Exception e) {
                            // Reflection failures are reported rather than thrown, so the state
                            // reset and displayed post below still run for this ad.
                            IntegrationUtils.sendErrorForIntegration(
                                    decodeString((byte) (keySeed & 0x7f), (byte) -ENCODED[718], 936),
                                    decodeString((byte) -ENCODED[222], ENCODED[967], (short) ENCODED[932]),
                                    decodeString(ENCODED[409], (byte) -ENCODED[222], 630), e);
                        }
                    } else {
                        // Each action is a decoded prefix followed by the placement id.
                        // ActionReceiver splits the action again and drops any whose suffix
                        // differs from its own id, so receivers for other placements stay silent.
                        final String adPlacementId = getPlacementId(activity);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[13], 108) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[710],
                                (short) (ENCODED[710] | 0x14e)) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[710], 756) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], (byte) -ENCODED[45], 593) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[22], 721) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[20], 970) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[1], 172) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[392], 532) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], (byte) -ENCODED[45], 288) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[492], (short) ENCODED[44])
                                + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[10],
                                (short) (ENCODED[10] | 0x198)) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[29], 668) + adPlacementId);
                        filter.addAction(decodeString((byte) -ENCODED[45], ENCODED[24], 817) + adPlacementId);
                        // Only the latest receiver is kept in the field, and that is the one the
                        // closed handler unregisters.
                        actionReceiver = new ActionReceiver(adPlacementId);
                        LocalBroadcastManager.getInstance(activity).registerReceiver(actionReceiver, filter);
                    }
                    // The timestamp is removed so events later built from adData do not carry the
                    // display time.
                    adData = IntegrationUtils.copyJSONObject(eventData);
                    adData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    clickUrl = null;
                    clicked = false;
                    // DISPLAY and NATIVE map to INTERSTITIAL and VIDEO to VIDEO. The outer
                    // condition leaves only REWARDED_VIDEO for the else branch.
                    if ((getAdType(activity) == AudienceNetworkActivity.Type.DISPLAY) ||
                            (getAdType(activity) == AudienceNetworkActivity.Type.NATIVE)) {
                        adType = Advertising.AdType.INTERSTITIAL;
                    } else if (getAdType(activity) == AudienceNetworkActivity.Type.VIDEO) {
                        adType = Advertising.AdType.VIDEO;
                    } else {
                        adType = Advertising.AdType.REWARDED_VIDEO;
                    }
                    // Resolves the placement registered in LocalBroadcastManager for this
                    // activity's placement id. The result is null when no receiver matches or when
                    // reflection fails.
                    placementId = findRegisteredPlacement(activity, getPlacementId(activity));
                    // Cleared before buildAdData and storeImpression so this ad's first qualifying
                    // payload is accepted and data from the previous ad is never merged.
                    extraData = null;
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                            FacebookAdIntegration.this.buildEventData(eventData, adType, placementId));
                    // buildAdData returns null when no destination URL can be found, and then no
                    // impression extra is stored.
                    JSONObject createdData = buildAdData(activity);
                    if (createdData != null) {
                        try {
                            // optString with a null default makes put remove the key when the
                            // incoming event has no hash, because org.json drops a mapping set to
                            // null.
                            createdData.put(LocalEventConsts.EVENT_KEY_AD_HASH,
                                    eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, null));
                        } catch (JSONException e) {}
                        storeImpression(createdData);
                    }
                } else if (getAdType(activity) == AudienceNetworkActivity.Type.BROWSER) {
                    // The browser view has no own ad state, so it reuses the adType and
                    // placementId left by the last displayed ad.
                    LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED,
                            FacebookAdIntegration.this.buildEventData(eventData, adType, placementId));
                }
            }
        });

        // extra impression data
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA +
                decodeString(ENCODED[141], (byte) -ENCODED[385], (short) ((byte) -ENCODED[385] | 0x342)) +
                decodeString(ENCODED[409], ENCODED[289], 155), new LocalEvent(){
            @Override
            public void onEvent(JSONObject eventData, Object... params) {
                // Impression data from any source goes through the same first-wins check in
                // storeImpression.
                storeImpression(eventData);
            }
        });

        //ad clicked
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED +
                decodeString(ENCODED[141], (byte) -ENCODED[385], (short) ((byte) -ENCODED[385] | 0x342)) +
                decodeString(ENCODED[409], ENCODED[289], 155), new LocalEvent(){
            @Override
            public void onEvent(JSONObject eventData, Object... params) {
                // optString returns an empty string when the key is absent. Empty values leave the
                // previous clickUrl in place.
                String clickUrlString = eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                if (!TextUtils.isEmpty(clickUrlString)) {
                    clickUrl = clickUrlString;
                }
                // Posts only when isReportableClickUrl accepts the URL. The clicked flag set
                // afterwards stops ActionReceiver's fallback click for this ad.
                if (isReportableClickUrl(clickUrlString)) {
                    if (extraData != null) {
                        IntegrationUtils.copyJSONEntries(eventData, extraData);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                            FacebookAdIntegration.this.buildEventData(eventData, adType, placementId));
                    clicked = true;
                }
            }
        });

        // ad or browser activity closed
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED +
                decodeString(ENCODED[141], (byte) -ENCODED[385], (short) ((byte) -ENCODED[385] | 0x342)) +
                decodeString(ENCODED[409], ENCODED[289], 155), new LocalEvent(){
            @Override
            public void onEvent(JSONObject eventData, Object... params) {
                Activity activity = (Activity) getParam(1, params);
                // Same ad-type test as the displayed handler, so closes are reported only for
                // activities whose opening was reported.
                if ((getAdType(activity) == AudienceNetworkActivity.Type.DISPLAY) ||
                        (getAdType(activity) == AudienceNetworkActivity.Type.NATIVE) ||
                        (getAdType(activity) == AudienceNetworkActivity.Type.VIDEO) ||
                        (getAdType(activity) == AudienceNetworkActivity.Type.REWARDED_VIDEO)) {
                    if (extraData != null) {
                        IntegrationUtils.copyJSONEntries(eventData, extraData);
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED,
                            FacebookAdIntegration.this.buildEventData(eventData, adType, placementId));
                    // Unregisters the receiver from the latest displayed ad, ending its video and
                    // click broadcasts.
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(actionReceiver);
                } else if (getAdType(activity) == AudienceNetworkActivity.Type.BROWSER) {
                    LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED,
                            FacebookAdIntegration.this.buildEventData(eventData, adType, placementId));
                }
            }
        });
    }

    /**
     * Builds the activity-listener parameters under four decoded keys: the activity class name,
     * the event suffix, BROWSER_ACTIVITY and a true flag. On a JSONException the error is logged
     * and the entries put so far are still returned.
     */
    private static JSONObject getActivityParams(String interstitialClass) {
        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put(decodeString(ENCODED[22], (byte) -ENCODED[659],
                    (short) ((byte) -ENCODED[659] | 0x1d0)), interstitialClass);
            eventParams.put(decodeString(ENCODED[63], (byte) -ENCODED[659], 877),
                    decodeString(ENCODED[409], ENCODED[289], 155));
            eventParams.put(decodeString(ENCODED[46], ENCODED[216], 238),
                    BROWSER_ACTIVITY);
            eventParams.put(decodeString(ENCODED[6], ENCODED[521], 644), true);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString((byte) (keySeed & 0x7f), (byte) -ENCODED[718], 936),
                    decodeString((byte) -ENCODED[222], (byte) -ENCODED[893], 464) + e
                            + decodeString((byte) -ENCODED[352], ENCODED[329], 286) + e.getLocalizedMessage());
        }

        return eventParams;
    }

    /**
     * Sits between the InterstitialAd and the SDK's listener. It forwards every callback to the
     * delegate when one exists, posts a click event before forwarding onAdClicked, and reinstalls
     * the delegate on dismissal.
     */
    private final class AdListenerWrapper implements InterstitialAdListener {
        private FacebookAdIntegration owner = FacebookAdIntegration.this;
        private InterstitialAdListener delegate;

        AdListenerWrapper(InterstitialAdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            if (delegate != null) {
                delegate.onError(ad, error);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if (delegate != null) {
                delegate.onAdLoaded(ad);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            // The click URL comes from the stored impression's destination URL, and is null when
            // no impression extra was stored.
            final String finalClickUrl = (owner.extraData != null) ?
                    owner.extraData.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null) : null;
            // click source is stored encoded
            byte seed = LISTENER_ENCODED[4];
            // Builds the click-source string: its length and first byte both derive from
            // LISTENER_ENCODED[4], and each following byte is the previous one plus the next table
            // byte plus 11.
            int length = 2 - seed * 2;
            byte[] bytes = new byte[length];
            int value = 97 - seed * 3;
            int index = 4 - seed * 3;
            int pos = 0;
            while (true) {
                bytes[pos] = (byte) value;
                if (++pos == length) {
                    break;
                }
                value = LISTENER_ENCODED[index] + value + 11;
                index++;
            }
            // The hibyte constructor with 0 maps each byte to the char of the same low eight bits.
            // intern makes repeated builds share one instance.
            String clickSource = new String(bytes, 0).intern();
            JSONObject eventData = IntegrationUtils.copyJSONObject(owner.adData);
            try {
                eventData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, clickSource);
                eventData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, finalClickUrl);
            } catch (JSONException e) {}
            if (owner.extraData != null) {
                IntegrationUtils.copyJSONEntries(eventData, owner.extraData);
            }
            // The click event is posted before the delegate runs, so it is reported even if the
            // delegate throws.
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    owner.buildEventData(eventData, owner.adType, owner.placementId));
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if (delegate != null) {
                delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if (delegate != null) {
                delegate.onInterstitialDisplayed(ad);
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Restores the original listener so the ad does not keep the wrapper after dismissal.
            // The next native display then sees a plain listener and wraps it again.
            if (ad instanceof InterstitialAd) {
                ((InterstitialAd) ad).setAdListener(delegate);
            }
            if (delegate != null) {
                delegate.onInterstitialDismissed(ad);
            }
        }
    }

    /**
     * For NATIVE activities the first non-null String field in the target classes is taken as the
     * destination URL. For other types the landing page comes from a string extra, then the same
     * extra as gzipped bytes, then findClickUrl, and a URL is then parsed out of it.
     */
    private JSONObject buildAdData(Activity activity) {
        if (getAdType(activity) == AudienceNetworkActivity.Type.NATIVE) {
            IntegrationUtils.ObjectField field =
                    IntegrationUtils.getObjectField(
                            activity,
                            new IntegrationUtils.ObjectFieldChecker() {
                                @Override
                                public boolean check(IntegrationUtils.ObjectField field) {
                                    return (field.getField().getType().equals(String.class)) &&
                                            (field.getValue() != null);
                                }
                            },
                            new IntegrationUtils.FieldGetter() {
                                @Override
                                public Field[] get(Object o) {
                                    return IntegrationUtils.getFields(o, true);
                                }
                            },
                            getTargetClassNames(),
                            4);

            // No String field found means no impression payload for this ad.
            if (field == null) {
                return null;
            } else {
                String destinationUrl = (String) field.getValue();
                return createUrlPayload(destinationUrl, extractFinalUrl(destinationUrl),
                        decodeString(ENCODED[149], (byte) (ENCODED[217] - 1), 869));
            }
        }
        // A missing extras Bundle counts as no landing page rather than an error, so the later
        // fallbacks still run.
        String landingPage = (activity.getIntent().getExtras() == null) ?
                null :
                activity.getIntent().getExtras().getString(
                        decodeString(ENCODED[1], ENCODED[269], (short) (ENCODED[269] | 0x3e0)));

        if (landingPage == null) {
            byte[] bytes = (activity.getIntent().getExtras() == null) ?
                    null :
                    activity.getIntent().getExtras().getByteArray(
                            decodeString(ENCODED[1], ENCODED[269], (short) (ENCODED[269] | 0x3e0)));
            if (bytes != null) {
                // gunzipToString returns null on any failure, which sends control on to the field
                // search below.
                landingPage = gunzipToString(bytes);
            }
        }

        if (landingPage == null) {
            landingPage = findClickUrl(activity);
        }

        if (landingPage == null) {
            return null;
        }

        String destinationUrl = null;
        String finalLanding = null;
        // Splits the landing page on a decoded separator and cuts each part at another decoded
        // delimiter. The first part matching either pattern wins, and the separator is prepended
        // again to the captured group.
        String[] parts = landingPage.split(decodeString(ENCODED[1], ENCODED[658], (short) (ENCODED[658] | 0xc9)));
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].split(decodeString((byte) -ENCODED[80], (byte) -ENCODED[37], 874))[0];
            Matcher matcher = Pattern.compile(decodeString(ENCODED[496], ENCODED[220], 390)).matcher(part);
            if (matcher.matches()) {
                destinationUrl = decodeString(ENCODED[1], ENCODED[658], (short) (ENCODED[658] | 0xc9))
                        + matcher.group(1);
                break;
            }
            // The second pattern's match also yields a final URL through extractFinalUrl. The
            // first pattern leaves finalLanding null.
            Matcher wrappedMatcher = Pattern.compile(decodeString(ENCODED[496], (byte) (keySeed & 0x7e), 795))
                    .matcher(part);
            if (wrappedMatcher.matches()) {
                destinationUrl = decodeString(ENCODED[1], ENCODED[658], (short) (ENCODED[658] | 0xc9))
                        + wrappedMatcher.group(1);
                finalLanding = extractFinalUrl(destinationUrl);
                break;
            }
        }
        // No part matched, so there is no payload.
        if (destinationUrl == null) {
            return null;
        }
        return createUrlPayload(destinationUrl, finalLanding,
                decodeString(ENCODED[84], (byte) -ENCODED[37], 890));
    }

    /**
     * A missing extras Bundle or a value of another type throws inside the try. The error is
     * reported and null is returned, which callers treat as an unknown type.
     */
    private static AudienceNetworkActivity.Type getAdType(Activity activity) {
        AudienceNetworkActivity.Type adType = null;
        try {
            Bundle activityExtras = activity.getIntent().getExtras();
            adType = (AudienceNetworkActivity.Type)
                    activityExtras.get(decodeString(ENCODED[10], (byte) -ENCODED[222],
                            (short) ((byte) -ENCODED[222] | 0x24c)));
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) (keySeed & 0x7f), (byte) -ENCODED[718], 936),
                    decodeString((byte) -ENCODED[222], ENCODED[967], 325),
                    decodeString(ENCODED[409], (byte) -ENCODED[222], 630), e);
        }
        return adType;
    }

    /**
     * Puts three values under fixed keys. A null destination or finalUrl removes that key, so a
     * payload without a final URL relies on its destination URL to pass storeImpression's check.
     */
    private static JSONObject createUrlPayload(String destination, String finalUrl, String source) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destination);
            payload.put(LocalEventConsts.EVENT_KEY_FINAL_URL, finalUrl);
            payload.put(LocalEventConsts.EVENT_KEY_IMP_EXTRA_SOURCE, source);
        } catch (JSONException e) {}

        return payload;
    }

    /**
     * Returns null when the destination starts with a decoded prefix or lacks the decoded marker.
     * Otherwise it takes the text from five characters after the marker's start and URL-decodes it
     * with a decoded charset name. For example, with the marker at index 20, decoding starts at
     * index 25. A null destination throws, is reported, and null is returned.
     */
    private static String extractFinalUrl(String destination) {
        String finalUrl = null;
        try {
            if (!destination.startsWith(decodeString(ENCODED[1], (byte) (ENCODED[255] + 1), 496))) {
                int marker = destination.indexOf(
                        decodeString(ENCODED[457], ENCODED[217], (short) (ENCODED[217] | 0xc3)));
                if (marker >= 0) {
                    finalUrl = destination.substring(marker + 5);
                    finalUrl = URLDecoder.decode(finalUrl,
                            decodeString(ENCODED[513], ENCODED[217], 492));
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) (keySeed & 0x7f), (byte) -ENCODED[718], 936),
                    decodeString((byte) -ENCODED[222], (byte) (keySeed & 0x7f), (short) ENCODED[48]),
                    decodeString(ENCODED[409], (byte) -ENCODED[222], 630), e);
        }

        return finalUrl;
    }

    /**
     * Any failure, including input that is not gzip, yields null instead of an exception.
     */
    private static String gunzipToString(byte[] data) {
        String result = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream gais = new GZIPInputStream(bais);
            result = readGzipText(gais);
            gais.close();
            bais.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Copies the decompressed text in 4096-char chunks until read returns -1. InputStreamReader
     * here uses the platform default charset.
     */
    private static String readGzipText(GZIPInputStream gis) throws IOException {
        StringWriter writer = new StringWriter();
        InputStreamReader reader = new InputStreamReader(gis);
        char[] shortBuffer = new char[4096];
        int readCount;
        while ((readCount = reader.read(shortBuffer)) != -1) {
            writer.write(shortBuffer, 0, readCount);
        }
        String result = writer.toString();
        writer.close();
        reader.close();

        return result;
    }

    /**
     * Searches the target classes for the first non-null String field that contains a
     * five-character marker, and returns that field's value or null.
     */
    private String findClickUrl(Activity activity) {
        IntegrationUtils.ObjectField field =
                IntegrationUtils.getObjectField(
                        activity,
                        new IntegrationUtils.ObjectFieldChecker() {
                            @Override
                            public boolean check(IntegrationUtils.ObjectField field) {
                                if ((!field.getField().getType().equals(String.class)) ||
                                        (field.getValue() == null)) {
                                    return false;
                                }
                                String value = (String) field.getValue();
                                // marker text is stored encoded
                                byte[] bytes = new byte[5];
                                // The marker's first byte is 60, and each following byte adds
                                // CHECKER_ENCODED[index] plus 18, starting at index 4. The loop
                                // stops after the byte at position 4.
                                int marker = 60;
                                int index = 4;
                                int pos = 0;
                                while (true) {
                                    bytes[pos] = (byte) marker;
                                    if (pos == 4) {
                                        break;
                                    }
                                    marker = marker + CHECKER_ENCODED[index] + 18;
                                    index++;
                                    pos++;
                                }
                                return value.contains(new String(bytes, 0).intern());
                            }
                        },
                        new IntegrationUtils.FieldGetter() {
                            @Override
                            public Field[] get(Object o) {
                                return IntegrationUtils.getFields(o, true);
                            }
                        },
                        getTargetClassNames(),
                        4);

        return (field == null) ? null : (String) field.getValue();
    }

    /**
     * First-wins for each ad: once extraData is set, later payloads are ignored until the next
     * display clears it. A payload qualifies only with a final URL, destination URL or advertiser
     * id. The stored copy drops the timestamp, but the posted event keeps it.
     */
    private void storeImpression(JSONObject eventData) {
        if ((extraData == null) && (eventData.has(LocalEventConsts.EVENT_KEY_FINAL_URL) ||
                eventData.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL) ||
                eventData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID))) {
            extraData = IntegrationUtils.copyJSONObject(eventData);
            extraData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
            LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA,
                    FacebookAdIntegration.this.buildEventData(eventData, adType, placementId));
        }
    }

    /**
     * Tries three decoded extra keys in order, and the first key present supplies the id.
     * getString yields null when that value is not a String. Missing extras throw, are reported,
     * and give null.
     */
    private static String getPlacementId(Activity activity) {
        String placementId = null;
        try {
            String[] possibleIds = new String[] {
                    decodeString(ENCODED[6], (byte) -ENCODED[222], (short) (keySeed | 0x44)),
                    decodeString(ENCODED[22], (byte) (keySeed & 0x7f), (short) ENCODED[27]),
                    decodeString(ENCODED[1], (byte) -ENCODED[80], 257) };
            for (int i = 0; i < possibleIds.length; i ++) {
                String potentialId = possibleIds[i];
                if (activity.getIntent().getExtras().containsKey(potentialId)) {
                    placementId = activity.getIntent().getExtras().getString(potentialId);
                    break;
                }
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) (keySeed & 0x7f), (byte) -ENCODED[718], 936),
                    decodeString((byte) -ENCODED[222], ENCODED[63], (short) (ENCODED[63] | 0x370)) +
                            e.getLocalizedMessage(),
                    decodeString(ENCODED[409], (byte) -ENCODED[222], 630), e);
        }

        return placementId;
    }

    /**
     * A single decoded class name that limits every field search in this class.
     */
    private static List<String> getTargetClassNames() {
        return Arrays.asList(new String[]{decodeString((byte) -ENCODED[45], ENCODED[255], 520)});
    }

    /**
     * Reads LocalBroadcastManager's private receiver map by reflection and finds a receiver whose
     * first string value equals adPlacementId. That receiver's placement comes from
     * readRegisteredPlacement, and any failure is reported as null.
     */
    private String findRegisteredPlacement(Activity activity, String adPlacementId) {
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(activity);
            // An anonymous HashMap subclass captures the full generic type, and its string form is
            // compared with each declared field's generic type to find the receiver map.
            Type classType =
                    (new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>() {}).
                            getClass().getGenericSuperclass();
            Field mReceiversField = null;
            for (Field field : LocalBroadcastManager.class.getDeclaredFields()) {
                if (field.getGenericType().toString().equals(classType.toString())) {
                    mReceiversField = field;
                    break;
                }
            }
            // When no field matched, mReceiversField is null, and the exception is caught below,
            // which yields null.
            mReceiversField.setAccessible(true);
            Iterator iterator = ((HashMap) mReceiversField.get(lbm)).keySet().iterator();
            while (iterator.hasNext()) {
                BroadcastReceiver receiver = (BroadcastReceiver) iterator.next();
                // Receivers whose class name starts with the decoded prefix are skipped, which
                // keeps this program's own receivers, such as ActionReceiver, out of the match.
                if (receiver.getClass().getName().startsWith(
                        decodeString((byte) -ENCODED[45], ENCODED[216], 659))) {
                    continue;
                }
                // Without a placement id nothing can match, so the loop runs out and returns null.
                if (adPlacementId == null) {
                    continue;
                }
                if (!adPlacementId.equals(IntegrationUtils.getFirstString(receiver,
                        decodeString(ENCODED[496], (byte) -ENCODED[283], 212)))) {
                    continue;
                }
                // HashMap key order is unspecified, so when several receivers share the id, which
                // one wins is not fixed.
                return readRegisteredPlacement(receiver);
            }
            return null;
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration(decodeString((byte) (keySeed & 0x7f), (byte) -ENCODED[718], 936),
                    decodeString((byte) -ENCODED[222], ENCODED[513], 570),
                    decodeString(ENCODED[409], (byte) -ENCODED[222], 630),
                    e);
            return null;
        }
    }

    // strings of this class are stored encoded
    private static String decodeString(short start, int lengthSeed, int offset) {
        int length = 57 - lengthSeed;
        byte[] bytes = new byte[length];
        int value = 118 - start;
        int index = offset + 4;
        int pos = 0;
        while (true) {
            index++;
            bytes[pos] = (byte) value;
            if (++pos == length) {
                return new String(bytes, 0).intern();
            }
            value = value - ENCODED[index] - 2;
        }
    }

    // broadcast action strings are stored encoded
    private static String decodeAction(short start, byte seed, byte lastIndex) {
        // The length is lastIndex plus 1 and the first byte is seed plus 58. Each next byte is the
        // previous one minus RECEIVER_ENCODED[index] plus 1, with index starting at start plus 5.
        int length = lastIndex + 1;
        byte[] bytes = new byte[length];
        int index = start + 4;
        int value = seed + 58;
        int pos = 0;
        while (true) {
            index++;
            bytes[pos] = (byte) value;
            if (pos == length - 1) {
                return new String(bytes, 0).intern();
            }
            value = value - RECEIVER_ENCODED[index] + 1;
            pos++;
        }
    }

    /**
     * Handles placement-scoped broadcasts for non-native ads. Depending on the action prefix it
     * posts a fallback click, unregisters itself, or posts video started, completed or skipped
     * events built from the owner's current ad state.
     */
    private final class ActionReceiver extends BroadcastReceiver {
        private String adPlacementId;
        private FacebookAdIntegration owner = FacebookAdIntegration.this;

        public ActionReceiver(String adPlacementId) {
            this.adPlacementId = adPlacementId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            byte separatorSeed = RECEIVER_ENCODED[26];
            // The separator is built with the same table byte as both seed and last index, so its
            // length and first byte are tied together.
            String[] parsedAction = intentAction.split(decodeAction((short) 206, separatorSeed, separatorSeed));
            String actualAction = parsedAction[0];
            // Element 1 is the placement id appended in the displayed handler. Broadcasts for
            // other placements are ignored.
            if (!parsedAction[1].equals(adPlacementId)) {
                return;
            }
            if (actualAction == null) {
                return;
            } else if (decodeAction((short) 170, (byte) 41, (byte) 36).equals(actualAction)) {
                // A fallback click is posted only when the LocalEvent click path has not already
                // reported one for this ad.
                if (!owner.clicked) {
                    if (!FacebookAdIntegration.isIgnoredClickUrl(owner.clickUrl)){
                        JSONObject eventData = IntegrationUtils.copyJSONObject(owner.adData);
                        try {
                            eventData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE,
                                    decodeAction((short) 92, (byte) 40, RECEIVER_ENCODED[13]));
                            eventData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, owner.clickUrl);
                        } catch (JSONException e) {
                        }
                        if (owner.extraData != null) {
                            IntegrationUtils.copyJSONEntries(eventData, owner.extraData);
                        }
                        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                                owner.buildEventData(eventData, owner.adType,
                                        owner.placementId));
                    } else {
                        // An ignored URL is cleared so a later fallback click does not report it.
                        owner.clickUrl = null;
                    }
                }
            } else if (decodeAction((short) (RECEIVER_ENCODED[44] - 1), (byte) 41, (byte) 38).equals(actualAction) ||
                    decodeAction((short) 93, (byte) 41, (byte) 37).equals(actualAction)) {
                // Both close-type actions detach this receiver. The closed handler's later
                // unregister call then finds nothing to remove.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } else if (decodeAction((short) 206, (byte) 41, (byte) 44).equals(actualAction)) {
                // Video started and skipped send only the display data, while completion also
                // merges the impression extra.
                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED,
                        owner.buildEventData(IntegrationUtils.copyJSONObject(owner.adData),
                                owner.adType,
                                owner.placementId));
            } else if (decodeAction((short) 130, (byte) 41, (byte) 40).equals(actualAction)) {
                JSONObject eventData = IntegrationUtils.copyJSONObject(owner.adData);
                if (owner.extraData != null) {
                    IntegrationUtils.copyJSONEntries(eventData, owner.extraData);
                }
                LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED,
                        owner.buildEventData(eventData,
                                owner.adType,
                                owner.placementId));
            } else {
                // The skip action's start, seed and last index all come from RECEIVER_ENCODED
                // rather than constants.
                short skipSeed = RECEIVER_ENCODED[9];
                if (decodeAction(skipSeed, (byte) (skipSeed & 0x29), RECEIVER_ENCODED[44]).equals(actualAction)) {
                    LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_SKIPPED,
                            owner.buildEventData(IntegrationUtils.copyJSONObject(owner.adData),
                                    owner.adType,
                                    owner.placementId));
                }
            }
        }
    }
}
