/*
 * Fetch callback that adds a fetched bitmap to the holder's bitmap list, then posts empty message
 * 0 to the activity handler.
 */
package com.dorrarix.android.sdk;

import android.os.Message;

final class BitmapListCallback extends AdRequestInfo.FetchCallback
{
  final DorrarixBrowserActivity.ContentHolder holder;

  BitmapListCallback(DorrarixBrowserActivity.ContentHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public final void handleMessage(Message msg) {
    if (this.result != null) {
      this.holder.bitmaps.add(this.result);
    }
    this.holder.activity.handler.sendEmptyMessage(0);
  }
}
