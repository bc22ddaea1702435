/*
 * Robolectric tests of the payment screen, the promo panel on MainActivity, WeChat login through
 * BindingActivity and PaymentTestActivity, all run against the local server that ServerStandIn
 * keeps up. Each test builds its activities through start, which records their controllers so
 * tearDown can close them. It then drives views by id and idles or polls with waitFor until a
 * toast, a finishing activity or a view state shows the asynchronous result. Pro status is read
 * back with ConfigChecker.check. So setUp must reset it with TestState.freshProState, and tearDown
 * must turn the four payment APIs back to answering unpaid.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.belribex.anycam.binding.BindingActivity;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.anycam.binding.PaymentSubUIFragment;
import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.belribex.lolicam.SplashTest.component;
import static com.belribex.lolicam.SplashTest.idleFor;
import static com.belribex.lolicam.SplashTest.serverCount;
import static com.belribex.lolicam.SplashTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment and binding with the server stand-in; payments end unpaid unless a test sets a stand-in to paid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The toast text the tests expect whenever a payment API answers unpaid, which is every API's
     * answer after tearDown.
     */
    private static final String NOT_PAID = "Payment not completed: not paid";
    /**
     * Every controller made by start, kept so tearDown can close each one after the test,
     * including one that failed midway.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, so the tests that read the server with serverJson or
        // count its orders with serverCount find it running.
        ServerStandIn.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Every test begins as a user who has not paid, and isPro reads this state back.
        TestState.freshProState(app);
        // ConfigChecker keeps its listeners in a static list that survives between tests. Clearing
        // it here and in tearDown stops screens from an earlier test from staying registered in
        // it.
        ReflectionHelpers.<List<?>>getStaticField(ConfigChecker.class, "listeners").clear();
    }

    @After
    public void tearDown() {
        // Destroyed screens let go of the payment broadcasts, which outlive the test
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
        // Each API is put back to unpaid, so a test that switched one to paid cannot make later
        // tests end paid.
        PayTask.setAnswerPaid(false);
        QPayApiImpl.setAnswerPaid(false);
        IWXAPI.setAnswerPaid(false);
        AndroidPayApi.setAnswerPaid(false);
        // Resets ConfigChecker for the next test, alongside freshProState in setUp.
        ConfigChecker.reset(app);
        ReflectionHelpers.<List<?>>getStaticField(ConfigChecker.class, "listeners").clear();
    }

    /**
     * Builds and fully sets up an activity, registers its controller for tearDown and returns the
     * live instance. With a null intent, Robolectric supplies a default one for the class.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private boolean isPro() {
        // Pro status as ConfigChecker.check computes it from the resources h, am and ao.
        return ConfigChecker.check(app, app.getResources().getBoolean(R.bool.h), app.getString(R.string.am), app.getString(R.string.ao));
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // activity has no view with that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Waits 1000 through idleFor, so the work the click posts runs before the caller checks
        // the result.
        idleFor(1000);
    }

    private static boolean panelShown(Activity activity) {
        // The panel counts as shown only when both fd and fe are VISIBLE. Once the panel is
        // closed, the tests expect both to be INVISIBLE rather than GONE.
        return activity.findViewById(R.id.fd).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.fe).getVisibility() == View.VISIBLE;
    }

    /** PaymentActivity built with the intent PaymentActivity.start gives its caller, the product loaded. */
    private PaymentActivity openPayment(String from) throws Exception {
        // A plain Activity acts as the caller, so the intent and request code that
        // startWithTransition produces can be read from its shadow.
        Activity caller = start(Activity.class, null);
        PaymentActivity.startWithTransition(caller, from);
        // Robolectric records the start instead of launching it, so the test builds
        // PaymentActivity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), component(started.intent));
        // SaveShareTest.save picks the payment intent out of the started intents by this same
        // request code.
        assertEquals(9981, started.requestCode);
        PaymentActivity payment = start(PaymentActivity.class, started.intent);
        // Loading is asynchronous, and "12.00" appearing in lm is taken as the sign that the
        // product has arrived.
        waitFor("the pro edition", () -> "12.00".equals(text(payment, R.id.lm)));
        return payment;
    }

    /** Clicks the pay view and waits for the presenter's toast. */
    private static void payAndWaitForToast(Activity activity, int id) throws Exception {
        // Counting toasts before the click lets a result whose toast repeats the previous text
        // still count as new.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitFor("the payment result", () -> ShadowToast.shownToastCount() > toasts);
    }

    private static <T extends Dialog> T latestDialog(Class<T> type) {
        // Keeps the last match, so the dialog shown most recently wins. Returns null when no
        // dialog of that type was shown.
        T found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d)) {
                found = type.cast(d);
            }
        }
        return found;
    }

    private static JsonObject serverJson(String path) throws Exception {
        // Reads the server directly on its fixed PORT, so the test can compare what the screens
        // show with what the server serves. Try-with-resources closes the stream.
        try (InputStream in = new URL("http://127.0.0.1:" + ServerStandIn.PORT + "/" + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void paymentScreenShowsPriceEveryMethodEndsUnpaidAndAPaidOneMakesThePro() throws Exception {
        // The origin string the screen is opened with chooses the intro page, and this one must
        // land on page 2.
        PaymentActivity payment = openPayment("从在线贴纸");
        assertEquals("the sticker intro page", 2, ((ViewPager) payment.findViewById(R.id.mo)).getCurrentItem());
        TextView origin = payment.findViewById(R.id.ll);
        assertEquals("30.00", origin.getText().toString());
        // The original price in ll is struck through, while lm shows the lower price.
        assertTrue((origin.getPaint().getFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.GONE, payment.findViewById(R.id.ln).getVisibility());

        click(payment, R.id.lk);
        assertTrue(panelShown(payment));

        // Of the three methods, only f5's path (the one that QPayApiImpl answers) places an order
        // counted as "qpay:order". So the count rises by one, not three.
        int orders = serverCount("qpay:order");
        // es, f5 and ex are the views the other tests pay through with PayTask, QPayApiImpl and
        // IWXAPI. Here each ends unpaid because all of them answer unpaid.
        for (int id : new int[]{R.id.es, R.id.f5, R.id.ex}) {
            payAndWaitForToast(payment, id);
            assertEquals(NOT_PAID, ShadowToast.getTextOfLatestToast());
            assertFalse(isPro());
            // An unpaid result leaves the screen open, so another method can still be tried.
            assertFalse(payment.isFinishing());
        }
        assertEquals("the QQ-wallet order went to the server", orders + 1, serverCount("qpay:order"));

        // Only IWXAPI is switched to paid. Clicking ex then finishes the screen with RESULT_OK and
        // makes the user pro.
        IWXAPI.setAnswerPaid(true);
        payment.findViewById(R.id.ex).performClick();
        waitFor("the paid result", payment::isFinishing);
        assertTrue(isPro());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
    }

    @Test
    public void paymentScreenRecreatedKeepsOnePresenterThatStillServesIt() throws Exception {
        openPayment("从画笔");
        // The controller added last belongs to PaymentActivity, because openPayment starts the
        // plain caller first.
        ActivityController<?> controller = controllers.get(controllers.size() - 1);
        // Recreation destroys the activity and rebuilds it from saved state, and the fragment
        // manager restores its fragments.
        controller.recreate();
        PaymentActivity restored = (PaymentActivity) controller.get();
        waitFor("the pro edition again", () -> "12.00".equals(text(restored, R.id.lm)));
        // Exactly one fragment implementing PaymentContract must exist after the restore. A second
        // would mean the presenter was added again on top of the restored one.
        assertEquals(1, restored.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PaymentContract).count());
        click(restored, R.id.lk);
        assertTrue(panelShown(restored));
    }

    @Test
    public void paymentScreenWithoutNetworkOpensNoPanelItsPanelClosesAndBackCancels() throws Exception {
        PaymentActivity payment = openPayment("从点击保存操作");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network makes the screen see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(payment, R.id.lk);
        // With no connection, the click only shows the d2 toast and opens nothing.
        assertEquals(app.getString(R.string.d2), ShadowToast.getTextOfLatestToast());
        assertFalse(panelShown(payment));

        shadowOf(cm).setActiveNetworkInfo(network);
        click(payment, R.id.lk);
        assertTrue(panelShown(payment));
        // Clicking le returns both panel views to INVISIBLE.
        click(payment, R.id.le);
        assertEquals(View.INVISIBLE, payment.findViewById(R.id.fd).getVisibility());
        assertEquals(View.INVISIBLE, payment.findViewById(R.id.fe).getVisibility());

        // Back is handled, since onKeyDown returns true. It cancels: the screen finishes with
        // RESULT_CANCELED and the user stays unpaid.
        assertTrue(payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertFalse(isPro());
    }

    private MainActivity openMain() throws Exception {
        // The short idle after setup lets MainActivity's fragments attach before promo looks them
        // up by tag.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        idleFor(100);
        return main;
    }

    private static Fragment promo(MainActivity main) {
        // Null when the fragment was never added or has been removed. The tests read null as the
        // sign that the promo has gone.
        return main.getSupportFragmentManager().findFragmentByTag("PaymentSubFragment");
    }

    @Test
    public void promoPanelShowsTheServersPictureOpensThePayPanelAndGoesWhenPaid() throws Exception {
        MainActivity main = openMain();
        Fragment panel = promo(main);
        assertTrue(panel instanceof PaymentFragment);
        View view = panel.getView();
        SimpleDraweeView picture = view.findViewById(R.id.ek);
        // The picture the server currently serves. Its image must reach the drawee's controller,
        // and its picId must reach the prefs.
        JsonObject pic = serverJson("lolicam/getProPic.php").getAsJsonObject("data");
        // The panel is ready once the drawee has a controller and a click listener and gx shows
        // "12.00".
        waitFor("the promo picture", () -> picture.getController() != null && picture.hasOnClickListeners()
                && "12.00".equals(((TextView) view.findViewById(R.id.gx)).getText().toString()));
        assertTrue(String.valueOf(picture.getController()), String.valueOf(picture.getController()).contains(pic.get("image").getAsString()));

        picture.performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fd).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.fe).getVisibility());
        // The first click stores the picture's id and a click count of 1. Each later click adds
        // one, so the count is 2 after the second.
        assertEquals(pic.get("picId").getAsString(), BelribexPrefs.getString(app, PaymentSubUIFragment.imageIdKey));
        assertEquals(1, BelribexPrefs.getIntOrZero(app, PaymentSubUIFragment.clickCountKey));
        view.findViewById(R.id.le).performClick();
        idleFor(1000);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.fe).getVisibility());
        picture.performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, view.findViewById(R.id.fe).getVisibility());
        assertEquals(2, BelribexPrefs.getIntOrZero(app, PaymentSubUIFragment.clickCountKey));

        // With PayTask answering paid, clicking es completes the payment and the promo fragment is
        // removed.
        PayTask.setAnswerPaid(true);
        view.findViewById(R.id.es).performClick();
        waitFor("the paid result", () -> promo(main) == null);
        assertTrue(isPro());
    }

    @Test
    public void onlyThePayingScreenHearsItsResultBackHidesThePromoAndProUsersGetNone() throws Exception {
        MainActivity main = openMain();
        // Two screens are open. The payment made in PaymentActivity must not also be reported by
        // the promo fragment on MainActivity.
        PaymentActivity payment = openPayment("从首页自动弹出");
        click(payment, R.id.lk);
        int toasts = ShadowToast.shownToastCount();
        payAndWaitForToast(payment, R.id.ex);
        idleFor(500);
        // Exactly one new toast. A second would mean MainActivity's promo also reacted to the
        // result.
        assertEquals("one screen told of the result", toasts + 1, ShadowToast.shownToastCount());

        QPayApiImpl.setAnswerPaid(true);
        payment.findViewById(R.id.f5).performClick();
        waitFor("the paid result", payment::isFinishing);
        assertTrue(isPro());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The promo stays, because it did not make the payment, even though the user is now pro.
        assertNotNull("the promo panel of the other screen did not pay", promo(main));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());

        // Clicking am hides the fragment without removing it, so promo still finds it.
        promo(main).getView().findViewById(R.id.am).performClick();
        assertTrue("its close control hides the promo panel", promo(main).isHidden());
        // A fresh MainActivity opened by a pro user adds no promo fragment at all.
        assertNull("no promo panel for a pro user", promo(openMain()));
    }

    /** Clicks the login label, signs in with WeChat in the login dialog and hands the result back. */
    private int loginWithWechat(PaymentActivity payment) throws Exception {
        // While signed out, clicking li starts BindingActivity for a result, with EXTRA_TYPE 1.
        payment.findViewById(R.id.li).performClick();
        ShadowActivity.IntentForResult started = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(BindingActivity.class.getName(), component(started.intent));
        assertEquals(1, started.intent.getIntExtra(BindingActivity.EXTRA_TYPE, 0));
        BindingActivity binding = start(BindingActivity.class, started.intent);
        // BindingActivity shows a LoginDialog on creation, and latestDialog finds it among the
        // shown dialogs.
        LoginDialog dialog = latestDialog(LoginDialog.class);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.login_wechat).performClick();
        waitFor("the binding", binding::isFinishing);
        // The bind flag is saved as "1" once the binding finishes.
        assertEquals("1", AppSettings.getBindFlag(app));
        Intent result = shadowOf(binding).getResultIntent();
        // Robolectric does not route results between activities on its own, so the binding's
        // result code and intent are handed to the payment screen by hand.
        shadowOf(payment).receiveResult(started.intent, shadowOf(binding).getResultCode(), result);
        idleFor(1000);
        // getResultType maps the request code and result intent to a type. The login test treats 1
        // as a known account that returns to the purchase and 2 as a new account that was just
        // bound.
        return BindingActivity.getResultType(started.requestCode, result);
    }

    @Test
    public void loginBindsOnTheServerAndReturnsToThePurchase() throws Exception {
        PaymentActivity payment = openPayment("从首页banner");
        int type = loginWithWechat(payment);
        // The stored bind id must be the uid that the server then reports as bound.
        assertEquals("local_weixin", ConfigChecker.getBindId(app));
        assertEquals("1", serverJson("getBindInfo.php?uid=local_weixin").getAsJsonObject("data").get("isBind").getAsString());
        if (type == 2) {
            // A brand-new account was bound: the payment screen closes (as written). Signed out, the
            // next login is of an account the server knows
            assertTrue(payment.isFinishing());
            // Clears the binding, so the second login goes through the login dialog again.
            AppSettings.clearBindInfo();
            payment = openPayment("从首页banner");
            type = loginWithWechat(payment);
        }
        assertEquals("a known account logs in and returns to the purchase", 1, type);
        assertTrue(panelShown(payment));
        // Signed in, the li label reads cv, then the account's name, then cu.
        assertEquals(app.getString(R.string.cv) + "：Local weixin user" + app.getString(R.string.cu), text(payment, R.id.li));

        // Signed in, the label opens the purchase instead of the login
        click(payment, R.id.le);
        click(payment, R.id.li);
        // No activity is started for a signed-in user, so the label only opens the panel.
        assertNull(shadowOf(payment).getNextStartedActivityForResult());
        assertTrue(panelShown(payment));
    }

    @Test
    public void cancelledLoginLeavesThePurchaseScreenAsItWas() throws Exception {
        PaymentActivity payment = openPayment("从画笔");
        payment.findViewById(R.id.li).performClick();
        ShadowActivity.IntentForResult started = shadowOf(payment).getNextStartedActivityForResult();
        BindingActivity binding = start(BindingActivity.class, started.intent);
        // Cancel closes the dialog and finishes BindingActivity without binding anything.
        latestDialog(LoginDialog.class).findViewById(R.id.login_cancel).performClick();
        idleFor(100);
        assertTrue(binding.isFinishing());
        shadowOf(payment).receiveResult(started.intent, shadowOf(binding).getResultCode(), shadowOf(binding).getResultIntent());
        idleFor(1000);
        // The cancelled result leaves the screen open, the panel hidden and li at its signed-out
        // text cr.
        assertFalse(payment.isFinishing());
        assertFalse(panelShown(payment));
        assertEquals(app.getString(R.string.cr), text(payment, R.id.li));
    }

    @Test
    public void paymentTestScreenButtonsEachEndInTheResultDialog() throws Exception {
        // A null intent gives the default launch intent. Each button below ends in a ConfirmDialog
        // whose m6 text carries the outcome.
        PaymentTestActivity screen = start(PaymentTestActivity.class, null);
        // The expected m6 text for each button, in the order of buttons, all failing because every
        // API answers unpaid.
        String[] expected = {"支付宝: FAIL", "QQ钱包: FAIL", "微信支付: FAIL"};
        int[] buttons = {R.id.b0, R.id.b7, R.id.b_};
        for (int i = 0; i < buttons.length; i++) {
            // The count taken before the click makes waitFor wait for a new dialog rather than the
            // previous button's.
            int shown = ShadowDialog.getShownDialogs().size();
            screen.findViewById(buttons[i]).performClick();
            waitFor("the result dialog", () -> ShadowDialog.getShownDialogs().size() > shown);
            ConfirmDialog dialog = latestDialog(ConfirmDialog.class);
            assertTrue(dialog.isShowing());
            assertEquals(expected[i], ((TextView) dialog.findViewById(R.id.m6)).getText().toString());
        }
    }
}
