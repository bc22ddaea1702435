/*
 * Coordinates several encoders feeding one MediaMuxer. Each encoder registers its format through
 * addTrack before the start, then calls onTrackAdded. The muxer starts when that count reaches the
 * expected total, and the last onTrackRemoved stops and releases it. Every method synchronizes on
 * this instance, which guards the counters and the flag.
 */
package com.belribex.lolicam;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class MuxerWrapper {

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);


    //======================================================================
    private MediaMuxer muxer;
    private boolean started;
    private int activeTracks;
    private int expectedTrackCount;

    public final synchronized boolean isStarted() {
        return started;
    }

    /**
     * called from an encoder when its track is ready; starts the muxer once all tracks are added.
     */
    final synchronized boolean onTrackAdded() {
        activeTracks++;
        // Starts only when the expected count is positive and exactly reached; with two expected,
        // the first call leaves started false and the second starts the muxer.
        if ((expectedTrackCount > 0) && (activeTracks == expectedTrackCount)) {
            muxer.start();
            started = true;
            // Wakes any threads waiting on this instance for the start.
            notifyAll();
        }
        return started;
    }

    /**
     * called from an encoder when it stops; stops and releases the muxer once no track is left.
     */
    final synchronized void onTrackRemoved() {
        activeTracks--;
        if ((expectedTrackCount > 0) && (activeTracks <= 0)) {
            muxer.stop();
            muxer.release();
            started = false;
        }
    }

    final synchronized int addTrack(final MediaFormat format) {
        // MediaMuxer accepts tracks only before start, so later additions are rejected.
        if (started)
            throw new IllegalStateException("muxer already started");
        final int trackIx = muxer.addTrack(format);
        return trackIx;
    }

    final synchronized void writeSample(
            final int trackIndex, final ByteBuffer byteBuf,
            final MediaCodec.BufferInfo bufferInfo) {
        if (activeTracks > 0)
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }
}
