package com.galtalin.startapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galtalin.base.ads.StandInTest;
import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmAdView;
import com.galtalin.base.ads.XmBannerAdListener;
import com.galtalin.base.ads.XmInterstitial;
import com.galtalin.base.ads.XmInterstitialAdListener;
import com.galtalin.base.ads.XmRewardedVideoAd;
import com.galtalin.base.ads.XmRewardedVideoAdListener;
import com.galtalin.base.ads.XmVideoAd;
import com.galtalin.base.ads.XmVideoAdListener;
import com.galtalin.base.ads.adsettings.XmAdSettings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

/** Serves an ad unit whose waterfall is the given networks and loads it through the format's public ad class. */
public abstract class NetworkCases extends StandInTest {

    /** A network of the given type, with params as key, value, key, value... */
    protected static JSONObject network(String type, String... params) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < params.length; i += 2) {
            list.put(new JSONObject().put("key", params[i]).put("value", params[i + 1]));
        }
        return new JSONObject().put("networkName", type).put("params", list);
    }

    /** Has the ad server stand-in serve a unit of format ("banner", "interstitial", "video", "rewarded_video") with the networks as its waterfall. */
    protected void serve(String format, JSONObject... networks) throws Exception {
        JSONObject unit = new JSONObject().put("format", format).put("networks", new JSONArray(networks))
                .put("size", new JSONObject().put("width", 320).put("height", 50));
        File data = File.createTempFile("adunits", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), new JSONObject().put("apps", new JSONArray().put(activity.getPackageName()))
                .put("init", new JSONObject()).put("units", new JSONArray().put(unit)).toString().getBytes("UTF-8"));
        startServer(data);
    }

    /** Loads an ad of format through its public class and waits for its first event. */
    protected Object load(String format, XmAdSettings settings, JSONObject... networks) throws Exception {
        serve(format, networks);
        events.clear();
        eventArgs.clear();
        Object ad;
        if (format.equals("banner")) {
            XmAdView view = new XmAdView(activity, new XmAdSize(320, 50));
            view.setBannerAdListener(recorder(XmBannerAdListener.class));
            activity.setContentView(view);
            view.loadAd(settings);
            ad = view;
        } else if (format.equals("interstitial")) {
            XmInterstitial interstitial = new XmInterstitial(activity);
            interstitial.setInterstitialAdListener(recorder(XmInterstitialAdListener.class));
            interstitial.load(settings);
            ad = interstitial;
        } else if (format.equals("video")) {
            XmVideoAd video = new XmVideoAd(activity);
            video.setVideoAdListener(recorder(XmVideoAdListener.class));
            video.load(settings);
            ad = video;
        } else {
            XmRewardedVideoAd video = new XmRewardedVideoAd(activity);
            video.setRewardedVideoAdListener(recorder(XmRewardedVideoAdListener.class));
            video.load(settings);
            ad = video;
        }
        waitFor(() -> !events.isEmpty());
        return ad;
    }

    /** Shows a loaded full-screen ad through its public show(). */
    protected static boolean show(Object ad) throws Exception {
        return (Boolean) ad.getClass().getMethod("show").invoke(ad);
    }

    /** Plays each of what a person does in an ad after the events before it have been handed on. */
    protected static void act(Runnable... actions) {
        for (Runnable action : actions) {
            shadowOf(Looper.getMainLooper()).idle();
            action.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings with age, gender, keywords and a location. */
    protected static XmAdSettings targeting() throws Exception {
        XmAdSettings settings = new XmAdSettings();
        settings.setTargetingParams(new JSONObject().put("age", "34").put("gender", "Female").put("keywords", "puzzle,snake"));
        settings.setLocation(52.5, 13.4, 20.0);
        return settings;
    }
}
