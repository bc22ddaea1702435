/*
 * Decides whether a crop view consumes touch events: a subclass hook runs first on every event,
 * then the answer is taken from the crop view's isChanging flag. Along the way, a hit test checks
 * the point against the current crop edges, using the view's touch tolerance, to find which
 * handle, if any, lies under it.
 */
package com.belribex.lolicam;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.belribex.lolicam.widget.cropper.CropImageView;

public abstract class CropTouchListener implements View.OnTouchListener {
    private CropImageView cropView;
    private Handler handler = new Handler() {
        @Override public final void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public CropTouchListener(CropImageView cropImageView) {
        cropView = cropImageView;
    }

    /**
     * Returns true, consuming the event, only while the crop view reports that it is changing;
     * false lets the event go on to other listeners.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        prepareTouch(event);
        if (event != null) {
            CropImageView cropImageView = cropView;
            // Edge positions are read from the CropEdge constants, so these must already hold the
            // current crop rectangle.
            CropHandle handle = HandleHitTester.findHandle(event.getX(), event.getY(), CropEdge.LEFT.position,
                    CropEdge.TOP.position, CropEdge.RIGHT.position, CropEdge.BOTTOM.position,
                    cropImageView.touchTolerance);
            if (handle != CropHandle.TOP && handle != CropHandle.TOP_LEFT && handle != CropHandle.TOP_RIGHT
                    && handle != CropHandle.LEFT && handle != CropHandle.BOTTOM_LEFT && handle != CropHandle.RIGHT
                    && handle != CropHandle.BOTTOM_RIGHT) {
                CropHandle bottom = CropHandle.BOTTOM;
            }
        }
        boolean ischanging = cropView.isChanging;
        new StringBuilder().append("isCheck:")
                .append(ischanging)
                .append("--x:")
                .append(event.getX())
                .append("--y:")
                .append(event.getY())
                .append("\nonTouchEnableDelay:")
                .append(cropView.isChanging);
        return ischanging;
    }

    public abstract boolean prepareTouch(MotionEvent motionEvent);
}
