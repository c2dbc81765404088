/*
 * Adapts a local event to the Chartboost integration: each event's info object goes to
 * copyClickData along with the stored integration, and extra arguments are ignored.
 */
package com.dralatec.traceback.integrations.chartboost;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class ClickDataEventHook extends LocalEvent {
    private ChartboostIntegration integration;

    ClickDataEventHook(ChartboostIntegration integration) {
        this.integration = integration;
    }

    @Override
    public final void onEvent(JSONObject info, Object... args) {
        ChartboostIntegration.copyClickData(this.integration, info);
    }
}
