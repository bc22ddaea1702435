package com.belribex.lolicam;

import android.content.Context;

/**
 * Analytics events of the payment screens and the app launch (see {@link AnalyticsTracker}).
 */
public final class EventLogger {

    public static void logEvent(Context context, String event, String label) {
        AnalyticsTracker.track(context, event, label);
    }

    public static void logLaunch(Context context) {
        AnalyticsTracker.trackEvent(context, "launch");
    }
}
