package com.belribex.lolicam;

import android.content.Context;

/**
 * dp to pixel conversion.
 */
public final class DensityUtil {

    /** Pixels for dp on this screen, rounded to the nearest pixel. */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
