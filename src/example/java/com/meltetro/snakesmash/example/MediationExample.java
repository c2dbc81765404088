package com.meltetro.snakesmash.example;

import static com.galtalin.base.ads.StandInTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.adcolony.sdk.AdColonyInterstitial;
import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmAdView;
import com.galtalin.base.ads.XmBannerAdListener;
import com.galtalin.base.ads.XmInterstitial;
import com.galtalin.base.ads.XmInterstitialAdListener;
import com.galtalin.base.ads.XmRewardItem;
import com.galtalin.base.ads.XmRewardedVideoAd;
import com.galtalin.base.ads.XmRewardedVideoAdListener;
import com.galtalin.base.ads.XmVideoAd;
import com.galtalin.base.ads.XmVideoAdListener;
import com.galtalin.base.ads.internal.utils.ConfigUtils;
import com.inmobi.ads.InMobiInterstitial;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.adserver.AdServer;

/**
 * The mediation SDK from an activity, against the ad server stand-in and the network
 * SDK stand-ins: a StartApp banner, an InMobi interstitial, a StartApp video and an AdColony
 * rewarded video, each listener event printed. Robolectric is the Android host; the player's
 * part (clicks, closing an ad) is played through the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {
	/**
	 * Entries read "<format> <method>", for example "banner onBannerLoaded". The format prefix
	 * keeps the same method name apart across the four ads.
	 */
	private final List<String> events = new ArrayList<String>();

	/** A listener that prints each event with its arguments. */
	private <T> T printing(final String format, Class<T> type) {
		// One handler implements every method of the listener interface. It returns null, which
		// fits only listeners whose methods return void.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			String event = format + " " + method.getName();
			events.add(event);
			System.out.println("[mediation] " + event + (args == null ? "" : " " + Arrays.toString(args)));
			// A reward is recognised only as the last argument. The event is recorded and printed
			// before the reward line.
			if (args != null && args[args.length - 1] instanceof XmRewardItem) {
				XmRewardItem reward = (XmRewardItem) args[args.length - 1];
				System.out.println("[mediation] reward: " + reward.getAmount() + " " + reward.getType());
			}
			return null;
		}));
	}

	/**
	 * Runs every task queued on the main looper, so callbacks posted by show, click or close
	 * arrive before the next step.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fourFormatsThroughTheWaterfall() throws Exception {
		AdServer server = AdServer.start(new File("src/example/data/adunits.json"));
		// The property is set before any ad object is created.
		System.setProperty(ConfigUtils.SERVER_URL_PROPERTY, server.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		XmAdView banner = new XmAdView(activity, new XmAdSize(320, 50));
		// The banner is attached to the activity before it loads.
		activity.setContentView(banner);
		banner.setBannerAdListener(printing("banner", XmBannerAdListener.class));
		banner.loadAd(null);
		waitFor(() -> events.contains("banner onBannerLoaded"));

		XmInterstitial interstitial = new XmInterstitial(activity);
		interstitial.setInterstitialAdListener(printing("interstitial", XmInterstitialAdListener.class));
		interstitial.load(null);
		// show() is reached only once the interstitial reports ready.
		waitFor(interstitial::isReady);
		interstitial.show();
		waitFor(() -> events.contains("interstitial onInterstitialShown"));
		InMobiInterstitial.last.click();
		idle();
		InMobiInterstitial.last.close();
		idle();

		XmVideoAd video = new XmVideoAd(activity);
		video.setVideoAdListener(printing("video", XmVideoAdListener.class));
		video.load(null);
		waitFor(video::isReady);
		video.show();
		idle();
		// complete() comes before close(), as when the player watches the video to its end.
		StartAppAd.last.complete();
		StartAppAd.last.close();
		idle();

		XmRewardedVideoAd rewarded = new XmRewardedVideoAd(activity);
		rewarded.setRewardedVideoAdListener(printing("rewarded video", XmRewardedVideoAdListener.class));
		rewarded.load(null);
		waitFor(rewarded::isReady);
		rewarded.show();
		idle();
		AdColonyInterstitial.last.complete("life", 1);
		AdColonyInterstitial.last.close();
		idle();

		Thread.sleep(500); // the last trackers are sent on worker threads
		for (String request : server.requests) {
			System.out.println("[ad server] " + request);
		}
		server.stop();
	}
}
