package com.galtalin.unitybridge;

public interface XmuVideoAdListener

{
    /**
     * Invoked when an ad has loaded successfully.
     */
    void onVideoLoaded();

    /**
     * Invoked when an ad has failed to load.
     *
     * @param errorCode Error code relating to an error that occurred when loading the ad.
     */
    void onVideoFailedToLoad(String errorCode);

    /**
     * Called when the video ad is opened.
     */
    void onVideoOpened();

    /**
     * Called when the video starts playing.
     */
    void onVideoStartedPlaying();

    /**
     * Called when a video could not be played. Unlike onVideoFailedToLoad, it carries no error
     * code.
     */
    void onVideoFailedToPlay();

    /**
     * Called when the user clicks the video ad.
     */
    void onVideoClicked();

    /**
     * Called when the video has finished playing.
     */
    void onVideoComplete();

    /**
     * Called when the video ad is closed.
     */
    void onVideoClosed();

    /**
     * Called when the user leaves the application from the ad.
     */
    void onVideoLeftApplication();

    /**
     * Called when the ad is about to expire.
     */
    void onVideoExpiring();
}
