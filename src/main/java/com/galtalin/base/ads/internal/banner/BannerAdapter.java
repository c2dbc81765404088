/*
 * Drives one banner slot through an ordered list of ad network entries. loadBanner resolves a
 * custom event for the entry at networkIndex and asks it to load. The custom event answers through
 * the callbacks below, which either advance the waterfall or forward the event to
 * BannerAdapterListener. networkIndex, loadedOnce and leaveTracked are shared by these callbacks,
 * so the tracker URLs describe the entry most recently indexed. The constructor registers an
 * activity lifecycle tracker on the Application; invalidate unregisters it and marks the adapter
 * destroyed, after which the load, failure, expand, collapse, click and leave callbacks do
 * nothing.
 */
package com.galtalin.base.ads.internal.banner;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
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

/**
 * Runs a waterfall over networkConfigs in list order. Before the first successful load, each
 * NETWORK_NO_FILL moves on to the next network and any other error ends the waterfall. It also
 * sends the request, impression, click and bad-ad tracker URLs from trackingConfig.
 */
public class BannerAdapter implements CustomEventBannerForBRListener, BannerEvents, ActivityResumeCallback {

    private final String TAG = BannerAdapter.class.getSimpleName();

    /**
     * Custom event for the entry being tried. It is replaced only when the factory succeeds, and
     * invalidate clears it.
     */
    private CustomEventBanner customEvent;

    private Context context;
    private AdConfig trackingConfig;
    private List<AdNetworkData> networkConfigs;
    /**
     * Passed unchanged to every custom event this adapter creates.
     */
    private Map<String, Object> localExtras;
    /**
     * Rebuilt from each entry's custom data just before that entry's custom event is created.
     */
    private Map<String, String> serverParams;
    private BannerAdapterListener listener;

    /**
     * Set by invalidate. The callbacks check it before forwarding anything.
     */
    private boolean destroyed;

    /**
     * Past the end of the list this stays at the last valid index. For an empty list it goes back
     * to -1, which trackNetworkRequests checks for.
     */
    private int networkIndex = -1;//Set to -1 because will increase to 0
    private String networkName;

    private XmAdSettings adSettings;

    private Application application;
    private ActivityLifecycleTracker lifecycleCallbacks;

    /**
     * Set by markLeft and cleared on each refresh load. While it is true, expand and
     * leave-application events send no bad-ad trackers.
     */
    boolean leaveTracked = false;
    /**
     * Becomes true after the first successful load. From then on, loads count as refreshes, and
     * failures go straight to the listener instead of down the waterfall.
     */
    boolean loadedOnce = false;
    /**
     * Last loaded view, announced again to the listener on each activity resume.
     */
    private View bannerView;

    @ProguardTarget
    public BannerAdapter(@NonNull Context context, @NonNull List<AdNetworkData> networkConfigs, @NonNull AdConfig trackingConfig,
                         @NonNull Map<String, Object> localExtras, @NonNull XmAdSettings adSettings, @NonNull BannerAdapterListener listener) {
        this.context = context;
        this.networkConfigs = networkConfigs;
        this.trackingConfig = trackingConfig;
        this.localExtras = localExtras;
        this.adSettings = adSettings;
        this.listener = listener;

        // The tracker is registered app-wide and stays registered until invalidate runs, so an
        // adapter that is never invalidated keeps getting activity callbacks.
        this.application = (Application) context.getApplicationContext();
        this.lifecycleCallbacks = new ActivityLifecycleTracker(this);
        application.registerActivityLifecycleCallbacks( this.lifecycleCallbacks );
    }

