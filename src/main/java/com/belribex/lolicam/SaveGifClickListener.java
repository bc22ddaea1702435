package com.belribex.lolicam;

import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.cameras.faceycam.R;

import java.io.File;
import java.io.IOException;

/**
 * On a new thread, encodes the raw frames in the "gifImg" cache folder into one GIF in the output
 * folder. It then sends message 100 to the fragment's ResultHandler.
 */
final class SaveGifClickListener implements View.OnClickListener {
    final GifPreviewFragment fragment;

    SaveGifClickListener(GifPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (!this.fragment.isGifReady) {
            if (this.fragment.progressDialog == null) {
                this.fragment.progressDialog = new LoadingDialog(this.fragment.getHostActivity(), this.fragment.getStringRes(R.string.ei));
            }
            // Not cancelable, so the dialog stays up until message 100 dismisses it.
            this.fragment.progressDialog.setCancelable(false);
            this.fragment.progressDialog.show();
            if (this.fragment.handler == null) {
                this.fragment.handler = this.fragment.new ResultHandler(this.fragment);
            }
            final String filePath = this.fragment.filePath;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    Looper.prepare();
                    String dir = StorageHelper.getOutputDirPath(fragment.getHostActivity());
                    String str = StorageHelper.getCacheDir(fragment.getHostActivity()).getAbsolutePath() + "/gifImg";
                    File[] listFiles = new File(str).listFiles();
                    String[] strArr = new String[listFiles.length];
                    for (int i = 0; i < listFiles.length; i++) {
                        strArr[i] = listFiles[i].getAbsolutePath();
                    }
                    fragment.gifEncoder = new BitmapEncoder();
                    System.currentTimeMillis();
                    // The file name comes from System.nanoTime(), for example
                    // "<dir>/123456789.gif".
                    final String str2 = dir + "/" + (System.nanoTime() + ".gif");
                    GifEncoder gifWriter = new GifEncoder();
                    // 8.333333 rounds to a delay of 8.
                    gifWriter.frameDelay = Math.round(8.333333f);
                    gifWriter.repeat = 0;
                    gifWriter.quality = 5;
                    gifWriter.start(str2);
                    // frame size is taken from the first raw file's name
                    String[] split = strArr[0].split("_");
                    // Names must look like prefix_A_B.raw: "f_480_640.raw" splits into 480 and
                    // 640. Every frame is decoded at those two sizes.
                    String str3 = split[1];
                    String replace = split[2].replace(".raw", "");
                    int parseInt = Integer.parseInt(str3);
                    int parseInt2 = Integer.parseInt(replace);
                    // Frames are added in the order listFiles returned them.
                    for (String loadRawFile : strArr) {
                        gifWriter.addFrame(BitmapEncoder.loadBitmap(loadRawFile, parseInt, parseInt2));
                    }
                    gifWriter.finish();
                    System.currentTimeMillis();
                    // Set before the cache is deleted; a failed deletion is ignored and the GIF
                    // still counts as ready.
                    fragment.isGifReady = true;
                    try {
                        FileUtils.deleteRecursively(str);
                    } catch (IOException e) {
                    }
                    // The media scan and the completion message both run on the UI thread.
                    fragment.getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            MediaScanner.scanFile(fragment.getHostActivity(), str2);
                            fragment.handler.sendEmptyMessage(100);
                        }
                    });
                    Looper.loop();
                }
            }).start();
        } else {
            Toast.makeText(this.fragment.getHostActivity(), R.string.c4, Toast.LENGTH_SHORT).show();
        }
    }
}
