/*
 * Converts density-independent pixels to pixels, rounding to the nearest pixel: 4 dp at density
 * 2.625 gives 10.5, which rounds to 11.
 */
package com.galtalin.base.ads.internal.utils;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
