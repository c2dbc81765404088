/*
 * Fetch callback that ignores any result and only posts empty message 0 to the activity handler,
 * as a completion signal.
 */
package com.dorrarix.android.sdk;

import android.os.Message;

final class SignalCallback extends AdRequestInfo.FetchCallback
{
  final DorrarixBrowserActivity.ContentHolder holder;

  SignalCallback(DorrarixBrowserActivity.ContentHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public final void handleMessage(Message msg) {
    this.holder.activity.handler.sendEmptyMessage(0);
  }
}
