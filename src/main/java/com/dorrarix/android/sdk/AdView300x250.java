/*
 * Fixes the banner size to "300x250", which also serves as its placement.
 */
package com.dorrarix.android.sdk;

import android.content.Context;

/** A 300x250 banner. */
public final class AdView300x250 extends BannerAdView {
	public AdView300x250(Context context) {
		super(context, "300x250");
	}
}
