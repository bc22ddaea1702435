/*
 * Shows a crop rectangle over the image in this ImageView and lets the user drag its corners and
 * sides, then refits the rectangle one second after release. The four sides are kept in the static
 * CropEdge constants, so each read or write of LEFT, TOP, RIGHT or BOTTOM goes to one process-wide
 * value that every method here uses. onLayout places the sides from the displayed bitmap rectangle
 * and onDraw paints the dimmed surround, border, guidelines and handle marks from them. The touch
 * listener built in init picks a handle on ACTION_DOWN, moves it on ACTION_MOVE and posts delayed
 * Handler messages on ACTION_UP. Those messages refit the crop, scale the background view and call
 * the callback, and getCroppedImage maps the sides back to bitmap pixels.
 */
package com.belribex.lolicam.widget.cropper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cameras.faceycam.R;
import com.belribex.lolicam.CropEdge;
import com.belribex.lolicam.CropHandle;
import com.belribex.lolicam.CropTouchListener;
import com.belribex.lolicam.DensityUtil;
import com.belribex.lolicam.HandleHitTester;

@SuppressLint("NewApi")
public class CropImageView extends ImageView {
    private static final String TAG = CropImageView.class.getName();
    /**
     * Distance around the crop sides within which a touch grabs a handle; it is passed to
     * HandleHitTester.findHandle and loaded from a dimension resource in init.
     */
    public float touchTolerance;
    /**
     * On-screen rectangle of the displayed bitmap, from getBitmapRect; it bounds the resizers and
     * is the area onDraw darkens outside the crop.
     */
    RectF imageRect = new RectF();
    /**
     * Gap between the grabbed side or corner and the finger at ACTION_DOWN, added to every
     * ACTION_MOVE point so the handle keeps its distance from the finger instead of jumping under
     * it.
     */
    PointF touchOffset = new PointF();
    public boolean fixedAspectRatio;
    /**
     * Holds fixedAspectRatio while message 1 forces it on, and is written back 5 ms later.
     */
    private boolean wasFixedAspectRatio;
    /**
     * Numerator of getTargetAspectRatio; message 1 overwrites both parts with target box sizes in
     * pixels, so after a refit they are not small integers.
     */
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    /**
     * 0 hides the thirds guidelines, 1 shows them only while a handle is held, 2 always shows
     * them, as read in onDraw.
     */
    private int guidelinesMode = 1;
    private Paint borderPaint;
    private float cornerStrokeWidth;
    private float cornerLength;
    private Paint cornerPaint;
    private float borderStrokeWidth;
    /**
     * Smallest crop size, passed to every resizer call.
     */
    float minCropSize;
    /**
     * Amount in dp taken off the screen height to get availableHeight.
     */
    private int bottomOffsetDp = 190;
    private int screenWidth;
    private int screenHeight;
    /**
     * Height of the target box used for portrait crops in message 1.
     */
    int availableHeight;
    /**
     * Centre of the crop at release, taken before the refit moves the sides, and passed to the
     * background view.
     */
    public float cropCenterX;
    public float cropCenterY;
    private Paint guidelinePaint;
    private Paint overlayPaint;
    public boolean layoutPending = true;
    /**
     * Handle being dragged. It is null between gestures, and in guideline mode 1 the guidelines
     * show only while it is set.
     */
    CropHandle activeHandle;
    /**
     * Set on ACTION_DOWN when a handle other than CENTER is hit, cleared by message 2 one second
     * after release. While it is still set, a new ACTION_DOWN skips the check and takes whatever
     * findHandle returns, even CENTER or null.
     */
    boolean handleHit = false;
    /**
     * Hidden (alpha 0) while a finger is down and shown again on release or cancel.
     */
    View frontView;
    /**
     * True from the moment a handle is grabbed until the delayed refit has finished.
     */
    public boolean isChanging = false;
    /**
     * Ratio of the target box diagonal to the released crop diagonal, computed in message 1 and
     * passed to the background view.
     */
    public float scale = 1;
    public int cropWidth;
    public int cropHeight;
    /**
     * Set by the first ACTION_MOVE on a handle and cleared when the refit finishes; read through
     * getIsEdit.
     */
    boolean isEdit = false;
    private BgImageView bgImageView;

