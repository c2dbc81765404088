/*
 * Hooks into the Chartboost SDK so that ad display, click, dismiss and rewarded-video completion
 * are reported as local events carrying ad metadata. initialize registers event listeners, loads
 * scripts into a JsContext and starts displayTimer. The timer retries setTracebackDelegate on the
 * main thread with a doubling delay until the SDK's delegate is replaced by
 * ChartboostDelegateWrapper. The wrapper runs this class's handlers and then forwards each
 * callback to the delegate it wrapped. On display, per-ad state is reset and impression data is
 * read by reflection. The ad's WebView fields are then searched for a JSON object, which may be
 * run through the JS context before impression extras are posted.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.chartboost.sdk.CBImpressionActivity;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables Chartboost interfacing.
 * 
 */
@SuppressWarnings("rawtypes")
class ChartboostIntegration implements TracebackListener {
	/**
	 * Byte table that decode walks to build this class's strings at runtime; the integer arguments
	 * passed to decode are offsets and keys into it.
	 */
	static final byte[] DATA = {};
	/**
	 * Mixed into decode offsets with | and &; it is never reassigned in this class, so results
	 * stay fixed, e.g. 178 | 0x504 = 1462 and 178 | 0x48 = 250.
	 */
	private static int stringKey = 178;
	/**
	 * Built once at class load by splicing two event constants between decoded pieces;
	 * createIntegrationInfo stores it in the info handed to
	 * IntegrationUtils.setupActivityListener.
	 */
	private static final String integrationScript =
			decode((short) 1004, 1556, (byte) DATA[28]) + LocalEventConsts.EVENT_AD_CLICKED
			+ decode((short) 1172, 213, (byte) -DATA[95]) + decode((short) 1170, 1533, (short) 116)
			+ LocalEventConsts.EVENT_KEY_CLICK_SOURCE + decode((short) 1166, 1487, (byte) -DATA[95])
			+ decode((short) 1169, 1494, (byte) (DATA[1633] + 1))
			+ decode((short) 1172, (short) -DATA[16], (byte) (DATA[1633] + 1))
			+ decode((short) 1161, 1950, (byte) DATA[43]) + decode((short) 1164, 2036, (short) 116)
			+ decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338])
			+ decode((short) 1127, (short) DATA[107], (byte) -DATA[95]) + decode((short) 1173, 2133, (byte) DATA[43])
			+ decode((short) 1151, 1815, (byte) (DATA[1633] + 1)) + decode((short) 1172, 1438, (byte) DATA[43]);
	/**
	 * Delay in milliseconds before the next displayTimer retry, doubled after each post: 200, 400,
	 * 800, 1600 and 3200 are posted, then 6400 fails the < 5000 test and the timer gives up. It is
	 * static and never reset, so it is shared by all instances.
	 */
	private static int retryDelay = 200;
	/**
	 * Bound to the main looper, so delayed timer retries run on the UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Holds the application context rather than the caller's, so no Activity is retained;
	 * setTracebackDelegate reads shared preferences from it.
	 */
	private Context context;
	/**
	 * Resolved lazily in setTracebackDelegate and retried on each call while still null; addAdInfo
	 * writes it into each payload it builds.
	 */
	private String appId;
	
	/**
	 * Impression details that loadAdFields reads for interstitials; cleared on each display and
	 * merged into interstitial payloads by addAdInfo.
	 */
	private JSONObject clickData;
	/**
	 * Ad metadata taken from the ad's WebView by handleWebView and filled in by the JS callback;
	 * copied into click, close and completion events.
	 */
	JSONObject adData;
	/**
	 * Only touched through the synchronized loadJs and getJsContext; each non-empty script load
	 * replaces it, so the last load wins.
	 */
	private JsContext jsContext;
	
	/**
	 * Set on display and cleared by the first dismiss callback, so one close event is posted per
	 * display; postImpressionExtra also checks it.
	 */
	private boolean awaitingClose;
	/**
	 * Type, placement and random hash of the ad currently on screen, set together in onAdDisplayed
	 * and reused by later callbacks.
	 */
	Advertising.AdType adType;
	String placement;
	int adHash;
	/**
	 * Keeps at most one decor-view layout listener per instance, even when several activities
	 * start.
	 */
	private boolean layoutListenerAttached = false;
	
	@Override
	public void initialize(Context context) {
		// The application context outlives any Activity passed in.
		this.context = context.getApplicationContext();

		// On every activity start, the delegate wrap is retried with initialized set, so the
		// wrapper is installed even when the app never set its own delegate.
		LocalEventManager.register(LocalEventConsts.EVENT_ACTIVITY_STARTED, new LocalEvent() {
			@Override
			public void onEvent(JSONObject data, Object... params) {
				
				setTracebackDelegate(true);

				Activity activity = (Activity) getParam(0, params);
				if (activity != null) {
					attachLayoutListener(activity);
				}
			}
		});
		
		// Covers an Activity handed straight to initialize; attachLayoutListener ignores repeat
		// calls.
		if (context instanceof Activity) {
			attachLayoutListener((Activity) context);
		}
		
		// Gives IntegrationUtils the impression activity class, a decoded value and the
		// integration script.
		IntegrationUtils.setupActivityListener(createIntegrationInfo());
		
		// Custom events of this name go to copyClickData, which re-posts them under the event name
		// carried in their data.
		LocalEventManager.register(LocalEventConsts.EVENT_CUSTOM + decode((short) 1173, 1487, (byte) DATA[921])
				+ decode((short) 1144, 1725, (byte) DATA[216]), new LocalEvent() {
					
					@Override
					public void onEvent(JSONObject data, Object... params) {
						copyClickData(ChartboostIntegration.this, data);
					}
				});
		
		// Two scripts are loaded in turn. The second comes from getUtilsJs, whose return value and
		// asynchronous result both pass through loadJs, which ignores null or empty text.
		short scriptKey = (short) DATA[43];
		loadJs(decode(scriptKey, (short) (scriptKey | 0x109), (byte) DATA[241]));
		loadJs(IntegrationUtils.getUtilsJs(decode((short) 1155, (short) DATA[895], (byte) DATA[84]),
				decode((short) 1171, 138, (byte) DATA[30]), new JsCallback() {
					
					@Override
					public void onResult(String js) {
						loadJs(js);
					}
					
					@Override
					public void onError(String error) {
					}
				}));
		// The first attempt runs on the calling thread; retries are posted to mainHandler.
		displayTimer.run();
	}

	@Override
	public void shutdown() {
	}

	@Override
	public String getListenerName() {
		return decode((short) 1164, (short) DATA[921], (byte) DATA[204]);
	}

	@Override
	public String getListenerVersion() {
		return decode((short) 1169, 154, (byte) DATA[279]);
	}

	@Override
	public String getSdkVersion() {
		// Any Error, such as a missing SDK class or method, falls back to a decoded version
		// string.
		try {
			return Chartboost.getSDKVersion();
		} catch (Error e) {
		}
		
		return decode((short) 1169, 1521, (byte) DATA[294]);
	}

	@Override
	public String getMinSdkVersion() {
		return decode((short) 1169, 1439, (byte) DATA[294]);
	}

	@Override
	public String getMaxSdkVersion() {
		return decode((short) 1169, 1502, (byte) DATA[294]);
	}
	
	/**
	 * addOnLayoutChangeListener needs API level 11 (HONEYCOMB). The flag is set before the
	 * listener is added, so a failure while adding is not retried.
	 */
	private void attachLayoutListener(Activity activity) {
		if (!layoutListenerAttached && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			layoutListenerAttached = true;
			// Each layout pass of the decor view retries the wrap, which reinstalls the wrapper if
			// the app has since set a new delegate.
			activity.getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				private final byte[] LOCAL_DATA = {};
				
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
						int oldTop, int oldRight, int oldBottom) {
					try {
						setTracebackDelegate(true);
					} catch (Exception e) {
						byte first = (byte) LOCAL_DATA[21];
						byte second = (byte) LOCAL_DATA[28];
						String tag = decodeLocal(first, second, (byte) second).intern();
						String message = decodeLocal((byte) (LOCAL_DATA[8] - 1), 25, (byte) LOCAL_DATA[57]).intern();
						byte third = (byte) LOCAL_DATA[28];
						IntegrationUtils.sendErrorForIntegration(tag, message,
								decodeLocal(third, (byte) (third | 0x38), (byte) LOCAL_DATA[21]).intern(), e);
					}
				}
				
				// Decodes an entry of this listener's encoded string table.
				private String decodeLocal(int lengthKey, int offset, short seed) {
					// The output length is lengthKey * 2 + 10, e.g. 3 gives 16 bytes. Each byte
					// after the first is the previous one minus the table byte at index, plus 1;
					// String(bytes, 0) maps each byte to one char in 0..255.
					int length = lengthKey * 2 + 10;
					int index = offset + 4;
					int value = 83 - seed * 2;
					byte[] data = LOCAL_DATA;
					int pos = -1;
					byte[] bytes = new byte[length];
					int last = length - 1;
					while (true) {
						pos++;
						bytes[pos] = (byte) value;
						if (pos == last) {
							return new String(bytes, 0);
						}
						value = value - data[index] + 1;
						index++;
					}
				}
			});
		}
	}
	
	/**
	 * If a put throws, the error is logged and the partly filled object is still returned.
	 */
	private static JSONObject createIntegrationInfo() {
		JSONObject integrationInfo = new JSONObject();
		
		try {
			integrationInfo.put(decode((short) 1160, 214, (byte) DATA[975]), 
					CBImpressionActivity.class.getName());
			integrationInfo.put(decode((short) 1160, 1449, (byte) DATA[212]), 
					decode((short) 1144, 1725, (byte) DATA[216]));
			integrationInfo.put(decode((short) 1164, (short) (stringKey | 0x644), (byte) DATA[50]), integrationScript);
		} catch (JSONException e) {
			short separatorKey = (short) DATA[30];
			LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
					decode((short) 1145, 1908, (byte) DATA[434]) + String.valueOf(e)
					+ decode((short) 1171, separatorKey, (byte) (separatorKey | 0x11)) + e.getLocalizedMessage());
		}
		
		return integrationInfo;
	}
	
	/**
	 * Null or empty text keeps the existing context.
	 */
	private synchronized void loadJs(final String js) {
		if (!TextUtils.isEmpty(js)) {
			jsContext = IntegrationUtils.createJsContext(js);
		}
	}
	
	private synchronized JsContext getJsContext() {
		return jsContext;
	}
	
	/**
	 * String hashes of ad JSON objects already returned, kept for the life of the integration, so
	 * extractJsonFromFields never hands back the same ad twice.
	 */
	private HashSet visitedHashes = new HashSet<>();
	
	/**
	 * Depth-first search over reflected fields that returns the first JSONObject field holding a
	 * decoded key whose second value's hash is new. It follows WeakReference referents and field
	 * values whose class name starts with a decoded prefix. It stops at depth 7, null,
	 * already-visited objects, and any Activity below the root, so from a view at depth 0 at most
	 * six levels are followed.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject extractJsonFromFields(Object obj, int depth, Set<Object> visitedObjects) {
		if (depth == 7 || obj == null || visitedObjects.contains(obj)) {
			return null;
		}
		
		if (depth > 0 && obj instanceof Activity) {
			return null;
		}
		// Marked before the fields are walked so reference cycles end at the contains check above.
		visitedObjects.add(obj);
		
		Field[] fields = IntegrationUtils.getFields(obj, true);
		for (Field field : fields) {
			try {
                // make field accessible
                field.setAccessible(true);
				if (field.getType().equals(JSONObject.class)) {
					JSONObject adInfo = (JSONObject) field.get(obj);
					if (adInfo == null) {
						continue;
					}
					
					// Objects without the key, or with a second value whose hash was already seen,
					// are skipped and the search goes on.
					if (!adInfo.has(decode((short) 1168, 239, (byte) DATA[41])) || 
							visitedHashes.contains(Integer.valueOf(adInfo.optString(
									decode((short) 1169, 2083, (byte) DATA[975])).hashCode()))) {
						continue;
					} else {
						visitedHashes.add(adInfo.optString(decode((short) 1169, 2083, (byte) DATA[975])).hashCode());
						return adInfo;
					}
				}
				// A cleared reference falls through to the class-name check below.
				if (field.get(obj) instanceof WeakReference) {
					if (((WeakReference) field.get(obj)).get() != null) {
						JSONObject referenced = extractJsonFromFields(((WeakReference) field.get(obj)).get(), 
								depth + 1, visitedObjects);
						if (referenced != null) {
							return referenced;
						}
						continue;
					}
				}
				// Only false for a null value.
				if (!(field.get(obj) instanceof Object)) {
					continue;
				}
				String className = field.get(obj).getClass().getName();
				if (!className.startsWith(decode((short) 1159, 2119, (byte) DATA[204]))) {
					continue;
				}

				// The first match in field order wins, and the search ends there.
				JSONObject nestedInfo = extractJsonFromFields(field.get(obj), depth + 1, visitedObjects);
				if (nestedInfo != null) {
					return nestedInfo;
				}
			} catch (IllegalAccessException e) {
				LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						decode((short) 1167, 1443, (byte) DATA[434]) + e.getLocalizedMessage());
			}
		}
	
		return null;
	}
	
	/**
	 * Calls setTracebackDelegate with initialized false, which wraps only a delegate the app has
	 * already set. After the last retry it logs and forces the wrap with true, so an empty
	 * delegate is wrapped instead.
	 */
	private SafeRunnable displayTimer = new SafeRunnable() {
		private final byte[] LOCAL_DATA = {};
		
		@Override
		public void safeRun() {
			if (!setTracebackDelegate(false)) {
				if (retryDelay < 5000) {
					mainHandler.postDelayed(this, retryDelay);
					retryDelay <<= 1;
				} else {
					byte first = (byte) LOCAL_DATA[33];
					String tag = decodeLocal(first, (byte) (first - 1), (byte) LOCAL_DATA[33]).intern();
					byte second = (byte) (LOCAL_DATA[33] - 1);
					byte third = (byte) LOCAL_DATA[33];
					LogUtils.LogDebug(tag, decodeLocal(second, third, (byte) (third - 1)).intern());
					setTracebackDelegate(true);
				}
			}
		}
		
		// Decodes an entry of this timer's encoded string table.
		private String decodeLocal(short lengthKey, int offset, byte seed) {
			byte[] data = LOCAL_DATA;
			// Length is 30 - seed * 4, e.g. seed 2 gives 22 bytes. The start value is lengthKey *
			// 13 + 70, reading starts at 33 - offset * 29, and each step adds the table byte minus
			// 5.
			int length = 30 - seed * 4;
			byte[] bytes = new byte[length];
			int last = length - 1;
			int value = lengthKey * 13 + 70;
			int index = 33 - offset * 29;
			int pos = 0;
			while (true) {
				bytes[pos] = (byte) value;
				if (pos == last) {
					return new String(bytes, 0);
				}
				pos++;
				value = value + data[index] - 5;
				index++;
			}
		}
	};
	
	/**
	 * Returns true only when one of the three reflective lookups finds an SDK instance and the
	 * current delegate is the wrapper. The lookups short-circuit in order. A new wrapper is
	 * installed when none is set and initialized is true, or when a foreign delegate is present;
	 * each install posts EVENT_START_DISPLAY_TIMER.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean setTracebackDelegate(boolean initialized) {
		if (findChartboostInstance() != null || findChartboostField() != null || 
				findCBImpressionField() != null) {
			if ((Chartboost.getDelegate() == null && initialized) || (Chartboost.getDelegate() != null
					&& !(Chartboost.getDelegate() instanceof ChartboostDelegateWrapper))) {
				LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						decode((short) 1135, 1962, (byte) DATA[338]));
				
				Chartboost.setDelegate(new ChartboostDelegateWrapper(Chartboost.getDelegate()));
				LocalEventManager.post(LocalEventConsts.EVENT_START_DISPLAY_TIMER, new JSONObject());
			}
			
			// The app id comes first from shared preferences, then from a String field of the
			// class that holds a CBMediation field.
			if (appId == null) {
				appId = context.getSharedPreferences(decode((short) 1167, 1511, (byte) DATA[204]), 0).
						getString(decode((short) 1169, 1498, (byte) DATA[975]), null);
				
				if (appId == null) {
					Class mediationClass = findMediationClass();
					if (mediationClass != null) {
						appId = IntegrationUtils.getFirstString(mediationClass, 
								decode((short) 1159, 1936, (byte) DATA[6]));
						LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
								decode((short) 1157, 2133, (byte) DATA[807]) + appId);
					}
				}
			}
			if (Chartboost.getDelegate() == null || 
					!(Chartboost.getDelegate() instanceof ChartboostDelegateWrapper)) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Each callback forwards to the wrapped delegate with the same arguments and return value.
	 * Display, click, dismiss and reward callbacks first run this class's handlers, so events are
	 * posted before the app sees the callback.
	 */
	private final class ChartboostDelegateWrapper extends ChartboostDelegate {
		private ChartboostDelegate delegate;
		private ChartboostIntegration owner = ChartboostIntegration.this;
		
		/**
		 * A null delegate is replaced by an empty anonymous ChartboostDelegate, so every
		 * forwarding call has a target.
		 */
		public ChartboostDelegateWrapper(ChartboostDelegate delegate) {
			this.delegate = delegate;
			
			if (this.delegate == null) {
				this.delegate = new ChartboostDelegate() {};
			}
		}
		
		@Override
		public boolean shouldRequestInterstitial(String location) {
			return delegate.shouldRequestInterstitial(location);
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return delegate.shouldDisplayInterstitial(location);
		}

		@Override
		public void didCacheInterstitial(String location) {
			delegate.didCacheInterstitial(location);
		}

		@Override
		public void didFailToLoadInterstitial(String location,
				CBError.CBImpressionError error) {
			delegate.didFailToLoadInterstitial(location, error);
		}

		@Override
		public void didDismissInterstitial(String location) {
			// Clearing the flag makes later dismiss callbacks for the same display post nothing.
			if (owner.awaitingClose) {
				LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						Advertising.AdType.INTERSTITIAL + decode((short) 1164, 2110, (byte) (DATA[1955] - 1)));
				owner.awaitingClose = false;
				
				// The close payload gets adData entries, then addAdInfo stamps it with the hash of
				// the display it closes.
				JSONObject contents = new JSONObject();
				if (adData != null) {
					IntegrationUtils.copyJSONEntries(contents, adData);
				}
				LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, 
						addAdInfo(contents, adHash, Advertising.AdType.INTERSTITIAL, location));
			}
			
			delegate.didDismissInterstitial(location);
		}

		@Override
		public void didCloseInterstitial(String location) {
			delegate.didCloseInterstitial(location);
		}

		@Override
		public void didClickInterstitial(String location) {
			onAdClicked(Advertising.AdType.INTERSTITIAL, location);
			delegate.didClickInterstitial(location);
		}

		@Override
		public void didDisplayInterstitial(String location) {
			onAdDisplayed(Advertising.AdType.INTERSTITIAL, location);
			delegate.didDisplayInterstitial(location);
		}

		@Override
		public boolean shouldRequestMoreApps(String location) {
			return delegate.shouldRequestMoreApps(location);
		}

		@Override
		public void didCacheMoreApps(String location) {
			delegate.didCacheMoreApps(location);
		}

		@Override
		public boolean shouldDisplayMoreApps(String location) {
			return delegate.shouldDisplayMoreApps(location);
		}

		@Override
		public void didFailToLoadMoreApps(String location,
				CBError.CBImpressionError error) {
			delegate.didFailToLoadMoreApps(location, error);
		}

		@Override
		public void didDismissMoreApps(String location) {
			if (owner.awaitingClose) {
				LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						Advertising.AdType.APP_WALL + decode((short) 1164, 2110, (byte) (DATA[1955] - 1)));
				owner.awaitingClose = false;
				
				JSONObject contents = new JSONObject();
				if (adData != null) {
					IntegrationUtils.copyJSONEntries(contents, adData);
				}
				LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, 
						addAdInfo(contents, adHash, Advertising.AdType.APP_WALL, location));
			}
			
			delegate.didDismissMoreApps(location);
		}

		@Override
		public void didCloseMoreApps(String location) {
			delegate.didCloseMoreApps(location);
		}

		@Override
		public void didClickMoreApps(String location) {
			onAdClicked(Advertising.AdType.APP_WALL, location);
			delegate.didClickMoreApps(location);
		}

		@Override
		public void didDisplayMoreApps(String location) {
			onAdDisplayed(Advertising.AdType.APP_WALL, location);
			delegate.didDisplayMoreApps(location);
		}

		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			delegate.didFailToRecordClick(uri, error);
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			return delegate.shouldDisplayRewardedVideo(location);
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			delegate.didCacheRewardedVideo(location);
		}

		@Override
		public void didFailToLoadRewardedVideo(String location,
				CBError.CBImpressionError error) {
			delegate.didFailToLoadRewardedVideo(location, error);
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			if (owner.awaitingClose) {
				LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						Advertising.AdType.REWARDED_VIDEO + decode((short) 1164, 2110, (byte) (DATA[1955] - 1)));
				owner.awaitingClose = false;
				
				JSONObject contents = new JSONObject();
				if (adData != null) {
					IntegrationUtils.copyJSONEntries(contents, adData);
				}
				LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, 
						addAdInfo(contents, adHash, Advertising.AdType.REWARDED_VIDEO, location));
			}

			delegate.didDismissRewardedVideo(location);
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			delegate.didCloseRewardedVideo(location);
		}

		@Override
		public void didClickRewardedVideo(String location) {
			onAdClicked(Advertising.AdType.REWARDED_VIDEO, location);
			delegate.didClickRewardedVideo(location);
		}
		
		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			// The reward amount is passed on; onVideoCompleted adds it only when it is positive.
			onVideoCompleted(Advertising.AdType.REWARDED_VIDEO, location, reward);
			delegate.didCompleteRewardedVideo(location, reward);
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
			onAdDisplayed(Advertising.AdType.REWARDED_VIDEO, location);
			delegate.didDisplayRewardedVideo(location);
		}

		@Override
		public void willDisplayVideo(String location) {
			delegate.willDisplayVideo(location);
		}

		@Override
		public void didCacheInPlay(String location) {
			delegate.didCacheInPlay(location);
		}

		@Override
		public void didFailToLoadInPlay(String location,
				CBError.CBImpressionError error) {
			delegate.didFailToLoadInPlay(location, error);
		}

		@Override
		public void didInitialize() {
			delegate.didInitialize();
		}
	}
	
	/**
	 * The click payload is a decoded click source plus any adData entries, then the addAdInfo
	 * stamp. Before handleWebView fills adData, only the source and stamp are sent.
	 */
	void onAdClicked(Advertising.AdType adType, String placement) {
		LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
				adType + decode((short) 1163, 1898, (byte) (DATA[1955] - 1)));
		JSONObject clickEvent = new JSONObject();
		try {
			clickEvent.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, decode((short) 1171, 2067, (byte) DATA[204]));
		} catch (JSONException e) {
			LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
					decode((short) 1147, (short) DATA[4], (byte) DATA[434]) + e.getLocalizedMessage());
		}
		if (adData != null) {
			IntegrationUtils.copyJSONEntries(clickEvent, adData);
		}
		LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, 
				addAdInfo(clickEvent, adHash, adType, placement));
	}
	
	/**
	 * The order matters. State is reset before loadAdFields so a previous ad's clickData cannot
	 * leak. The displayed event is posted next. adData is then cleared so that only this ad's
	 * WebView can fill it.
	 */
	void onAdDisplayed(Advertising.AdType adType, String placement) {
		LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
				adType + decode((short) 1161, 2045, (short) 93));
		
		awaitingClose = true;
		this.adType = adType;
		// Math.random() is below 1, so the hash is in [0, Integer.MAX_VALUE); addAdInfo sends it
		// as hex, e.g. 255 becomes "ff".
		this.adHash = (int)(Math.random() * Integer.MAX_VALUE);
		this.placement = placement;
		clickData = null;
		loadAdFields(adType);
		
		LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, 
				addAdInfo(new JSONObject(), adHash, adType, placement));
		
		// An extra impression event is posted only when loadAdFields stored a destination URL.
		if (clickData != null && clickData.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)) {
			LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, 
					addAdInfo(new JSONObject(), adHash, adType, placement));
		}
		adData = null;

		// No WebView found leaves adData null for this display.
		Activity activity = IntegrationUtils.getCurrentActivity();
		WebView view = IntegrationUtils.getAdWebViewFromActivity(activity, -1, null);
		if (view != null) {
			handleWebView(view);
		}
	}
	
	/**
	 * Uses the hash of the current display. The adType parameter shadows the field of the same
	 * name.
	 */
	void onVideoCompleted(Advertising.AdType adType, String placement, int amount) {
		int originalHash = adHash;
		Advertising.AdType originalAdType = adType;

		LogUtils.LogDebug(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
				originalAdType + decode((short) 1158, (short) (stringKey | 0x48), (byte) (DATA[1955] - 1)));
		
		JSONObject videoEventData = addAdInfo(new JSONObject(), originalHash, adType, placement);
		// Zero or negative rewards are left out, and a failing put is ignored.
		if (amount > 0) {
			try {
				videoEventData.put(decode((short) 1168, 234, (byte) DATA[98]), amount);
			} catch (JSONException e) {
			}
		}
		if (adData != null) {
			IntegrationUtils.copyJSONEntries(videoEventData, adData);
		}
		LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, videoEventData);
	}
	
	/**
	 * If the found JSON's destination URL contains a decoded marker, that URL alone becomes adData
	 * and the method returns. Otherwise a nested array is copied and a codec entry is sent to the
	 * JS context. The asynchronous callback merges the result or reports an error, posting an
	 * extra when it can.
	 */
	private void handleWebView(WebView view) {
		JSONObject adInfo = extractJsonFromFields(view, 0, new HashSet());
		if (adInfo != null) {
			adData = new JSONObject();
			
			String destinationUrl = adInfo.optString(decode((short) 1170, 1530, (byte) DATA[148]));
			
			if (!TextUtils.isEmpty(destinationUrl) && 
					destinationUrl.contains(decode((short) 1171, 1780, (byte) DATA[921]))) {
				try {
					adData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destinationUrl);
					postImpressionExtra();
				} catch (JSONException e) {
					
				}
				
				return;
			}
			
			// A missing nested object throws a NullPointerException here, which is reported; the
			// codec step below still runs.
			try {
				adData.put(decode((short) 1163, 128, (byte) DATA[212]), 
						adInfo.optJSONObject(decode((short) 1168, 1525, (byte) DATA[367]))
								.optJSONArray(decode((short) 1163, 128, (byte) DATA[212])));
			} catch (Exception e) {					
				IntegrationUtils.sendErrorForIntegration(
						decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]), 
						decode((short) 1149, 1847, (byte) DATA[434]), 
						decode((short) 1164, 2074, (byte) DATA[216]), e);
			}
			
			try {
				// A missing object or array is caught by the outer catch and reported.
				final JSONArray videoData = adInfo.optJSONObject(decode((short) 1167, 244, (byte) DATA[4])).
						optJSONArray(decode((short) 1166, 158, (byte) DATA[367]));
				
				// Both lookups use the same token but different format names. The second only
				// decides whether the first value is Base64 text to decode first.
				String targetCodec = findMatchingJson(videoData, decode((short) 1168, 1506, (byte) DATA[975]), 
						decode((short) 1169, 1517, (byte) DATA[84]));
				if (!TextUtils.isEmpty(targetCodec)) {
					String detectedCodec = findMatchingJson(videoData, 
							decode((short) 1166, 1840, (byte) DATA[367]), decode((short) 1169, 1517, (byte) DATA[84]));
					if (decode((short) 1168, 2069, (byte) DATA[36]).equals(detectedCodec)) {
						// Invalid Base64 throws IllegalArgumentException, which is caught below.
						// The bytes become a String in the platform default charset.
						targetCodec = new String(Base64.decode(targetCodec, Base64.DEFAULT));
					}
					
					JsCallback callback = new JsCallback() {
						private final byte[] LOCAL_DATA = {};

						@Override
						public void onResult(String data) {
							try {
								JSONObject json = new JSONObject(data);
								if (!json.has(decodeLocal((byte) -LOCAL_DATA[7], (byte) LOCAL_DATA[13],
										(byte) LOCAL_DATA[92]))) {
									// A result without the error key is merged into adData and
									// posted as an impression extra.
									IntegrationUtils.copyJSONEntries(adData, json);
									
									postImpressionExtra();
									
									return;
								}

								String errorMessage = (String) json.remove(decodeLocal((byte) -LOCAL_DATA[7],
										(byte) LOCAL_DATA[13], (byte) LOCAL_DATA[92]));
								IntegrationUtils.sendErrorForIntegration(
										decodeLocal(29, (byte) 21, (byte) LOCAL_DATA[49]), 
										errorMessage, 
										decodeLocal((byte) LOCAL_DATA[13], (byte) LOCAL_DATA[26], (byte) LOCAL_DATA[13]),
										null, json);
								
								// After an error, an extra is still posted when adData holds the
								// array copied earlier.
								if (adData.has(decodeLocal((byte) LOCAL_DATA[44], (byte) LOCAL_DATA[40], (short) 19))) {
									postImpressionExtra();
								}
							} catch (Exception e) {
								IntegrationUtils.sendErrorForIntegration(
										decodeLocal(29, (byte) 21, (byte) LOCAL_DATA[49]), 
										decodeLocal((byte) -LOCAL_DATA[57], (byte) LOCAL_DATA[87], (byte) LOCAL_DATA[22])
										+ getJsContext().toString(), 
										decodeLocal((byte) LOCAL_DATA[13], (byte) LOCAL_DATA[26], (byte) LOCAL_DATA[13]),
										e);
							}
						}
						
						@Override
						public void onError(String error) {
							try {
								IntegrationUtils.sendErrorForIntegration(
										decodeLocal(29, (byte) 21, (byte) LOCAL_DATA[49]), 
										error, 
										decodeLocal((byte) LOCAL_DATA[13], (byte) LOCAL_DATA[26], (byte) LOCAL_DATA[13]),
										null);
								
								if (adData.has(decodeLocal((byte) LOCAL_DATA[44], (byte) LOCAL_DATA[40], (short) 19))) {
									postImpressionExtra();
								}
							} catch (Exception e) {
								IntegrationUtils.sendErrorForIntegration(
										decodeLocal(29, (byte) 21, (byte) LOCAL_DATA[49]), 
										decodeLocal(97, (byte) (LOCAL_DATA[46] - 1), (byte) LOCAL_DATA[22]), 
										decodeLocal((byte) LOCAL_DATA[13], (byte) LOCAL_DATA[26], (byte) LOCAL_DATA[13]),
										e);
							}
						}
						
						// Decodes an entry of this callback's encoded string table.
						private String decodeLocal(int offset, byte lengthKey, short seed) {
							byte[] table = LOCAL_DATA;
							// Length is lengthKey + 5. The start value is seed * 2 + 67, index is
							// pre-incremented from 100 - offset, and each step subtracts the table
							// byte and 1.
							int length = lengthKey + 5;
							byte[] bytes = new byte[length];
							int index = 100 - offset;
							int value = seed * 2 + 67;
							int pos = 0;
							while (true) {
								index++;
								bytes[pos] = (byte) value;
								if (++pos == length) {
									return new String(bytes, 0).intern();
								}
								value = value - table[index] - 1;
							}
						}
					};
					
					// If no script has been loaded, getJsContext returns null, and the resulting
					// NullPointerException is caught and reported below.
					getJsContext().callFunction(callback, 
							decode((short) 1163, (short) (stringKey & 0x3dc), (byte) DATA[145]), targetCodec);
					
					// Reached only after a call is issued, so the report below covers just the
					// case where no codec entry matched.
					return;
				}
				
				IntegrationUtils.sendErrorForIntegration(
						decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]), 
						decode((short) 1160, (short) DATA[307], (byte) DATA[375]), 
						decode((short) 1164, 2074, (byte) DATA[216]), null);
				
				if (adData.has(decode((short) 1163, 128, (byte) DATA[212]))) {
					postImpressionExtra();
				}
			} catch (Exception e) {
				IntegrationUtils.sendErrorForIntegration(
						decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]), 
						decode((short) 1149, 1791, (byte) DATA[434]), 
						decode((short) 1164, 2074, (byte) DATA[216]), e);
			}
		}
	}
	
	/**
	 * Gated by awaitingClose, so JS results that arrive after dismissal are dropped. The payload
	 * is a copy of adData, so later changes to adData do not alter a posted event.
	 */
	private void postImpressionExtra() {
		if (awaitingClose) {
			LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, 
					addAdInfo(IntegrationUtils.copyJSONObject(adData),
							adHash, adType, placement));
		}
	}
	
	/**
	 * Linear scan returning a third value from the first object whose two decoded fields equal the
	 * arguments. Non-object entries are skipped. optString gives "" for missing fields, so those
	 * match only an empty argument; null is returned when nothing matches.
	 */
	private static String findMatchingJson(final JSONArray array, final String formatName, 
			final String token) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.optString(decode((short) 1170, 1837, (byte) DATA[96])).equals(formatName) && 
					obj.optString(decode((short) 1170, (short) DATA[373], (byte) DATA[166])).equals(token)) {
				return obj.optString(decode((short) 1169, 140, (byte) DATA[28]));
			}
		}
		
		return null;
	}
	
	/**
	 * Mutates and returns the same object; adId is the placement. clickData is merged only for
	 * interstitials. A JSONException is logged and skips the remaining puts.
	 */
	JSONObject addAdInfo(JSONObject json, int hash, Advertising.AdType adType, String adId) {
		try {
			if (adType == Advertising.AdType.INTERSTITIAL && clickData != null) {
				IntegrationUtils.copyJSONEntries(json, clickData);
			}
			json.put(decode((short) 1167, (short) DATA[43], (byte) DATA[204]), appId);
			json.put(decode((short) 1164, 2000, (byte) DATA[204]), adId);
			json.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType.getValue());
			// EVENT_KEY_AD_HASH carries the hash as lowercase hex, e.g. 4096 becomes "1000".
			json.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(hash));
			json.put(LocalEventConsts.EVENT_KEY_INTEGRATION, getListenerName());
			json.put(LocalEventConsts.EVENT_KEY_IV, getListenerVersion());
			json.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
		} catch (JSONException e) {
			LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
					decode((short) 1147, 1754, (byte) DATA[434]) + e.getLocalizedMessage());
		}
		
		return json;
	}
	
	/**
	 * Interstitials only. The SDK's manager object is read through a field found by prefix. The
	 * impression object's text is parsed as JSON, and clickData is filled only when a decoded
	 * status field equals 200.
	 */
	private void loadAdFields(Advertising.AdType adType) {
		if (adType == Advertising.AdType.INTERSTITIAL) {
			Field cbManager = IntegrationUtils.getFirstFieldWithPrefix(Chartboost.class, 
					decode((short) 1150, 2087, (byte) DATA[204]));
			if (cbManager != null) {
				try {
					cbManager.setAccessible(true);
					Object chartboost = null;
					// The manager is read with a null receiver when a static instance exists,
					// otherwise from the implementation-class object.
					if (findChartboostInstance() != null) {
						chartboost = null;
					} else {
						chartboost = findChartboostField();
					}
					
					Object manager = cbManager.get(chartboost);
					if (manager != null) {
						Field impressionClass = IntegrationUtils.getFirstFieldWithPrefix(
								manager.getClass(), 
								decode((short) 1146, 2009, (byte) DATA[204]));
						if (impressionClass != null) {
							impressionClass.setAccessible(true);
							JSONObject adInfo = new JSONObject(impressionClass.get(manager).toString());
							
							if (adInfo.optInt(decode((short) 1168, 239, (byte) DATA[41])) == 200) {
								// clickData is assigned before its puts, so a missing key throws a
								// JSONException and leaves it partly filled; the exception is
								// reported below.
								clickData = new JSONObject();
								clickData.put(decode((short) 1157, 1871, (byte) DATA[204]), 
										adInfo.getString(decode((short) 1172, (short) DATA[39], (byte) DATA[166])));
								String destinationUrl = adInfo.getString(
										decode((short) 1170, 1530, (byte) DATA[148]));
								if (destinationUrl.contains(decode((short) 1171, 1780, (byte) DATA[921]))) {
									clickData.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destinationUrl);
								}
								clickData.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, 
										IntegrationUtils.extractPackageNameFromString(
												adInfo.getString(
														decode((short) 1170, 1530, (byte) DATA[148]))));
								clickData.put(decode((short) 1162, 1887, (byte) DATA[204]), 
										new JSONObject(adInfo.getString(
												decode((short) 1166, 227, (byte) DATA[204]))).getString(
														decode((short) 1163, 2057, (byte) DATA[204])));
							}
						}
					}
				} catch (Exception e) {
					IntegrationUtils.sendErrorForIntegration(
							decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]), 
							decode((short) 1153, 1536, (byte) DATA[434]) + e.getLocalizedMessage(), 
							decode((short) 1164, 2074, (byte) DATA[216]), e);
				}
			}
		}
	}
	
	/**
	 * Reads the first static field of type Chartboost declared on the class itself; returns null
	 * when there is no such field or access fails.
	 */
	private static Chartboost findChartboostInstance() {
		try {
			Field[] chartboostFields = Chartboost.class.getDeclaredFields();
			if (chartboostFields.length > 0) {
				for (Field field : chartboostFields) {
					if (field.getType().equals(Chartboost.class)) {
						field.setAccessible(true);
						return (Chartboost) field.get(null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
					decode((short) 1125, 165, (byte) DATA[434]) + e.getLocalizedMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns the value of the first field of type Chartboost declared in the implementation
	 * class, read with a null receiver.
	 */
	private static Object findChartboostField() {
		Class objectClass = findImplementationClass(Chartboost.class);
		if (objectClass != null) {
			try {
				Field[] fields = objectClass.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (!fields[i].getType().equals(Chartboost.class)) {
						continue;
					}
					
					// make the field accessible and read its static value
					fields[i].setAccessible(true);
					
					return fields[i].get(null);
				}
			} catch (IllegalAccessException e) {
				LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						decode((short) 1125, 165, (byte) DATA[434]) + e.getLocalizedMessage());
			}
		}
		
		return null;
	}
	
	/**
	 * Looks for a field whose type is the implementation class itself and returns its value read
	 * with a null receiver.
	 */
	private static Object findCBImpressionField() {
		Class objectClass = findImplementationClass(CBImpressionActivity.class);
		if (objectClass != null) {
			try {
				Field[] fields = objectClass.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (!fields[i].getType().equals(objectClass)) {
						continue;
					}
					
					// make the field accessible and read its static value
					fields[i].setAccessible(true);
					
					return fields[i].get(null);
				}
			} catch (IllegalAccessException e) {
				LogUtils.LogError(decode((short) 1148, (short) (stringKey | 0x504), (byte) DATA[338]),
						decode((short) 1125, 165, (byte) DATA[434]) + e.getLocalizedMessage());
			}
		}
		
		return null;
	}
	
	/**
	 * Tries up to 26 class names: the SDK package, a decoded infix, then one letter from 'a' to
	 * 'z'. The first class with a field of storageType wins; names that do not exist are skipped.
	 */
	private static Class findImplementationClass(Class storageType) {		
		for (char ch = 'a'; ch <= 'z'; ch++) {
			try {
				Class objectClass = Class.forName(Chartboost.class.getPackage().getName() + 
						decode((short) 1173, (short) (stringKey | 0x48), (byte) DATA[94]) + ch);
				Field field = IntegrationUtils.getFirstFieldOfType(objectClass, 
						storageType);
				if (field != null) {
					return objectClass;
				}
			} catch (ClassNotFoundException e) {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Same letter scan as findImplementationClass, matching a field of type
	 * Chartboost.CBMediation.
	 */
	private static Class findMediationClass() {		
		for (char ch = 'a'; ch <= 'z'; ch++) {
			try {
				Class objectClass = Class.forName(Chartboost.class.getPackage().getName() + 
						decode((short) 1173, (short) (stringKey | 0x48), (byte) DATA[94]) + ch);
				Field field = IntegrationUtils.getFirstFieldOfType(objectClass, 
						Chartboost.CBMediation.class);
				if (field != null) {
					return objectClass;
				}
			} catch (ClassNotFoundException e) {
				continue;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the target event name from the caller's data and removes it from that object. Data
	 * without a name is dropped. Click events also get adData, and each posted payload is stamped
	 * with the current ad's hash, type and placement.
	 */
	static void copyClickData(ChartboostIntegration obj, JSONObject data) {
		String event = data.optString(decode((short) 1169, 124, (byte) DATA[367]));
		data.remove(decode((short) 1169, 124, (byte) DATA[367]));
		if (!TextUtils.isEmpty(event)) {
			if (event.equals(LocalEventConsts.EVENT_AD_CLICKED) && obj.adData != null) {
				IntegrationUtils.copyJSONEntries(data, obj.adData);
			} 
			data = obj.addAdInfo(data, obj.adHash, obj.adType, obj.placement);
			LocalEventManager.post(event, data);
		}
	}

	// Accessor the value listener class calls.
	static void loadJsFor(ChartboostIntegration integration, String js) {
		// Uses the same synchronized loadJs, so an empty script leaves the current context in
		// place.
		integration.loadJs(js);
	}

	// Decodes an entry of the encoded string table.
	private static String decode(short lengthKey, int offset, short seed) {
		byte[] data = DATA;
		// The output length is 1174 - lengthKey, e.g. 1148 gives 26 chars and 1173 gives one.
		int length = 1174 - lengthKey;
		byte[] bytes = new byte[length];
		int last = length - 1;
		int value = 125 - seed;
		int index = offset + 4;
		int pos = 0;
		while (true) {
			bytes[pos] = (byte) value;
			int next = pos + 1;
			if (pos == last) {
				return new String(bytes, 0).intern();
			}
			// index is incremented before each read, so the first table byte read is at offset +
			// 5. Each char is the previous value minus that byte, plus 1.
			index++;
			value = value - data[index] + 1;
			pos = next;
		}
	}
}
