/*
 * Polls the default Adjust instance by reflection until its attribution can be read, then reports
 * it once. start posts a first report onto the main looper. report looks up the ActivityHandler
 * field of Adjust's default instance and then its AdjustAttribution field. If that field holds a
 * value, report turns its non-null String fields into a map and sends it, with Adjust's adid, to
 * ActivityProvider.reportAttribution. Otherwise it reposts itself after 5000 ms while active is
 * true. Any Throwable inside report is swallowed.
 */
package com.dralatec.traceback.tracking;

import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Polls Adjust for its attribution and reports it once it is available.
 */
public final class AttributionReporter {
    /**
     * Shared main-thread handler for the retry posts; nulled together with reportTask after a
     * report is sent.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static SafeRunnable reportTask = new SafeRunnable() {
        @Override
        public void safeRun() {
            report();
        }
    };
    /**
     * Read and written only under the class lock; findAttribution clears it when reflection fails,
     * which stops further retries.
     */
    private static boolean active = true;

    private static void report() {
        try {
            AdjustAttribution attribution = findAttribution();

            if (attribution != null) {
                ActivityProvider.getInstance().reportAttribution(decodeString("").intern(),
                        attributionToMap(attribution), fetchAdid());
                // Clearing both fields ends the retry chain once the attribution has been handed
                // off.
                mainHandler = null;
                reportTask = null;
            } else {
                synchronized (AttributionReporter.class) {
                    // The lock pairs with the write in findAttribution, so a failed lookup is seen
                    // here before a retry is scheduled.
                    if (active) {
                        // Retry later.
                        mainHandler.postDelayed(reportTask, 5000);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null when Adjust.getAdid throws, after that throwable is passed to
     * IntegrationUtils.sendErrorForIntegration; the throws clause comes from decodeString.
     */
    private static String fetchAdid() throws UnsupportedEncodingException {
        String adid = null;
        try {
            adid = Adjust.getAdid();
        } catch (Throwable throwable) {
            IntegrationUtils.sendErrorForIntegration(decodeString("").intern(),
                    decodeString("").intern(), decodeString("").intern(), throwable);
        }
        return adid;
    }

    public static void start() {
        // Uses its own new main-looper Handler rather than mainHandler, so the first report runs
        // on the main thread.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public void safeRun() {
                report();
            }
        });
    }

    /**
     * This method converts a given {@link AdjustAttribution} to a HashMap.
     *
     * @param attribution the {@link AdjustAttribution} you want to convert
     */
    private static HashMap attributionToMap(AdjustAttribution attribution) {
        HashMap params = new HashMap();
        // getDeclaredFields covers only the concrete class's own fields; a field whose read or
        // String cast throws is skipped by the empty catch, and null values are left out of the
        // map.
        for (Field field : attribution.getClass().getDeclaredFields()) {
            try {
                if (field.get(attribution) != null) {
                    params.put(field.getName(), (String) field.get(attribution));
                }
            } catch (Exception e) {}
        }

        return params;
    }

    private static AdjustAttribution findAttribution() {
        try {
            // A missing field or any reflection error lands in the catch below.
            Field activityHandlerField = IntegrationUtils.getFirstFieldOfType(Adjust.getDefaultInstance(),
                    ActivityHandler.class);
            activityHandlerField.setAccessible(true);
            ActivityHandler activityHandler = (ActivityHandler) activityHandlerField
                    .get(Adjust.getDefaultInstance());

            // A handler that is still null returns null without clearing active, so polling goes
            // on.
            if (activityHandler != null) {
                Field attributionField = IntegrationUtils.getFirstFieldOfType(activityHandler,
                        AdjustAttribution.class);
                attributionField.setAccessible(true);

                return (AdjustAttribution) attributionField.get(activityHandler);
            }
        } catch (Throwable ignored) {
            // Stop polling when the attribution can't be read
            synchronized (AttributionReporter.class) {
                active = false;
            }
        }

        return null;
    }

    private static char[] decodeTable = {};

    private static int decodeOffset = 239;

    private static boolean useReverse = true;

    private static boolean useAlternate = true;

    private static int variant = 1;

    // Decodes an obfuscated string
    private static String decodeString(String encoded) throws UnsupportedEncodingException {
        byte[] buf =
                (variant + 115) % 2 != 0 ?
                        encoded.getBytes("ISO-8859-1") :
                        encoded.getBytes("ISO-8859-1");
        char[] table = decodeTable;
        int offset = decodeOffset;
        // With useAlternate set to true, this switch selects the default branch, which reads buf.
        switch (useAlternate ? 0 : 1) {
            case 1:
                switch (useReverse ? 1 : 0) {
                    case 1: {
                        int length = ((char[]) null).length;
                        char[] result = new char[length];
                        for (int i = 0; i < length; i++) {
                            result[i] = (char) (table[((char[]) null)[length - 1 - i] - 127] - offset);
                        }
                        return new String(result);
                    }
                    default: {
                        int length = ((int[]) null).length;
                        char[] result = new char[length];
                        for (int i = 0; i < length; i++) {
                            result[i] = (char) (table[((int[]) null)[length - 1 - i] - 127] - offset);
                        }
                        return new String(result);
                    }
                }
            default: {
                int length = buf.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    // Bytes are read from last to first; each signed byte plus 127 indexes the
                    // table, and decodeOffset is subtracted. For example, a final byte of 65
                    // becomes the first char, table[192] minus 239.
                    result[i] = (char) (table[buf[length - 1 - i] + 127] - offset);
                }
                return new String(result);
            }
        }
    }
}
