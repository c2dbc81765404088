/*
 * Adapts the network SDK's full-screen ad to the CustomEventInterstitial contract.
 * loadInterstitial starts the SDK, builds an AdTracker with this object as its listener and
 * launches its request task on a new thread. The tracker's callbacks then become listener calls.
 * showInterstitial shows only once the tracker reports loaded, and onInvalidate detaches the
 * listener.
 */
package com.galtalin.dorrarix.internal.customevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dorrarix.android.sdk.AdTracker;
import com.dorrarix.android.sdk.AdTrackerListener;
import com.dorrarix.android.sdk.Dorrarix;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.interstitial.CustomEventInterstitial;
import com.galtalin.base.ads.internal.utils.ProguardTarget;

import java.util.Map;

import org.json.JSONException;

public final class CustomEventInterstitialDorrarix extends CustomEventInterstitial implements AdTrackerListener {

    private Context context;
    AdTracker adTracker;

    private String appId;

    private XmAdSettings adSettings;
    private CustomEventInterstitialListener listener;

    private final String tag = CustomEventInterstitialDorrarix.class.getSimpleName();

    @ProguardTarget
    @Override public final void loadInterstitial(
            final Context context,
            final CustomEventInterstitialListener listener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverParams,
            final XmAdSettings adSettings) {

        this.context = context;
        this.adSettings = adSettings;
        this.listener = listener;

        // Without aNAppId nothing is created and NETWORK_NO_FILL is reported.
        if (serverParams.containsKey("aNAppId")) {

            appId = serverParams.get("aNAppId");
            try {

                /*
                 Create the adTracker.
                 */
                if (this.context instanceof Activity) {
                    Dorrarix.start((Activity) this.context, appId);
                }

                // The Activity check above guards only the SDK start; this cast is unconditional,
                // so a non-Activity context throws ClassCastException, which the catch reports as
                // NETWORK_NO_FILL.
                adTracker = new AdTracker((Activity) this.context);
                adTracker.setListener(this);

                // A request thread starts only when all three checks pass; the return then skips
                // the log below. If any check fails, nothing is requested and the load fails.
                if (!adTracker.loaded) {

                    if ((adTracker.requestBuilder.requestThread == null ? 0 : 1) == 0) {

                        if (!AdTracker.showing) {
                            // The request task runs on its own new thread, and loadInterstitial
                            // returns before any load result arrives.
                            new Thread(adTracker.new RequestTask()).start();
                            return;
                        }
                    }
                }

                // Reached when the tracker is already loaded, already has a request thread, or a
                // full-screen ad is showing, which AdTracker tracks in a static flag.
                Log.e(adTracker.tag, "FullScreen Ad was not requested. An ad has already been requested.");
                this.listener.onInterstitialFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

            } catch (Exception ex) {

                this.listener.onInterstitialFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

            }

        } else {

            this.listener.onInterstitialFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

        }

    }

    /**
     * Showing is gated on adTracker.loaded. Calling this earlier only logs, and the listener receives no
     * callback.
     */
    @Override public final void showInterstitial() {

        if(adTracker.loaded) {

            adTracker.show();

        } else {

            Log.e(tag, "Tried to show a Dorrarix interstitial ad before it finished loading. Please try again.");

        }

    }

    @Override public final void onInvalidate() {

        if(adTracker != null) {

            // Only the listener is detached; the tracker object is kept.
            adTracker.setListener(null);

        }
    }

    @Override
    public final void onLoaded() {

        Log.d(tag, "Dorrarix interstitial ad loaded successfully.");

        if(listener != null) {

            listener.onInterstitialLoaded(tag);

        }

    }

    @Override
    public final void onErrorCode(int errorCode) {

        Log.e(tag, "Dorrarix interstitial ad failed to load with errorCode: " + errorCode);

        if(listener != null) {

            // Every SDK error code maps to NETWORK_NO_FILL; the numeric code appears only in the
            // log.
            listener.onInterstitialFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

        }

    }

    @Override
    public final void onShown() {

        Log.d(tag, "Dorrarix interstitial ad shown.");

        if(listener != null) {

            listener.onInterstitialShown(tag);

        }

    }

    @Override
    public final void onDismissed() {

        Log.d(tag, "Dorrarix interstitial ad dismissed.");

        if(listener != null) {

            listener.onInterstitialDismissed(tag);

        }

    }

    @Override
    public final String getKeyword() {

        String keywords = null;

        // Same lookup as the banner: adSettings must be non-null, and a missing key or a
        // JSONException returns null.
        if (adSettings.getTargetingParams().has("keywords")) {

            try {

                keywords = adSettings.getTargetingParams().getString("keywords");

            } catch (JSONException jsonEx) {

                Log.d(tag, "Dorrarix JSONException for keywords - " + jsonEx.toString());

            }

        }

        return keywords;

    }

}
