package com.belribex.lolicam;

import com.belribex.lolicam.widget.cropper.BgImageView;

import java.io.File;

final class CutpasteActivity$8 implements CutpasteEditFragment.BgImageCallback {
    final CutpasteActivity activity;

    CutpasteActivity$8(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBgTransform(float degrees, float ratioValue, float l, float t, float r, float b) {
        if (this.activity.editorFragment != null) {
            CutpasteEditFragment editor = this.activity.editorFragment;
            if (editor.bgImageView != null) {
                float dw;
                float dh;
                float availWidth;
                float availHeight;

                BgImageView bgImageView = editor.bgImageView;

                if (ratioValue >= 1.0F) {
                    dw = (float) bgImageView.screenWidth;
                    dh = (float) ((int) ((float) bgImageView.screenWidth / ratioValue));
                } else {
                    dw = (float) ((int) ((float) bgImageView.usableHeight * ratioValue));
                    dh = (float) bgImageView.usableHeight;
                }

                // l, t, r and b are fractions of the frame inset from each side, e.g. dw 1080 with
                // l = r = 0.1 leaves 864.
                float dl = l * dw;
                float dt = t * dh;
                availWidth = dw - dl - (r * dw);
                availHeight = dh - (b * dh) - dt;
                if (bgImageView.drawMatrix != null) {
                    // Starts the matrix from identity so that repeated transforms do not
                    // accumulate.
                    bgImageView.drawMatrix.reset();
                }

                bgImageView.setBitmap(bgImageView.bitmap);
                // Scale the bitmap so that it fills the available area
                float scale = 1.0F;
                // Which side sets the scale depends on both the frame ratio and the bitmap
                // orientation. The other side may then overflow or fall short of the area.
                if (ratioValue >= 1.0F) {
                    if (bgImageView.bitmapWidth <= bgImageView.bitmapHeight) {
                        scale = availWidth / (float) bgImageView.bitmapWidth;
                    } else if (bgImageView.bitmapWidth > bgImageView.bitmapHeight) {
                        scale = availHeight / (float) bgImageView.bitmapHeight;
                    }
                } else if (bgImageView.bitmapWidth >= bgImageView.bitmapHeight) {
                    scale = availHeight / (float) bgImageView.bitmapHeight;
                } else if (bgImageView.bitmapWidth < bgImageView.bitmapHeight) {
                    scale = availWidth / (float) bgImageView.bitmapWidth;
                }

                int fillWidth = (int) (scale * (float) bgImageView.bitmapWidth);
                int fillHeight = (int) (scale * (float) bgImageView.bitmapHeight);

                // The offsets give the centre of the available area inside the frame.
                int offX = (int) (availWidth / 2.0F + dl);
                int offY = (int) (availHeight / 2.0F + dt);

                bgImageView.savedMatrix.set(bgImageView.drawMatrix);
                bgImageView.midPoint.set(0.0F, 0.0F);
                bgImageView.drawMatrix.postScale(scale, scale, bgImageView.midPoint.x, bgImageView.midPoint.y);
                bgImageView.setImageMatrix(bgImageView.drawMatrix);
                // Centres the frame on the screen by adding half the spare space on the short
                // axis, e.g. usableHeight 1600 with a 720-tall frame adds 440.
                if (ratioValue >= 1.0F) {
                    offY += (bgImageView.usableHeight - (int) ((float) bgImageView.screenWidth / ratioValue)) / 2;
                } else {
                    offX += (bgImageView.screenWidth - (int) ((float) bgImageView.usableHeight * ratioValue)) / 2;
                }

                dw = (float) (fillWidth / 2);
                dh = (float) (fillHeight / 2);
                bgImageView.savedMatrix.set(bgImageView.drawMatrix);
                bgImageView.startPoint.set(dw, dh);
                // Moves the bitmap's centre (half its scaled size) onto the offsets. The rotation
                // below uses that same point as its pivot.
                bgImageView.drawMatrix.postTranslate((float) offX - dw, (float) offY - dh);
                bgImageView.setImageMatrix(bgImageView.drawMatrix);
                if (degrees != 0.0F) {
                    bgImageView.drawMatrix.postRotate(degrees, (float) offX, (float) offY);
                    bgImageView.setImageMatrix(bgImageView.drawMatrix);
                }
            }
        }


    }

    @Override
    public final void onBgPathChanged(String path) {
        if (this.activity.topFragment != null) {
            FilterListFragment filterFragment = this.activity.topFragment;
            if (filterFragment.adapter != null) {
                filterFragment.adapter.loadImage(path, false);
            }
        }

    }

    @Override
    public final void onToolbarVisibilityChanged(boolean visible) {
        // A visible toolbar hides back and save (8 is GONE); otherwise both are shown (0 is
        // VISIBLE).
        if (visible) {
            this.activity.backButton.setVisibility(8);
            this.activity.saveButton.setVisibility(8);
        } else {
            this.activity.backButton.setVisibility(0);
            this.activity.saveButton.setVisibility(0);
        }
    }

    @Override
    public final void onPromoEnabled(boolean active) {
        if (this.activity.promoFragment != null) {
            this.activity.promoFragment.setActive(active);
        }
    }

    @Override
    public final void onPromoDisabled(boolean inactive) {
        if (this.activity.promoFragment != null) {
            this.activity.promoFragment.setInactive(inactive);
        }
    }

    @Override
    public final void onImageSaved(String imagePath) {
        // Progress is dismissed and save is re-enabled before the file is scanned and handed on.
        this.activity.dismissProgress();
        this.activity.saveButton.setEnabled(true);

        MediaScanner.scanFile(LoliCamApplication.context, new File(imagePath));
        CutpasteActivity.access$1700(this.activity, imagePath);
    }
}
