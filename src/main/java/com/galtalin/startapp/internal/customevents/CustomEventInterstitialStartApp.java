/*
 * Bridges a StartApp full-page ad to the host's CustomEventInterstitial contract in two steps.
 * loadInterstitial checks for a non-empty app ID, initialises the SDK, turns off its splash and
 * automatic interstitials, and requests an ad with preferences built from settings. The load
 * result goes to the stored listener. showInterstitial displays the ad only once it exists and
 * reports ready, and maps display events to listener calls. A failed load or onInvalidate clears
 * the ad, after which showInterstitial only logs.
 */
package com.galtalin.startapp.internal.customevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.interstitial.CustomEventInterstitial;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.startapp.internal.preferences.AdPreferencesBuilder;

import java.util.Map;

public class CustomEventInterstitialStartApp extends CustomEventInterstitial {

    private static final String TAG = CustomEventInterstitialStartApp.class.getSimpleName();
    /**
     * Prefixed to log messages, giving text such as "CustomEventInterstitialStartApp ::
     * loadInterstitial()".
     */
    private static final String logPrefix = TAG + " :: ";
    private CustomEventInterstitialListener listener;
    private StartAppAd ad;
    private String appId;

    @Override
    @ProguardTarget
    public void loadInterstitial(final Context context,
                                 final CustomEventInterstitialListener customEventInterstitialListener,
                                 Map<String, Object> localExtras,
                                 Map<String, String> serverParams,
                                 XmAdSettings settings) {
        Log.d(TAG, logPrefix + "loadInterstitial()");
        listener = customEventInterstitialListener;

        // The key-presence test used by the other adapters lets an empty value through, but here
        // an empty string is rejected too; any non-empty value passes.
        boolean isValidExtra = serverParams.get("aNAppId") != null && !serverParams.get("aNAppId").toString().isEmpty();

        if (isValidExtra) {

            appId = serverParams.get("aNAppId");

            // Set up AppID
            StartAppSDK.init((Activity) context, appId, false);

            StartAppAd.disableSplash();
            ad = new StartAppAd(context);
            // The SDK's automatic interstitials are switched off, so ads appear through this
            // adapter's own show call.
            StartAppAd.disableAutoInterstitial();
            // The full-page mode is paired with the INTERSTITIAL type stored in the preferences.
            ad.loadAd(StartAppAd.AdMode.FULLPAGE, new AdPreferencesBuilder().toAdPreferences(settings, Ad.AdType.INTERSTITIAL), new AdEventListener() {
                @Override
                public final void onReceiveAd(Ad ad) {
                    Log.d(TAG, logPrefix + "onReceiveAd()");
                    if (listener != null)
                        listener.onInterstitialLoaded(TAG);
                }

                @Override
                public final void onFailedToReceiveAd(Ad error) {
                    Log.e(TAG, logPrefix + "onFailedToReceiveAd()");
                    // The callback parameter is named error, so ad refers to the field. Clearing
                    // it sends a later showInterstitial to the log branch.
                    ad = null;
                    if (listener != null)
                        listener.onInterstitialFailedToLoad(TAG, XmErrorCode.NETWORK_NO_FILL);
                }
            });

        } else {
            Log.e(TAG, logPrefix + "loadInterstitial() - invalid extra");
            listener.onInterstitialFailedToLoad(TAG, XmErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void showInterstitial() {
        Log.d(TAG, logPrefix + "showInterstitial()");
        // One check covers ads that were never loaded, failed, were invalidated or are still
        // loading.
        if (ad != null && ad.isReady()) {
            ad.showAd(new AdDisplayListener() {
                @Override public final void adHidden(Ad ad) {
                    Log.d(TAG, "StartApp interstitial ad hidden.");
                    if (listener != null)
                        listener.onInterstitialDismissed(TAG);
                }

                @Override public final void adDisplayed(Ad ad) {
                    Log.d(TAG, "StartApp interstitial ad displayed.");
                    if (listener != null)
                        listener.onInterstitialShown(TAG);
                }

                @Override public final void adClicked(Ad ad) {
                    Log.d(TAG, "StartApp interstitial ad clicked.");
                    if (listener != null) {
                        // A click is reported both as a click and as leaving the application, in
                        // that order.
                        listener.onInterstitialClicked(TAG);
                        listener.onInterstitialLeaveApplication(TAG);
                    }
                }

                // Only logged; the listener is not told that display failed.
                @Override public final void adNotDisplayed(Ad ad) {
                    Log.d(TAG, "StartApp interstitial ad failed to display.");
                }
            });
        } else {
            Log.e(TAG, logPrefix + "StartApp mInterstitial is null");
        }
    }

    @Override
    public void onInvalidate() {
        Log.d(TAG, logPrefix + "onInvalidate");
        // Only the reference is dropped; no SDK call is made.
        if (ad != null) {
            ad = null;
        } else {
            Log.d(TAG, logPrefix + "StartApp mInterstitial is null");
        }
    }
}
