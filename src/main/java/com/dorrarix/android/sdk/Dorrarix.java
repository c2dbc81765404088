package com.dorrarix.android.sdk;

import android.app.Activity;

/**
 * The SDK's entry: call it once with the app id before requesting ads.
 */
public final class Dorrarix {
	private Dorrarix() {}

	public static void start(Activity activity, String appId) {
		AdRequestInfo.start(activity, appId);
	}
}
