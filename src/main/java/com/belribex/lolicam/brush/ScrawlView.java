/*
 * Records finger strokes as paths, each one frozen with the brush settings in force when it began,
 * and paints them through two off-screen bitmaps. Finished strokes are drawn once into the cache
 * bitmap, which onDraw rebuilds from drawnPaths whenever dirty is set. The stroke in progress is
 * redrawn from scratch into the draw bitmap on every frame and layered on top. Both canvases come
 * from onSizeChanged, so nothing is painted before it runs, and each finished stroke empties the
 * redo stack and reports the new undo and redo states to the callback.
 */
package com.belribex.lolicam.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belribex.lolicam.ScrawlBitmaps;
import com.belribex.lolicam.ScrawlStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drawing layer of the brush tab. drawnPaths holds the visible strokes in drawing order, undonePaths
 * the undone ones; historyIndex is the last stroke kept by the last "done" (-1 for none). The
 * brush settings are the public lists, one entry per size; setWidthPosition picks the size.
 */
public class ScrawlView extends View {

    /**
     * Receives the current undo and redo availability after each finished stroke and on every
     * hasUndo or hasRedo call.
     */
    public interface Callback {
        void onUndoStateChanged(boolean enabled);

        void onRedoStateChanged(boolean enabled);
    }

    /**
     * One stroke with the brush settings it was drawn with.
     */
    public static class DrawPath {
        final Path path = new Path();
        String brushName;
        boolean hasLines;
        boolean hasStroke;
        boolean imageRotation;
        int lineWidth;
        int lineColor;
        int strokeWidth;
        int strokeColor;
        int shadowRadius;
        int shadowColor;
        int dashedWidth;
        int dashedSpacing;
        int imageWidth;
        float imageSpacing;
        BitmapShader shader;
        final List<Bitmap> images = new ArrayList<>();
    }

    public Context context;
    public boolean scrawlEnabled = false;
    public List<DrawPath> drawnPaths = new ArrayList<>();
    public ScrawlStack undonePaths = new ScrawlStack();
    public int historyIndex = -1;
    public DrawPath currentPath;
    /**
     * When true, onDraw clears the cache and replays every stroke in drawnPaths, then resets it.
     */
    public boolean dirty = false;
    public float zoom;
    /**
     * Built lazily from bgBitmap by newPath, then reused by every later stroke until it is set
     * back to null.
     */
    public BitmapShader pattern;
    public String brushName;
    public Canvas cacheCanvas;
    public Canvas drawCanvas;
    public Paint clearPaint;

    public int lineIndex;
    public int strokeIndex;
    public int imageIndex;
    public int shadowIndex;
    public int lineColor = 0xffff5a8c;
    public int strokeColor;
    public int shadowColor;
    public boolean imageRotation;
    public boolean hasStroke;
    public boolean hasLines = true;
    public Bitmap bgBitmap;

    /**
     * Names of the images a new stroke stamps along its path; each is loaded once into the images
     * map.
     */
    public List<String> imageNames = new ArrayList<>();
    /**
     * newPath reads each per-size list at widthPosition, clamped to the last entry, and an empty
     * list gives 0, which drawPath treats as that part being off.
     */
    public List<Integer> lineWidths = new ArrayList<>();
    public List<Integer> strokeWidths = new ArrayList<>();
    public List<Integer> imageWidths = new ArrayList<>();
    public List<Integer> shadowRadii = new ArrayList<>();
    public List<Integer> dashedWidths = new ArrayList<>();
    public List<Integer> dashedSpacings = new ArrayList<>();
    public List<Float> imageSpacings = new ArrayList<>();

    /**
     * Starts at 1, the second size, until setWidthPosition is called.
     */
    private int widthPosition = 1;
    private Bitmap cacheBitmap;
    private Bitmap drawBitmap;
    private Callback callback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * A failed load is stored as null under its name, so containsKey stops it from being retried.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * The previous touch point, which becomes the control point of the next curve segment.
     */
    private float lastX;
    private float lastY;

    public ScrawlView(Context context) {
        super(context);
        init(context);
    }