    /**
     * Handles the two messages ACTION_UP posts 1000 ms after release: 1 refits the crop, 2 clears
     * handleHit. ACTION_DOWN removes a pending 1, so touching again within a second cancels the
     * refit, and ACTION_MOVE removes a pending 2. The no-argument Handler binds to the looper of
     * the thread that builds this view.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    float l = CropEdge.LEFT.position;
                    float t = CropEdge.TOP.position;
                    float r = CropEdge.RIGHT.position;
                    float b = CropEdge.BOTTOM.position;

                    aspectRatioX = (int) (r - l);
                    aspectRatioY = (int) (b - t);
                    float bcw = 0;
                    float bch = 0;
                    // Size of the crop as released, in view pixels.
                    float cw = r - l;
                    float ch = b - t;
                    // Width of the target box for landscape and square crops.
                    int w = screenWidth;
                    // Fits the released crop into a target box. Portrait: the box height is
                    // availableHeight and the width follows the crop ratio; a box narrower than
                    // 3:4 is widened to 3:4. E.g. crop 360x400 with availableHeight 1600 gives
                    // bcw 1440, bch 1600, and crop 200x400 gives bcw 1200.
                    if (cw < ch) {// 竖图
                        bch = availableHeight;
                        bcw = cw * bch / ch;
                        if (bcw / bch < 0.75) {
                            bcw = 3f * bch / 4f;
                        }
                    } else {
                        // Landscape or square: the box takes the screen width and the crop ratio
                        // gives the height. A box wider than 1.8 is cut back to 16:9. E.g. crop
                        // 800x400 with screenWidth 1080 gives 1080x540, ratio 2, so bch becomes
                        // 607.5.
                        bcw = w;
                        bch = ch * bcw / cw;
                        if (bcw / bch > 1.8) {
                            bch = 9f * bcw / 16f;
                        }
                    }

                    // Diagonal of the box divided by the crop diagonal. If the ratio was not
                    // clamped this equals the side ratio: a 360x400 crop fitted to 1440x1600 gives
                    // 4. If the ratio was clamped it lies between the two side ratios.
                    scale = (float) Math.sqrt((0 - bcw) * (0 - bcw) + (0 - bch) * (0 - bch))
                            / (float) Math.sqrt((l - r) * (l - r)
                            + (t - b) * (t - b));
                    // Centre is taken before the re-layout below moves the sides.
                    cropCenterX = (l + r) / 2;
                    cropCenterY = (t + b) / 2;
                    aspectRatioX = (int) bcw;
                    aspectRatioY = (int) bch;
                    // The box size becomes the target ratio, and fixedAspectRatio is forced on while
                    // the edges are laid out again at once, centring a window of that ratio in the
                    // image. The previous flag is restored 5 ms later.
                    wasFixedAspectRatio = fixedAspectRatio;

                    fixedAspectRatio = true;
                    // onLayout is called directly so the sides move now, in the same message,
                    // rather than on a later layout pass.
                    onLayout(false, getLeft(), getTop(), getRight(), getBottom());
                    invalidate();

                    // The 5 ms delay lets the invalidate above run before the sizes are read and
                    // the flag is restored.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            fixedAspectRatio = wasFixedAspectRatio;
                            // Edges are read again instead of reusing l, t, r, b, because the
                            // re-layout above moved them. The background view is scaled about
                            // the centre taken before that.
                            float left = CropEdge.LEFT.position;
                            float top = CropEdge.TOP.position;
                            float right = CropEdge.RIGHT.position;
                            float bottom = CropEdge.BOTTOM.position;
                            cropWidth = (int) (right - left);
                            cropHeight = (int) (bottom - top);
                            if (bgImageView != null) {
                                bgImageView.scaleAndCenter(scale, cropCenterX, cropCenterY);
                            }
                            // isChanging is cleared only after the background view has been
                            // rescaled.
                            isChanging = false;
                            if (callback != null) {
                                // Ratio reported is width over height of the refitted crop,
                                // truncated to whole pixels first.
                                callback.onAspectRatioChanged((float) cropWidth / cropHeight);
                            }
                            isEdit = false;
                        }
                    }, 5);
                    if (callback != null) {

                    }
                    break;
                case 2:
                    handleHit = false;
                    break;
            }
        }
    };

    /**
     * Each constructor passes to init; without attributes, the styled values fall back to the
     * defaults given in init.
     */
    public CropImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * View scaled and centred after each refit; when null that step is skipped.
     */
    public void setBgImageView(BgImageView bgImageView) {
        this.bgImageView = bgImageView;
    }

