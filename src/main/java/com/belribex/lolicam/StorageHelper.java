package com.belribex.lolicam;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps files: the external storage root, the folder of saved pictures and videos,
 * and the cache of working files. Each works from the application's context, whatever context
 * (even none) its caller hands it.
 */
public final class StorageHelper {

    /** The external storage root, or the app's files folder when there is none. */
    public static String getExternalRoot(Context context) {
        File root = Environment.getExternalStorageDirectory();
        if (root == null) {
            root = LoliCamApplication.context.getFilesDir();
        }
        return root.getAbsolutePath();
    }

    /** The folder of saved pictures, GIFs and videos (StoragePaths.PHOTO_DIR), created if needed. */
    public static File getOutputDir(Context context) {
        File dir = new File(StoragePaths.PHOTO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The cache of working files (GIF frames, brush strokes), created if needed. */
    public static File getCacheDir(Context context) {
        File dir = LoliCamApplication.context.getExternalCacheDir();
        if (dir == null) {
            dir = LoliCamApplication.context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
