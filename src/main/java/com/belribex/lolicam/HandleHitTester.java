package com.belribex.lolicam;

/**
 * Finds which part of the crop window a touch lands on.
 */
public class HandleHitTester {

    /**
     * Corners first, then edges, then the inside (CENTER); null when the touch is outside the
     * window by more than radius.
     */
    public static CropHandle findHandle(float x, float y, float left, float top, float right, float bottom, float radius) {
        if (near(x, y, left, top, radius)) {
            return CropHandle.TOP_LEFT;
        } else if (near(x, y, right, top, radius)) {
            return CropHandle.TOP_RIGHT;
        } else if (near(x, y, left, bottom, radius)) {
            return CropHandle.BOTTOM_LEFT;
        } else if (near(x, y, right, bottom, radius)) {
            return CropHandle.BOTTOM_RIGHT;
        } else if (Math.abs(y - top) <= radius && x > left && x < right) {
            return CropHandle.TOP;
        } else if (Math.abs(y - bottom) <= radius && x > left && x < right) {
            return CropHandle.BOTTOM;
        } else if (Math.abs(x - left) <= radius && y > top && y < bottom) {
            return CropHandle.LEFT;
        } else if (Math.abs(x - right) <= radius && y > top && y < bottom) {
            return CropHandle.RIGHT;
        } else if (x >= left && x <= right && y >= top && y <= bottom) {
            return CropHandle.CENTER;
        }
        return null;
    }

    private static boolean near(float x, float y, float handleX, float handleY, float radius) {
        return Math.abs(x - handleX) <= radius && Math.abs(y - handleY) <= radius;
    }
}
