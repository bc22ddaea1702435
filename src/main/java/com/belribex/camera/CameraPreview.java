package com.belribex.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.lolicam.CameraEngine;
import com.belribex.lolicam.CameraManager;
import com.belribex.lolicam.LutRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The camera preview with its filter, and the capture. With GL, a raised captureRequested is
 * served after the next drawn frame: the filtered 720 x 1280 frame is read back and handed to
 * captureCallback on the GL thread.
 * Pass-through where GL cannot draw (Robolectric: no GL surface is ever created): the capture is
 * served on the next camera preview frame from the camera's own picture (takePicture), decoded,
 * turned upright and scaled to the surface size, unfiltered. Robolectric's camera returns an empty
 * picture; an empty surface-sized frame then stands in for it.
 */
public class CameraPreview extends CameraEngine {

    /** Receives the captured frame. */
    public interface CaptureCallback {
        void onCapture(Bitmap bitmap);
    }

    public CaptureCallback captureCallback;
    public volatile boolean captureRequested;
    /** The filter being shown, null for none. */
    public FilterData currentFilter;
    private boolean pictureTaking;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilter(final FilterData filter, final AdjustmentData adjustment) {
        currentFilter = filter;
        final LutRenderer lutRenderer = renderer;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                lutRenderer.setFilter(filter, adjustment);
            }
        });
        requestRender();
    }

    public void setAdjustment(final AdjustmentData adjustment) {
        final LutRenderer lutRenderer = renderer;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                lutRenderer.setAdjustment(adjustment);
            }
        });
        requestRender();
    }

    @Override
    protected void onFrameDrawn(int width, int height) {
        if (captureRequested && captureCallback != null) {
            captureRequested = false;
            captureCallback.onCapture(LutRenderer.readFrame(width, height));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (rendererReady || !captureRequested || captureCallback == null || pictureTaking) {
            return;
        }
        pictureTaking = true;
        CameraManager.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera camera) {
                pictureTaking = false;
                CameraManager.startPreview();
                captureRequested = false;
                captureCallback.onCapture(toSurfaceFrame(jpeg));
            }
        });
    }

    private Bitmap toSurfaceFrame(byte[] jpeg) {
        Bitmap picture = jpeg != null && jpeg.length > 0 ? BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) : null;
        if (picture == null) {
            return Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(CameraManager.getOrientation());
        if (CameraManager.isFrontCamera()) {
            matrix.postScale(-1f, 1f);
        }
        Bitmap upright = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        Bitmap frame = Bitmap.createScaledBitmap(upright, surfaceWidth, surfaceHeight, true);
        if (upright != frame) {
            upright.recycle();
        }
        if (picture != upright && picture != frame) {
            picture.recycle();
        }
        return frame;
    }

    /**
     * Writes the bitmap as a JPEG named by the time into dir and returns its path; nothing is
     * written for a null bitmap or on failure.
     */
    public static String saveBitmap(String dir, Bitmap bitmap) {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                file.delete();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return file.getAbsolutePath();
    }
}
