package com.belribex.lolicam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's local settings ("app_settings"): launch count, the last known pro flag and the
 * image-quality choice.
 */
public final class PrefsHelper {
    private static final String PREF_NAME = "app_settings";
    private static PrefsHelper instance;
    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /** Stores the pro flag seen at launch. */
    public void setFlag(boolean flag) {
        prefs.edit().putBoolean(PrefKeys.PRO_FLAG, flag).apply();
    }

    /** How many times the app was launched. */
    public int getCounter() {
        return prefs.getInt(PrefKeys.LAUNCH_COUNT, 0);
    }

    public void putValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getValue(String key) {
        return prefs.getInt(key, 0);
    }

    /** True when the image quality setting is high (1). Call init first. */
    public static boolean isHighResEnabled() {
        return instance != null && instance.getValue(PrefKeys.IMAGE_QUALITY) == 1;
    }
}
