/*
 * Each setter stores its value in a public field and returns the same object for chaining, and
 * each build() makes a new drawable from the fields' values at that moment. Builder and ShapeState
 * end in into or applyTo, which pass the result to setBackground, while a LayerDrawable from
 * Layers is set by the caller. dp() converts with the given context's display metrics, so the
 * Context-taking setters store device pixels, not dp.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the app's view backgrounds in code: rounded, gradient and stroked shapes (Builder),
 * selected/pressed state lists (ShapeState) and stacked layers (Layers). Sizes given with a
 * Context are dp; the public fields take pixels.
 */
public final class ShapeFactory {

    public static Builder create() {
        return new Builder();
    }

    public static ShapeState newState() {
        return new ShapeState();
    }

    public static Layers layer() {
        return new Layers();
    }

    /**
     * A null view is skipped, so into and applyTo can be given a view that was not found without
     * throwing.
     */
    public static void setBackground(View view, Drawable drawable) {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * Multiplies by the display density; e.g. 4 dp at density 3.0 gives 12.0 px. The result is a
     * float, which the stroke and inset callers round to whole pixels.
     */
    static float dp(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** A GradientDrawable: fill or gradient, corners and stroke. */
    public static final class Builder {
        /** GradientDrawable shape: 0 rectangle, 1 oval. */
        public int shape = GradientDrawable.RECTANGLE;
        /**
         * Read only while colors is null; the transparent default draws no fill unless a color or
         * gradient is set.
         */
        public int solidColor = Color.TRANSPARENT;
        /**
         * Gradient colors; while non-null, build() uses them and ignores solidColor.
         */
        public int[] colors;
        public GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        /** Corner radius in pixels. */
        public float cornerRadius;
        /** Per-corner radii in pixels (8 values), or null. */
        public float[] cornerRadii;
        /** Stroke width in pixels. */
        public int strokeWidth;
        /**
         * Used only when strokeWidth is above zero.
         */
        public int strokeColor;

        public Builder solidColor(int color) {
            this.solidColor = color;
            // Clearing the gradient lets a later solid color override an earlier gradient call;
            // gradient() leaves solidColor as it is, but it is unused while colors is set, so
            // whichever of the two is called last wins.
            this.colors = null;
            return this;
        }

        public Builder solidColor(String color) {
            // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on a string it cannot parse.
            return solidColor(Color.parseColor(color));
        }

        public Builder solidColor(Context context, int colorResId) {
            return solidColor(context.getResources().getColor(colorResId));
        }

        public Builder gradient(GradientDrawable.Orientation orientation, int startColor, int endColor) {
            this.orientation = orientation;
            this.colors = new int[]{startColor, endColor};
            return this;
        }

        public Builder cornerRadius(Context context, float radiusDp) {
            this.cornerRadius = dp(context, radiusDp);
            return this;
        }

        public Builder cornerRadii(Context context, float[] radiiDp) {
            // Each entry is converted on its own and the array keeps the caller's length;
            // GradientDrawable reads the radii as x,y pairs for the top-left, top-right,
            // bottom-right and bottom-left corners.
            float[] radii = new float[radiiDp.length];
            for (int i = 0; i < radiiDp.length; i++) {
                radii[i] = dp(context, radiiDp[i]);
            }
            this.cornerRadii = radii;
            return this;
        }

        public Builder stroke(Context context, float widthDp, int color) {
            // Rounded because setStroke takes whole pixels: 0.5 dp at density 1.5 is 0.75 px and
            // becomes 1, while 0.3 dp at density 1.0 becomes 0 and build() then draws no stroke.
            this.strokeWidth = Math.round(dp(context, widthDp));
            this.strokeColor = color;
            return this;
        }

        public GradientDrawable build() {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(shape);
            if (colors != null) {
                drawable.setOrientation(orientation);
                drawable.setColors(colors);
            } else {
                drawable.setColor(solidColor);
            }
            // Per-corner radii take precedence over cornerRadius, and stay in effect until the
            // field is set back to null.
            if (cornerRadii != null) {
                drawable.setCornerRadii(cornerRadii);
            } else {
                drawable.setCornerRadius(cornerRadius);
            }
            if (strokeWidth > 0) {
                drawable.setStroke(strokeWidth, strokeColor);
            }
            return drawable;
        }

        /** Builds and sets the drawable as the view's background. */
        public void into(View view) {
            setBackground(view, build());
        }
    }

    /**
     * A StateListDrawable of a selected, a pressed and a normal drawable (each optional).
     */
    public static final class ShapeState {
        public Drawable selectedDrawable;
        public Drawable pressedDrawable;
        public Drawable normal;

        public ShapeState selected(Drawable drawable) {
            this.selectedDrawable = drawable;
            return this;
        }

        public ShapeState selected(Context context, int drawableResId) {
            return selected(context.getResources().getDrawable(drawableResId));
        }

        public ShapeState pressed(Drawable drawable) {
            this.pressedDrawable = drawable;
            return this;
        }

        public ShapeState normal(Drawable drawable) {
            this.normal = drawable;
            return this;
        }

        public ShapeState normal(Context context, int drawableResId) {
            return normal(context.getResources().getDrawable(drawableResId));
        }

        public StateListDrawable build() {
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable shows the first entry whose states match, in the order added, so a
            // view both selected and pressed shows the selected drawable.
            if (selectedDrawable != null) {
                drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            }
            if (pressedDrawable != null) {
                drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            }
            if (normal != null) {
                // An empty state set matches every state, so this fallback must be added last;
                // added earlier it would hide the entries after it.
                drawable.addState(new int[]{}, normal);
            }
            return drawable;
        }

        /** Builds and sets the state list as the view's background. */
        public void applyTo(View view) {
            setBackground(view, build());
        }
    }

    /** Drawables stacked in order; each later layer may be inset at its bottom. */
    public static final class Layers {
        private final List<Drawable> drawables = new ArrayList<>();
        /**
         * Kept parallel to drawables by addLayer, so index i holds the inset of layer i.
         */
        private final List<Integer> bottomInsets = new ArrayList<>();

        public Layers addLayer(Drawable drawable, Context context, int bottomInsetDp) {
            drawables.add(drawable);
            // The inset is given in whole dp and stored as rounded pixels; e.g. 2 dp at density
            // 2.0 is stored as 4.
            bottomInsets.add(Math.round(dp(context, bottomInsetDp)));
            return this;
        }

        public LayerDrawable build() {
            // Layers are drawn in the order added, the first at the bottom.
            LayerDrawable layers = new LayerDrawable(drawables.toArray(new Drawable[0]));
            for (int i = 0; i < drawables.size(); i++) {
                // Only the bottom edge is inset, so layer i stops that many pixels above the
                // bottom and the layer below shows through there.
                layers.setLayerInset(i, 0, 0, 0, bottomInsets.get(i));
            }
            return layers;
        }
    }
}
