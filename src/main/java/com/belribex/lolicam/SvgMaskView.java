/*
 * An ImageView that, once it has drawn its own image, paints a fill shaped by shapePath on top,
 * using its laid-out size as the bounds. onDraw runs a colour pass when fillColor is non-zero,
 * then a bitmap pass when fillBitmap is set, so the bitmap lands over the colour. With
 * useSolidColor true each pass paints inside the path. With it false each pass fills the whole
 * view in a separate layer and then erases the path from that layer, so the image beneath shows
 * through the shape.
 */
package com.belribex.lolicam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

@SuppressLint({ "NewApi", "AppCompatCustomView" }) public final class SvgMaskView
        extends ImageView {
    // Set in onLayout together with width; these two form the bounds of every layer and stretched
    // bitmap in onDraw.
    private int height;

    // Picks which side of the path gets filled, not only how: true paints inside shapePath, false
    // paints everything outside it.
    public boolean useSolidColor = true;
    public Bitmap fillBitmap;
    public int fillColor;
    public String drawMode = "tile";
    public Path shapePath;
    private int width;

    public SvgMaskView(Context context) {
        super(context);
    }

    @Override protected final void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.width = right - left;
        this.height = bottom - top;
        new StringBuilder().append(width).append(",").append(height);
    }

    @Override protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null != shapePath) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shapePath.setFillType(Path.FillType.WINDING);
            RectF bounds = new RectF(0, 0, this.width, this.height);

            // A colour of 0, which is fully transparent, skips the colour pass.
            if (this.fillColor != 0) {
                if (this.useSolidColor) {
                    paint.setColor(this.fillColor);
                    canvas.drawPath(shapePath, paint);
                } else {
                    // The offscreen layer confines the DST_OUT erase below to the freshly drawn
                    // colour; drawn straight onto the canvas, the erase would also cut through the
                    // image under it.
                    int layret = canvas.saveLayer(bounds, new Paint(), Canvas.ALL_SAVE_FLAG);
                    canvas.drawColor(this.fillColor);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawPath(shapePath, paint);
                    canvas.restoreToCount(layret);
                    paint.setXfermode(null);
                }
            }

            if (null != fillBitmap) {
                if (this.useSolidColor) {
                    if (this.drawMode.equals("tile")) {
                        // The shader repeats from the canvas origin at the bitmap's own pixel
                        // size, so the tiles line up with the view's top-left corner.
                        paint.setShader(
                                new BitmapShader(fillBitmap, Shader.TileMode.REPEAT,
                                        Shader.TileMode.REPEAT));
                        canvas.drawPath(shapePath, paint);
                    } else if (this.drawMode.equals("stretch")) {
                        // Stretch draws the bitmap scaled to the whole view inside a layer, then
                        // DST_IN keeps only the pixels under the path.
                        int layret = canvas.saveLayer(bounds, new Paint(), Canvas.ALL_SAVE_FLAG);
                        canvas.drawBitmap(this.fillBitmap, null, bounds, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        canvas.drawPath(shapePath, paint);
                        canvas.restoreToCount(layret);
                        paint.setXfermode(null);
                    }
                } else {
                    int layret = canvas.saveLayer(bounds, new Paint(), Canvas.ALL_SAVE_FLAG);
                    if (this.drawMode.equals("tile")) {
                        paint.setShader(
                                new BitmapShader(fillBitmap, Shader.TileMode.REPEAT,
                                        Shader.TileMode.REPEAT));
                        canvas.drawRect(bounds, paint);
                    } else if (this.drawMode.equals("stretch")) {
                        canvas.drawBitmap(this.fillBitmap, null, bounds, paint);
                    }
                    // This is the same erase as in the colour pass: the path area is removed from
                    // the layer, so only the outside of the shape keeps the bitmap.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawPath(shapePath, paint);
                    canvas.restoreToCount(layret);
                    paint.setXfermode(null);
                }
            }
        }
    }

    public final Bitmap getBitmap() {
        return this.fillBitmap;
    }
}
