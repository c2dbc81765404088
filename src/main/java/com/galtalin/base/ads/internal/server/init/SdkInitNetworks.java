package com.galtalin.base.ads.internal.server.init;

import com.galtalin.base.ads.internal.server.response.AdNetworkData;

import java.util.List;

/**
 * The networks the app uses, with the parameters each needs at start.
 */
public final class SdkInitNetworks {

    public List<AdNetworkData> adNetworks;
}
