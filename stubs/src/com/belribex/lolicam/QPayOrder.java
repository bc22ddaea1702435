package com.belribex.lolicam;

import android.text.TextUtils;

/**
 * Stand-in for the QQ-wallet open-pay SDK's pay order (not on Maven Central), under the name the
 * app uses.
 */
public class QPayOrder {
    public String appId;
    public String bargainorId;
    public String nonce;
    public String pubAcc;
    public String tokenId;
    public String sig;
    public String callbackScheme;
    public String serialNumber;
    public String sigType;
    public long timeStamp;

    /** True when every field the wallet needs is set. */
    public boolean checkParams() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(bargainorId) && !TextUtils.isEmpty(nonce)
                && !TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(callbackScheme)
                && !TextUtils.isEmpty(sigType) && timeStamp > 0;
    }
}
