/*
 * Builds an AdServerResponse from the ad server's JSON answer. fromJson copies the "serverConfig"
 * object field by field into a new AdServerConfig. It passes the "adConfig" object to
 * AdConfig.fromJson and the "networks" array to AdNetworkData.listFromJson, which keeps the
 * networks in array order.
 */
package com.galtalin.base.ads.internal.server.response;

import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.internal.AdFormat;
import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;

import org.json.JSONObject;

import java.util.List;

/**
 * The ad server's answer to an ad request: the ad unit (serverConfig), its trackers (adConfig)
 * and its waterfall of networks in priority order.
 */
public final class AdServerResponse {

    public AdServerConfig serverConfig;
    public AdConfig adConfig;
    /**
     * Set only by fromJson; after fromJson it is never null, since listFromJson returns an empty
     * list for a missing array.
     */
    private List<AdNetworkData> adNetworks;

    public List<AdNetworkData> getAdNetworks() {
        return adNetworks;
    }

    public static AdServerResponse fromJson(JSONObject json) {
        AdServerResponse response = new AdServerResponse();
        // Created even when "serverConfig" is absent, so its fields then keep their defaults and
        // no caller finds a null serverConfig.
        response.serverConfig = new AdServerConfig();
        JSONObject unit = json.optJSONObject("serverConfig");
        if (unit != null) {
            response.serverConfig.packageId = unit.optString("packageId", null);
            response.serverConfig.appContext = unit.optString("appContext", null);
            // adType is read with optString's own default, unlike packageId and appContext, which
            // fall back to null.
            response.serverConfig.adType = AdFormat.fromValue(unit.optString("adType"));
            JSONObject size = unit.optJSONObject("adSize");
            if (size != null) {
                // A missing width or height reads as 0, so {"width":320} gives a 320x0 size; with
                // no "adSize" object, adSize is left unset.
                response.serverConfig.adSize = new XmAdSize(size.optInt("width"), size.optInt("height"));
            }
        }
        // A missing "adConfig" passes null, which AdConfig.fromJson turns into five empty tracker
        // lists.
        response.adConfig = AdConfig.fromJson(json.optJSONObject("adConfig"));
        response.adNetworks = AdNetworkData.listFromJson(json.optJSONArray("networks"));
        return response;
    }
}
