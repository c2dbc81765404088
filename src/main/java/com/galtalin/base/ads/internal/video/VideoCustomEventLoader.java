package com.galtalin.base.ads.internal.video;

/**
 * Creates a video custom event by its class name.
 */
public final class VideoCustomEventLoader {

    private VideoCustomEventLoader() {
    }

    public static CustomEventVideo create(String className) throws Exception {
        return Class.forName(className).asSubclass(CustomEventVideo.class).getDeclaredConstructor().newInstance();
    }
}
