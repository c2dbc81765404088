/*
 * Turns XmAdSettings into StartApp AdPreferences. Three private parsers read age, gender and
 * keywords from the targeting JSON. Each catches its own parse errors and returns a sentinel (-1
 * or null), so a bad value is simply left unset. toAdPreferences then adds location, test mode and
 * the requested ad type. The class holds no state.
 */
package com.galtalin.startapp.internal.preferences;

import android.util.Log;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.SDKAdPreferences;
import com.startapp.android.publish.common.model.AdPreferences;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import org.json.JSONException;

public class AdPreferencesBuilder {

    private static final String TAG = AdPreferencesBuilder.class.getSimpleName();

    /* Parse Age from XmAdSettings */
    private static int parseAge(XmAdSettings settings) {

        // -1 means not given. toAdPreferences sets age only when it is above zero, so 0 and
        // negative values are dropped too.
        int mAge = -1;

        try {
            if (settings.getTargetingParams().has("age")) {
                // Age is read as a string: "25" gives 25, while "abc" throws
                // NumberFormatException, which is logged and leaves -1.
                mAge = Integer.parseInt(settings.getTargetingParams().getString("age"));
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "StartApp JSONException for Age - " + e.toString());
        }

        return mAge;
    }

    /* Parse Gender from XmAdSettings */
    private static String parseGender(XmAdSettings settings) {

        String mGender = null;

        try {
            if (settings.getTargetingParams().has("gender")) {
                // Uppercasing lets "male", "Male" and "m" all map to "m"; any other value leaves
                // null.
                switch (settings.getTargetingParams().getString("gender").toUpperCase()) {
                    case "MALE":
                    case "M":
                        mGender = "m"; break;
                    case "FEMALE":
                    case "F":
                        mGender = "f"; break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "StartApp JSONException for Gender - " + e.toString());
        }

        return mGender;
    }

    /* Parse Keywords from XmAdSettings */
    private static String parseKeywords(XmAdSettings settings) {

        String mKeywords = null;

        try {
            if (settings.getTargetingParams().has("keywords")) {
                mKeywords = settings.getTargetingParams().getString("keywords");
            }
        } catch (JSONException e) {
            Log.d(TAG, "StartApp JSONException for keywords - " + e.toString());
        }

        return mKeywords;
    }

    /* Create Custom Adapter Settings */
    public static AdPreferences toAdPreferences(XmAdSettings settings, Ad.AdType type) {

        AdPreferences preferences = new AdPreferences();

        // Set Gender
        String gender = parseGender(settings);
        if (gender != null)
            preferences.setGender(gender.startsWith("m") ? SDKAdPreferences.Gender.MALE : SDKAdPreferences.Gender.FEMALE);

        // Set Age
        int age = parseAge(settings);
        if (age > 0)
            preferences.setAge(age);

        // Set Location
        if (settings.getLocation() != null) {
            // Any exception here is logged and skipped, so a bad location does not stop the rest
            // of the preferences being built.
            try {
                preferences.setLatitude(settings.getLocation().getLatitude());
                preferences.setLongitude(settings.getLocation().getLongitude());
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        // Set Test Mode
        preferences.setTestMode(settings.isTesting());

        // Set Keywords
        preferences.setKeywords(parseKeywords(settings));

        // Set type
        preferences.setType(type);

        return preferences;
    }
}
