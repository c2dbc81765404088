package com.dorrarix.android.sdk;

import java.util.HashMap;

/**
 * The user's demographics sent with each request, under these keys: dbd birth date, dec
 * education, den ethnicity, dg gender, ddg dating gender, dic income, dms marital status, drl religion, dac area
 * code, dci city, dco country, ddc DMA code, dpo postal code, drg region.
 */
public final class UserDemographics {
	static final HashMap<String, String> values = new HashMap<String, String>();

	private UserDemographics() {}

	/** A null value removes the key. */
	public static void set(String key, String value) {
		synchronized (values) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}
	}
}
