package com.belribex.lolicam;

import android.util.Log;

/**
 * Writes caught exceptions to the log.
 */
public final class ExceptionLogger {
    private static final String TAG = "LoliCam";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
