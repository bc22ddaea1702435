/*
 * Describes one export layer for HdService: layers with an svgString go to its mask drawing and
 * all others to its picture drawing, where these getters are read. The two static helpers read a
 * BgImageView's draw matrix to give the picture's unrotated rectangle and its angle, as used for
 * imageLTRB and imageAngle.
 */
package com.belribex.entity;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import com.belribex.lolicam.widget.cropper.BgImageView;

/**
 * One layer of an HdCanvas, in editor pixels. canvasLTRB places the layer's box on the canvas;
 * imageLTRB places the image inside that box, rotated by imageAngle about rotationPoint (the
 * image centre when unset). An svgString turns the layer into a mask over the layers below it.
 */
public class SubHdCanvas {

    /**
     * REPEAT tiles the picture over svgLTRB with a BitmapShader; FITXY, or no mode at all,
     * stretches it once to fill svgLTRB.
     */
    public enum SvgTileMode {
        REPEAT, FITXY
    }

    private Rect canvasLTRB;
    /**
     * Only left and top are used; they add to canvasLTRB's offset.
     */
    private Rect canvasPaddings;
    /**
     * Relative to the box's top-left corner; when null, the picture fills the whole box.
     */
    private RectF imageLTRB;
    private float imageAngle;
    /**
     * Scaled to 0..255 and rounded, so 0.5 gives 128; the background colour's own alpha is
     * multiplied by it too, so 200 becomes 100.
     */
    private float imageAlpha = 1.0f;
    private String imagePath;
    /**
     * 1: the layer takes the filter and adjustments of the export; 0: drawn as it is.
     */
    private int postProcess;
    /**
     * Only the first entry is used; it is drawn before the picture, so it lies beneath it.
     */
    private int[] imageBgColor;
    /**
     * True spreads the background colour over the whole box instead of over imageLTRB alone.
     */
    private boolean fullHdCanvas;
    private PointF rotationPoint;
    /**
     * The flip is horizontal, about imageLTRB's centre, inside the already rotated frame.
     */
    private boolean mirror;
    private String svgString;
    private RectF svgLTRB;
    /**
     * The path's own coordinate size; the path is scaled by svgLTRB's width over this value, so a
     * 100-wide path in a 500-wide area grows five times. At 0 or below, the path is taken as
     * already area-sized.
     */
    private float svgCanvasWidth;
    private float svgCanvasHeight;
    private SvgTileMode svgTileMode;
    /**
     * HdService cuts with DST_OUT for DST_IN and with DST_IN for any other value, null included,
     * then draws the fill behind, so the fill shows inside the path for DST_IN and outside it
     * otherwise.
     */
    private PorterDuff.Mode porterDuffMode;

    /**
     * The photo's rectangle in the view before rotation: the bitmap size scaled by the view's
     * draw matrix, centred where the matrix puts the bitmap's centre.
     */
    public static RectF getImageRect(BgImageView view) {
        Matrix matrix = view.drawMatrix;
        float[] values = new float[9];
        matrix.getValues(values);
        // The length of the matrix's first column is its scale whatever the rotation; for example,
        // scale 0.5 turned 90 degrees gives 0 and 0.5, so 0.5.
        float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
        float[] centre = {view.bitmapWidth / 2f, view.bitmapHeight / 2f};
        matrix.mapPoints(centre);
        float halfW = view.bitmapWidth * scale / 2f;
        float halfH = view.bitmapHeight * scale / 2f;
        // Adding the view's left and top moves the centre from view coordinates to parent
        // coordinates.
        float cx = centre[0] + view.getLeft();
        float cy = centre[1] + view.getTop();
        return new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }

    /**
     * The rotation of the view's draw matrix in degrees.
     */
    public static float getImageRotation(BgImageView view) {
        float[] values = new float[9];
        view.drawMatrix.getValues(values);
        // atan2 gives -180..180 degrees; for the scale 0.5, 90-degree example it returns 90.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    public Rect getCanvasLTRB() {
        return canvasLTRB;
    }

    public void setCanvasLTRB(Rect canvasLTRB) {
        this.canvasLTRB = canvasLTRB;
    }

    public Rect getCanvasPaddings() {
        return canvasPaddings;
    }

    public void setCanvasPaddings(Rect canvasPaddings) {
        this.canvasPaddings = canvasPaddings;
    }

    public RectF getImageLTRB() {
        return imageLTRB;
    }

    public void setImageLTRB(RectF imageLTRB) {
        this.imageLTRB = imageLTRB;
    }

    public float getImageAngle() {
        return imageAngle;
    }

    public void setImageAngle(float imageAngle) {
        this.imageAngle = imageAngle;
    }

    public float getImageAlpha() {
        return imageAlpha;
    }

    public void setImageAlpha(float imageAlpha) {
        this.imageAlpha = imageAlpha;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getPostProcess() {
        return postProcess;
    }

    public void setPostProcess(int postProcess) {
        this.postProcess = postProcess;
    }

    public int[] getImageBgColor() {
        return imageBgColor;
    }

    public void setImageBgColor(int[] imageBgColor) {
        this.imageBgColor = imageBgColor;
    }

    public boolean isFullHdCanvas() {
        return fullHdCanvas;
    }

    public void setFullHdCanvas(boolean fullHdCanvas) {
        this.fullHdCanvas = fullHdCanvas;
    }

    public PointF getRotationPoint() {
        return rotationPoint;
    }

    public void setRotationPoint(PointF rotationPoint) {
        this.rotationPoint = rotationPoint;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public String getSvgString() {
        return svgString;
    }

    public void setSvgString(String svgString) {
        this.svgString = svgString;
    }

    public RectF getSvgLTRB() {
        return svgLTRB;
    }

    public void setSvgLTRB(RectF svgLTRB) {
        this.svgLTRB = svgLTRB;
    }

    public float getSvgCanvasWidth() {
        return svgCanvasWidth;
    }

    public void setSvgCanvasWidth(float svgCanvasWidth) {
        this.svgCanvasWidth = svgCanvasWidth;
    }

    public float getSvgCanvasHeight() {
        return svgCanvasHeight;
    }

    public void setSvgCanvasHeight(float svgCanvasHeight) {
        this.svgCanvasHeight = svgCanvasHeight;
    }

    public SvgTileMode getSvgTileMode() {
        return svgTileMode;
    }

    public void setSvgTileMode(SvgTileMode svgTileMode) {
        this.svgTileMode = svgTileMode;
    }

    public PorterDuff.Mode getPorterDuffMode() {
        return porterDuffMode;
    }

    public void setPorterDuffMode(PorterDuff.Mode porterDuffMode) {
        this.porterDuffMode = porterDuffMode;
    }
}
