package com.galtalin.base.ads;

/**
 * Reasons an ad fails to load or to play, as handed to the public listeners.
 */
public enum XmErrorCode {
    /** No network in the waterfall filled. */
    NO_FILL,
    /** One network did not fill; the waterfall goes on with the next one. */
    NETWORK_NO_FILL,
    /** The ad server answered with no ad unit or no networks. */
    SERVER_NO_DATA,
    /** The ad server answered with an error status. */
    SERVER_ERROR,
    /** The ad server could not be reached. */
    NETWORK_ERROR,
    /** The server's answer or a network's parameters could not be used. */
    INVALID_DATA,
    /** show() was called while the ad is on screen. */
    AD_SHOWING,
    /** show() was called while the ad is loading. */
    AD_LOADING,
    UNSPECIFIED
}