    public void setFrontView(View frontView) {
        this.frontView = frontView;
    }

    @SuppressWarnings("deprecation")
    private void init(Context context, AttributeSet attrs) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        // E.g. a 1920 px tall screen where 190 dp converts to 570 px gives availableHeight 1350.
        availableHeight = screenHeight - DensityUtil.dpToPx(context, bottomOffsetDp);

        // Defaults: guideline mode 1, free aspect ratio, ratio 1:1. The TypedArray must be
        // recycled once read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CropImageView, 0, 0);
        guidelinesMode = ta.getInteger(R.styleable.CropImageView_cropGuidelines, 1);
        fixedAspectRatio = ta.getBoolean(R.styleable.CropImageView_cropFixAspectRatio, false);
        aspectRatioX = ta.getInteger(R.styleable.CropImageView_cropAspectRatioX, 1);
        aspectRatioY = ta.getInteger(R.styleable.CropImageView_cropAspectRatioY, 1);
        ta.recycle();

        Resources res = context.getResources();
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(res.getDimension(R.dimen.bc));
        borderPaint.setColor(res.getColor(R.color.ah));

        guidelinePaint = new Paint();
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(res.getDimension(R.dimen.cy));
        guidelinePaint.setColor(res.getColor(R.color.d7));

        overlayPaint = new Paint();
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setColor(res.getColor(R.color.h4));

        cornerPaint = new Paint();
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(res.getDimension(R.dimen.bk));
        cornerPaint.setColor(res.getColor(R.color.bl));

        touchTolerance = res.getDimension(R.dimen.e3);
        minCropSize = res.getDimension(R.dimen.e1);
        // Border and corner stroke widths are kept apart from the paints because onDraw offsets
        // the handle marks by their difference.
        borderStrokeWidth = res.getDimension(R.dimen.bc);
        cornerStrokeWidth = res.getDimension(R.dimen.bk);
        cornerLength = res.getDimension(R.dimen.bj);

