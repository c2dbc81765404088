package com.galtalin.base.ads.internal;

/**
 * Ad formats, under the names the ad server uses for them (mValue).
 */
public enum AdFormat {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    VIDEO("video"),
    REWARDED_VIDEO("rewarded_video");

    public final String mValue;

    AdFormat(String value) {
        this.mValue = value;
    }

    /**
     * Returns null for a value the SDK does not know.
     */
    public static AdFormat fromValue(String value) {
        for (AdFormat format : values()) {
            if (format.mValue.equals(value)) {
                return format;
            }
        }
        return null;
    }
}
