package com.belribex.lolicam;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its target weakly, so a pending message does not keep a closed
 * screen alive. Subclasses get the target (null once it is gone) with each message.
 */
public abstract class WeakHandler extends Handler {
    private final WeakReference<Object> target;

    public WeakHandler(Object target) {
        super(Looper.getMainLooper());
        this.target = new WeakReference<>(target);
    }

    @Override
    public final void handleMessage(Message msg) {
        handleWeakMessage(target.get(), msg);
    }

    public abstract void handleWeakMessage(Object target, Message msg);
}
