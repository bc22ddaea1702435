package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Static facade over the one open android.hardware.Camera. CameraEngine opens and releases it;
 * the camera screen tunes it (focus, flash, preview size). Every call is a no-op while no camera
 * is open, and open/startPreview do nothing when already done.
 */
public final class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * Told when the engine's camera has started and when it stopped. The flag of onCameraStarted
     * is true when the open camera has no flash (a front lens, for instance).
     */
    public interface CameraStateListener {
        void onCameraStarted(boolean noFlash);

        void onCameraStopped();
    }

    static Camera camera;
    static int cameraId = -1;
    static boolean previewing;
    static Context context;

    private CameraManager() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the last chosen camera (0 when none) unless one is open.
     */
    public static boolean open() {
        return open(cameraId != -1 ? cameraId : 0);
    }

    /**
     * Opens the given camera, releasing another one first. Returns false when it cannot be opened.
     */
    public static synchronized boolean open(int id) {
        if (camera != null && cameraId == id) {
            return true;
        }
        release();
        try {
            camera = Camera.open(id);
            cameraId = id;
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Fail to open camera " + id, e);
            camera = null;
            return false;
        }
    }

    public static synchronized void release() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "Fail to release camera", e);
            }
            camera = null;
            previewing = false;
        }
    }

    public static boolean isFrontCamera() {
        Camera.CameraInfo info = getCameraInfo();
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Sensor orientation of the open camera in degrees, 90 when unknown.
     */
    public static int getOrientation() {
        Camera.CameraInfo info = getCameraInfo();
        return info != null ? info.orientation : 90;
    }

    private static Camera.CameraInfo getCameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
            return info;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * True when the open camera offers a flash mode other than off.
     */
    public static boolean hasFlash() {
        if (camera == null) {
            return false;
        }
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_ON)
                || modes.contains(Camera.Parameters.FLASH_MODE_AUTO));
    }

    /**
     * Continuous picture focus where offered, else auto.
     */
    public static String defaultFocusMode() {
        if (camera != null) {
            List<String> modes = camera.getParameters().getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            }
        }
        return Camera.Parameters.FOCUS_MODE_AUTO;
    }

    public static void setFocusMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(mode)) {
            params.setFocusMode(mode);
            setParameters(params);
        }
    }

    /**
     * 0 off, 1 on, 2 torch, 3 auto; a mode the camera lacks is left out.
     */
    public static void setFlashMode(int mode) {
        if (camera == null) {
            return;
        }
        String flash = mode == 1 ? Camera.Parameters.FLASH_MODE_ON
                : mode == 2 ? Camera.Parameters.FLASH_MODE_TORCH
                : mode == 3 ? Camera.Parameters.FLASH_MODE_AUTO
                : Camera.Parameters.FLASH_MODE_OFF;
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(flash)) {
            params.setFlashMode(flash);
            setParameters(params);
        }
    }

    /**
     * Picks the supported preview and picture sizes nearest to the wanted one (landscape, e.g.
     * 1280 x 720).
     */
    public static void configure(Point size) {
        if (camera == null || size == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size preview = nearest(params.getSupportedPreviewSizes(), size);
        if (preview != null) {
            params.setPreviewSize(preview.width, preview.height);
        }
        Camera.Size picture = nearest(params.getSupportedPictureSizes(), size);
        if (picture != null) {
            params.setPictureSize(picture.width, picture.height);
        }
        setParameters(params);
    }

    private static Camera.Size nearest(List<Camera.Size> sizes, Point size) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (best == null || Math.abs(s.width * s.height - size.x * size.y)
                        < Math.abs(best.width * best.height - size.x * size.y)) {
                    best = s;
                }
            }
        }
        return best;
    }

    private static void setParameters(Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Fail to set camera parameters", e);
        }
    }

    public static void setPreviewTexture(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(texture);
        } catch (Exception e) {
            Log.e(TAG, "Fail to set preview texture", e);
        }
    }

    public static void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setPreviewCallback(callback);
        }
    }

    public static void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public static void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public static void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null || !previewing) {
            return;
        }
        try {
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Log.e(TAG, "Fail to auto focus", e);
        }
    }

    /**
     * Takes a still; the JPEG bytes come back to the callback, which restarts the preview
     * (takePicture stops it).
     */
    public static void takePicture(Camera.PictureCallback jpegCallback) {
        if (camera == null) {
            return;
        }
        previewing = false;
        camera.takePicture(null, null, jpegCallback);
    }
}
