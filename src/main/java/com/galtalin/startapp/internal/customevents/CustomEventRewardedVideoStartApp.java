/*
 * Bridges a StartApp rewarded video to the host's CustomEventRewardedVideo contract. load checks
 * that the app ID key is present, initialises the SDK, attaches a completion listener and requests
 * a REWARDED_VIDEO ad. Load success or failure goes to the stored listener. show plays the ad once
 * it reports ready and maps display events to listener calls, while completion arrives separately
 * through the VideoListener. pause and resume only log, and destroy and onInvalidate release the
 * ad.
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
import com.galtalin.base.ads.internal.rwdvideo.CustomEventRewardedVideo;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.startapp.internal.preferences.AdPreferencesBuilder;

import java.util.Map;

public final class CustomEventRewardedVideoStartApp extends CustomEventRewardedVideo {

    private final String TAG = CustomEventRewardedVideoStartApp.class.getSimpleName();
    private CustomEventRewardedVideoListener listener;
    private StartAppAd ad;
    private String appId;

    @Override
    @ProguardTarget
    protected final void load(Context context,
                        CustomEventRewardedVideoListener customEventRewardedVideoListener,
                        Map<String, Object> localExtras,
                        Map<String, String> serverParams,
                        XmAdSettings settings) {
        listener = customEventRewardedVideoListener;

        // Only the presence of the key is tested, so a present but empty value still reaches
        // StartAppSDK.init.
        boolean isValidExtra = serverParams.containsKey("aNAppId");

        if (isValidExtra) {
            // Set Up App ID
            appId = serverParams.get("aNAppId");
            // The cast requires context to be an Activity.
            StartAppSDK.init((Activity) context, appId, false);
            StartAppAd.disableSplash();

            ad = new StartAppAd(context);
            // This listener is set before loadAd, so completion is wired up whenever the ad plays.
            // The reward argument is passed as null.
            ad.setVideoListener(new VideoListener() {
                @Override public final void onVideoCompleted() {
                    Log.d(TAG, "StartApp rewarded video ad completed successfully.");
                    if (listener != null)
                        listener.onRwdVideoAdComplete(TAG, null);
                }
            });
            ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdPreferencesBuilder().toAdPreferences(settings, Ad.AdType.REWARDED_VIDEO), new AdEventListener() {
                @Override public final void onReceiveAd(Ad ad) {
                    Log.d(TAG, "onReceiveAd()");
                    if (listener != null)
                        listener.onRwdVideoAdLoaded(TAG);
                }

                @Override public final void onFailedToReceiveAd(Ad ad) {
                    Log.e(TAG, "onFailedToReceiveAd()");
                    // The callback parameter is also named ad, so the field needs the
                    // outer-instance qualifier. Clearing it marks the load as failed.
                    CustomEventRewardedVideoStartApp.this.ad = null;
                    if (listener != null)
                        listener.onRwdVideoAdFailedToLoad(TAG, XmErrorCode.NETWORK_NO_FILL);
                }
            });
        } else {
            // A missing key is reported with the same no-fill code as an SDK failure.
            listener.onRwdVideoAdFailedToLoad(TAG, XmErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    protected final void show() {
        // ad is dereferenced directly, so show must follow a load that set it and did not fail or
        // get invalidated.
        if (ad.isReady())
            ad.showAd(new AdDisplayListener() {
                @Override public final void adHidden(Ad ad) {
                    Log.d(TAG, "StartApp rewarded video ad hidden.");
                    if (listener != null)
                        listener.onRwdVideoAdClosed(TAG);
                }

                @Override public final void adDisplayed(Ad ad) {
                    Log.d(TAG, "StartApp rewarded video ad displayed.");
                    if (listener != null)
                        listener.onRwdVideoAdOpened(TAG);
                }

                @Override public final void adClicked(Ad ad) {
                    Log.d(TAG, "StartApp rewarded video ad clicked.");
                    if (listener != null) {
                        listener.onRwdVideoAdClicked(TAG);
                        // A click is reported both as a click and as leaving the application, in
                        // that order.
                        listener.onRwdVideoAdLeftApplication(TAG);
                    }
                }

                @Override public final void adNotDisplayed(Ad ad) {
                    Log.d(TAG, "StartApp rewarded video ad failed to display.");
                    // A display failure is reported as failed to play, reusing the no-fill code.
                    if (listener != null)
                        listener.onRwdVideoAdFailedToPlay(TAG, XmErrorCode.NETWORK_NO_FILL);
                }
            });
        else
            Log.d(TAG, "Tried to show a StartApp rewarded video ad before it finished loading. Please try again.");
    }

    @Override
    protected final void pause(Context context) {
        // Logs instead of throwing, so a pause request is ignored apart from the error log.
        Log.e(TAG, "StartApp rewarded video ad does not provide pause method.");
    }

    @Override
    protected final void resume(Context context) {
        Log.e(TAG, "StartApp rewarded video ad does not provide resume method.");
    }

    @Override
    protected final void destroy(Context context) {
        // Only the reference is dropped; unlike onInvalidate, this leaves the video listener
        // attached to the SDK object.
        if (ad != null)
            ad = null;
    }

    @Override
    protected final void onInvalidate() {
        if (ad != null) {
            // The video listener is detached first, so the released SDK object no longer holds a
            // callback into this adapter.
            ad.setVideoListener(null);
            ad = null;
        }
    }
}
