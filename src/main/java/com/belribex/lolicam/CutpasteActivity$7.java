package com.belribex.lolicam;

/**
 * Starting an edit closes the filter list, and finishing closes the effect panel.
 */
final class CutpasteActivity$7 implements CutpasteEditFragment.EditStateListener {
    final CutpasteActivity activity;

    CutpasteActivity$7(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onEditStarted() {
        this.activity.hideFilterFragment();
    }

    @Override
    public final void onEditFinished() {
        this.activity.hideEffectFragment();
    }
}
