package com.galtalin.base.ads.internal;

import com.galtalin.base.ads.internal.utils.AdLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the steps of one ad load: each mark records the milliseconds since the previous mark (or
 * since creation), and report logs them all for the format.
 */
public final class LoadTimeTracker {

    private final List<String> steps = new ArrayList<>();
    private long last = System.currentTimeMillis();

    public synchronized void mark(String step) {
        long now = System.currentTimeMillis();
        steps.add(step + ": " + (now - last) + " ms");
        last = now;
    }

    public synchronized void report(AdFormat format) {
        AdLogger.debug(format.mValue + " load times " + steps);
    }
}
