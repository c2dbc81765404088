/*
 * Runs one banner slot, from the server reply to the view on screen. A server response or error
 * arrives in onServerResponse or onServerError. A non-empty network list is handed to a banner
 * adapter that is created and started by reflection, and the adapter then reports back through the
 * BannerAdapterListener methods. Those callbacks clear loading and post listener calls to the main
 * thread. onBannerShown places the network's view in adView at the adSize dimensions,
 * onExtrasReady sends a new request through the same requester, and destroy releases everything.
 */
package com.galtalin.base.ads.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.XmAdView;
import com.galtalin.base.ads.XmBannerAdListener;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.banner.BannerAdapter;
import com.galtalin.base.ads.internal.banner.BannerEvents;
import com.galtalin.base.ads.internal.server.request.AdServerRequester;
import com.galtalin.base.ads.internal.server.request.DefaultRequestExecutor;
import com.galtalin.base.ads.internal.sdkinfo.AdRequestData;
import com.galtalin.base.ads.internal.sdkinfo.AdServerConfig;
import com.galtalin.base.ads.internal.server.request.AdServerRequest;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdServerResponse;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.ConfigUtils;
import com.galtalin.base.ads.internal.utils.DisplayUtils;
import com.galtalin.base.ads.internal.utils.ProguardTarget;
import com.galtalin.base.ads.internal.utils.Reflection;
import com.galtalin.base.ads.internal.utils.WatermarkOverlay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InternalBannerAd extends BaseAdManager implements AdServerRequester.AdServerResponseListener, BannerAdapter.BannerAdapterListener {

    /**
     * Shared by every instance and used whenever adSize lacks a positive width and height, so the
     * banner view is centered at its own measured size.
     */
    private static final FrameLayout.LayoutParams defaultLayoutParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    public AdServerRequester serverRequester;

    public Context context;

    public XmAdView adView;

    private Handler mainHandler;

    /**
     * Cleared by every adapter callback except onBannerShown; nothing in this class sets it to
     * true.
     */
    public boolean loading;

    /**
     * Held as Object because the adapter is reached only by reflection; every call on it goes
     * through Reflection.MethodBuilder by method name.
     */
    protected Object adapter;
    /**
     * Fully qualified name of the factory whose static create method builds the adapter;
     * loadCustomEventAdapter proceeds only if a class with this name is found at run time.
     */
    private final String adapterClassName = "com.galtalin.base.ads.internal.banner.BannerAdapterFactory";

    private AdServerRequest pendingRequest;

    public LoadTimeTracker eventTracker;

    public XmBannerAdListener listener;

    public AdRequestData requestData;

    public XmAdSettings adSettings;

    /**
     * Holds whatever the caller assigns until a server response carries a size, which replaces it;
     * both loadCustomEventAdapter and onBannerShown read it.
     */
    public XmAdSize adSize;

    public static boolean isConfigValid(AdServerConfig config) {
        return (config != null && config.packageId != null && config.appContext != null);
    }


    public InternalBannerAd(Context context, XmAdView adView) {
        super(context);

        this.context = context;
        this.adView = adView;
        // Bound to the main looper, so every Runnable posted from a callback runs on the UI thread
        // whichever thread the adapter calls from.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.serverRequester = new AdServerRequester(new DefaultRequestExecutor());
    }

    @Override
    public final void onServerResponse(AdServerResponse response) {

        // eventTracker is dereferenced unconditionally, so it must be assigned before any server
        // callback arrives.
        eventTracker.mark("GaltaLin Server Response + Response parse Time (Success)");
        if (response == null) {
            onBannerFailed("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
        } else {

            if (response.serverConfig != null && response.serverConfig.adSize != null) {
                adSize = response.serverConfig.adSize;
            }

            List<AdNetworkData> adQueue = response.getAdNetworks();

            // A null list and an empty list are both reported as SERVER_NO_DATA, the same as a
            // null response.
            if (adQueue == null || adQueue.size() == 0) {
                onBannerFailed("GaltaLin server responds with no data.", XmErrorCode.SERVER_NO_DATA);
            } else {
                loadCustomEventAdapter(adQueue, response.adConfig);
            }
        }
    }

    @Override
    public final void onServerError(XmErrorCode errorCode) {
        eventTracker.mark("GaltaLin Server Response + Response parse Time (Failed)");
        onBannerFailed("GaltaLin Server Response Failed - " + errorCode.toString(), errorCode);
    }

    @ProguardTarget
    public final void loadCustomEventAdapter(final List<AdNetworkData> adQueue, final AdConfig adConfig) {
        // The previous adapter's invalidate runs before its reference is overwritten by the new
        // one.
        if (adapter != null) {
            invalidateAdapter();
        }

        // The banner module is optional, so its adapter is created through reflection.
        if (Reflection.classFound(adapterClassName)) {
            try {
                Class<?> clazz = Class.forName(adapterClassName);
                // The target is null because create is static; parameters are appended in the
                // order Context, List, AdConfig, Map, XmAdSettings, listener, which must match the
                // factory's signature.
                Reflection.MethodBuilder builder = new Reflection.MethodBuilder(null, "create");
                builder.isStatic = true;
                builder.targetClass = clazz;
                Reflection.MethodBuilder createCall = builder.addParam(Context.class, context)
                        .addParam(List.class, adQueue)
                        .addParam(AdConfig.class, adConfig);

                Map<String, Object> localExtras = new HashMap<>();
                // Only the BANNER format gets size extras, and adSize must be non-null here; a
                // 320x50 size yields ad_width 320 and ad_height 50.
                if (adView.getAdFormat().equals(AdFormat.BANNER)) {
                    localExtras.put("ad_width", adSize.getWidth());
                    localExtras.put("ad_height", adSize.getHeight());
                }
                adapter = createCall.addParam(Map.class, localExtras).addParam(XmAdSettings.class, adSettings).addParam(BannerAdapter.BannerAdapterListener.class, this).execute();

                eventTracker.mark("Custom Event Banner Adapter Creation Time");

                Reflection.MethodBuilder loadCall = new Reflection.MethodBuilder(adapter, "loadBanner");
                loadCall.accessible = true;
                loadCall.execute();
            } catch (Exception e) {
                // A failure to create or start the adapter ends the load.
                AdLogger.error("Error loading custom event", e);
                // Any reflection or start-up exception becomes an UNSPECIFIED failure, which
                // clears loading and informs the listener.
                onBannerFailed("Error loading custom event", XmErrorCode.UNSPECIFIED);
            }

        } else {

            // In this branch nothing is reported to the listener and loading keeps its value.
            AdLogger.warn("Could not load custom event -- missing banner module");

        }
    }

    private void invalidateAdapter() {

        if (adapter != null) {

            try {

                Reflection.MethodBuilder invalidateCall = new Reflection.MethodBuilder(adapter, "invalidate");
                invalidateCall.accessible = true;
                invalidateCall.execute();

            } catch (Exception e) {

                AdLogger.error("Error invalidating adapter", e);

            }

        }

    }

    public static XmAdSettings createDefaultSettings() {
        XmAdSettings settings = new XmAdSettings();
        settings.setTesting(false);
        return settings;
    }

    @Override
    public final void onBannerLoaded(final String adId) {
        eventTracker.mark("Third party Banner view load time ( ad load success )");
        loading = false;

        // After destroy sets adView to null, adapter callbacks still arrive but no listener call
        // is made.
        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerLoaded(adId);
                    }
                });
            }

            eventTracker.mark("Third party Banner view add to GaltaLin Banner view time.");
            // Timing is reported only here, after a successful load; a failed load marks the
            // tracker but never reports.
            eventTracker.report(AdFormat.BANNER);
        }

    }

    @Override
    public final void onBannerFailed(final String adId, final XmErrorCode galtaLinErrorCode) {
        // Also reached from onServerResponse, onServerError and loadCustomEventAdapter, so
        // server-side and adapter-side failures reach the listener through one path.
        eventTracker.mark("Third party Banner view load time ( ad failed to load )");
        loading = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerFailedToLoad(adId, galtaLinErrorCode);
                    }
                });
            }
        }
    }

    @Override
    public final void onBannerExpanded(final String adId) {
        // Expand, collapse, click and leave-application callbacks all clear loading and forward
        // only the adId to the matching listener method.
        loading = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerExpanded(adId);
                    }
                });
            }
        }

    }

    @Override
    public final void onBannerCollapsed(final String adId) {
        loading = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerCollapsed(adId);
                    }
                });
            }
        }
    }

    @Override
    public final void onBannerClicked(final String adId) {
        loading = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBannerClicked(adId);
                    }
                });
            }
        }
    }

    @Override
    public final void onLeaveApplication(final String adId) {
        loading = false;

        if (adView != null) {
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLeaveApplication(adId);
                    }
                });
            }
        }
    }

    @Override
    public final void onBannerShown(final View bannerView, final String color, final BannerEvents tracker) {
        // All view work happens inside the posted Runnable, so adView is checked on the main
        // thread when the Runnable runs rather than when the adapter calls.
        mainHandler.post(new Runnable() {
            public void run() {
                if (adView != null) {
                    adView.removeAllViews();

                    final Integer width = adSize.getWidth();
                    final Integer height = adSize.getHeight();

                    FrameLayout.LayoutParams layoutparams;
                    // A size is used only when both dimensions exist and are above zero: 300x250
                    // is converted from dp to pixels by DisplayUtils.dpToPx, while 0x50 or a null
                    // height falls back to defaultLayoutParams.
                    if (width != null && height != null && width > 0 && height > 0) {
                        int pxWidth = DisplayUtils.dpToPx(width, context);
                        int pxHeight = DisplayUtils.dpToPx(height, context);
                        layoutparams = new FrameLayout.LayoutParams(pxWidth, pxHeight);
                    } else {
                        layoutparams = defaultLayoutParams;
                    }

                    adView.setAdContentView(bannerView, layoutparams, tracker);

                    AdLogger.debug("Banner - overlayAdWithWaterMark" + color);
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse; the catch only logs it, and the banner is already attached.
                    try {
                        WatermarkOverlay marker = new WatermarkOverlay();
                        marker.addWatermark(context, adView, Color.parseColor(color));
                    } catch (Exception e) {
                        AdLogger.warn("Banner - overlayAdWithWaterMark exception :: " + e.getMessage());
                    }

                }
            }
        });
    }


    @Override
    public final void onExtrasReady(final int height, final String adunit, final Map<String, String> extras) {
        // The config is used without a null check, so ConfigUtils must return one here;
        // isConfigValid names the fields this request relies on.
        final AdServerConfig config = ConfigUtils.getServerConfig(context);
        final String appContext = config.appContext;
        final String packageId = config.packageId;

        // The format is fixed to BANNER and the height is passed through; the request is run
        // directly on the requester's executor.
        pendingRequest = new AdServerRequest(
                appContext,
                packageId,
                AdFormat.BANNER.mValue,
                height,
                adunit,
                extras);

        serverRequester.executor.execute(pendingRequest);
    }

    /**
     * The requester is cancelled before the view is emptied and the adapter invalidated. Each
     * field is then nulled, so a second call skips every branch.
     */
    public final void destroy() {

        if (serverRequester != null) {

            serverRequester.cancel();
            serverRequester = null;

        }
        if (adView != null) {

            adView.removeAllViews();
            adView = null;

        }
        if (adapter != null) {

            invalidateAdapter();
            adapter = null;

        }

    }

}
