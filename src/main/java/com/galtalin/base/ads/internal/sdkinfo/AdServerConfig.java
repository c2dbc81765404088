package com.galtalin.base.ads.internal.sdkinfo;

import com.galtalin.base.ads.XmAdSize;
import com.galtalin.base.ads.internal.AdFormat;

/**
 * The app (packageId, appContext) and the ad unit the server picked for it (adType, adSize).
 */
public final class AdServerConfig {

    public String packageId;
    public String appContext;
    public AdFormat adType;
    public XmAdSize adSize;
}
