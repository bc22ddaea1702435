/*
 * A bidirectional slider: progress lies in -100..100, and the highlight runs from the value 0 at
 * the middle out to the thumb, on either side. valueToX maps values to pixels for drawing, and
 * onTouchEvent inverts that mapping to turn a touch X into a rounded, clamped value. Touches
 * report through the listener on every down, move and up, while setProgress changes the value
 * silently.
 */
package com.belribex.lolicam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar whose range runs from -100 to 100 with its start point in the middle. The part
 * between the middle and the thumb is highlighted, and every move reports the value.
 */
public class StartPointSeekBar extends View {
    private static final float MIN = -100f;
    private static final float MAX = 100f;

    public interface PointChangeListener {
        void onValueChanged(float value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always within MIN..MAX, because every write goes through setProgress.
     */
    private float progress;
    private PointChangeListener listener;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.parseColor("#66ffffff"));
        trackPaint.setStrokeWidth(2 * density);
        rangePaint.setColor(Color.parseColor("#ffae11"));
        rangePaint.setStrokeWidth(2 * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekBarChangeListener(PointChangeListener listener) {
        this.listener = listener;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Moves the thumb without reporting, as a plain SeekBar does for code changes.
     */
    public void setProgress(float value) {
        // Clamps, so 150 becomes 100.
        progress = Math.max(MIN, Math.min(MAX, value));
        invalidate();
    }

    private float thumbRadius() {
        // The thumb's radius is a quarter of the height, so the thumb spans half of it.
        return getHeight() / 4f;
    }

    private float valueToX(float value) {
        float r = thumbRadius();
        // Maps MIN..MAX onto r..width - r, keeping the thumb inside the view. At width 200 and
        // height 40, r is 10, so 0 maps to 100 and 100 maps to 190.
        return r + (value - MIN) / (MAX - MIN) * (getWidth() - 2 * r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float r = thumbRadius();
        canvas.drawLine(r, cy, getWidth() - r, cy, trackPaint);
        // Starts at valueToX(0), so for a negative progress the highlight runs leftward from the
        // centre.
        canvas.drawLine(valueToX(0), cy, valueToX(progress), cy, rangePaint);
        canvas.drawCircle(valueToX(progress), cy, r, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so it consumes no touch.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Falls through, so the down event also sets the value and reports it.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float r = thumbRadius();
                float width = getWidth() - 2 * r;
                // A view too narrow for the thumb, such as one not yet laid out, would otherwise
                // divide by zero or a negative width. The event is still consumed.
                if (width <= 0) return true;
                // The inverse of valueToX. At width 200 and height 40, x 55 gives -100 + 45/180 *
                // 200 = -50.
                float value = MIN + (event.getX() - r) / width * (MAX - MIN);
                // Rounds to whole values. setProgress clamps touches past the ends, so x 0 gives
                // -111 and then -100.
                setProgress(Math.round(value));
                if (listener != null) {
                    // Reports the clamped value on every event, even when it is unchanged.
                    listener.onValueChanged(progress);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
