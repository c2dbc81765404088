/*
 * Holds the running SDK. start builds the single instance from an activity's application context,
 * registers lifecycle callbacks, turns each reportedEvents event into a stored report, and queues
 * module and integration setup on the main thread. Reports sit in a SharedPreferences file under
 * "report_" + millis + "_" + counter keys. scheduleFlush posts at most one FlushTask to the shared
 * traceback-flush HandlerThread until onFlushFinished clears its flag. Reports, ad actions and
 * scripts all go over HTTP through request on that thread, and script results are handed back on
 * the main looper.
 */
package com.dralatec.traceback.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.UserAdActionsCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state once started: the app context and lifecycle, the stored reports and their flush to the
 * tracking server (whose base address, ending in "/", is the system property {@code traceback.server}),
 * the loaded modules and the frame loop.
 */
public final class ActivityProvider {
    static final String[] moduleNames = {"Chartboost", "FacebookAN", "Smaato"};
    /**
     * Each of these local events is stored as a report by start; events not listed here are not
     * sent.
     */
    private static final String[] reportedEvents = {LocalEventConsts.EVENT_AD_DISPLAYED,
            LocalEventConsts.EVENT_AD_CLICKED, LocalEventConsts.EVENT_AD_CLOSED, LocalEventConsts.EVENT_IMP_EXTRA,
            LocalEventConsts.EVENT_CLICK_EXTRA, LocalEventConsts.EVENT_BROWSER_DISPLAYED,
            LocalEventConsts.EVENT_BROWSER_CLOSED, LocalEventConsts.EVENT_VIDEO_STARTED,
            LocalEventConsts.EVENT_VIDEO_COMPLETED, LocalEventConsts.EVENT_VIDEO_SKIPPED};
    /**
     * Set by start and read through getInstance, both under the class lock. It is null before
     * start.
     */
    static ActivityProvider instance;
    /**
     * Created lazily by getFlushThread and shared by every provider in the process.
     */
    private static FlushThread flushThread;

    /** Key-value store on the SDK's own preferences file. */
    static final class KeyValueStore {
        private final SharedPreferences prefs;

        KeyValueStore(Context context, String name) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        void put(String key, String value) {
            // commit writes synchronously, so it blocks the calling thread until the preferences
            // are on disk.
            prefs.edit().putString(key, value).commit();
        }

        String get(String key) {
            return prefs.getString(key, null);
        }

        void remove(String key) {
            prefs.edit().remove(key).commit();
        }

