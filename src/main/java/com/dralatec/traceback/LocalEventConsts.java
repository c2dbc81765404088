/*
 * Names the events passed through LocalEventManager and the keys of their JSON data. Listeners are
 * looked up by the exact event name, so these strings must match between the code that posts and
 * the code that registers.
 */
package com.dralatec.traceback;

/** Names of the local events and of their data keys. */
public final class LocalEventConsts {
    private LocalEventConsts() {
    }

    public static final String EVENT_ACTIVITY_STARTED = "activity_started";
    public static final String EVENT_APP_TO_FOREGROUND = "app_to_foreground";
    public static final String EVENT_START_DISPLAY_TIMER = "start_display_timer";
    /**
     * Ends with an underscore, like the intg_ names below.
     */
    public static final String EVENT_CUSTOM = "custom_";

    // events integrations receive from the activity and view listeners; the integration's name follows
    public static final String EVENT_INTG_AD_DISPLAYED = "intg_ad_displayed_";
    /**
     * This name begins with the text of EVENT_INTG_AD_DISPLAYED:
     * "intg_ad_displayed_extra_FacebookAN" starts with "intg_ad_displayed_". Only exact-name
     * lookup keeps these two events apart.
     */
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "intg_ad_displayed_extra_";
    public static final String EVENT_INTG_AD_CLICKED = "intg_ad_clicked_";
    public static final String EVENT_INTG_AD_CLOSED = "intg_ad_closed_";

    // events integrations post; each is reported to the tracking server
    public static final String EVENT_AD_DISPLAYED = "ad_displayed";
    public static final String EVENT_AD_CLICKED = "ad_clicked";
    public static final String EVENT_AD_CLOSED = "ad_closed";
    public static final String EVENT_IMP_EXTRA = "imp_extra";
    public static final String EVENT_CLICK_EXTRA = "click_extra";
    public static final String EVENT_BROWSER_DISPLAYED = "browser_displayed";
    public static final String EVENT_BROWSER_CLOSED = "browser_closed";
    public static final String EVENT_VIDEO_STARTED = "video_started";
    public static final String EVENT_VIDEO_COMPLETED = "video_completed";
    public static final String EVENT_VIDEO_SKIPPED = "video_skipped";
    /**
     * sendErrorForIntegration reports this event with the keys message, integration and exception,
     * added to any extra data.
     */
    public static final String EVENT_ERROR = "error";

    /**
     * LocalEventManager.post sets this key to System.currentTimeMillis() only when the data lacks
     * it, so a timestamp the caller supplies is kept.
     */
    public static final String EVENT_KEY_TIMESTAMP = "ts";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    /**
     * Its values are AdType.getValue strings, such as "rewarded_video".
     */
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_PLACEMENT = "placement";
    public static final String EVENT_KEY_CLICK_SOURCE = "click_source";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    public static final String EVENT_KEY_IMP_EXTRA_SOURCE = "imp_extra_source";
    /**
     * buildEventData and sendErrorForIntegration fill this key, with "FacebookAN" for the Audience
     * Network integrations.
     */
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
}
