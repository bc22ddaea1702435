/*
 * Parses the server's JSON into entity classes with one shared Gson instance, which is
 * thread-safe, so these static calls may run on any thread.
 */
package com.belribex.lolicam;

import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.UpdateAppResult;
import com.google.gson.Gson;

/**
 * Maps the server's JSON answers to the entity classes (Gson).
 */
public final class JsonParser2 {
    static final Gson gson = new Gson();

    /**
     * A null or empty json gives null rather than an exception.
     */
    public static <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static ApiAdResult parseAdResult(String json) {
        return gson.fromJson(json, ApiAdResult.class);
    }

    public static UpdateAppResult parseUpdateResult(String json) {
        return gson.fromJson(json, UpdateAppResult.class);
    }
}
