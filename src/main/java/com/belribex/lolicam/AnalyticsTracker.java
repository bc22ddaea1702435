package com.belribex.lolicam;

import android.content.Context;
import android.util.Log;

/**
 * Analytics events of the screens. The analytics SDK is not part of the app: each event is
 * written to the log.
 */
public final class AnalyticsTracker {
    static final String TAG = "Analytics";

    public static void track(Context context, String event, String label) {
        Log.i(TAG, event + (label == null ? "" : " [" + label + "]"));
    }

    public static void trackEvent(Context context, String event) {
        track(context, event, null);
    }
}
