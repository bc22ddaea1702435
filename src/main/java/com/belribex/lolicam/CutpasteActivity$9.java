package com.belribex.lolicam;

import android.widget.ImageView;

import com.cameras.faceycam.R;
import com.belribex.entity.Adjustment;
import com.belribex.entity.FilterInfo;

import java.util.Iterator;

final class CutpasteActivity$9 implements FilterListFragment.OnFilterChangeListener {
    final CutpasteActivity activity;

    CutpasteActivity$9(CutpasteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(int i) {
        // Slider values 0–100 map to an intensity of 0–1, e.g. 75 gives 0.75. The same value goes
        // to both the LUT and the blend.
        float f = ((float) i) / 100.0F;
        if (this.activity.currentFilterData != null) {
            if (this.activity.currentFilterData.getLutImage() != null) {
                this.activity.currentFilterData.setLutIntensity(f);
            }

            if (this.activity.currentFilterData.getBlendImage() != null) {
                this.activity.currentFilterData.setBlendIntensity(f);
            }

            if (this.activity.editorFragment != null) {
                CutpasteEditFragment editor = this.activity.editorFragment;
                float lutIntensity = this.activity.currentFilterData.getLutIntensity();
                f = this.activity.currentFilterData.getBlendIntensity();
                if (editor.filterProcessor != null) {
                    ImageFilterProcessor processor = editor.filterProcessor;
                    // A value outside 0–1 throws before anything is queued, so a progress above
                    // 100 fails here.
                    if (lutIntensity < 0.0F || lutIntensity > 1.0F || f < 0.0F || f > 1.0F) {
                        throw new IllegalArgumentException("intensity should be >-= 0.0 && <= 1.0");
                    }

                    try {
                        // The intensity change is queued on the renderer, and requestRender then
                        // triggers a frame that uses it.
                        processor.renderer.runOnDraw(new ImageFilterProcessor$2(processor, lutIntensity, f));
                    } catch (Exception e) {
                        throw e;
                    }

                    processor.renderer.requestRender();
                }
            }
        }

    }

    @Override
    public final void onFilterSelected(FilterInfo info) {
        CutpasteEditFragment editor;
        // Without an editor the filter is still applied to the activity state
        boolean flag = true;
        // The selection proceeds only when there is no editor, or when the editor's processor
        // exists and is ready. A missing processor blocks it.
        if (this.activity.editorFragment != null) {
            editor = this.activity.editorFragment;
            if (editor.filterProcessor == null) {
                flag = false;
            } else {
                flag = editor.filterProcessor.ready;
            }
        }

        if (flag) {
            // When the intro flag is set and the preview is visible, it either starts a frame
            // animation that hides the preview when done or releases the existing drawable.
            if (this.activity.shouldShowIntro) {
                CutpasteActivity.access$3600(this.activity);
                CutpasteActivity cutpasteActivity = this.activity;
                if (cutpasteActivity.previewImageView.getVisibility() != 8) {
                    if (cutpasteActivity.previewImageView.getDrawable() == null) {
                        ImageView imageView = cutpasteActivity.previewImageView;
                        CutpasteActivity$5 listener = new CutpasteActivity$5(cutpasteActivity);

                        FrameAnimationData frameData = new FrameAnimationData(imageView.getContext(), R.drawable.ag);
                        FrameAnimationDrawable animation = new FrameAnimationDrawable(frameData);
                        animation.listener = listener;
                        imageView.setImageDrawable(animation);
                    } else {
                        ImageViewHelper.recycleDrawable(cutpasteActivity.previewImageView);
                    }
                }
            }

            this.activity.currentFilterInfo = info;
            this.activity.currentFilterData = FilterLoader.load(this.activity, "filters", info);
            // A zero intensity in the loaded data counts as unset and is filled from the
            // FilterInfo.
            if (this.activity.currentFilterData.getLutImage() != null && this.activity.currentFilterData.getLutIntensity() == 0.0F) {
                this.activity.currentFilterData.setLutIntensity(info.getBlendIntensity());
            }

            if (this.activity.currentFilterData.getBlendImage() != null && this.activity.currentFilterData.getBlendIntensity() == 0.0F) {
                this.activity.currentFilterData.setBlendIntensity(info.getLutIntensity());
            }

            int progress;
            // The slider shows the LUT intensity if there is a LUT, otherwise the blend intensity,
            // otherwise 0. The cast truncates, e.g. 0.295 gives 29.
            if (this.activity.currentFilterData.getLutImage() != null) {
                progress = (int) (this.activity.currentFilterData.getLutIntensity() * 100.0F);
            } else if (this.activity.currentFilterData.getBlendImage() != null) {
                progress = (int) (this.activity.currentFilterData.getBlendIntensity() * 100.0F);
            } else {
                progress = 0;
            }

            // topFragment must be set here, because it is used without a null check.
            this.activity.topFragment.seekBar.setProgress(progress);
            // Blur is stored as an int on a 0–100 scale, e.g. 0.4 gives 40.
            this.activity.adjustmentData.setBlurIntensity((int) (info.getBlurIntensity() * 100.0F));
            if (this.activity.editorFragment != null) {
                editor = this.activity.editorFragment;
                if (editor.filterProcessor != null && editor.filterProcessor.ready) {
                    editor.filterInfo = info;
                    // The editor loads the filter data itself, applies the same zero-means-unset
                    // defaults and blur, and then renders.
                    editor.filterData = FilterLoader.load(editor.getContext(), "filters", info);
                    if (editor.filterData.getLutImage() != null && editor.filterData.getLutIntensity() == 0.0F) {
                        editor.filterData.setLutIntensity(info.getBlendIntensity());
                    }

                    if (editor.filterData.getBlendImage() != null && editor.filterData.getBlendIntensity() == 0.0F) {
                        editor.filterData.setBlendIntensity(info.getLutIntensity());
                    }

                    editor.adjustmentData.setBlurIntensity((int) (info.getBlurIntensity() * 100.0F));
                    editor.applyFilter(editor.filterData, editor.adjustmentData);
                }
            }

            if (this.activity.stickerPanelFragment != null) {
                AdjustmentPanel panel = this.activity.stickerPanelFragment;
                // Keeps the panel's blur entry in step. Its slider moves only when blur is the
                // selected adjustment.
                float blurIntensity = this.activity.adjustmentData.getBlurIntensity();
                Iterator iterator = panel.adjustments.iterator();

                // Mode 12 is the blur adjustment
                while (iterator.hasNext()) {
                    Adjustment adjustment = (Adjustment) iterator.next();
                    if (adjustment.getMode() == 12) {
                        adjustment.setIntensity(blurIntensity);
                        break;
                    }
                }

                if (panel.selectedAdjustment != null && panel.selectedAdjustment.getMode() == 12) {
                    panel.intensitySeekBar.setProgress((int) blurIntensity);
                }
            }
        }

    }

    @Override
    public final void onFilterDismissed() {
        // Clears the filter in both the activity and the editor. The adjustments are kept and
        // applied again without a filter.
        this.activity.currentFilterData = null;
        this.activity.currentFilterInfo = null;
        if (this.activity.editorFragment != null) {
            CutpasteEditFragment editor = this.activity.editorFragment;
            editor.applyFilter(null, this.activity.adjustmentData);
            editor.pendingData = null;
            editor.filterData = null;
            editor.filterInfo = null;
        }

    }
}
