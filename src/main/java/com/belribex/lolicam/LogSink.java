package com.belribex.lolicam;

/**
 * Callbacks for image load requests. onMessage carries free text with no request.
 */
public interface LogSink extends LogListener {

    void onMessage(String message);

    void onEvent(ImageLoadRequest request, Object context, String event, boolean started);

    void onState(ImageLoadRequest request, String event, boolean value);

    void onError(ImageLoadRequest request, String event, Throwable exception, boolean interesting);
}
