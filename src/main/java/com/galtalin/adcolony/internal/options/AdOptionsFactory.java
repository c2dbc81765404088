/*
 * Converts the ad settings into AdColony ad options and is called by both video adapters on each
 * load. Targeting parameters are read from a JSON object one key at a time. The settings'
 * location, when set, is copied into an Android Location. Everything collected goes into a single
 * user metadata object attached to the returned options.
 */
package com.galtalin.adcolony.internal.options;

import android.location.Location;
import android.util.Log;

import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import org.json.JSONException;

/**
 * Builds AdColony ad options from the targeting settings. Each key is copied only when it is
 * present. A key whose value cannot be read as a string (or, for age and income, as a number) is
 * logged and skipped, and the other keys are still applied.
 */
public class AdOptionsFactory{
    /**
     * Used as the log tag for every key that is skipped.
     */
    public static String logTag = AdOptionsFactory.class.getSimpleName();

    /**
     * settings and its targeting parameters are dereferenced before any key check, so neither may
     * be null. If no key is present, the options are still returned, with metadata that has
     * nothing set.
     */
    public static AdColonyAdOptions createAdOptions(XmAdSettings settings) {
        // Collect the targeting parameters as AdColony user metadata.
        AdColonyUserMetadata adColonyUserMetadata = new AdColonyUserMetadata();

        if (settings.getTargetingParams().has("gender")) {
            try {
                adColonyUserMetadata.setUserGender(settings.getTargetingParams().getString("gender"));
            } catch (JSONException e) {
                Log.w(logTag, "AdColony JSONException for Gender - " + e.toString());
            }
        }

        if (settings.getTargetingParams().has("age")) {
            try {
                // Age is read as a string and parsed. For example, "25" gives 25, while "25y"
                // throws NumberFormatException and leaves the age unset.
                adColonyUserMetadata.setUserAge(Integer.parseInt(settings.getTargetingParams().getString("age")));
            } catch (JSONException | NumberFormatException e) {
                Log.w(logTag, "AdColony JSONException for Age - " + e.toString());
            }
        }

        if (settings.getTargetingParams().has("marital_status")) {
            try {
                adColonyUserMetadata.setUserMaritalStatus(settings.getTargetingParams().getString("marital_status"));
            } catch (JSONException e) {
                Log.w(logTag, "AdColony JSONException for Marital Status - " + e.toString());
            }
        }

        if (settings.getTargetingParams().has("income")) {
            try {
                // Income follows the age rule. A value such as "52000" is parsed to an int; a
                // non-numeric value, or one beyond int range, is logged and skipped.
                adColonyUserMetadata.setUserAnnualHouseholdIncome(Integer.parseInt(settings.getTargetingParams().getString("income")));
            } catch (JSONException | NumberFormatException e) {
                Log.w(logTag, "AdColony JSONException for Annual Household Income - " + e.toString());
            }
        }

        if (settings.getTargetingParams().has("education")) {
            try {
                adColonyUserMetadata.setUserEducation(settings.getTargetingParams().getString("education"));
            } catch (JSONException e) {
                Log.w(logTag, "AdColony JSONException for Education - " + e.toString());
            }
        }

        if (settings.getTargetingParams().has("area_code")) {
            try {
                // The area_code key supplies the SDK's zip code field.
                adColonyUserMetadata.setUserZipCode(settings.getTargetingParams().getString("area_code"));
            } catch (JSONException e) {
                Log.w(logTag, "AdColony JSONException for zip code - " + e.toString());
            }
        }

        if (settings.getLocation() != null) {
            // Only latitude, longitude and accuracy are copied; the other Location fields keep
            // their defaults.
            Location loc = new Location("");
            loc.setLatitude(settings.getLocation().getLatitude());
            loc.setLongitude(settings.getLocation().getLongitude());
            // getAccuracy returns a boxed number, which floatValue unboxes.
            loc.setAccuracy(settings.getLocation().getAccuracy().floatValue());

            adColonyUserMetadata.setUserLocation(loc);
        }

        if (settings.getTargetingParams().has("keywords")) {
            // Starts as null, so a failed read leaves nothing to add.
            String keywords = null;

            try {
                keywords = settings.getTargetingParams().getString("keywords");
            } catch (JSONException e) {
                Log.w(logTag, "AdColony JSONException for keywords - " + e.toString());
            }

            if (keywords != null) {
                // The whole string becomes one interest. For example, "sports,music" is added as a
                // single entry and is not split.
                adColonyUserMetadata.addUserInterest(keywords);
            }
        }

        //create ad options
        return new AdColonyAdOptions().setUserMetadata(adColonyUserMetadata);
    }

}
