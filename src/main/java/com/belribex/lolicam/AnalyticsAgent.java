package com.belribex.lolicam;

import android.content.Context;

/**
 * Analytics events of the album screen (see {@link AnalyticsTracker}).
 */
public final class AnalyticsAgent {

    public static void onEvent(Context context, String event) {
        AnalyticsTracker.trackEvent(context, event);
    }
}
