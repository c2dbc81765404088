/*
 * Banner listener that also takes the BR values a CustomEventBannerForBR reports.
 */
package com.galtalin.base.ads.internal.banner;

import java.util.Map;

public interface CustomEventBannerForBRListener extends CustomEventBanner.CustomEventBannerListener {

    void onBRExtracted(Map<String, String> brValues);
}
