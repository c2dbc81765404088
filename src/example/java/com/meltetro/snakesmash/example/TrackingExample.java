package com.meltetro.snakesmash.example;

import static com.galtalin.base.ads.StandInTest.waitFor;

import android.app.Activity;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.tracking.ActivityProvider;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.trackingserver.TrackingServer;

/**
 * The tracking SDK's public start in an activity, against the tracking server
 * stand-in. It prints the parts the start reached (each stops at its emptied string table, and the
 * app goes on) and a report as the server received it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
	@Test
	public void startAndReport() throws Exception {
		TrackingServer server = TrackingServer.start(new File("stubs/standin/trackingserver/data"));
		System.setProperty("traceback.server", server.url());
		ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).create();
		DralatecTraceback.start(app.get());
		app.start().resume();
		System.out.println("[tracking] started: " + ActivityProvider.getInstance().getClass().getName());

		String[] parts = {"ModuleInitializer", "FlushWorker", "SdkIntegration"};
		waitFor(() -> failures().split("\n").length >= parts.length);
		for (String part : parts) {
			System.out.println("[tracking] reached " + part + (failures().contains(part) ? ", which stopped at its emptied table" : ""));
		}

		ActivityProvider.getInstance().addReport("level_end", new JSONObject().put("level", 3));
		waitFor(() -> !server.received.isEmpty());
		System.out.println("[tracking server] received " + server.received.get(0));
		System.out.println("[tracking] app still running: " + !app.get().isFinishing());
		server.stop();
	}

	/** The SDK's logged task failures, one line each with the class it stopped in. */
	private static String failures() {
		StringBuilder found = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.throwable != null) {
				for (StackTraceElement at : item.throwable.getStackTrace()) {
					if (at.getClassName().startsWith("com.dralatec.traceback.tracking.")) {
						found.append(at.getClassName()).append('\n');
						break;
					}
				}
			}
		}
		return found.toString();
	}
}
