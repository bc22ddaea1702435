/*
 * Listens to a ViewVideoRecorder run on behalf of a CutpasteEditFragment. It stores frames whose
 * index is below 24 as raw pixel files in dir, then reports the finished video file through the
 * fragment's bgImageCallback.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;

final class VideoSaveListener implements ViewVideoRecorder.EncodeListener {
    final CutpasteEditFragment fragment;
    final String dir;
    final File file;

    VideoSaveListener(CutpasteEditFragment fragment, String dir, File file) {
        this.fragment = fragment;
        this.dir = dir;
        this.file = file;
    }

    @Override
    public final void onFrame(int index, Bitmap bitmap) {
        if (index < 24) {
            // The width is fixed at 240 and the height keeps the aspect ratio, truncated; for
            // example, 720x1280 becomes 240x426.
            Bitmap raw = Bitmap.createScaledBitmap(bitmap, 240, bitmap.getHeight() * 240 / bitmap.getWidth(), true);
            // The size goes in the name, such as "3_240_426.raw", because the raw dump has no
            // header and loadBitmap needs the size to read it.
            String framePath = dir + "/" + index + "_" + raw.getWidth() + "_" + raw.getHeight() + ".raw";
            ViewVideoRecorder.saveBitmap(framePath, raw);
        }

    }

    @Override
    public final void onEncodingFinished() {
        // The saved file path is reported on the UI thread, unless the fragment has left its
        // activity meanwhile.
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (fragment.bgImageCallback != null) {
                    fragment.bgImageCallback.onImageSaved(file.getPath());
                }
            }
        });
    }
}
