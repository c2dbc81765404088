package com.dorrarix.android.sdk;

/**
 * Listener for a full-screen ad. getKeyword supplies the keyword sent in k.
 */
public interface AdTrackerListener
{
  public abstract void onLoaded();

  public abstract void onErrorCode(int code);

  public abstract void onShown();

  public abstract void onDismissed();

  public abstract String getKeyword();
}
