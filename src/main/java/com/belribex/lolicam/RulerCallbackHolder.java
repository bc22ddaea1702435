package com.belribex.lolicam;

/**
 * Holds the callback type of the rotation ruler.
 */
public final class RulerCallbackHolder {
    private RulerCallbackHolder() {
    }

    public interface RulerCallback {
        /**
         * The absolute angle the ruler shows now, in degrees.
         */
        void onAngleChanged(float angle);
    }
}