    /**
     * Starts or continues the waterfall. Each NETWORK_NO_FILL failure calls back into this method
     * on the same stack, so a run of synchronous failures nests one call per entry.
     */
    @ProguardTarget
    private void loadBanner() {
        // Advancing first means the call with networkIndex at -1 tries entry 0, and each retry
        // tries the next entry.
        networkIndex++;
        AdLogger.debug(TAG + " get network = " + networkIndex);
        AdNetworkData adNetwork = null;
        if(networkIndex < networkConfigs.size()){
            adNetwork = networkConfigs.get(networkIndex);
            if(adNetwork == null){
                AdLogger.warn(TAG + " adNetwork is null");
            }
        } else {
            // The index is stepped back so it still points at the last entry tried. With three
            // entries it goes 2 -> 3 -> 2, and the NO_FILL below then ends the waterfall, since
            // only NETWORK_NO_FILL advances it.
            AdLogger.warn(TAG + " priority counter (" + networkIndex + ") is greater than network size (" + networkConfigs.size() + ")");
            networkIndex--;
        }

        if(adNetwork == null) {
            AdLogger.warn(" No Ad network data found.");
            // A null entry is also reported as NO_FILL, so it stops the waterfall rather than
            // skipping to the next entry.
            onBannerFailedToLoad(TAG + " No Ad network data found.", XmErrorCode.NO_FILL);
        } else {
            serverParams = parseServerParams(adNetwork);
            networkName = adNetwork.networkName;
            String networkType = adNetwork.networkName;

            // A class name sent by the server wins. Otherwise the switch maps the lower-cased
            // network name to a built-in custom event class, and leaves null for unity, adcolony
            // and any name it does not know.
            String className = adNetwork.customEventClassName;
            if (className == null) {
                switch (networkType.toLowerCase()) {
                    case "admob":
                        className = "com.galtalin.admob.internal.customevents.CustomEventBannerAdmob";
                        break;
                    case "facebook":
                        className = "com.galtalin.facebook.internal.customevents.CustomEventBannerFacebook";
                        break;
                    case "unity":
                        className = null;
                        break;
                    case "mopub":
                        className = "com.galtalin.base.ads.internal.adnetworks.mopub.CustomEventBannerMopub";
                        break;
                    case "adcolony":
                        className = null;
                        break;
                    case "applovin":
                        className = "com.galtalin.applovin.internal.customevents.CustomEventBannerAppLovin";
                        break;
                    case "mobfox":
                        className = "com.galtalin.mobfox.internal.customevents.CustomEventBannerMobfox";
                        break;
                    case "inmobi":
                        className = "com.galtalin.inmobi.internal.customevents.CustomEventBannerInMobi";
                        break;
                    case "startapp":
                        className = "com.galtalin.startapp.internal.customevents.CustomEventBannerStartApp";
                        break;
                    case "tappx":
                        className = "com.galtalin.tappx.internal.customevents.CustomEventBannerTappx";
                        break;
                    case "smaato":
                        className = "com.galtalin.smaato.internal.customevents.CustomEventBannerSmaato";
                        break;
                    case "dorrarix":
                        className = "com.galtalin.dorrarix.internal.customevents.CustomEventBannerDorrarix";
                        break;
                    default:
                        className = null;
                        break;
                }

            }

            // A missing class counts as NETWORK_NO_FILL, so the next entry is tried at once.
            if (TextUtils.isEmpty(className)) {
                AdLogger.debug(" Couldn't invoke custom event because the server did not specify one.");
                onBannerFailedToLoad(TAG + " Couldn't invoke custom event because the server did not specify one.", XmErrorCode.NETWORK_NO_FILL);
            } else {
                AdLogger.debug("Attempting to invoke custom event: " + className);
                try {
                    customEvent = BannerEventFactory.create(className);
                } catch (Exception e) {
                    String message = "Couldn't locate or instantiate custom event: " + className + ".";
                    AdLogger.debug(message);
                    onBannerFailedToLoad(message, XmErrorCode.NETWORK_NO_FILL);
                    // The failure has already moved on to the next network.
                    return;
                }

                try {
                    // If the adapter is destroyed or the factory gave null, this returns with no
                    // load and no failure callback.
                    if (this.destroyed || (customEvent == null)) return;
                    customEvent.loadBanner(this.context, this, this.localExtras, this.serverParams, this.adSettings);
                } catch (Exception e) {
                    AdLogger.debug("Loading a custom event banner threw an exception.", e);
                    // An exception from the custom event's load is reported as NO_FILL, which ends
                    // the waterfall instead of trying the next entry.
                    onBannerFailedToLoad("Loading a custom event banner threw an exception.", XmErrorCode.NO_FILL);
                }
            }
        }
    }

    /**
     * Copies the entry's key/value pairs into a new map in list order. For a repeated key the
     * later value wins, and an empty list gives an empty map.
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
     * Each activity resume re-sends onBannerShown for the last loaded view, once one exists. The
     * frame layout argument is not used.
     */
    @Override
    public final void onActivityResumed(FrameLayout frameLayout) {
        AdLogger.debug("Banner Adapter - onActivityResumed");
        if(this.bannerView != null && listener != null){
            listener.onBannerShown(this.bannerView, this.networkName, this);
        }
    }


