/*
 * Tests, under Robolectric, the request signing, HTTP callback delivery, string and int prefs, and
 * the pro state that the app's screens rely on. Before each test, setUp starts a local HTTP server
 * that answers every path with a JSON body echoing the request's query string. It returns status
 * 200 for paths ending in ok.php and 500 for all others, and tearDown stops it. The callback test
 * tags each event with the looper it ran on. It then pumps the main looper until the posted
 * callbacks have arrived. The prefs and pro-state tests use the Robolectric application as their
 * context.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.os.Looper;

import com.cameras.faceycam.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules every screen stands on: request signing, callback delivery, prefs and the pro state. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port; the callback test reads it back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().endsWith("ok.php");
            // Echoing the raw query lets the success assertion prove that the params map was sent,
            // e.g. {x=y} arrives as q "x=y".
            byte[] body = ("{\"code\":\"1\",\"q\":\"" + exchange.getRequestURI().getQuery() + "\"}").getBytes(StandardCharsets.UTF_8);
            // The path suffix picks the status: ok.php gets 200 and fail.php gets 500, which
            // drives the failure callback.
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void commonParamsTokenCoversEveryParameterAndIsStable() {
        Map<String, String> params = new HashMap<>();
        params.put("a", "1");
        // The assertion below requires sign to equal md5(appId + the second argument + appSecret),
        // e.g. md5(appId + "1000" + appSecret).
        ApiConfig.signParams(params, "1000");
        ApiConfig.addCommonParams(params);
        String token = params.get("token");
        assertEquals(Md5Utils.md5(ApiConfig.appId + "1000" + ApiConfig.appSecret), params.get("sign"));
        // The map now already holds token and the other common params, yet recomputing must give
        // the same token.
        ApiConfig.addCommonParams(params);
        assertEquals("signing twice gives the same token", token, params.get("token"));
        // Changing one caller value must change the token, so the token depends on the parameter
        // values.
        params.put("a", "2");
        ApiConfig.addCommonParams(params);
        assertNotEquals(token, params.get("token"));
    }

    @Test
    public void callbacksArriveOnTheMainThreadInOrder() throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        List<String> events = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("x", "y");
        ApiConfig.request(base + "ok.php", params, recorder(events));
        ApiConfig.request(base + "fail.php", recorder(events));
        // Waits at most 100 rounds of 50 ms, about 5 s. The sleep lets the worker finish the HTTP
        // call, and idle() runs whatever it posted to the main looper. Six events means start,
        // result and finish for both requests.
        for (int i = 0; i < 100 && events.size() < 6; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.toString(), events.contains("success main {\"code\":\"1\",\"q\":\"x=y\"}"));
        assertTrue(events.toString(), events.contains("failure main"));
        // One finish per request, and both must run on the main looper.
        assertEquals(events.toString(), 2, events.stream().filter(e -> e.equals("finish main")).count());
        // The first event recorded must be a start delivered on the main thread.
        assertEquals("start main", events.get(0));
    }

    private HttpCallback recorder(List<String> events) {
        return new HttpCallback() {
            // Compares the current looper with the main one, so every recorded event carries the
            // thread it was delivered on.
            private String where() {
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
            }

            @Override
            public void onStart() {
                events.add("start " + where());
            }

            @Override
            public void onSuccess(Object result) {
                events.add("success " + where() + " " + result);
            }

            @Override
            public void onFailure(Exception e) {
                events.add("failure " + where());
            }

            @Override
            public void onFinish() {
                events.add("finish " + where());
            }
        };
    }

    @Test
    public void prefsReadBackWhatWasWrittenAndDefaultToEmpty() {
        // Keys never written read back as "" and 0 rather than null or an exception.
        assertEquals("", BelribexPrefs.getString(context, "isNexDay"));
        assertEquals(0, BelribexPrefs.getIntOrZero(context, "count"));
        BelribexPrefs.putString2(context, "isNexDay", "true");
        BelribexPrefs.putInt2(context, "count", 3);
        assertEquals("true", BelribexPrefs.getString(context, "isNexDay"));
        assertEquals(3, BelribexPrefs.getIntOrZero(context, "count"));
    }

    @Test
    public void proOnlyAfterARecordedPayment() {
        boolean defValue = context.getResources().getBoolean(R.bool.h);
        String prefName = context.getString(R.string.am);
        String key = context.getString(R.string.ao);
        // Clears any recorded payment so the first check sees a user who has not paid.
        ConfigChecker.reset(context);
        assertFalse(ConfigChecker.check(context, defValue, prefName, key));
        boolean[] told = new boolean[1];
        ConfigChecker.ProStateListener listener = () -> told[0] = true;
        // This overload registers the listener, which must be told when a later payment turns pro
        // on.
        ConfigChecker.check(context, listener, defValue, prefName, key);
        ConfigChecker.recordPayment(context, "order-1", "12.00");
        assertTrue(ConfigChecker.check(context, defValue, prefName, key));
        // The listener is run through the main looper, so the looper is idled before told is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
        // Resets again so later tests in the same process start without a payment.
        ConfigChecker.reset(context);
    }
}
