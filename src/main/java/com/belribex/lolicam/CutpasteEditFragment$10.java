package com.belribex.lolicam;

import android.view.View;

final class CutpasteEditFragment$10 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$10(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Requires a selected sticker. It posts message 71 and then clears its flipping flag.
        StickerController sticker = fragment.selectedSticker;
        sticker.handler.sendEmptyMessage(71);
        sticker.flipping = false;
    }
}
