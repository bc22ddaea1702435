package com.belribex.lolicam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing SDK of the "AndroidPay" channel (not on Maven Central). Every
 * purchase is answered at once, on the main thread, as not paid (code 2). Only a test may make it
 * answer paid (code 0), through setAnswerPaid(true).
 */
public class AndroidPayApi {
    private static boolean answerPaid;

    /** Told how a purchase ended: 0 paid, 1 cancelled, 2 failed. */
    public interface Callback {
        void onResult(int code, String message);
    }

    /** Test hook: true makes the next purchases answer paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void purchase(Activity activity, final String productId, final Callback callback) {
        final boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(paid ? 0 : 2, paid ? productId : "not paid");
            }
        });
    }
}
