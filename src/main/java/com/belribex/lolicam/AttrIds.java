package com.belribex.lolicam;

import com.cameras.faceycam.R;

/**
 * Custom view attributes (res/values/edit.xml). CropImageView: 0 and 1 the ratio parts, 2 the
 * fixed-ratio flag, 3 the guideline mode.
 */
public final class AttrIds {
    public static final class styleable {
        public static final int[] CropImageView = R.styleable.CropImageView;
    }
}
