/*
 * Keeps one shared instance of each of five animation interpolators, from the support library and
 * the platform, so callers reuse them instead of creating their own.
 */
package com.belribex.lolicam;

import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public final class Interpolators {
    /**
     * These two are package-private; the other three are public and usable outside this package.
     */
    static final Interpolator linearInterpolator = new LinearInterpolator();
    static final Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    public static final Interpolator easeInInterpolator = new FastOutLinearInInterpolator();
    public static final Interpolator easeOutInterpolator = new LinearOutSlowInInterpolator();
    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
}
