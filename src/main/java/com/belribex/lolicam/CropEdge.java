package com.belribex.lolicam;

import android.graphics.RectF;

/**
 * The four edges of the crop window. Each constant holds its edge's coordinate in view pixels.
 */
public enum CropEdge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /**
     * Smallest side of the crop window in pixels.
     */
    static final float MIN_CROP_LENGTH = 40f;

    public float position;

    public static float getCropWidth() {
        return RIGHT.position - LEFT.position;
    }

    public static float getCropHeight() {
        return BOTTOM.position - TOP.position;
    }

    /**
     * Moves this edge to coordinate, kept inside imageRect and at least MIN_CROP_LENGTH from the
     * opposite edge. Within snapRadius of the image border it snaps onto the border.
     */
    void moveTo(float coordinate, RectF imageRect, float snapRadius) {
        switch (this) {
            case LEFT:
                if (coordinate - imageRect.left < snapRadius) {
                    coordinate = imageRect.left;
                }
                position = Math.max(imageRect.left, Math.min(coordinate, RIGHT.position - MIN_CROP_LENGTH));
                break;
            case TOP:
                if (coordinate - imageRect.top < snapRadius) {
                    coordinate = imageRect.top;
                }
                position = Math.max(imageRect.top, Math.min(coordinate, BOTTOM.position - MIN_CROP_LENGTH));
                break;
            case RIGHT:
                if (imageRect.right - coordinate < snapRadius) {
                    coordinate = imageRect.right;
                }
                position = Math.min(imageRect.right, Math.max(coordinate, LEFT.position + MIN_CROP_LENGTH));
                break;
            case BOTTOM:
                if (imageRect.bottom - coordinate < snapRadius) {
                    coordinate = imageRect.bottom;
                }
                position = Math.min(imageRect.bottom, Math.max(coordinate, TOP.position + MIN_CROP_LENGTH));
                break;
        }
    }
}
