package com.belribex.lolicam;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Frame animations on image views.
 */
public final class AnimationHelper {

    /** Shows the drawable in the view and starts it when it is a frame animation. */
    public static void startAnimation(ImageView view, int drawableRes) {
        view.setImageResource(drawableRes);
        Drawable drawable = view.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
    }
}
