package com.belribex.entity;

/**
 * One entry of the filter list file (filters/filters.wf, a JSON array read by FilterLoader).
 * lutImage and blendImage name the source images; their asset files sit under filters/ as
 * FileUtils.hashName(name) + ".wf". The intensities are the defaults, 0..1.
 */
public class FilterInfo {
    private String id;
    private String name;
    private boolean free;
    private String lutImage;
    private String blendImage;
    private float lutIntensity;
    private float blendIntensity;
    private float blurIntensity;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public String getLutImage() {
        return lutImage;
    }

    public void setLutImage(String lutImage) {
        this.lutImage = lutImage;
    }

    public String getBlendImage() {
        return blendImage;
    }

    public void setBlendImage(String blendImage) {
        this.blendImage = blendImage;
    }

    public float getLutIntensity() {
        return lutIntensity;
    }

    public void setLutIntensity(float lutIntensity) {
        this.lutIntensity = lutIntensity;
    }

    public float getBlendIntensity() {
        return blendIntensity;
    }

    public void setBlendIntensity(float blendIntensity) {
        this.blendIntensity = blendIntensity;
    }

    public float getBlurIntensity() {
        return blurIntensity;
    }

    public void setBlurIntensity(float blurIntensity) {
        this.blurIntensity = blurIntensity;
    }
}
