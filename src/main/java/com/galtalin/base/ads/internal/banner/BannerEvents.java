package com.galtalin.base.ads.internal.banner;

/**
 * Given to the banner view with the network's banner.
 */
public interface BannerEvents {

    /**
     * Says the user touched the banner, so the expansion or leave that follows is expected and
     * not a bad ad.
     */
    void markLeft();
}
