package com.belribex.lolicam;

/**
 * Relays rotation progress to the tab listener and shows the tab again on cancel or confirm.
 */
final class CutphotoTabFragment$2 implements RotationFragment.RotateCallback {
    final CutphotoTabFragment tab;
    CutphotoTabFragment$2(CutphotoTabFragment tab) {
        this.tab = tab;
    }

    @Override
    public final void onCancel(float angle) {
        tab.listener.onProgress(angle);
        if (tab.listener != null) {
            tab.listener.onShow();
        }
    }

    @Override
    public final void onConfirm() {
        if (tab.listener != null) {
            tab.listener.onShow();
        }
    }

    @Override
    public final void onAngleChanged(float angle) {
        // Needs a listener. The angle goes straight to onProgress.
        tab.listener.onProgress(angle);
    }
}
