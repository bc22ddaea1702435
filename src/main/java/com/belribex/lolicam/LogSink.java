package com.belribex.lolicam;

import com.facebook.imagepipeline.producers.ProducerListener;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Callbacks for image load requests. onMessage carries free text with no request.
 */
public interface LogSink extends ProducerListener {

    void onMessage(String message);

    void onEvent(ImageRequest request, Object context, String event, boolean started);

    void onState(ImageRequest request, String event, boolean value);

    void onError(ImageRequest request, String event, Throwable exception, boolean interesting);
}
