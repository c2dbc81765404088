package com.galtalin.base.ads.internal.server.request;

import com.galtalin.base.ads.internal.adserver.tracking.HttpTransport;
import com.galtalin.base.ads.internal.sdkinfo.AdRequestData;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.ConfigUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * One POST of requestData to the ad server: to "/ad" for an ad, to "/init" at SDK start. Run on
 * an executor, it hands the answer to its callback, if it has one, on the same thread.
 */
public final class AdServerRequest implements Runnable {

    interface Callback {
        /**
         * body is null when the server answered with an empty body.
         */
        void onAnswer(int status, String body);

        void onFailure(Exception e);
    }

    public final AdRequestData requestData = new AdRequestData();
    final String path;
    Callback callback;

    public AdServerRequest(String appContext, String packageId, String format, int height, String adUnit,
                           Map<String, String> extras) {
        this("/ad", appContext, packageId);
        requestData.format = format;
        requestData.height = height;
        requestData.adUnit = adUnit;
        requestData.extras = extras;
    }

    AdServerRequest(String path, String appContext, String packageId) {
        this.path = path;
        requestData.appContext = appContext;
        requestData.packageId = packageId;
    }

    @Override
    public void run() {
        HttpTransport transport = new HttpTransport();
        try {
            JSONObject body = requestData.toJson();
            AdLogger.debug("AdServerRequest " + path + " :: " + body);
            String answer = transport.execute(ConfigUtils.getServerUrl() + path, body.toString());
            if (callback != null) {
                callback.onAnswer(transport.status, answer);
            }
        } catch (Exception e) {
            AdLogger.warn("AdServerRequest " + path + " failed :: " + e);
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
