package com.galdero.musicsad;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the canvas's maximum bitmap size on its first draw, then stops drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    // ViewGroups skip onDraw by default, so drawing is enabled to reach it.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Only a hardware canvas reports the GPU limit; otherwise the stored sizes are left unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
      MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
      MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
    }
    /*
     * Disable further drawing. The method above has already captured the
     * Canvas's max size, which is all that is needed.
     */
    setWillNotDraw(true);
  }
}
