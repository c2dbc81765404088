package com.dorrarix.android.sdk;

import android.util.Log;

import java.util.HashMap;

/**
 * Keeps one log per placement for the request being built: startLog opens it, logValue adds
 * "key=value" lines, cancelLog drops it. Sections are nested as a "/" path that the caller carries.
 */
final class DebugLogger {
	private static DebugLogger instance = null;
	final HashMap<String, StringBuilder> logs = new HashMap<String, StringBuilder>();

	static synchronized DebugLogger getInstance() {
		if (instance == null) {
			instance = new DebugLogger();
		}
		return instance;
	}

	synchronized String startLog(String placement) {
		this.logs.put(placement, new StringBuilder());
		return placement;
	}

	String openSection(String path, String name) {
		return path + "/" + name;
	}

	String closeSection(String path) {
		int end = path.lastIndexOf('/');
		return end < 0 ? path : path.substring(0, end);
	}

	synchronized void logValue(String value, String key, String placement) {
		StringBuilder log = this.logs.get(placement);
		if (log != null) {
			log.append(key).append('=').append(value).append('\n');
			Log.d("Dorrarix", placement + ": " + key + "=" + value);
		}
	}

	synchronized void cancelLog(String placement) {
		this.logs.remove(placement);
	}
}
