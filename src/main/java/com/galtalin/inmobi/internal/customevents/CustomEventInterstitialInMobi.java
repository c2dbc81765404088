/*
 * Adapts the InMobi interstitial SDK to the base CustomEventInterstitial contract.
 * loadInterstitial needs a placement id and app id in the network params. It initialises the SDK,
 * creates an InMobiInterstitial wired to an InterstitialListener, sets keywords from
 * InMobiTargeting and loads. The framework later calls showInterstitial, which shows the ad only
 * if the SDK reports it ready. InterstitialListener turns SDK callbacks into loaded, failed,
 * shown, clicked, dismissed and left-application events. onInvalidate detaches the SDK listener so
 * that later callbacks are dropped.
 */
package com.galtalin.inmobi.internal.customevents;

import android.content.Context;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.interstitial.CustomEventInterstitial;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.inmobi.internal.targeting.InMobiTargeting;

import java.util.Map;

public final class CustomEventInterstitialInMobi extends CustomEventInterstitial
{
	private final String logTag = CustomEventInterstitialInMobi.class.getSimpleName();
	private String placementId;
	private String appId;
	/**
	 * Assigned before the param check, so the missing-params branch and the catch block can both
	 * report through it.
	 */
	private CustomEventInterstitialListener listener;

	/**
	 * Created only when both params are present; showInterstitial uses it without a null check, so
	 * it expects a load to have reached this point.
	 */
	InMobiInterstitial interstitial;

	@Override
	@ProguardTarget
	public final void loadInterstitial(Context context,
									   CustomEventInterstitialListener customEventInterstitialListener,
									   Map<String, Object> localExtras,
									   Map<String, String> networkParams,
									   XmAdSettings xmAdSettings)
	{
		this.listener = customEventInterstitialListener;

		// Both keys must be present; for example, params holding only "aNAppId" fail at once
		// without initialising the SDK.
		boolean networkParamsExist = networkParams.containsKey("interstitial_placement_id") &&
				networkParams.containsKey("aNAppId");
		if (networkParamsExist) {
			placementId = networkParams.get("interstitial_placement_id");
			appId = networkParams.get("aNAppId");

			InMobiSdk.init(context, appId);

			// The placement id is parsed outside the try block, so a non-numeric id throws
			// NumberFormatException to the caller.
			interstitial =
					new InMobiInterstitial(
							context,
							Long.valueOf(placementId),
							new InterstitialListener());
			// A second InterstitialListener is also set through the setter; both instances forward
			// to the same outer listener, so the events sent are the same whichever one the SDK
			// calls.
			interstitial.setInterstitialAdListener(new InterstitialListener());
			// getKeywords returns null when the targeting params have no "keywords" entry.
			interstitial.setKeywords(InMobiTargeting.getKeywords(xmAdSettings));

			// Only synchronous exceptions from load() land here; later failures come through
			// onAdLoadFailed.
			try {
				interstitial.load();
			} catch (Exception e) {
				Log.e(logTag, "InMobi interstitial load failed - " + e.toString());
				listener.onInterstitialFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		} else {
			listener.onInterstitialFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
		}
	}

	/**
	 * When the ad is not ready, the call only logs, and the framework listener gets no callback.
	 */
	@Override
	public final void showInterstitial()
	{
		if (interstitial.isReady()) {
			interstitial.show();
		} else {
			Log.e(logTag, "Tried to show a InMobi interstitial ad before it finished loading. Please try again.");
		}
	}

	/**
	 * Only the SDK listener is cleared; the interstitial object is kept.
	 */
	@Override
	public final void onInvalidate()
	{
		if (interstitial != null) {
			interstitial.setInterstitialAdListener(null);
		}
	}

	private final class InterstitialListener implements InMobiInterstitial.InterstitialAdListener2
	{
		/**
		 * The framework is told the ad loaded only here; onAdReceived below just logs.
		 */
		@Override
		public final void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi interstitial ad loaded successfully.");
			if (listener != null) {
				listener.onInterstitialLoaded(logTag);
			}
		}

		@Override
		public final void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus)
		{
			// The status message is appended to the log text with no separator.
			Log.e(logTag, "InMobi interstitial ad failed to load." + inMobiAdRequestStatus.getMessage());
			if (listener != null) {
				listener.onInterstitialFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		}

		/**
		 * Reward actions, display failures and the will-display notice are only logged and never
		 * reach the framework.
		 */
		@Override
		public final void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
		{
			Log.d(logTag, "InMobi interstitial onAdRewardActionCompleted.");
		}

		@Override
		public final void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial)
		{
			Log.e(logTag, "InMobi interstitial ad failed to display.");
		}

		@Override
		public final void onAdWillDisplay(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi onAdWillDisplay.");
		}

		/**
		 * Reported as shown once the SDK says the ad is on screen, not at onAdWillDisplay.
		 */
		@Override
		public final void onAdDisplayed(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi interstitial ad shown.");
			if (listener != null) {
				listener.onInterstitialShown(logTag);
			}
		}

		/**
		 * Any interaction is reported as a click.
		 */
		@Override
		public final void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
		{
			Log.d(logTag, "InMobi interstitial ad clicked.");
			if (listener != null) {
				listener.onInterstitialClicked(logTag);
			}
		}

		@Override
		public final void onAdReceived(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi interstitial ad received successfully.");
		}

		@Override
		public final void onAdDismissed(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi interstitial ad dismissed.");
			if (listener != null) {
				listener.onInterstitialDismissed(logTag);
			}
		}

		@Override
		public final void onUserLeftApplication(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi interstitial ad left application.");
			if (listener != null) {
				listener.onInterstitialLeaveApplication(logTag);
			}
		}
	}
}
