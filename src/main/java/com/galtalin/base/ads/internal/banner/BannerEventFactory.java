package com.galtalin.base.ads.internal.banner;

/**
 * Creates a banner custom event by its class name.
 */
public final class BannerEventFactory {

    private BannerEventFactory() {
    }

    public static CustomEventBanner create(String className) throws Exception {
        return Class.forName(className).asSubclass(CustomEventBanner.class).getDeclaredConstructor().newInstance();
    }
}
