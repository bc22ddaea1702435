package com.belribex.lolicam.entity;

import java.util.List;

/**
 * A template's meta.json (contains "version"). Numbers are kept as strings: scale (width / height),
 * screen and andscreen (the design width), bgArea (photo placement), filter, idDelBackground ("1"
 * letterboxes the photo), svgInfo (mask) and stickers.
 */
public class TuleEdtData {
    private String scale;
    private String screen;
    private String andscreen;
    private String filter;
    private String idDelBackground;
    private BgArea bgArea;
    private SvgInfo svgInfo;
    private List<TuleEdtStickers> stickers;

    public String getScale() {
        return scale;
    }

    public String getScreen() {
        return screen;
    }

    public String getAndscreen() {
        return andscreen;
    }

    public String getFilter() {
        return filter;
    }

    public String getIdDelBackground() {
        return idDelBackground;
    }

    public BgArea getBgArea() {
        return bgArea;
    }

    public SvgInfo getSvgInfo() {
        return svgInfo;
    }

    public List<TuleEdtStickers> getStickers() {
        return stickers;
    }

    /**
     * Placement of the photo under the template.
     */
    public static class BgArea {
        private String degrees;
        private String left;
        private String top;
        private String right;
        private String bottom;

        public String getDegrees() {
            return degrees;
        }

        public String getLeft() {
            return left;
        }

        public String getTop() {
            return top;
        }

        public String getRight() {
            return right;
        }

        public String getBottom() {
            return bottom;
        }
    }

    /**
     * The mask: an SVG path in a width x height space, a fill colour (hex without '#') or an image
     * file (relative to the template folder, with its leading '/'), mode "tile" or "stretch".
     */
    public static class SvgInfo {
        private String svg;
        private float width;
        private float height;
        private boolean dragSvg;
        private String file;
        private String mode;
        private String fill;

        public String getSvg() {
            return svg;
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(float width) {
            this.width = width;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public boolean isDragSvg() {
            return dragSvg;
        }

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getMode() {
            return mode;
        }

        public String getFill() {
            return fill;
        }
    }
}
