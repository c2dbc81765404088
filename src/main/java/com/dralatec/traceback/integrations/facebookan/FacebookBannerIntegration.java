/*
 * Tracks Facebook Audience Network banner ads through two local event handlers, one for display
 * and one for click, and through a wrapper around each AdView's own listener. On display, the
 * handler finds the AdView that encloses the WebView and wraps its listener once. It then stores a
 * copy of the event under the WebView's hex hash code, resets that view's click state, and posts a
 * banner display event. The click handler records the click URL for each view and, when the URL is
 * reportable, posts a click and marks the view as clicked. The wrapper's onAdClicked posts a click
 * built from the stored display copy, but only for views not marked. The inherited adInfos map
 * keeps, per ad hash, events that carry a final URL, destination URL or advertiser ID, and these
 * fill gaps in later events.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Traceback integration for Facebook Audience Network banner ads, that hooks into AdView objects, and tracks
 * relevant display and click events.
 */
final class FacebookBannerIntegration extends BaseAdIntegration {
    /**
     * Maps a view key to a copy of that view's latest display event, without its timestamp; the
     * wrapped listener uses it as the base of the click it reports.
     */
    private HashMap pendingEvents = new HashMap();
    
    /**
     * Last non-empty click URL seen for each view key; it is cleared on a new display, or by the
     * listener when the URL is ignored.
     */
    private HashMap clickUrls = new HashMap();
    /**
     * View keys whose click was already posted by the click handler; the next display clears the
     * key, so the listener can report again.
     */
    private HashSet clickedViews = new HashSet();

