package com.dralatec.traceback.integrations.facebookan;

import android.content.BroadcastReceiver;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** What the Facebook Audience Network integrations share. */
abstract class BaseAdIntegration {
    static final String integrationName = "FacebookAN";
    /** The SDK shows its in-app browser in its ad activity. */
    static final String BROWSER_ACTIVITY = AudienceNetworkActivity.class.getName();

    /** Destination and advertiser data seen for an ad, by ad hash, added to its later events. */
    final HashMap adInfos = new HashMap();

    /** A copy of the event data with the ad type, placement and integration added. */
    JSONObject buildEventData(JSONObject data, Advertising.AdType adType, String placementId) {
        JSONObject event = IntegrationUtils.copyJSONObject(data);
        try {
            event.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType == null ? null : adType.getValue());
            event.put(LocalEventConsts.EVENT_KEY_PLACEMENT, placementId);
            event.put(LocalEventConsts.EVENT_KEY_INTEGRATION, integrationName);
        } catch (JSONException e) {
        }
        return event;
    }

    /** A click URL that leads to the advertiser (http or https); such a click is reported at once. */
    static boolean isReportableClickUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A click URL that is the ad's own page action (blank or script), not a click on the ad. */
    static boolean isIgnoredClickUrl(String url) {
        return url != null && (url.startsWith("javascript:") || url.equals("about:blank"));
    }

    /** The placement a broadcast receiver of the SDK was registered for. */
    static String readRegisteredPlacement(BroadcastReceiver receiver) {
        return IntegrationUtils.getFirstString(receiver, "");
    }

    /** The placement held by a banner view whose SDK has no getter for it. */
    static String extractPlacementId(AdView adView) {
        return IntegrationUtils.getFirstString(adView, "");
    }
}
