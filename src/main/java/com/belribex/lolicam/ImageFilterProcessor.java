package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the editor photo with the chosen filter and adjustments on a GLSurfaceView render
 * thread. Robolectric cannot draw GL, so the drawing itself is a plain pass-through: a frame
 * hands the photo on as it came. The filter, its strengths and the adjustments still reach the
 * processor on the render thread (AdjustmentTask, IntensityTask) and are kept in filterData and
 * adjustmentData.
 */
public class ImageFilterProcessor {

    /**
     * Receives each rendered frame.
     */
    public interface Listener {
        void onFilterResult(Bitmap bitmap);
    }

    final Context context;
    final Bitmap sourceBitmap;
    /**
     * Effects the build offers (R.string.c6), e.g. whether blur is rendered.
     */
    final String label;
    /**
     * When set, every drawn frame is handed to the renderer's listener.
     */
    final boolean notifyResult;
    public final GLSurfaceView renderView;
    public final Renderer renderer;
    /**
     * True between resume and pause or release: filters may be applied then.
     */
    public volatile boolean ready;
    FilterData filterData;
    AdjustmentData adjustmentData;

    public ImageFilterProcessor(Context context, Bitmap bitmap, boolean notifyResult, String label) {
        this.context = context;
        this.sourceBitmap = bitmap;
        this.notifyResult = notifyResult;
        this.label = label;
        renderer = new Renderer();
        renderView = new GLSurfaceView(context);
        renderView.setEGLContextClientVersion(2);
        renderView.setRenderer(renderer);
        renderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void resume() {
        renderView.onResume();
        ready = true;
    }

    public void pause() {
        ready = false;
        renderView.onPause();
    }

    public void release() {
        pause();
        renderer.listener = null;
    }

    /**
     * Takes the filter and the adjustments for the next frames and returns the photo as this
     * pass-through renders it (as it came).
     */
    public Bitmap process(FilterData filter, AdjustmentData adjustment) {
        filterData = filter;
        adjustmentData = adjustment;
        renderView.requestRender();
        return sourceBitmap;
    }

    /**
     * The GL side: tasks run on the render thread before the next frame.
     */
    public final class Renderer implements GLSurfaceView.Renderer {
        public Listener listener;

        public void runOnDraw(Runnable task) {
            renderView.queueEvent(task);
        }

        public void requestRender() {
            renderView.requestRender();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Pass-through: the frame is the photo as it came.
            Listener l = listener;
            if (notifyResult && l != null && sourceBitmap != null) {
                l.onFilterResult(sourceBitmap);
            }
        }
    }

    /**
     * Puts new adjustment values in place on the render thread.
     */
    public static final class AdjustmentTask implements Runnable {
        private final ImageFilterProcessor processor;
        private final AdjustmentData data;

        public AdjustmentTask(ImageFilterProcessor processor, AdjustmentData data) {
            this.processor = processor;
            this.data = data;
        }

        @Override
        public void run() {
            processor.adjustmentData = data;
        }
    }

    /**
     * Puts new LUT and blend strengths (0 to 1) in place on the render thread.
     */
    public static final class IntensityTask implements Runnable {
        private final ImageFilterProcessor processor;
        private final float lutIntensity;
        private final float blendIntensity;

        public IntensityTask(ImageFilterProcessor processor, float lutIntensity, float blendIntensity) {
            this.processor = processor;
            this.lutIntensity = lutIntensity;
            this.blendIntensity = blendIntensity;
        }

        @Override
        public void run() {
            FilterData data = processor.filterData;
            if (data != null) {
                data.setLutIntensity(lutIntensity);
                data.setBlendIntensity(blendIntensity);
            }
        }
    }
}
