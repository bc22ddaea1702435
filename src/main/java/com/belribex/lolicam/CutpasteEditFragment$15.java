package com.belribex.lolicam;

import android.graphics.Bitmap;

final class CutpasteEditFragment$15 implements ImageFilterProcessor.Listener {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$15(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFilterResult(final Bitmap bitmap) {
        // Storing and applying the filtered bitmap both run on the UI thread, which keeps view
        // updates there.
        this.fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                fragment.bgBitmap = bitmap;
                fragment.setBgBitmap(bitmap);
            }
        });
    }
}
