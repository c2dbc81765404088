/*
 * Static helpers that turn XmAdSettings into InMobi targeting values. Each one swallows read
 * errors and falls back: a null location, age 0, MALE gender or null keywords. The banner adapter
 * uses location, gender and age, while the interstitial and video adapters use keywords.
 */
package com.galtalin.inmobi.internal.targeting;

import android.location.Location;
import android.util.Log;

import com.inmobi.sdk.InMobiSdk;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import org.json.JSONException;

/**
 * Builds InMobi targeting values from the ad settings.
 */
public class InMobiTargeting
{
	private static final String logTag = InMobiTargeting.class.getSimpleName();

	/**
	 * Copies latitude, longitude and accuracy into a Location with an empty provider; any
	 * exception, such as a null accuracy on floatValue, is logged and null is returned.
	 */
	public static Location buildLocation(XmAdSettings xmAdSettings)
	{
		if (xmAdSettings.getLocation() != null)
		{
			try
			{
				Location location = new Location("");
				location.setLatitude(xmAdSettings.getLocation().getLatitude());
				location.setLongitude(xmAdSettings.getLocation().getLongitude());
				location.setAccuracy(xmAdSettings.getLocation().getAccuracy().floatValue());
				return location;
			} catch (Exception e) {
				Log.d(logTag, e.toString());
			}
		}

		return null;
	}

	/**
	 * Returns 0 when "age" is missing or is not an int.
	 */
	public static int getAge(XmAdSettings xmAdSettings)
	{
		int age = 0;
		try {
			age = xmAdSettings.getTargetingParams().getInt("age");
		} catch (JSONException e) {
			Log.e(logTag, "InMobi - age not parse" + e.getMessage());
		}
		return age;
	}

	/**
	 * Matches "m"/"male" and "f"/"female" case-insensitively; any other value, or a missing key,
	 * gives MALE.
	 */
	public static InMobiSdk.Gender getGender(XmAdSettings xmAdSettings)
	{
		try {
			String gender = xmAdSettings.getTargetingParams().getString("gender");
			switch (gender.toLowerCase())
			{
				case "m":
				case "male":
					return InMobiSdk.Gender.MALE;
				case "f":
				case "female":
					return InMobiSdk.Gender.FEMALE;
			}
		} catch (JSONException e) {
			return InMobiSdk.Gender.MALE;
		}
		return InMobiSdk.Gender.MALE;
	}

	/**
	 * Returns null when "keywords" is absent or cannot be read as a string.
	 */
	public static String getKeywords(XmAdSettings xmAdSettings)
	{
		String adKeywords = null;
		if (xmAdSettings.getTargetingParams().has("keywords")) {
			try {
				adKeywords = xmAdSettings.getTargetingParams().getString("keywords");
			} catch (JSONException e) {
				Log.d(logTag, "InMobi JSONException for keywords - " + e.toString());
			}
		}
		return adKeywords;
	}
}
