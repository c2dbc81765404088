package com.dorrarix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.networkserver.NetworkServer;

@RunWith(RobolectricTestRunner.class)
public class DorrarixSdkTest {
	private NetworkServer server;
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = NetworkServer.start(new File("stubs/standin/networkserver/data"));
		System.setProperty("dorrarix.server", server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdView2.lastClicks.clear();
		AdTracker.showing = false;
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("dorrarix.server");
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AdCallback callback(final String tag) {
		return new AdCallback() {
			public String getTag() { return tag; }
			public void onErrorCode(int code) { events.add("error " + code); }
			public void onAdReady(AdView2 view) { events.add("ready " + view.getSize()); }
			public void onMessage(String message) { events.add("message " + message); }
			public void onDismiss() { events.add("click"); }
		};
	}

	/** Loads a banner from the stand-in and plays the web view's page load. */
	private AdView3 loadBanner(final AdView2 banner) throws Exception {
		banner.setCallback(callback("puzzle"));
		banner.getAd();
		waitFor(() -> banner.loadingView != null);
		AdView3 web = banner.loadingView;
		finishPage(web);
		return web;
	}

	/** What the web view does when the creative's page has loaded. */
	static void finishPage(AdView3 web) {
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String adRequest() {
		for (String request : server.requests) {
			if (request.startsWith("/ad?")) return request;
		}
		return null;
	}

	@Test
	public void bannerRequestsShowsAndLogs() throws Exception {
		Dorrarix.start(activity, "dx-app-1");
		UserDemographics.set("dg", "f");
		UserDemographics.set("dci", "Lyon");
		AdView320x50 banner = new AdView320x50(activity);
		AdView3 web = loadBanner(banner);
		assertEquals("[ready 320x50]", events.toString());
		assertEquals(web, banner.getChildAt(0));
		String url = adRequest();
		assertTrue(url, url.contains("&i=dx-app-1&s=320x50") && url.contains("&k=puzzle") && url.contains("&g=f")
				&& url.contains("&ci=Lyon") && url.contains("&o=0"));
		assertTrue(DebugLogger.getInstance().logs.get("320x50").toString().contains("request_url=" + server.url() + url.substring(1)));
		banner.getAd();
		waitFor(() -> server.requests.get(server.requests.size() - 1).contains("&o=1"));

		// the server's config per format went through allocation
		waitFor(() -> AdRequestInfo.isFormatEnabled("320x50"));
		assertFalse(AdRequestInfo.isFormatEnabled("300x250"));
		AdNetworkRegistry registry = AdRequestInfo.formats.get("320x50");
		assertEquals("0", registry.sortedNetworks.get(0).get("alloc"));
		assertEquals("2", registry.sortedNetworks.get(1).get("priority"));
	}

	@Test
	public void unknownAppGetsErrorCode() throws Exception {
		Dorrarix.start(activity, "no-such-app");
		AdView300x250 banner = new AdView300x250(activity);
		banner.setCallback(callback(null));
		banner.getAd();
		waitFor(() -> !events.isEmpty());
		assertEquals("[error 404]", events.toString());
	}

	private Intent follow(AdView3 web, String url, boolean overridden) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertEquals(overridden, client.shouldOverrideUrlLoading(web, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void linkRules() throws Exception {
		Dorrarix.start(activity, "dx-app-1");
		AdView3 web = loadBanner(new AdView320x50(activity));
		events.clear();
		// the first link counts as the click
		assertEquals(Uri.parse("tel:5550100"), follow(web, "tel:5550100", true).getData());
		assertEquals("[click]", events.toString());
		assertTrue(AdView2.lastClicks.containsKey("320x50"));
		assertEquals("mailto", follow(web, "mailto:a@b.test", true).getData().getScheme());
		Intent sms = follow(web, "sms:5550100?body=See%20you", true);
		assertEquals(Uri.parse("sms:5550100"), sms.getData());
		assertEquals("See you", sms.getStringExtra("sms_body"));
		assertEquals("market", follow(web, "market://details?id=com.example.game", true).getData().getScheme());
		Intent browser = follow(web, "https://127.0.0.1/offer", true);
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(null, follow(web, "https://127.0.0.1/offer?shouldOpenInNewWindow=no", true));
		assertEquals("https://127.0.0.1/offer?shouldOpenInNewWindow=no", shadowOf(web).getLastLoadedUrl());
		assertEquals(null, follow(web, "mobclix://reward%20me", true));
		assertEquals("[click, message reward me]", events.toString());

		// click rate: another 320x50 may not be clicked again so soon
		AdView3 second = loadBanner(new AdView320x50(activity));
		assertEquals(null, follow(second, "tel:5550100", true));
		assertFalse(second.clicked);
		// click required: the 300x250 ad's links are not taken before a click
		AdView3 mraid = loadBanner(new AdView300x250(activity));
		assertEquals(null, follow(mraid, "tel:5550100", true));
		assertFalse(mraid.clicked);
	}

	@Test
	public void mraidScriptIsServed() throws Exception {
		Dorrarix.start(activity, "dx-app-1");
		AdView3 web = loadBanner(new AdView300x250(activity));
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client instanceof MraidWebViewClient);
		WebResourceResponse script = client.shouldInterceptRequest(web, server.url() + "mraid.js");
		assertEquals(web.getScript(), new Scanner(script.getData(), "UTF-8").useDelimiter("\\A").next());
		assertEquals(null, client.shouldInterceptRequest(web, server.url() + "banner_320x50.png"));
	}

	@Test
	public void fullScreenLoadsShowsAndDismisses() throws Exception {
		Dorrarix.start(activity, "dx-app-1");
		final AdTracker tracker = new AdTracker(activity);
		tracker.setListener(new AdTrackerListener() {
			public void onLoaded() { events.add("loaded"); }
			public void onErrorCode(int code) { events.add("error " + code); }
			public void onShown() { events.add("shown"); }
			public void onDismissed() { events.add("dismissed"); }
			public String getKeyword() { return "arcade"; }
		});
		new Thread(tracker.new RequestTask()).start();
		waitFor(() -> tracker.adView != null);
		assertTrue(adRequest().contains("&s=fullscreen") && adRequest().contains("&k=arcade"));
		tracker.show();
		finishPage(tracker.adView);
		assertEquals("[loaded, shown]", events.toString());
		assertTrue(AdTracker.showing);
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[loaded, shown, dismissed]", events.toString());
		assertFalse(AdTracker.showing);
	}

	@Test
	public void browserFillsImageViews() throws Exception {
		String base = server.url();
		Intent intent = new Intent(activity, DorrarixBrowserActivity.class)
				.putExtra("image", base + "logo.png")
				.putExtra("scaled_image", base + "logo.png")
				.putExtra("images", new String[] {base + "logo.png", base + "missing.png", base + "banner_320x50.png"})
				.putExtra("trackers", new String[] {base + "open"});
		final DorrarixBrowserActivity browser = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent).setup().get();
		waitFor(() -> browser.row.getChildCount() > 0);
		assertEquals(2, browser.row.getChildCount());
		assertNotNull(((BitmapDrawable)browser.holder.imageView.getDrawable()).getBitmap());
		assertEquals(browser.dp(8), browser.holder.scaledImageView.getLayoutParams().width);
		assertTrue(server.requests.contains("/open"));
	}
}
