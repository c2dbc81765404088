/*
 * Loads and shows one interstitial by walking an ordered list of ad network entries.
 * loadInterstitial resolves a custom event for the entry at networkIndex. The custom event's
 * callbacks either move on to the next entry or are forwarded to InterstitialAdapterListener.
 * There is no first-load flag here, so every NETWORK_NO_FILL advances the waterfall, including one
 * raised by showInterstitial. The public state field records progress as AdState codes and is
 * written by both the public methods and the callbacks. The constructor registers an activity
 * lifecycle tracker on the Application, and invalidate unregisters it.
 */
package com.galtalin.base.ads.internal.interstitial;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;
import com.galtalin.base.ads.internal.server.response.AdNetworkParam;
import com.galtalin.base.ads.internal.adserver.tracking.HttpTransport;
import com.galtalin.base.ads.internal.adserver.tracking.TrackingRequest;
import com.galtalin.base.ads.internal.utils.ActivityLifecycleTracker;
import com.galtalin.base.ads.internal.utils.ActivityResumeCallback;
import com.galtalin.base.ads.internal.utils.AdLogger;
import com.galtalin.base.ads.internal.utils.ProguardTarget;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InterstitialAdapter implements CustomEventInterstitial.CustomEventInterstitialListener, ActivityResumeCallback {

    private final String TAG = InterstitialAdapter.class.getSimpleName();

    /**
     * Custom event for the entry being tried. It is replaced only when the factory succeeds, and
     * invalidate clears it.
     */
    private CustomEventInterstitial customEvent;

    private Context context;
    private AdConfig trackingConfig;
    private List<AdNetworkData> networkConfigs;
    /**
     * Always null for interstitials, so every custom event gets null local extras.
     */
    private Map<String, Object> localExtras;
    private Map<String, String> serverParams;
    private InterstitialAdapterListener listener;

    private boolean destroyed;

    /**
     * Stays at the last valid index once the list is used up, or at -1 for an empty list.
     */
    private int networkIndex = -1;//Set to -1 because will increase to 0
    private String networkName;

    private XmAdSettings adSettings;

    private Application application;
    private ActivityLifecycleTracker lifecycleCallbacks;

    @NonNull
    public volatile int state;

    public InterstitialAdapter(Context context, List<AdNetworkData> networkConfigs, AdConfig trackingConfig,
                               XmAdSettings adSettings, InterstitialAdapterListener listener) {
        this.context = context;
        this.networkConfigs = networkConfigs;
        this.trackingConfig = trackingConfig;
        this.localExtras = null;
        this.adSettings = adSettings;
        this.listener = listener;


        // The tracker stays registered until invalidate runs.
        this.application = (Application) context.getApplicationContext();
        this.lifecycleCallbacks = new ActivityLifecycleTracker(this);
        application.registerActivityLifecycleCallbacks( this.lifecycleCallbacks );
    }

    @ProguardTarget
    public void loadInterstitial() {
        // Each call moves to the entry after the last one tried. Calling it again after a load
        // does not restart from entry 0.
        state = AdState.LOADING;
        networkIndex++;
        AdLogger.debug(TAG + " get network = " + networkIndex);
        AdNetworkData adNetwork = null;
        if(networkIndex < networkConfigs.size()){
            adNetwork = networkConfigs.get(networkIndex);
            if(adNetwork == null){
                AdLogger.warn(TAG + " : ad network is null");
            }
        } else {
            // The index is stepped back so tracking can still read the last entry tried. The
            // NO_FILL below then ends the waterfall.
            AdLogger.warn(TAG + " priority counter (" + networkIndex + ") is greater than network size (" + networkConfigs.size() + ")");
            networkIndex--;
        }

        if(adNetwork == null) {
            AdLogger.warn(" No Ad network data found.");
            // A null entry is reported as NO_FILL, so it ends the waterfall instead of skipping
            // ahead.
            onInterstitialFailedToLoad(TAG + " No Ad network data found.", XmErrorCode.NO_FILL);
        } else {
            serverParams = parseServerParams(adNetwork);
            networkName = adNetwork.networkName;
            String networkType = adNetwork.networkName;

            // A class name sent by the server wins. The switch covers the same names as the banner
            // side plus chartboost, and gives null for unity, adcolony and unknown names.
            String className = adNetwork.customEventClassName;
            if (className == null) {
                switch (networkType.toLowerCase()) {
                    case "admob":
                        className = "com.galtalin.admob.internal.customevents.CustomEventInterstitialAdmob";
                        break;
                    case "facebook":
                        className = "com.galtalin.facebook.internal.customevents.CustomEventInterstitialFacebook";
                        break;
                    case "unity":
                        className = null;
                        break;
                    case "mopub":
                        className = "com.galtalin.base.ads.internal.adnetworks.mopub.CustomEventInterstitialMopub";
                        break;
                    case "adcolony":
                        className = null;
                        break;
                    case "applovin":
                        className = "com.galtalin.applovin.internal.customevents.CustomEventInterstitialAppLovin";
                        break;
                    case "mobfox":
                        className = "com.galtalin.mobfox.internal.customevents.CustomEventInterstitialMobfox";
                        break;
                    case "inmobi":
                        className = "com.galtalin.inmobi.internal.customevents.CustomEventInterstitialInMobi";
                        break;
                    case "startapp":
                        className = "com.galtalin.startapp.internal.customevents.CustomEventInterstitialStartApp";
                        break;
                    case "tappx":
                        className = "com.galtalin.tappx.internal.customevents.CustomEventInterstitialTappx";
                        break;
                    case "smaato":
                        className = "com.galtalin.smaato.internal.customevents.CustomEventInterstitialSmaato";
                        break;
                    case "chartboost":
                        className = "com.galtalin.chartboost.internal.customevents.CustomEventInterstitialChartboost";
                        break;
                    case "dorrarix":
                        className = "com.galtalin.dorrarix.internal.customevents.CustomEventInterstitialDorrarix";
                        break;
                    default:
                        className = null;
                        break;
                }
            }
            // A missing class counts as NETWORK_NO_FILL, so the next entry is tried at once.
            if (TextUtils.isEmpty(className)) {
                AdLogger.debug("Couldn't invoke custom event because the server did not specify one.");
                onInterstitialFailedToLoad("Couldn't invoke custom event because the server did not specify one.", XmErrorCode.NETWORK_NO_FILL);
            } else {
                AdLogger.debug("Attempting to invoke custom event: " + className);
                try {
                    customEvent = InterstitialEventFactory.create(className);
                } catch (Exception e) {
                    String message = "Couldn't locate or instantiate custom event: " + className + ".";
                    AdLogger.debug(message);
                    onInterstitialFailedToLoad(message, XmErrorCode.NETWORK_NO_FILL);
                    // The failure has already moved on to the next network.
                    return;
                }

                try {
                    // If the adapter is destroyed or the factory gave null, this returns without
                    // loading or reporting.
                    if (this.destroyed || (customEvent == null)) return;
                    customEvent.loadInterstitial(this.context, this, this.localExtras, this.serverParams, this.adSettings);
                } catch (Exception e) {
                    AdLogger.debug("Loading a custom event interstitial threw an exception.", e);
                    // A load exception counts as NETWORK_NO_FILL here and moves on to the next
                    // entry.
                    onInterstitialFailedToLoad("Loading a custom event interstitial threw an exception.", XmErrorCode.NETWORK_NO_FILL);
                }
            }
        }
    }

    /**
     * Copies the entry's key/value pairs into a new map. For a repeated key the later value wins.
     */
    private static Map<String, String> parseServerParams(AdNetworkData adNetwork) {
        List<AdNetworkParam> customDataList = adNetwork.customData.params;
        Map<String, String> serverParams = new HashMap<String, String>();
        for (int i = 0; i < customDataList.size(); i++) {
            String key = customDataList.get(i).key;
            String value = customDataList.get(i).value;
            serverParams.put(key, value);
        }
        return serverParams;
    }

    /**
     * Does nothing before a custom event exists or after invalidate. A show exception goes through
     * onInterstitialFailedToLoad with NETWORK_NO_FILL, which sets FAILED and starts loading the
     * next entry rather than telling the listener.
     */
    @ProguardTarget
    public void showInterstitial() {
        if (destroyed || (customEvent == null)) return;
        try {
            state = AdState.SHOWING;
            customEvent.showInterstitial();
        } catch (Exception e) {
            AdLogger.debug("Showing a custom event interstitial threw an exception.", e);
            onInterstitialFailedToLoad("Showing a custom event interstitial threw an exception.", XmErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public final void onActivityResumed(FrameLayout frameLayout) {
        AdLogger.debug("Interstitial Adapter - onActivityResumed");
        // Forwards every resume with the current network name, which is null until an entry has
        // been read.
        if(listener != null){
            listener.onActivityResumed(frameLayout, networkName);
        }
    }

    /**
     * onInvalidate is wrapped so that an exception cannot skip the cleanup. Afterwards the
     * destroyed flag and the null listener silence the forwarding callbacks.
     */
    @ProguardTarget
    public void invalidate() {
        if (customEvent != null) {
            try {
                customEvent.onInvalidate();
            } catch (Exception e) {
                AdLogger.debug("Invalidating a custom event interstitial threw an exception", e);
            }
        }

        context = null;
        customEvent = null;
        destroyed = true;
        listener = null;

        application.unregisterActivityLifecycleCallbacks( this.lifecycleCallbacks );
        // DISMISSED is also left by a normal dismissal, so state alone does not tell the two
        // apart.
        state = AdState.DISMISSED;
    }

    /*
     * CustomEventInterstitialListener implementation
     */

    @Override
    public void onInterstitialLoaded(String networkName) {
        // State and request tracking run before the destroyed check. A load reported after
        // invalidate still sets LOADED and sends the request trackers.
        state = AdState.LOADED;
        trackNetworkRequests(false);
        if (destroyed || (listener == null)) return;
        listener.onInterstitialLoaded(networkName);
    }

    @Override
    public void onInterstitialFailedToLoad(String networkName, XmErrorCode errorCode) {
        AdLogger.debug(TAG + " : " + networkName + " : " + errorCode);
        // FAILED is recorded even after invalidate, and on the NETWORK_NO_FILL path
        // loadInterstitial sets LOADING again at once.
        state = AdState.FAILED;
        if (destroyed)
            return;

        if(errorCode == null)
            errorCode = XmErrorCode.UNSPECIFIED;

        // NETWORK_NO_FILL calls loadInterstitial on the same stack. Any other code, with null
        // treated as UNSPECIFIED, tracks every entry as failed and reports to the listener.
        if(errorCode.equals(XmErrorCode.NETWORK_NO_FILL)){
            loadInterstitial();
        } else {
            trackNetworkRequests(true);
            if (listener != null) {
                listener.onInterstitialFailed(networkName + " Interstitial ad refersh failed.", errorCode);
            }
        }
    }

    /**
     * Impression trackers go out every time this runs, before the destroyed check, each with the
     * current entry's networkId:placementId in &aNId=.
     */
    @Override
    public void onInterstitialShown(String networkName) {
        state = AdState.SHOWING;
        String networkDesc = describeNetwork(networkConfigs.get(networkIndex));
        String tmp;
        for (Iterator<String> it = trackingConfig.impressionTracking.urls.iterator(); it.hasNext(); ) {
            tmp = appendVersion(it.next().replaceAll("&aNId=", "&aNId=" + networkDesc));
            AdLogger.debug("trackImpression::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }
        if (destroyed || (listener == null)) return;
        listener.onInterstitialShown(networkName);
    }

    /**
     * Click trackers are sent on every click, even after invalidate. Only the listener call is
     * skipped then.
     */
    @Override
    public void onInterstitialClicked(String networkName) {
        String networkDesc = describeNetwork(networkConfigs.get(networkIndex));
        for (Iterator<String> it = trackingConfig.clickTracking.urls.iterator(); it.hasNext(); ) {
            String tmp = appendVersion(it.next().replaceAll("&aNId=", "&aNId=" + networkDesc));
            AdLogger.debug("trackClick::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }
        if (destroyed || (listener == null)) return;
        listener.onInterstitialClicked(networkName);
    }

    /**
     * Records DISMISSED whether or not the listener is still attached.
     */
    @Override
    public void onInterstitialDismissed(String networkName) {
        state = AdState.DISMISSED;
        if (destroyed || (listener == null)) return;
        listener.onInterstitialDismissed(networkName);
    }

    @Override
    public void onInterstitialLeaveApplication(String networkName) {
        if (destroyed || (listener == null)) return;
        listener.onLeaveApplication(networkName);
    }

    @Override
    public void onInterstitialExpiring(String networkName) {
        if (destroyed || (listener == null)) return;
        listener.onInterstitialExpiring(networkName);
    }

    /**
     * Fills &aNId= with the entry that filled and &fANIds= with the entries before it. On failure
     * aNId is empty and fANIds lists every entry. For entries 4:x and 5:y, success at 5:y gives
     * aNId=5:y and fANIds=4:x.
     */
    private void trackNetworkRequests(boolean failed) {
        // Nothing is sent before any entry is indexed, or when the indexed entry is null.
        AdNetworkData adNetwork = networkIndex < 0 ? null : networkConfigs.get(networkIndex);
        if (adNetwork == null)
            return;

        String aNId = "";
        StringBuilder fANIds = new StringBuilder();
        if (failed) {
            for (AdNetworkData nextadnetwork : networkConfigs) {
                if (!fANIds.toString().isEmpty()) fANIds.append(",");
                fANIds.append(describeNetwork(nextadnetwork));
            }
        } else {
            aNId = describeNetwork(adNetwork);
            for (AdNetworkData nextadnetwork : networkConfigs) {
                // Stops at the entry that filled, so entries that share its id still count as
                // failed.
                if (nextadnetwork == adNetwork) break;
                if (!fANIds.toString().isEmpty()) fANIds.append(",");
                fANIds.append(describeNetwork(nextadnetwork));
            }
        }
        AdLogger.debug(aNId);
        AdLogger.debug(fANIds.toString());
        for (Iterator<String> it = trackingConfig.networkRequestTracking.urls.iterator(); it.hasNext(); ) {
            String tmp = appendVersion(it.next().replaceAll("&fANIds=", "&fANIds=" + fANIds.toString()).replaceAll("&aNId=", "&aNId=" + aNId));
            AdLogger.debug("trackAdNetworksRequests::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }
    }

    /**
     * Formats an entry as networkId:placementId. A null entry becomes an empty string.
     */
    private static String describeNetwork(AdNetworkData adNetwork) {
        return adNetwork != null ? adNetwork.networkId + ":" + adNetwork.placementId : "";
    }

    /**
     * Fills each literal &ver= marker with the SDK version, and leaves other URLs as they are.
     */
    private static String appendVersion(String url) {
        return (url.contains("&ver=") ? url.replace("&ver=", "&ver=1.3.3") : url);
    }

    /**
     * Receives interstitial events from the adapter. Most methods mirror the custom event
     * callbacks of the same name.
     */
    public interface InterstitialAdapterListener {
        /**
         * Called on every activity resume while a listener is attached, not only while an
         * interstitial is showing.
         */
        void onActivityResumed(FrameLayout frameLayout, String networkName);

        void onInterstitialLoaded(String networkName);

        void onInterstitialFailed(String errMessage, XmErrorCode errorCode);

        void onInterstitialShown(String networkName);

        void onInterstitialClicked(String networkName);

        void onInterstitialDismissed(String networkName);

        void onInterstitialExpiring(String networkName);

        void onLeaveApplication(String networkName);
    }

    /**
     * Integer codes kept in state. They start at 1, so the field's default of 0 matches none of
     * them.
     */
    public static final class AdState {
        public static final int FAILED = 1;
        public static final int LOADING = 2;
        public static final int LOADED = 3;
        public static final int SHOWING = 4;
        public static final int DISMISSED = 5;
    }
}
