package com.belribex.lolicam;

import com.belribex.lolicam.widget.cropper.BgImageView;

/**
 * Passes crop and rotate panel events to the editor fragment. Each handler does nothing while
 * editorFragment is null.
 */
final class CutpasteActivity$11 implements CropRotatePanel.TabListener {
    final CutpasteActivity activity;

    CutpasteActivity$11(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onShow() {
        if (this.activity.editorFragment != null) {
            this.activity.editorFragment.disableRotate();
        }
    }

    @Override
    public final void onHide() {
        if (this.activity.editorFragment != null) {
            CutpasteEditFragment editor = this.activity.editorFragment;
            editor.cropChanged = true;
            editor.cropView.setAlpha(1.0F);
            editor.cropView.getCropSize();

            try {
                // The ratio is width over height, e.g. a 300x400 crop gives 0.75. On any exception
                // it falls back to 1.
                editor.cropScale = (float) editor.cropView.cropWidth / editor.cropView.cropHeight;
            } catch (Exception e) {
                editor.cropScale = 1.0F;
            }

            editor.cropView.cropLocked = false;
        }

    }

    @Override
    public final void onPageSelected(int i) {
        if (this.activity.editorFragment != null) {
            CutpasteEditFragment editor = this.activity.editorFragment;
            editor.cropChanged = true;
            // The page index picks a fixed ratio: 1 square, 3 for 3:4, 4 for 4:3, 9 for 9:16, 16
            // for 16:9. Any other page keeps the previous cropScale.
            switch (i) {
                case 1:
                    editor.cropView.setAlpha(1.0F);
                    editor.cropScale = 1.0F;
                    editor.cropView.setFixedAspectRatio(true);
                    editor.cropView.setCropSize(50, 50);
                    editor.cropView.invalidate();
                    break;
                case 3:
                    editor.cropView.setAlpha(1.0F);
                    editor.cropScale = 0.75F;
                    editor.cropView.setFixedAspectRatio(true);
                    editor.cropView.setCropSize(30, 40);
                    editor.cropView.invalidate();
                    break;
                case 4:
                    editor.cropView.setAlpha(1.0F);
                    editor.cropScale = 1.3333F;
                    editor.cropView.setFixedAspectRatio(true);
                    editor.cropView.setCropSize(40, 30);
                    editor.cropView.invalidate();
                    break;
                case 9:
                    editor.cropView.setAlpha(1.0F);
                    editor.cropScale = 0.5625F;
                    editor.cropView.setFixedAspectRatio(true);
                    editor.cropView.setCropSize(23, 40);
                    editor.cropView.invalidate();
                    break;
                case 16:
                    editor.cropView.setAlpha(1.0F);
                    editor.cropScale = 1.7777F;
                    editor.cropView.setFixedAspectRatio(true);
                    editor.cropView.setCropSize(32, 18);
                    editor.cropView.invalidate();
            }

            // This runs after every page change, including pages without a case, so the current
            // cropScale is always pushed again.
            editor.applyAspectRatio(editor.cropScale);
            editor.setScale(editor.cropScale);
        }
    }

    @Override
    public final void onStart() {
        if (this.activity.editorFragment != null) {
            // Fits the image to the screen before any rotation steps are applied.
            this.activity.editorFragment.bgImageView.fitToScreen();
        }
    }

    @Override
    public final void onFinish() {
        if (this.activity.editorFragment != null) {
            BgImageView imageView = this.activity.editorFragment.bgImageView;
            // Turns -90 degrees about the middle of the screen width and usable height. The halves
            // use integer division, e.g. 1080 wide gives 540.
            imageView.drawMatrix.postRotate(-90.0F, (float) (imageView.screenWidth / 2), (float) (imageView.usableHeight / 2));
            imageView.setImageMatrix(imageView.drawMatrix);
        }
    }

    @Override
    public final void onProgress(float v) {
        if (this.activity.editorFragment != null) {
            BgImageView imageView = this.activity.editorFragment.bgImageView;
            // Each call adds v degrees to the current matrix, so v is an increment, not an
            // absolute angle.
            imageView.drawMatrix.postRotate(v, (float) (imageView.screenWidth / 2), (float) (imageView.usableHeight / 2));
            imageView.setImageMatrix(imageView.drawMatrix);
        }
    }
}
