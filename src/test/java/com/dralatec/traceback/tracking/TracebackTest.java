/*
 * Robolectric tests that start the tracking SDK against a local test tracking server and check its
 * provider, report storage and flushing, ad-actions requests and frame loop. Before each test the
 * setup starts a fresh server, clears the static ActivityProvider singleton and the FrameLoop stop
 * flag, and builds an Activity. It creates the Activity, hands it to DralatecTraceback.start, then
 * starts and resumes it, so the SDK starts while the app is in the foreground. Work posted to the
 * main thread runs only while the looper is driven, so tests wait either by time through await or
 * task by task through runTasks.
 */
package com.dralatec.traceback.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.UserAdActionsCallback;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.trackingserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TracebackTest {
    private TrackingServer server;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        // The server reads the data directory, and its URL is put into the traceback.server system
        // property before the SDK is started below.
        server = TrackingServer.start(new File("stubs/standin/trackingserver/data"));
        System.setProperty("traceback.server", server.url());
        // Both fields are static and outlive a test, so without this reset a previous test's
        // provider and stopped loop would carry into this one.
        ActivityProvider.instance = null;
        FrameLoop.stopped = false;
        // The Activity is only created when the SDK starts; start and resume come afterwards, so
        // the SDK can see the app reach the foreground.
        controller = Robolectric.buildActivity(Activity.class).create();
        DralatecTraceback.start(controller.get());
        controller.start().resume();
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; each test leaves the Activity in whatever state it
        // reached.
        server.stop();
    }

    /** Idles the main looper until the condition holds, up to 10 s. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // Runs up to 500 rounds, each advancing the looper clock by 20 ms and also sleeping 20 ms
        // of real time, so work on other threads can move on too; that adds up to the 10 s limit.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The condition is checked once more, so a condition that became true in the last round
        // still counts; on timeout this returns false and the caller's assertTrue fails.
        return condition.call();
    }

    /** Whether a logged failure came from the method of the class (a decode over its emptied table). */
    private static boolean stoppedIn(final String className, final String method) throws Exception {
        // Searches the whole ShadowLog on every poll, so the order in which the three checks of a
        // test are made need not match the order the parts ran in.
        return await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    if (item.throwable instanceof ArrayIndexOutOfBoundsException) {
                        // Only the top frame is compared, so an ArrayIndexOutOfBoundsException
                        // thrown deeper in a call from the named method does not match.
                        StackTraceElement top = item.throwable.getStackTrace()[0];
                        if (top.getClassName().equals(className) && top.getMethodName().equals(method)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void startCreatesProviderAndRunsItsPartsUpToTheirEmptiedTables() throws Exception {
        ActivityProvider provider = ActivityProvider.getInstance();
        assertNotNull(provider);
        assertTrue(provider.lifecycle.isActive());
        // Each part must have got far enough to log this exception from its own method, while the
        // provider's lifecycle stays active.
        assertTrue(stoppedIn(ModuleInitializer.class.getName(), "decodeValue"));
        assertTrue(stoppedIn(FlushWorker.class.getName(), "decodeText"));
        assertTrue(stoppedIn(SdkIntegration.class.getName(), "decodeString"));
        // the app goes on
        controller.pause().stop().destroy();
    }

    @Test
    public void reportIsStoredSentByFlushTaskAndRemoved() throws Exception {
        final ActivityProvider provider = ActivityProvider.getInstance();
        // The report is stored under the storage's key prefix; the wait below ends once no entry
        // with that prefix is left, taken as sent and removed.
        provider.addReport("ad_clicked", new JSONObject().put("ad_hash", "abc123"));
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return provider.storage.store.entries(provider.storage.keyPrefix).isEmpty();
            }
        }));
        // The last body the server received is read as JSON, and its reports array's first element
        // must carry the type and the data given to addReport.
        String sent = server.received.get(server.received.size() - 1);
        JSONObject report = new JSONObject(sent).getJSONArray("reports").getJSONObject(0);
        assertEquals("ad_clicked", report.getString("type"));
        assertEquals("abc123", report.getJSONObject("data").getString("ad_hash"));
    }

    @Test
    public void adActionsRequestIsDoneWhenItsSuccessCannotBeHandled() throws Exception {
        final List<String> failures = new ArrayList<>();
        UserAdActionsCallback callback = new UserAdActionsCallback() {
            @Override
            public void onAdActionsReceived(ArrayList adActions) {
            }

            @Override
            public void onAdActionsFailed(String error) {
                failures.add(error);
            }
        };
        ActivityProvider provider = ActivityProvider.getInstance();
        // The first request's success handling is expected to throw inside AdActionsListener, as
        // the check below looks for.
        provider.requestAdActions(callback);
        // the success is handled up to the emptied table of its messages
        assertTrue(stoppedIn(AdActionsListener.class.getName(), "decodeChars"));
        // A second request after that throw must not fail with "request running", so the first
        // request has to count as done even though handling its success failed.
        provider.requestAdActions(callback);
        assertFalse(failures.contains("request running"));
    }

    /** Runs the main looper's next tasks (frames included) one by one. */
    private static void runTasks(int n) {
        for (int i = 0; i < n; i++) {
            // runOneTask runs exactly one queued main-looper task, so n counts tasks rather than
            // frames or time.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void reportStaysStoredWhenTheServerDoesNotTakeIt() throws Exception {
        final ActivityProvider provider = ActivityProvider.getInstance();
        // The server is stopped before the report is added, so the flush cannot deliver it.
        server.stop();
        provider.addReport("ad_displayed", new JSONObject());
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // shouldDelayFlush turning false is taken as the end of the flush attempt; after
                // it exactly one entry with the prefix must still be stored.
                return !provider.shouldDelayFlush();
            }
        }));
        assertEquals(1, provider.storage.store.entries(provider.storage.keyPrefix).size());
    }

    @Test
    public void frameLoopCallsListenersEachFrameInForegroundUntilStopped() throws Exception {
        // A one-element array lets the anonymous listener change the count, since captured locals
        // must be effectively final.
        final int[] frames = new int[1];
        ActivityProvider.getInstance().addFrameListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames[0]++;
            }
        });
        runTasks(40);
        // Forty tasks must include more than five frames while the app is in the foreground.
        assertTrue(frames[0] > 5);
        FrameLoop.stop();
        // Five more tasks let a frame already queued before stop run, so the count is taken only
        // after that; the next forty tasks must add none.
        runTasks(5);
        int seen = frames[0];
        runTasks(40);
        assertEquals(seen, frames[0]);
    }

    @Test
    public void frameLoopGoesOnWhenAListenerRemovesItselfDuringAFrame() throws Exception {
        final int[] frames = new int[1];
        ActivityProvider.getInstance().addFrameListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames[0]++;
            }
        });
        ActivityProvider.getInstance().addFrameListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                // The listener removes itself from inside the frame callback; the loop must keep
                // calling the other listener on later frames.
                IntegrationUtils.removeFrameListener(this);
            }
        });
        runTasks(40);
        assertTrue(frames[0] > 5);
    }

    @Test
    public void frameLoopEndsWhenTheAppLeavesTheForeground() throws Exception {
        final int[] frames = new int[1];
        ActivityProvider.getInstance().addFrameListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames[0]++;
            }
        });
        runTasks(10);
        controller.pause().stop();
        // After pause and stop, five tasks let any queued frame finish; then the count must stay
        // the same and the lifecycle must report not active.
        runTasks(5);
        int seen = frames[0];
        runTasks(40);
        assertEquals(seen, frames[0]);
        assertFalse(ActivityProvider.getInstance().lifecycle.isActive());
    }
}
