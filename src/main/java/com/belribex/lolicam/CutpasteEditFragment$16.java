package com.belribex.lolicam;

import com.belribex.lolicam.widget.cropper.CropImageView;

final class CutpasteEditFragment$16 implements CropImageView.CropCallback {
    final CutpasteEditFragment fragment;
    CutpasteEditFragment$16(CutpasteEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onTouchStateChanged(boolean isTouching) {
        // Sticker editing follows the crop view's touch state.
        CutpasteEditFragment.setStickerEditable(fragment, isTouching);
    }

    @Override
    public final void onAspectRatioChanged(float ratio) {
        // Skipped once the activity is gone or finishing. Otherwise the ratio is applied and then
        // used as the scale.
        if (fragment.getActivity() != null) {
            if (!fragment.getActivity().isFinishing()) {
                fragment.applyAspectRatio(ratio);
                fragment.setScale(ratio);
            }
        }
    }
}
