package com.belribex.lolicam.entity;

/**
 * Use of a sticker (sid) or template (tid), uploaded by AdStatistics.uploadResStats.
 */
public class ResStat {
    private String type;
    private String sid;
    private String tid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