    public ScrawlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Until a brush is picked a plain line is drawn, in four widths.
        float density = context.getResources().getDisplayMetrics().density;
        // Example: at density 2 the widths become 6, 12, 20 and 32 pixels, and the cast drops any
        // fraction.
        int[] defaultWidths = {3, 6, 10, 16};
        for (int width : defaultWidths) {
            lineWidths.add((int) (width * density));
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Size 0..3 of the brush panel; a size beyond a list's end uses its last entry.
     */
    public void setWidthPosition(int position) {
        widthPosition = position;
        lineIndex = position;
        strokeIndex = position;
        shadowIndex = position;
    }

    /**
     * Number of visible strokes.
     */
    public int getDrawPensSize() {
        return drawnPaths.size();
    }

    /**
     * Names of the brushes of the visible strokes, each once.
     */
    public List<String> getDrawPensType() {
        List<String> names = new ArrayList<>();
        for (DrawPath drawPath : drawnPaths) {
            if (drawPath.brushName != null && !names.contains(drawPath.brushName)) {
                names.add(drawPath.brushName);
            }
        }
        return names;
    }

    /**
     * Whether a stroke can be undone; reports both states to the callback.
     */
    public boolean hasUndo() {
        notifyState();
        return drawnPaths != null && !drawnPaths.isEmpty();
    }

    /**
     * Whether an undone stroke can be redone; reports both states to the callback.
     */
    public boolean hasRedo() {
        notifyState();
        return undonePaths != null && !undonePaths.isEmpty();
    }

    private void notifyState() {
        if (callback != null) {
            callback.onUndoStateChanged(drawnPaths != null && !drawnPaths.isEmpty());
            callback.onRedoStateChanged(undonePaths != null && !undonePaths.isEmpty());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size would make createBitmap throw, so the old bitmaps are kept.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Both bitmaps match the view size; the new cache starts empty, so dirty forces a replay
        // of all strokes on the next draw.
        cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        drawBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        dirty = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled lets touches pass to views below, and no further events
        // of that gesture arrive.
        if (!scrawlEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The stroke copies the brush settings now, so brush changes made later do not
                // alter it.
                currentPath = newPath();
                currentPath.path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // Each move ends the curve halfway between the previous and current points,
                    // with the previous point as control, which smooths the line; from (0,0) to
                    // (10,20) the segment ends at (5,10).
                    currentPath.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    // A tap still leaves a dot.
                    currentPath.path.lineTo(x + 0.5f, y + 0.5f);
                    drawnPaths.add(currentPath);
                    // A new stroke drops every undone one, so redo is no longer possible after
                    // drawing.
                    undonePaths.clear();
                    // While dirty, the next onDraw replays drawnPaths including this stroke, so
                    // painting it here as well would draw it twice.
                    if (cacheCanvas != null && !dirty) {
                        drawPath(cacheCanvas, currentPath);
                    }
                    currentPath = null;
                    if (drawCanvas != null) {
                        drawCanvas.drawPaint(clearPaint);
                    }
                    notifyState();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is thrown away without being kept.
                currentPath = null;
                break;
        }
        // Every accepted event, a cancel included, triggers a redraw.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onSizeChanged has made the bitmaps.
        if (cacheCanvas == null) {
            return;
        }
        if (dirty) {
            cacheCanvas.drawPaint(clearPaint);
            for (DrawPath drawPath : drawnPaths) {
                drawPath(cacheCanvas, drawPath);
            }
            dirty = false;
        }
        canvas.drawBitmap(cacheBitmap, 0, 0, null);
        // The live stroke is cleared and redrawn whole on each frame, because its path grows with
        // every move.
        if (currentPath != null) {
            drawCanvas.drawPaint(clearPaint);
            drawPath(drawCanvas, currentPath);
            canvas.drawBitmap(drawBitmap, 0, 0, null);
        }
    }

    /**
     * A new stroke with the current brush and size.
     */
    private DrawPath newPath() {
        DrawPath drawPath = new DrawPath();
        drawPath.brushName = brushName;
        drawPath.hasLines = hasLines;
        drawPath.hasStroke = hasStroke;
        drawPath.imageRotation = imageRotation;
        drawPath.lineWidth = valueAt(lineWidths, widthPosition);
        drawPath.lineColor = lineColor;
        drawPath.strokeWidth = valueAt(strokeWidths, widthPosition);
        drawPath.strokeColor = strokeColor;
        drawPath.shadowRadius = valueAt(shadowRadii, widthPosition);
        drawPath.shadowColor = shadowColor;
        drawPath.dashedWidth = valueAt(dashedWidths, widthPosition);
        drawPath.dashedSpacing = valueAt(dashedSpacings, widthPosition);
        drawPath.imageWidth = valueAt(imageWidths, widthPosition);
        // Uses the same clamp to the last entry as valueAt, but for the float list.
        drawPath.imageSpacing = imageSpacings.isEmpty() ? 0
                : imageSpacings.get(Math.min(widthPosition, imageSpacings.size() - 1));
        // The tiled bgBitmap is set as the line's shader, so the line shows the picture instead of
        // a flat lineColor.
        if (pattern == null && bgBitmap != null) {
            pattern = new BitmapShader(bgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        drawPath.shader = pattern;
        for (String name : imageNames) {
            if (!images.containsKey(name)) {
                images.put(name, ScrawlBitmaps.loadBackground(context, name));
            }
            // Images that failed to load are left out, so a stroke can carry fewer images than
            // names, or none.
            if (images.get(name) != null) {
                drawPath.images.add(images.get(name));
            }
        }
        return drawPath;
    }

    private static int valueAt(List<Integer> values, int position) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        // Example: position 5 with a four-entry list uses entry 3, and a negative position uses
        // entry 0.
        return values.get(Math.max(0, Math.min(position, values.size() - 1)));
    }

    /**
     * Outline first, then the line (dashed, shadowed or patterned as set), then the images
     * stamped along the path.
     */
    private void drawPath(Canvas canvas, DrawPath drawPath) {
        // The shared paint is reset for each stroke so that no setting from the previous stroke
        // carries over.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (drawPath.hasStroke && drawPath.strokeWidth > 0) {
            paint.setColor(drawPath.strokeColor);
            // The outline spans the line plus the outline width on each side and lies under the
            // line; a line of 12 with an outline of 3 gives 18.
            paint.setStrokeWidth(drawPath.lineWidth + drawPath.strokeWidth * 2);
            canvas.drawPath(drawPath.path, paint);
        }
        if (drawPath.hasLines && drawPath.lineWidth > 0) {
            paint.setColor(drawPath.lineColor);
            paint.setStrokeWidth(drawPath.lineWidth);
            if (drawPath.shadowRadius > 0) {
                // With a 0,0 offset the shadow spreads evenly around the line.
                paint.setShadowLayer(drawPath.shadowRadius, 0, 0, drawPath.shadowColor);
            }
            if (drawPath.dashedWidth > 0 && drawPath.dashedSpacing > 0) {
                // Dashes are dashedWidth long with gaps of dashedSpacing, starting at phase 0.
                paint.setPathEffect(new DashPathEffect(new float[] {drawPath.dashedWidth, drawPath.dashedSpacing}, 0));
            }
            paint.setShader(drawPath.shader);
            canvas.drawPath(drawPath.path, paint);
            paint.clearShadowLayer();
            paint.setPathEffect(null);
            paint.setShader(null);
        }
        if (!drawPath.images.isEmpty() && drawPath.imageWidth > 0) {
            PathMeasure measure = new PathMeasure(drawPath.path, false);
            // Stamps are placed every imageWidth plus imageSpacing pixels, and at least 1 so the
            // loop always advances; width 40 and spacing 10 give stamps at 0, 50, 100 and so on.
            float step = Math.max(1f, drawPath.imageWidth + drawPath.imageSpacing);
            float[] pos = new float[2];
            float[] tan = new float[2];
            Matrix matrix = new Matrix();
            int index = 0;
            // getPosTan returns false when there is no contour to measure, which ends the
            // stamping.
            for (float distance = 0; distance <= measure.getLength(); distance += step) {
                if (!measure.getPosTan(distance, pos, tan)) {
                    break;
                }
                // Images cycle in order, so two images alternate A, B, A along the path.
                Bitmap image = drawPath.images.get(index++ % drawPath.images.size());
                float scale = (float) drawPath.imageWidth / image.getWidth();
                matrix.reset();
                // The image is centred on the origin, scaled to imageWidth pixels wide with its
                // aspect kept, turned to the path's direction when rotation is on, and then moved
                // to the point; each post call applies after the previous one, so the order
                // matters.
                matrix.postTranslate(-image.getWidth() / 2f, -image.getHeight() / 2f);
                matrix.postScale(scale, scale);
                if (drawPath.imageRotation) {
                    matrix.postRotate((float) Math.toDegrees(Math.atan2(tan[1], tan[0])));
                }
                matrix.postTranslate(pos[0], pos[1]);
                canvas.drawBitmap(image, matrix, null);
            }
        }
    }
}
