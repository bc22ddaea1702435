/*
 * Holds one filter for display and export; CameraPreview.setFilter stores it as the current filter
 * and queues it with an AdjustmentData for the renderer, and HdService.startRender takes one
 * alongside an export.
 */
package com.belribex.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * A loaded filter: the 512 x 512 lookup image (8 x 8 tiles of 64 x 64) and the blend image, with
 * their intensities (0..1). The images are not serialized; a copy handed to another process
 * carries lutImagePath/blendImagePath (asset paths) instead.
 */
public class FilterData implements Cloneable, Serializable {
    private String name;
    /**
     * Transient, so after Java deserialization this and blendImage are null and only the path
     * fields remain to reload them from.
     */
    private transient Bitmap lutImage;
    private transient Bitmap blendImage;
    private String lutImagePath;
    private String blendImagePath;
    private float lutIntensity;
    private float blendIntensity;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getLutImage() {
        return lutImage;
    }

    public void setLutImage(Bitmap lutImage) {
        this.lutImage = lutImage;
    }

    public Bitmap getBlendImage() {
        return blendImage;
    }

    public void setBlendImage(Bitmap blendImage) {
        this.blendImage = blendImage;
    }

    public String getLutImagePath() {
        return lutImagePath;
    }

    public void setLutImagePath(String lutImagePath) {
        this.lutImagePath = lutImagePath;
    }

    public String getBlendImagePath() {
        return blendImagePath;
    }

    public void setBlendImagePath(String blendImagePath) {
        this.blendImagePath = blendImagePath;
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

    /**
     * Object.clone copies the fields one by one, so the copy shares these Bitmap objects and
     * recycling one through either copy affects both; because the class implements Cloneable, the
     * declared exception is not thrown here.
     */
    @Override
    public FilterData clone() throws CloneNotSupportedException {
        return (FilterData) super.clone();
    }
}
