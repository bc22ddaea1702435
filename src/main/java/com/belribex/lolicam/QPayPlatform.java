/*
 * Implements the QPay flow in two stages. createOrder signs a unified-order request with MD5,
 * posts it as XML and reads prepay_id from the XML reply. createPayOrder turns that token into an
 * HMAC-SHA1 signed JSON order, which is passed to pay. pay parses the JSON, completes a QPayOrder
 * and hands it to api, whose outcome arrives through QPayResultCallback. Ordering and parsing
 * failures report code 1 through sendPayResult, a missing or unsupported client reports code 3,
 * and all config values come from getParam.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class QPayPlatform extends PaymentPlatform {
    String appId;
    public QPayApi api;

    public QPayPlatform(Context context) {
        super(context);
        // getParam throws if app_id is missing or empty, so construction fails when Pay.xml is
        // incomplete.
        this.appId = getParam("app_id");
        this.api = context != null && !TextUtils.isEmpty(this.appId) ? new QPayApiImpl(context) : null;
        this.api.setCallback(new QPayResultCallback(this));
    }

    @Override
    public final void pay(Activity activity, String orderInfo) {
        // Both client checks run before the order is parsed, and they report code 3 rather than 1.
        if (!this.api.isInstalled()) {
            Log.e("QPay", "QPay not install");
            sendPayResult(3, "QQ not install");
        } else if (!this.api.isApiSupported("pay")) {
            Log.e("QPay", "QPay not support pay");
            sendPayResult(3, "QQ not support pay");
        } else {
            try {
                JSONObject orderJson = new JSONObject(orderInfo);
                QPayOrder order = new QPayOrder();
                // Each getString throws JSONException for a missing key. That is reported as code
                // 1, with the raw order text as the message.
                order.appId = orderJson.getString("appId");
                order.bargainorId = orderJson.getString("bargainorId");
                order.nonce = orderJson.getString("nonce");
                order.pubAcc = orderJson.getString("pubAcc");
                order.tokenId = orderJson.getString("tokenId");
                order.sig = orderJson.getString("sign");
                // Fields not carried in the JSON are filled in locally; the timestamp is in
                // seconds, not milliseconds.
                order.callbackScheme = "qwallet" + order.appId;
                order.serialNumber = createNonceStr();
                order.timeStamp = System.currentTimeMillis() / 1000;
                order.sigType = "HMAC-SHA1";
                if (order.checkParams()) {
                    this.api.execApi(order);
                } else {
                    Log.e("QPay", "QPay checkParams failed: " + orderInfo);
                    sendPayResult(1, orderInfo);
                }
            } catch (JSONException e) {
                Log.e("QPay", "QPay parse order failed: " + orderInfo, e);
                sendPayResult(1, orderInfo);
            }
        }
    }

    /** Builds the HMAC-SHA1 signed order JSON for the given prepay token. */
    private String createPayOrder(String tokenId) throws Exception {
        // TreeMap keeps the keys sorted, so the signed string always runs appId, bargainorId,
        // nonce, pubAcc, tokenId, e.g. "appId=A&bargainorId=B&nonce=N&pubAcc=&tokenId=T".
        Map<String, String> params = new TreeMap<String, String>();
        params.put("appId", this.appId);
        params.put("bargainorId", getParam("partner_id"));
        params.put("nonce", createNonceStr());
        params.put("pubAcc", "");
        params.put("tokenId", tokenId);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
            builder.append("&");
        }
        // Removes the trailing "&" left by the loop.
        builder.deleteCharAt(builder.length() - 1);

        // The HMAC key is app_key followed by "&".
        String secret = getParam("app_key") + "&";
        SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        // sign is added only after the string is built, so it is not part of what it signs. The
        // JSON then carries all six fields in key order, matching the keys pay reads back.
        params.put("sign", Base64.encodeToString(mac.doFinal(builder.toString().getBytes("UTF-8")), Base64.NO_WRAP));
        return toJson(params);
    }

    @Override
    public final void createOrder(final Activity activity) {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("body", "GirlsCam-ProEdition");
        params.put("fee_type", "CNY");
        params.put("mch_id", getParam("partner_id"));
        params.put("nonce_str", createNonceStr());
        params.put("notify_url", "https://www.qpay.qq.com");
        params.put("out_trade_no", createNonceStr());
        params.put("spbill_create_ip", "123.12.12.123");
        params.put("total_fee", "1");
        params.put("trade_type", "APP");
        // createSign runs before "sign" is inserted, so the digest covers only the nine fields
        // above.
        params.put("sign", createSign(params));

        // The reply is handled in this callback; on success the flow goes straight on into pay
        // with the same activity.
        HttpUtil.post("https://qpay.qq.com/cgi-bin/pay/qpay_unified_order.cgi", toXml(params), new HttpUtil.HttpCallback() {
            @Override
            public final void onSuccess(int statusCode, Object response) {
                try {
                    Map<String, String> map = null;
                    XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                    xmlPullParserFactory.setNamespaceAware(true);
                    XmlPullParser pullParser = xmlPullParserFactory.newPullParser();
                    InputStream inputStream = new ByteArrayInputStream(((String) response).getBytes());
                    pullParser.setInput(inputStream, "UTF-8");
                    for (int event = pullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                        switch (event) {
                            case XmlPullParser.START_DOCUMENT:
                                map = new TreeMap<String, String>();
                                break;
                            case XmlPullParser.START_TAG:
                                // Skips the root <xml> element and stores each other element's
                                // name with its text.
                                if (!pullParser.getName().equalsIgnoreCase("xml")) {
                                    map.put(pullParser.getName(), pullParser.nextText());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    inputStream.close();

                    // prepay_id becomes the tokenId of the signed order.
                    String tokenId = map.get("prepay_id");
                    String orderInfo = createPayOrder(tokenId);
                    QPayPlatform.this.pay(activity, orderInfo);
                } catch (Exception e) {
                    Log.e("QPay", "QPay failed: " + e);
                    sendPayResult(1, "order failed");
                }
            }

            @Override
            public final void onFailure(IOException exception) {
                Log.e("QPay", "unifiedOrder onFailure: " + exception);
                sendPayResult(1, "order failed");
            }
        });
    }

    @Override
    public final String getPlatformName() {
        return "QPay";
    }

    /**
     * Wraps each entry as <key>value</key> inside <xml>, in the map's key order, inserting values
     * exactly as given.
     */
    private static String toXml(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        builder.append("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append("<").append(entry.getKey()).append(">");
            builder.append(entry.getValue());
            builder.append("</").append(entry.getKey()).append(">");
        }
        builder.append("</xml>");
        return builder.toString();
    }

    /**
     * Builds a flat JSON object of string values; count places commas only between entries, e.g.
     * {"a":"1","b":"2"}.
     */
    private static String toJson(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        Set<Map.Entry<String, String>> set = params.entrySet();
        int size = set.size();
        int count = 0;
        for (Map.Entry<String, String> entry : set) {
            builder.append("\"").append(entry.getKey()).append("\":");
            builder.append("\"").append(entry.getValue()).append("\"");
            if (++count < size) {
                builder.append(",");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    /**
     * Joins the sorted entries as key=value&, appends key=partner_key, then hashes, e.g.
     * "body=X&fee_type=CNY&...&trade_type=APP&key=K".
     */
    private String createSign(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
            builder.append("&");
        }
        builder.append("key=").append(getParam("partner_key"));
        return md5(builder.toString());
    }

    /**
     * Produces uppercase hex of the MD5 digest, two characters per byte, so 16 bytes give 32
     * characters.
     */
    private static String md5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder builder = new StringBuilder(digest.length);
            int length = digest.length;
            for (int i = 0; i < length; i++) {
                // Masking with 255 maps negative bytes into 0..255, e.g. -1 becomes "ff"; a single
                // digit such as "a" is padded to "0a".
                String toHexString = Integer.toHexString(digest[i] & 255);
                if (toHexString.length() < 2) {
                    builder.append(0);
                }
                builder.append(toHexString);
            }
            input = builder.toString().toUpperCase(Locale.getDefault());
        } catch (NoSuchAlgorithmException ignored) {}
        return input;
    }
}
