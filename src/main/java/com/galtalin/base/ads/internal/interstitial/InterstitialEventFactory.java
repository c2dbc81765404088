package com.galtalin.base.ads.internal.interstitial;

/**
 * Creates an interstitial custom event by its class name.
 */
public final class InterstitialEventFactory {

    private InterstitialEventFactory() {
    }

    public static CustomEventInterstitial create(String className) throws Exception {
        return Class.forName(className).asSubclass(CustomEventInterstitial.class).getDeclaredConstructor().newInstance();
    }
}
