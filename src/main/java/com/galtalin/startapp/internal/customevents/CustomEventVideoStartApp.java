/*
 * Bridges a StartApp non-rewarded video to the host's CustomEventVideo contract. The class itself
 * acts as the SDK's event, display and video listener, so every callback lands in one of its
 * methods and is forwarded to the stored CustomEventVideoListener. load checks for the app ID key,
 * initialises the SDK and requests a VIDEO ad, passing this to receive both completion and load
 * results. show plays the ad once it is ready. pause and resume throw, and destroy and
 * onInvalidate release the ad.
 */
package com.galtalin.startapp.internal.customevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.base.ads.internal.video.CustomEventVideo;
import com.galtalin.startapp.internal.preferences.AdPreferencesBuilder;

import java.util.Map;

public final class CustomEventVideoStartApp extends CustomEventVideo implements VideoListener, AdDisplayListener, AdEventListener {

    private final String TAG = CustomEventVideoStartApp.class.getSimpleName();
    private Context context;
    private CustomEventVideoListener listener;
    private StartAppAd ad;
    private String appId;

    @Override
    @ProguardTarget
    protected final void load(Context context, CustomEventVideoListener customEventVideoListener, Map<String, Object> localExtras, Map<String, String> serverParams, XmAdSettings settings) {
        this.context = context;
        listener = customEventVideoListener;

        // Only the presence of the key is tested; the value is not checked for emptiness.
        boolean isValidExtra = serverParams.containsKey("aNAppId");

        if (isValidExtra) {
            appId = serverParams.get("aNAppId");
            // The cast requires context to be an Activity.
            StartAppSDK.init((Activity) context, appId, false);
            StartAppAd.disableSplash();
            ad = new StartAppAd(context);
            ad.setVideoListener(this);
            // Passing this means onReceiveAd and onFailedToReceiveAd below receive the load
            // result.
            ad.loadAd(StartAppAd.AdMode.VIDEO, new AdPreferencesBuilder().toAdPreferences(settings, Ad.AdType.VIDEO), this);
        } else {
            listener.onVideoAdFailedToLoad(TAG, XmErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    protected final void show() {
        // ad is dereferenced directly, so show must follow a successful load.
        if (ad.isReady())
            ad.showAd(this);
        else
            Log.d(TAG, "Tried to show a StartApp video ad before it finished loading. Please try again.");
    }

    @Override
    protected final void pause(Context context) {
        // Throws rather than logging, so callers must not pause this ad type.
        throw new UnsupportedOperationException("StartApp video ad does not provide pause method.");
    }

    @Override
    protected final void resume(Context context) {
        throw new UnsupportedOperationException("StartApp video ad does not provide resume method.");
    }

    @Override
    protected final void destroy(Context context) {
        // Only the reference is dropped; the video listener stays attached.
        if (ad != null)
            ad = null;
    }

    @Override
    protected final void onInvalidate() {
        if (ad != null) {
            // The video listener is detached first, leaving the released SDK object without a
            // reference back to this adapter.
            ad.setVideoListener(null);
            ad = null;
        }
    }

    /* AdEventListener */
    @Override
    public final void onReceiveAd(Ad ad) {
        Log.d(TAG, "onReceiveAd()");
        if (listener != null)
            listener.onVideoAdLoaded(TAG);
    }

    @Override
    public final void onFailedToReceiveAd(Ad ad) {
        Log.e(TAG, "onFailedToReceiveAd()");
        // this.ad names the field because the parameter shadows it. Clearing it marks the load as
        // failed.
        this.ad = null;
        if (listener != null)
            listener.onVideoAdFailedToLoad(TAG, XmErrorCode.NETWORK_NO_FILL);
    }

    /* AdDisplayListener */
    @Override
    public final void adHidden(Ad ad) {
        Log.d(TAG, "StartApp video ad hidden.");
        if (listener != null)
            listener.onVideoAdClosed(TAG);
    }

    @Override
    public final void adDisplayed(Ad ad) {
        Log.d(TAG, "StartApp video ad displayed.");
        if (listener != null)
            listener.onVideoAdOpened(TAG);
    }

    @Override
    public final void adClicked(Ad ad) {
        Log.d(TAG, "StartApp video ad clicked.");
        if (listener != null) {
            listener.onVideoAdClicked(TAG);
            // A click is reported both as a click and as leaving the application, in that order.
            listener.onVideoAdLeftApplication(TAG);
        }
    }

    @Override
    public final void adNotDisplayed(Ad ad) {
        Log.d(TAG, "StartApp video ad failed to display.");
        // A display failure is reported as failed to play, reusing the no-fill code.
        if (listener != null)
            listener.onVideoAdFailedToPlay(TAG, XmErrorCode.NETWORK_NO_FILL);
    }

    /* VideoListener */
    @Override
    public final void onVideoCompleted() {
        Log.d(TAG, "StartApp video ad completed successfully.");
        if (listener != null)
            listener.onVideoAdComplete(TAG);
    }
}