    FacebookBannerIntegration() {
        super();
        // Hands the AdView descriptor from buildAdInfo to the shared view-listener setup before
        // either handler is registered.
        IntegrationUtils.setupViewListeners(buildAdInfo());
        
        // The event name is the display constant plus two encoded suffixes; the click registration
        // below appends the same suffixes, so both handlers are keyed alike.
        LocalEventManager.register(
                LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decodeString((short) encodedStrings[13], (byte) encodedStrings[172], (byte) -encodedStrings[171]) 
                + decodeString((short) (key & 0x380), (byte) encodedStrings[24], (byte) encodedStrings[173]),
                new LocalEvent() {
            @SuppressWarnings("TryWithIdenticalCatches")
            @Override
            public void onEvent(JSONObject info, Object... args) {
                // The first argument is expected to be the ad's WebView; hashCode() is called on
                // it later outside any try, so it must be non-null.
                final WebView webView = (WebView) getParam(0, args); // childView

                try {
                    final AdView adView = findAdView(webView);
                    if (adView != null) {
                        // Wrap the listener held by the AdView, found through reflection
                        try {
                            // Reads the listener the AdView currently holds from its first field
                            // of type AdListener.
                            Field adListenerField = IntegrationUtils.getFirstFieldOfType(adView, AdListener.class);
                            adListenerField.setAccessible(true);

                            AdListener currentAdListener = (AdListener) adListenerField.get(adView);
                            
                            // The instanceof check stops a later display of the same AdView from
                            // wrapping an already wrapped listener; a null current listener is
                            // still wrapped, and the wrapper then skips forwarding.
                            if (!(currentAdListener instanceof WebViewAdListener)) {
                                adView.setAdListener(new WebViewAdListener(currentAdListener, webView));
                            }
                        } catch (Exception ex) {
                            // The failure is reported and the handler carries on, so the display
                            // is still recorded and posted even if the listener could not be
                            // wrapped.
                            IntegrationUtils.sendErrorForIntegration(
                                    decodeString((short) 156, (short) 51, (byte) -encodedStrings[84]), 
                                    decodeString((short) (key & 0x14f), (byte) encodedStrings[65], (byte) encodedStrings[13])
                                    + ex.getLocalizedMessage(),
                            decodeString((short) -encodedStrings[171], (byte) encodedStrings[24], (byte) (encodedStrings[39] - 1)), ex);
                        }
                    }
                } catch (Exception ex) {
                    // Same report for failures outside the reflection block, for example from
                    // findAdView.
                    IntegrationUtils.sendErrorForIntegration(
                            decodeString((short) 156, (short) 51, (byte) -encodedStrings[84]), 
                            decodeString((short) (key & 0x14f), (byte) encodedStrings[65], (byte) encodedStrings[13])
                            + ex.getLocalizedMessage(),
                    decodeString((short) -encodedStrings[171], (byte) encodedStrings[24], (byte) (encodedStrings[39] - 1)), ex);
                }

                // Views are keyed by the hex form of their hash code, so a hash of 255 gives "ff";
                // the click handler and the listener build the key the same way.
                String viewKey = Integer.toHexString(webView.hashCode());
                JSONObject pendingAction = IntegrationUtils.copyJSONObject(info);
                // The timestamp is removed so that a click built from this copy later does not
                // carry the display's time.
                pendingAction.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                pendingEvents.put(viewKey, pendingAction);

                // A new display starts fresh click state for the view; the old URL and the clicked
                // mark belong to the previous ad.
                clickUrls.remove(viewKey);
                clickedViews.remove(viewKey);

                // The stored info for this ad hash is removed first and only stored again if this
                // event carries one of the three entries below.
                adInfos.remove(info.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                
                // Store the valuable information related to the ad hash
                if (info.has(LocalEventConsts.EVENT_KEY_FINAL_URL)
                        || info.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)
                        || info.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {

                    // The stored copy also drops the timestamp, so filling later events never
                    // brings in an old time.
                    JSONObject valuableInfo = IntegrationUtils.copyJSONObject(info);
                    valuableInfo.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

                    adInfos.put(info.optString(LocalEventConsts.EVENT_KEY_AD_HASH), valuableInfo);
                }
                
                // Fill any missing info from the valuable info store
                if (adInfos.get(info.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                    IntegrationUtils.copyJSONEntries(info, (JSONObject) adInfos.get(
                            info.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                }

                // getPlacementId walks the view's parents again to find the AdView's placement.
                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                        buildEventData(info, Advertising.AdType.BANNER, getPlacementId(webView)));
            }
        });

        LocalEventManager.register(
                LocalEventConsts.EVENT_INTG_AD_CLICKED + decodeString((short) encodedStrings[13], (byte) encodedStrings[172], (byte) -encodedStrings[171]) 
                + decodeString((short) (key & 0x380), (byte) encodedStrings[24], (byte) encodedStrings[173]),
                new LocalEvent() {
            @Override
            public void onEvent(JSONObject info, Object... args) {
                WebView webView = (WebView) getParam(0, args);

                String newClickUrl = info.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                String viewKey = java.lang.Integer.toHexString(webView.hashCode());

                // optString yields an empty string when the key is missing; an empty URL does not
                // overwrite one already recorded, yet the reportable check below still sees the
                // new value.
                if (!TextUtils.isEmpty(newClickUrl)) {
                    clickUrls.put(viewKey, newClickUrl);
                }

                // isReportableClickUrl is inherited; only when it passes is a click posted here
                // and the view marked, which makes the listener skip its own post for this view.
                if (isReportableClickUrl(newClickUrl)) {
                    // Fills missing entries from the info stored under the ad hash at display
                    // time.
                    if (adInfos.get(info.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                        IntegrationUtils.copyJSONEntries(info, (JSONObject) adInfos.get(
                                info.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                            buildEventData(info, Advertising.AdType.BANNER, getPlacementId(webView)));
                    clickedViews.add(viewKey);
                }
            }
        });
    }

    /**
     * Builds the descriptor passed to setupViewListeners under four encoded keys: the AdView class
     * name, the same suffix used in the event names, the inherited integration name, and true. A
     * JSONException is only logged, and the partly filled object is returned.
     */
    private static JSONObject buildAdInfo() {
        JSONObject adInfo = new JSONObject();
        try {
            adInfo.put(decodeString((short) (key & 0x3af), (byte) encodedStrings[122], (byte) (encodedStrings[173] + 1)), AdView.class.getName());
            adInfo.put(decodeString((short) encodedStrings[3], (short) 73, (byte) 22), decodeString((short) (key & 0x380), (byte) encodedStrings[24], (byte) encodedStrings[173]));
            adInfo.put(decodeString((short) 113, (byte) (key & 0x14f), (byte) encodedStrings[172]), integrationName);
            adInfo.put(decodeString((short) (encodedStrings[39] - 1), (short) 85, (byte) encodedStrings[173]), true);
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString((short) 156, (short) 51, (byte) -encodedStrings[84]),
                    decodeString((short) 102, (byte) encodedStrings[65], (byte) -encodedStrings[84]) 
                    + ex + decodeString((short) (key & 0x16c), (byte) encodedStrings[13], (byte) -encodedStrings[23]) 
                    + ex.getLocalizedMessage());
        }
        return adInfo;
    }

    /**
     * Returns the AdView's placement ID, or an encoded default when no AdView encloses the view.
     */
    private String getPlacementId(WebView view) {
        AdView adView = findAdView(view);
        // The default stays in place whenever findAdView returns null.
        String placementId = decodeString((short) (encodedStrings[24] + 1), (short) 69, (byte) encodedStrings[33]);
        
        if (adView != null) {
            try {
                placementId = adView.getPlacementId();
            } catch (NoSuchMethodError e) {
                // Fall back when the SDK has no getPlacementId()
                placementId = extractPlacementId(adView);
            }
        }
        return placementId;
    }

    /**
     * Wraps an AdView's original listener: each callback is forwarded to it when it is non-null,
     * and onAdClicked also schedules a click report. The WebView is held through a WeakReference,
     * so this listener does not keep it reachable.
     */
    private final class WebViewAdListener implements AdListener {
        private AdListener delegate;
        private WeakReference<WebView> viewRef;

        public WebViewAdListener(AdListener delegate, WebView view) {
            super();
            this.delegate = delegate;
            this.viewRef = new WeakReference<WebView>(view);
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
        public void onAdClicked(final Ad ad) {
            // The click is handled on the main thread
            new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                // Table read by decodeMessage to build the strings this runnable posts and logs.
                private final byte[] encodedMessages = {74, -104, -116, -105, -4, 0, -2, -1, -11, -33, 38, 27, 2, 2, -3, 13, 0,
                        -4, -41, 31, 13, 0, -9, 13, -38, 29, 10, 1, -15, 9, -9, 13, 45, 0, -3, 3, -82, 83, -14, 9, -10,
                        5, 5, -7, -71, 67, 9, -3, -6, 8, -75, 70, 12, -3, -2, -77, 33, 35, -24, 29, 10, 1, -15, 9, -9,
                        13, -56, -26, 27, 2, 2, -3, 13, 0, -4, 11};

                @Override
                public void safeRun() {
                    try {
                        // The reference is null once the WebView has been collected, and then
                        // nothing is posted.
                        WebView webView = viewRef.get();
                        if (webView != null) {
                            String viewKey = java.lang.Integer.toHexString(webView.hashCode());
                            // Views already reported by the click handler are skipped, so that
                            // path and this one do not both post for the same display.
                            if (!clickedViews.contains(viewKey)) {
                                // This is null when no click event has recorded a URL for the view
                                // since its last display.
                                String url = (String) clickUrls.get(viewKey);
                                
                                JSONObject actionToPost = null;
                                
                                // isIgnoredClickUrl is inherited; an ignored URL is dropped so a
                                // later click on the same view does not reuse it.
                                if (isIgnoredClickUrl(url)) {
                                    clickUrls.remove(viewKey);
                                } else {
                                    // Starts from the copy of the view's last display event, so
                                    // the click carries that display's ad entries.
                                    actionToPost = IntegrationUtils.copyJSONObject((JSONObject) pendingEvents.get(viewKey));
                                    try {
                                        // Adds an encoded click-source marker and the URL recorded
                                        // for the view.
                                        actionToPost.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decodeMessage((byte) encodedMessages[57], (byte) encodedMessages[51], (byte) encodedMessages[5]).intern());
                                        actionToPost.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrls.get(viewKey));
                                    } catch (JSONException jsonException) {
                                        // The click is still posted without the missing entries
                                    }

                                    // If info is missing, try to fill it from the valuable info store
                                    if (adInfos.get(actionToPost.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                                        IntegrationUtils.copyJSONEntries(actionToPost,
                                                (JSONObject) adInfos.get(actionToPost.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                                    }

                                    // The view is not added to clickedViews here, so a later click
                                    // event for the same view can still post.
                                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                                            buildEventData(actionToPost, Advertising.AdType.BANNER, getPlacementId(webView)));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is reported and not thrown, so the main looper keeps
                        // running.
                        IntegrationUtils.sendErrorForIntegration(
                                decodeMessage((byte) encodedMessages[49], (byte) encodedMessages[7], (byte) -encodedMessages[38]).intern(),
                                decodeMessage((byte) encodedMessages[5], (byte) encodedMessages[11], (byte) (encodedMessages[11] + 1)).intern() + e.getLocalizedMessage(),
                                decodeMessage((byte) encodedMessages[25], (byte) (encodedMessages[25] | 0x22), (byte) encodedMessages[11]).intern(), e);
                    }
                }

                // Builds 37 - lengthBase bytes. The first byte is 97 - base, and each later byte
                // adds the next table entry, starting at offset + 5, to the previous value. For
                // example, lengthBase 35 gives two bytes: 97 - base, then that value plus
                // table[offset + 5]. String(byte[], int) with hibyte 0 maps each byte to a char in
                // the range 0 to 255.
                private String decodeMessage(byte lengthBase, int offset, byte base) {
                    int index = offset + 4;
                    byte[] table = encodedMessages;
                    int length = 37 - lengthBase;
                    byte[] chars = new byte[length];
                    int value = 97 - base;
                    int position = 0;
                    while (true) {
                        index++;
                        int next = position + 1;
                        chars[position] = (byte) value;
                        if (next == length) {
                            return new String(chars, 0);
                        }
                        value = table[index] + value;
                        position = next;
                    }
                }
            });
            
            // The delegate is called without waiting for the report above, which runs later
            // through the main looper.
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
    }

    /**
     * Returns the nearest AdView among the view and its parents, or null when the walk reaches a
     * missing parent or one that is not a View.
     */
    private static AdView findAdView(final WebView webView) {
        View currentView = webView;

        // Find AdView object in webView's parents
        while (currentView != null && !(currentView instanceof AdView)) {
            // The walk ends with null when a parent is not a View, as with the ViewParent above
            // the root view.
            currentView = currentView.getParent() instanceof View ? (View) currentView.getParent() : null;
        }
        return currentView instanceof AdView ? (AdView) currentView : null;
    }

    /**
     * Masked with constants to form decodeString arguments, so changing it changes every string
     * built from it.
     */
    private static int key = 250;
    /**
     * Table read by decodeString; its entries are also used as numeric arguments to decodeString
     * calls, so editing one entry can change many strings.
     */
    private static final byte[] encodedStrings = {118, 124, -52, 13, 3, -14, 19, -4, 18, -52, 41, -11, 18, 0, -37, 19, 12, -8, -4, 0, -2, -1, -11, -33, 38, 27, 2, 2, -3, 13, 0, -4, -41, 31, 13, 0, -9, 13, -38, 29, 10, 1, -15, 9, -9, 13, 27, 2, 2, -3, 13, 0, -4, -42, 13, -12, 31, 13, 0, -9, 13, 9, -31, 27, -38, 37, -4, -5, -2, 17, 13, -13, 45, 0, -3, 3, -82, 67, 15, -13, -4, 19, -11, 5, -7, -71, 83, -14, 15, 1, -5, -80, 80, -15, 17, -17, 12, 6, -57, -26, 45, 0, -3, 3, -82, 82, -13, 11, -4, -11, 2, 6, 5, -7, -71, 66, -1, 13, 0, -9, 13, -82, 65, 3, -68, 76, -3, 10, 1, -15, 9, -9, 13, -56, -26, 13, 0, -3, 3, 27, 2, 2, -3, 13, 0, -4, -2, -14, -14, 14, -3, -12, 19, -4, 18, -52, 41, -3, -4, 9, 6, 5, 6, -15, 2, 11, -17, 19, -11, 6, -1, -35, 26, 20};

    /**
     * Builds 36 - lengthBase bytes. The first byte is base + 32, and each later byte adds table
     * entries taken from index 174 - offset onward. For example, lengthBase 34 gives base + 32 and
     * then that value plus table[174 - offset]. Each value is truncated to a byte, and the
     * interned result makes equal strings share one instance.
     */
    private static String decodeString(short offset, short base, byte lengthBase) {
        byte[] table = encodedStrings;
        int length = 36 - lengthBase;
        byte[] chars = new byte[length];
        int value = base + 32;
        int index = 174 - offset;
        int position = 0;
        while (true) {
            int next = position + 1;
            chars[position] = (byte) value;
            if (next == length) {
                return new String(chars, 0).intern();
            }
            value += table[index];
            index++;
            position = next;
        }
    }
}
