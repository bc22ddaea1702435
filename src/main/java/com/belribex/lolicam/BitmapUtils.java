package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes pictures from a file path, a file:// URL or, for any other path, the app's assets.
 */
public final class BitmapUtils {

    private static boolean isFile(String path) {
        return path.startsWith("/") || path.startsWith("file://");
    }

    private static String filePath(String path) {
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    /** Decodes with options (may be null); with inJustDecodeBounds only the options are filled. */
    public static Bitmap decodeBitmap(Context context, String path, BitmapFactory.Options options) {
        if (path == null) {
            return null;
        }
        if (isFile(path)) {
            return BitmapFactory.decodeFile(filePath(path), options);
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            ExceptionLogger.log(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Width and height of the picture, or 0, 0 when it cannot be read. */
    public static List<Integer> getImageSize(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeBitmap(context, path, options);
        List<Integer> size = new ArrayList<>();
        size.add(Math.max(options.outWidth, 0));
        size.add(Math.max(options.outHeight, 0));
        return size;
    }
}
