package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;

/**
 * The "AndroidPay" channel (in-app billing): buys the product named by the AndroidPay element of
 * assets/Pay.xml. Billing code 0 is success, 1 cancel, anything else failure.
 */
public final class AndroidPayPlatform extends PaymentPlatform {
    final AndroidPayApi api = new AndroidPayApi();

    public AndroidPayPlatform(Context context) {
        super(context);
    }

    @Override
    public final void createOrder(Activity activity) {
        pay(activity, getParam("product_id"));
    }

    @Override
    public final void pay(Activity activity, String orderInfo) {
        this.api.purchase(activity, orderInfo, new AndroidPayApi.Callback() {
            @Override
            public void onResult(int code, String message) {
                sendPayResult(code == 0 ? 0 : code == 1 ? 2 : 1, message);
            }
        });
    }

    @Override
    public final String getPlatformName() {
        return "AndroidPay";
    }
}
