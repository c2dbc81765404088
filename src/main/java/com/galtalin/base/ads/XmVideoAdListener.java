/*
 * Callbacks an app sets on a video ad through setVideoAdListener, the same set as the rewarded
 * listener but with no reward on completion; onVideoFailedToPlay also carries AD_SHOWING or
 * AD_LOADING when show comes too early.
 */
package com.galtalin.base.ads;

public interface XmVideoAdListener {

    void onVideoLoaded(String mediationName);

    void onVideoFailedToLoad(String mediationName, XmErrorCode errorCode);

    void onVideoOpened(String mediationName);

    void onVideoStartedPlaying(String mediationName);

    void onVideoFailedToPlay(String mediationName, XmErrorCode errorCode);

    void onVideoClicked(String mediationName);

    void onVideoComplete(String mediationName);

    void onVideoClosed(String mediationName);

    void onVideoLeftApplication(String mediationName);

    void onVideoExpiring(String mediationName);
}
