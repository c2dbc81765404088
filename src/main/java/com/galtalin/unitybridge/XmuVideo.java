/*
 * Bridges a native video ad to a Unity scene by forwarding each ad event as a Unity message and
 * exposing load, show and destroy calls. create() must run first: it builds the ad on the UI
 * thread and attaches a listener that sends each event to the Unity object
 * "VideoViewEventManager". loadAd, show and destroy post their work to the UI thread, and each
 * event handler checks the shared activity field. Once destroy has set that field to null, events
 * are no longer sent on and the other calls do nothing.
 */
package com.galtalin.unitybridge;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.galtalin.base.ads.XmErrorCode;
import com.galtalin.base.ads.XmVideoAd;
import com.galtalin.base.ads.XmVideoAdListener;
import com.galtalin.base.ads.adsettings.XmAdSettings;

public class XmuVideo
{
    /**
     * Serves two roles: it is the target for runOnUiThread, and a null value marks the bridge as
     * destroyed for every handler and public call below.
     */
    private Activity activity;
    private XmuVideoAdListener mUnityListener;
    private XmVideoAd video;
    /**
     * Set true by the loaded callback and set false only when show() finds the ad ready; a failed
     * load leaves it as it was.
     */
    private boolean isLoaded;

    public XmuVideo(Activity activity, XmuVideoAdListener adListener)
    {
        this.activity = activity;
        mUnityListener = adListener;
        isLoaded = false;
    }

    /**
     * Creates the ad and its listener on the UI thread; loadAd and show use the video field
     * without a null check, so this must be called before them.
     */
    public void create()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                video = new XmVideoAd(activity);
                video.setVideoAdListener(new XmVideoAdListener()
                {
                    @Override
                    public void onVideoLoaded(String mediationName) {
                        // This guard stops the event from being sent on after destroy() has
                        // cleared activity.
                        if (activity != null) {
                            // The flag is set here, before the message is posted, so isLoaded()
                            // returns true even if Unity has not yet handled the callback.
                            isLoaded = true;
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // UnitySendMessage calls the named method on the named Unity
                                    // GameObject with one string argument; events that carry no
                                    // data pass an empty string.
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoLoadedCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoFailedToLoad(String mediationName, final XmErrorCode xmErrorCode) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The error code is sent as its toString() text, which is the
                                    // only detail the Unity side gets about the failure.
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoFailedToLoadCallback", xmErrorCode.toString());
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoOpened(String mediationName) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoOpenedCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoStartedPlaying(String mediationName) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoStartedPlayingCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoFailedToPlay(String mediationName, final XmErrorCode xmErrorCode) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // Play failures send their error code in the same way as load
                                    // failures.
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoFailedToPlayCallback", xmErrorCode.toString());
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoClicked(String mediationName) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoClickedCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoComplete(String mediationName) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoCompleteCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoClosed(String mediationName) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoClosedCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoLeftApplication(String mediationName) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoLeftApplicationCallback", "");
                                }
                            });
                        }
                    }

                    @Override
                    public void onVideoExpiring(String mediationName) {
                        // Same pattern as the other events: an expiry notice is forwarded to Unity
                        // only while the bridge is still live.
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage("VideoViewEventManager", "OnVideoExpiringCallback", "");
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * The settings are captured as final so the posted runnable can pass them to load on the UI
     * thread.
     */
    public void loadAd(final XmAdSettings adSettings) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    video.load(adSettings);
                }
            });
        }
    }

    /**
     * Reports the cached flag rather than asking the ad. It becomes true after a load callback and
     * false once a show has started.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    public void show() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    // Readiness is checked on the UI thread at show time. If the ad is not ready,
                    // nothing is shown and the flag keeps its value.
                    if(video.isReady()) {
                        // The flag is cleared before showing so that isLoaded() returns false
                        // until the next load callback.
                        isLoaded = false;
                        video.show();
                    }
                    else {
                        Log.d("XmUnity", "Video was not ready to be shown.");
                    }
                }
            });
        }
    }

    /**
     * A second call does nothing, because activity is already null.
     */
    public void destroy()
    {
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The null check covers a destroy that comes before create has built the ad.
                    if(video != null) {
                        video.destroy();
                    }
                }
            });
            // The field is cleared right after the destroy work is posted, and that work uses only
            // the video field. From here on, every event handler and public call sees null and
            // does nothing.
            activity = null;
        }
    }
}
