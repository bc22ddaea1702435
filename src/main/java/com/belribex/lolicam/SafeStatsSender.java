package com.belribex.lolicam;

import android.content.Context;

/**
 * Analytics events with a label; a failure never reaches the caller (see {@link AnalyticsTracker}).
 */
public final class SafeStatsSender {

    public static void reportQuietly(Context context, String event, String label) {
        try {
            AnalyticsTracker.track(context, event, label);
        } catch (Exception ignored) {
        }
    }
}
