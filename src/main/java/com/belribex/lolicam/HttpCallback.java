package com.belribex.lolicam;

/**
 * Callback of an {@link ApiConfig} request. Every method runs on the main thread: onStart before
 * the request, then onSuccess with the response text (2xx) or onFailure, then onFinish.
 */
public abstract class HttpCallback {

    public void onStart() {
    }

    public abstract void onSuccess(Object result);

    public void onFailure(Exception e) {
    }

    public void onFinish() {
    }
}
