package com.belribex.lolicam;

/**
 * Stand-in for the QQ-wallet open-pay SDK's answer (not on Maven Central): retCode 0 is success,
 * -1 the user cancelled.
 */
public class QPayBaseResponse {
    public int retCode;
    public String retMsg;
}
