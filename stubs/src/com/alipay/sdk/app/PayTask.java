package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK (not on Maven Central). There is no Alipay app here: every order is
 * answered as not paid (resultStatus "4000"). Only a test may make it answer paid ("9000"),
 * through setAnswerPaid(true). Like the SDK's, payV2 blocks: call it off the main thread.
 */
public class PayTask {
    private static boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** Test hook: true makes the next orders answer paid. */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    /** Pays the order; the map holds resultStatus ("9000" paid, "6001" cancelled, "4000" failed), result, memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", answerPaid ? "9000" : "4000");
        result.put("result", answerPaid ? orderInfo : "");
        result.put("memo", answerPaid ? "paid" : "not paid");
        return result;
    }
}
