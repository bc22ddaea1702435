package com.belribex.lolicam;

/**
 * Downloads of sticker images and template zips into the callback's path (see
 * {@link HttpUtil#download(String, HttpUtil.Callback)}).
 */
public final class Downloader {

    public static void download(String url, HttpUtil.Callback callback) {
        HttpUtil.download(url, callback);
    }
}
