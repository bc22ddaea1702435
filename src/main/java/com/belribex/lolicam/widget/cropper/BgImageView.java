/*
 * An ImageView that shows one bitmap and lets the user drag, pinch-zoom and rotate it by editing a
 * single Matrix that it applies as its image matrix. At construction it measures the screen, and
 * setBitmap records the bitmap size, which fitToScreen and scaleAndCenter use to build a starting
 * matrix. Touch handling is installed by setCropIgv or loadBitmap. Each gesture snapshots
 * drawMatrix into savedMatrix and rebuilds the matrix from that snapshot on every move. The public
 * matrices and points are shared between the touch handler and scaleAndCenter, and the listener is
 * notified on moves and finger lifts.
 */
package com.belribex.lolicam.widget.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belribex.lolicam.DensityUtil;

@SuppressLint("NewApi")
public class BgImageView extends ImageView {
    public int screenWidth;
    public int usableHeight;
    public Bitmap bitmap;
    float startSpacing;
    private Context context;
    private int screenHeight;
    private View frontView;
    private CropImageView cropView;
    /**
     * Default size in pixels, used by the scale methods through bitmapWidth and bitmapHeight until
     * setBitmap supplies the real size.
     */
    private int baseWidth = 1600;
    private int baseHeight = 845;
    private int toolbarHeightDp = 195;
    public int bitmapWidth = baseWidth;
    public int bitmapHeight = baseHeight;
    public float bitmapRatio = 1f;
    public boolean touchEnabled = false;
    /**
     * drawMatrix is the live transform; savedMatrix holds it as it was at gesture start, so each
     * move event applies its total offset once instead of adding to the previous event's result.
     */
    public Matrix drawMatrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    float startRotation = 0;
    boolean rotateEnabled = true;
    public float zoomScale = 1f;
    private MatrixChangeListener callback = null;

    public BgImageView(Context context) {
        super(context);
        initDisplay(context);
    }

