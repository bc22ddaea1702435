package com.belribex.lolicam;

import android.view.View;

/**
 * Click handler that acts on the fragment's currently selected sticker.
 */
final class CutpasteEditFragment$1 implements View.OnClickListener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$1(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Requires a selected sticker. It posts message 5, clears the deleting flag, then drops
        // the sticker from the cache if it is there.
        StickerController sticker = fragment.selectedSticker;
        sticker.handler.sendEmptyMessage(5);
        sticker.deleting = false;
        if (fragment.stickerCache.contains(fragment.selectedSticker)) {
            fragment.stickerCache.remove(fragment.selectedSticker);
        }

    }
}