        // prepareTouch returns false for a disabled view, so the event is not consumed there.
        setOnTouchListener(new CropTouchListener(this) {

            @Override
            public boolean prepareTouch(MotionEvent event) {
                if (!CropImageView.this.isEnabled()) {
                    return false;
                }

                switch (event.getAction()) {
                    // A press hides frontView and tells the callback before any hit test, so this
                    // happens even when no handle is grabbed.
                    case MotionEvent.ACTION_DOWN: {
                        if (frontView != null) {
                            frontView.setAlpha(0);
                        }
                        if (callback != null) {
                            callback.onTouchStateChanged(true);
                        }

                        float x = event.getX();
                        float y = event.getY();
                        CropHandle newHandle = HandleHitTester.findHandle(x, y, CropEdge.LEFT.position,
                                CropEdge.TOP.position, CropEdge.RIGHT.position, CropEdge.BOTTOM.position, touchTolerance);
                        // The hit test result is applied only when handleHit is clear; a press on
                        // empty space or the centre leaves it false.
                        if (!handleHit) {
                            if (newHandle != null && newHandle != CropHandle.CENTER) {
                                handleHit = true;
                            } else {
                                handleHit = false;
                            }
                        }
                        // The event is still consumed, but with no handle grabbed the following
                        // ACTION_MOVE events are ignored.
                        if (!handleHit) {
                            return true;
                        }
                        activeHandle = newHandle;
                        isChanging = true;

                        // Start a new touch event on a handle.
                        if (activeHandle != null) {
                            float touchOffsetX = 0;
                            float touchOffsetY = 0;
                            // Calculate the touch offset when starting to drag
                            // on a crop edge.
                            switch (activeHandle) {
                                case TOP_LEFT:
                                    touchOffsetX = CropEdge.LEFT.position - x;
                                    touchOffsetY = CropEdge.TOP.position - y;
                                    break;
                                case TOP_RIGHT:
                                    touchOffsetX = CropEdge.RIGHT.position - x;
                                    touchOffsetY = CropEdge.TOP.position - y;
                                    break;
                                case BOTTOM_LEFT:
                                    touchOffsetX = CropEdge.LEFT.position - x;
                                    touchOffsetY = CropEdge.BOTTOM.position - y;
                                    break;
                                case BOTTOM_RIGHT:
                                    touchOffsetX = CropEdge.RIGHT.position - x;
                                    touchOffsetY = CropEdge.BOTTOM.position - y;
                                    break;
                                case LEFT:
                                    touchOffsetX = CropEdge.LEFT.position - x;
                                    touchOffsetY = 0;
                                    break;
                                case TOP:
                                    touchOffsetX = 0;
                                    touchOffsetY = CropEdge.TOP.position - y;
                                    break;
                                case RIGHT:
                                    touchOffsetX = CropEdge.RIGHT.position - x;
                                    touchOffsetY = 0;
                                    break;
                                case BOTTOM:
                                    touchOffsetX = 0;
                                    touchOffsetY = CropEdge.BOTTOM.position - y;
                                    break;
                                // CENTER keeps the offset from the crop centre instead of from a
                                // side.
                                case CENTER:
                                    touchOffsetX = (CropEdge.RIGHT.position + CropEdge.LEFT.position) / 2 - x;
                                    touchOffsetY = (CropEdge.TOP.position + CropEdge.BOTTOM.position) / 2 - y;
                                    break;
                                default:
                                    touchOffsetX = 0;
                                    touchOffsetY = 0;
                                    break;
                            }
                            touchOffset.x = touchOffsetX;
                            touchOffset.y = touchOffsetY;
                            invalidate();
                        }

                        // A new press within one second of release cancels the pending refit.
                        handler.removeMessages(1);
                        return true; // indicate event was handled
                    }
                    // Move events reach the code that blocks parent interception
                    // (requestDisallowInterceptTouchEvent) whether or not a handle is held, so a
                    // parent cannot take the gesture once it is moving.
                    case MotionEvent.ACTION_MOVE: {
                        if (!handleHit)
                            return true;
                        isEdit = true;
                        // Only a move cancels the pending message 2, so handleHit stays set for a
                        // drag that starts within a second of the last release.
                        handler.removeMessages(2);
                        float x = event.getX();
                        float y = event.getY();
                        // Let the active corner follow the finger.
                        if (activeHandle != null) {
                            // When true the move is dropped and the crop stays as it was.
                            boolean willScale = false;

                            // The size checks below apply only to a free aspect ratio; a fixed
                            // ratio leaves the limits to the resizer.
                            if (!fixedAspectRatio) {
                                float nowL = CropEdge.LEFT.position;
                                float nowT = CropEdge.TOP.position;
                                float nowR = CropEdge.RIGHT.position;
                                float nowB = CropEdge.BOTTOM.position;
                                float nowW = nowR - nowL;
                                float nowH = nowB - nowT;
                                float spanX, spanY;
                                // Each branch estimates the size the crop would have with the
                                // dragged side at the raw finger position, without touchOffset.
                                // Corner handles measure both spans from the opposite sides. Side
                                // handles double one span measured from the finger.
                                if (activeHandle == CropHandle.TOP) {
                                    spanX = nowR - x;
                                    spanY = nowB - y;
                                    nowH = spanY;
                                    nowW = spanX * 2;
                                } else if (activeHandle == CropHandle.TOP_LEFT) {
                                    spanX = nowR - x;
                                    spanY = nowB - y;
                                    nowH = spanY;
                                    nowW = spanX;
                                } else if (activeHandle == CropHandle.TOP_RIGHT) {
                                    spanX = x - nowL;
                                    spanY = nowB - y;
                                    nowH = spanY;
                                    nowW = spanX;
                                } else if (activeHandle == CropHandle.LEFT) {
                                    spanX = nowR - x;
                                    spanY = nowB - y;
                                    nowH = spanY * 2;
                                    nowW = spanX;
                                } else if (activeHandle == CropHandle.RIGHT) {
                                    spanX = x - nowL;
                                    spanY = nowB - y;
                                    nowH = spanY * 2;
                                    nowW = spanX;
                                } else if (activeHandle == CropHandle.BOTTOM) {
                                    spanX = x - nowL;
                                    spanY = y - nowT;
                                    nowH = spanY;
                                    nowW = spanX * 2;
                                } else if (activeHandle == CropHandle.BOTTOM_LEFT) {
                                    spanX = nowR - x;
                                    spanY = y - nowT;
                                    nowH = spanY;
                                    nowW = spanX;
                                } else if (activeHandle == CropHandle.BOTTOM_RIGHT) {
                                    spanX = x - nowL;
                                    spanY = y - nowT;
                                    nowH = spanY;
                                    nowW = spanX;
                                }

                                // E.g. BOTTOM_RIGHT with left and top at 100 and the finger at
                                // 500,700 gives 400x600, ratio 0.67, below 0.75, so the move is
                                // dropped. Any estimate under 300 px or wider than 1.78 is dropped
                                // too.
                                boolean lessWidth = nowW / nowH < 0.75;
                                // 判断小于最小高度
                                willScale = lessWidth || nowW < 300 || nowH < 300;
                                // 判断大于最大高度
                                if (nowW / nowH > 1.78) {
                                    willScale = true;
                                }
                            }

                            // The offset from ACTION_DOWN is added only to an accepted move. With
                            // a fixed ratio the resizer also gets the target ratio.
                            if (!willScale) {
                                x += touchOffset.x;
                                y += touchOffset.y;

                                // Move the handle by the offset kept from the initial touch.
                                if (fixedAspectRatio) {
                                    activeHandle.resizer.resize(x, y, getTargetAspectRatio(), imageRect, minCropSize);
                                } else {
                                    activeHandle.resizer.resize(x, y, imageRect, minCropSize);
                                }
                                invalidate();
                            }
                        }
                    }
                    // Indicate event was handled.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                    // Release shows frontView again and schedules messages 1 and 2 for one second
                    // later. Removing earlier copies first keeps at most one of each pending. The
                    // code then carries on into the cancel branch.
                    case MotionEvent.ACTION_UP:
                        if (frontView != null) {
                            frontView.setAlpha(1);
                        }
                        if (callback != null) {
                            callback.onTouchStateChanged(false);
                        }
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 1000);
                        handler.removeMessages(2);
                        handler.sendEmptyMessageDelayed(2, 1000);
                        // falls through to release the handle
                    case MotionEvent.ACTION_CANCEL:
                        if (frontView != null) {
                            frontView.setAlpha(1);
                        }
                        if (callback != null) {
                            callback.onTouchStateChanged(false);
                        }
                        getParent().requestDisallowInterceptTouchEvent(false);
                        if (activeHandle != null) {
                            activeHandle = null;
                            invalidate();
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are left unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Nothing in this class sets layoutPending to false. While it stays true, every layout
        // pass rebuilds the crop edges from the displayed image and drops the user's placement.
        // That includes the re-fit, which calls it directly, and the setters' requestLayout calls.
        if (layoutPending) {
            // The bitmap rectangle is refreshed from the current image matrix before the sides are
            // placed from it.
            imageRect = getBitmapRect();

            RectF bitmapRect = imageRect;
            if (fixedAspectRatio) {
                // Image wider than the target ratio: the window takes the full height and a width
                // of height × ratio, centred horizontally. A
                // 1000x500 image at ratio 1 gives a 500x500 window, 250 px in from each side.
                if (bitmapRect.width() / bitmapRect.height() > getTargetAspectRatio()) {
                    float windowWidth = bitmapRect.height() * getTargetAspectRatio();
                    CropEdge.LEFT.position = (bitmapRect.centerX() - windowWidth / 2);
                    // inset is 0 and is not changed in this class, so the window reaches the top
                    // and bottom of the bitmap.
                    CropEdge.TOP.position = (bitmapRect.top + inset);
                    CropEdge.RIGHT.position = (bitmapRect.centerX() + windowWidth / 2);
                    CropEdge.BOTTOM.position = (bitmapRect.bottom - inset);
                } else {
                    // Image taller than the target ratio: full width, and a height of width ÷
                    // ratio centred vertically. E.g. a 600x1200 image at ratio 1 gives a 600x600
                    // window 300 px below the top.
                    float windowHeight = bitmapRect.width() / getTargetAspectRatio();
                    CropEdge.LEFT.position = (bitmapRect.left + inset);
                    CropEdge.TOP.position = (bitmapRect.centerY() - windowHeight / 2);
                    CropEdge.RIGHT.position = (bitmapRect.right - inset);
                    CropEdge.BOTTOM.position = (bitmapRect.centerY() + windowHeight / 2);
                }
            } else {
                // Free ratio: a 10% margin on each side. E.g. a 1000x800 image gives an 800x640
                // window, 100 px in from left and right and 80 px from top and bottom.
                float horizontalPadding = 0.1f * bitmapRect.width();
                float verticalPadding = 0.1f * bitmapRect.height();
                CropEdge.LEFT.position = (bitmapRect.left + horizontalPadding);
                CropEdge.TOP.position = (bitmapRect.top + verticalPadding);
                CropEdge.RIGHT.position = (bitmapRect.right - horizontalPadding);
                CropEdge.BOTTOM.position = (bitmapRect.bottom - verticalPadding);

            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reads imageRect as last set by onLayout, so a matrix change without a layout pass is not
        // reflected here.
        RectF bitmapRect = imageRect;
        float l = CropEdge.LEFT.position;
        float t = CropEdge.TOP.position;
        float r = CropEdge.RIGHT.position;
        float b = CropEdge.BOTTOM.position;

        // Darken the area outside the crop window.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, t, overlayPaint);
        canvas.drawRect(bitmapRect.left, b, bitmapRect.right, bitmapRect.bottom, overlayPaint);
        canvas.drawRect(bitmapRect.left, t, l, b, overlayPaint);
        canvas.drawRect(r, t, bitmapRect.right, b, overlayPaint);

        // Draw the guidelines if selected and needed.
        boolean drawGuidelines = false;
        switch (guidelinesMode) {

            case 0: // User won't see it.
                drawGuidelines = false;
                break;

            case 1: // Visible only while user touches crop handles
                drawGuidelines = activeHandle != null;
                break;

            case 2: // Visible
                drawGuidelines = true;
                break;

        }
        // Lines at one third and two thirds of each side; e.g. a 900 px wide crop gets vertical
        // lines at l+300 and r-300.
        if (drawGuidelines) {
            l = CropEdge.LEFT.position;
            t = CropEdge.TOP.position;
            r = CropEdge.RIGHT.position;
            b = CropEdge.BOTTOM.position;

            float oneThirdCropWidth = CropEdge.getCropWidth() / 3;
            canvas.drawLine(l + oneThirdCropWidth, t, l + oneThirdCropWidth, b, guidelinePaint);
            canvas.drawLine(r - oneThirdCropWidth, t, r - oneThirdCropWidth, b, guidelinePaint);

            float oneThirdCropHeight = CropEdge.getCropHeight() / 3;
            canvas.drawLine(l, t + oneThirdCropHeight, r, t + oneThirdCropHeight, guidelinePaint);
            canvas.drawLine(l, b - oneThirdCropHeight, r, b - oneThirdCropHeight, guidelinePaint);
        }

        // Draw rectangle border.
        canvas.drawRect(CropEdge.LEFT.position, CropEdge.TOP.position, CropEdge.RIGHT.position,
                CropEdge.BOTTOM.position, borderPaint);

        // Draw the corner edges.
        l = CropEdge.LEFT.position;
        t = CropEdge.TOP.position;
        r = CropEdge.RIGHT.position;
        b = CropEdge.BOTTOM.position;

        // Extra thickness of corner strokes over the border. Corner marks are moved half of it
        // inward and the marks at the middle of each side half of it outward. E.g. corner 6 and
        // border 2 give a shift of 2 px.
        float lineWidth = cornerStrokeWidth - borderStrokeWidth;
        float lineLength = cornerLength;

        canvas.drawLine(l, t + lineWidth / 2, l + lineLength, t + lineWidth / 2, cornerPaint);
        canvas.drawLine(l + lineWidth / 2, t, l + lineWidth / 2, t + lineLength, cornerPaint);

        // The middle mark on the left side is centred on the side's midpoint and lineLength long;
        // the next one sits at the middle of the top.
        canvas.drawLine(l - lineWidth / 2, t + ((b - t) / 2 - lineLength / 2), l - lineWidth / 2, t
                + ((b - t) / 2 + lineLength / 2), cornerPaint);
        canvas.drawLine(l + ((r - l) / 2 - lineLength / 2), t - lineWidth / 2, l + ((r - l) / 2 + lineLength / 2), t
                - lineWidth / 2, cornerPaint);

        // Right-side marks mirror the left ones, with the offsets reversed in x.
        canvas.drawLine(r, t + lineWidth / 2, r - lineLength, t + lineWidth / 2, cornerPaint);
        canvas.drawLine(r - lineWidth / 2, t, r - lineWidth / 2, t + lineLength, cornerPaint);
        canvas.drawLine(r + lineWidth / 2, t + ((b - t) / 2 - lineLength / 2), r + lineWidth / 2, t
                + ((b - t) / 2 + lineLength / 2), cornerPaint);
        canvas.drawLine(l + ((r - l) / 2 - lineLength / 2), b + lineWidth / 2, l + ((r - l) / 2 + lineLength / 2), b
                + lineWidth / 2, cornerPaint);

        // Bottom corners repeat the top ones with the y offsets reversed.
        canvas.drawLine(l + lineWidth / 2, b, l + lineWidth / 2, b - lineLength, cornerPaint);
        canvas.drawLine(l, b - lineWidth / 2, l + lineLength, b - lineWidth / 2, cornerPaint);

        canvas.drawLine(r - lineWidth / 2, b, r - lineWidth / 2, b - lineLength, cornerPaint);
        canvas.drawLine(r, b - lineWidth / 2, r - lineLength, b - lineWidth / 2, cornerPaint);
    }

    /**
     * True from the first handle move until the refit after release has finished.
     */
    public boolean getIsEdit() {
        return isEdit;
    }

    /**
     * Only onDraw reads the mode, so a redraw is enough.
     */
    public void setGuidelines(int mode) {
        guidelinesMode = mode;
        invalidate();
    }

    /**
     * A layout request makes onLayout place the sides again under the new mode, while
     * layoutPending is set.
     */
    public void setFixedAspectRatio(boolean fixAspectRatio) {
        fixedAspectRatio = fixAspectRatio;
        requestLayout();
    }

    /**
     * Both parts must be positive, because getTargetAspectRatio divides by aspectRatioY. A layout
     * is requested only in fixed mode, since free mode does not read the ratio.
     */
    public final void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException(
                    "Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        if (fixedAspectRatio) {
            requestLayout();
        }
    }

    /**
     * Returns null when there is no drawable or it is not a BitmapDrawable. Otherwise it copies
     * the bitmap region under the crop, reading the scale and translation from the image matrix as
     * getBitmapRect does.
     */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        Bitmap bm = null;
        if (d != null && d instanceof BitmapDrawable) {
            float[] matrixValues = new float[9];
            getImageMatrix().getValues(matrixValues);
            float scaleX = matrixValues[Matrix.MSCALE_X];
            float scaleY = matrixValues[Matrix.MSCALE_Y];
            float transX = matrixValues[Matrix.MTRANS_X];
            float transY = matrixValues[Matrix.MTRANS_Y];

            // The translation is taken off the view coordinates, which are then divided by the
            // matrix scale to get bitmap pixels. At scale 0.5 with no shift, a left edge at 100
            // maps to bitmap x 200; shifted 40 to the right, it maps to 120.
            float offsetX = -transX;
            float offsetY = -transY;

            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            float xx = (offsetX + CropEdge.LEFT.position) / scaleX;
            float yy = (offsetY + CropEdge.TOP.position) / scaleY;
            // Start coordinates are truncated to ints. The size is capped at what remains of the
            // bitmap past the start: a 1000 px wide bitmap with xx 900 and a crop of 200 bitmap
            // pixels gives width 100. createBitmap throws for a negative start or a size below 1.
            bm = Bitmap.createBitmap(bitmap,
                    (int) xx,
                    (int) yy,
                    (int) Math.min(CropEdge.getCropWidth() / scaleX, bitmap.getWidth() - xx),
                    (int) Math.min(CropEdge.getCropHeight() / scaleY, bitmap.getHeight() - yy));
        }
        return bm;
    }

    /**
     * Rectangle the image occupies in view coordinates, or an empty RectF when there is no
     * drawable. The scaled size is rounded, the origin clamped to 0, and the far edges clipped to
     * the view size. E.g. a 2000x1000 bitmap at scale 0.5 shifted down 200 in a 1080 wide view
     * gives (0, 200, 1000, 700).
     */
    private RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }

        // Get image matrix values and place them in an array.
        float[] matrixValues = new float[9];
        getImageMatrix().getValues(matrixValues);

        // Extract the scale and translation values. Note, we currently do not
        // support the other values and makes an assumption of no skew, captured
        // image
        // projection, etc. In other words it assumes this:
        // [ scale-x, 0 , translation-x ]
        // [ 0 , scale-y, translation-y ]
        // [ 0 , 0 , 1 ]
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];

        // Get the width and the height of the original bitmap.
        int drawableIntrinsicWidth = drawable.getIntrinsicWidth();
        int drawableIntrinsicHeight = drawable.getIntrinsicHeight();

        // Calculate the dimensions as seen on screen.
        int drawableDisplayWidth = Math.round(drawableIntrinsicWidth * scaleX);
        int drawableDisplayHeight = Math.round(drawableIntrinsicHeight * scaleY);

        // Get the rect of the displayed image.
        float left = Math.max(translateX, 0);
        float top = Math.max(translateY, 0);
        float right = Math.min(left + drawableDisplayWidth, getWidth());
        float bottom = Math.min(top + drawableDisplayHeight, getHeight());

        return new RectF(left, top, right, bottom);
    }

