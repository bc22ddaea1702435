package com.belribex.lolicam;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

/**
 * Base of the MediaCodec encoders: holds the codec and the end-of-stream state. Subclasses say how
 * the end of input reaches their codec and release their own input first.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class MediaEncoderBase {
    protected MediaCodec encoder;
    protected volatile boolean endOfStream;

    /**
     * Tells the codec that no more input follows.
     */
    protected abstract void onSignalEnd();

    /**
     * Stops and releases the codec.
     */
    protected void onRelease() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (IllegalStateException ignored) {
            }
            encoder.release();
            encoder = null;
        }
    }
}
