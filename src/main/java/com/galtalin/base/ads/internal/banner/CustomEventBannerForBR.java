package com.galtalin.base.ads.internal.banner;

/**
 * A banner whose network reports extra values about its request ("BR" values). Its listener is a
 * {@link CustomEventBannerForBRListener}, which takes them through onBRExtracted; the adapter
 * forwards them only from custom events of this type.
 */
public abstract class CustomEventBannerForBR extends CustomEventBanner {
}
