package com.belribex.lolicam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the QQ-wallet open-pay SDK (not on Maven Central). There is no wallet app here: the
 * wallet counts as installed and every order is answered at once, on the main thread, as not paid
 * (retCode 1). Only a test may make it answer paid, through setAnswerPaid(true).
 */
public class QPayApiImpl implements QPayApi {
    private static boolean answerPaid;
    private QPayCallback callback;

    public QPayApiImpl(Context context) {
    }

    /** Test hook: true makes the next orders answer paid (retCode 0). */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    @Override
    public boolean isInstalled() {
        return true;
    }

    @Override
    public boolean isApiSupported(String apiName) {
        return "pay".equals(apiName);
    }

    @Override
    public void execApi(final QPayOrder order) {
        final QPayResponse response = new QPayResponse();
        response.retCode = answerPaid ? 0 : 1;
        response.retMsg = answerPaid ? order.tokenId : "not paid";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    @Override
    public void setCallback(QPayCallback callback) {
        this.callback = callback;
    }
}
