package com.dralatec.traceback.tracking;

/** With Kochava present: reports once that its attribution is to be read from the app. */
final class AttributionTracker {
    private AttributionTracker() {
    }

    static void scheduleAttributionCheck() {
        ActivityProvider.getInstance().reportPresence("kochava");
    }
}
