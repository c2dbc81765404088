package com.galtalin.base.ads.internal.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Marks an ad's frame with a small square of the network's color in its bottom right corner.
 */
public final class WatermarkOverlay {

    private static final int SIZE_DP = 4;

    public void addWatermark(Context context, FrameLayout layout, int color) {
        View mark = new View(context);
        mark.setBackgroundColor(color);
        int size = DisplayUtils.dpToPx(SIZE_DP, context);
        layout.addView(mark, new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT));
    }
}
