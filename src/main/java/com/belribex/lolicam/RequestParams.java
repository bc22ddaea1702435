package com.belribex.lolicam;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * One request of a screen: the context it runs for and the callback that receives the answer.
 */
public class RequestParams {
    public Context context;
    public HttpCallback callback;

    public RequestParams(Context context) {
        this.context = context;
    }

    /**
     * The signed parameters every ad and list request sends: appId, ts, sign and the common ones.
     */
    public static Map<String, String> create() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", ApiConfig.appId);
        params.put("chn", LoliCamApplication.getChannel());
        ApiConfig.signParams(params, TimeUtil.currentTimestamp());
        ApiConfig.addCommonParams(params);
        return params;
    }

    /**
     * Requests the interstitial ad ("lolicam/getInterstitial.php") for the callback.
     */
    public void execute(HttpCallback callback) {
        this.callback = callback;
        ApiConfig.request(ApiConfig.baseUrl + "lolicam/getInterstitial.php", create(), callback);
    }
}
