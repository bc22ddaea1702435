package com.belribex.lolicam;

/**
 * Hides the preview once its frame animation ends; 8 is View.GONE.
 */
final class CutpasteActivity$5 implements FrameAnimationDrawable.FrameAnimationListener {
    final CutpasteActivity activity;

    CutpasteActivity$5(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd() {
        this.activity.previewImageView.setVisibility(8);
    }
}
