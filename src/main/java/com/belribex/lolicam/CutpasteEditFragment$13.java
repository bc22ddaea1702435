package com.belribex.lolicam;

import android.annotation.SuppressLint;
import android.view.View;

final class CutpasteEditFragment$13 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$13(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    @SuppressLint("NewApi")
    public final void onClick(View v) {
        // Hides the top bar, refreshes the layout with the wrapped sticker if there is one, ends
        // sticker editing, then hides the controls.
        if (fragment.listener != null) {
            fragment.listener.setTopBarVisible(false);
        }

        if (fragment.stickerWrapper != null) {
            fragment.refreshStickerLayout(fragment.stickerWrapper.sticker);
        }

        fragment.finishStickerEdit();
        fragment.stickerControls.setVisibility(View.GONE);
    }
}
