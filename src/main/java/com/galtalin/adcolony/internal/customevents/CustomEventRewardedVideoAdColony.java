/*
 * Connects the AdColony SDK to the rewarded video custom event contract. load reads an app ID and
 * zone ID from the server extras, configures the SDK, registers a reward listener and requests an
 * ad for that zone. Each SDK callback is forwarded to the stored listener behind a null check, so
 * clearing the listener in onInvalidate silences them. The ad handed to onRequestFilled is kept in
 * a field, and show, destroy and onInvalidate act on that stored reference later.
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
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.galtalin.adcolony.internal.options.AdOptionsFactory;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.XmRewardItem;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.rwdvideo.CustomEventRewardedVideo;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.base.ads.internal.utils.XMUtil;

import java.util.Map;

public final class CustomEventRewardedVideoAdColony extends CustomEventRewardedVideo {

    private final String tag = CustomEventRewardedVideoAdColony.class.getSimpleName();
    private CustomEventRewardedVideoListener listener;
    /**
     * Both server extras keys must be present, or load reports a failure without configuring the
     * SDK or making a request.
     */
    private final String appIdKey = "aNAppId";
    private final String zoneIdKey = "rewarded_video_zone_id";
    private String appId, zoneId;

    private AdColonyInterstitial interstitial;
    /**
     * Package-private and rebuilt on every load; it is the listener passed to requestInterstitial
     * below.
     */
    AdColonyInterstitialListener interstitialListener;

    /*
     * Abstract methods from CustomEventRewardedVideo
     */
    @ProguardTarget
    @Override
    protected final void load(final Context context, final CustomEventRewardedVideoListener galtalinListener, final Map<String, Object> localExtras, final Map<String, String> serverExtras, XmAdSettings settings) {

        this.listener = galtalinListener;
        boolean extrasAreValid = serverExtras.containsKey(appIdKey) && serverExtras.containsKey(zoneIdKey);

        if (extrasAreValid) {

            // The rewarded zone key differs from the one the plain video adapter reads, so each ad
            // type takes its own zone from the extras.
            appId = serverExtras.get(appIdKey);
            zoneId = serverExtras.get(zoneIdKey);

            //  Add user information
            String userId = XMUtil.getIdentifier(context);
            AdColonyAppOptions appOptions = new AdColonyAppOptions().setUserID(userId);

            // The cast requires context to be an Activity; any other context throws
            // ClassCastException before a request is made.
            AdColony.configure((Activity) context, appOptions, appId, zoneId);

            interstitialListener = new AdColonyInterstitialListener() {
                @Override
                public void onRequestFilled(AdColonyInterstitial ad) {
                    // The only assignment of interstitial; each fill replaces the previous
                    // reference that show and destroy use.
                    interstitial = ad;
                    Log.d(tag, "AdColony rewarded video ad loaded successfully.");
                    if (listener != null)
                        listener.onRwdVideoAdLoaded(tag);
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    Log.d(tag, "AdColony rewarded video ad failed. Not filled from AdColony");
                    // The failure message names the zone, e.g. a zone ID of z1 yields the tag
                    // followed by ":: zone: z1".
                    if (listener != null)
                        listener.onRwdVideoAdFailedToLoad(tag + ":: zone: " + zone.getZoneID(), XmErrorCode.NETWORK_NO_FILL);
                }

                @Override
                public void onOpened(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony rewarded video ad opened successfully.");
                    if (listener != null) {
                        // One SDK open event is reported as opened, then as started playing.
                        listener.onRwdVideoAdOpened(tag);
                        listener.onRwdVideoAdStartedPlaying(tag);
                    }
                }

                @Override
                public void onClosed(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony rewarded video ad closed successfully.");
                    if (listener != null)
                        listener.onRwdVideoAdClosed(tag);
                }

                @Override
                public void onClicked(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony rewarded video ad clicked successfully.");
                    if (listener != null) {
                        // A click is reported as a click followed by leaving the application.
                        listener.onRwdVideoAdClicked(tag);
                        listener.onRwdVideoAdLeftApplication(tag);
                    }
                }

                @Override
                public void onExpiring(AdColonyInterstitial ad) {
                    Log.d(tag, "AdColony rewarded video ad expiring..");
                    if (listener != null)
                        listener.onRwdVideoAdExpiring(tag);
                }
            };

            // Registered on the static AdColony class rather than on the ad, so rewards arrive
            // here and not through the interstitial listener.
            AdColony.setRewardListener(new AdColonyRewardListener() {
                @Override
                public void onReward(AdColonyReward reward) {
                    Log.d(tag, "AdColony rewarded video ad  successfully.");
                    if (listener != null){
                        // The SDK reward name and amount are copied, e.g. a reward named coins
                        // with amount 10 becomes an XmRewardItem of coins and 10.
                        XmRewardItem rewardItem = new XmRewardItem(reward.getRewardName(), reward.getRewardAmount());
                        listener.onRwdVideoAdComplete(tag, rewardItem);
                    }
                }
            });

            AdOptionsFactory adOptionsFactory = new AdOptionsFactory();
            // Targeting from the settings becomes user metadata on the request options.
            AdColonyAdOptions adColonyAdOptions = adOptionsFactory.createAdOptions(settings);

            // Asynchronous: the outcome arrives later through onRequestFilled or
            // onRequestNotFilled.
            AdColony.requestInterstitial(zoneId, interstitialListener, adColonyAdOptions);
        }
        else {
            // Missing keys are reported as a no-fill, and listener is called here without a null
            // check, so the passed listener must be non-null.
            listener.onRwdVideoAdFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);

        }
    }

    @Override
    protected final void show() {
        // An expired ad is not shown; only a debug log records it, and the listener gets no
        // callback.
        if (!interstitial.isExpired()) {
            interstitial.show();
        } else {
            Log.d(tag, "Tried to show a AdColony rewarded video ad, but ad was expired. please load ad again.");
        }
    }

    @Override
    protected final void pause(Context context) {
        // Always throws, so callers must not forward pause or resume to this adapter.
        throw new UnsupportedOperationException("AdColony rewarded video ad does not provide pause method.");
    }

    @Override
    protected final void resume(Context context) {
        throw new UnsupportedOperationException("AdColony rewarded video ad does not provide resume method.");
    }

    @Override
    protected final void destroy(Context context) {
        // Call destroy() to clean up resources.
        if (interstitial != null) {
            interstitial.destroy();
        } else {
            // Reached before any fill has arrived, when there is no ad to release.
            Log.d(tag, "Tried to destroy a AdColony rewarded ad before it finished loading. Please try again.");
        }
    }

    @Override
    protected final void onInvalidate() {
        if (interstitial != null) {
            // Detaching stops later callbacks from this ad. The reward listener set in load stays
            // registered, and with the listener cleared it hands on no reward.
            interstitial.setListener(null);
        }
        listener = null;
    }

}
