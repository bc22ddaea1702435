package com.tencent.mm.opensdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Stand-in for the WeChat SDK's api (not on Maven Central). There is no WeChat app here: WeChat
 * counts as installed and every pay request is answered at once, on the main thread, to the
 * handler set with setEventHandler (the SDK's entry activity), as not paid (errCode -1). Only a
 * test may make it answer paid (errCode 0), through setAnswerPaid(true).
 */
public class IWXAPI {
    private static boolean answerPaid;
    private IWXAPIEventHandler handler;

    /** Test hook: true makes the next requests answer paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public boolean registerApp(String appId) {
        return true;
    }

    public boolean isWXAppInstalled() {
        return true;
    }

    public void setEventHandler(IWXAPIEventHandler handler) {
        this.handler = handler;
    }

    public boolean sendReq(final PayReq req) {
        final BaseResp resp = new BaseResp();
        resp.errCode = answerPaid ? 0 : -1;
        resp.errStr = answerPaid ? req.prepayId : "not paid";
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onResp(resp);
                }
            }
        });
        return true;
    }
}
