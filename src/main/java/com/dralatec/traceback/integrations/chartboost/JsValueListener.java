/*
 * Passes each value it receives to ChartboostIntegration.loadJsFor, together with the integration
 * it was built for.
 */
package com.dralatec.traceback.integrations.chartboost;

import com.dralatec.traceback.OnValueReceivedListener;

final class JsValueListener implements OnValueReceivedListener {
    private ChartboostIntegration integration;

    JsValueListener(ChartboostIntegration integration) {
        this.integration = integration;
    }

    /**
     * Only the value is forwarded; the key is ignored.
     */
    @Override
    public final void onValueReceived(String key, String value) {
        // The static helper takes the integration explicitly, as ClickDataEventHook's does.
        ChartboostIntegration.loadJsFor(this.integration, value);
    }
}
