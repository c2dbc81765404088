package com.galtalin.base.ads.adsettings;

import org.json.JSONObject;

/**
 * What the app tells the networks about a request: test mode, targeting values (keys such as
 * "keywords", "age" or "gender", read by each network's targeting builder) and the user's location.
 */
public final class XmAdSettings {

    private boolean testing;
    private JSONObject targetingParams = new JSONObject();
    private Location location;

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    /**
     * Never null; an empty object when no targeting is set.
     */
    public JSONObject getTargetingParams() {
        return targetingParams;
    }

    public void setTargetingParams(JSONObject targetingParams) {
        this.targetingParams = targetingParams != null ? targetingParams : new JSONObject();
    }

    /**
     * Null when no location is set.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(double latitude, double longitude, Double accuracy) {
        this.location = new Location(latitude, longitude, accuracy);
    }

    /**
     * Latitude and longitude in degrees, accuracy in meters.
     */
    public static final class Location {

        private final double latitude;
        private final double longitude;
        private final Double accuracy;

        Location(double latitude, double longitude, Double accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Double getAccuracy() {
            return accuracy;
        }
    }
}
