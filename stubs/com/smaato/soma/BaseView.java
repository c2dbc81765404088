// Stand-in for the Smaato SDK's BaseView: the view every Smaato banner is shown in; it holds the banner's web
// view, and show puts a received banner in it.
package com.smaato.soma;

import android.content.Context;
import android.widget.FrameLayout;

import com.smaato.soma.internal.views.CustomWebView;

public class BaseView extends FrameLayout {

    private final CustomWebView webView;

    public BaseView(Context context) {
        super(context);
        webView = new CustomWebView(context);
        addView(webView);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void show(ReceivedBanner banner) {
        webView.setBanner(banner);
    }
}
