package com.belribex.lolicam;

import com.belribex.lolicam.widget.cropper.BgImageView;

final class CutpasteEditFragment$17 implements BgImageView.MatrixChangeListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$17(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onMatrixChanged() {
        // Any change to the background image matrix turns sticker editing off.
        CutpasteEditFragment.setStickerEditable(fragment, false);
    }
}
