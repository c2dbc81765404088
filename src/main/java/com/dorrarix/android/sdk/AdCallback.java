package com.dorrarix.android.sdk;

/**
 * Listener for a banner view. getTag supplies the keyword sent in k.
 */
public abstract interface AdCallback
{
  public abstract String getTag();

  public abstract void onErrorCode(int paramInt);

  public abstract void onAdReady(BannerAdView paramAdView2);

  public abstract void onMessage(String paramString);

  public abstract void onDismiss();
}