    public BgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDisplay(context);
    }

    public BgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDisplay(context);
    }

    private void initDisplay(Context context) {
        this.context = context;
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
        // usableHeight is the screen height minus toolbarHeightDp converted by DensityUtil; for
        // example, if the conversion gives 390 px on a 2000 px screen, it is 1610.
        usableHeight = screenHeight - DensityUtil.dpToPx(this.context, toolbarHeightDp);
    }

    public void setFrontView(View view) {
        this.frontView = view;
    }

    public void setCropIgv(CropImageView cropIgv) {
        cropView = cropIgv;
        // Each call installs a fresh listener that replaces any earlier one, so touchMode starts
        // again at 0.
        setupTouchListener();
    }

    public final void setBitmap(Bitmap bitmap) {

        this.bitmap = bitmap;
        bitmapWidth = this.bitmap.getWidth();
        bitmapHeight = this.bitmap.getHeight();
        bitmapRatio = (float) bitmapWidth / bitmapHeight;
        setImageBitmap(this.bitmap);
    }

    private void setupTouchListener() {
        this.setOnTouchListener(new OnTouchListener() {
            // 0 means idle, 1 means one-finger drag, 2 means two-finger pinch and rotate.
            int touchMode = 0;

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (frontView != null) {
                            frontView.setAlpha(1);
                        }
                        savedMatrix.set(drawMatrix);
                        startPoint.set(event.getX(), event.getY());
                        touchMode = 1;

                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        float deltaX = event.getX(0) - event.getX(1);
                        float deltaY = event.getY(0) - event.getY(1);
                        // atan2 gives the angle of the line from pointer 1 to pointer 0, in
                        // degrees between -180 and 180; later moves subtract it to get the
                        // relative turn.
                        startRotation = (float) Math.toDegrees(Math.atan2(
                                event.getY(0) - event.getY(1),
                                event.getX(0) - event.getX(1)));

                        startSpacing = (float) Math.sqrt(deltaX * deltaX + deltaY
                                * deltaY);
                        // Fingers less than 10 px apart do not start a pinch, which also keeps
                        // startSpacing well away from zero before it is used as a divisor.
                        if (startSpacing > 10f) {
                            savedMatrix.set(drawMatrix);
                            midPoint.set((event.getX(0) + event.getX(1)) / 2,
                                    (event.getY(0) + event.getY(1)) / 2);
                            touchMode = 2;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    // Lifting any finger ends the gesture, so a finger left on the screen after a
                    // pinch moves nothing until a new ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        if (callback != null) {
                            callback.onMatrixChanged();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (frontView != null) {
                            frontView.setAlpha(1);
                        }
                        // The listener runs before this event's matrix change, so it sees the
                        // matrix from the previous event.
                        if (callback != null) {
                            callback.onMatrixChanged();
                        }

                        if (touchMode == 2) {
                            float moveDeltaX = event.getX(0) - event.getX(1);
                            float moveDeltaY = event.getY(0) - event.getY(1);
                            float newSpacing = (float) Math.sqrt(moveDeltaX
                                    * moveDeltaX + moveDeltaY * moveDeltaY);
                            // The scale and rotation are relative to the pinch start, so the
                            // matrix is restored before they are applied.
                            drawMatrix.set(savedMatrix);
                            if (newSpacing > 10f) {
                                // The scale is relative to the start; for example, fingers that
                                // began 100 px apart and are now 150 px apart give 1.5 about the
                                // pinch midpoint.
                                float scale = (newSpacing / startSpacing);
                                drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            }
                            if (rotateEnabled) {
                                float rotate = (float) Math.toDegrees(Math.atan2(
                                        event.getY(0) - event.getY(1),
                                        event.getX(0) - event.getX(1))) - startRotation;
                                drawMatrix.postRotate(rotate, midPoint.x, midPoint.y);
                            }
                        } else if (touchMode == 1) {
                            drawMatrix.set(savedMatrix);
                            drawMatrix.postTranslate(event.getX() - startPoint.x,
                                    event.getY() - startPoint.y);

                        }
                        break;

                }

                // ImageView only draws with this matrix when its scale type is MATRIX.
                view.setImageMatrix(drawMatrix);
                // Consuming every event keeps the rest of the gesture coming to this listener.
                return true; // 触发事件后处理
            }
        });
    }

    /**
     * For example, 1200x900 (ratio 1.33) fills the width, 2000x800 (ratio 2.5) fills usableHeight,
     * 900x1200 (ratio 0.75) fills usableHeight and 600x1200 (ratio 0.5) fills the width. The 0.75
     * bound can only matter for portrait images and the 16/9 bound only for landscape ones.
     */
    public float getInitBitmapScale() {
        float scale = 1f;
        if (bitmapWidth == bitmapHeight) {
            scale = (float) screenWidth / bitmapWidth;
        } else {
            float ratio = (float) bitmapWidth / bitmapHeight;
            if (bitmapWidth > bitmapHeight) {
                if (0.75f <= ratio && ratio <= 16f / 9f) {
                    scale = (float) screenWidth / bitmapWidth;
                } else {
                    scale = (float) usableHeight / bitmapHeight;
                }
            } else {
                if (0.75f <= ratio && ratio <= 16f / 9f) {
                    scale = (float) usableHeight / bitmapHeight;
                } else {
                    scale = (float) screenWidth / bitmapWidth;
                }
            }
        }
        return scale;
    }

    public void setRotateEnable(boolean enable) {
        rotateEnabled = enable;
    }

    /**
     * drawMatrix is not reset here, so the new bitmap appears with whatever transform the previous
     * one had.
     */
    public final void loadBitmap(Bitmap bm) {
        setBitmap(bm);
        setupTouchListener();
        setImageMatrix(drawMatrix);
    }

    public final void fitToScreen() {
        drawMatrix.reset();
        float scale;
        if (bitmapWidth >= bitmapHeight) {
            scale = (float) screenWidth / bitmapWidth;
        } else {
            scale = (float) usableHeight / bitmapHeight;
            // A tall image fitted to usableHeight may be too wide; for example, 1000x2000 with
            // usableHeight 1600 gives 0.8, which is 800 px wide and only gets capped if the screen
            // is narrower than that.
            if (bitmapWidth * scale > screenWidth) {
                scale = (float) screenWidth / bitmapWidth;
            }
        }
        // The reset above makes bitmap coordinates equal view coordinates, so scaling about the
        // bitmap centre keeps that point fixed before it is moved.
        scaleAndCenter(scale, bitmapWidth / 2, bitmapHeight / 2);
    }

    /**
     * Scales about (middleX, middleY), then shifts that point to the centre of the screenWidth by
     * usableHeight area. Both steps are appended to the current drawMatrix, and the method
     * overwrites savedMatrix, midPoint and startPoint, which the next ACTION_DOWN sets again.
     */
    public final void scaleAndCenter(float scale, float middleX, float middleY) {
        savedMatrix.set(drawMatrix);

        midPoint.set(middleX, middleY);
        drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
        startPoint.set(middleX, middleY);
        drawMatrix.postTranslate(screenWidth / 2 - startPoint.x, usableHeight
                / 2 - startPoint.y);
        setImageMatrix(drawMatrix);
    }

    /**
     * Only one listener is held; a later call replaces it, and null stops notifications.
     */
    public void setCallBack(MatrixChangeListener callback) {
        this.callback = callback;
    }

    /**
     * Matrix改变接口
     */
    public interface MatrixChangeListener {
        /**
         * 改变
         */
        void onMatrixChanged();
    }
}
