/*
 * Encoder variant fed through an input Surface instead of buffers: ending input signals
 * end-of-stream on the codec itself, and release frees the surface before the base cleanup.
 */
package com.belribex.lolicam;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Surface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class SurfaceEncoder extends MediaEncoderBase {

    @Override
    protected final void onRelease() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        super.onRelease();
    }

    private Surface surface;

    @Override
    protected final void onSignalEnd() {
        encoder.signalEndOfInputStream();
        endOfStream = true;
    }
}