    /**
     * onInvalidate is wrapped so that an exception from the custom event cannot stop the
     * unregistering and the destroyed flag that follow.
     */
    @ProguardTarget
    private void invalidate() {
        if (customEvent != null) {
            try
            {
                customEvent.onInvalidate();
            } catch (Exception e) {
                AdLogger.debug("Invalidating a custom event banner threw an exception", e);
            }
        }

        context = null;
        customEvent = null;
        listener = null;

        application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);

        destroyed = true;
    }

    /*
     * CustomEventBannerForBRListener implementation
     */

    @Override
    public void onBannerLoaded(String networkName, final View view) {
        // A load after the first one is a refresh. It sends only impression trackers, marked with
        // &refr=1, and re-arms bad-ad tracking. The first load sends the request trackers and then
        // the impression trackers.
        if (destroyed || (listener == null)) return;

        this.bannerView = view;

        if(loadedOnce){
            String networkDesc = describeNetwork(networkConfigs.get(networkIndex));
            for (Iterator<String> it = trackingConfig.impressionTracking.urls.iterator(); it.hasNext(); ) {
                // For an entry with networkId 7 and placementId p1, a tracker ending "&aNId=&ver="
                // becomes "&aNId=7:p1&ver=&refr=1", and appendVersion then fills the version after
                // &ver=.
                String tmp = appendVersion(it.next().replaceAll("&aNId=", "&aNId=" + networkDesc)+"&refr=1");
                AdLogger.debug("trackImpressionRefresh::" + tmp);
                new TrackingRequest(new HttpTransport()).send(tmp);
            }
            leaveTracked = false;
        } else {
            trackNetworkRequests(false);
            trackImpression();
            // Set only after the first-load trackers have gone out, so they are sent once per
            // adapter.
            loadedOnce = true;
        }

        // On every load, refreshes included, the listener gets onBannerShown before
        // onBannerLoaded.
        listener.onBannerShown(view, this.networkName, this);
        listener.onBannerLoaded(networkName);
    }

    /**
     * Stops bad-ad trackers on later expand and leave-application events until the next refresh
     * load clears the flag.
     */
    @Override
    public final void markLeft() {
        leaveTracked = true;
    }

    /**
     * Only a CustomEventBannerForBR custom event has its values forwarded. The network id and name
     * come from the indexed entry, not from the caller.
     */
    @Override
    public void onBRExtracted(Map<String, String> brValues) {
        if(customEvent instanceof CustomEventBannerForBR){
            AdNetworkData adNetwork = networkConfigs.get(networkIndex);
            if(adNetwork != null){
                int adNetworkId = adNetwork.networkId;
                String networkType = adNetwork.networkName;
                listener.onExtrasReady(adNetworkId, networkType, brValues);
            }
        }
    }

    /**
     * When called from loadBanner, the first argument carries a message text. It becomes the
     * prefix of the error text sent to the listener.
     */
    @Override
    public void onBannerFailedToLoad(String networkName, XmErrorCode errorCode) {
        if (destroyed || (listener == null)) return;

        // After a first successful load, every failure, NETWORK_NO_FILL included, goes to the
        // listener as a refresh failure, and the waterfall does not resume.
        if(loadedOnce) {
            String strErrorMessage = networkName + " Banner ad refresh failed.";
            listener.onBannerFailed(strErrorMessage, errorCode);
        } else {
            if (errorCode == null)
                errorCode = XmErrorCode.UNSPECIFIED;

            // Only NETWORK_NO_FILL moves to the next entry. NO_FILL, UNSPECIFIED and any other
            // code track every entry as failed and end the load.
            if (errorCode.equals(XmErrorCode.NETWORK_NO_FILL)) {
                loadBanner();
            } else {
                trackNetworkRequests(true);
                String strErrorMessage = networkName + " Banner ad refresh failed.";
                listener.onBannerFailed(strErrorMessage, errorCode);
            }
        }
    }

    /**
     * Unless markLeft was called since the last refresh, an expand sends the current entry's
     * bad-ad trackers before the listener is told.
     */
    @Override
    public void onBannerExpanded(String networkName) {
        if (destroyed)
            return;
        if(!leaveTracked){
            trackBadAd();
        }

        if(listener != null)
            listener.onBannerExpanded(networkName);
    }

    @Override
    public void onBannerCollapsed(String networkName) {
        if (destroyed || (listener == null)) return;
        listener.onBannerCollapsed(networkName);
    }

    /**
     * Click trackers get the current entry's networkId:placementId in place of the &aNId= marker,
     * and are sent on every click.
     */
    @Override
    public void onBannerClicked(String networkName) {
        if (destroyed)
            return;
        String networkDesc = describeNetwork(networkConfigs.get(networkIndex));
        for (Iterator<String> it = trackingConfig.clickTracking.urls.iterator(); it.hasNext(); ) {
            String tmp = appendVersion(it.next().replaceAll("&aNId=", "&aNId=" + networkDesc));
            AdLogger.debug("trackClick::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }

        if (listener != null)
            listener.onBannerClicked(networkName);
    }

    /**
     * Follows the same bad-ad rule as onBannerExpanded, keyed on leaveTracked.
     */
    @Override
    public void onLeaveApplication(String networkName) {
        if (destroyed)
            return;
        if(!leaveTracked){
            trackBadAd();
        }

        if (listener != null)
            listener.onLeaveApplication(networkName);
    }


    /**
     * Fills &aNId= with the entry that filled and &fANIds= with a comma list of entries that did
     * not. With entries 1:a, 2:b and 3:c, a success at 2:b sends aNId=2:b and fANIds=1:a.
     * failed=true sends an empty aNId and fANIds=1:a,2:b,3:c, the whole list whatever was tried.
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
                if (!fANIds.toString().isEmpty())
                    fANIds.append(",");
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
            String tmp = appendVersion(it.next().replaceAll("&fANIds=", "&fANIds=" + fANIds.toString())
                            .replaceAll("&aNId=", "&aNId=" + aNId)
            );
            AdLogger.debug("trackAdNetworksRequests::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }
    }

    private void trackImpression() {
        String networkDesc = describeNetwork(networkConfigs.get(networkIndex));
        String tmp;
        for (Iterator<String> it = trackingConfig.impressionTracking.urls.iterator(); it.hasNext(); ) {
            tmp = appendVersion(it.next().replaceAll("&aNId=", "&aNId=" + networkDesc));
            AdLogger.debug("trackImpression::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }
    }

    private void trackBadAd() {
        String networkDesc = describeNetwork(networkConfigs.get(networkIndex));
        String tmp;
        for (Iterator<String> it = trackingConfig.badAdTracking.urls.iterator(); it.hasNext(); ) {
            tmp = appendVersion(it.next().replaceAll("&aNId=", "&aNId=" + networkDesc));
            AdLogger.debug("trackBadAd::" + tmp);
            new TrackingRequest(new HttpTransport()).send(tmp);
        }
    }

    /**
     * Formats an entry as networkId:placementId, for example 12:home. A null entry becomes an
     * empty string.
     */
    private static String describeNetwork(AdNetworkData adNetwork) {
        return adNetwork != null ? adNetwork.networkId + ":" + adNetwork.placementId : "";
    }

    /**
     * Fills each literal &ver= marker with the SDK version. URLs without the marker pass through
     * unchanged.
     */
    private static String appendVersion(String url) {
        return (url.contains("&ver=") ? url.replace("&ver=", "&ver=1.3.3") : url);
    }

    /**
     * Receives banner events from the adapter. Most methods mirror the custom event
     * callbacks of the same name.
     */
    public interface BannerAdapterListener {
        /**
         * Called from onBRExtracted with the indexed entry's network id and name.
         */
        void onExtrasReady(int networkId, String networkType, Map<String, String> networkExtras);

        /**
         * Can arrive several times for the same view: once per load and again on each activity
         * resume.
         */
        void onBannerShown(View view, String networkName, BannerEvents bannerEvents);

        void onBannerLoaded(String networkName);

        void onBannerFailed(String errorMessage, XmErrorCode errorCode);

        void onBannerExpanded(String networkName);

        void onBannerCollapsed(String networkName);

        void onBannerClicked(String networkName);

        void onLeaveApplication(String networkName);
    }
}
