package com.belribex.lolicam;

/**
 * Stand-in for the QQ-wallet open-pay SDK's answer listener (not on Maven Central), under the name
 * the app uses.
 */
public interface QPayCallback {
    void onResponse(QPayBaseResponse response);
}
