/*
 * Maps the QPay client's response to the codes sendPayResult broadcasts: 0 for success, 2 when
 * retCode is -1, and 1 for any other failure, including a success paid through WeChat.
 */
package com.belribex.lolicam;

import android.util.Log;

public final class QPayResultCallback implements QPayCallback {
    final QPayPlatform platform;

    public QPayResultCallback(QPayPlatform platform) {
        this.platform = platform;
    }

    @Override
    public final void onResponse(QPayBaseResponse response) {
        // Throws ClassCastException if the response is some other QPayBaseResponse subtype.
        QPayResponse qPayResponse = (QPayResponse) response;
        String result = response.retMsg;
        if (qPayResponse.isSuccess()) {
            if (!qPayResponse.isPayByWeChat()) {
                this.platform.sendPayResult(0, result);
            } else {
                Log.e("QPay", "QPay success but by WeChat: " + result);
                this.platform.sendPayResult(1, result);
            }
        } else if (qPayResponse.retCode == -1) {
            this.platform.sendPayResult(2, result);
        } else {
            Log.e("QPay", "QPay fail: " + result);
            this.platform.sendPayResult(1, result);
        }
    }
}
