/*
 * Takes payments through the WeChat SDK. The constructor registers the app id and installs a
 * response handler. createOrder builds and signs an order from the configured parameters and
 * passes it to pay as JSON, and pay turns that JSON into a PayReq and sends it. The SDK's answer
 * comes back through the handler, which maps it to the shared result codes 0 success, 2 cancel and
 * 1 failure. pay itself reports 3 when WeChat is not installed and 1 when the order JSON lacks a
 * field.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * WeChat pay: the order is built from the WxPay element of assets/Pay.xml (signed with its
 * app_key) and sent through the WeChat SDK. errCode 0 is success, -2 cancel, anything else
 * failure.
 */
public final class WxPayPlatform extends PaymentPlatform {
    IWXAPI api;

    public WxPayPlatform(Context context) {
        super(context);
        this.api = WXAPIFactory.createWXAPI(context, getParam("app_id"));
        this.api.registerApp(getParam("app_id"));
        this.api.setEventHandler(new IWXAPIEventHandler() {
            @Override
            public void onResp(BaseResp resp) {
                if (resp.errCode == 0) {
                    sendPayResult(0, resp.errStr);
                } else if (resp.errCode == -2) {
                    sendPayResult(2, resp.errStr);
                } else {
                    Log.e("WxPay", "WxPay fail: " + resp.errStr);
                    sendPayResult(1, resp.errStr);
                }
            }
        });
    }

    @Override
    public final void createOrder(Activity activity) {
        // A TreeMap keeps the keys in ascending order, and the string that is signed below is
        // built in that order.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("appid", getParam("app_id"));
        params.put("noncestr", createNonceStr());
        params.put("package", "Sign=WXPay");
        params.put("partnerid", getParam("partner_id"));
        params.put("prepayid", createNonceStr());
        // Seconds since the epoch, as text.
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The result reads
            // appid=…&noncestr=…&package=Sign=WXPay&partnerid=…&prepayid=…&timestamp=…&key=app_key,
            // and its MD5 in upper case becomes sign, which is added after the loop so it is not
            // part of what is signed.
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        builder.append("key=").append(getParam("app_key"));
        params.put("sign", Md5Utils.md5(builder.toString()).toUpperCase());
        pay(activity, new JSONObject(params).toString());
    }

    @Override
    public final void pay(Activity activity, String orderInfo) {
        if (!this.api.isWXAppInstalled()) {
            Log.e("WxPay", "WeChat not install");
            sendPayResult(3, "WeChat not install");
            return;
        }
        try {
            // getString throws JSONException for any missing field, so any absent key ends in the
            // invalid order result and no request is sent.
            JSONObject orderJson = new JSONObject(orderInfo);
            PayReq req = new PayReq();
            req.appId = orderJson.getString("appid");
            req.partnerId = orderJson.getString("partnerid");
            req.prepayId = orderJson.getString("prepayid");
            req.packageValue = orderJson.getString("package");
            req.nonceStr = orderJson.getString("noncestr");
            req.timeStamp = orderJson.getString("timestamp");
            req.sign = orderJson.getString("sign");
            this.api.sendReq(req);
        } catch (JSONException e) {
            Log.e("WxPay", "WxPay parse order failed", e);
            sendPayResult(1, "invalid order");
        }
    }

    @Override
    public final String getPlatformName() {
        return "WxPay";
    }
}
