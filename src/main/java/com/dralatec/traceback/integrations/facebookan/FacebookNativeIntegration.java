package com.dralatec.traceback.integrations.facebookan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * {@link com.dralatec.traceback.Advertising} integration with Facebook's native ads.
 */
class FacebookNativeIntegration extends BaseAdIntegration {
    /** AdListener field of the native ad class. */
    private static Field listenerField;

    /** Click tracking ad listener, forwards delegation to a {@link AdListener}. */
    private final class ClickTrackingAdListener implements AdListener {
        /** Delegate listener to forward calls to. */
        private AdListener delegate;

        /**
         * Constructor.
         *
         * @param delegate
         *            {@link AdListener} to forward calls to.
         */
        public ClickTrackingAdListener(AdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public final void onError(Ad ad, AdError adError) {
            if (null != this.delegate) {
                this.delegate.onError(ad, adError);
            }
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            if (null != this.delegate) {
                this.delegate.onAdLoaded(ad);
            }
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            if (null != this.delegate) {
                this.delegate.onLoggingImpression(ad);
            }
        }

        @Override
        public final void onAdClicked(Ad ad) {
            if (ad instanceof NativeAd) {
                NativeAd nad = (NativeAd) ad;
                JSONObject extra = buildAdJson(nad);

                if (null != (adInfos.get(extra.optString(LocalEventConsts.EVENT_KEY_AD_HASH)))) {
                    // merge the destination information stored when the ad was displayed.
                    IntegrationUtils.copyJSONEntries(extra,
                        (JSONObject) adInfos.get(extra.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                }
                LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                    buildEventData(extra, Advertising.AdType.NATIVE, nad.getPlacementId()));
            }
            if (null != this.delegate) {
                this.delegate.onAdClicked(ad);
            }
        }
    }

    /** Constructor. */
    FacebookNativeIntegration() {
        // hooks the tracking of native ad views on the main thread.
        (new Handler(Looper.getMainLooper())).post(new ViewTrackerInstaller(this));
    }

    /**
     * Wraps the native ad's listener with a click tracking listener in order to detect clicks.
     * Wrapping it means that the adListener provided by the client will work just fine, but we
     * will get calls forwarded to us as well.
     *
     * @param ad
     *            {@link NativeAd} instance to wrap.
     * @return {@code true} if the listener was wrapped now.
     */
    final boolean wrapAdListener(NativeAd ad) {
        try {
            // we will obtain the listener provided to the ad. once obtained we can wrap it.
            synchronized (FacebookNativeIntegration.class) {
                if (null == listenerField) {
                    listenerField = IntegrationUtils.getFirstFieldOfType(ad, AdListener.class);
                    listenerField.setAccessible(true);
                }
            }
            AdListener provided = (AdListener) listenerField.get(ad);
            if (!(provided instanceof ClickTrackingAdListener)) {
                ad.setAdListener(new ClickTrackingAdListener(provided));
                return true;
            }
        } catch (Exception e) {
            // error while wrapping the ad listener.
            String source = decodeString((byte) (stringData[35] - 1), (byte) -stringData[145], (short) (obfKey & 0x38e));
            byte messageKey = stringData[99];
            IntegrationUtils.sendErrorForIntegration(source,
                decodeString(messageKey, (byte) (messageKey | 0x1e), (short) (obfKey & 0x15d)),
                decodeString(stringData[53], stringData[68], (short) (obfKey & 0x3aa)), e);
        }
        return false;
    }

    /**
     * Wraps the ad's listener and tracks the display of the ad once its view is visible.
     *
     * @param ad
     *            {@link NativeAd} whose view was registered.
     */
    void trackAdView(NativeAd ad) {
        if (wrapAdListener(ad)) {
            new Handler().post(new AdListenerWrappedTask(this, ad));

            View adView = findAdView(ad);
            if ((null != adView) && (!IntegrationUtils.isViewVisible(adView))) {
                // the view isn't yet visible we will listen to it via a frame listener.
                IntegrationUtils.setupFrameListener(new VisibilityFrameListener(this, adView, ad));
            } else {
                // the view is visible, so we can track the impression.
                trackDisplay(ad);
            }
        }
    }

    /**
     * Tracks the display of the ad.
     *
     * @param ad
     *            {@link NativeAd} which was displayed.
     */
    final void trackDisplay(final NativeAd ad) {
        // this is the information that goes out with the display event.
        final JSONObject fullExtraInfo = buildAdJson(ad);

        // the destination information is kept for a later click on the ad.
        final JSONObject destinationExtra = buildAdJson(ad);
        adInfos.remove(destinationExtra.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
        IntegrationUtils.ObjectField openUrl = IntegrationUtils.getObjectField(ad,
            new UriTypeMatcher(this),
            new AllFieldsGetter(this),
            Arrays.asList(decodeString((byte) (stringData[152] - 1), stringData[15], (short) 122)), 4);
        String urlString;
        if (null == openUrl) {
            urlString = null;
        } else {
            lastState = (nextState + 59) % 128;
            urlString = ((Uri) openUrl.getValue()).toString();
        }
        if (null != urlString) {
            try {
                destinationExtra.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, urlString);
                if (urlString.startsWith(decodeString(stringData[189], stringData[13], (short) 42))) {
                    lastState = (nextState + 41) % 128;
                    byte paramKey = (byte) (obfKey & 0x2f);
                    byte paramLength = stringData[99];
                    destinationExtra.put(LocalEventConsts.EVENT_KEY_FINAL_URL,
                        URLDecoder.decode(IntegrationUtils.getQueryParameter(urlString,
                            decodeString(paramKey, paramLength, (short) (paramLength | 0x27))),
                            decodeString(stringData[10], stringData[53], (short) (obfKey & 0x17e))));
                }
            } catch (Exception e) {
                // error while finding the destination URLs.
                String source = decodeString((byte) (stringData[35] - 1), (byte) -stringData[145], (short) (obfKey & 0x38e));
                byte messageKey = stringData[99];
                IntegrationUtils.sendErrorForIntegration(source,
                    decodeString(messageKey, (byte) (messageKey | 0x18), (short) 169),
                    decodeString(stringData[53], stringData[68], (short) (obfKey & 0x3aa)), e);
            }
            adInfos.put(destinationExtra.optString(LocalEventConsts.EVENT_KEY_AD_HASH), destinationExtra);
        }

        if (null != adInfos.get(fullExtraInfo.optString(LocalEventConsts.EVENT_KEY_AD_HASH))) {
            // merge the stored destination information into the display information.
            IntegrationUtils.copyJSONEntries(fullExtraInfo,
                (JSONObject) adInfos.get(fullExtraInfo.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
        }

        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
            buildEventData(fullExtraInfo, Advertising.AdType.NATIVE, ad.getPlacementId()));
    }

    /**
     * Finds the ad's view.
     * This method looks for a field in the native ad implementation which is of type {@link View}.
     *
     * @param ad
     *            {@link NativeAd} to find its view.
     * @return View or {@code null} if doesn't exist.
     */
    private static View findAdView(NativeAd ad) {
        View view = null;
        try {
            // the first field of type View in the native ad holds the ad's view.
            Field field = IntegrationUtils.getFirstFieldOfType(NativeAd.class, View.class, true);
            field.setAccessible(true);
            view = (View) field.get(ad);
        } catch (Exception e) {
            // error while finding the matching ad view.
            String source = decodeString((byte) (stringData[35] - 1), (byte) -stringData[145], (short) (obfKey & 0x38e));
            byte messageKey = stringData[99];
            byte messageLength = (byte) (messageKey | 0x18);
            IntegrationUtils.sendErrorForIntegration(source,
                decodeString(messageKey, messageLength, (short) (messageLength | 0x22)),
                decodeString(stringData[53], stringData[68], (short) (obfKey & 0x3aa)), e);
        }
        return view;
    }

    /**
     * Builds the primary extra data of the ad.
     *
     * @param ad
     *            {@link NativeAd} to extract data from it.
     * @return Extra data as JSON.
     */
    private static JSONObject buildAdJson(NativeAd ad) {
        JSONObject extraInfo = new JSONObject();

        try {
            // the ad is identified by the hash code of its instance.
            extraInfo.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
        } catch (Exception e) {
            // error while building the ad data.
            IntegrationUtils.sendErrorForIntegration(
                decodeString((byte) (stringData[35] - 1), (byte) -stringData[145], (short) (obfKey & 0x38e)),
                decodeString(stringData[99], (byte) -stringData[144], (short) stringData[99]),
                decodeString(stringData[53], stringData[68], (short) (obfKey & 0x3aa)), e);
            return extraInfo;
        }
        lastState = (nextState + 73) % 128;

        return extraInfo;
    }

    private static final byte[] stringData;
    private static int obfKey = 247;
    private static int lastState = 0;
    private static int nextState = 1;

    /** Decodes a string from {@link #stringData}. */
    private static String decodeString(byte key, int length, short offset) {
        byte[] data = stringData;
        byte[] result = new byte[(4 + length)];
        int last = result.length - 1;
        int index = 4 + offset;
        int value = 69 + key;
        int len = 0;
        while (true) {
            result[len] = (byte) value;
            if (len == last) {
                return new String(result, 0).intern();
            }
            byte val = data[index];
            nextState = (lastState + 39) % 128;
            value = (value - val) + 2;
            index++;
            len++;
        }
    }

    static {
        stringData = new byte[]{};
    }
}
