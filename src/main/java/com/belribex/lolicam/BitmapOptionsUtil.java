package com.belribex.lolicam;

import android.graphics.BitmapFactory;

/**
 * Sampled decoding: read a picture's bounds, then pick the sample size.
 */
public final class BitmapOptionsUtil {

    /** Options holding the bounds of the picture at path (inJustDecodeBounds is left true). */
    public static BitmapFactory.Options readOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * The largest power-of-two sample size that keeps the picture big enough: with fitInside its
     * longer side stays within reqSize (never above), else its shorter side stays at least reqSize.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize, boolean fitInside) {
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0 || reqSize <= 0) {
            return 1;
        }
        int sampleSize = 1;
        if (fitInside) {
            int longer = Math.max(width, height);
            while (longer / sampleSize > reqSize) {
                sampleSize *= 2;
            }
        } else {
            int shorter = Math.min(width, height);
            while (shorter / (sampleSize * 2) >= reqSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
