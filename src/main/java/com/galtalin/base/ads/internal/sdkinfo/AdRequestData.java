/*
 * The JSON body of one ad server request: app fields, format, height and ad unit set by
 * AdServerRequest, the advertising id set by BaseAdManager, and SDK and device facts read when
 * toJson runs.
 */
package com.galtalin.base.ads.internal.sdkinfo;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The body of one ad server request: the app, the wanted format, the SDK and the device.
 */
public final class AdRequestData {

    public String appContext;
    public String packageId;
    public String format;
    public int height;
    public String adUnit;
    public Map<String, String> extras;
    public String advertisingId;

    public JSONObject toJson() throws JSONException {
        // OS version and model come from android.os.Build at each call.
        JSONObject device = new JSONObject()
                .put("os", "android")
                .put("osVersion", Build.VERSION.RELEASE)
                .put("model", Build.MODEL)
                .put("ifa", advertisingId);
        // org.json's put drops the key for a null value, so a missing adUnit, extras or
        // advertising id is left out of the body rather than sent as null.
        return new JSONObject()
                .put("appContext", appContext)
                .put("packageId", packageId)
                .put("format", format)
                .put("height", height)
                .put("adUnit", adUnit)
                .put("extras", extras != null ? new JSONObject(extras) : null)
                .put("sdk", new SdkDetails().toJson())
                .put("device", device);
    }
}
