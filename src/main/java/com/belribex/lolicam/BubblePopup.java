/*
 * Places a floating text bubble above a SeekBar thumb by writing its size and offsets into window
 * layout params; height and vertical offset are measured once and cached.
 */
package com.belribex.lolicam;

import android.animation.AnimatorSet;
import android.content.Context;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

public final class BubblePopup {
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public TextView bubbleView;
    public AnimatorSet hideAnimator;
    private int[] location;

    public final void updatePosition(SeekBar seekBar, int value) {
        int width;
        int progress = seekBar.getProgress();
        // Width grows with the digit count of the current progress: below 10, below 100,
        // otherwise.
        if (progress < 10) {
            width = dpToPx(seekBar.getContext(), 27);
        } else if (progress < 100) {
            width = dpToPx(seekBar.getContext(), 32);
        } else {
            width = dpToPx(seekBar.getContext(), 37);
        }

        // Centers the bubble over the thumb: with a 300 px bar, 20 px padding on each side, value
        // 50 of max 100 and a 64 px bubble, left = 260*50/100 + 20 - 32 = 118; a max of zero
        // throws.
        int left =
                (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * value
                        / seekBar.getMax()
                        + seekBar.getPaddingLeft() - width / 2;
        layoutParams.width = width;
        layoutParams.x = left;

        // Only the first call measures y and height, so later moves of the SeekBar within its
        // window are not picked up.
        if (location == null) {
            layoutParams.height = dpToPx(seekBar.getContext(), 32);
            location = new int[2];
            seekBar.getLocationInWindow(location);
            layoutParams.y = location[1] - dpToPx(seekBar.getContext(), 37);
        }
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 27 dp at density 1.5 gives 41.
        return (int) (dp * density + 0.5f);
    }
}
