/*
 * Tests the Dorrarix SDK's banners, link handling, interstitials and browser activity, both called
 * directly and reached through the mediation waterfall. Each test starts its own network server
 * from the stubs data and publishes its URL in the "dorrarix.server" property. serve writes a
 * one-unit mediation config to a temp file and starts the mediation server on it. network.requests
 * keeps each path the network server receives, which the tests filter to check query parameters.
 * Listener callbacks are collected in events and checked in order.
 */
package com.dorrarix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.galtalin.base.ads.StandInTest;
import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmAdView;
import com.galtalin.base.ads.XmBannerAdListener;
import com.galtalin.base.ads.XmInterstitial;
import com.galtalin.base.ads.XmInterstitialAdListener;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.networkserver.NetworkServer;

/**
 * The network SDK on its own and as the mediation waterfall's Dorrarix network, against both
 * stand-in servers; PageLoadingWebView finishes each creative's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class DorrarixSdkTest extends StandInTest {
	private NetworkServer network;
	private File units;

	@Before
	public void startNetwork() throws Exception {
		// One server per test, stopped in stopNetwork, so requests recorded in one test never show
		// up in another.
		network = NetworkServer.start(new File("stubs/standin/networkserver/data"));
		System.setProperty("dorrarix.server", network.url());
		units = File.createTempFile("units", ".json");
		// lastClicks is static and outlives a test; clearing it keeps clicks from an earlier test
		// out of the click-rate check.
		BannerAdView.lastClicks.clear();
	}

	@After
	public void stopNetwork() {
		network.stop();
		units.delete();
	}

	/** The mediation server's data: one unit of format with these networks. */
	private void serve(String format, int width, int height, String... networks) throws Exception {
		// Gives e.g. {"format":"banner","size":{"width":320,"height":50},"networks":[...]}, with
		// the network objects joined by commas, so several arguments form a waterfall in argument
		// order.
		String unit = "{\"format\":\"" + format + "\",\"size\":{\"width\":" + width + ",\"height\":" + height
				+ "},\"networks\":[" + String.join(",", networks) + "]}";
		// A second call rewrites the same file and calls startServer again, as
		// bannersThroughTheWaterfall does for its 300x250 unit.
		Files.write(units.toPath(), ("{\"apps\":[\"com.meltetro.snakesmash\"],\"units\":[" + unit + "]}").getBytes("UTF-8"));
		startServer(units);
	}

	private static String dorrarix(String appId) {
		// A waterfall entry with network id 31 whose app id travels as the aNAppId param; the ad
		// requests below must then carry it as the i query parameter.
		return "{\"networkId\":31,\"instanceId\":1,\"networkName\":\"dorrarix\",\"placementId\":\"dx\",\"params\":[{\"key\":\"aNAppId\",\"value\":\"" + appId + "\"}]}";
	}

	private XmAdView mediatedBanner(XmAdSettings settings) throws Exception {
		XmAdView view = new XmAdView(activity, new XmAdSize(320, 50));
		view.setBannerAdListener(recorder(XmBannerAdListener.class));
		view.loadAd(settings);
		// Loading is asynchronous, so the test waits until the view holds the winning network's ad
		// view as its first child.
		waitFor(() -> view.getChildCount() > 0);
		return view;
	}

	private String adRequest(int index) {
		// Keeps only requests to the /ad path, so tracker and image fetches the server also
		// records don't shift the index.
		return network.requests.stream().filter(r -> r.startsWith("/ad?")).toArray(String[]::new)[index];
	}

	@Test
	public void bannersThroughTheWaterfall() throws Exception {
		serve("banner", 320, 50, dorrarix("dx-app-1"));
		// These demographics and the "puzzle" keywords targeting must reach the request as g, ci
		// and k, and the first request carries o=0.
		UserDemographics.set("dg", "f");
		UserDemographics.set("dci", "Lyon");
		XmAdSettings settings = new XmAdSettings();
		settings.setTargetingParams(new JSONObject().put("keywords", "puzzle"));
		BannerAdView banner = (BannerAdView)mediatedBanner(settings).getChildAt(0);
		assertTrue(banner instanceof AdView320x50);
		String url = adRequest(0);
		assertTrue(url, url.contains("&i=dx-app-1&s=320x50") && url.contains("&k=puzzle") && url.contains("&g=f")
				&& url.contains("&ci=Lyon") && url.contains("&o=0"));
		// network.url() ends with a slash, as "mraid.js" is appended to it below, so substring(1)
		// drops the path's leading slash to rebuild the full logged URL.
		assertTrue(DebugLogger.getInstance().logs.get("320x50").toString().contains("request_url=" + network.url() + url.substring(1)));
		banner.getAd();
		// A second getAd on the same banner issues a new request, which carries o=1.
		waitFor(() -> network.requests.get(network.requests.size() - 1).contains("&o=1"));

		// the 300x250 creative is MRAID: its client serves the script
		serve("banner", 300, 250, dorrarix("dx-app-1"));
		BannerAdView big = (BannerAdView)mediatedBanner(null).getChildAt(0);
		assertTrue(big instanceof AdView300x250);
		AdWebView web = (AdWebView)big.getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client instanceof MraidWebViewClient);
		// The MRAID client answers mraid.js with the web view's own script, while for other URLs
		// it returns null, so the web view fetches them as usual.
		WebResourceResponse script = client.shouldInterceptRequest(web, network.url() + "mraid.js");
		// A Scanner delimited by \A reads the whole stream as one token.
		assertEquals(web.getScript(), new Scanner(script.getData(), "UTF-8").useDelimiter("\\A").next());
		assertEquals(null, client.shouldInterceptRequest(web, network.url() + "banner_320x50.png"));

		// the network config of each format went through allocation
		waitFor(() -> AdRequestInfo.isFormatEnabled("320x50"));
		assertFalse(AdRequestInfo.isFormatEnabled("300x250"));
		AdNetworkRegistry registry = AdRequestInfo.formats.get("320x50");
		assertEquals("0", registry.sortedNetworks.get(0).get("alloc"));
		assertEquals("2", registry.sortedNetworks.get(1).get("priority"));
	}

	@Test
	public void errorAnswerAndTheWaterfallGoesOn() throws Exception {
		// The Dorrarix entry with an unknown app id fails first, and the test custom event network
		// then fills the view.
		serve("banner", 320, 50, dorrarix("no-such-app"), "{\"networkId\":12,\"instanceId\":2,\"networkName\":\"test\","
				+ "\"customEventClassName\":\"com.galtalin.base.ads.TestCustomEvents$Banner\",\"params\":[]}");
		XmAdView view = mediatedBanner(null);
		// The view's child is not a Dorrarix banner, so the waterfall went past the first network.
		assertFalse(view.getChildAt(0) instanceof BannerAdView);
		assertTrue(adRequest(0).contains("&i=no-such-app"));
		// The Dorrarix custom event logs the network's 404 answer under its own tag.
		assertTrue(ShadowLog.getLogsForTag("CustomEventBannerDorrarix").get(0).msg.endsWith("errorCode: 404"));
	}

	private AdWebView loadBanner(BannerAdView banner) throws Exception {
		// Records each callback as a string in events; onDismiss is recorded as "click", since it
		// fires when a link counts as the ad's click.
		banner.setCallback(new AdCallback() {
			public String getTag() { return null; }
			public void onErrorCode(int code) { events.add("error " + code); }
			public void onAdReady(BannerAdView view) { events.add("ready"); }
			public void onMessage(String message) { events.add("message " + message); }
			public void onDismiss() { events.add("click"); }
		});
		banner.getAd();
		// getAd loads asynchronously; the creative's AdWebView becomes the banner's first child
		// when it arrives.
		waitFor(() -> banner.getChildCount() > 0);
		return (AdWebView)banner.getChildAt(0);
	}

	private Intent follow(AdWebView web, String url) {
		// True means the ad handled the link itself instead of letting the web view load it; the
		// method then returns the intent it started, or null when it started none.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void linkRules() throws Exception {
		// Starts the network SDK directly, with no mediation server involved.
		Dorrarix.start(activity, "dx-app-1");
		AdWebView web = loadBanner(new AdView320x50(activity));
		// the first link counts as the click
		assertEquals(Uri.parse("tel:5550100"), follow(web, "tel:5550100").getData());
		assertEquals(Arrays.asList("ready", "click"), events);
		assertEquals("mailto", follow(web, "mailto:a@b.test").getData().getScheme());
		// The body query parameter is moved into the sms_body extra and left out of the intent's
		// URI.
		Intent sms = follow(web, "sms:5550100?body=See%20you");
		assertEquals(Uri.parse("sms:5550100"), sms.getData());
		assertEquals("See you", sms.getStringExtra("sms_body"));
		assertEquals("market", follow(web, "market://details?id=com.example.game").getData().getScheme());
		// Web links open in a browsable intent, but with shouldOpenInNewWindow=no no activity
		// starts and the page loads in the ad's own web view.
		assertTrue(follow(web, "https://127.0.0.1/offer").hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(null, follow(web, "https://127.0.0.1/offer?shouldOpenInNewWindow=no"));
		assertEquals("https://127.0.0.1/offer?shouldOpenInNewWindow=no", shadowOf(web).getLastLoadedUrl());
		// A mobclix link starts no activity; its decoded text reaches onMessage as "reward me".
		assertEquals(null, follow(web, "mobclix://reward%20me"));
		assertEquals(Arrays.asList("ready", "click", "message reward me"), events);

		// click rate: another 320x50 may not be clicked again so soon
		AdWebView second = loadBanner(new AdView320x50(activity));
		// A second 320x50 right after a click: the link is handled but starts no intent, and the
		// view stays unclicked.
		assertEquals(null, follow(second, "tel:5550100"));
		assertFalse(second.clicked);
		// click required: the 300x250 ad's links are not taken before a click
		AdWebView mraid = loadBanner(new AdView300x250(activity));
		// The 300x250 ad follows no link until the user has clicked it, so this link starts
		// nothing either.
		assertEquals(null, follow(mraid, "tel:5550100"));
		assertFalse(mraid.clicked);
	}

	@Test
	public void interstitialThroughTheWaterfall() throws Exception {
		// An interstitial unit with size 0x0; its ad request must carry s=fullscreen.
		serve("interstitial", 0, 0, dorrarix("dx-app-1"));
		XmInterstitial ad = new XmInterstitial(activity);
		ad.setInterstitialAdListener(recorder(XmInterstitialAdListener.class));
		ad.load(null);
		waitFor(() -> ad.isReady());
		assertTrue(adRequest(0).contains("&s=fullscreen"));
		assertTrue(ad.show());
		waitFor(() -> events.contains("onInterstitialShown"));
		// AdTracker.showing is true while the interstitial's dialog is up and false again after
		// Back dismisses it.
		assertTrue(AdTracker.showing);
		ShadowDialog.getLatestDialog().onBackPressed();
		waitFor(() -> events.contains("onInterstitialDismissed"));
		assertFalse(AdTracker.showing);
		assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialDismissed"), events);
		// the creative's own close dismisses it as Back does
		ad.load(null);
		waitFor(() -> ad.isReady());
		assertTrue(ad.show());
		waitFor(() -> events.size() == 5);
		// The creative's web view is the first child of the dialog's content frame.
		AdWebView web = (AdWebView)((ViewGroup)ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// a custom-scheme link in a full-screen ad (no banner callbacks) is taken, not loaded
		assertEquals(null, follow(web, "mobclix://reward%20me"));
		// Following CLOSE_URL dismisses the interstitial, which adds the sixth event.
		follow(web, AdWebView.CLOSE_URL);
		waitFor(() -> events.size() == 6);
		assertEquals("onInterstitialDismissed", events.get(5));
	}

	@Test
	public void browserFillsImageViews() throws Exception {
		String base = network.url();
		// Opens the browser activity with a main image, a scaled image, three row images and one
		// tracker URL.
		Intent intent = new Intent(activity, DorrarixBrowserActivity.class)
				.putExtra("image", base + "logo.png")
				.putExtra("scaled_image", base + "logo.png")
				.putExtra("images", new String[] {base + "logo.png", base + "missing.png", base + "banner_320x50.png"})
				.putExtra("trackers", new String[] {base + "open"});
		DorrarixBrowserActivity browser = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent).setup().get();
		waitFor(() -> browser.row.getChildCount() > 0);
		// Two of the three row images load; missing.png adds no view to the row.
		assertEquals(2, browser.row.getChildCount());
		assertNotNull(((BitmapDrawable)browser.holder.imageView.getDrawable()).getBitmap());
		// The scaled image is laid out 8 dp wide.
		assertEquals(browser.dp(8), browser.holder.scaledImageView.getLayoutParams().width);
		// Opening the browser requests its tracker URL from the network server.
		assertTrue(network.requests.contains("/open"));
	}
}
