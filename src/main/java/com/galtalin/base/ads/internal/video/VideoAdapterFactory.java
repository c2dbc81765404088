/*
 * Creates the VideoAdapter that runs a video waterfall, passing the networks, tracker config,
 * settings and listener unchanged to its constructor; it holds no state and cannot be
 * instantiated.
 */
package com.galtalin.base.ads.internal.video;

import android.content.Context;

import com.galtalin.base.ads.adsettings.XmAdSettings;
import com.galtalin.base.ads.internal.server.response.AdConfig;
import com.galtalin.base.ads.internal.server.response.AdNetworkData;

import java.util.List;

public final class VideoAdapterFactory {

    private VideoAdapterFactory() {
    }

    public static VideoAdapter create(Context context, List<AdNetworkData> adNetworks, AdConfig adConfig,
                                      XmAdSettings adSettings, VideoAdapter.VideoAdapterListener listener) {
        return new VideoAdapter(context, adNetworks, adConfig, adSettings, listener);
    }
}
