/*
 * Shared helpers for the Smaato integrations. They read the banner behind a web view, find the
 * enclosing BaseView and keep a weak map from ad views to copies of their event data. Event
 * payloads are built with the ad type, a view hash and the integration name, then posted through
 * LocalEventManager. The web view path and the VAST path both go through the same private builder,
 * so the payload keys are the same for every ad kind.
 */
package com.dralatec.traceback.integrations.smaato;

import android.view.View;
import android.view.ViewParent;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBanner;
import com.smaato.soma.internal.views.CustomWebView;
import com.smaato.soma.video.VASTView;

import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** What the Smaato integrations share. */
abstract class AdIntegrationBase {
    /**
     * Put into each event built here, and returned by TracebackSmaato as its listener name.
     */
    static final String integrationName = "Smaato";

    /** Ad views with the display data of the ad they show. */
    final WeakHashMap<View, JSONObject> registeredViews = new WeakHashMap<>();

    static ReceivedBanner getBannerInfo(CustomWebView view) {
        return view == null ? null : view.getBanner();
    }

    /** The nearest {@link BaseView} among the view's parents, or null. */
    static BaseView findBaseView(CustomWebView view) {
        ViewParent parent = view == null ? null : view.getParent();
        // Walks up until it reaches a BaseView or the top of the chain. A null view, a view with
        // no parent, or a chain with no BaseView gives null.
        while (parent != null && !(parent instanceof BaseView)) {
            parent = parent.getParent();
        }
        return (BaseView) parent;
    }

    static JSONObject buildExtraInfo(ReceivedBanner banner) {
        JSONObject extra = new JSONObject();
        try {
            // banner must be non-null. If the put fails, the extra object stays empty instead of
            // failing the event.
            extra.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, banner.getClickUrl());
        } catch (JSONException e) {
        }
        return extra;
    }

    void registerView(JSONObject event, CustomWebView view, BaseView baseView) {
        // Keyed by the enclosing BaseView rather than the web view, and holds a copy, so later
        // edits to event do not change the stored data. The weak keys drop an entry once its view
        // is no longer strongly reachable.
        registeredViews.put(baseView, IntegrationUtils.copyJSONObject(event));
    }

    void postEvent(String name, JSONObject event, Advertising.AdType adType, CustomWebView view) {
        LocalEventManager.post(name, buildEventData(event, adType, view));
    }

    static JSONObject buildAdEventParams(JSONObject params, Advertising.AdType adType, VASTView view) {
        return buildEventData(params, adType, view);
    }

    /** A copy of the event data with the ad type, ad hash (of the view) and integration added. */
    private static JSONObject buildEventData(JSONObject params, Advertising.AdType adType, View view) {
        JSONObject event = IntegrationUtils.copyJSONObject(params);
        try {
            event.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType.getValue());
            // An ad hash already in the params wins. Otherwise the view's hashCode is written in
            // hex, for example 255 gives "ff".
            if (view != null && !event.has(LocalEventConsts.EVENT_KEY_AD_HASH)) {
                event.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(view.hashCode()));
            }
            event.put(LocalEventConsts.EVENT_KEY_INTEGRATION, integrationName);
        } catch (JSONException e) {
        }
        return event;
    }
}
