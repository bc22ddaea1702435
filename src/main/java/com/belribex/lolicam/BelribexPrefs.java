package com.belribex.lolicam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain reads and writes of single values in the app's "User_Infos" preference file (the file
 * UserInfoPrefs caches). A missing string reads as "", a missing int as 0.
 */
public final class BelribexPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(UserInfoPrefs.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString2(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntOrZero(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt2(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
