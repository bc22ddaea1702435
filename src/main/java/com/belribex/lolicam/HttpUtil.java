/*
 * Runs HTTP requests off the main thread: post and download each hand a Runnable to the shared
 * executor, which opens the connection through open, and post then calls send and readText. Each
 * outcome is posted through mainHandler to the caller's callback: a status code and text or file
 * on success, or the IOException. Only IOException is routed to onFailure; any other exception
 * thrown on the worker is not caught, so no callback runs for it.
 */
package com.belribex.lolicam;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's HTTP client: HttpURLConnection on a worker thread, results on the main thread.
 * Every URL goes through {@link ApiConfig#resolve(String)}, so the hosts the code names reach the
 * server of the base-URL setting.
 */
public final class HttpUtil {
    /**
     * Applies to both connect and read, in milliseconds: 15 seconds each.
     */
    static final int TIMEOUT = 15000;
    /**
     * A cached pool creates a thread when every existing one is busy and reuses idle ones; daemon
     * threads do not keep the process alive.
     */
    static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "http");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Every callback is posted here, so callbacks run on the main thread.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Result of a request: the status code and the response body (a String).
     */
    public abstract static class HttpCallback {
        public abstract void onSuccess(int code, Object data);

        public abstract void onFailure(IOException e);
    }

    /**
     * Result of a download into the local path given to the constructor: the status code and the
     * File (null when nothing was stored).
     */
    public abstract static class Callback {
        public final String path;

        public Callback(String path) {
            this.path = path;
        }

        public abstract void onResponse(int code, Object file);

        public abstract void onFailure(IOException exception);
    }

    /**
     * Posts the parameters as a form.
     */
    public static void post(String url, Map<String, String> params, HttpCallback callback) {
        // A null map encodes to "", which is still sent as a POST because the body is not null.
        post(url, encode(params), callback);
    }

    /**
     * Posts the body as it is (form or XML text).
     */
    public static void post(final String url, final String body, final HttpCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(url);
                    // Every status code, including 4xx and 5xx, goes to onSuccess together with
                    // the body text; only an IOException goes to onFailure.
                    final int code = send(conn, body);
                    // readText disconnects the connection once the body has been read.
                    final String text = readText(conn);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(code, text);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the URL into the callback's path. Codes other than 2xx store nothing.
     */
    public static void download(final String url, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(url);
                    final int code = conn.getResponseCode();
                    File file = null;
                    // For codes outside 2xx nothing is written, and onResponse still runs with the
                    // code and a null file.
                    if (code >= 200 && code < 300) {
                        file = new File(callback.path);
                        File parent = file.getParentFile();
                        // The result of mkdirs is not checked; if the folder is still missing, the
                        // FileOutputStream below throws and onFailure runs.
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        // The data goes into path + ".part" first, so the file at path is only
                        // replaced after the copy completes; a failed copy leaves the earlier file
                        // in place.
                        File part = new File(callback.path + ".part");
                        InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(part);
                        try {
                            copy(in, out);
                        } finally {
                            // Both streams are closed even when the copy throws, the output first.
                            out.close();
                            in.close();
                        }
                        // The old file is deleted first because File.renameTo is
                        // platform-dependent and can fail when the target exists.
                        if (file.exists()) {
                            file.delete();
                        }
                        if (!part.renameTo(file)) {
                            throw new IOException("cannot store " + file);
                        }
                    }
                    conn.disconnect();
                    final File result = file;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(code, result);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiConfig.resolve(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        // HttpURLConnection follows redirects only within the same protocol, not between http and
        // https.
        conn.setInstanceFollowRedirects(true);
        return conn;
    }

    /**
     * Sends a GET (body null) or a POST and returns the status code.
     */
    static int send(HttpURLConnection conn, String body) throws IOException {
        if (body != null) {
            // The body is encoded before the streaming length is set, so the length counts UTF-8
            // bytes, not chars: "é" is one char but two bytes.
            byte[] bytes = body.getBytes("UTF-8");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // A body starting with '<' is sent as XML; anything else, such as "a=1", is sent as a
            // form.
            conn.setRequestProperty("Content-Type", body.startsWith("<")
                    ? "text/xml; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming sends a Content-Length header and writes the body without
            // buffering it all first.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        // For a GET, nothing has been sent yet, and this call performs the request.
        return conn.getResponseCode();
    }

    static String readText(HttpURLConnection conn) throws IOException {
        // For 4xx and 5xx the body comes from the error stream, which can be null; then an empty
        // string is returned.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
            conn.disconnect();
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies until read returns -1; the streams are not closed here, which is left to the
        // caller.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Form-encodes the parameters ("a=1&b=2").
     */
    static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    // Pairs follow the map's iteration order, URLEncoder turns a space into '+',
                    // and a null value becomes empty: {q="a b", n=null} gives "q=a+b&n=".
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this exception is not expected in
                // practice.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }
}
