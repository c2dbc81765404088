package com.dralatec.traceback.integrations.smaato;

import com.smaato.soma.AdType;
import com.smaato.soma.AlertBannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.FullScreenBanner;
import com.smaato.soma.internal.views.CustomWebView;
import com.smaato.soma.toaster.ToasterLayout;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link com.dralatec.traceback.Advertising} integration with Smaato's banner ads.
 */
final class SmaatoBannerIntegration extends AdIntegrationBase {
	class AlertBannerForwarder implements AlertBannerStateListener {
		/** Forwarding listener. */
		private AlertBannerStateListener delegate;
		WeakReference<CustomWebView> viewRef;
		/** Event data to log if all accepted. */
		JSONObject eventObject;

		/** Owning integration instance. */
		private SmaatoBannerIntegration owner = SmaatoBannerIntegration.this;

		/**
		 * Constructor.
		 *
		 * @param delegate
		 *            Forwarding listener.
		 * @param eventObject
		 *            Event data to log if all accepted.
		 * @param view
		 *            {@link CustomWebView}.
		 */
		AlertBannerForwarder(AlertBannerStateListener delegate, JSONObject eventObject, CustomWebView view) {
			super();
			this.delegate = delegate;
			this.viewRef = new WeakReference<>(view);
			this.eventObject = eventObject;
		}

		@Override
		public void onWillLeaveActivity() {
			if (null != this.delegate) {
				this.delegate.onWillLeaveActivity();
			}
		}

		@Override
		public void onWillCancelAlert() {
			if (null != this.delegate) {
				this.delegate.onWillCancelAlert();
			}
		}

		@Override
		public void onWillShowBanner() {
			if (null != this.delegate) {
				this.delegate.onWillShowBanner();
			}
		}
	}

