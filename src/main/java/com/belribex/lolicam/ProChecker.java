package com.belribex.lolicam;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * The user's test group for the payment introduction. Each device falls in one of three groups,
 * fixed by its Android id (the first group when it has none); the group picks which introduction
 * the payment prompts log and whether resource-use statistics and the server's local lists are
 * fetched. It says nothing about the pro (purchase) state, which is ConfigChecker's.
 */
public final class ProChecker {
    private static final int GROUP_NEW = 0;
    private static final int GROUP_TRIAL = 1;
    private static final int GROUP_LONG = 2;

    private static int group(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return GROUP_NEW;
        }
        return Math.abs(androidId.hashCode() % 3);
    }

    /** The "new introduction" group; it also uploads resource-use statistics. */
    public static boolean isPro(Context context) {
        return group(context) == GROUP_NEW;
    }

    /** The "introduction 2" group. */
    public static boolean isProTrial(Context context) {
        return group(context) == GROUP_TRIAL;
    }

    /** The "long introduction" group. */
    public static boolean isProLong(Context context) {
        return group(context) == GROUP_LONG;
    }
}
