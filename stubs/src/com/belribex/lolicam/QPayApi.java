package com.belribex.lolicam;

/**
 * Stand-in for the QQ-wallet open-pay SDK's api (not on Maven Central), under the name the app
 * uses. See QPayApiImpl.
 */
public interface QPayApi {
    boolean isInstalled();

    boolean isApiSupported(String apiName);

    /** Hands the order to the wallet; the answer reaches the callback set with setCallback. */
    void execApi(QPayOrder order);

    /** Where the wallet's answer goes (the SDK's handleIntent listener). */
    void setCallback(QPayCallback callback);
}
