package com.belribex.lolicam;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Shared instances created once at class load. The first two are visible only within this package.
 */
public final class Interpolators {
    static final Interpolator linearInterpolator = new LinearInterpolator();
    static final Interpolator customInterpolator = new CustomInterpolator();
    public static final Interpolator easeInInterpolator = new EaseInInterpolator();
    public static final Interpolator easeOutInterpolator = new EaseOutInterpolator();
    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
}
