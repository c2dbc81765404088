package com.galtalin.base.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galtalin.base.ads.internal.utils.ConfigUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.adserver.AdServer;

/** Starts the ad server stand-in on its data file and an Activity to place ads in. */
public abstract class StandInTest {
    protected AdServer server;
    protected Activity activity;
    protected final List<String> events = new ArrayList<>();
    protected final List<Object[]> eventArgs = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        startServer(new File("stubs/standin/adserver/adunits.json"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected void startServer(File data) throws Exception {
        stopServer();
        server = AdServer.start(data);
        System.setProperty(ConfigUtils.SERVER_URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** A listener that records each call as "method" or, with an error code, "method:CODE". */
    protected <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            events.add(m.getName() + (a.length > 1 && a[1] instanceof XmErrorCode ? ":" + a[1] : ""));
            eventArgs.add(a);
            return null;
        }));
    }

    /** Idles the main looper until cond holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the stand-in recorded a request to each of the given paths with queries. */
    protected void waitForHits(String... hits) throws InterruptedException {
        for (String hit : hits) {
            waitFor(() -> server.requests.contains(hit));
        }
    }
}
