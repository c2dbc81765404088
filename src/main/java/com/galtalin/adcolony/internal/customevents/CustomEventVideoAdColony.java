/*
 * Connects the AdColony SDK to the non-rewarded video custom event contract, following the same
 * flow as the rewarded adapter. load validates the server extras, configures the SDK with the app
 * and zone IDs, and requests an interstitial whose callbacks go to the stored listener. Unlike the
 * rewarded adapter, it sets no reward listener, reports bad extras as INVALID_DATA, and logs an
 * error whenever a callback finds the listener cleared. The filled ad is kept for show, destroy
 * and onInvalidate.
 */
package com.galtalin.adcolony.internal.customevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.galtalin.adcolony.internal.options.AdOptionsFactory;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.base.ads.internal.utils.XMUtil;
import com.galtalin.base.ads.internal.video.CustomEventVideo;

import java.util.Map;

public final class CustomEventVideoAdColony extends CustomEventVideo{


    private final String tag = CustomEventVideoAdColony.class.getSimpleName();
    private CustomEventVideoListener listener;
    private final String appIdKey = "aNAppId";
    /**
     * This key differs from the rewarded adapter's zone key, so the same server extras map can
     * name a separate zone for each ad type.
     */
    private final String zoneIdKey = "video_zone_id";
    private String appId, zoneId;


    private AdColonyInterstitial interstitial;
    AdColonyInterstitialListener interstitialListener;

    /*
     * Abstract methods from CustomEventVideo
     */
    @ProguardTarget
    @Override
    protected final void load(final Context context, final CustomEventVideoListener galtalinListener, final Map<String, Object> localExtras,
                              final Map<String, String> serverExtras, XmAdSettings settings) {

        // Set before validation so that the failure branch below can report through it.
        listener = galtalinListener;
        // Only the presence of both keys is checked; their values go to the SDK unchanged.
        boolean extrasAreValid = serverExtras.containsKey(appIdKey) && serverExtras.containsKey(zoneIdKey);

        if (extrasAreValid) {
            appId = serverExtras.get(appIdKey);
            zoneId = serverExtras.get(zoneIdKey);

            //  Add user information
            String userId = XMUtil.getIdentifier(context);
            AdColonyAppOptions appOptions = new AdColonyAppOptions().setUserID(userId);

            // The cast requires an Activity context; any other context throws before any request
            // is made.
            AdColony.configure((Activity) context, appOptions, appId, zoneId);

            // Rebuilt on every load. Each callback checks listener because onInvalidate can clear
            // it; with no listener, each event becomes an error log.
            interstitialListener = new AdColonyInterstitialListener() {
                @Override
                public void onRequestFilled(AdColonyInterstitial ad) {
                    // The only place interstitial is assigned; show, destroy and onInvalidate all
                    // act on this reference.
                    interstitial = ad;
                    Log.d(tag, "AdColony video ad loaded successfully.");
                    if (listener != null)
                        listener.onVideoAdLoaded(tag);
                    else
                        Log.e(tag, "AdColony video listener is null");
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    Log.d(tag, "AdColony video ad failed. No fill from Adcolony (onRequestNotFilled)");
                    // The failure message carries the zone, e.g. a zone ID of z1 yields the tag
                    // followed by ":: zone: z1".
                    if (listener != null)
                        listener.onVideoAdFailedToLoad(tag + ":: zone: " + zone.getZoneID(), XmErrorCode.NETWORK_NO_FILL);
                    else
                        Log.e(tag, "AdColony video listener is null");
                }

                @Override
                public void onOpened(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony video ad opened successfully.");
                    if (listener != null) {
                        // The single open event is reported as opened, then as started playing.
                        listener.onVideoAdOpened(tag);
                        listener.onVideoAdStartedPlaying(tag);
                    }
                    else
                        Log.e(tag, "AdColony video listener is null");

                }

                @Override
                public void onClicked(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony video ad clicked successfully.");
                    if (listener != null) {
                        // A click is also reported as leaving the application.
                        listener.onVideoAdClicked(tag);
                        listener.onVideoAdLeftApplication(tag);
                    }
                    else
                        Log.e(tag, "AdColony video listener is null");

                }

                @Override
                public void onClosed(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony video ad closed successfully.");
                    if (listener != null) {
                        listener.onVideoAdClosed(tag);
                    }
                    else
                        Log.e(tag, "AdColony video listener is null");
                }

                @Override
                public void onExpiring(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony video ad expiring..");
                    if (listener != null) {
                        // Forwarded when the SDK reports it; show separately skips an ad whose
                        // isExpired is true.
                        listener.onVideoAdExpiring(tag);
                    }
                    else
                        Log.e(tag, "AdColony video listener is null");
                }
            };

            AdOptionsFactory adOptionsFactory = new AdOptionsFactory();
            AdColonyAdOptions adColonyAdOptions = adOptionsFactory.createAdOptions(settings);

            // Asynchronous: nothing is shown here, and the outcome arrives through the listener
            // built above.
            AdColony.requestInterstitial(zoneId, interstitialListener, adColonyAdOptions);
        }
        else {
            Log.e(tag, "AdColony request failed. Invalid Extras");
            // Missing keys are reported as INVALID_DATA, not as a no-fill, and the SDK is neither
            // configured nor asked for an ad.
            listener.onVideoAdFailedToLoad(tag, XmErrorCode.INVALID_DATA);

        }
    }

    @Override
    protected final void show() {
        // An expired ad is skipped with only a debug log; the listener gets no callback.
        if (!interstitial.isExpired()) {
            interstitial.show();
        } else {
            Log.d(tag, "Tried to show a AdColony video ad, but ad was expired. please load ad again.");
        }
    }

    @Override
    protected final void pause(Context context) {
        // Always throws, so callers must not forward pause or resume to this adapter.
        throw new UnsupportedOperationException("AdColony video ad does not provide pause method.");
    }

    @Override
    protected final void resume(Context context) {
        throw new UnsupportedOperationException("AdColony video ad does not provide resume method.");
    }

    @Override
    protected final void destroy(Context context) {
        // Call destroy() to clean up resources.
        if (interstitial != null) {
            interstitial.destroy();
        } else {
            // Before any fill there is nothing to release, so only a log line is written.
            Log.d(tag, "Tried to destroy a AdColony ad before it finished loading. Please try again.");
        }
    }

    @Override
    protected final void onInvalidate() {
        if (interstitial != null) {
            // Detaching the SDK listener stops callbacks for an ad that has already been filled.
            interstitial.setListener(null);
        }
        // A request still pending reaches no listener either.
        listener = null;
    }


}
