package com.galtalin.base.ads.internal.server.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One network of a waterfall (or of the init answer). networkName is the network's type, such as
 * "startapp"; customEventClassName, when set, names the custom event class that loads it.
 */
public final class AdNetworkData {

    public int networkId;
    public int instanceId;
    public String networkName;
    public String placementId;
    public String customEventClassName;
    public CustomData customData;

    public static final class CustomData {
        public List<AdNetworkParam> params;
    }

    /**
     * Reads a JSON array of networks; null gives an empty list.
     */
    public static List<AdNetworkData> listFromJson(JSONArray array) {
        List<AdNetworkData> networks = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            AdNetworkData network = new AdNetworkData();
            network.networkId = json.optInt("networkId");
            network.instanceId = json.optInt("instanceId");
            network.networkName = json.optString("networkName", null);
            network.placementId = json.optString("placementId", null);
            network.customEventClassName = json.isNull("customEventClassName") ? null : json.optString("customEventClassName", null);
            network.customData = new CustomData();
            network.customData.params = paramsFromJson(json.optJSONArray("params"));
            networks.add(network);
        }
        return networks;
    }

    public static List<AdNetworkParam> paramsFromJson(JSONArray array) {
        List<AdNetworkParam> params = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            params.add(AdNetworkParam.fromJson(array.optJSONObject(i)));
        }
        return params;
    }
}
