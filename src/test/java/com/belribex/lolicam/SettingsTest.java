/*
 * Robolectric tests that tap SettingActivity's list and check the intents, dialogs, toasts and
 * stored settings each tap produces. The server process is started once per class. Before each
 * test the pro state is reset and the ad setting turned on, and after each test ConfigChecker is
 * reset. Helpers build a fresh activity with the start queue emptied, find the RecyclerView as the
 * first child of the content view, and read the server's /_stats counts over HTTP. Those counts
 * confirm that a request really reached the server.
 */
package com.belribex.lolicam;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.anycam.binding.BindingActivity;
import com.belribex.anycam.binding.PaymentActivity;
import com.cameras.faceycam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.belribex.lolicam.AlbumTest.component;
import static com.belribex.lolicam.AlbumTest.nextStarted;
import static com.belribex.lolicam.AlbumTest.row;
import static com.belribex.lolicam.AlbumTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: SettingActivity's list as the user taps it, with the server stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;

    /**
     * Runs before any activity is built, because the list loads its ad cards from the server.
     */
    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.ensureRunning();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The ad setting is saved after the fresh state, and loadPreferences then reads it back
        // into UserInfoPrefs' fields for the activity to use.
        TestState.freshProState(app);
        UserInfoPrefs.saveString(app, UserInfoPrefs.adSettingKey, "true");
        UserInfoPrefs.loadPreferences(app);
    }

    @After
    public void tearDown() {
        // Clears payment and binding records so a pro or bound state from one test does not carry
        // into the next.
        ConfigChecker.reset(app);
    }

    private SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        // setup() may start activities while the screen is created; clearing the queue leaves only
        // the intents caused by the test's own clicks.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static RecyclerView list(SettingActivity activity) {
        // Relies on the RecyclerView being the content view's first child; the cast fails if the
        // layout changes.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View header(SettingActivity activity) {
        // Row 0 is the header holding the buttons and toggles; ad cards come after it.
        return row(list(activity), 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int serverCount(String key) throws Exception {
        // Matches "key":digits in the stats JSON, so {"feedback":3} with key feedback gives 3; a
        // key the server has not counted yet gives 0.
        Matcher m = Pattern.compile("\"" + key + "\":(\\d+)").matcher(page(ApiConfig.baseUrl + "_stats"));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void listShowsTheVersionAndTheServersAdCardsForUsersWhoAreNotPro() throws Exception {
        SettingActivity activity = open();
        assertEquals("VER." + LoliCamApplication.getVersionName(), text(header(activity), R.id.mf));
        // Ad cards arrive asynchronously, so this waits for two items: the header plus one card
        // from the server.
        waitFor("the ad cards", () -> list(activity).getAdapter().getItemCount() == 2);
        View card = row(list(activity), 1);
        assertEquals("setting card", text(card, R.id.m7));
        assertEquals("Placeholder ad card", text(card, R.id.lv));
        card.findViewById(R.id.lz).performClick();
        Intent web = nextStarted(app);
        assertEquals(WebActivity.class.getName(), component(web));
        assertEquals(ApiConfig.baseUrl + "files/pages/ad.html", web.getStringExtra("url"));

        // Recording a payment makes the user pro; a new activity is opened because the first one
        // already built its list.
        ConfigChecker.recordPayment(app, "order-settings", "12.00");
        SettingActivity pro = open();
        // Sleeping and then idling gives any background ad load time to post its result, so a
        // count of 1 really means no card was added.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no ad cards for a pro user", 1, list(pro).getAdapter().getItemCount());
    }

    @Test
    public void bindStartsBindingAndUnbindAsksThenClears() {
        SettingActivity activity = open();
        View bind = header(activity).findViewById(R.id.m3);
        assertEquals(View.VISIBLE, bind.getVisibility());
        // Unbound, the button is visible and shows the string cr.
        assertEquals(app.getString(R.string.cr), ((TextView) bind).getText().toString());
        bind.performClick();
        ShadowActivity.IntentForResult binding = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BindingActivity.class.getName(), component(binding.intent));
        // The request code must match, or receiveResult below would not reach the activity's
        // handler.
        assertEquals(BindingActivity.REQUEST_CODE_BINDING, binding.requestCode);
        shadowOf(app).clearNextStartedActivities();

        // The binding screen records the account as it does after bind.php, then answers.
        ConfigChecker.saveBindType(app, "1");
        ConfigChecker.saveUid(app, "uid-1");
        ConfigChecker.saveName(app, "Nick");
        AppSettings.setBindFlag(app, "0");
        // The success extra makes the activity rebuild the header from the saved name, giving cv +
        // "：Nick" + ct.
        shadowOf(activity).receiveResult(binding.intent, BindingActivity.REQUEST_CODE_BINDING,
                new Intent().putExtra(BindingActivity.EXTRA_BINDING_SUCCESS, ""));
        assertEquals(app.getString(R.string.cv) + "：Nick" + app.getString(R.string.ct), text(header(activity), R.id.m3));

        header(activity).findViewById(R.id.m3).performClick();
        // While bound, the same button only opens a ConfirmDialog; the values are cleared once its
        // mb button is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog && confirm.isShowing());
        assertEquals("asking clears nothing yet", "uid-1", ConfigChecker.getBindId(app));
        confirm.findViewById(R.id.mb).performClick();
        assertEquals("", ConfigChecker.getBindId(app));
        assertEquals("", ConfigChecker.getBindType(app));
        assertEquals(app.getString(R.string.cr), text(header(activity), R.id.m3));
        // Unbinding starts no activity.
        assertNull(nextStarted(app));
    }

    @Test
    public void hdToggleFlipsForProAndSendsOthersToPayment() {
        // The HD toggle is found by its tag. A non-pro click only starts PaymentActivity and
        // leaves the stored quality unchanged.
        View quality = header(open()).findViewWithTag("imageQuality");
        int before = AppSettings.getImageQuality(app);
        quality.performClick();
        assertEquals(PaymentActivity.class.getName(), component(nextStarted(app)));
        assertEquals(before, AppSettings.getImageQuality(app));

        ConfigChecker.recordPayment(app, "order-hd", "12.00");
        TextView hd = header(open()).findViewWithTag("imageQuality");
        hd.performClick();
        // A pro click flips 1 and 0. For example, with before = 1 the value becomes 0 and the
        // label ex; with before = 0 it becomes 1 and the label ey. A second click restores it.
        assertEquals(before == 1 ? 0 : 1, AppSettings.getImageQuality(app));
        assertEquals(app.getString(before == 1 ? R.string.ex : R.string.ey), hd.getText().toString());
        hd.performClick();
        assertEquals(before, AppSettings.getImageQuality(app));
        assertNull(nextStarted(app));
    }

    @Test
    public void feedbackOpensAndSendsItsText() throws Exception {
        header(open()).findViewById(R.id.m0).performClick();
        Intent intent = nextStarted(app);
        assertEquals(FeedbackActivity.class.getName(), component(intent));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // The form's children are taken by position: index 1 is the text field and index 2 the
        // send button.
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        Button send = (Button) form.getChildAt(2);
        // The stats count is read before sending, so the check below needs the count to rise by
        // exactly one.
        int sent = serverCount("feedback");

        send.performClick();
        // With empty text the button stays enabled, which the test takes to mean no request was
        // made.
        assertTrue("empty text is not sent", send.isEnabled());
        ((EditText) form.getChildAt(1)).setText("the grid is slow");
        send.performClick();
        // The activity finishes only after the server answers, so finishing stands for a completed
        // send.
        waitFor("the answer", feedback::isFinishing);
        assertEquals(app.getString(R.string.home_feedback_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(sent + 1, serverCount("feedback"));
    }

    @Test
    public void updateCheckShowsTheDialogWhenNewerAndTheToastWhenCurrent() throws Exception {
        header(open()).findViewById(R.id.me).performClick();
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // The server reports a newer version, so the dialog's text ends with that version in
        // parentheses.
        assertTrue(((TextView) update.findViewById(R.id.md)).getText().toString().endsWith("(1.1.0)"));

        // The installed version is the server's newest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // Resetting makes the latest dialog null, so the later check is met only if no new dialog
        // is shown.
        ShadowDialog.reset();
        header(open()).findViewById(R.id.me).performClick();
        // With the installed version code raised to 2, the check ends in the gh toast and shows no
        // dialog.
        waitFor("the toast", () -> app.getString(R.string.gh).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void webPageOpensTheSharedPage() throws Exception {
        header(open()).findViewById(R.id.m1).performClick();
        Intent intent = nextStarted(app);
        assertEquals(StoragePaths.ABOUT_URL, intent.getStringExtra("url"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The WebActivity loads exactly the URL it was given as the "url" extra.
        assertEquals(StoragePaths.ABOUT_URL, shadowOf(view).getLastLoadedUrl());
        assertTrue("the About page and the share link are served", page(StoragePaths.ABOUT_URL).contains("About us")
                && page(StoragePaths.APP_SHARE_URL).contains("<h1>"));
    }

    @Test
    public void optionListSavesAChoiceAndKeepsIt() {
        SettingActivity activity = open();
        boolean listed = app.getResources().getBoolean(R.bool.h);
        // The language entry is shown only when the boolean resource h is true.
        assertEquals(listed ? View.VISIBLE : View.GONE, header(activity).findViewById(R.id.m2).getVisibility());
        // updateState(true) shows OptionsFragment; idling commits the transaction before its
        // static current reference is read.
        activity.updateState(true);
        shadowOf(Looper.getMainLooper()).idle();
        OptionsFragment options = OptionsFragment.current;
        // Row 1 stores zh-CN and applies that locale to the app's resources at once.
        row(options.getView().findViewById(R.id.hy), 1).performClick();
        assertEquals(SettingsStore.LANGUAGE_ZH_CN, SettingsStore.load(app));
        assertEquals(Locale.forLanguageTag(SettingsStore.LANGUAGE_ZH_CN), app.getResources().getConfiguration().locale);

        options.getView().findViewById(R.id.dq).performClick();
        // One second of idle time lets the close on dq finish removing the fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(OptionsFragment.class.getName()));
        activity.updateState(true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = OptionsFragment.current.getView().findViewById(R.id.hy);
        // Reopened, the list marks the saved choice: row 1 is checked and row 0 is not.
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.option_check).getVisibility());
        assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.option_check).getVisibility());

        row(rows, 0).performClick();
        // Row 0 returns to the default, which also restores the system locale.
        assertTrue(SettingsStore.isDefault(app));
        assertEquals(Resources.getSystem().getConfiguration().locale, app.getResources().getConfiguration().locale);
    }

    @Test
    public void eachShareButtonHandsTheLinkToTheShareSheetWithItsTitle() {
        View header = header(open());
        // The three arrays line up by index: button i shares with title i and announces platform
        // i.
        int[] buttons = {R.id.e3, R.id.e4, R.id.eg, R.id.e2, R.id.ea};
        int[] titles = {R.string.f_, R.string.fa, R.string.fc, R.string.f9, R.string.fb};
        ShareMedia[] platforms = {ShareMedia.QQ, ShareMedia.QZONE, ShareMedia.WEIXIN, ShareMedia.WEIXIN_CIRCLE, ShareMedia.SINA};
        for (int i = 0; i < buttons.length; i++) {
            header.findViewById(buttons[i]).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // Each button starts a chooser that wraps an ACTION_SEND intent; the subject and text
            // are read from that inner intent.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(app.getString(titles[i]), send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(StoragePaths.APP_SHARE_URL));
            // Each share toasts the platform name followed by the string fl.
            assertEquals(platforms[i] + app.getString(R.string.fl), ShadowToast.getTextOfLatestToast());
            // Only the SINA button puts the message f8 before the link; the other four send the
            // link alone.
            assertEquals("only weibo adds its message", platforms[i] == ShareMedia.SINA,
                    send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.f8)));
        }
    }

    @Test
    public void withoutNetworkTheOnlineEntriesOnlyToast() {
        View header = header(open());
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // These are the bind, feedback, update-check and web-page entries, the ones that need the
        // network.
        for (int id : new int[]{R.id.m3, R.id.m0, R.id.me, R.id.m1}) {
            // The toast is reset each time so each click is checked against its own toast.
            ShadowToast.reset();
            header.findViewById(id).performClick();
            // Idles 200 ms so any delayed work posted by a click runs before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(app.getString(R.string.d2), ShadowToast.getTextOfLatestToast());
            // Offline, each entry only shows the d2 toast and starts no activity.
            assertNull(nextStarted(app));
        }
    }
}
