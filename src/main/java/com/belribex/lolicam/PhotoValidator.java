package com.belribex.lolicam;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Checks a photo before the editor opens it.
 */
public final class PhotoValidator {

    /**
     * True when the file exists and is not empty; with decode also when it reads as an image.
     */
    public static boolean isValid(Context context, String path, boolean decode) {
        if (path == null || !new File(path).isFile() || new File(path).length() == 0) {
            return false;
        }
        if (!decode) {
            return true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
