package com.belribex.lolicam;

import com.cameras.faceycam.R;

public final class StoragePaths {

    /**
     * Resolved once at class load, so LoliCamApplication.context must be set before this class is
     * first used.
     */
    public static final String BASE_DIR = StorageHelper.getExternalRoot(LoliCamApplication.context);
    public static final String PHOTO_DIR = BASE_DIR + "/" + LoliCamApplication.context.getString(R.string.eu);

    /** Where the update APK is downloaded to (a file under BASE_DIR), built on every call. */
    public static String getUpdateApkPath() {
        return BASE_DIR + "/" + LoliCamApplication.context.getString(R.string.fe);
    }

    public static String getFilesPath() {
        return LoliCamApplication.context.getFilesDir().getAbsolutePath();
    }

    /** The link that shares of the app send. */
    public static String APP_SHARE_URL = LoliCamApplication.context.getString(R.string.fd);
    /** The About page, shown by the settings screen. */
    public static String ABOUT_URL = LoliCamApplication.context.getString(R.string.f1);
}
