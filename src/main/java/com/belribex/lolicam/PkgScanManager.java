package com.belribex.lolicam;

import android.content.Context;

/**
 * Brings the cached remote configuration (UserInfoPrefs) in line with what is stored, once the
 * start-up checks have passed.
 */
public final class PkgScanManager {

    public static void syncPkgScanConfig(Context context) {
        UserInfoPrefs.loadPreferences(context);
    }
}
