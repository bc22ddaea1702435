package com.belribex.lolicam;

import android.content.Context;

/**
 * Analytics events of the main screen (see {@link AnalyticsTracker}).
 */
public final class EventTracker {

    public static void onEvent(Context context, String event) {
        AnalyticsTracker.trackEvent(context, event);
    }
}
