package com.belribex.lolicam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view into a new bitmap.
 */
public final class ViewCapture {

    private ViewCapture() {
    }

    /**
     * Captures the view at its laid-out size. When the ARGB_8888 bitmap would exceed maxBytes
     * (e.g. the drawing cache limit) the capture is scaled down to fit. Returns null for a view
     * without size or when memory runs out.
     */
    public static Bitmap capture(View view, int maxBytes) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        float scale = 1f;
        long bytes = (long) width * height * 4;
        if (maxBytes > 0 && bytes > maxBytes) {
            scale = (float) Math.sqrt(maxBytes / (double) bytes);
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) (width * scale)),
                    Math.max(1, (int) (height * scale)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
