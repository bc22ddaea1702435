package com.belribex.lolicam;

import com.belribex.entity.Adjustment;

final class CutpasteActivity$10 implements AdjustmentPanel.AdjustmentListener {
    final CutpasteActivity activity;

    CutpasteActivity$10(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAdjusted(Adjustment adjustment, int i) {
        // The adjusted result is kept only while an editor fragment exists, so without one the
        // change is dropped.
        if (this.activity.editorFragment != null) {
            this.activity.adjustmentData = this.activity.editorFragment.applyAdjustment(adjustment, i);
        }
    }
}
