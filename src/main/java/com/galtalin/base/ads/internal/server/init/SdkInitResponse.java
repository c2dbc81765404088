/*
 * Turns the init answer's JSON into the config and network lists the SDK keeps at start.
 */
package com.galtalin.base.ads.internal.server.init;

import com.galtalin.base.ads.internal.server.response.AdNetworkData;

import org.json.JSONObject;

/**
 * The ad server's answer to the SDK's init request.
 */
public final class SdkInitResponse {

    public SdkInitConfig config;
    public SdkInitNetworks networks;

    public static SdkInitResponse fromJson(JSONObject json) {
        SdkInitResponse response = new SdkInitResponse();
        // The "config" object is optional; without it config stays null.
        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            response.config = new SdkInitConfig();
            response.config.params = AdNetworkData.paramsFromJson(config.optJSONArray("params"));
        }
        // networks is always created, so callers need not null-check it; its list is whatever
        // listFromJson returns for the optional "networks" array.
        response.networks = new SdkInitNetworks();
        response.networks.adNetworks = AdNetworkData.listFromJson(json.optJSONArray("networks"));
        return response;
    }
}
