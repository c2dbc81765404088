package com.dorrarix.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * The app and device data a request URL carries, the per-format config the server sends at start,
 * and the click-rate rule. The server address is the system property "dorrarix.server" (for
 * example "http://127.0.0.1:8080/"); requests go to its "ad" path, the config to "config".
 */
final class AdRequestInfo {
	/** A size may be clicked again only this long after its last click. */
	static final long MIN_CLICK_INTERVAL_MS = 60000L;

	private static AdRequestInfo instance = null;
	static final HashMap<String, AdNetworkRegistry> formats = new HashMap<String, AdNetworkRegistry>();

	final Context context;
	private final String appId;
	final String serverUrl;
	final String adServerUrl;
	String bundleId;
	String deviceMaker;
	int rootState = -1;
	boolean limitAdTracking = false;

	private AdRequestInfo(Context context, String appId) {
		this.context = context;
		this.appId = appId;
		this.serverUrl = System.getProperty("dorrarix.server", "");
		this.adServerUrl = this.serverUrl + "ad";
		this.bundleId = context.getPackageName();
		this.deviceMaker = Build.MANUFACTURER;
		this.rootState = (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()) ? 1 : 0;
	}

	static synchronized AdRequestInfo getInstance() {
		return instance;
	}

	/**
	 * Keeps the app id and device data, then fetches the server's per-format network config.
	 */
	static synchronized void start(Context context, String appId) {
		instance = new AdRequestInfo(context.getApplicationContext(), appId);
		Handler configHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if ("success".equals(msg.getData().getString("type"))) {
					readConfig(msg.getData().getString("response"));
				}
			}
		};
		try {
			String url = instance.serverUrl + "config?i=" + URLEncoder.encode(appId, "UTF-8");
			new Thread(new WorkerThread(url, configHandler)).start();
		} catch (Exception e) {
		}
	}

	/**
	 * Each format of the config is a map of networks; its "config" entry says whether the format
	 * is enabled. The networks are then allocated.
	 */
	static void readConfig(String response) {
		try {
			JSONObject config = new JSONObject(response);
			for (Iterator<String> sizes = config.keys(); sizes.hasNext(); ) {
				String size = sizes.next();
				JSONObject format = config.getJSONObject(size);
				AdNetworkRegistry registry = new AdNetworkRegistry();
				registry.configName = size;
				for (Iterator<String> names = format.keys(); names.hasNext(); ) {
					String name = names.next();
					JSONObject network = format.getJSONObject(name);
					HashMap<String, String> values = new HashMap<String, String>();
					for (Iterator<String> keys = network.keys(); keys.hasNext(); ) {
						String key = keys.next();
						values.put(key, network.getString(key));
					}
					registry.networks.put(name, values);
				}
				HashMap<String, String> own = registry.networks.get("config");
				registry.enabled = own != null && "1".equals(own.get("enabled"));
				registry.allocate();
				synchronized (formats) {
					formats.put(size, registry);
				}
			}
		} catch (Exception e) {
		}
	}

	static boolean isFormatEnabled(String size) {
		synchronized (formats) {
			AdNetworkRegistry registry = formats.get(size);
			return registry != null && registry.enabled;
		}
	}

	/** Forgets the clicks older than the minimum interval. */
	static void refreshClickState() {
		long now = System.currentTimeMillis();
		synchronized (BannerAdView.lastClicks) {
			for (Iterator<Long> it = BannerAdView.lastClicks.values().iterator(); it.hasNext(); ) {
				if (now - it.next() >= MIN_CLICK_INTERVAL_MS) it.remove();
			}
		}
	}

	static boolean canClick(String size) {
		synchronized (BannerAdView.lastClicks) {
			return !BannerAdView.lastClicks.containsKey(size);
		}
	}

	static String getSdkVersion() {
		return "1.0";
	}

	String getAppId() {
		return this.appId;
	}

	/** The SDK runs in the app's own Java runtime. */
	String getRuntimeType() {
		return "java";
	}

	String getRuntimeVersion() {
		return System.getProperty("java.vm.version", "null");
	}

	String getAppVersion() {
		try {
			String name = this.context.getPackageManager().getPackageInfo(this.bundleId, 0).versionName;
			return name == null ? "null" : name;
		} catch (Exception e) {
			return "null";
		}
	}

	String getConnectionType() {
		try {
			NetworkInfo network = ((ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return network == null ? "null" : network.getTypeName().toLowerCase(Locale.US);
		} catch (Exception e) {
			return "null";
		}
	}

	/** A random id kept in the app's preferences, sent as its SHA-1. */
	String getEncodedUserId() {
		SharedPreferences prefs = this.context.getSharedPreferences("dorrarix", Context.MODE_PRIVATE);
		String id = prefs.getString("uid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("uid", id).apply();
		}
		return sha1(id);
	}

	String getEncodedAndroidId() {
		String id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "null" : sha1(id);
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "null";
		}
	}

	String getDeviceModel() {
		return Build.MODEL;
	}

	String getHardwareModel() {
		return Build.HARDWARE;
	}

	String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	String getUserAgent() {
		return System.getProperty("http.agent", "");
	}

	boolean isRooted() {
		return this.rootState == 1;
	}

	/** "lat,long" of the last passive fix, or "null" without one or without permission. */
	String getLatLong() {
		try {
			Location location = ((LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (location != null) {
				return location.getLatitude() + "," + location.getLongitude();
			}
		} catch (Exception e) {
		}
		return "null";
	}

	String getLocale() {
		return Locale.getDefault().toString();
	}

	private String getOperator() {
		try {
			String operator = ((TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			return operator == null ? "" : operator;
		} catch (Exception e) {
			return "";
		}
	}

	String getMcc() {
		String operator = getOperator();
		return operator.length() < 3 ? "null" : operator.substring(0, 3);
	}

	String getMnc() {
		String operator = getOperator();
		return operator.length() < 4 ? "null" : operator.substring(3);
	}

	/** The attribution id of an installed Facebook app, or null. */
	String getFbId() {
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"), new String[] {"aid"}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}

	static byte[] fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new HttpError(code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	static final class HttpError extends Exception {
		final int code;

		HttpError(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	/**
	 * Fetches url and sends the handler a message whose "type" is "success" with the body in
	 * "response", or "failure" with the HTTP status (or -1) in "code".
	 */
	static class WorkerThread implements Runnable {
		String url;
		final Handler handler;

		WorkerThread(String url, Handler handler) {
			this.url = url;
			this.handler = handler;
		}

		@Override
		public void run() {
			Bundle bundle = new Bundle();
			try {
				bundle.putString("response", new String(fetch(this.url), "UTF-8"));
				bundle.putString("type", "success");
			} catch (HttpError e) {
				bundle.putString("type", "failure");
				bundle.putInt("code", e.code);
			} catch (Exception e) {
				bundle.putString("type", "failure");
				bundle.putInt("code", -1);
			}
			Message message = new Message();
			message.setData(bundle);
			this.handler.sendMessage(message);
		}
	}

	/**
	 * Fetches url, puts the body decoded as an image (or null) into the callback's result, and
	 * sends the callback message 0.
	 */
	static final class UrlFetcher implements Runnable {
		private final String url;
		private final FetchCallback callback;

		UrlFetcher(String url, FetchCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				byte[] body = fetch(this.url);
				this.callback.result = BitmapFactory.decodeByteArray(body, 0, body.length);
			} catch (Exception e) {
				this.callback.result = null;
			}
			this.callback.sendEmptyMessage(0);
		}
	}

	/** Receives a fetch's result on the main thread. */
	static class FetchCallback extends Handler {
		volatile Bitmap result = null;

		FetchCallback() {
			super(Looper.getMainLooper());
		}
	}
}
