package com.belribex.lolicam;

import android.content.Context;
import android.content.SharedPreferences;

import com.belribex.anycam.binding.PaymentSubUIFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily counters of the payment screen: how often its feed was shown today, and the day change.
 */
public final class FeedCounter {
    private static final String PREF_NAME = "feed_counter";
    private static final String DAY_KEY = "day";
    private static final String FEED_COUNT_KEY = "feedCount";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * True on the first call of a new day (and on the first call ever); the day's feed count then
     * starts again at 0.
     */
    public static boolean check(Context context) {
        SharedPreferences prefs = prefs(context);
        String today = today();
        if (today.equals(prefs.getString(DAY_KEY, ""))) {
            return false;
        }
        prefs.edit().putString(DAY_KEY, today).putInt(FEED_COUNT_KEY, 0).apply();
        return true;
    }

    /** Counts one more showing of the payment feed. */
    public static void refresh(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(FEED_COUNT_KEY, prefs.getInt(FEED_COUNT_KEY, 0) + 1).apply();
    }

    public static int getFeedCount(Context context) {
        return prefs(context).getInt(FEED_COUNT_KEY, 0);
    }

    /** How many times the payment screen's picture was tapped, as the payment screen saved it. */
    public static int getClickCount(Context context) {
        return BelribexPrefs.getIntOrZero(context, PaymentSubUIFragment.clickCountKey);
    }
}
