package com.belribex.lolicam;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cameras.faceycam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and splash, started from the launcher with the server stand-in running, and the page its ad click opens. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        ServerStandIn.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        TestState.freshProState(app);
    }

    // ---- shared by the home tests ----

    /** Idles the main looper (clock held) until the app's answers from the server make done true. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 1200 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue("waited for " + what, met);
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app started, passing over the permission request of the splash. */
    static Intent nextStarted(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    static String component(Intent intent) {
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The launcher's start: the splash built with the manifest's launch intent. */
    static ActivityController<WelcomeActivity> launch(Application app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), component(intent));
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }

    static boolean configStored(Application app) {
        return "true".equals(app.getSharedPreferences(UserInfoPrefs.PREF_NAME, 0).getString(UserInfoPrefs.adLaunchKey, ""));
    }

    /** How often the server stand-in counted the key (GET /_stats). */
    static int serverCount(String key) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + ServerStandIn.PORT + "/_stats").openStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":(\\d+)").matcher(json);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
    }

    // ---- tests ----

    @Test
    public void launcherShowsTheServersAdWithCountdownAndSkipGoesHome() throws Exception {
        int shown = serverCount("ad:6:1:9001");
        WelcomeActivity splash = launch(app).get();
        String thirdAdKey = WelcomeActivity.showThirdAdKey;
        waitFor("config and launch ad", () -> configStored(app) && "false".equals(BelribexPrefs.getString(app, thirdAdKey)));

        // gradient splash, strip 36:10 of the screen width
        View strip = splash.findViewById(R.id.aj);
        assertEquals(splash.screenWidth, strip.getLayoutParams().width);
        assertEquals(splash.screenWidth * 10 / 36, strip.getLayoutParams().height);
        assertTrue(splash.findViewById(R.id.i9).getBackground() instanceof GradientDrawable);

        // after 2 s the ad image shows with its countdown
        idleFor(2500);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.jt).getVisibility());
        assertEquals(1f, splash.findViewById(R.id.a4).getAlpha(), 0f);
        TextView skip = splash.findViewById(R.id.jk);
        assertTrue(skip.getText().toString(), skip.getText().toString().matches(splash.getString(R.string.b6) + " [0-5]"));
        waitFor("ad shown reported", () -> {
            try {
                return serverCount("ad:6:1:9001") > shown;
            } catch (Exception e) {
                return false;
            }
        });

        // back is swallowed while the splash shows
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());

        // the ad click (link type 1) opens its page in WebActivity
        while (nextStarted(app) != null) {
        }
        splash.findViewById(R.id.jt).performClick();
        Intent web = nextStarted(app);
        assertEquals(WebActivity.class.getName(), component(web));
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith("/files/pages/ad.html"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        WebView view = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(web.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());

        // skip goes home and closes the splash
        skip.performClick();
        assertEquals(NavigationActivity.class.getName(), component(nextStarted(app)));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAdTheSplashGoesHomeAfterTwoSecondsOncePerLaunchAndWaitsWhilePaused() throws Exception {
        // A pro user gets no launch ad: home after 2 s, not before
        ConfigChecker.recordPayment(app, "order-splash", "12.00");
        int launches = PrefsHelper.getInstance(app).getCounter();
        UserInfoPrefs.saveString(app, UserInfoPrefs.firstBindingKey, "bound-before");
        ActivityController<WelcomeActivity> controller = launch(app);
        assertEquals(launches + 1, PrefsHelper.getInstance(app).getCounter());
        UserInfoPrefs.loadPreferences(app);
        assertEquals("first binding cleared on a new version", "", UserInfoPrefs.firstBinding);
        assertEquals(LoliCamApplication.getAppVersion(), UserInfoPrefs.appCode);
        idleFor(1900);
        assertNull(component(nextStarted(app)));
        idleFor(200);
        assertEquals(NavigationActivity.class.getName(), component(nextStarted(app)));
        assertTrue(controller.get().isFinishing());

        // Same version again: the binding mark stays
        UserInfoPrefs.saveString(app, UserInfoPrefs.firstBindingKey, "bound-now");
        ActivityController<WelcomeActivity> paused = launch(app);
        UserInfoPrefs.loadPreferences(app);
        assertEquals("bound-now", UserInfoPrefs.firstBinding);

        // A jump due while the splash is paused waits until it returns
        paused.pause();
        idleFor(3000);
        assertNull(component(nextStarted(app)));
        paused.resume();
        assertEquals(NavigationActivity.class.getName(), component(nextStarted(app)));

        // A second launch over the running task closes at once and is not counted
        int counted = PrefsHelper.getInstance(app).getCounter();
        Intent again = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<WelcomeActivity> second = Robolectric.buildActivity(WelcomeActivity.class, again);
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        assertEquals(counted, PrefsHelper.getInstance(app).getCounter());
        ConfigChecker.reset(app);
    }
}