        /** Entries whose key starts with the prefix, by key. */
        TreeMap<String, String> entries(String prefix) {
            // A TreeMap orders the keys as strings, for example report_1000_2 comes before
            // report_1001_0.
            TreeMap<String, String> result = new TreeMap<>();
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    result.put(e.getKey(), (String) e.getValue());
                }
            }
            return result;
        }
    }

    /** Where the reports wait until the tracking server has them. */
    static final class Storage {
        /**
         * flush uses this prefix both to pick out reports and, after stripping it, as the item
         * key.
         */
        final String keyPrefix = "report_";
        final KeyValueStore store;

        Storage(Context context) {
            store = new KeyValueStore(context, "traceback_reports");
        }
    }

    static final class FlushThread extends HandlerThread {
        Handler handler;

        FlushThread() {
            super("traceback-flush");
            // The thread must be started before getLooper, which blocks until the looper exists.
            // The handler then runs all posted tasks on this one thread, in order.
            start();
            handler = new Handler(getLooper());
        }
    }

    /** Counts the started activities of the app and tells the SDK when it comes to the foreground. */
    public final class Lifecycle implements Application.ActivityLifecycleCallbacks {
        /**
         * Number of activities started and not yet stopped. Above zero means the app is in the
         * foreground.
         */
        private int started;
        private Activity current;

        boolean isActive() {
            return started > 0;
        }

        public Activity getCurrentActivity() {
            return current;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            current = activity;
            // Only the step from 0 to 1 posts the foreground event and wakes any thread waiting on
            // the provider's monitor.
            if (started++ == 0) {
                LocalEventManager.post(LocalEventConsts.EVENT_APP_TO_FOREGROUND, new JSONObject());
                synchronized (ActivityProvider.this) {
                    ActivityProvider.this.notifyAll();
                }
            }
            // Posted on every start, after any foreground event, with the activity as an extra
            // parameter.
            LocalEventManager.post(LocalEventConsts.EVENT_ACTIVITY_STARTED, new JSONObject(), activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started--;
            // A resumed activity may already be current, so the field is cleared only when the
            // stopped activity is still the current one.
            if (current == activity) {
                current = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            current = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public final Context context;
    public final Lifecycle lifecycle = new Lifecycle();
    final Storage storage;
    final KeyValueStore keyValueStore;
    /**
     * Rebuilt by each flush under the provider lock, listing the reports that flush found.
     */
    ArrayList<ReportItem> reportItems = new ArrayList<>();
    Handler flushHandler;
    private FrameLoop frameLoop;
    private Thread worker;
    /**
     * Set by scheduleFlush and cleared by onFlushFinished. While it is true, further reports queue
     * no second FlushTask.
     */
    private boolean flushScheduled;
    /**
     * Lets only one ad actions request run at a time. onAdActionsRequestDone clears it.
     */
    private boolean adActionsRequested;
    /**
     * Appended to report keys so that two reports in the same millisecond still get distinct keys.
     */
    private int reportCount;
    private final List<TracebackListener> modules = new ArrayList<>();

    private ActivityProvider(Context context) {
        this.context = context;
        this.storage = new Storage(context);
        this.keyValueStore = new KeyValueStore(context, "traceback");
    }

    public static synchronized ActivityProvider getInstance() {
        return instance;
    }

    /** Creates the SDK's state and starts its parts: modules, flush worker, attribution SDKs, frame loop. */
    public static void start(Activity activity) {
        // The application context is kept rather than the activity, so the provider does not hold
        // on to one screen. The cast at registration depends on it being the Application.
        final ActivityProvider provider = new ActivityProvider(activity.getApplicationContext());
        synchronized (ActivityProvider.class) {
            instance = provider;
        }
        ((Application) provider.context).registerActivityLifecycleCallbacks(provider.lifecycle);
        provider.frameLoop = new FrameLoop();
        for (final String event : reportedEvents) {
            // Each listener captures its own event name, so every report keeps the name it was
            // registered under.
            LocalEventManager.register(event, new LocalEvent() {
                @Override
                public void onEvent(JSONObject data, Object... params) {
                    provider.addReport(event, data);
                }
            });
        }
        // The flush, ad actions and script requests all run on this one shared thread.
        provider.flushHandler = getFlushThread().handler;
        provider.worker = new Thread(new FlushWorker(provider), "traceback-worker");
        provider.worker.start();
        Handler main = new Handler(Looper.getMainLooper());
        // Both tasks are posted rather than run, so modules and then the attribution integration
        // start on the main thread after start returns.
        main.post(new ModuleInitializer(provider, activity));
        main.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                SdkIntegration.getInstance().initialize(provider.context);
            }
        });
    }

    static synchronized FlushThread getFlushThread() {
        // Synchronized on the class, so concurrent first calls still create only one thread.
        if (flushThread == null) {
            flushThread = new FlushThread();
        }
        return flushThread;
    }

    /** Stores a report and has it flushed to the tracking server. */
    public void addReport(String type, JSONObject data) {
        // Report shape is {type, data}. A failed put just leaves that field out.
        JSONObject report = new JSONObject();
        try {
            report.put("type", type);
            report.put("data", data);
        } catch (JSONException e) {
        }
        synchronized (this) {
            // The key is prefix + millis + "_" + counter, for example report_1000_0 and then
            // report_1000_1 within the same millisecond. The lock keeps the counter increment and
            // the write together.
            storage.store.put(storage.keyPrefix + Clock.now() + "_" + (reportCount++), report.toString());
        }
        scheduleFlush();
    }

    private synchronized void scheduleFlush() {
        // Only the first caller since the last onFlushFinished posts a FlushTask. Reports added
        // later are sent by that flush or by afterFlush.
        if (!flushScheduled) {
            flushScheduled = true;
            flushHandler.post(new FlushTask(this));
        }
    }

    void reportEvent(String name, Map<String, String> params, JSONObject extra) {
        JSONObject data = new JSONObject(params);
        com.dralatec.traceback.IntegrationUtils.copyJSONEntries(data, extra);
        addReport(name, data);
    }

    void reportAttribution(String source, HashMap params, String adid) {
        JSONObject data = new JSONObject(params);
        try {
            data.put("source", source);
            // source and adid overwrite any keys of the same name that came from params.
            data.put("adid", adid);
        } catch (JSONException e) {
        }
        addReport("attribution", data);
    }

    void reportPresence(String sdk) {
        Map<String, String> params = new HashMap<>();
        params.put("sdk", sdk);
        reportEvent("attribution_sdk", params, null);
    }

    /** Sends the stored reports to the tracking server; they become {@link #reportItems}. */
    boolean flush() {
        JSONArray reports = new JSONArray();
        synchronized (this) {
            // A fresh list each flush, in key order. Every stored report becomes an item, even one
            // whose text does not parse and is therefore left out of the request.
            reportItems = new ArrayList<>();
            for (Map.Entry<String, String> e : storage.store.entries(storage.keyPrefix).entrySet()) {
                reportItems.add(new ReportItem(e.getKey().substring(storage.keyPrefix.length()), e.getValue()));
                try {
                    // Each report is sent with its key minus the prefix, for example {type, data,
                    // key: "1000_0"}.
                    reports.put(new JSONObject(e.getValue()).put("key", e.getKey().substring(storage.keyPrefix.length())));
                } catch (JSONException ex) {
                }
            }
        }
        // An empty store counts as success, and the server is not contacted.
        if (reports.length() == 0) {
            return true;
        }
        try {
            String[] answer = request("reports", new JSONObject().put("reports", reports).toString());
            // Only HTTP 200 counts as success. An unset server property, an I/O failure or any
            // other status gives false.
            return answer != null && "200".equals(answer[0]);
        } catch (JSONException e) {
            return false;
        }
    }

    synchronized void onFlushFinished() {
        flushScheduled = false;
    }

    /** Reports stored while the flush ran are flushed next. */
    void afterFlush() {
        // Must run after onFlushFinished; otherwise scheduleFlush still sees the flag set and
        // posts nothing.
        if (!storage.store.entries(storage.keyPrefix).isEmpty()) {
            scheduleFlush();
        }
    }

    synchronized boolean shouldDelayFlush() {
        return flushScheduled;
    }

    void onWorkerInterrupted() {
        worker = null;
    }

    /** Asks the tracking server for the user's ad actions. */
    public void requestAdActions(final UserAdActionsCallback callback) {
        synchronized (this) {
            // A second call while one is running fails at once with "request running", and that
            // callback runs on the caller's thread.
            if (adActionsRequested) {
                callback.onAdActionsFailed("request running");
                return;
            }
            adActionsRequested = true;
        }
        final AdActionsListener listener = new AdActionsListener(this, callback);
        flushHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() throws JSONException {
                // A GET on the flush thread, queued behind any pending flush.
                String[] answer = request("adactions", null);
                if (answer != null && "200".equals(answer[0])) {
                    listener.onSuccess(new JSONObject(answer[1]));
                } else {
                    // No answer gives onFailure(null). Any other status is wrapped with its code
                    // and body, for example 500 with the error text.
                    listener.onFailure(answer == null ? null : new AdResponse(Integer.parseInt(answer[0]), answer[1]));
                }
            }
        });
    }

    synchronized void onAdActionsRequestDone() {
        adActionsRequested = false;
    }

    /**
     * Expects {"actions": [ {...}, ... ]}. A missing array or a non-object element throws
     * JSONException.
     */
    static ArrayList parseAdActions(JSONObject json) throws JSONException {
        ArrayList actions = new ArrayList();
        JSONArray array = json.getJSONArray("actions");
        for (int i = 0; i < array.length(); i++) {
            actions.add(array.getJSONObject(i));
        }
        return actions;
    }

    /** The stored script for the name and version; a missing one is fetched and handed to the callback. */
    public String getScript(final String name, final String version, final JsCallback callback) {
        // Cache key; for example, name "ad" and version "3" give js_ad_3.
        final String key = "js_" + name + "_" + version;
        String js = keyValueStore.get(key);
        // On a miss the caller gets null now and the script later through the callback. A hit is
        // returned directly and the callback is not called.
        if (js == null) {
            flushHandler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    final String[] answer = request("js/" + name + "?v=" + version, null);
                    if (answer != null && "200".equals(answer[0])) {
                        // Only a 200 body is stored, so a failed load is fetched again on the next
                        // call.
                        keyValueStore.put(key, answer[1]);
                    }
                    // The callback always runs on the main thread, whether the load succeeded or
                    // failed.
                    new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            if (answer != null && "200".equals(answer[0])) {
                                callback.onResult(answer[1]);
                            } else {
                                callback.onError("script not loaded: " + (answer == null ? "no answer" : answer[0]));
                            }
                        }
                    });
                }
            });
        }
        return js;
    }

    /** Loads a module class by name and starts it; an absent module is skipped. */
    void loadModule(String className, Activity activity) {
        try {
            // Needs an accessible no-argument constructor. A class that is not a TracebackListener
            // is still created, but it is neither kept nor initialized.
            Object module = Class.forName(className).newInstance();
            if (module instanceof TracebackListener) {
                modules.add((TracebackListener) module);
                ((TracebackListener) module).initialize(activity);
            }
        } catch (ClassNotFoundException e) {
            // A missing class is only logged at debug level and setup goes on.
            LogUtils.LogDebug("Traceback", "module not present: " + className);
        } catch (ReflectiveOperationException e) {
            LogUtils.LogError("Traceback", "module not loaded: " + className, e);
        }
    }

    public void addFrameListener(FrameListener listener) {
        // The listener list itself is the lock, the same one removeFrameListener takes.
        synchronized (frameLoop.listeners) {
            frameLoop.listeners.add(listener);
        }
        frameLoop.startFrameLoop();
    }

    /** Posted to the main looper, so that a listener removing itself during a frame step leaves that step's walk intact. */
    public void removeFrameListener(final FrameListener listener) {
        frameLoop.handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (frameLoop.listeners) {
                    frameLoop.listeners.remove(listener);
                }
            }
        });
    }

    /** POSTs body (GET when null) to the tracking server path; {code, body}, or null when nothing answered. */
    private static String[] request(String path, String body) {
        // The base must end in "/"; for example, a base ending in api/ plus "reports" gives
        // .../api/reports. An unset property means no request and a null result.
        String base = System.getProperty("traceback.server");
        if (base == null) {
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
            // Connect and read are each limited to 10 seconds, so a silent server holds the flush
            // thread for a bounded time.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // With a null body nothing is written, and the connection makes a GET.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream. If that stream is null the loop reads
            // nothing and the body is empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; in != null && (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            conn.disconnect();
            // The code is returned as text, for example {"200", body}; callers compare it with
            // "200".
            return new String[] {String.valueOf(code), buf.toString("UTF-8")};
        } catch (IOException e) {
            // Only IOException is caught, and it turns into a null answer.
            LogUtils.LogError("Traceback", "tracking server request failed: " + path, e);
            return null;
        }
    }
}
