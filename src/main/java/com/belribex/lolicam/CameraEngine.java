package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * GL camera view: opens the camera through CameraManager, streams its frames into the
 * LutRenderer's SurfaceTexture and draws them on demand. Under Robolectric no GL surface is ever
 * created, so the renderer never becomes ready; the camera still opens and starts, and
 * CameraPreview serves captures from the camera's own picture instead (see there).
 */
public class CameraEngine extends GLSurfaceView implements Camera.PreviewCallback {
    /** Size of the surface buffer; the view keeps this aspect at its measured width. */
    public int surfaceWidth = 720;
    public int surfaceHeight = 1280;
    /** Wanted camera preview and picture size, landscape. */
    public Point previewConfig = new Point(1280, 720);
    /** -1 until startPreview chooses a camera. */
    public int cameraId = -1;
    /** Set by startPreview; null until then. */
    public CameraManager.CameraStateListener previewListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LutRenderer renderer;
    /** True while the GL surface exists and the renderer draws. */
    public volatile boolean rendererReady;
    /** While false the last frame stays on screen; startPreview turns it on again. */
    public volatile boolean previewEnabled = true;
    SurfaceTexture surfaceTexture;

    /** Switches to the next camera; posted on mainHandler. */
    public static final class SwitchTask implements Runnable {
        private final CameraEngine engine;

        public SwitchTask(CameraEngine engine) {
            this.engine = engine;
        }

        @Override
        public void run() {
            engine.stopCamera();
            engine.cameraId = (engine.cameraId + 1) % CameraManager.getCameraCount();
            engine.openCamera();
        }
    }

    public CameraEngine(Context context) {
        this(context, null);
    }

    public CameraEngine(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new LutRenderer(this);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * surfaceHeight / surfaceWidth);
    }

    public void startPreview(int cameraId, CameraManager.CameraStateListener listener) {
        this.cameraId = cameraId < CameraManager.getCameraCount() ? cameraId : 0;
        previewListener = listener;
        openCamera();
    }

    void openCamera() {
        CameraManager.init(getContext());
        if (!CameraManager.open(cameraId)) {
            return;
        }
        CameraManager.configure(previewConfig);
        renderer.setRotation(CameraManager.getOrientation(), CameraManager.isFrontCamera());
        if (surfaceTexture != null) {
            CameraManager.setPreviewTexture(surfaceTexture);
        } else {
            CameraManager.setPreviewCallback(this);
        }
        CameraManager.startPreview();
        previewEnabled = true;
        if (previewListener != null) {
            previewListener.onCameraStarted(!CameraManager.hasFlash());
        }
    }

    void stopCamera() {
        CameraManager.release();
        if (previewListener != null) {
            previewListener.onCameraStopped();
        }
    }

    /**
     * Called on the GL thread once the renderer made its texture; the camera streams into it
     * from then on.
     */
    void onSurfaceTextureCreated(final SurfaceTexture texture) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                surfaceTexture = texture;
                if (CameraManager.camera != null) {
                    CameraManager.setPreviewCallback(null);
                    CameraManager.stopPreview();
                    CameraManager.setPreviewTexture(texture);
                    CameraManager.startPreview();
                }
            }
        });
    }

    /** Called on the GL thread after each drawn frame. */
    protected void onFrameDrawn(int width, int height) {
    }

    /** Camera frames reach here only while no GL surface exists. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    @Override
    public void onPause() {
        super.onPause();
        rendererReady = false;
        surfaceTexture = null;
        stopCamera();
    }

    public void release() {
        CameraManager.release();
        previewListener = null;
    }
}
