package com.belribex.lolicam;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Image view helpers.
 */
public final class ImageHelper {

    public static void setPlaceholder(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
    }

    /** Draws the view's current picture again. */
    public static void refresh(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            drawable.invalidateSelf();
        }
        view.invalidate();
    }

    /** Takes the picture out of the view and frees its bitmap. */
    public static void recycleDrawable(ImageView view) {
        Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
