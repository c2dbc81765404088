/*
 * Serves InMobi video ads through the base CustomEventVideo contract, using an InMobiInterstitial
 * loaded from the "video_placement_id" network param. load checks for that param and the app id,
 * initialises the SDK, builds the interstitial with a VideoListener and keywords from
 * InMobiTargeting, then loads. show plays the ad only when the SDK reports it ready. VideoListener
 * turns SDK callbacks into video events, and a display failure is reported as a failure to play.
 * pause, resume and destroy do nothing, and onInvalidate detaches the SDK listener.
 */
package com.galtalin.inmobi.internal.customevents;

import android.content.Context;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.base.ads.internal.video.CustomEventVideo;
import com.galtalin.inmobi.internal.targeting.InMobiTargeting;

import java.util.Map;

public final class CustomEventVideoInMobi extends CustomEventVideo
{
	/**
	 * Sent as the first argument of every video listener callback and used as the log tag.
	 */
	private final String logTag = CustomEventVideoInMobi.class.getSimpleName();
	private String placementId;
	private String appId;

	/**
	 * Set first in load so that both failure paths can report through it.
	 */
	private CustomEventVideoListener listener;

	/**
	 * Null until load finds both params; show calls isReady on it directly, so load must have
	 * created it first.
	 */
	InMobiInterstitial interstitial;

	@Override
	@ProguardTarget
	protected final void load(Context context,
							  CustomEventVideoListener customEventVideoListener,
							  Map<String, Object> localExtras,
							  Map<String, String> networkParams,
							  XmAdSettings xmAdSettings)
	{
		this.listener = customEventVideoListener;

		// Either key missing means an immediate NETWORK_NO_FILL with no SDK call.
		boolean networkParamsExist = networkParams.containsKey("video_placement_id") &&
				networkParams.containsKey("aNAppId");
		if (networkParamsExist) {
			placementId = networkParams.get("video_placement_id");
			appId = networkParams.get("aNAppId");

			InMobiSdk.init(context, appId);
			// Long.valueOf runs outside the try, so a non-numeric placement id throws to the
			// caller instead of going to the failure callback.
			interstitial = new InMobiInterstitial(context, Long.valueOf(placementId), new VideoListener());
			// A second VideoListener is also set; both forward to the same outer listener.
			interstitial.setInterstitialAdListener(new VideoListener());
			// Keywords may be null when the targeting params lack a "keywords" key.
			interstitial.setKeywords(InMobiTargeting.getKeywords(xmAdSettings));

			// Only exceptions thrown synchronously by load() are caught; asynchronous failures
			// arrive in onAdLoadFailed.
			try {
				interstitial.load();
			} catch (Exception e) {
				Log.e(logTag, "InMobi video load failed - " + e.toString());
				listener.onVideoAdFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		} else {
			listener.onVideoAdFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
		}

	}

	/**
	 * If the ad is not ready, this only logs; no failure callback is sent.
	 */
	@Override
	protected final void show()
	{
		if (interstitial.isReady()) {
			interstitial.show();
		} else {
			Log.e(logTag, "Tried to show a InMobi video ad before it finished loading. Please try again.");
		}
	}

	/**
	 * Lifecycle calls are no-ops; the interstitial is not paused, resumed or released here.
	 */
	@Override
	protected final void pause(Context context)
	{
	}

	@Override
	protected final void resume(Context context)
	{
	}

	@Override
	protected final void destroy(Context context)
	{
	}

	/**
	 * Clearing the SDK listener stops further events from reaching the video listener.
	 */
	@Override
	protected final void onInvalidate()
	{
		if (interstitial != null) {
			interstitial.setInterstitialAdListener(null);
		}
	}

	private final class VideoListener implements InMobiInterstitial.InterstitialAdListener2
	{
		@Override
		public final void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi video ad loaded successfully.");
			if (listener != null) {
				listener.onVideoAdLoaded(logTag);
			}
		}

		/**
		 * Every load failure is reported as NETWORK_NO_FILL, whatever the SDK status.
		 */
		@Override
		public final void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus)
		{
			Log.e(logTag, "InMobi video ad failed to load." + inMobiAdRequestStatus.getMessage());
			if (listener != null) {
				listener.onVideoAdFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		}

		/**
		 * Only logged; the loaded event comes from onAdLoadSucceeded.
		 */
		@Override
		public final void onAdReceived(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi video ad received successfully.");
		}

		/**
		 * The reward action is only logged, so no reward event is passed on.
		 */
		@Override
		public final void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
		{
			Log.d(logTag, "InMobi video onAdRewardActionCompleted.");
		}

		/**
		 * Unlike the interstitial adapter, a display failure here is reported as a failure to
		 * play, using NETWORK_NO_FILL.
		 */
		@Override
		public final void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial)
		{
			Log.e(logTag, "InMobi video ad failed to display.");
			if (listener != null) {
				listener.onVideoAdFailedToPlay(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		}

		@Override
		public final void onAdWillDisplay(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi video onAdWillDisplay.");
		}

		/**
		 * A successful display is reported as the video opening.
		 */
		@Override
		public final void onAdDisplayed(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi video ad shown.");
			if (listener != null) {
				listener.onVideoAdOpened(logTag);
			}
		}

		/**
		 * Dismissal is reported as the video closing.
		 */
		@Override
		public final void onAdDismissed(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi video ad dismissed.");
			if (listener != null) {
				listener.onVideoAdClosed(logTag);
			}
		}

		@Override
		public final void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map)
		{
			Log.d(logTag, "InMobi interstitial ad clicked.");
			if (listener != null) {
				listener.onVideoAdClicked(logTag);
			}
		}

		@Override
		public final void onUserLeftApplication(InMobiInterstitial inMobiInterstitial)
		{
			Log.d(logTag, "InMobi video ad left application.");
			if (listener != null) {
				listener.onVideoAdLeftApplication(logTag);
			}
		}
	}
}
