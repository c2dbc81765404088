package com.meltetro.snakesmash.example;

import static com.galtalin.base.ads.StandInTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galtalin.base.ads.internal.utils.ConfigUtils;
import com.galtalin.unitybridge.XmuVideo;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.adserver.AdServer;

/**
 * XmuVideo driven as the engine's scripts drive it (create, loadAd, isLoaded, show,
 * destroy); the engine stand-in prints each message it receives. The video comes from the ad
 * server stand-in's waterfall (StartApp), and the player watches it to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeExample {
	@Test
	public void engineScriptsDriveAVideo() throws Exception {
		AdServer server = AdServer.start(new File("src/example/data/adunits.json"));
		System.setProperty(ConfigUtils.SERVER_URL_PROPERTY, server.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		XmuVideo video = new XmuVideo(activity, null);
		video.create();
		video.loadAd(null);
		waitFor(video::isLoaded);
		System.out.println("[engine] isLoaded: " + video.isLoaded());
		video.show();
		shadowOf(Looper.getMainLooper()).idle();
		StartAppAd.last.complete();
		StartAppAd.last.close();
		shadowOf(Looper.getMainLooper()).idle();
		video.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[engine] received " + UnityPlayer.messages.size() + " messages");
		server.stop();
	}
}
