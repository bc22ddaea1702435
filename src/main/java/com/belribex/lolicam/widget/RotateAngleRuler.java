/*
 * Draws a horizontal degree scale that slides under a cursor fixed at the view's centre, with
 * currentScale as the only angle state. Drags, flings and outside callers all change the angle
 * through setCurrentScale, which clamps it, redraws and reports it to the callback. A fling runs
 * inside the scroller in pixel units (degrees times tickSpacing). Each animation frame,
 * computeScroll converts the scroller's position back to degrees.
 */
package com.belribex.lolicam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import com.belribex.lolicam.RulerCallbackHolder;

/**
 * Horizontal angle ruler from -45 to 45 degrees with a fixed cursor in the middle. Dragging or
 * flinging moves the scale under the cursor, and every change of the angle is reported.
 */
public class RotateAngleRuler extends View {
    /**
     * These bound currentScale in degrees. onDraw draws one tick per whole degree between them, 91
     * in all, and a fling's pixel bounds are these values times tickSpacing.
     */
    private static final float MIN_ANGLE = -45f;
    private static final float MAX_ANGLE = 45f;

    /**
     * Drives flings; stop ends one at once.
     */
    public static final class RulerScroller extends OverScroller {
        RulerScroller(Context context) {
            super(context);
        }

        public void stop() {
            forceFinished(true);
        }
    }

    /**
     * Public, so code outside the view can reach stop. Its positions are pixels, that is, degrees
     * times tickSpacing.
     */
    public final RulerScroller scroller;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per degree: 8 dp, e.g. 16 px at density 2.
     */
    private final float tickSpacing;
    private Drawable cursorDrawable;
    private RulerCallbackHolder.RulerCallback callback;
    private VelocityTracker velocityTracker;
    /**
     * The angle in degrees now under the cursor, kept within MIN_ANGLE..MAX_ANGLE by
     * setCurrentScale.
     */
    private float currentScale;
    /**
     * The X of the previous touch event, so each move shifts the scale only by the distance since
     * the last event.
     */
    private float lastX;

    public RotateAngleRuler(Context context) {
        this(context, null);
    }

    public RotateAngleRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new RulerScroller(context);
        float density = context.getResources().getDisplayMetrics().density;
        tickSpacing = 8 * density;
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(density);
    }

    public void setCursorDrawable(Drawable drawable) {
        cursorDrawable = drawable;
        invalidate();
    }

    public void setCallback(RulerCallbackHolder.RulerCallback callback) {
        this.callback = callback;
    }

    public float getCurrentScale() {
        return currentScale;
    }

    /**
     * Puts angle (clamped to the ruler) under the cursor and reports it.
     */
    public void setCurrentScale(float angle) {
        // Clamps before storing, so 50 becomes 45. The callback below fires on every call,
        // including each drag step and fling frame, even when the value is unchanged.
        currentScale = Math.max(MIN_ANGLE, Math.min(MAX_ANGLE, angle));
        invalidate();
        if (callback != null) {
            callback.onAngleChanged(currentScale);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float height = getHeight();
        for (int degree = (int) MIN_ANGLE; degree <= MAX_ANGLE; degree++) {
            // Degree d sits (d - currentScale) spacings from the middle. At scale 10, spacing 16
            // and width 400, degree 10 lands at x 200 and degree 0 at x 40.
            float x = centerX + (degree - currentScale) * tickSpacing;
            if (x < 0 || x > getWidth()) continue;
            // Every fifth degree gets a half-height tick and the rest a quarter. Each tick is
            // centred vertically, so a 20 px tick in a 40 px view runs from y 10 to 30.
            float tick = degree % 5 == 0 ? height / 2f : height / 4f;
            canvas.drawLine(x, (height - tick) / 2f, x, (height + tick) / 2f, tickPaint);
        }
        if (cursorDrawable != null) {
            // The cursor is 2 * half wide, e.g. 8 px at spacing 16, and never under 2 px.
            int half = Math.max(1, (int) (tickSpacing / 4));
            cursorDrawable.setBounds((int) centerX - half, 0, (int) centerX + half, (int) height);
            cursorDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ends any running fling, so the finger takes over from the angle now shown.
                scroller.stop();
                lastX = event.getX();
                // Keeps a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                lastX = event.getX();
                // The sign makes the scale follow the finger: moving right 32 px at spacing 16
                // lowers the angle by 2 degrees.
                setCurrentScale(currentScale - dx / tickSpacing);
                return true;
            case MotionEvent.ACTION_UP:
                // Units of 1000 make the velocity pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getXVelocity();
                int start = (int) (currentScale * tickSpacing);
                // The fling starts at the angle in pixels, with the velocity negated for the same
                // reason as the drag's sign. Its bounds of plus and minus 45 spacings stop it at
                // the ruler's ends.
                scroller.fling(start, 0, -velocity, 0,
                        (int) (MIN_ANGLE * tickSpacing), (int) (MAX_ANGLE * tickSpacing), 0, 0);
                postInvalidateOnAnimation();
            // ACTION_UP falls through to here, so both ways a gesture ends recycle the tracker.
            // Nulling it makes the next gesture obtain a fresh one.
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Converts the scroller's pixels back to degrees. Posting another frame keeps
            // computeScroll running until computeScrollOffset reports the fling finished.
            setCurrentScale(scroller.getCurrX() / tickSpacing);
            postInvalidateOnAnimation();
        }
    }
}