	/** Constructor. */
	SmaatoBannerIntegration() {
		// listen to views attached and detached to and from the window. this is used in order to add
		// and remove frame listeners.
		IntegrationUtils.setupViewListeners(buildBaseInfo());

		LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED
				+ decodeString(stringData[5], stringData[5], (short) stringData[5])
				+ decodeString((byte) (seed & 0x5d), stringData[141], 101), new LocalEvent() {
			@Override
			public void onEvent(JSONObject eventJson, Object... args) {
				trackImpression(eventJson, (CustomWebView) getParam(0, args));
			}
		});
		LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED
				+ decodeString(stringData[5], stringData[5], (short) stringData[5])
				+ decodeString((byte) (seed & 0x5d), stringData[141], 101), new LocalEvent() {
			@Override
			public void onEvent(JSONObject eventJson, Object... args) {
				trackClick(eventJson, (CustomWebView) getParam(0, args));
			}
		});
	}

	private static JSONObject buildBaseInfo() {
		JSONObject baseInfo = new JSONObject();

		try {
			baseInfo.put(decodeString((byte) -stringData[115], (byte) (stringData[125]), 120), BaseView.class.getName());
			baseInfo.put(decodeString((byte) -stringData[115], (byte) (stringData[42]), (short) (seed & 108)), basePackageName);
			baseInfo.put(decodeString((short) 47, (byte) (stringData[18]), (short) (stringData[18])), decodeString((byte) (seed & 93), (byte) (stringData[141]), 101));
			baseInfo.put(decodeString((byte) (seed & 127), (byte) (stringData[67]), (short) (stringData[23] - 1)), true);
		} catch (JSONException e) {
			LogUtils.LogError(decodeString((byte) (seed & 93), (byte) (stringData[11]), (short) (seed & 982)), decodeString((byte) (stringData[141]), (byte) (stringData[11]), (short) (stringData[5])), e);
		}

		return baseInfo;
	}

	/**
	 * Finds the {@link FullScreenBanner} instance using the {@link FullScreenBanner.FullScreenView}.
	 *
	 * @param view
	 *            {@link FullScreenBanner.FullScreenView} to find its matching {@link FullScreenBanner}.
	 * @return {@link FullScreenBanner} instance, or {@code null} if couldn't find.
	 */
	private static FullScreenBanner findFullScreenBanner(FullScreenBanner.FullScreenView view) {
		FullScreenBanner fullScreenBanner = null;

		try {
			Field field = IntegrationUtils.getFirstFieldOfType(view.getClass(), FullScreenBanner.class);
			fullScreenBanner = (FullScreenBanner) field.get(view);
		} catch (Exception e) {
			IntegrationUtils.sendErrorForIntegration(decodeString((byte) (seed & 93), (byte) (stringData[11]), (short) (seed & 982)), decodeString((byte) (stringData[141]), (byte) (seed & 118), 90), decodeString((byte) (seed & 93), (byte) (stringData[70]), 106), e);
		}

		return fullScreenBanner;
	}

	/** Decodes a string from {@link #stringData}. */
	private static String decodeString(short keyBase, byte l, int off) {
		int size = l + 1;
		byte[] array = stringData;
		byte[] result = new byte[size];
		int limit = size - 1;
		int salt = keyBase + 58;
		int counter = 150 - off;
		int offset = 0;
		while (true) {
			result[offset] = (byte) salt;
			if (offset == limit) {
				return new String(result, 0).intern();
			}
			byte step = array[counter];
			offset++;
			counter++;
			salt += step;
		}
	}

	private static int seed = 187;
	private static int nextState = 1;
	private static final byte[] stringData;
	private static final String basePackageName = BaseView.class.getPackage().getName();

	/**
	 * Tracks a click.
	 *
	 * @param event
	 *            Event data.
	 * @param view
	 *            {@link CustomWebView}.
	 */
	private void trackClick(JSONObject event, CustomWebView view) {
		boolean isValid = ((null != getBannerInfo(view)) && (getBannerInfo(view).getAdType() != AdType.MEDIATION));
		boolean isValidView = false;

		if (isValid) {
			BaseView baseView = findBaseView(view);
			if ((baseView instanceof BannerView) || (baseView instanceof ToasterLayout) || (baseView instanceof FullScreenBanner.FullScreenView)) {
				isValidView = true;
			}
		}

		if (isValidView) {
			// valid ad view type, so we can log the event.
			IntegrationUtils.copyJSONEntries(event, buildExtraInfo(getBannerInfo(view)));
			postEvent(LocalEventConsts.EVENT_CLICK_EXTRA, event, Advertising.AdType.BANNER, view);
		}
	}

	/**
	 * Tracks a display if needed.
	 *
	 * @param event
	 *            Event data.
	 * @param view
	 *            {@link CustomWebView} to display.
	 */
	private void trackImpression(JSONObject event, CustomWebView view) {
		boolean isValid = ((null != getBannerInfo(view)) && (getBannerInfo(view).getAdType() != AdType.MEDIATION));
		boolean isValidView = false;

		if (isValid) {
			BaseView baseView = findBaseView(view);
			isValidView |= baseView instanceof BannerView;
			isValidView |= baseView instanceof ToasterLayout;
			isValidView |= baseView instanceof FullScreenBanner.FullScreenView;
		}

		if (isValidView) {
			// valid ad view type, so we can log the event.
			IntegrationUtils.copyJSONEntries(event, buildExtraInfo(getBannerInfo(view)));

			if (null != view) {
				if (view.getParent() instanceof FullScreenBanner.FullScreenView) {
					FullScreenBanner.FullScreenView fullScreenView = (FullScreenBanner.FullScreenView) view.getParent();
					registerView(event, view, fullScreenView);
					// we need the full screen banner wrapping the full screen view.
					FullScreenBanner fullScreenBanner = findFullScreenBanner(fullScreenView);
					if (null != fullScreenBanner) {
						final AlertBannerStateListener providedListener = fullScreenBanner.getAlertBannerStateListener();
						if (!(providedListener instanceof AlertBannerForwarder)) {
							// wrap the banner's listener with our own.
							fullScreenBanner.setAlertBannerStateListener(new AlertBannerTracker(this, providedListener, event, view));
						}
					}
				} else if (view.getParent() instanceof BaseView) {
					registerView(event, view, findBaseView(view));
				}
			}
			postEvent(LocalEventConsts.EVENT_AD_DISPLAYED, event, Advertising.AdType.BANNER, view);
		}
	}

	static {
		stringData = new byte[]{};
	}
}
