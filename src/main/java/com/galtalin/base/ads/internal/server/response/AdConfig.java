package com.galtalin.base.ads.internal.server.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad unit's tracker URLs. Their "&aNId=", "&fANIds=" and "&ver=" markers are filled in by the
 * adapters before a URL is fired.
 */
public final class AdConfig {

    public TrackerUrls networkRequestTracking;
    public TrackerUrls impressionTracking;
    public TrackerUrls clickTracking;
    public TrackerUrls videoCompleteTracking;
    public TrackerUrls badAdTracking;

    public static final class TrackerUrls {
        public List<String> urls = new ArrayList<>();
    }

    /**
     * A missing list reads as an empty one.
     */
    static AdConfig fromJson(JSONObject json) {
        AdConfig config = new AdConfig();
        config.networkRequestTracking = urls(json, "networkRequestTracking");
        config.impressionTracking = urls(json, "impressionTracking");
        config.clickTracking = urls(json, "clickTracking");
        config.videoCompleteTracking = urls(json, "videoCompleteTracking");
        config.badAdTracking = urls(json, "badAdTracking");
        return config;
    }

    private static TrackerUrls urls(JSONObject json, String name) {
        TrackerUrls trackers = new TrackerUrls();
        JSONArray array = json != null ? json.optJSONArray(name) : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            trackers.urls.add(array.optString(i));
        }
        return trackers;
    }
}
