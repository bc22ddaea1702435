package com.belribex.lolicam;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes a touch only when it lands on the bitmap as drawn through the matrix, unless
 * alwaysConsume is set.
 */
public abstract class BitmapTouchListener implements View.OnTouchListener {
    // if true, events are consumed even when they are outside of the bitmap bounds
    boolean alwaysConsume = false;

    /**
     * Matrix to transform from the local bitmap coordinate system to the canvas coordinate system
     */
    Matrix matrix;

    /**
     * Original bitmap used to check if MotionEvent is inside.
     */
    private Bitmap bitmap;

    /**
     * @param bitmap The original bitmap used to check if a MotionEvent is inside the
     * bitmap bounds.
     * @param matrix The matrix transforming bitmap coordinates into view coordinates.
     */
    public BitmapTouchListener(Bitmap bitmap, Matrix matrix){
        this.matrix = matrix;
        this.bitmap = bitmap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Runs for every event before the bounds check. Its return value is ignored.
        prepareTouch(event);

        // Map the touch point back into the bitmap coordinate system
        Matrix imgCanvasMatrix = matrix;
        float realTouchX = event.getX();
        float realTouchY = event.getY();
        float[] point = new float[2];

        float[] touchPoint = new float[2];
        touchPoint[0] = realTouchX;
        touchPoint[1] = realTouchY;
        Matrix matrix = new Matrix();
        // If the matrix cannot be inverted, point stays (0, 0). That counts as inside the bounds,
        // so the event is consumed.
        if (imgCanvasMatrix.invert(matrix)) {
            matrix.mapPoints(point, touchPoint);
        }
        float eventX = point[0];
        float eventY = point[1];

        // Both ends are inclusive: for a 100x50 bitmap, x = 100 and y = 50 still count as inside.
        boolean consume = eventX >= 0
                && eventX <= bitmap.getWidth()
                && eventY >= 0
                && eventY <= bitmap.getHeight();
        return consume || alwaysConsume;
    }


    /**
     * Called on every touch event before the bounds check.
     *
     * @param event the touch event
     */
    protected abstract boolean prepareTouch(MotionEvent event);
}
