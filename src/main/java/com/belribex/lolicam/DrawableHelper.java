package com.belribex.lolicam;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the camera screen's icons in code: level lists (one picture per image level), selected
 * state lists and selected text colours.
 */
public final class DrawableHelper {

    public static LevelListBuilder stateBuilder() {
        return new LevelListBuilder();
    }

    public static StateListBuilder stateDrawableBuilder() {
        return new StateListBuilder();
    }

    public static ColorBuilder colorBuilder() {
        return new ColorBuilder();
    }

    static void apply(View view, Drawable drawable) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if (view != null) {
            view.setBackground(drawable);
        }
    }

    /** Pictures for image levels 0, 1, 2... in the order added. */
    public static final class LevelListBuilder {
        private final List<Drawable> drawables = new ArrayList<>();

        public LevelListBuilder addStateRes(Context context, int drawableRes) {
            drawables.add(context.getResources().getDrawable(drawableRes));
            return this;
        }

        public LevelListDrawable build() {
            LevelListDrawable drawable = new LevelListDrawable();
            for (int level = 0; level < drawables.size(); level++) {
                drawable.addLevel(level, level, drawables.get(level));
            }
            return drawable;
        }

        /** Sets the level list as the image of an ImageView, else as the background. */
        public void applyTo(View view) {
            apply(view, build());
        }
    }

    /**
     * A state list: the states and drawables added in pairs, then fallbackDrawable for every
     * other state.
     */
    public static final class StateListBuilder {
        public final List<int[]> states = new ArrayList<>();
        public final List<Drawable> drawables = new ArrayList<>();
        public Drawable fallbackDrawable;

        /** The drawable shown while the view is selected. */
        public StateListBuilder addDrawable(Drawable drawable) {
            states.add(new int[]{android.R.attr.state_selected});
            drawables.add(drawable);
            return this;
        }

        public StateListBuilder addStateRes(Context context, int drawableRes) {
            return addDrawable(context.getResources().getDrawable(drawableRes));
        }

        /** The drawable for every other state. */
        public StateListBuilder addDrawableRes(Context context, int drawableRes) {
            fallbackDrawable = context.getResources().getDrawable(drawableRes);
            return this;
        }

        public StateListDrawable build() {
            StateListDrawable drawable = new StateListDrawable();
            for (int i = 0; i < states.size(); i++) {
                drawable.addState(states.get(i), drawables.get(i));
            }
            if (fallbackDrawable != null) {
                drawable.addState(new int[]{}, fallbackDrawable);
            }
            return drawable;
        }

        /** Sets the state list as the image of an ImageView, else as the background. */
        public void applyTo(View view) {
            apply(view, build());
        }
    }

    /** A text colour that turns targetColor while the view is selected. */
    public static final class ColorBuilder {
        public int normalColor;
        public int targetColor;

        public ColorBuilder color(int color) {
            this.normalColor = color;
            return this;
        }

        public ColorStateList build() {
            return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{targetColor, normalColor});
        }
    }
}
