package com.galtalin.base.ads.internal.rwdvideo;

/**
 * Creates a rewarded video custom event by its class name.
 */
public final class CustomEventLoader {

    private CustomEventLoader() {
    }

    public static CustomEventRewardedVideo create(String className) throws Exception {
        return Class.forName(className).asSubclass(CustomEventRewardedVideo.class).getDeclaredConstructor().newInstance();
    }
}
