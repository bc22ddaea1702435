package com.tencent.mm.opensdk.modelbase;

/**
 * Stand-in for the WeChat SDK's answer (not on Maven Central): errCode 0 success, -2 the user
 * cancelled, anything else failed.
 */
public class BaseResp {
    public int errCode;
    public String errStr;
}
