package com.belribex.lolicam;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the Umeng share SDK's image media (not on Maven Central): an image file to share,
 * or, without a file, the app's own icon as a link thumbnail.
 */
public class ThumbImage {

    public enum Quality {
        QUALITY
    }

    public final Context context;
    public final File file;
    public Quality quality;

    public ThumbImage(Context context) {
        this(context, null);
    }

    public ThumbImage(Context context, File file) {
        this.context = context;
        this.file = file;
    }
}