    /**
     * Float division of the two ratio parts, e.g. 1440 and 1600 after a refit give 0.9.
     */
    final float getTargetAspectRatio() {
        return (float) aspectRatioX / aspectRatioY;
    }

    /**
     * Snapshot of the crop sides, filled only by getCropSize.
     */
    public float cropLeft = 0, cropTop = 0, cropRight = 0, cropBottom = 0;

    /**
     * Copies the current sides into the public fields and derives cropWidth and cropHeight,
     * truncated to whole pixels.
     */
    public void getCropSize() {
        cropLeft = CropEdge.LEFT.position;
        cropTop = CropEdge.TOP.position;
        cropRight = CropEdge.RIGHT.position;
        cropBottom = CropEdge.BOTTOM.position;
        cropWidth = (int) (cropRight - cropLeft);
        cropHeight = (int) (cropBottom - cropTop);
    }

    /**
     * Margin between bitmap and crop window in fixed-ratio placement; it stays 0.
     */
    private int inset = 0;
    /**
     * Null until setCallBack; every call site checks for null first.
     */
    CropCallback callback = null;

    public void setCallBack(CropCallback callback) {
        this.callback = callback;
    }

    /**
     * onAspectRatioChanged gets width over height after each refit. onTouchStateChanged gets true
     * on a press and false on release or cancel.
     */
    public static interface CropCallback {
        public void onAspectRatioChanged(float ratio);

        public void onTouchStateChanged(boolean isTouch);
    }
}
