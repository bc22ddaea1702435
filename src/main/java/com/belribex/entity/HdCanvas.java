/*
 * Holds one export job for HdService.render, which scales the width x height canvas so its longest
 * side becomes maxDimension, fills it white, draws subHdList and then textInfos, and writes the
 * result to outputPath.
 */
package com.belribex.entity;

import android.graphics.Rect;

import java.util.List;

/**
 * Export description handed to HdService: the canvas size in editor pixels, the longest side of
 * the output, the layers bottom to top and the JPEG path to write.
 */
public class HdCanvas {
    private int width;
    private int height;
    /**
     * At 0 or below the scale is 1; for example, a 1080 x 1920 canvas with 3840 gives scale 2 and
     * a 2160 x 3840 JPEG, and each side is rounded to at least 1 pixel.
     */
    private int maxDimension;
    private Rect margins;
    /**
     * Missing parent folders are created before the file is written.
     */
    private String outputPath;
    /**
     * When null, no layers are drawn.
     */
    private List<SubHdCanvas> subHdList;
    private List<HdTextInfo> textInfos;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaxDimension() {
        return maxDimension;
    }

    public void setMaxDimension(int maxDimension) {
        this.maxDimension = maxDimension;
    }

    public Rect getMargins() {
        return margins;
    }

    public void setMargins(Rect margins) {
        this.margins = margins;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public List<SubHdCanvas> getSubHdList() {
        return subHdList;
    }

    public void setSubHdList(List<SubHdCanvas> subHdList) {
        this.subHdList = subHdList;
    }

    public List<HdTextInfo> getTextInfos() {
        return textInfos;
    }

    public void setTextInfos(List<HdTextInfo> textInfos) {
        this.textInfos = textInfos;
    }
}
