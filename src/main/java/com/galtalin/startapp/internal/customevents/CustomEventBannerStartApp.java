/*
 * Bridges the StartApp SDK banner to the host's CustomEventBanner contract. loadBanner reads the
 * app ID from serverParams and the pixel size from localExtras, initialises the SDK, builds a
 * Banner of that size and forwards its receive, fail and click callbacks to the stored listener,
 * tagging each with the class's simple name. onInvalidate hides and releases the banner. A failed
 * load has already cleared the banner, so a later onInvalidate does nothing.
 */
package com.galtalin.startapp.internal.customevents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.CustomEventBanner;
import com.galtalin.base.ads.internal.utils.ProguardTarget;

import java.util.Map;

/**
 * Banner adapter. It initialises StartApp with the app ID from serverParams and sizes the view from
 * localExtras.
 */
public class CustomEventBannerStartApp extends CustomEventBanner {

    /**
     * Serves as both the log tag and the adapter name passed to every listener callback.
     */
    private final String tag = CustomEventBannerStartApp.class.getSimpleName();
    private Banner banner;
    private final String appIdKey = "aNAppId";
    private Map<String, Object> localExtras;
    private Map<String, String> serverParams;
    private CustomEventBannerListener listener;
    private String appId;
    private int width;
    private int height;

    @Override
    @ProguardTarget
    public void loadBanner(final Context context,
                           final CustomEventBannerListener customEventBannerListener,
                           final Map<String, Object> localExtras,
                           Map<String, String> serverParams,
                           XmAdSettings settings) {

        listener = customEventBannerListener;
        this.localExtras = localExtras;
        this.serverParams = serverParams;

        // Only the presence of the key is tested, so a key with an empty value still goes on to
        // StartAppSDK.init.
        if (this.serverParams.containsKey(appIdKey)) {

            appId = this.serverParams.get(appIdKey);
            // Both extras must exist and hold integer text: an Integer 320 becomes "320" and then
            // 320, while a missing key or a non-numeric value throws out of loadBanner uncaught.
            width = Integer.parseInt(this.localExtras.get("ad_width").toString());
            height = Integer.parseInt(this.localExtras.get("ad_height").toString());

            // The cast means context must be an Activity, or a ClassCastException is thrown.
            StartAppSDK.init((Activity) context, appId, false);
            StartAppAd.disableSplash();

            banner = new Banner(context);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            banner.setLayoutParams(layoutParams);
            banner.setBannerListener(new BannerListener() {
                @Override
                public final void onReceiveAd(View view) {
                    Log.d(tag, "StartApp banner ad loaded successfully.");
                    if (listener != null)
                        listener.onBannerLoaded(tag, view);
                }

                @Override
                public final void onFailedToReceiveAd(View view) {
                    Log.e(tag, "StartApp banner ad failed to load.");
                    // Clearing the field makes onInvalidate skip hideBanner for a banner that
                    // never loaded.
                    banner = null;
                    if (listener != null)
                        listener.onBannerFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);
                }

                @Override
                public final void onClick(View view) {
                    Log.d(tag, "StartApp banner ad clicked.");
                    if (listener != null)
                        listener.onBannerClicked(tag);
                }
            });

            // The listener is attached first, so no load result can arrive before it is in place.
            banner.showBanner();
        } else {
            // A missing app ID is reported with the same no-fill code as an SDK failure.
            Log.e(tag, "StartApp Ad Failed. Invalid Extra");
            listener.onBannerFailedToLoad(tag, XmErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onInvalidate() {
        if (banner != null) {
            banner.hideBanner();
            banner = null;
        }
    }
}
