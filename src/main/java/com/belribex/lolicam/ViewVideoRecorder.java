/*
 * Turns bitmaps into an H.264 video: drawFrame paints each one onto the input Surface of a
 * MediaCodec encoder, and drainEncoder moves the encoded output into a MediaMuxer. findEncoderInfo
 * picks the encoder, computeFrame sizes frames in multiples of 16, and FrameLoop ticks on the main
 * thread. The encoder, inputSurface, muxer, bufferInfo and frameRate must be set before drawFrame
 * and drainEncoder run. release stops and frees them and resets the counters so the instance can
 * record again.
 */
package com.belribex.lolicam;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 异步view编码器, 必须在主线程上使用
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ViewVideoRecorder {
    static final String TAG = ViewVideoRecorder.class.getSimpleName();


    public interface EncodeListener {
        /**
         * 当前帧已编码完成
         *
         * @param frame 当前帧的序列号
         */
        void onFrame(int frame, Bitmap bitmap);

        /**
         * 编码完成，idle状态
         */
        void onEncodingFinished();
    }

    /**
     * drawFrame draws these over every frame, with watermarkRect in surface pixels; release clears
     * both fields.
     */
    public EncodeListener listener;
    public Bitmap watermarkBitmap;
    public Rect watermarkRect;

    /**
     * Trims the rect evenly to multiples of 16, then scales so the short side becomes maxSize (a
     * shorter side stays as it is), rounded down to a multiple of 16. The long side keeps the aspect ratio and is also rounded
     * down to 16. Returns {x, y, right, bottom, width, height, scale, shortSide, 16}.
     */
    public static float[] computeFrame(int x, int y, int right, int bottom, int maxSize) {
        int originW = right - x;
        int originH = bottom - y;
        float scale_factor = 1;
        final int raw16Scale = 16;
        final int raw16BaseSize = 720;
        final float[] raw = {x, y, right, bottom, originW, originH, scale_factor, raw16BaseSize, raw16Scale};

        // Trimming example: a width of 1080 leaves 8 spare pixels, so x moves right by 4 and right
        // moves left by 4; with 9 spare, the odd pixel comes off the right (x+4, right-5).
        int xSpace = originW % 16;
        x += xSpace / 2;
        right -= xSpace - xSpace / 2;

        int ySpace = originH % 16;
        y += ySpace / 2;
        bottom -= ySpace - ySpace / 2;

        int w0 = originW - xSpace;
        int h0 = originH - ySpace;
        boolean isLandscape = w0 >= h0;
        if (isLandscape) {
            // 横屏
            if (h0 < maxSize)
                maxSize = h0;
            if (maxSize % 16 != 0)
                maxSize -= maxSize % 16;
            scale_factor = maxSize / (float) h0;
            originW = maxSize * w0 / h0;
            if (originW % 16 != 0) {
                originW -= originW % 16;
            }
            originH = maxSize;
        } else {
            // 竖屏
            if (w0 < maxSize)
                maxSize = w0;
            if (maxSize % 16 != 0)
                maxSize -= maxSize % 16;
            scale_factor = maxSize / (float) w0;
            // Worked example for 0,0,1080,1920 with maxSize 720: w0 is 1072, the scale is 720/1072
            // ≈ 0.672, and the height 720*1920/1072 truncates to 1289, then rounds down to 1280.
            originH = maxSize * h0 / w0;
            if (originH % 16 != 0) {
                originH -= originH % 16;
            }
            originW = maxSize;
        }
        // Indexes 0 to 3 hold the trimmed rect in source coordinates, 4 and 5 the output size, 6
        // the scale from trimmed to output size, and 7 the final short side.
        final float[] result = {x, y, right, bottom, originW, originH, scale_factor, maxSize, 16};
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < raw.length; i++) {
            if (i == 6) {
                sb.append(raw[i]);
            } else {
                sb.append(((int) raw[i]) + "");
            }
            sb.append(i == raw.length - 1 ? ']' : ", ");
        }
        StringBuilder sb1 = new StringBuilder();
        sb1.append('[');
        for (int i = 0; i < result.length; i++) {
            if (i == 6) {
                sb1.append(result[i]);
            } else {
                sb1.append(((int) result[i]) + "");
            }
            sb1.append(i == result.length - 1 ? ']' : ", ");
        }
        Log.d(TAG, "fixRect: " + sb.toString() + " => " + sb1.toString());
        return result;
    }

    /**
     * 将一个view渲染到bitmap上
     *
     * @param x         view在bitmap坐标系上的x坐标
     * @param y         view在bitmap坐标系上的y坐标
     * @param target    null则创建
     * @param bitmapW   创建bitmap的时候，bitmap的宽
     * @param bitmapH   创建bitmap的时候，bitmap的高
     * @param scale     对view缩放
     * @return target Bitmap or new Bitmap
     */
    static Bitmap renderViewToBitmap(Bitmap target, View view, int x, int y,
                                     final int bitmapW, final int bitmapH, float scale) {

        // A non-positive bitmapW or bitmapH falls back to the view's own size; both are ignored
        // when a target is given.
        final int w = bitmapW <= 0 ? view.getWidth() : bitmapW;
        final int h = bitmapH <= 0 ? view.getHeight() : bitmapH;

        if (target == null) {
            try {
                Bitmap.Config config = Bitmap.Config.ARGB_8888;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    target = Bitmap.createBitmap(
                            view.getResources().getDisplayMetrics(), w, h, config);
                } else {
                    target = Bitmap.createBitmap(w, h, config);
                }
            } catch (OutOfMemoryError e) {
                return null;
            } catch (IllegalArgumentException e) {
                // A bad size, such as that of a view not yet laid out, is rethrown as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }

        Canvas cv = new Canvas(target);
        // The scale is applied before the translate, so view point (x, y) lands at the bitmap's
        // top-left, and each view pixel covers scale bitmap pixels. A reused target is not
        // cleared, so its old pixels stay wherever the view draws nothing.
        cv.scale(scale, scale);
        cv.translate(-x, -y);
        view.draw(cv);
        return target;
    }

    /**
     * 将bitmap的原始像素数据写入文件
     *
     * @param path   path
     * @param bitmap bitmap
     */
    public static void saveBitmap(String path, Bitmap bitmap) {
        // The dump is exactly getByteCount bytes in the bitmap's in-memory layout with no header,
        // so reading it back needs the same width, height and config.
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        BufferedOutputStream os = null;
        // Errors on open or write are caught here and not reported to the caller.
        try {
            os = new BufferedOutputStream(new FileOutputStream(path));
            os.write(pixels.array());
        } catch (Exception ignored) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 从文件读取原始像素数据并生成bitmap
     *
     * @param path path
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        Bitmap bitmap = null;

        File src = new File(path);
        // A missing file, or any read or copy failure caught below, yields null.
        if (src.exists()) {
            FileInputStream in = null;
            ByteArrayOutputStream os = null;
            try {
                in = new FileInputStream(src);
                os = new ByteArrayOutputStream();

                byte[] buff = new byte[1024 * 32]; // 32k
                int rc;
                while ((rc = in.read(buff)) != -1) {
                    os.write(buff, 0, rc);
                }
                // The bitmap is always ARGB_8888, so the file must hold width*height*4 bytes, for
                // example 408960 for 240x426; a shorter dump makes copyPixelsFromBuffer throw, and
                // null is returned.
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                result.copyPixelsFromBuffer(ByteBuffer.wrap(os.toByteArray()));
                bitmap = result;
            } catch (Exception ignored) {
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return bitmap;
    }


    /**
     * 是否请求结束
     */
    public volatile boolean stopRequested;

    /**
     * Set when a recording starts; release() clears it.
     */
    public boolean isRunning;

    /**
     * 编码器
     */
    public MediaCodec encoder;

    /**
     * 输入的Surface, 来自编码器
     */
    public Surface inputSurface;

    /**
     * 混流器
     */
    public MediaMuxer muxer;
    /**
     * release calls stop on the encoder or the muxer only when the matching flag is set;
     * drainEncoder sets muxerStarted when the output format arrives.
     */
    public boolean encoderStarted;
    public boolean muxerStarted;
    public int trackIndex;

    /**
     * 编码器输出缓冲区信息
     */
    public MediaCodec.BufferInfo bufferInfo;

    /**
     * Returns true for every codec whose name lacks the OMX.google. prefix, which Android uses for
     * its software codecs; this makes hardware encoders win in findEncoderInfo.
     */
    public static boolean isCodecSupported(String codecName) {
        return !codecName.startsWith("OMX.google.");
    }

    /**
     * Scans every codec for an encoder that lists the AVC type with COLOR_FormatSurface among its
     * colour formats, which is needed to feed frames through an input Surface.
     */
    public static MediaCodecInfo findEncoderInfo() {
        List<MediaCodecInfo> list = new ArrayList<>();

        final int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                // 是否是H264编码
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    final MediaCodecInfo.CodecCapabilities capabilities =
                            codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (capabilities == null || capabilities.colorFormats == null) {
                        continue;
                    }
                    // 是否支持输入Surface
                    boolean supportsSurface = false;
                    for (int colorFormat : capabilities.colorFormats) {
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            supportsSurface = true;
                            break;
                        }
                    }

                    if (supportsSurface) {
                        Log.d(TAG, codecInfo.getName() + "[" + type + "] supports: " +
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        list.add(codecInfo);
                        break;
                    } else {
                        Log.d(TAG, codecInfo.getName() + "[" + type + "] not supports: " +
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    }
                }
            }
        }

        String codecNames = "";
        for (MediaCodecInfo info : list) {
            codecNames += info.getName() + " ";
        }
        Log.d(TAG, codecNames);

        // 优先选择硬件编码器
        for (MediaCodecInfo codecInfo : list) {
            // The first listed encoder that passes isCodecSupported wins; otherwise the first
            // listed one is used, or null when no encoder accepts Surface input.
            if (isCodecSupported(codecInfo.getName())) {
                return codecInfo;
            }
        }

        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 帧率
     */
    public int frameRate;

    /**
     * 当前帧的时间戳(us)
     */
    long frameTimeUs;

    /**
     * 生成的视频大小
     */
    long bytesWritten;

    /**
     * 将bitmap绘制到surface上, 叠加层绘制在其上方
     */
    void drawFrame(Bitmap frame) {
        // This locks the whole surface; the finally block below must post it, or the surface stays
        // locked.
        Canvas canvas = inputSurface.lockCanvas(null);
        try {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // The frame is stretched to the full surface size whatever its aspect ratio, with
            // bitmap filtering and dithering.
            canvas.drawBitmap(frame, null,
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                    paint);
            if (watermarkBitmap != null) {
                canvas.drawBitmap(watermarkBitmap, null, watermarkRect, paint);
            }
        } finally {
            inputSurface.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 释放编码器、surface和混流器, 并重置状态
     */
    void release() {
        // Logs the timeline length; for example, 24 samples at 12 fps give 1999ms, because each
        // step is 83333 us.
        Log.d(TAG, "release, gen: " + frameTimeUs / 1000 + "ms, " + bytesWritten + "bytes");
        if (encoder != null) {
            if (encoderStarted) {
                encoder.stop();
            }
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            // muxer.stop finalises the output file, and it runs only once a format change has
            // started the muxer.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        // Resetting every field lets the same instance start again; the watermark is cleared too,
        // so it must be set for each recording.
        bufferInfo = null;
        trackIndex = -1;
        muxerStarted = false;
        encoderStarted = false;
        stopRequested = false;
        isRunning = false;
        frameTimeUs = 0;
        bytesWritten = 0;

        watermarkBitmap = null;
        watermarkRect = null;
    }

    /**
     * 取出编码器的输出并写入混流器
     *
     * @param endOfStream 是否结束输入并等待编码器输出完毕
     */
    void drainEncoder(boolean endOfStream) {
        // With Surface input, end of stream is signalled to the encoder rather than queued as an
        // input buffer.
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            // Without endOfStream the loop returns as soon as no output is ready; with it, the
            // loop keeps polling until a buffer carries the end-of-stream flag.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // output buffers changed, fetch them again
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }

                MediaFormat newFormat = encoder.getOutputFormat();
                Log.d(TAG, "encoder output format changed: " + newFormat);

                // now that we have the output format, start the muxer
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec config data is dropped here; the muxer already has it through the format
                // given to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // ignore codec config data
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    // The encoder's own timestamp is replaced by a counter that advances
                    // 1000000/frameRate per sample, so frameRate must be positive; at 12 fps the
                    // samples are stamped 0, 83333 and 166666 us.
                    bufferInfo.presentationTimeUs = frameTimeUs;
                    frameTimeUs += 1000000L / frameRate;

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);

                    bytesWritten += bufferInfo.size;
                }

                // Returns the buffer to the codec; without this the encoder runs out of output
                // buffers.
                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * 计时器
     */
    public static final class FrameLoop {
        /**
         * start sets this to 1000/12, which integer division makes 83 ms, or about 12.05 ticks per
         * second.
         */
        long intervalMs;
        Runnable callback;
        boolean running = false;
        boolean quit = false;

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                // The next tick is posted before the callback runs, so a callback shorter than the
                // interval does not stretch the period; cancel removes that pending tick.
                if (running && !quit) {
                    handler.postDelayed(tick, intervalMs);
                }
                callback.run();
            }
        };

        /**
         * Throws if clear has been called or a loop is already running; the callback and the 83 ms
         * interval then stay fixed until cancel.
         */
        public final synchronized void start(Runnable callback)
                throws IllegalStateException, IllegalArgumentException {

            if (quit) {
                throw new IllegalStateException("Timer has been quit.");
            }

            long delay = 0;
            if (delay < 0) {
                throw new IllegalArgumentException("delay must be >= 0.");
            }

            long interval = 1000L / 12;
            if (interval <= 0) {
                throw new IllegalArgumentException("interval must be > 0.");
            }

            if (running) {
                throw new IllegalStateException("Timer is running. You should stop it before" +
                        " schedule a new one.");
            }

            this.callback = callback;
            this.intervalMs = interval;

            running = true;
            if (delay == 0) {
                handler.post(tick);
            } else {
                handler.postDelayed(tick, delay);
            }
        }

        void cancel() {
            handler.removeCallbacks(tick);
            running = false;
        }

        /**
         * Also drops every message on this loop's own handler and sets quit, after which start
         * throws IllegalStateException.
         */
        void clear() {
            cancel();
            handler.removeCallbacksAndMessages(null);
            quit = true;
        }
    }
}
