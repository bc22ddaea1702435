package com.belribex.lolicam;

/**
 * Stand-in for the QQ-wallet open-pay SDK's pay answer (not on Maven Central).
 */
public class QPayResponse extends QPayBaseResponse {
    public boolean isSuccess() {
        return retCode == 0;
    }

    /** The stand-in wallet never pays through WeChat. */
    public boolean isPayByWeChat() {
        return false;
    }
}
