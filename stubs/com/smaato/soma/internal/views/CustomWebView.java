// Stand-in for the Smaato SDK's CustomWebView: the web view a banner's creative runs in; it keeps the banner
// it shows.
package com.smaato.soma.internal.views;

import android.content.Context;
import android.webkit.WebView;

import com.smaato.soma.ReceivedBanner;

public class CustomWebView extends WebView {

    private ReceivedBanner banner;

    public CustomWebView(Context context) {
        super(context);
    }

    public ReceivedBanner getBanner() {
        return banner;
    }

    public void setBanner(ReceivedBanner banner) {
        this.banner = banner;
    }
}
