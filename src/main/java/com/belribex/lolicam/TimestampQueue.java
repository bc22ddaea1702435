/*
 * Holds a list of items and a timestamp that starts at zero.
 */
package com.belribex.lolicam;

import java.util.LinkedList;

public final class TimestampQueue {
    private final LinkedList<Object> items = new LinkedList<>();
    private long timestamp;

    public TimestampQueue() {
        timestamp = 0;
    }

}
