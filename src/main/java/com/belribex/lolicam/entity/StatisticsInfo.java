package com.belribex.lolicam.entity;

/**
 * Which ad slot and ad a download came from, so that its end can be reported.
 */
public class StatisticsInfo {
    private int slot;
    private String id;

    public StatisticsInfo(int slot, String id) {
        this.slot = slot;
        this.id = id;
    }

    public int getSlot() {
        return slot;
    }

    public String getId() {
        return id;
    }
}
