/*
 * Drives NavigationActivity end to end under Robolectric against ServerStandIn on its fixed local
 * port. home() goes from the launcher through the splash using SplashTest's helpers, then waits
 * for the lists, the interstitial ad and the update dialog. Tests read the same JSON the app was
 * given through serverJson, so the expected counts follow the server's data. Click tests take
 * serverCount values before acting and poll until they grow. started() and nextStarted consume the
 * queue of started intents, so each test first drains what home() left behind. Static state is
 * cleared in setUp and tearDown: the ConfigChecker listeners, the pro state, and later the
 * FileProvider cache.
 */
package com.belribex.lolicam;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.AdNavigationResult;
import com.belribex.lolicam.widget.AutoScrollViewPager;
import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belribex.lolicam.SplashTest.component;
import static com.belribex.lolicam.SplashTest.idleFor;
import static com.belribex.lolicam.SplashTest.nextStarted;
import static com.belribex.lolicam.SplashTest.serverCount;
import static com.belribex.lolicam.SplashTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home reached from the launcher with the server stand-in running, and the downloads started from it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The splash, the home requests and serverJson all reach ServerStandIn.PORT, so the server
        // must be running before the activity starts.
        ServerStandIn.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        TestState.freshProState(app);
        // One process per test: the pro-state listeners (screens) of earlier tests are gone
        ReflectionHelpers.<List<?>>getStaticField(ConfigChecker.class, "listeners").clear();
    }

    @After
    public void tearDown() {
        // instance stays null in tests that never built a home screen; otherwise the banner's
        // auto-scrolling is stopped.
        if (NavigationActivity.instance != null) {
            banner(NavigationActivity.instance).autoScroller.stopAutoScroll();
        }
        // Clears payments recorded by a test, so the next test starts from a non-pro state.
        ConfigChecker.reset(app);
    }

    /** Launcher -> splash (server config and ad, 5 s ad) -> NavigationActivity with its server answers in. */
    private NavigationActivity home() throws Exception {
        SplashTest.launch(app);
        waitFor("config and launch ad", () -> SplashTest.configStored(app)
                && "false".equals(BelribexPrefs.getString(app, WelcomeActivity.showThirdAdKey)));
        // At 2.5 s no next activity may have started, since the ad keeps the splash showing. After
        // another 5 s (7.5 s in total) the NavigationActivity intent must be there.
        idleFor(2500);
        assertNull("the ad holds the splash", component(nextStarted(app)));
        idleFor(5000);
        Intent intent = nextStarted(app);
        assertEquals(NavigationActivity.class.getName(), component(intent));
        // Builds home with the splash's own intent and runs it through setup(), so it sees what
        // the splash passed on.
        NavigationActivity home = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // Both adapters are set only after the home list answer arrives from the server, so this
        // waits on the network.
        waitFor("home lists", () -> gallery(home).getAdapter() != null && banner(home).autoScroller.getAdapter() != null);
        waitFor("interstitial ad", () -> ReflectionHelpers.getField(home, "interstitialAd") != null);
        waitFor("update dialog", () -> dialog(UpdateDialog.class) != null);
        // Lets work posted during those waits finish before the test starts asserting.
        idleFor(100);
        return home;
    }

    private static RecyclerView gallery(NavigationActivity home) {
        return home.findViewById(R.id.gf);
    }

    private static AutoScrollViewPager banner(NavigationActivity home) {
        return home.findViewById(R.id.gk);
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dialogs that were dismissed, so only those still showing
            // count.
            if (type.isInstance(d) && d.isShowing()) {
                return type.cast(d);
            }
        }
        return null;
    }

    /** Every started activity's class (or action when it names none), in order. */
    private List<String> started() {
        List<String> list = new ArrayList<>();
        // The loop ends only when nextStarted returns null, so it takes every queued intent. Later
        // nextStarted calls then see only new starts.
        for (Intent i = nextStarted(app); i != null; i = nextStarted(app)) {
            // Intents such as the installer's ACTION_VIEW name no component, so their action is
            // recorded instead.
            list.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return list;
    }

    private static JsonObject serverJson(String path) throws Exception {
        // Asks the server for the same path the app used, so expected sizes follow whatever data
        // the server holds.
        try (InputStream in = new URL("http://127.0.0.1:" + ServerStandIn.PORT + "/" + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private int size(JsonObject data, String key) {
        // A missing array counts as 0, so an answer without ads yields only the content count.
        return data.has(key) ? data.getAsJsonArray(key).size() : 0;
    }

    /** The device's photo gallery: answers every query with the photos set here. */
    public static class Gallery extends ContentProvider {
        /**
         * A static field, because Robolectric creates the provider instance itself. The test sets
         * the cursor before building the provider, and until then query returns null.
         */
        static MatrixCursor photos;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri, projection, selection and sort order are ignored, so every media query gets
            // the same rows.
            return photos;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void homeShowsServerListsNewestPhotoLicenceDialogUpdateAndPaymentPrompt() throws Exception {
        File photo = new File(app.getFilesDir(), "newest.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Gallery.photos = new MatrixCursor(new String[]{"_id", "_data", "bucket_id", "bucket_display_name"});
        Gallery.photos.addRow(new Object[]{7, photo.getPath(), "b1", "Camera"});
        // Registers Gallery under MediaStore.AUTHORITY, so the app's media queries are answered
        // with the photo added above.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);

        NavigationActivity home = home();
        // header gradient, newest photo as the album thumbnail
        assertTrue(home.findViewById(R.id.i9).getBackground() instanceof GradientDrawable);
        SimpleDraweeView thumbnail = home.findViewById(R.id.gd);
        // The thumbnail's controller must name the path of the newest photo, which proves the
        // image came from the gallery row.
        assertTrue(String.valueOf(thumbnail.getController()), String.valueOf(thumbnail.getController()).contains(photo.getPath()));

        // gallery and banner from getHome.php, one ad each at its sortIndex (1)
        JsonObject data = serverJson("lolicam/getHome.php").getAsJsonObject("data");
        NavigationActivity.GalleryAdapter galleryAdapter = (NavigationActivity.GalleryAdapter) gallery(home).getAdapter();
        // Content plus ads, e.g. two gallery entries and one galleryAd give 3 items.
        assertEquals(size(data, "gallery") + size(data, "galleryAd"), galleryAdapter.getItemCount());
        assertTrue(galleryAdapter.items.get(1).containsKey("galleryAd"));
        BannerPagerAdapter<?> bannerAdapter = (BannerPagerAdapter<?>) banner(home).autoScroller.getAdapter();
        assertEquals(size(data, "banner") + size(data, "bannerAd"), bannerAdapter.getRealCount());
        // Setting the banner adapter must also have started auto-scrolling.
        assertTrue(banner(home).autoScroller.autoScrolling);

        // the server holds a newer APK
        UpdateDialog update = dialog(UpdateDialog.class);
        JsonObject newer = serverJson("cameraSeries/update.php").getAsJsonObject("data");
        // The dialog title must carry the version the server reports as newer.
        assertTrue(update.titleView.getText().toString().contains(newer.get("version").getAsString()));
        String notes = ((TextView) update.findViewById(R.id.umeng_update_content)).getText().toString();
        assertTrue(notes, notes.contains(newer.get("description").getAsString()));

        // the payment prompt for a user who is not pro
        assertTrue(started().contains(PaymentActivity.class.getName()));
        // The first prompt raises the stored prompt count from 0 to 1.
        assertEquals(1, BelribexPrefs.getIntOrZero(app, NavigationActivity.proCountKey));

        // the unsigned build gets the licence dialog; its button closes the app
        ConfirmDialog licence = dialog(ConfirmDialog.class);
        // The licence dialog's message text must be R.string.fs.
        assertEquals(home.getString(R.string.fs), ((TextView) licence.findViewById(R.id.m6)).getText().toString());
        assertFalse(home.isFinishing());
        // Clicking the mc button must finish home.
        licence.findViewById(R.id.mc).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void galleryAndBannerClicksFollowTheirTargetsAndAreCounted() throws Exception {
        NavigationActivity home = home();
        // Drops the intents left by home(), so nextStarted below returns only what the clicks
        // start.
        started();
        // Baselines are taken because counters on the shared server may already be raised by
        // earlier tests; only increases are checked.
        int templateEvents = serverCount("event:YOUR_GALLERY_APP_ID:t1001");
        int adClicks = serverCount("ad:12:2:9005");
        RecyclerView list = gallery(home);
        // The first gallery entry is template 1001 and opens MainActivity with its id and a .zip
        // URL.
        list.getChildAt(0).findViewById(R.id.g8).performClick();
        Intent template = nextStarted(app);
        assertEquals(MainActivity.class.getName(), component(template));
        assertEquals("1001", template.getStringExtra(CutpasteActivity.templateIdKey));
        assertTrue(template.getStringExtra(CutpasteActivity.templateUrlKey).endsWith(".zip"));

        list.getChildAt(1).findViewById(R.id.g8).performClick();
        Intent web = nextStarted(app);
        assertEquals(WebActivity.class.getName(), component(web));
        assertTrue(web.getStringExtra("url").endsWith("/files/pages/ad.html"));

        // template 1002 is pro only: the payment screen instead
        list.getChildAt(2).findViewById(R.id.g8).performClick();
        assertEquals(PaymentActivity.class.getName(), component(nextStarted(app)));

        // banner pages (the ones laid out): templates open the album, the ad its page, pro ones the payment
        List<String> targets = Arrays.asList(MainActivity.class.getName(), WebActivity.class.getName(), PaymentActivity.class.getName());
        boolean templateOpened = false;
        // Only the pages the pager has laid out are clicked, so the loop covers getChildCount()
        // pages, not the whole adapter.
        for (int i = 0; i < banner(home).autoScroller.getChildCount(); i++) {
            banner(home).autoScroller.getChildAt(i).performClick();
            Intent target = nextStarted(app);
            assertTrue(component(target), targets.contains(component(target)));
            // The OR keeps any hit, so at least one clicked page must have opened a template.
            templateOpened |= target.getStringExtra(CutpasteActivity.templateIdKey) != null;
        }
        assertTrue(templateOpened);

        // Clicks are reported to the server asynchronously, so this polls; a failed read counts as
        // not yet.
        waitFor("clicks counted", () -> {
            try {
                return serverCount("event:YOUR_GALLERY_APP_ID:t1001") > templateEvents && serverCount("ad:12:2:9005") > adClicks;
            } catch (Exception e) {
                return false;
            }
        });

        // settings, album and camera entries
        home.findViewById(R.id.gi).performClick();
        assertEquals(SettingActivity.class.getName(), component(nextStarted(app)));
        home.findViewById(R.id.gh).performClick();
        assertEquals(MainActivity.class.getName(), component(nextStarted(app)));
        home.findViewById(R.id.gg).performClick();
        // The camera entry also opens MainActivity, so it is told apart by the navigation tag
        // extra.
        assertEquals(MainActivity.cameraTag, nextStarted(app).getStringExtra(MainActivity.navigationTagKey));

        // a finger on a banner page holds the scrolling; once the page has taken the tap, it goes on
        LoopViewPager pager = banner(home).autoScroller;
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN must stop auto-scrolling (false) and ACTION_UP must restart it (true), both
        // at the pager's centre.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, pager.getWidth() / 2f, pager.getHeight() / 2f, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
            assertEquals(action == MotionEvent.ACTION_UP, pager.autoScrolling);
        }
    }

    @Test
    public void updateOkDownloadsTheCheckedApkAndTheInstallerGetsIt() throws Exception {
        NavigationActivity home = home();
        started();
        // The md5 the server publishes for the update is what the downloaded file must match.
        String md5 = serverJson("cameraSeries/update.php").getAsJsonObject("data").get("md5").getAsString();
        UpdateDialog update = dialog(UpdateDialog.class);
        // OK must dismiss the dialog and start the download in the background.
        update.okButton.performClick();
        assertFalse(update.isShowing());
        Intent[] notified = new Intent[1];
        // The lambda cannot assign a local, so the one-element array carries the intent out of the
        // poll.
        waitFor("download handed on", () -> (notified[0] = nextStarted(app)) != null);
        assertEquals(NotificationActivity.class.getName(), component(notified[0]));
        assertEquals("2", notified[0].getStringExtra(NotificationActivity.typeKey));
        assertEquals(StoragePaths.getUpdateApkPath(), notified[0].getStringExtra(NotificationActivity.typeStrKey));
        // The file at the update path must have exactly the published md5, so the whole file was
        // downloaded.
        assertEquals(md5, ApkInstaller.fileMd5(StoragePaths.getUpdateApkPath()));

        // NotificationActivity opens the installer with a content URI and closes. One process per
        // test: the storage root StoragePaths resolved once stays the device's, FileProvider reads it anew.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.BASE_DIR));
        // Clearing FileProvider's cached path strategies makes it resolve its roots again against
        // the storage directory set above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, notified[0]).setup().get();
        Intent install = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from FileProvider rather than a file path, with the
        // package-archive MIME type.
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(notification.isFinishing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void backShowsInterstitialCancelStaysAdClickDownloadsQuitLeaves() throws Exception {
        NavigationActivity home = home();
        started();
        // Baselines for the two ad counters this test expects to grow.
        int finished = serverCount("ad:4:4:9003");
        int impressions = serverCount("ad:4:1:9003");
        home.onBackPressed();
        idleFor(100);
        // The interstitial is found by its class-name tag in the fragment manager.
        InterstitialAdDialog ad = (InterstitialAdDialog) home.getFragmentManagerCompat().findFragmentByTag(InterstitialAdDialog.class.getName());
        assertTrue(ad.isShown());
        EditorTest.replies();
        // Showing the ad once must raise the impression counter by exactly one.
        assertEquals("one impression counted", impressions + 1, serverCount("ad:4:1:9003"));
        ((AlertDialog) ad.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(ad.isShown());
        assertFalse(home.isFinishing());

        // the ad click (link type 3) downloads; a second click while it runs is refused
        home.onBackPressed();
        idleFor(100);
        ad = (InterstitialAdDialog) home.getFragmentManagerCompat().findFragmentByTag(InterstitialAdDialog.class.getName());
        // The ad image is the first child of the first child of the dialog's custom frame.
        View adImage = ((ViewGroup) ((ViewGroup) ad.getDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        adImage.performClick();
        // The click sets the flag at once, before any download progress.
        assertTrue(LoliCamApplication.instance.isDownloading);
        adImage.performClick();
        // A second click while the download runs is refused with the R.string.ft toast.
        assertEquals(home.getString(R.string.ft), ShadowToast.getTextOfLatestToast());
        Intent[] notified = new Intent[1];
        waitFor("ad download handed on", () -> (notified[0] = nextStarted(app)) != null);
        assertEquals(NotificationActivity.class.getName(), component(notified[0]));
        String path = notified[0].getStringExtra(NotificationActivity.typeStrKey);
        // The ad's download link serves a file with the same md5 the update data lists.
        assertEquals(serverJson("cameraSeries/update.php").getAsJsonObject("data").get("md5").getAsString(), ApkInstaller.fileMd5(path));
        waitFor("download reported", () -> {
            try {
                return serverCount("ad:4:4:9003") > finished;
            } catch (Exception e) {
                return false;
            }
        });

        ((AlertDialog) ad.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(home.isFinishing());
    }

    @Test
    public void proTurnedOnReloadsListsWithoutAdsAndBackShowsThePlainExitDialog() throws Exception {
        NavigationActivity home = home();
        JsonObject data = serverJson("lolicam/getHome.php").getAsJsonObject("data");
        RecyclerView.Adapter before = gallery(home).getAdapter();
        // Recording a payment must notify home, which reloads its lists without ads.
        ConfigChecker.recordPayment(app, "order-home", "12.00");
        // A reload installs a new adapter, so identity against the old one shows the reload
        // happened.
        waitFor("lists reloaded", () -> gallery(home).getAdapter() != before);
        // Without ads, the banner holds exactly the server's banner entries.
        waitFor("lists without ads", () -> ((BannerPagerAdapter<?>) banner(home).autoScroller.getAdapter()).getRealCount() == size(data, "banner"));
        assertEquals(size(data, "gallery"), gallery(home).getAdapter().getItemCount());

        home.onBackPressed();
        idleFor(100);
        // For a pro user, back shows no interstitial, only the ExitDialog.
        assertNull(home.getFragmentManagerCompat().findFragmentByTag(InterstitialAdDialog.class.getName()));
        ExitDialog exit = (ExitDialog) home.getFragmentManagerCompat().findFragmentByTag(ExitDialog.class.getName());
        assertTrue(exit.isShown());
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(exit.isShown());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        idleFor(100);
        exit = (ExitDialog) home.getFragmentManagerCompat().findFragmentByTag(ExitDialog.class.getName());
        ((AlertDialog) exit.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(home.isFinishing());
    }

    private NavigationActivity homeDirect() {
        // Builds home directly, skipping the splash and the waits, for tests that need only the
        // activity itself.
        return Robolectric.buildActivity(NavigationActivity.class, new Intent(app, NavigationActivity.class)).setup().get();
    }

    private static List<String> keys(List<Map<String, Object>> items) {
        // Each item map holds one key naming its kind, so the flattened keys give the list's
        // order, e.g. gallery, galleryAd.
        List<String> list = new ArrayList<>();
        for (Map<String, Object> item : items) {
            list.addAll(item.keySet());
        }
        return list;
    }

    @Test
    public void paymentPromptStopsAfterProLaunchCountAndNeverComesForPro() {
        // With a launch limit of 2, three launches must prompt only twice.
        UserInfoPrefs.saveInt(app, UserInfoPrefs.showProLaunchKey, 2);
        int prompts = 0;
        for (int i = 0; i < 3; i++) {
            homeDirect();
            // started() drains the queue after each launch, so every launch is counted on its own.
            prompts += started().contains(PaymentActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(2, prompts);
        // Raising the limit to 5 leaves pro as the only reason the next launch shows no prompt.
        UserInfoPrefs.saveInt(app, UserInfoPrefs.showProLaunchKey, 5);
        ConfigChecker.recordPayment(app, "order-prompt", "12.00");
        homeDirect();
        assertFalse(started().contains(PaymentActivity.class.getName()));
    }

    @Test
    public void adsMergeBySortIndexInAscendingOrderAndAnAnswerWithoutDataKeepsTheLists() throws Exception {
        NavigationActivity home = homeDirect();
        waitFor("home answers", () -> gallery(home).getAdapter() != null && banner(home).autoScroller.getAdapter() != null);
        String ad = "{\"id\":\"%s\",\"name\":\"%s\",\"linkType\":\"1\",\"isStatAd\":\"0\",\"sortIndex\":%d}";
        String item = "{\"name\":\"%s\",\"jumpType\":\"2\"}";
        // The gallery has G0 and G1 with ads at sortIndex 9 and 0. The banner has B0, B1 and B2
        // with ads at 5 and 1.
        String answer = "{\"code\":\"1\",\"data\":{"
                + "\"gallery\":[" + String.format(item, "G0") + "," + String.format(item, "G1") + "],"
                + "\"galleryAd\":[" + String.format(ad, "a9", "A9", 9) + "," + String.format(ad, "a0", "A0", 0) + "],"
                + "\"banner\":[" + String.format(item, "B0") + "," + String.format(item, "B1") + "," + String.format(item, "B2") + "],"
                + "\"bannerAd\":[" + String.format(ad, "a5", "A5", 5) + "," + String.format(ad, "a1", "A1", 1) + "]}}";
        // Feeds the crafted answer straight to the callback, with no network involved.
        home.new AdListCallback().onSuccess(answer);
        NavigationActivity.GalleryAdapter galleryAdapter = (NavigationActivity.GalleryAdapter) gallery(home).getAdapter();
        // Ads go in by ascending sortIndex. A0 (0) goes in at index 0, giving A0,G0,G1, and A9 (9)
        // lies past the end, so it is appended. In the banner, A1 goes in at index 1 of B0,B1,B2,
        // and A5 is appended to the five-item list.
        assertEquals(Arrays.asList("galleryAd", "gallery", "gallery", "galleryAd"), keys(galleryAdapter.items));
        assertEquals("A0", ((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo) galleryAdapter.items.get(0).get("galleryAd")).getName());
        BannerPagerAdapter<Map<String, Object>> bannerAdapter = (BannerPagerAdapter<Map<String, Object>>) banner(home).autoScroller.getAdapter();
        assertEquals(Arrays.asList("banner", "bannerAd", "banner", "banner", "bannerAd"), keys(bannerAdapter.items));
        assertEquals("A1", ((AdNavigationResult.AdNavigationData.NavigationBannerAdInfo) bannerAdapter.items.get(1).get("bannerAd")).getName());

        // An answer with code 0 and no data must leave both adapters as the same objects.
        home.new AdListCallback().onSuccess("{\"code\":\"0\",\"msg\":\"no data\"}");
        assertSame(galleryAdapter, gallery(home).getAdapter());
        assertSame(bannerAdapter, banner(home).autoScroller.getAdapter());
    }

    @Test
    public void forcedUpdateStaysOnOkAndItsCancelClosesTheAppsScreens() throws Exception {
        NavigationActivity home = homeDirect();
        // A config with forceUpdate "1" is stored before the dialog is built, so the dialog shows
        // the forced variant.
        UserInfoPrefs.saveString(app, UserInfoPrefs.updateConfigKey, "{\"code\":\"1\",\"data\":{\"version\":\"9.0\",\"size\":\"1048576\","
                + "\"md5\":\"\",\"description\":\"d\",\"url\":\"http://127.0.0.1:8765/files/none.apk\",\"forceUpdate\":\"1\"}}");
        UpdateDialog update = new UpdateDialog(home);
        update.setCancelable(false);
        update.show();
        // A forced update labels cancel with R.string.gd.
        assertEquals(home.getString(R.string.gd), update.cancelButton.getText().toString());
        // Marks a download as already running, so OK cannot start one and the dialog must stay up.
        LoliCamApplication.instance.isDownloading = true;
        update.okButton.performClick();
        assertTrue(update.isShowing());
        // Cancel on a forced update closes the app's screen as well.
        update.cancelButton.performClick();
        assertFalse(update.isShowing());
        assertTrue(home.isFinishing());
        // Restores the flag so later downloads in this process are not refused.
        LoliCamApplication.instance.isDownloading = false;
    }

    @Test
    public void adDownloadIsOneAtATimeAndAFileWithTheWrongMd5IsDeletedNotInstalled() throws Exception {
        String url = "http://127.0.0.1:" + ServerStandIn.PORT + "/files/update/app.apk";
        LoliCamApplication downloads = LoliCamApplication.instance;
        // An empty URL is refused.
        assertFalse(downloads.startDownload("", "none", "", null));
        // Accepted because nothing is running, even though the given md5 does not match the served
        // file.
        assertTrue(downloads.startDownload(url, "wrong", "0123456789abcdef0123456789abcdef", null));
        // A second download while the first runs is refused.
        assertFalse(downloads.startDownload(url, "second", "", null));
        waitFor("download ended", () -> !downloads.isDownloading);
        // When the finished file's md5 does not match, it is deleted from download/wrong.apk and
        // no installer screen is started.
        assertFalse(new File(app.getExternalFilesDir(null), "download/wrong.apk").exists());
        assertNull(nextStarted(app));
    }
}
