// Stand-in for the Smaato SDK's BannerView: the banner view an app puts in its layout.
package com.smaato.soma;

import android.content.Context;

public class BannerView extends BaseView {

    public BannerView(Context context) {
        super(context);
    }
}
