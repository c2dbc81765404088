package com.google.android.gms.ads.identifier;

import android.content.Context;

/** Test double of Play services' advertising id client: the id of every device is "test-ifa". */
public final class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return "test-ifa";
        }
    }
}
