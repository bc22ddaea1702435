package com.belribex.lolicam.entity;

/**
 * One sticker of a template's meta.json: file, frame "{x, y, w, h}" (x, y fractions of the frame,
 * w, h in units of the template's screen width), bounds (same form, width "0" = use the frame
 * size), alpha 0-1, angle in radians, enable marks a mirrored sticker, index orders the stickers.
 */
public class TuleEdtStickers {
    private String file;
    private boolean enable;
    private String frame;
    private String bounds;
    private String alpha;
    private String angle;
    private String index;

    public String getFile() {
        return file;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getFrame() {
        return frame;
    }

    public String getBounds() {
        return bounds;
    }

    public String getAlpha() {
        return alpha;
    }

    public String getAngle() {
        return angle;
    }

    public String getIndex() {
        return index;
    }
}
