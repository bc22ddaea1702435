/*
 * Gives the layout an outline with 8 dp rounded corners and turns on outline clipping, so its
 * children draw only inside that shape.
 */
package com.belribex.lolicam.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * FrameLayout that clips its children to a rectangle with rounded corners.
 */
public class RoundFrameLayout extends FrameLayout {
    private static final float RADIUS_DP = 8.0f;

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converted to pixels once here, e.g. 16 px at density 2.
        final float radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Built from the view's current size whenever the outline is asked for, so it
                // follows resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this, the outline would only shape shadows and the children would not be
        // clipped.
        setClipToOutline(true);
    }
}
