package com.belribex.lolicam;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays a FrameAnimationData as soon as it becomes visible. A one-shot animation tells listener,
 * on the main thread, once all its frames have had their time.
 */
public class FrameAnimationDrawable extends AnimationDrawable {

    /** Told when a one-shot animation has ended. */
    public interface FrameAnimationListener {
        void onAnimationEnd();
    }

    public FrameAnimationListener listener;

    public FrameAnimationDrawable(FrameAnimationData data) {
        long total = 0;
        for (int i = 0; i < data.frames.length; i++) {
            addFrame(data.frames[i], data.durations[i]);
            total += data.durations[i];
        }
        setOneShot(data.oneShot);
        if (data.oneShot) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getNumberOfFrames() > 0) {
                        selectDrawable(getNumberOfFrames() - 1);
                    }
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                }
            }, total);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible && !isRunning()) {
            start();
        }
        return changed;
    }
}
