/*
 * Exposes the Chartboost integration as a public final class, declares the integration's version
 * and the lowest and highest supported SDK versions, and overrides setTracebackDelegate only to
 * pass the flag straight to the parent and return its result.
 */
package com.dralatec.traceback.integrations.chartboost;

/**
 * Wrapper class for {@link ChartboostIntegration}.
 */
public final class TracebackChartboost extends ChartboostIntegration {
    public static final String INTEGRATION_VERSION = "2.1.1";

    public static final String SDK_MIN_SUPPORTED_VERSION = "6.4.0";

    public static final String SDK_MAX_SUPPORTED_VERSION = "6.6.3";

    static {
        byte[] table = {74, -104, -116, -105, -8, 8, -8, 5, -8, 6, -6, 2, -4, 3, -3, 3};
    }

    @Override
    public final boolean setTracebackDelegate(boolean integrationActive) {
        return super.setTracebackDelegate(integrationActive);
    }
}
