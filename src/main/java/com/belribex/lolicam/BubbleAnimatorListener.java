/*
 * Tears down a BubblePopup's bubble when its hide animation ends normally: the bubble is hidden,
 * removed from the window manager and its reference cleared.
 */
package com.belribex.lolicam;

import android.animation.Animator;
import android.view.View;

public final class BubbleAnimatorListener implements Animator.AnimatorListener {
    /**
     * Set on cancel and reset on start; Android also calls onAnimationEnd after a cancel, so this
     * flag keeps a cancelled run from removing the bubble.
     */
    private boolean cancelled;
    private final BubblePopup popup;

    public BubbleAnimatorListener(BubblePopup bubblePopup) {
        popup = bubblePopup;
    }

    @Override public final void onAnimationStart(Animator animator) {
        cancelled = false;
    }

    @Override public final void onAnimationEnd(Animator animator) {
        if (!cancelled && popup.bubbleView != null) {
            popup.bubbleView.setVisibility(View.INVISIBLE);
            try {
                popup.windowManager.removeView(popup.bubbleView);
            } catch (Exception e) {
            }
            popup.bubbleView = null;
        }
    }

    @Override public final void onAnimationCancel(Animator animator) {
        cancelled = true;
    }

    @Override public final void onAnimationRepeat(Animator animator) {
    }
}
