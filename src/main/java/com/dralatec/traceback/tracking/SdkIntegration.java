/*
 * Detects which of four attribution SDK classes can be found and starts the matching tracker for
 * each, then replays one stored value as a reported event. getInstance picks KnownSdkIntegration,
 * whose getters return linked class literals, when SdkAvailability reports true, and otherwise
 * ReflectiveSdkIntegration, which looks each class up by name. The has* checks treat any throwable
 * from a getter as absence. initialize runs the starters, then posts a main-thread task that reads
 * the stored string from Clock's preferences, reports it with key-value pairs parsed from it, and
 * clears it through storeData. Keys, log tags and messages all come from decodeString and
 * decodeEventString.
 */
package com.dralatec.traceback.tracking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.android.tracker.Feature;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONObject;

public abstract class SdkIntegration {

    /**
     * Looks classes up by name with Class.forName; a class that cannot be found raises
     * ClassNotFoundException, which the has* checks turn into false.
     */
    static class ReflectiveSdkIntegration extends SdkIntegration {
        private static long stringKey = -4311389710418358036L;
        private static int opSeed = 0;
        private static int opNext = 1;

        // The first char of the input is the key for the remaining chars
        private static String decodeClassName(String s) {
            int step = opSeed + 35;
            opNext = step % 128;
            char[] charArray = s.toCharArray();
            char c = charArray[0];
            char[] chars = new char[charArray.length - 1];
            int index = 1;
            while (index < charArray.length) {
                int next = opNext + 125;
                opSeed = next % 128;
                // Output char index-1 is input char index XOR (index times the key char) XOR
                // stringKey, cut to 16 bits, so the result is one char shorter than the input.
                chars[index - 1] = (char) (charArray[index] ^ index * c ^ stringKey);
                index++;
            }
            return new String(chars);
        }

        private ReflectiveSdkIntegration() {
        }

