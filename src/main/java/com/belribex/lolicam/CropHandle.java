/*
 * A drag on the crop window is turned into new edge positions here. Each constant wraps a Resizer
 * holding the edge it moves with y (TOP or BOTTOM) and the edge it moves with x (LEFT or RIGHT);
 * null means that axis is not dragged. Resizers write straight into the static positions of
 * CropEdge, so all handles share one crop window. The free resize relies on CropEdge.moveTo for
 * clamping and snapping. The ratio resize first calls moveTo, then rewrites the edges so that
 * width / height equals the target.
 */
package com.belribex.lolicam;

import android.graphics.RectF;

/**
 * The parts of the crop window a finger can drag. Each resizer moves the edges it owns; with a
 * target ratio the other edges follow so the window keeps that ratio.
 */
public enum CropHandle {
    TOP_LEFT(new Resizer(CropEdge.TOP, CropEdge.LEFT)),
    TOP_RIGHT(new Resizer(CropEdge.TOP, CropEdge.RIGHT)),
    BOTTOM_LEFT(new Resizer(CropEdge.BOTTOM, CropEdge.LEFT)),
    BOTTOM_RIGHT(new Resizer(CropEdge.BOTTOM, CropEdge.RIGHT)),
    LEFT(new Resizer(null, CropEdge.LEFT)),
    TOP(new Resizer(CropEdge.TOP, null)),
    RIGHT(new Resizer(null, CropEdge.RIGHT)),
    BOTTOM(new Resizer(CropEdge.BOTTOM, null)),
    CENTER(new Resizer(null, null));

    public final Resizer resizer;

    CropHandle(Resizer resizer) {
        this.resizer = resizer;
    }

    /**
     * Both fields null marks CENTER, and both resize methods test for that pair first.
     */
    public static class Resizer {
        private final CropEdge horizontalEdge;
        private final CropEdge verticalEdge;

        Resizer(CropEdge horizontalEdge, CropEdge verticalEdge) {
            this.horizontalEdge = horizontalEdge;
            this.verticalEdge = verticalEdge;
        }

        /**
         * Free resize: the owned edges go to (x, y). The centre handle moves the whole window so
         * that its centre is at (x, y), kept inside imageRect.
         */
        public void resize(float x, float y, RectF imageRect, float snapRadius) {
            // Moving the window keeps its size and clamps its centre. Example: the width is 100
            // and the image spans 0 to 300; at x = 20 the centre becomes max(50, min(20, 250)) =
            // 50, so LEFT = 0 and RIGHT = 100.
            if (horizontalEdge == null && verticalEdge == null) {
                float halfWidth = CropEdge.getCropWidth() / 2;
                float halfHeight = CropEdge.getCropHeight() / 2;
                float centerX = Math.max(imageRect.left + halfWidth, Math.min(x, imageRect.right - halfWidth));
                float centerY = Math.max(imageRect.top + halfHeight, Math.min(y, imageRect.bottom - halfHeight));
                CropEdge.LEFT.position = centerX - halfWidth;
                CropEdge.RIGHT.position = centerX + halfWidth;
                CropEdge.TOP.position = centerY - halfHeight;
                CropEdge.BOTTOM.position = centerY + halfHeight;
                return;
            }
            // TOP and BOTTOM follow the finger's y, and LEFT and RIGHT follow its x.
            if (horizontalEdge != null) {
                horizontalEdge.moveTo(y, imageRect, snapRadius);
            }
            if (verticalEdge != null) {
                verticalEdge.moveTo(x, imageRect, snapRadius);
            }
        }

        /**
         * Resize keeping width / height = targetRatio. A corner follows the finger on the axis
         * that gives the larger window; an edge handle resizes the other axis about its centre.
         */
        public void resize(float x, float y, float targetRatio, RectF imageRect, float snapRadius) {
            // Moving the whole window never changes its ratio, so the free resize is enough.
            if (horizontalEdge == null && verticalEdge == null) {
                resize(x, y, imageRect, snapRadius);
                return;
            }
            // After both edges move, the larger side is cut down to match the other. Example:
            // ratio 1 with a dragged size of 200 by 120 gives a width of 120.
            if (horizontalEdge != null && verticalEdge != null) {
                horizontalEdge.moveTo(y, imageRect, snapRadius);
                verticalEdge.moveTo(x, imageRect, snapRadius);
                float width = CropEdge.getCropWidth();
                float height = CropEdge.getCropHeight();
                if (width / height > targetRatio) {
                    width = height * targetRatio;
                } else {
                    height = width / targetRatio;
                }
                // The dragged edge is placed again from the edge that did not move. Because the
                // side only shrinks, the dragged edge moves back towards that edge and stays
                // inside imageRect.
                if (verticalEdge == CropEdge.LEFT) {
                    CropEdge.LEFT.position = CropEdge.RIGHT.position - width;
                } else {
                    CropEdge.RIGHT.position = CropEdge.LEFT.position + width;
                }
                if (horizontalEdge == CropEdge.TOP) {
                    CropEdge.TOP.position = CropEdge.BOTTOM.position - height;
                } else {
                    CropEdge.BOTTOM.position = CropEdge.TOP.position + height;
                }
                return;
            }
            // A top or bottom handle derives the width from the new height, capped to the image
            // width, and keeps the horizontal centre clamped so the new width fits.
            if (horizontalEdge != null) {
                horizontalEdge.moveTo(y, imageRect, snapRadius);
                float width = Math.min(CropEdge.getCropHeight() * targetRatio, imageRect.width());
                float center = Math.max(imageRect.left + width / 2,
                        Math.min((CropEdge.LEFT.position + CropEdge.RIGHT.position) / 2, imageRect.right - width / 2));
                CropEdge.LEFT.position = center - width / 2;
                CropEdge.RIGHT.position = center + width / 2;
                // The height is taken again from the width, so a capped width also lowers the
                // height. Example: ratio 2 and a height of 100 ask for a width of 200; with an
                // image 150 wide the width is 150 and the height 75.
                float height = width / targetRatio;
                if (horizontalEdge == CropEdge.TOP) {
                    CropEdge.TOP.position = CropEdge.BOTTOM.position - height;
                } else {
                    CropEdge.BOTTOM.position = CropEdge.TOP.position + height;
                }
            } else {
                // This mirrors the branch above for a left or right handle: the height comes from
                // the width, capped to the image height and centred vertically, then the width is
                // taken again from that height.
                verticalEdge.moveTo(x, imageRect, snapRadius);
                float height = Math.min(CropEdge.getCropWidth() / targetRatio, imageRect.height());
                float center = Math.max(imageRect.top + height / 2,
                        Math.min((CropEdge.TOP.position + CropEdge.BOTTOM.position) / 2, imageRect.bottom - height / 2));
                CropEdge.TOP.position = center - height / 2;
                CropEdge.BOTTOM.position = center + height / 2;
                float width = height * targetRatio;
                if (verticalEdge == CropEdge.LEFT) {
                    CropEdge.LEFT.position = CropEdge.RIGHT.position - width;
                } else {
                    CropEdge.RIGHT.position = CropEdge.LEFT.position + width;
                }
            }
        }
    }
}
