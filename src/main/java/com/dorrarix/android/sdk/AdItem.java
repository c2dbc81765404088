package com.dorrarix.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An ad slot: its size, who hears of it (the banner's callbacks or the full-screen listener) and
 * the creative and settings of the last ad the server sent for it.
 */
final class AdItem {
	private final String size;
	final ArrayList<AdCallback> callbacks;
	AdTrackerListener listener = null;
	final Settings settings = new Settings();
	String html = null;

	AdItem(String size, ArrayList<AdCallback> callbacks) {
		this.size = size;
		this.callbacks = callbacks;
	}

	String getSize() {
		return this.size;
	}

	String getKeyword() {
		return this.listener == null ? null : this.listener.getKeyword();
	}

	/** Reads an ad answer: {"html": creative, "click_required": whether links count as clicks}. */
	void update(String response) throws JSONException {
		JSONObject ad = new JSONObject(response);
		this.html = ad.getString("html");
		this.settings.clickRequired = ad.optBoolean("click_required", false);
	}

	static final class Settings {
		boolean clickRequired = false;
	}
}
