package com.dralatec.traceback.integrations.chartboost;

import com.dralatec.traceback.OnValueReceivedListener;

final class ChartboostIntegration$5 implements OnValueReceivedListener {
    private ChartboostIntegration integration;

    ChartboostIntegration$5(ChartboostIntegration integration) {
        this.integration = integration;
    }

    /**
     * Only the value is forwarded; the key is ignored.
     */
    @Override
    public final void onValueReceived(String key, String value) {
        ChartboostIntegration.access$3000(this.integration, value);
    }
}
