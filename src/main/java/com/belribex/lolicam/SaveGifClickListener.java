/*
 * Builds a GIF from cached raw frames when tapped, unless one is already built, in which case it
 * only toasts. The UI thread shows a non-cancelable loading dialog and creates the fragment's
 * handler. A worker thread then sorts the frame files, encodes them into a new GIF in the output
 * folder, marks the fragment ready and deletes the frames. Back on the UI thread, it scans the new
 * file, sends message 100 so ResultHandler dismisses the dialog and toasts, and ends the worker's
 * loop.
 */
package com.belribex.lolicam;

import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.cameras.faceycam.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

final class SaveGifClickListener implements View.OnClickListener {
    final GifPreviewFragment fragment;

    SaveGifClickListener(GifPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (!this.fragment.isGifReady) {
            // The dialog is created once and reused for later saves.
            if (this.fragment.progressDialog == null) {
                this.fragment.progressDialog = new LoadingDialog(this.fragment.getHostActivity(), this.fragment.getString(R.string.ei));
            }
            this.fragment.progressDialog.setCancelable(false);
            this.fragment.progressDialog.show();
            // Created here on the UI thread, so the handler binds to the main looper and message
            // 100 is handled there.
            if (this.fragment.handler == null) {
                this.fragment.handler = this.fragment.new ResultHandler(this.fragment);
            }
            final String filePath = this.fragment.filePath;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    // The worker gets its own looper so it can stay alive until the UI runnable
                    // quits it.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    String dir = StorageHelper.getOutputDir(fragment.getHostActivity()).getAbsolutePath();
                    String frameDir = StorageHelper.getCacheDir(fragment.getHostActivity()).getAbsolutePath() + "/gifImg";
                    // The folder must hold at least one frame file.
                    File[] frameFiles = new File(frameDir).listFiles();
                    // Frames are named <index>_<w>_<h>.raw; they go into the GIF by index.
                    Arrays.sort(frameFiles, new Comparator<File>() {
                        @Override
                        public int compare(File a, File b) {
                            // Sorting by the numeric index puts "10_..." after "2_...", an order a
                            // plain name sort would reverse.
                            return Integer.parseInt(a.getName().split("_")[0]) - Integer.parseInt(b.getName().split("_")[0]);
                        }
                    });
                    String[] framePaths = new String[frameFiles.length];
                    for (int i = 0; i < frameFiles.length; i++) {
                        framePaths[i] = frameFiles[i].getAbsolutePath();
                    }
                    fragment.gifEncoder = new ViewVideoRecorder();
                    System.currentTimeMillis();
                    // The file name is the current nanoTime, such as 123456789.gif, so each save
                    // writes a new file.
                    final String gifPath = dir + "/" + (System.nanoTime() + ".gif");
                    GifEncoder gifWriter = new GifEncoder();
                    // Rounds to a frame delay of 8.
                    gifWriter.frameDelay = Math.round(8.333333f);
                    gifWriter.repeat = 0;
                    gifWriter.quality = 5;
                    gifWriter.start(gifPath);
                    // frame size is taken from the first raw file's name
                    String[] nameParts = frameFiles[0].getName().split("_");
                    String widthText = nameParts[1];
                    // For "3_480_640.raw" this gives width 480 and height 640; every frame is
                    // loaded at that size.
                    String heightText = nameParts[2].replace(".raw", "");
                    int width = Integer.parseInt(widthText);
                    int height = Integer.parseInt(heightText);
                    // Frames are added in index order.
                    for (String framePath : framePaths) {
                        gifWriter.addFrame(ViewVideoRecorder.loadBitmap(framePath, width, height));
                    }
                    gifWriter.finish();
                    System.currentTimeMillis();
                    // Set before the completion message is sent, so ResultHandler sees it and
                    // shows its toast, and later taps skip the rebuild.
                    fragment.isGifReady = true;
                    try {
                        FileUtils.deleteRecursively(frameDir);
                    } catch (IOException e) {
                    }
                    // Media scanning and the completion message run on the UI thread.
                    fragment.getHostActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            MediaScanner.scanFile(fragment.getHostActivity(), gifPath);
                            fragment.handler.sendEmptyMessage(100);
                            // The worker's loop below ends once the GIF is handed on.
                            looper.quit();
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
