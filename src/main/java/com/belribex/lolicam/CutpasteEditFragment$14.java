package com.belribex.lolicam;

import android.view.View;

final class CutpasteEditFragment$14 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$14(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Clicking this clears the fragment's current sticker selection.
        fragment.deselectSticker();
    }
}
