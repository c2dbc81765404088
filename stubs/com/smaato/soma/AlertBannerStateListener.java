// Stand-in for the Smaato SDK's AlertBannerStateListener: the app's callbacks of a full-screen banner.
package com.smaato.soma;

public interface AlertBannerStateListener {
    void onWillLeaveActivity();

    void onWillCancelAlert();

    void onWillShowBanner();
}