        @Override
        protected Class getAppsFlyerClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName("").intern());
        }

        @Override
        protected Class getAdjustClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName("").intern());
        }

        @Override
        protected Class getKochavaClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName("").intern());
        }

        @Override
        protected Class getSingularClass() throws ClassNotFoundException {
            return Class.forName(decodeClassName("").intern());
        }
    }

    /**
     * Returns class literals directly, so the has* checks report every one of the four SDKs as
     * present.
     */
    static final class KnownSdkIntegration extends ReflectiveSdkIntegration {
        @Override
        protected final Class getAppsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class getAdjustClass() throws ClassNotFoundException {
            return Adjust.class;
        }

        @Override
        protected final Class getKochavaClass() throws ClassNotFoundException {
            return Feature.class;
        }

        @Override
        protected final Class getSingularClass() throws ClassNotFoundException {
            return Singular.class;
        }
    }

    /**
     * Created once under the SdkIntegration.class lock and then returned on every call.
     */
    private static ReflectiveSdkIntegration instance;

    private static long decodeKey = -1724011053375945730L;
    private static char[] decodeTable = {};
    private static int decodeSeed = 0;
    private static int decodeNext = 1;

    private static char[] eventTable = {};
    private static int eventOffset = 29;
    private static boolean eventCharInput = true;
    private static boolean eventByteInput = true;
    private static int eventSeed = 0;
    private static int eventNext = 1;

    public static ReflectiveSdkIntegration getInstance() {
        synchronized (SdkIntegration.class) {
            if (instance == null) {
                if (SdkAvailability.isAvailable()) {
                    instance = new KnownSdkIntegration();
                } else {
                    instance = new ReflectiveSdkIntegration();
                }
            }
        }
        return instance;
    }

    /**
     * Any throwable from the detection or the starters is passed to sendErrorForIntegration.
     * Exceptions thrown later inside the posted task are outside this try.
     */
    public final void initialize(final Context context) {
        try {
            if (hasAppsFlyer()) {
                ReferrerTracker.start(context);
            }
            if (hasAdjust()) {
                AttributionReporter.start();
            }
            if (hasKochava()) {
                AttributionTracker.scheduleAttributionCheck();
            }
            if (hasSingular()) {
                SingularReporter.scheduleCheck();
            }

            // Posted to the main looper, so the stored value is read and reported only after the
            // starters above have run.
            new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                @Override
                public void safeRun() throws UnsupportedEncodingException {
                    String storedData = Clock.getPreferences(context).getString(decodeString(8, 126, '\u742b').intern(), null);
                    if (storedData != null) {
                        Map<String, String> params = new HashMap<>();
                        // The raw stored string goes in under one key before the parsed pairs are
                        // added, so a parsed pair with the same key replaces it.
                        params.put(decodeEventString("").intern(), storedData);
                        params.putAll(parseParams(storedData));

                        ActivityProvider.getInstance().reportEvent(decodeEventString("").intern(), params, null);
                        // Storing null clears the value, so each stored string is reported once.
                        storeData(context, null);
                    }
                }
            });
        } catch (Throwable t) {
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\0').intern(), decodeString(30, 25, '\u321d').intern(), decodeString(11, 55, '\u86c6').intern(), t);
        }
    }

    /**
     * Only the AppsFlyer check applies here; if it is absent, eventData is left untouched.
     */
    public static void trackEvent(Context context, JSONObject eventData) {
        try {
            if (((SdkIntegration) getInstance()).hasAppsFlyer()) {
                ReferrerTracker.attachUid(context, eventData);
            }
        } catch (Throwable t) {
            IntegrationUtils.sendErrorForIntegration(decodeString(25, 0, '\0').intern(), decodeString(26, 66, '\0').intern(), decodeString(9, 92, '\0').intern(), t);
        }
    }

    /**
     * Char i is decodeTable[offset + i] XOR (i times decodeKey) XOR c, cut to 16 bits, so each
     * call reads length consecutive entries starting at offset. Callers that pass the same
     * (length, offset, c) get the same string, for example (8, 126) for the preference key used in
     * three places.
     */
    static String decodeString(int length, int offset, char c) {
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int step = decodeSeed + 57;
            decodeNext = step % 128;
            chars[index] = (char) (decodeTable[offset + index] ^ index * decodeKey ^ c);
            index++;
        }
        return new String(chars);
    }

    // Reads the input bytes in reverse and maps each one through the table
    private static String decodeEventString(String s) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes("ISO-8859-1");
        char[] table = eventTable;
        int offset = eventOffset;
        if (!eventByteInput) {
            // These input forms are never supplied and fail on the missing array
            if (eventCharInput) {
                int step = eventNext + 27;
                eventSeed = step % 128;
                char[] input = null;
                int length = input.length;
                char[] chars = new char[length];
                int index = 0;
                while (index < length) {
                    int next = eventNext + 111;
                    eventSeed = next % 128;
                    chars[index] = (char) (table[input[length - 1 - index] - 127] - offset);
                    index++;
                }
                return new String(chars);
            }
            int[] input = null;
            int length = input.length;
            char[] chars = new char[length];
            int index = 0;
            while (index < length) {
                chars[index] = (char) (table[input[length - 1 - index] - 127] - offset);
                index++;
            }
            return new String(chars);
        }
        // Bytes are taken from last to first. A signed byte b selects table[b + 127], and
        // eventOffset is subtracted from that entry, so the input's last byte becomes the output's
        // first char.
        int length = bytes.length;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            int step = eventSeed + 103;
            eventNext = step % 128;
            chars[index] = (char) (table[bytes[length - 1 - index] + 127] - offset);
            index++;
        }
        return new String(chars);
    }

    /**
     * Splits the data on one separator, then splits each piece on a second. The first two parts
     * become key and value, and any further parts are ignored. A piece with no second part throws
     * inside the try; it is logged and skipped. A repeated key keeps its last value.
     */
    private static HashMap<String, String> parseParams(String data) {
        HashMap<String, String> params = new HashMap<>();
        for (String pair : data.split(decodeString(1, 101, '\u24b4').intern())) {
            try {
                String[] parts = pair.split(decodeString(1, 102, '\0').intern());
                params.put(parts[0], parts[1]);
            } catch (Exception e) {
                LogUtils.LogError(decodeString(25, 0, '\0').intern(), decodeString(23, 103, '\ue960').intern() + pair, e);
            }
        }
        return params;
    }

    /**
     * Uses the same preference key that initialize reads and storeData writes.
     */
    public static boolean hasStoredData(Context context) {
        return Clock.getPreferences(context).getString(decodeString(8, 126, '\u742b').intern(), null) != null;
    }

    public static void storeData(Context context, String data) {
        // commit writes synchronously. Per SharedPreferences, putting null removes the key, which
        // is how initialize clears the value after reporting it.
        Clock.getPreferences(context).edit().putString(decodeString(8, 126, '\u742b').intern(), data).commit();
    }

    /**
     * Calls the getter only to see whether it throws, logs a debug line for either outcome, and
     * maps any Throwable to false.
     */
    private boolean hasAppsFlyer() {
        try {
            getAppsFlyerClass();
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(23, 134, '\u2764').intern());
            return true;
        } catch (Throwable t) {
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(28, 157, '\u7d0a').intern());
            return false;
        }
    }

    private boolean hasAdjust() {
        try {
            getAdjustClass();
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(20, 185, '\0').intern());
            return true;
        } catch (Throwable t) {
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(25, 205, '\0').intern());
            return false;
        }
    }

    private boolean hasKochava() {
        try {
            getKochavaClass();
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(21, 230, '\0').intern());
            return true;
        } catch (Throwable t) {
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(26, 251, '\0').intern());
            return false;
        }
    }

    private boolean hasSingular() {
        try {
            getSingularClass();
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(22, 277, '\0').intern());
            return true;
        } catch (Throwable t) {
            LogUtils.LogDebug(decodeString(25, 0, '\0').intern(), decodeString(27, 299, '\0').intern());
            return false;
        }
    }

    /**
     * Each getter either returns the SDK's class or throws. Subclasses choose between class
     * literals and lookup by name.
     */
    protected abstract Class getAdjustClass() throws ClassNotFoundException;

    protected abstract Class getAppsFlyerClass() throws ClassNotFoundException;

    protected abstract Class getKochavaClass() throws ClassNotFoundException;

    protected abstract Class getSingularClass() throws ClassNotFoundException;
}
