/*
 * Records a fixed-length clip of a view, one frame each time the FrameLoop timer runs it. Every
 * run below maxFrames drains pending encoder output, renders the view region into a bitmap, passes
 * it to the owning ViewVideoRecorder, and reports it to the owner's listener. The first run after
 * that clears the timer, drains with end of stream, releases the recorder and reports
 * onEncodingFinished. frameCount is never reset, so one instance records one clip.
 */
package com.belribex.lolicam;

import android.graphics.Bitmap;
import android.view.View;

public final class FrameRecordTask implements Runnable {
    final ViewVideoRecorder owner;
    final View view;
    final int maxFrames;
    final int x, y, width, height;
    final float scale;
    final ViewVideoRecorder.FrameLoop timer;
    /**
     * Handed back to renderViewToBitmap on every tick, so a bitmap from an earlier frame can be
     * passed in again.
     */
    private Bitmap frame;
    private int frameCount;

    public FrameRecordTask(ViewVideoRecorder owner, View view, int x, int y, int width, int height, float scale, ViewVideoRecorder.FrameLoop timer) {
        this.owner = owner;
        // 72 frames, i.e. 6 seconds at the timer's 12 ticks per second.
        this.maxFrames = 6 * 12;
        this.view = view;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.timer = timer;
    }

    @Override
    public void run() {
        int i;
        if (frameCount < maxFrames) {
            // The post-increment gives a zero-based index: the first frame is 0 and the last is
            // maxFrames - 1, which is 71.
            i = frameCount++;

            // Pending output is drained before each new frame so encoder buffers do not back up.
            owner.drainEncoder(false);

            // 将bitmap绘制到surface上
            frame = ViewVideoRecorder.renderViewToBitmap(frame, view, x, y, width, height, scale);
            owner.drawFrame(frame);
            // The listener is read from the owner on every frame, so it can be set or cleared
            // while recording.
            if (owner.listener != null) {
                owner.listener.onFrame(i, frame);
            }
        } else {
            // signal end of stream
            timer.clear();
            // The finally block makes release and onEncodingFinished run even when the final drain
            // throws; the exception still propagates out of run.
            try {
                owner.drainEncoder(true);
            } finally {
                owner.release();

                if (owner.listener != null) {
                    owner.listener.onEncodingFinished();
                }
            }
        }
    }
}
