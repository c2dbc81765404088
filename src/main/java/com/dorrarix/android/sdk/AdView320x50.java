/*
 * Fixes the banner size to "320x50", which also serves as its placement.
 */
package com.dorrarix.android.sdk;

import android.content.Context;

/** A 320x50 banner. */
public final class AdView320x50 extends BannerAdView {
	public AdView320x50(Context context) {
		super(context, "320x50");
	}
}
