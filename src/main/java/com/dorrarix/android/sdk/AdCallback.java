/*
 * Listener interface for banner ad events; getTag values also feed a request's keyword list.
 */
package com.dorrarix.android.sdk;

public abstract interface AdCallback
{
  public abstract String getTag();

  public abstract void onErrorCode(int code);

  public abstract void onAdReady(BannerAdView view);

  public abstract void onMessage(String message);

  public abstract void onDismiss();
}
