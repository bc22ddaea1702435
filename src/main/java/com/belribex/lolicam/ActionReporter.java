package com.belribex.lolicam;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/**
 * Reports what became of a download notification: ACTION_DONE removes it once the file has been
 * handed on.
 */
public class ActionReporter {
    public static final int ACTION_DONE = 1;
    private final Context context;

    public ActionReporter(Context context) {
        this.context = context;
    }

    public void report(int action) {
        Log.i(ApkInstaller.TAG, "notification action " + action);
        if (action == ACTION_DONE) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ApkInstaller.NOTIFICATION_ID);
        }
    }
}
