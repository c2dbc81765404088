/*
 * Fetch callback that sizes the holder's scaled image view from the fetched bitmap before showing
 * it. It then posts empty message 0 to the activity handler whether or not a bitmap arrived.
 */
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

  @Override
  public final void handleMessage(Message msg) {
    if (this.result != null) {
      Bitmap bitmap = this.result;
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // The bitmap's width and height pass through the activity's dp before becoming layout
      // params. FIT_CENTER then keeps the image's aspect ratio within that box.
      int viewWidth = this.holder.activity.dp(width);
      int viewHeight = this.holder.activity.dp(height);
      this.holder.scaledImageView.setLayoutParams(new LinearLayout.LayoutParams(viewWidth, viewHeight));
      this.holder.scaledImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      this.holder.scaledImageView.setImageBitmap(bitmap);
    }
    this.holder.activity.handler.sendEmptyMessage(0);
  }
}
