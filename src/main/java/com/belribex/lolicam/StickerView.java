/*
 * Builds a sticker that places itself: a RelativeLayout holding an ImageView and four control
 * squares, whose layout params, bounding box and corner points are all recomputed by applyGeometry
 * from centerPoint, the real size and angle. onTouchEvent converts each touch to parent
 * coordinates. It then either shifts centerPoint (drag) or rescales the real size and adds to
 * angle around the centre (touch starting on sideControl), calling applyGeometry after each
 * change. Events reach the listener only through notifyCallback, so nothing is reported before
 * setCallBack. A user sticker has no position until it is attached, when a posted task centres it
 * in its parent.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker on the editing area: the image (view) rotated by angle inside its bounding box
 * (rotateWidth x rotateHeight), with a control square at each corner of the box. Dragging moves
 * it, dragging the bottom-right control (sideControl) scales and rotates it about its centre, a
 * long press opens the opacity panel and a double tap duplicates it. Everything is reported to
 * the StickerCallback by code: 2 selected, 5 delete, 17 flipped, 21 duplicate, 23 opacity, 33/34
 * touch down/up, 44 moved. The click handlers of the editor's icons post 5 (delete), 71 (flip) and
 * 7 (rotated) to handler.
 */
public class StickerView extends RelativeLayout {

    /**
     * Each event arrives with what also stored in msg.what and this sticker in msg.obj, so one
     * listener can tell several stickers apart.
     */
    public interface StickerCallback {
        void handleMessage(Message msg, int what);
    }

    /**
     * Set on ACTION_DOWN and reset to MODE_NONE on up or cancel; in MODE_NONE a move does nothing.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ROTATE_SCALE = 2;

    public String stickerId;
    public String imagePath;
    public int index;
    /**
     * The image; its size is the sticker's real (unrotated) size.
     */
    public View view;
    public View topLeftControl;
    public View topRightControl;
    public View bottomLeftControl;
    public View sideControl;
    /**
     * Only applyGeometry writes these, and it keeps them equal to rotateWidth and rotateHeight.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Size of the axis-aligned box around the rotated image, without the control margin.
     */
    public int rotateWidth;
    public int rotateHeight;
    /**
     * Degrees; the scale/rotate gesture keeps adding deltas to it without wrapping into 0..360.
     */
    public float angle;
    public int alphaPercent = 100;
    public boolean mirrored;
    public boolean animated;
    public boolean onTop;
    public boolean deleting;
    public boolean flipping;
    public boolean rotating;
    public boolean clockwise;
    /**
     * Centre of the sticker in its parent's coordinates.
     */
    public PointF centerPoint = new PointF();
    /**
     * Top-left and bottom-right corners of the rotated image in parent coordinates, kept current
     * by applyGeometry.
     */
    public PointF point1 = new PointF();
    public PointF point3 = new PointF();
    public PointF currentPoint = new PointF();
    public PointF prevPoint = new PointF();
    /**
     * The centre truncated to whole pixels at touch down; the gesture's distances and angles are
     * measured from it.
     */
    public Point pivotPoint = new Point();
    /**
     * Size of the last drag step in parent pixels.
     */
    public float offsetX;
    public float offsetY;

    /**
     * Bound to the main looper, so messages posted from any thread change the view on the UI
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    notifyCallback(5);
                    break;
                case 71:
                    // Flip toggles the flag, and applyGeometry turns it into a scaleX of -1 on the
                    // image.
                    mirrored = !mirrored;
                    applyGeometry();
                    notifyCallback(17);
                    break;
                // Reports the rotation as a move (44) without touching the geometry here.
                case 7:
                    notifyCallback(44);
                    break;
                default:
                    break;
            }
        }
    };

    private StickerCallback callback;
    /**
     * Side of each control square in px; the layout is this much larger than the box, half on each
     * side.
     */
    private final int controlSize;
    /**
     * The unrotated image size in px, kept as floats so repeated scaling does not round.
     */
    private float realWidth;
    private float realHeight;
    /**
     * False only for a user sticker until the posted centring in onAttachedToWindow has run.
     */
    private boolean placed;
    private int touchMode = MODE_NONE;
    private float lastX;
    private float lastY;
    /**
     * Captured at touch down, so each move scales from the gesture's starting size instead of
     * compounding.
     */
    private float startDistance;
    private float startWidth;
    private float startHeight;
    private GestureDetector gestureDetector;

    /**
     * A user sticker, shown at a third of the screen width in the middle of its parent.
     */
    public StickerView(String stickerId, String filePath, Context context, Bitmap bitmap, int controlSize, int screenWidth) {
        super(context);
        this.stickerId = stickerId;
        this.imagePath = filePath;
        this.controlSize = controlSize;
        // For example a 1080 px screen gives 360 px, and a 400x300 bitmap then gives a height of
        // 270, keeping its aspect ratio.
        realWidth = screenWidth / 3f;
        realHeight = realWidth * bitmap.getHeight() / bitmap.getWidth();
        init(context, bitmap);
    }

