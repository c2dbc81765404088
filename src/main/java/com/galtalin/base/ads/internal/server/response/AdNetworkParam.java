package com.galtalin.base.ads.internal.server.response;

import org.json.JSONObject;

/**
 * One of a network's parameters, such as its app id ("aNAppId").
 */
public final class AdNetworkParam {

    public String key;
    public String value;

    static AdNetworkParam fromJson(JSONObject json) {
        AdNetworkParam param = new AdNetworkParam();
        param.key = json.optString("key", null);
        param.value = json.optString("value", null);
        return param;
    }
}
