/*
 * Gets the init answer on the main thread; initResponse is null when the body was empty.
 */
package com.galtalin.base.ads.internal.server.init;

import com.galtalin.base.ads.XmErrorCode;

public interface SdkInitListener {

    void onSuccess(SdkInitResponse initResponse);

    void onFailure(XmErrorCode errorCode);
}
