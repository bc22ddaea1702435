package com.belribex.lolicam;

import com.cameras.faceycam.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's server: its base URL (the string resource server_base_url), the app id and secret
 * that sign requests, and the requests themselves (see {@link HttpUtil}).
 */
public final class ApiConfig {
    /**
     * Resolved once at class load, so LoliCamApplication.context must be set before this class is
     * first used.
     */
    public static String baseUrl = LoliCamApplication.context.getString(R.string.server_base_url);
    public static String appId = "20170601";
    public static String appSecret = "9f1c4be2a07d4e55b8f3c6a1d2e7f080";

    /** Hosts the code names; each is served by the server of baseUrl. */
    static final String[] HOSTS = {"https://api.app.example/", "https://stats.camera-app.example/",
            "https://qpay.qq.com/"};

    /**
     * Maps a URL on one of the named hosts to the same path on baseUrl.
     */
    public static String resolve(String url) {
        for (String host : HOSTS) {
            if (url.startsWith(host)) {
                return baseUrl + url.substring(host.length());
            }
        }
        return url;
    }

    /**
     * Puts the request signature: md5(appId + ts + appSecret).
     */
    public static void signParams(Map<String, String> params, String ts) {
        params.put("ts", ts);
        params.put("sign", Md5Utils.md5(appId + ts + appSecret));
    }

    /**
     * Adds the parameters every request carries, then "token", the md5 of all parameters in key
     * order and appSecret. Runs after every other parameter is in the map.
     */
    public static void addCommonParams(Map<String, String> params) {
        if (!params.containsKey("appversion")) {
            params.put("appversion", LoliCamApplication.getAppVersion());
        }
        if (!params.containsKey("osid")) {
            params.put("osid", "2");
        }
        params.remove("token");
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        params.put("token", Md5Utils.md5(builder.append(appSecret).toString()));
    }

    /**
     * GET of url with the parameters as its query.
     */
    public static void request(String url, Map<String, String> params, HttpCallback callback) {
        String query = HttpUtil.encode(params);
        if (query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        execute(url, null, callback);
    }

    /**
     * GET of url as it is.
     */
    public static void request(String url, HttpCallback callback) {
        execute(url, null, callback);
    }

    /**
     * POST of the parameters as a form.
     */
    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        execute(url, HttpUtil.encode(params), callback);
    }

    /**
     * Sends a statistics event (GET); the callback may be null.
     */
    public static void reportEvent(String url, HttpCallback callback) {
        execute(url, null, callback);
    }

    static void execute(final String url, final String body, final HttpCallback callback) {
        if (callback != null) {
            HttpUtil.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
        }
        HttpUtil.executor.execute(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                String text = null;
                try {
                    HttpURLConnection conn = HttpUtil.open(url);
                    int code = HttpUtil.send(conn, body);
                    text = HttpUtil.readText(conn);
                    if (code < 200 || code >= 300) {
                        error = new IOException("HTTP " + code + " " + url);
                    }
                } catch (Exception e) {
                    error = e;
                }
                if (callback == null) {
                    return;
                }
                final Exception failure = error;
                final String result = text;
                HttpUtil.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (failure == null) {
                                callback.onSuccess(result);
                            } else {
                                callback.onFailure(failure);
                            }
                        } finally {
                            callback.onFinish();
                        }
                    }
                });
            }
        });
    }
}
