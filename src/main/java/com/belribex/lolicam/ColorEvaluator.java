/*
 * Blends two ARGB color ints for property animations. Red, green and blue are converted to linear
 * light with a 2.2 power curve, interpolated there, and converted back, while alpha is blended
 * directly. The class keeps no state, so the one shared instance from getInstance can serve every
 * animator.
 */
package com.belribex.lolicam;

import android.animation.TypeEvaluator;

public final class ColorEvaluator implements TypeEvaluator {
    private static final ColorEvaluator INSTANCE = new ColorEvaluator();

    public static ColorEvaluator getInstance() {
        return INSTANCE;
    }

    /**
     * Both values must be Integer, or the cast throws ClassCastException. Example: opaque black to
     * opaque white at fraction 0.5 gives linear 0.5 per channel, and 0.5^(1/2.2)*255 ≈ 186, so the
     * result is 0xFFBABABA rather than the plain midpoint 0xFF808080.
     */
    @Override
    public final Object evaluate(float fraction, Object startValue, Object endValue) {
        // Decode start color components
        int startColor = (Integer) startValue;
        float startAlpha = ((startColor >> 24) & 0xFF) / 255f;
        float startRed = (float) Math.pow(((startColor >> 16) & 0xFF) / 255f, 2.2);
        float startGreen = (float) Math.pow(((startColor >> 8) & 0xFF) / 255f, 2.2);
        float startBlue = (float) Math.pow((startColor & 0xFF) / 255f, 2.2);

        // Decode end color components
        int endColor = (Integer) endValue;
        float endAlpha = ((endColor >> 24) & 0xFF) / 255f;
        float endRed = (float) Math.pow(((endColor >> 16) & 0xFF) / 255f, 2.2);
        float endGreen = (float) Math.pow(((endColor >> 8) & 0xFF) / 255f, 2.2);
        float endBlue = (float) Math.pow((endColor & 0xFF) / 255f, 2.2);

        // Interpolate
        float interpolatedAlpha = startAlpha + (endAlpha - startAlpha) * fraction;
        float interpolatedRed = startRed + (endRed - startRed) * fraction;
        float interpolatedGreen = startGreen + (endGreen - startGreen) * fraction;
        float interpolatedBlue = startBlue + (endBlue - startBlue) * fraction;

        // Apply gamma correction and convert back to 0-255 range
        interpolatedRed = (float) Math.pow(interpolatedRed, 1 / 2.2) * 255;
        interpolatedGreen = (float) Math.pow(interpolatedGreen, 1 / 2.2) * 255;
        interpolatedBlue = (float) Math.pow(interpolatedBlue, 1 / 2.2) * 255;

        // Recombine components into a color integer
        int finalColor = (Math.round(interpolatedAlpha * 255) << 24) |
                (Math.round(interpolatedRed) << 16) |
                (Math.round(interpolatedGreen) << 8) |
                Math.round(interpolatedBlue);

        // An alpha of 255 shifted left by 24 sets the sign bit, so opaque results are negative
        // ints, which is the ARGB int form Android colors use.
        return finalColor;
    }
}
