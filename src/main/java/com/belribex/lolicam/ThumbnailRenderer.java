/*
 * request tags the target with the filter name, shows the cached thumbnail or the source at once,
 * and otherwise queues a job. The job renders on the worker thread through render and apply, then
 * posts to the main thread, which caches the result and sets it only if the target's tag still
 * matches. Jobs requested before start() or while paused wait in pending until start() posts them
 * in order.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders the filter strip's thumbnails from one small source bitmap on a worker thread, on the
 * CPU (the lookup image and the screen blend, as LutRenderer does on the GPU). Results are cached
 * by filter name and shown on the main thread. pause() holds new work back until start().
 */
public final class ThumbnailRenderer {
    private final Context context;
    private final Bitmap source;
    /**
     * When true, release() recycles source, which also affects any cached thumbnail that is the
     * source itself.
     */
    private final boolean recycleSource;
    /** Feature list (R.string.c6); with "blur" in it the thumbnails show the filter's blur too. */
    private final String features;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only in the main-thread callback, so a result is cached even when its target was
     * rebound.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();
    private final List<Runnable> pending = new ArrayList<>();
    private HandlerThread thread;
    private Handler worker;
    private boolean paused;
    /**
     * Once set, start() returns at once, so a released renderer never starts a thread again.
     */
    private boolean released;

    public ThumbnailRenderer(Context context, Bitmap source, boolean recycleSource, String features) {
        // The worker uses this context for FilterLoader; only the application context is kept.
        this.context = context.getApplicationContext();
        this.source = source;
        this.recycleSource = recycleSource;
        this.features = features;
    }

    public synchronized void start() {
        if (released) {
            return;
        }
        paused = false;
        // The thread is created on the first start(); later starts after pause() reuse it.
        if (thread == null) {
            thread = new HandlerThread("ThumbnailRenderer");
            thread.start();
            worker = new Handler(thread.getLooper());
        }
        for (Runnable job : pending) {
            worker.post(job);
        }
        pending.clear();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void release() {
        released = true;
        if (thread != null) {
            // quit() drops jobs not yet run on the worker; a job already rendering still posts its
            // result.
            thread.quit();
        }
        pending.clear();
        if (recycleSource && source != null) {
            source.recycle();
        }
    }

    /**
     * Shows the filter's thumbnail in target once rendered, unless target was rebound meanwhile.
     */
    public synchronized void request(final FilterInfo info, final ImageView target) {
        // String.valueOf turns a null name into the key "null", shared by all such filters.
        final String key = String.valueOf(info.getName());
        target.setTag(key);
        Bitmap cached = cache.get(key);
        // Without a source nothing can be rendered, so the target shows the cached bitmap or null.
        if (cached != null || source == null) {
            target.setImageBitmap(cached != null ? cached : source);
            return;
        }
        target.setImageBitmap(source);
        Runnable job = new Runnable() {
            @Override
            public void run() {
                final Bitmap thumbnail = render(info);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cache.put(key, thumbnail);
                        // A reused view rebound to another filter has a new tag, so a late result
                        // for the old filter is not shown there.
                        if (key.equals(target.getTag())) {
                            target.setImageBitmap(thumbnail);
                        }
                    }
                });
            }
        };
        // Before the first start() worker is null, so the job is kept for start() to post.
        if (paused || worker == null) {
            pending.add(job);
        } else {
            worker.post(job);
        }
    }

    private Bitmap render(FilterInfo info) {
        // A filter with neither image name keeps the source itself as its thumbnail, not a copy.
        if (TextUtils.isEmpty(info.getLutImage()) && TextUtils.isEmpty(info.getBlendImage())) {
            return source;
        }
        Bitmap result = apply(source, FilterLoader.load(context, "filters", info));
        if (features != null && features.contains("blur") && info.getBlurIntensity() > 0) {
            // Blurs by shrinking and enlarging: intensity 0.5 gives factor 1 + 4 = 5, so a 200x200
            // result goes to 40x40 and back to 200x200.
            int factor = 1 + (int) (info.getBlurIntensity() * 8);
            Bitmap small = Bitmap.createScaledBitmap(result, Math.max(1, result.getWidth() / factor),
                    Math.max(1, result.getHeight() / factor), true);
            result = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
        }
        return result;
    }

    /**
     * Returns a filtered copy of source: each pixel through the lookup image (8 x 8 tiles,
     * mixed between blue slices) at the LUT intensity, then screen-blended with the blend image
     * at the blend intensity.
     */
    public static Bitmap apply(Bitmap source, FilterData filter) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        Bitmap lut = filter.getLutImage();
        if (lut != null && filter.getLutIntensity() > 0) {
            int lutSize = lut.getWidth();
            // Tiles are lutSize/8 wide, 8 per row and 64 in all, one per blue level; a
            // 512-pixel-wide image gives 64-pixel tiles.
            int tile = lutSize / 8;
            int[] table = new int[lutSize * lut.getHeight()];
            lut.getPixels(table, 0, lutSize, 0, 0, lutSize, lut.getHeight());
            float amount = filter.getLutIntensity();
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                float blue = (c & 0xff) * 63f / 255f;
                // Blue 128 gives 128*63/255 ≈ 31.62, so slices 31 and 32 are mixed with f ≈ 0.62;
                // slice 31 is tile row 3, column 7 and slice 32 is row 4, column 0.
                int q1 = (int) Math.floor(blue);
                int q2 = (int) Math.ceil(blue);
                // Integer division maps red and green 255 to the last pixel of a tile, tile - 1.
                int x = r * (tile - 1) / 255;
                int y = g * (tile - 1) / 255;
                int a = table[((q1 / 8) * tile + y) * lutSize + (q1 % 8) * tile + x];
                int b = table[((q2 / 8) * tile + y) * lutSize + (q2 % 8) * tile + x];
                float f = blue - q1;
                pixels[i] = mix(c, mix(a, b, f), amount);
            }
        }

        Bitmap blend = filter.getBlendImage();
        if (blend != null && filter.getBlendIntensity() > 0) {
            Bitmap scaled = Bitmap.createScaledBitmap(blend, width, height, true);
            int[] over = new int[width * height];
            scaled.getPixels(over, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                int o = over[i];
                // Screen per channel is 255 - (255 - c)(255 - o)/255, e.g. 100 over 100 gives 255
                // - 24025/255 = 255 - 94 = 161.
                int screen = 0xff000000
                        | (255 - (255 - ((c >> 16) & 0xff)) * (255 - ((o >> 16) & 0xff)) / 255) << 16
                        | (255 - (255 - ((c >> 8) & 0xff)) * (255 - ((o >> 8) & 0xff)) / 255) << 8
                        | (255 - (255 - (c & 0xff)) * (255 - (o & 0xff)) / 255);
                // The weight is the blend intensity times the overlay's alpha, so transparent
                // overlay pixels leave the pixel unchanged.
                pixels[i] = mix(c, screen, filter.getBlendIntensity() * (((o >>> 24) & 0xff) / 255f));
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Linear mix per channel, truncated toward zero: red 100 toward 200 at 0.25 gives 125. The
     * alpha of from is kept.
     */
    private static int mix(int from, int to, float amount) {
        int r = (int) (((from >> 16) & 0xff) + ((((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * amount));
        int g = (int) (((from >> 8) & 0xff) + ((((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * amount));
        int b = (int) ((from & 0xff) + (((to & 0xff) - (from & 0xff)) * amount));
        return (from & 0xff000000) | (r << 16) | (g << 8) | b;
    }
}
