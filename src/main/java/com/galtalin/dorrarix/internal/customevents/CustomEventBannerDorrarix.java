/*
 * Adapts the network SDK's banner to the CustomEventBanner contract. loadBanner reads the app id
 * from the server params and the slot size from the local extras. It starts the SDK when given an
 * Activity, builds a view class chosen by height and requests an ad with this object as the
 * callback. SDK callbacks then become listener calls, and every failure is reported as
 * NETWORK_NO_FILL.
 */
package com.galtalin.dorrarix.internal.customevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dorrarix.android.sdk.AdCallback;
import com.dorrarix.android.sdk.BannerAdView;
import com.dorrarix.android.sdk.AdView300x250;
import com.dorrarix.android.sdk.AdView320x50;
import com.dorrarix.android.sdk.Dorrarix;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.CustomEventBanner;
import com.galtalin.base.ads.internal.utils.ProguardTarget;

import java.util.Map;

import org.json.JSONException;

public final class CustomEventBannerDorrarix extends CustomEventBanner implements AdCallback {

    private Context context;
    BannerAdView adView;
    private String appId;
    private int width;
    private int height;

    private XmAdSettings adSettings;
    private Map<String, Object> localExtras;
    private Map<String, String> serverParams;

    private final String tag = CustomEventBannerDorrarix.class.getSimpleName();

    private CustomEventBannerListener listener;

    @ProguardTarget
    @Override public final void loadBanner(
            final Context context,
            final CustomEventBannerListener listener,
            final Map<String, Object> localExtras,
            final Map<String, String> serverParams,
            final XmAdSettings adSettings) {

        this.context = context;
        this.listener = listener;
        this.localExtras = localExtras;
        this.serverParams = serverParams;
        this.adSettings = adSettings;

        // Without the aNAppId key no SDK call is made and the load fails at once.
        if (this.serverParams.containsKey("aNAppId")) {

            appId = this.serverParams.get("aNAppId");

            // Both extras must be present and parse as integers; these lines run before the try,
            // so an exception here propagates to the caller instead of reaching the listener.
            width = Integer.parseInt(localExtras.get("ad_width").toString());
            height = Integer.parseInt(localExtras.get("ad_height").toString());

            try {

            /*
             Create the adView -> since it's a Banner ad type, we rely
             on the ad size specified in the GaltaLin platform to permit multiple
             sizes.
             */
                if (this.context instanceof Activity) {
                    // For a non-Activity context the SDK start is skipped, but the view is still
                    // created.
                    Dorrarix.start((Activity) this.context, appId);
                }

                // Only the height picks the view class: a 300x250 slot gets AdView300x250, a 320x50
                // slot gets AdView320x50. The width is never consulted.
                if (height == 250) {

                    adView = new AdView300x250(this.context);

                } else {

                    adView = new AdView320x50(this.context);

                }

                adView.setCallback(this);
                adView.getAd();

            } catch (Exception ex) {

                // Any exception from starting the SDK, creating the view or requesting an ad is
                // reported as NETWORK_NO_FILL.
                listener.onBannerFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

            }

        } else {

            listener.onBannerFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

        }

    }

    @Override public final void onInvalidate() {

        if (adView != null) {

            // This object is detached as the callback before the view is invalidated.
            adView.setCallback(null);
            adView.invalidate();

        }
    }

    @Override
    public final void onAdReady(BannerAdView ad) {

        Log.d(tag, "Dorrarix banner ad loaded successfully.");

        if (listener != null) {

            // The SDK's view object itself is handed to the listener as the banner content.
            listener.onBannerLoaded(tag, ad);

        }

    }

    @Override
    public final void onErrorCode(int errorCode) {

        Log.e(tag, "Dorrarix banner ad failed to load with errorCode: " + errorCode);

        if (listener != null) {

            listener.onBannerFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

        }

    }

    /**
     * onDismiss and onMessage are both forwarded to the listener as onBannerClicked.
     */
    @Override
    public final void onDismiss() {

        Log.d(tag, "Dorrarix banner ad clicked.");

        if (listener != null) {

            listener.onBannerClicked(tag);

        }

    }

    @Override
    public final void onMessage(String message) {

        Log.d(tag, "Dorrarix custom banner ad clicked : " + message);

        if (listener != null) {

            listener.onBannerClicked(tag);

        }

    }

    @Override
    public final String getTag() {

        String keywords = null;

        // Keywords come from the settings' targeting params; adSettings must be non-null, and a
        // missing key or a JSONException yields null.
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
