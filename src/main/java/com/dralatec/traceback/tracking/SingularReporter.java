package com.dralatec.traceback.tracking;

/** With Singular present: reports once that its attribution is to be read from the app. */
final class SingularReporter {
    private SingularReporter() {
    }

    static void scheduleCheck() {
        ActivityProvider.getInstance().reportPresence("singular");
    }
}
