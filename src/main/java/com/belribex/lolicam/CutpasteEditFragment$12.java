package com.belribex.lolicam;

import android.view.View;

final class CutpasteEditFragment$12 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$12(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Click handler that changes no fragment state.
     */
    @Override
    public final void onClick(View v) {
    }
}
