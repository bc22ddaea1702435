package com.belribex.lolicam;

import android.graphics.Bitmap;

final class CutpasteEditFragment$3$1 implements Runnable {
    final CutpasteEditFragment$3 task;
    final Bitmap bitmap;

    CutpasteEditFragment$3$1(CutpasteEditFragment$3 task, Bitmap bitmap) {
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Results are applied only while the activity still exists and is not finishing.
        if (task.fragment.getActivity() != null && !task.fragment.getActivity().isFinishing()) {
            task.fragment.sourceBitmap = bitmap;
            task.fragment.refreshBgRatio();
            task.fragment.bgImageView.loadBitmap(task.fragment.sourceBitmap);
            task.fragment.bgImageView.fitToScreen();
            task.fragment.showSourceBitmap(task.fragment.sourceBitmap);
            // The template broadcast needs both name and path non-null and non-empty. The sticker
            // broadcast needs only a non-empty file.
            if(task.fragment.templateName !=null && task.fragment.templatePath!=null && !task.fragment.templateName.isEmpty() && !task.fragment.templatePath.isEmpty()){
                StickerUtils.broadcastTemplate(task.fragment.getActivity(),task.fragment.templatePath,task.fragment.templateName);
            }
            if(task.fragment.stickerFile != null && !task.fragment.stickerFile.isEmpty()){
                StickerUtils.broadcastStickerFile(task.fragment.getActivity(),task.fragment.stickerFile,task.fragment.stickerFileName);
            }
        }

    }
}
