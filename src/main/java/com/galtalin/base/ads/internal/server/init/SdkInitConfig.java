package com.galtalin.base.ads.internal.server.init;

import com.galtalin.base.ads.internal.server.response.AdNetworkParam;

import java.util.List;

/**
 * The SDK settings the server sends at start, as key and value pairs.
 */
public final class SdkInitConfig {

    public List<AdNetworkParam> params;
}
