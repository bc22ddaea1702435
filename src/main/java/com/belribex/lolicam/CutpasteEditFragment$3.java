package com.belribex.lolicam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

final class CutpasteEditFragment$3 implements Runnable {
    final CutpasteEditFragment fragment;
    final String path;

    CutpasteEditFragment$3(CutpasteEditFragment fragment, String path) {
        this.fragment = fragment;
        this.path = path;
    }

    @Override
    public final void run() {
        // Heap limit in MB. At 64 MB or less the target size drops from 1024 to 512 to cut decode
        // memory.
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
        Log.e("Memory", "maxMemory: " + maxMemory);
        int imgSize = 1024;
        if (maxMemory <= 64L) {
            imgSize = 512;
        }

        // Bounds are read first, then a sample size is chosen and the full decode enabled.
        BitmapFactory.Options options = BitmapOptionsUtil.readOptions(path);
        options.inSampleSize = BitmapOptionsUtil.computeSampleSize(options, imgSize, true);
        options.inJustDecodeBounds = false;
        final Bitmap bitmap = BitmapUtils.decodeSampledBitmap(fragment.getActivity(), path, options);
        fragment.getActivity().runOnUiThread(new CutpasteEditFragment$3$1(this, bitmap));
    }
}