    /**
     * A template sticker at (centerX, centerY) with the given size; the bitmap may be smaller
     * (sampled down by sampleDivX/Y for memory).
     */
    public StickerView(String filePath, Context context, Bitmap bitmap, int index, int centerX, int centerY, float angle,
                       int sampleDivX, int sampleDivY, float width, float height, int alphaPercent, boolean mirrored) {
        super(context);
        this.imagePath = filePath;
        this.index = index;
        this.angle = angle;
        this.alphaPercent = alphaPercent;
        this.mirrored = mirrored;
        // Template stickers use a fixed 50 dp control size instead of one passed in.
        this.controlSize = DensityUtil.dpToPx(context, 50.0f);
        realWidth = width;
        realHeight = height;
        centerPoint.set(centerX, centerY);
        // Marks the position as known, so onAttachedToWindow does not re-centre a template
        // sticker.
        placed = true;
        init(context, bitmap);
    }

    private void init(Context context, Bitmap bitmap) {
        // The image is added first, so the control squares added after it draw on top.
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bitmap);
        view = imageView;
        addView(view);
        topLeftControl = new View(context);
        topRightControl = new View(context);
        bottomLeftControl = new View(context);
        sideControl = new View(context);
        addView(topLeftControl);
        addView(topRightControl);
        addView(bottomLeftControl);
        addView(sideControl);
        // Must follow the image's creation, since it writes the image view's alpha.
        setViewAlpha(alphaPercent);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // Only while dragging, so holding the scale control never opens the opacity panel.
                if (touchMode == MODE_DRAG) {
                    notifyCallback(23);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                notifyCallback(21);
                return true;
            }
        });
        // A user sticker is laid out here around (0, 0) until it is centred after attachment.
        applyGeometry();
    }

    public void setCallBack(StickerCallback callback) {
        this.callback = callback;
    }

    /**
     * Opacity in percent.
     */
    public void setViewAlpha(int alpha) {
        // Stored as a percent and applied as a fraction, e.g. 50 gives 0.5.
        alphaPercent = alpha;
        view.setAlpha(alpha / 100.0f);
    }

    public int getRealViewWidth() {
        return (int) realWidth;
    }

    public int getRealViewHeight() {
        return (int) realHeight;
    }

    /**
     * The bounding box in the parent: [left, top, right, bottom].
     */
    public List<Integer> getLeftAndTop() {
        List<Integer> box = new ArrayList<>();
        // For example a centre of (500, 400) with a 300x200 box gives [350, 300, 650, 500]; the
        // control margin is not included.
        int left = (int) (centerPoint.x - rotateWidth / 2f);
        int top = (int) (centerPoint.y - rotateHeight / 2f);
        box.add(left);
        box.add(top);
        box.add(left + rotateWidth);
        box.add(top + rotateHeight);
        return box;
    }

    /**
     * Template angles are radians; the view uses degrees.
     */
    public static double toAngle(Double radians) {
        // A missing angle counts as 0 degrees.
        return radians == null ? 0 : Math.toDegrees(radians);
    }

    public static double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Turns the image to angle (degrees) and refits the box.
     */
    public void rotate(View target, float angle) {
        // Absolute, not an increment; the touch handler passes angle plus the move's delta.
        this.angle = angle;
        applyGeometry();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!placed) {
            // Deferred with post so the parent's size is read later than attach time; placed is
            // checked again inside in case it was set meanwhile.
            post(new Runnable() {
                @Override
                public void run() {
                    View parent = (View) getParent();
                    if (!placed && parent != null) {
                        placed = true;
                        // E.g. a 1080x1500 parent puts the centre at (540, 750).
                        centerPoint.set(parent.getWidth() / 2f, parent.getHeight() / 2f);
                        applyGeometry();
                    }
                }
            });
        }
    }

    /**
     * Recomputes the bounding box, the corner points and every child's place from centerPoint,
     * the real size and angle, and lays the sticker out at once so getLeft/getTop are current.
     */
    final void applyGeometry() {
        // Bounding box of a rotated rectangle; absolute values make it work in every quadrant. For
        // 200x100 at 30 degrees: 200*0.866+100*0.5 gives 223 wide, 200*0.5+100*0.866 gives 186
        // high.
        double radians = Math.toRadians(angle);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        rotateWidth = (int) (realWidth * cos + realHeight * sin);
        rotateHeight = (int) (realWidth * sin + realHeight * cos);
        contentWidth = rotateWidth;
        contentHeight = rotateHeight;
        // With a 100 px control size the layout above is 323x286, centred on centerPoint.
        int width = rotateWidth + controlSize;
        int height = rotateHeight + controlSize;
        int left = (int) (centerPoint.x - width / 2f);
        int top = (int) (centerPoint.y - height / 2f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        // Negative margins keep the size when the sticker is pushed past the parent's edge.
        params.rightMargin = -width;
        params.bottomMargin = -height;
        setLayoutParams(params);

        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((int) realWidth, (int) realHeight);
        // Centres the unrotated image in the box; rotation about its own centre then fills the
        // box. In the example (223-200)/2 + 50 gives a left margin of 61.
        imageParams.leftMargin = (int) (controlSize / 2f + (rotateWidth - realWidth) / 2f);
        imageParams.topMargin = (int) (controlSize / 2f + (rotateHeight - realHeight) / 2f);
        view.setLayoutParams(imageParams);
        view.setRotation(angle);
        view.setScaleX(mirrored ? -1f : 1f);
        // Controls sit at the layout's corners; with the image's controlSize/2 inset, each control
        // is centred on a corner of the box.
        placeControl(topLeftControl, 0, 0);
        placeControl(topRightControl, rotateWidth, 0);
        placeControl(bottomLeftControl, 0, rotateHeight);
        placeControl(sideControl, rotateWidth, rotateHeight);

        double angleRad = Math.toRadians(angle);
        float halfW = realWidth / 2f;
        float halfH = realHeight / 2f;
        // Corner (-halfW, -halfH) rotated by angle around the centre; at angle 0 it is simply (cx
        // - halfW, cy - halfH).
        point1.set((float) (centerPoint.x - halfW * Math.cos(angleRad) + halfH * Math.sin(angleRad)),
                (float) (centerPoint.y - halfW * Math.sin(angleRad) - halfH * Math.cos(angleRad)));
        point3.set((float) (centerPoint.x + halfW * Math.cos(angleRad) - halfH * Math.sin(angleRad)),
                (float) (centerPoint.y + halfW * Math.sin(angleRad) + halfH * Math.cos(angleRad)));

        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        layout(left, top, left + width, top + height);
        invalidate();
    }

    private void placeControl(View control, int left, int top) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(controlSize, controlSize);
        params.leftMargin = left;
        params.topMargin = top;
        control.setLayoutParams(params);
    }

    private void notifyCallback(int what) {
        // With no callback set, events are dropped.
        if (callback != null) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = this;
            callback.handleMessage(msg, what);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches on a disabled sticker reach views below it.
        if (!isEnabled()) {
            return false;
        }
        // Parent coordinates, so moving the view does not shift the touch.
        float x = getLeft() + event.getX();
        float y = getTop() + event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Hit test in the sticker's own coordinates: any point right of and below the
                // control's top-left corner starts scale/rotate.
                if (event.getX() >= sideControl.getLeft() && event.getY() >= sideControl.getTop()) {
                    touchMode = MODE_ROTATE_SCALE;
                    rotating = true;
                    pivotPoint.set((int) centerPoint.x, (int) centerPoint.y);
                    prevPoint.set(x, y);
                    // Distance from the centre at touch down; a touch exactly on the centre gives
                    // 0, which turns the scale/rotate moves off.
                    startDistance = (float) distance(x, y, centerPoint.x, centerPoint.y);
                    startWidth = realWidth;
                    startHeight = realHeight;
                } else {
                    touchMode = MODE_DRAG;
                }
                lastX = x;
                lastY = y;
                // Every touch down selects the sticker (2) before reporting the touch (33).
                notifyCallback(2);
                notifyCallback(33);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG) {
                    offsetX = x - lastX;
                    offsetY = y - lastY;
                    // Zero-length moves are skipped, so they cause no relayout and no event.
                    if (offsetX != 0 || offsetY != 0) {
                        centerPoint.offset(offsetX, offsetY);
                        lastX = x;
                        lastY = y;
                        applyGeometry();
                        notifyCallback(44);
                    }
                } else if (touchMode == MODE_ROTATE_SCALE && startDistance > 0) {
                    currentPoint.set(x, y);
                    // E.g. a start distance of 200 and a finger now 300 from the pivot give 1.5,
                    // turning 200x100 into 300x150.
                    float scale = (float) distance(x, y, pivotPoint.x, pivotPoint.y) / startDistance;
                    // Neither side may shrink below half a control; past that the size stays as it
                    // was while rotation continues.
                    if (startWidth * scale >= controlSize / 2f && startHeight * scale >= controlSize / 2f) {
                        realWidth = startWidth * scale;
                        realHeight = startHeight * scale;
                    }
                    // Change of the finger's direction around the pivot since the previous move,
                    // in degrees.
                    float delta = (float) Math.toDegrees(Math.atan2(y - pivotPoint.y, x - pivotPoint.x)
                            - Math.atan2(prevPoint.y - pivotPoint.y, prevPoint.x - pivotPoint.x));
                    // With screen y pointing down, a positive atan2 change turns clockwise on
                    // screen, as does a positive View rotation.
                    clockwise = delta > 0;
                    prevPoint.set(x, y);
                    // rotate calls applyGeometry, which also applies the new size set above.
                    rotate(view, angle + delta);
                    notifyCallback(44);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = MODE_NONE;
                rotating = false;
                notifyCallback(34);
                break;
        }
        // Fed after the mode is set, so onLongPress sees the drag mode; returning true keeps the
        // rest of the gesture coming here.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
