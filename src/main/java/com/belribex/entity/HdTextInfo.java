/*
 * Describes one text layer by its box and style; HdService passes the whole list to
 * TextOverlayRenderer.draw after undoing its own canvas scale, together with the scale factor.
 * Only points, text, font_size and color have setters; the other style fields can only be read
 * through this class.
 */
package com.belribex.entity;

import java.util.List;

/**
 * One text layer of an HD export: the box (two corner points, in canvas pixels before scaling)
 * and the text style that TextOverlayRenderer draws.
 */
public class HdTextInfo {
    /**
     * The coordinates are floats, so fractional editor positions survive until the output scale is
     * applied.
     */
    private List<PointsBean> points;
    private String text;
    private int text_type;
    private float font_size;
    private float min_font_size;
    private String font_name;
    /**
     * A list of strings, while stroke_color and shadow_color each hold a single string.
     */
    private List<String> color;
    private int color_style;
    private List<String> background_color;
    private String stroke_color;
    private float stroke_size;
    /**
     * An int, not a boolean; the shadow colour, opacity, radius and offsets are kept whatever its
     * value.
     */
    private int shadow_enabled;
    private String shadow_color;
    private float shadow_opacity;
    private float shadow_radius;
    private float shadow_dx;
    private float shadow_dy;
    private float line_space;
    private float label_space;
    /**
     * A free string rather than an enum, so any value passes through unchanged.
     */
    private String alignment;

    /**
     * Holds one x/y pair; its setters let a caller build points in code.
     */
    public static class PointsBean {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    public List<PointsBean> getPoints() {
        return points;
    }

    public void setPoints(List<PointsBean> points) {
        this.points = points;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getText_type() {
        return text_type;
    }

    public float getFont_size() {
        return font_size;
    }

    /**
     * font_size can be rewritten here, but min_font_size has only a getter, so the two cannot be
     * changed together through this class.
     */
    public void setFont_size(float font_size) {
        this.font_size = font_size;
    }

    public float getMin_font_size() {
        return min_font_size;
    }

    public String getFont_name() {
        return font_name;
    }

    public List<String> getColor() {
        return color;
    }

    public void setColor(List<String> color) {
        this.color = color;
    }

    public int getColor_style() {
        return color_style;
    }

    public List<String> getBackground_color() {
        return background_color;
    }

    public String getStroke_color() {
        return stroke_color;
    }

    public float getStroke_size() {
        return stroke_size;
    }

    public int getShadow_enabled() {
        return shadow_enabled;
    }

    public String getShadow_color() {
        return shadow_color;
    }

    public float getShadow_opacity() {
        return shadow_opacity;
    }

    public float getShadow_radius() {
        return shadow_radius;
    }

    public float getShadow_dx() {
        return shadow_dx;
    }

    public float getShadow_dy() {
        return shadow_dy;
    }

    public float getLine_space() {
        return line_space;
    }

    public float getLabel_space() {
        return label_space;
    }

    public String getAlignment() {
        return alignment;
    }
}
