package com.meltetro.snakesmash.example;

import static com.galtalin.base.ads.StandInTest.waitFor;

import android.app.Activity;

import com.dorrarix.android.sdk.AdCallback;
import com.dorrarix.android.sdk.AdTracker;
import com.dorrarix.android.sdk.AdTrackerListener;
import com.dorrarix.android.sdk.AdView320x50;
import com.dorrarix.android.sdk.BannerAdView;
import com.dorrarix.android.sdk.Dorrarix;
import com.dorrarix.android.sdk.PageLoadingWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.networkserver.NetworkServer;

/**
 * The network SDK on its own, against its server stand-in: a 320x50 banner and a
 * full-screen ad. Robolectric is the Android host; PageLoadingWebView finishes each creative's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class NetworkSdkExample {
	private final List<String> events = new ArrayList<String>();

	private void print(String event) {
		events.add(event);
		System.out.println("[network SDK] " + event);
	}

	@Test
	public void bannerAndFullScreenAd() throws Exception {
		NetworkServer server = NetworkServer.start(new File("stubs/standin/networkserver/data"));
		// AdRequestInfo reads this in its constructor and appends "ad" or "config" directly, so
		// the URL must end with "/".
		System.setProperty("dorrarix.server", server.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Dorrarix.start(activity, "dx-app-1");

		AdView320x50 banner = new AdView320x50(activity);
		activity.setContentView(banner);
		banner.setCallback(new AdCallback() {
			public String getTag() { return "puzzle"; }
			public void onErrorCode(int code) { print("banner onErrorCode " + code); }
			public void onAdReady(BannerAdView view) { print("banner onAdReady"); }
			public void onMessage(String message) { print("banner onMessage " + message); }
			// AdWebView.onClick calls onDismiss, so here it means a click.
			public void onDismiss() { print("banner clicked"); }
		});
		banner.getAd();
		// onAdReady fires only after the creative's page has finished.
		waitFor(() -> events.contains("banner onAdReady"));

		AdTracker fullScreen = new AdTracker(activity);
		// The listener is also stored on the ad's item, whose getKeyword then returns "puzzle".
		fullScreen.setListener(new AdTrackerListener() {
			public void onLoaded() { print("full-screen onLoaded"); }
			public void onErrorCode(int code) { print("full-screen onErrorCode " + code); }
			public void onShown() { print("full-screen onShown"); }
			public void onDismissed() { print("full-screen onDismissed"); }
			public String getKeyword() { return "puzzle"; }
		});
		// RequestTask is an inner class, so it needs this AdTracker. Calling run() directly makes
		// the request on the test thread.
		fullScreen.new RequestTask().run();
		waitFor(() -> events.contains("full-screen onLoaded"));
		// If the ad is not yet loaded, show() only marks it pending.
		fullScreen.show();
		waitFor(() -> events.contains("full-screen onShown"));
		// Dismissing the dialog clears AdTracker.showing and calls onDismissed.
		ShadowDialog.getLatestDialog().onBackPressed(); // the player presses Back
		waitFor(() -> events.contains("full-screen onDismissed"));
		for (String request : server.requests) {
			System.out.println("[network server] " + request);
		}
		server.stop();
	}
}
