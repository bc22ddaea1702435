package com.belribex.entity;

/**
 * One tool of the adjustment panel: its label and icons, the effect it drives (mode) and its
 * current slider value. Double-ended tools run from -100 to 100 around 0, the others from 0 to
 * 100.
 */
public class Adjustment {
    /**
     * Modes as the panel builds them: 12 blur, 2 brightness, 3 sharpen, 6 shadow, 7 saturation,
     * 8 contrast, 9 vignette.
     */
    public static final int MODE_BRIGHTNESS = 2;
    public static final int MODE_SHARPEN = 3;
    public static final int MODE_SHADOW = 6;
    public static final int MODE_SATURATION = 7;
    public static final int MODE_CONTRAST = 8;
    public static final int MODE_VIGNETTE = 9;
    public static final int MODE_BLUR = 12;

    private int mode;
    private int resId;
    private int selectedDrawableId;
    private int normalDrawableId;
    private boolean doubleEndIntensity;
    private float intensity;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getSelectedDrawableId() {
        return selectedDrawableId;
    }

    public void setSelectedDrawableId(int selectedDrawableId) {
        this.selectedDrawableId = selectedDrawableId;
    }

    public int getNormalDrawableId() {
        return normalDrawableId;
    }

    public void setNormalDrawableId(int normalDrawableId) {
        this.normalDrawableId = normalDrawableId;
    }

    public boolean isDoubleEndIntensity() {
        return doubleEndIntensity;
    }

    public void setDoubleEndIntensity(boolean doubleEndIntensity) {
        this.doubleEndIntensity = doubleEndIntensity;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Writes the slider value of the adjustment's mode into data. Unknown modes change nothing.
     */
    public static void apply(Adjustment adjustment, int value, AdjustmentData data) {
        if (adjustment == null || data == null) return;
        switch (adjustment.getMode()) {
            case MODE_BLUR:
                data.setBlurIntensity(value);
                break;
            case MODE_BRIGHTNESS:
                data.setBrightnessIntensity(value);
                break;
            case MODE_SHARPEN:
                data.setSharpenIntensity(value);
                break;
            case MODE_SHADOW:
                data.setShadowIntensity(value);
                break;
            case MODE_SATURATION:
                data.setSaturationIntensity(value);
                break;
            case MODE_CONTRAST:
                data.setContrastIntensity(value);
                break;
            case MODE_VIGNETTE:
                data.setVignetteIntensity(value);
                break;
        }
    }
}
