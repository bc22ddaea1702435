package com.belribex.lolicam;

import com.cameras.faceycam.R;

public final class StoragePaths {

    /**
     * Resolved once at class load, so LoliCamApplication.context must be set before this class is
     * first used.
     */
    public static final String BASE_DIR = StorageHelper.getExternalRoot(LoliCamApplication.context);
    public static final String PHOTO_DIR = BASE_DIR + "/" + LoliCamApplication.context.getString(R.string.eu);

    public static String getPhotoDir() {
        // Built on every call, unlike PHOTO_DIR, and from a different string resource.
        String dir = BASE_DIR + "/" + LoliCamApplication.context.getString(R.string.fe);
        return dir;
    }

    public static String getFilesPath() {
        return LoliCamApplication.context.getFilesDir().getAbsolutePath();
    }

    public static String DEFAULT_TITLE = LoliCamApplication.context.getString(R.string.fd);
    public static String DEFAULT_LABEL = LoliCamApplication.context.getString(R.string.f1);
}
