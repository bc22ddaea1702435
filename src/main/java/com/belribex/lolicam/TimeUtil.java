package com.belribex.lolicam;

/**
 * Request timestamps.
 */
public final class TimeUtil {

    /** Seconds since the epoch, as the server's sign and ts parameters expect. */
    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }
}
