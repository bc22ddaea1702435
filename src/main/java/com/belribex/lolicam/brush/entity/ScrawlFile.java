/*
 * A read-only record of one brush from the brush file. Top-level fields give its name, thumbnail
 * and lock flag, and point to nested records for the line, the outline and the stamped images,
 * each exposed only through getters.
 */
package com.belribex.lolicam.brush.entity;

import java.util.List;

/**
 * One brush of assets/scrawl/scrawlFile.wf. scale holds one factor per brush size; lines, troke
 * (outline) and image are the brush's parts, each optional.
 */
public class ScrawlFile {
    private String brushName;
    private String thumb;
    private boolean lock;
    private List<Float> scale;
    private Lines lines;
    private Troke troke;
    private Image image;

    public String getBrushName() {
        return brushName;
    }

    public String getThumb() {
        return thumb;
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this record.
     */
    public List<Float> getScale() {
        return scale;
    }

    public Lines getLines() {
        return lines;
    }

    public Troke getTroke() {
        return troke;
    }

    public Image getImage() {
        return image;
    }

    public static class Lines {
        private int width;
        private int dashedSpacing;
        private int dashedWidth;
        private int shadowRadius;
        /**
         * The colours are kept as text here, not as colour ints.
         */
        private String color;
        private String shadowColor;
        private String bgImageName;

        public int getWidth() {
            return width;
        }

        public int getDashedSpacing() {
            return dashedSpacing;
        }

        public int getDashedWidth() {
            return dashedWidth;
        }

        public int getShadowRadius() {
            return shadowRadius;
        }

        public String getColor() {
            return color;
        }

        public String getShadowColor() {
            return shadowColor;
        }

        public String getBgImageName() {
            return bgImageName;
        }
    }

    public static class Troke {
        private int width;
        private String color;

        public int getWidth() {
            return width;
        }

        public String getColor() {
            return color;
        }
    }

    public static class Image {
        private int width;
        private int spacing;
        /**
         * A list, so one brush can name several images.
         */
        private List<String> name;
        private boolean rotation;

        public int getWidth() {
            return width;
        }

        public int getSpacing() {
            return spacing;
        }

        public List<String> getName() {
            return name;
        }

        public boolean isRotation() {
            return rotation;
        }
    }
}
