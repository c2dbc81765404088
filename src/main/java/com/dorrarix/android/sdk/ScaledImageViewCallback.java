package com.dorrarix.android.sdk;

import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class ScaledImageViewCallback extends AdRequestInfo.FetchCallback
{
  final DorrarixBrowserActivity.ContentHolder holder;

  ScaledImageViewCallback(DorrarixBrowserActivity.ContentHolder holder)
  {
    this.holder = holder;
  }

  /**
   * Sizes the view from the bitmap's own width and height, each passed through dp, and fits the
   * image centred. Message 0 goes to the activity even without a bitmap.
   */
  @Override
  public final void handleMessage(Message msg) {
    if (this.result != null) {
      Bitmap bitmap = this.result;
      int nw = bitmap.getWidth();
      int nh = bitmap.getHeight();
      int pw = this.holder.activity.dp(nw);
      int ph = this.holder.activity.dp(nh);
      this.holder.scaledImageView.setLayoutParams(new LinearLayout.LayoutParams(pw, ph));
      this.holder.scaledImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      this.holder.scaledImageView.setImageBitmap(bitmap);
    }
    this.holder.activity.handler.sendEmptyMessage(0);
  }
}
