// Stand-in for the Smaato SDK's FullScreenBanner: keeps its AlertBannerStateListener and the full-screen view
// it shows its banner in (that view knows its FullScreenBanner). show, leave and cancel are what the person
// watching does, each told to the listener the banner has at that moment.
package com.smaato.soma;

import android.content.Context;

public class FullScreenBanner {

    public static class FullScreenView extends BaseView {

        private final FullScreenBanner banner;

        FullScreenView(Context context, FullScreenBanner banner) {
            super(context);
            this.banner = banner;
        }
    }

    private final FullScreenView view;
    private AlertBannerStateListener listener;

    public FullScreenBanner(Context context) {
        view = new FullScreenView(context, this);
    }

    public FullScreenView getView() {
        return view;
    }

    public AlertBannerStateListener getAlertBannerStateListener() {
        return listener;
    }

    public void setAlertBannerStateListener(AlertBannerStateListener listener) {
        this.listener = listener;
    }

    public void show(ReceivedBanner banner) {
        view.show(banner);
        listener.onWillShowBanner();
    }

    public void leave() {
        listener.onWillLeaveActivity();
    }

    public void cancel() {
        listener.onWillCancelAlert();
    }
}
