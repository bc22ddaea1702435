package com.belribex.lolicam;

/**
 * Fixed addresses of the app: the page that shares of a video link to (on the server of the
 * base-URL setting).
 */
public final class AppConfig {
    public static final String SHARE_URL = ApiConfig.baseUrl + "share.html";
}
