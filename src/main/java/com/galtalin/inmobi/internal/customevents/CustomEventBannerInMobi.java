/*
 * Adapts the InMobi banner SDK to the base CustomEventBanner contract. loadBanner needs a
 * placement id and app id in the network params and a width and height in the local extras. It
 * then initialises the SDK, builds an InMobiBanner, pushes location, gender and age from
 * InMobiTargeting into the SDK, attaches a BannerListener and starts the load. BannerListener
 * passes SDK callbacks on to the stored banner listener, and every load failure becomes
 * NETWORK_NO_FILL. onInvalidate invalidates the banner only if loadBanner got far enough to create
 * one.
 */
package com.galtalin.inmobi.internal.customevents;

import android.content.Context;
import android.util.Log;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.CustomEventBanner;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.inmobi.internal.targeting.InMobiTargeting;

import java.util.Map;

/**
 * Banner adapter: placement and app id come from network params, size from local extras.
 */
public final class CustomEventBannerInMobi extends CustomEventBanner
{
	/**
	 * Passed as the first argument of every listener callback and used as the log tag.
	 */
	private final String logTag = CustomEventBannerInMobi.class.getSimpleName();
	/**
	 * Set at the start of loadBanner, before any early failure, so both failure paths can report
	 * through it.
	 */
	private CustomEventBannerListener listener;
	private String placementId;
	private String appId;
	private Context context;
	private int width;
	private int height;
	private Map<String, Object> extras;
	private Map<String, String> params;

	/**
	 * Stays null when a network param is missing, which is why onInvalidate checks it.
	 */
	InMobiBanner banner;

	@Override
	@ProguardTarget
	public final void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
								 Map<String, Object> localExtras, Map<String, String> networkParams,
								 XmAdSettings xmAdSettings)
	{
		this.context = context;
		this.listener = customEventBannerListener;
		this.extras = localExtras;
		this.params = networkParams;

		// Both keys are required; if either one is absent, the SDK is never touched and the load
		// fails at once.
		boolean networkParamsExist = params.containsKey("banner_placement_id") &&
				params.containsKey("aNAppId");
		if (networkParamsExist) {
			placementId = params.get("banner_placement_id");
			appId = params.get("aNAppId");
			// Local extras must hold "ad_width" and "ad_height" as integer text, e.g. "320" and
			// "50". Parse errors here are not caught.
			width = Integer.parseInt(this.extras.get("ad_width").toString());
			height = Integer.parseInt(this.extras.get("ad_height").toString());

			// The SDK is initialised with this request's app id on every load, before the banner
			// is created.
			InMobiSdk.init(context, appId);

			// Long.valueOf sits outside the try block, so a non-numeric placement id such as "12a"
			// throws NumberFormatException to the caller rather than reaching the failure
			// callback.
			banner = new InMobiBanner(this.context, Long.valueOf(placementId));
			banner.setBannerSize(width, height);
			// These are static InMobiSdk calls, so the targeting applies to the SDK as a whole and
			// not only to this banner; buildLocation returns null when the settings hold no usable
			// location.
			InMobiSdk.setLocation(InMobiTargeting.buildLocation(xmAdSettings));
			InMobiSdk.setGender(InMobiTargeting.getGender(xmAdSettings));
			InMobiSdk.setAge(InMobiTargeting.getAge(xmAdSettings));
			// The listener is attached before load() so that no load callback is missed.
			banner.setListener(new BannerListener());

			// Only exceptions thrown synchronously by load() are caught here; failures reported
			// later arrive through onAdLoadFailed, and both paths send NETWORK_NO_FILL.
			try {
				banner.load();
			} catch (Exception e) {
				listener.onBannerFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		} else {
			listener.onBannerFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public final void onInvalidate()
	{
		if (banner != null) {
			banner.invalidate();
		}
	}

	private final class BannerListener implements InMobiBanner.BannerAdListener
	{
		@Override
		public final void onAdLoadSucceeded(InMobiBanner inMobiBanner)
		{
			Log.d(logTag, "InMobi banner ad loaded successfully.");
			if (listener != null) {
				// The loaded InMobiBanner itself is handed to the framework as the ad.
				listener.onBannerLoaded(logTag, inMobiBanner);
			}
		}

		@Override
		public final void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus)
		{
			// The SDK status message is appended with no separator.
			Log.e(logTag, "InMobi banner ad failed to load." + inMobiAdRequestStatus.getMessage());
			if (listener != null) {
				// The InMobi status is not mapped; every failure is reported as NETWORK_NO_FILL.
				listener.onBannerFailedToLoad(logTag, XmErrorCode.NETWORK_NO_FILL);
			}
		}

		/**
		 * Display is only logged and is not forwarded to the framework.
		 */
		@Override
		public final void onAdDisplayed(InMobiBanner inMobiBanner)
		{
			Log.d(logTag, "InMobi banner ad displayed successfully.");
		}

		@Override
		public final void onAdDismissed(InMobiBanner inMobiBanner)
		{
			// Dismissal of the ad is reported to the framework as a banner collapse.
			Log.d(logTag, "InMobi banner ad dismissed.");
			if (listener != null) {
				listener.onBannerCollapsed(logTag);
			}
		}

		@Override
		public final void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map)
		{
			// An ad interaction is reported as a click.
			Log.d(logTag, "InMobi banner ad interaction.");
			if (listener != null) {
				listener.onBannerClicked(logTag);
			}
		}

		@Override
		public final void onUserLeftApplication(InMobiBanner inMobiBanner)
		{
			Log.d(logTag, "InMobi banner ad - user left application.");
			if (listener != null) {
				listener.onLeaveApplication(logTag);
			}
		}

		/**
		 * Reward actions are only logged; banners pass no reward event on.
		 */
		@Override
		public final void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map)
		{
			Log.d(logTag, "InMobi banner ad onAdRewardActionCompleted.");
		}
	}

}
