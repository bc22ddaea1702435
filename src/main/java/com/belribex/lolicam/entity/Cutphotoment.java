package com.belribex.lolicam.entity;

/**
 * One tool of the crop and rotate bar: its label and its icons for the normal and selected
 * states.
 */
public class Cutphotoment {
    private int resId;
    private int selectedDrawableId;
    private int normalDrawableId;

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
}
