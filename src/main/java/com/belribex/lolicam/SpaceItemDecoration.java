package com.belribex.lolicam;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item the same offsets (pixels) on its four sides, plus an extra offset before the
 * first item and after the last one of a horizontal list.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int firstStart;
    private final int lastEnd;

    public SpaceItemDecoration(int left, int top, int right, int bottom) {
        this(left, top, right, bottom, 0, 0);
    }

    public SpaceItemDecoration(int left, int top, int right, int bottom, int firstStart, int lastEnd) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.firstStart = firstStart;
        this.lastEnd = lastEnd;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(left, top, right, bottom);
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left += firstStart;
        }
        if (position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1) {
            outRect.right += lastEnd;
        }
    }
}
