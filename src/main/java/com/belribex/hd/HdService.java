package com.belribex.hd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.entity.HdCanvas;
import com.belribex.entity.SubHdCanvas;
import com.belribex.lolicam.SvgPathParser;
import com.belribex.lolicam.TextOverlayRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * HD export: draws the layers of an HdCanvas with Canvas at the requested output size and writes
 * them to the canvas's JPEG path, then replies to the caller's Messenger with a Bundle holding
 * "path". The caller binds the service while a render runs (bind), so a lost service is noticed;
 * the render itself runs in the caller's process on a worker thread (startRender).
 * The filter and adjustments of the export are GL work: here they pass through, and the layers
 * marked for post-processing are drawn as they come.
 */
public class HdService extends Service {
    private static final String TAG = HdService.class.getSimpleName();

    private final IBinder binder = new Binder();

    public static boolean bind(Context context, ServiceConnection connection) {
        return context.bindService(new Intent(context, HdService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Renders hdCanvas on a worker thread. The reply carries "path", the JPEG written; a failed
     * render is logged and sends no reply.
     */
    public static void startRender(final Context context, final Messenger messenger, final HdCanvas hdCanvas,
                                   final FilterData filterData, final AdjustmentData adjustmentData, final String effects) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path;
                try {
                    path = render(appContext, hdCanvas);
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(TAG, "render failed", e);
                    return;
                }
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("path", path);
                msg.setData(data);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "reply failed", e);
                }
            }
        }, "HdRender").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Draws every layer bottom to top, then the text layers, and writes the JPEG.
     */
    static String render(Context context, HdCanvas hdCanvas) throws IOException {
        int width = hdCanvas.getWidth();
        int height = hdCanvas.getHeight();
        int longest = Math.max(width, height);
        float scale = hdCanvas.getMaxDimension() > 0 ? hdCanvas.getMaxDimension() / (float) longest : 1f;
        int outWidth = Math.max(1, Math.round(width * scale));
        int outHeight = Math.max(1, Math.round(height * scale));

        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        canvas.save();
        canvas.scale(scale, scale);
        List<SubHdCanvas> layers = hdCanvas.getSubHdList();
        if (layers != null) {
            for (SubHdCanvas layer : layers) {
                if (layer.getSvgString() != null) {
                    drawSvgLayer(context, canvas, layer, width, height);
                } else {
                    drawImageLayer(context, canvas, layer, scale);
                }
            }
        }
        canvas.restore();
        if (hdCanvas.getTextInfos() != null) {
            TextOverlayRenderer.draw(context, canvas, hdCanvas.getTextInfos(), scale);
        }

        File file = new File(hdCanvas.getOutputPath());
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            output.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        output.recycle();
        return file.getAbsolutePath();
    }

    /**
     * A picture or colour layer: its box is placed by canvasLTRB (plus paddings), the picture by
     * imageLTRB inside the box, turned by imageAngle about rotationPoint (else the picture's
     * centre), mirrored on request and drawn with imageAlpha.
     */
    private static void drawImageLayer(Context context, Canvas canvas, SubHdCanvas layer, float scale) {
        Rect box = layer.getCanvasLTRB() != null ? layer.getCanvasLTRB() : new Rect();
        Rect paddings = layer.getCanvasPaddings() != null ? layer.getCanvasPaddings() : new Rect();
        RectF image = layer.getImageLTRB() != null ? layer.getImageLTRB()
                : new RectF(0, 0, box.width(), box.height());

        canvas.save();
        canvas.translate(box.left + paddings.left, box.top + paddings.top);
        PointF pivot = layer.getRotationPoint() != null ? layer.getRotationPoint()
                : new PointF(image.centerX(), image.centerY());
        canvas.rotate(layer.getImageAngle(), pivot.x, pivot.y);
        if (layer.isMirror()) {
            canvas.scale(-1f, 1f, image.centerX(), image.centerY());
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.round(layer.getImageAlpha() * 255));
        int[] bgColor = layer.getImageBgColor();
        if (bgColor != null && bgColor.length > 0) {
            Paint fill = new Paint(paint);
            fill.setColor(bgColor[0]);
            fill.setAlpha(Math.round(layer.getImageAlpha() * Color.alpha(bgColor[0])));
            canvas.drawRect(layer.isFullHdCanvas() ? new RectF(0, 0, box.width(), box.height()) : image, fill);
        }
        if (layer.getImagePath() != null) {
            Bitmap bitmap = decode(context, layer.getImagePath(),
                    Math.round(image.width() * scale), Math.round(image.height() * scale));
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, image, paint);
                bitmap.recycle();
            }
        }
        canvas.restore();
    }

    /**
     * A mask layer: the SVG path, fitted from its own size into svgLTRB, places the layer's colour
     * and picture by the layer's PorterDuff mode as the editor's SvgMaskView shows them (DST_IN:
     * inside the path, DST_OUT: all but the path); what is drawn so far is cut away there.
     */
    private static void drawSvgLayer(Context context, Canvas canvas, SubHdCanvas layer, int width, int height) {
        RectF area = layer.getSvgLTRB() != null ? layer.getSvgLTRB() : new RectF(0, 0, width, height);
        Path path = SvgPathParser.parse(layer.getSvgString());
        float svgWidth = layer.getSvgCanvasWidth() > 0 ? layer.getSvgCanvasWidth() : area.width();
        float svgHeight = layer.getSvgCanvasHeight() > 0 ? layer.getSvgCanvasHeight() : area.height();
        Matrix fit = new Matrix();
        fit.setScale(area.width() / svgWidth, area.height() / svgHeight);
        fit.postTranslate(area.left, area.top);
        path.transform(fit);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PorterDuff.Mode mode = layer.getPorterDuffMode() == PorterDuff.Mode.DST_IN ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.DST_IN;
        paint.setXfermode(new PorterDuffXfermode(mode));
        // The path is drawn into a layer over the whole canvas; the layer is then combined with
        // what lies below by the mode, so DST_IN also clears everything outside the path.
        int count = canvas.saveLayer(new RectF(0, 0, width, height), paint);
        canvas.drawPath(path, new Paint(Paint.ANTI_ALIAS_FLAG));
        canvas.restoreToCount(count);

        // The fill goes behind what is left.
        Paint behind = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        behind.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        if (layer.getImagePath() != null) {
            Bitmap bitmap = decode(context, layer.getImagePath(), 0, 0);
            if (bitmap != null) {
                if (layer.getSvgTileMode() == SubHdCanvas.SvgTileMode.REPEAT) {
                    behind.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                    canvas.drawRect(area, behind);
                    behind.setShader(null);
                } else {
                    canvas.drawBitmap(bitmap, null, area, behind);
                }
            }
        }
        int[] bgColor = layer.getImageBgColor();
        if (bgColor != null && bgColor.length > 0) {
            behind.setColor(bgColor[0]);
            canvas.drawRect(area, behind);
        }
    }

    /**
     * Decodes a file path (also "file://"), else an asset path, sampled down towards the size
     * it is drawn at (0 keeps the full size).
     */
    private static Bitmap decode(Context context, String path, int reqWidth, int reqHeight) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            InputStream in;
            if (new File(path).exists()) {
                in = new FileInputStream(path);
                try {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
                options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                in = new FileInputStream(path);
            } else {
                in = context.getAssets().open(path);
            }
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path);
            return null;
        }
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
                sample *= 2;
            }
        }
        return sample;
    }
}
