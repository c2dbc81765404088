/*
 * Lists the ad kinds the integrations report; each AdType carries the lowercase string that
 * buildEventData puts into event data under the "ad_type" key.
 */
package com.dralatec.traceback;

/** Ad kinds the integrations report. */
public final class Advertising {
    private Advertising() {
    }

    public enum AdType {
        BANNER("banner"), INTERSTITIAL("interstitial"), VIDEO("video"), REWARDED_VIDEO("rewarded_video"),
        NATIVE("native"), APP_WALL("app_wall");

        private final String value;

        AdType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
