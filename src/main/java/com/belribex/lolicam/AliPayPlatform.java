/*
 * Builds an Alipay app-pay order string from the configured app id and a fresh nonce, then pays it
 * and passes the outcome to sendPayResult. createOrder joins the parameters into a query-style
 * string and hands it to pay, which maps the SDK status onto the shared result codes.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.TreeMap;

/**
 * Alipay: the order string is built from the AliPay element of assets/Pay.xml and paid through
 * the Alipay SDK's PayTask (which blocks, so it runs on its own thread). resultStatus "9000" is
 * success, "6001" cancel, anything else failure.
 */
public final class AliPayPlatform extends PaymentPlatform {

    public AliPayPlatform(Context context) {
        super(context);
    }

    @Override
    public final void createOrder(Activity activity) {
        // TreeMap keeps keys in alphabetical order, so the string always reads app_id, method,
        // out_trade_no, subject, total_amount.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("app_id", getParam("app_id"));
        params.put("method", "alipay.trade.app.pay");
        params.put("out_trade_no", createNonceStr());
        params.put("subject", "ProEdition");
        params.put("total_amount", "0.01");
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the trailing "&" after the last pair; the map always holds five entries, so the
        // builder is never empty.
        builder.deleteCharAt(builder.length() - 1);
        pay(activity, builder.toString());
    }

    @Override
    public final void pay(final Activity activity, final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                String status = result.get("resultStatus");
                // Result codes for sendPayResult: 0 success with the result payload, 2 cancel, 1
                // any other status, both with the memo.
                if ("9000".equals(status)) {
                    sendPayResult(0, result.get("result"));
                } else if ("6001".equals(status)) {
                    sendPayResult(2, result.get("memo"));
                } else {
                    sendPayResult(1, result.get("memo"));
                }
            }
        }).start();
    }

    @Override
    public final String getPlatformName() {
        return "AliPay";
    }
}
