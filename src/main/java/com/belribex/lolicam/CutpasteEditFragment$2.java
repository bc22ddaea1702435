package com.belribex.lolicam;

import android.view.View;

final class CutpasteEditFragment$2 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$2(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Clicking this hides every sticker view in the fragment.
        fragment.hideAllStickerViews();
    }
}
