/*
 * Carries the adjustment slider values as floats for Java serialization; Adjustment.apply writes
 * one field per tool mode and widens the int slider value, so a slider at -35 is stored as -35.0.
 */
package com.belribex.entity;

import java.io.Serializable;

/**
 * Adjustment values applied with a filter, each on the 0..100 scale (brightness, contrast,
 * saturation and shadow also take -100..0). 0 means off.
 */
public class AdjustmentData implements Serializable {
    private float beatifyIntensity;
    private float blurIntensity;
    private float brightnessIntensity;
    private float contrastIntensity;
    private float saturationIntensity;
    private float sharpenIntensity;
    private float shadowIntensity;
    private float vignetteIntensity;

    public float getBeatifyIntensity() {
        return beatifyIntensity;
    }

    public void setBeatifyIntensity(float beatifyIntensity) {
        this.beatifyIntensity = beatifyIntensity;
    }

    public float getBlurIntensity() {
        return blurIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 12, the blur tool.
     */
    public void setBlurIntensity(float blurIntensity) {
        this.blurIntensity = blurIntensity;
    }

    public float getBrightnessIntensity() {
        return brightnessIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 2, the brightness tool.
     */
    public void setBrightnessIntensity(float brightnessIntensity) {
        this.brightnessIntensity = brightnessIntensity;
    }

    public float getContrastIntensity() {
        return contrastIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 8, the contrast tool.
     */
    public void setContrastIntensity(float contrastIntensity) {
        this.contrastIntensity = contrastIntensity;
    }

    public float getSaturationIntensity() {
        return saturationIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 7, the saturation tool.
     */
    public void setSaturationIntensity(float saturationIntensity) {
        this.saturationIntensity = saturationIntensity;
    }

    public float getSharpenIntensity() {
        return sharpenIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 3, the sharpen tool.
     */
    public void setSharpenIntensity(float sharpenIntensity) {
        this.sharpenIntensity = sharpenIntensity;
    }

    public float getShadowIntensity() {
        return shadowIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 6, the shadow tool.
     */
    public void setShadowIntensity(float shadowIntensity) {
        this.shadowIntensity = shadowIntensity;
    }

    public float getVignetteIntensity() {
        return vignetteIntensity;
    }

    /**
     * Adjustment.apply writes here for mode 9, the vignette tool.
     */
    public void setVignetteIntensity(float vignetteIntensity) {
        this.vignetteIntensity = vignetteIntensity;
    }
}
