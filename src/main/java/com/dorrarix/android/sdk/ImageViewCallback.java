/*
 * Fetch callback that shows a fetched bitmap in the holder's image view, then posts empty message
 * 0 to the activity handler even when nothing was fetched.
 */
package com.dorrarix.android.sdk;

import android.os.Message;

final class ImageViewCallback extends AdRequestInfo.FetchCallback
{
  final DorrarixBrowserActivity.ContentHolder holder;

  ImageViewCallback(DorrarixBrowserActivity.ContentHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public final void handleMessage(Message msg) {
    if (this.result != null) {
      this.holder.imageView.setImageBitmap(this.result);
    }
    this.holder.activity.handler.sendEmptyMessage(0);
  }
}
