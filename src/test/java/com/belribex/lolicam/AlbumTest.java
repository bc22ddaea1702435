/*
 * Robolectric tests of the photo album and the way into it. A content provider registered under
 * the media store authority holds image rows that each test inserts through putPhoto, together
 * with real JPEG copies on disk. Each test then builds MainActivity, waits for its scan to fill
 * the adapters, clicks views and checks the intents the app started. The provider's rows and gate
 * are static and shared by the provider and the test, so setUp empties them before every test. The
 * server helper is started once for the class.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belribex.commons.entity.Photo;
import com.cameras.faceycam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Album with photos put in the media store for the try, and the start chain from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    private Application app;

    /** The system's media store for the try: the inserted image rows, newest first. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Insert order, oldest first; query reads it in reverse.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /** When set, queries wait for it: a gallery slower than the user. */
        static volatile CountDownLatch gate;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Blocks on the gate when one is set, holding the app's scan until the test counts it
         * down. An interrupt is rethrown so the scan fails rather than returning half a result.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            // Walks backwards, so rows come out newest first. Each cell is the ContentValues entry
            // named by the projection column, or null when the row lacks it.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) {
                    row[j] = rows.get(i).get(projection[j]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the new row count, the same number putPhoto stores as _ID.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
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

    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.ensureRunning();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestState.freshProState(app);
        // Both fields are static and outlive a test, so leftover rows or a closed gate would leak
        // into the next one.
        MediaStoreStandIn.rows.clear();
        MediaStoreStandIn.gate = null;
        // Registers the provider under the media store authority, so the app's resolver queries
        // for images reach these rows.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        ConfigChecker.reset(app);
    }

    // ---- shared with SettingsTest ----

    /** Idles the main looper until done, giving worker threads (scan, server answers) time. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s of sleep. Each round runs the main looper's
        // pending tasks, so results posted from worker threads get delivered.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** The next activity the app started, passing over intents without a component (permission requests). */
    static Intent nextStarted(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Drops queued intents that have no component and returns null once the queue is empty.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    static String component(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The row view at position, after letting the list lay itself out. */
    static View row(RecyclerView list, int position) {
        // Scrolling and then idling 100 ms lets the list lay out the row. A null holder fails with
        // the position in the message.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    // ---- album helpers ----

    /** Copies a real JPEG into the album folder and inserts it into the media store, as the gallery does. */
    private String putPhoto(String album, String name) throws Exception {
        // Each call copies the same JPEG under album/name in the app's external files folder and
        // overwrites any earlier copy, so the file is real for checks on disk.
        File file = new File(app.getExternalFilesDir(null), album + "/" + name);
        file.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/ads/banner.jpg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        // The _ID counts from 1 in insert order. The bucket id is the album name's hash, so two
        // photos in "Camera" share one bucket.
        values.put(MediaStore.Images.Media._ID, MediaStoreStandIn.rows.size() + 1);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(album.hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        // Goes through the resolver to the provider registered in setUp, not straight into rows.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getAbsolutePath();
    }

    private static HomeFragment home(MainActivity activity) {
        // Fragments are looked up by their class name as the tag.
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
    }

    static boolean shown(Fragment fragment) {
        // Null, detached or hidden all count as not shown.
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    /** Starts the album with the intent the app built and waits until the scan has filled the grid. */
    private MainActivity openAlbum(Intent intent) throws InterruptedException {
        // setup runs create, start and resume. The scan is done once the album list has any entry.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        HomeFragment home = home(activity);
        waitFor("the scan", () -> home.directoryAdapter.getItemCount() > 0);
        return activity;
    }

    private RecyclerView grid(MainActivity activity) {
        return home(activity).getView().findViewById(R.id.ie);
    }

    /** Grid paths, passing over the add tile at position 0 when the grid has one. */
    private List<String> gridPaths(MainActivity activity) {
        PhotoAdapter adapter = home(activity).photoAdapter;
        List<String> paths = new ArrayList<>();
        // With an add tile and three photos, the item count is 4 and indices 1..3 are read.
        for (int i = adapter.hasAddButton ? 1 : 0; i < adapter.getItemCount(); i++) {
            paths.add(((Photo) adapter.getItem(i)).getPath());
        }
        return paths;
    }

    private Intent intentFrom(Consumer<Activity> start) {
        // A plain activity acts as the caller, so the app's static start method builds its intent
        // as it would in use. The intent is read from that caller's shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        return shadowOf(caller).getNextStartedActivity();
    }

    @Test
    public void gridShowsEveryPhotoNewestFirstInThreeColumns() throws Exception {
        String first = putPhoto("Camera", "a.jpg");
        String second = putPhoto("Screenshots", "b.jpg");
        String third = putPhoto("Camera", "c.jpg");
        MainActivity activity = openAlbum(new Intent(app, MainActivity.class));
        HomeFragment home = home(activity);

        // Inserted a, b, c, and the provider returns them in reverse, giving c, b, a.
        assertEquals(List.of(third, second, first), gridPaths(activity));
        assertEquals(3, ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount());
        assertEquals(app.getString(R.string.da) + " ", ((TextView) home.getView().findViewById(R.id.kx)).getText().toString());
        // Two buckets plus the entry for all photos make 3.
        assertEquals("all, Camera, Screenshots", 3, home.directoryAdapter.getItemCount());
    }

    @Test
    public void dropDownSwitchesTheAlbum() throws Exception {
        putPhoto("Camera", "a.jpg");
        String shot = putPhoto("Screenshots", "b.jpg");
        putPhoto("Camera", "c.jpg");
        MainActivity activity = openAlbum(new Intent(app, MainActivity.class));
        View view = home(activity).getView();

        // Opening the drop-down shows its panel. List position 2 is Screenshots, after all and
        // Camera.
        view.findViewById(R.id.i7).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.ho).getVisibility());
        row(view.findViewById(R.id.ia), 2).performClick();

        assertEquals(List.of(shot), gridPaths(activity));
        assertEquals("Screenshots ", ((TextView) view.findViewById(R.id.kx)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.ho).getVisibility());
    }

    @Test
    public void tapOpensTheEditorPlainOrWithTheRoutesTemplateOrSticker() throws Exception {
        String older = putPhoto("Camera", "a.jpg");
        String newest = putPhoto("Camera", "b.jpg");
        MainActivity plain = openAlbum(new Intent(app, MainActivity.class));
        // Skips the add tile when there is one, so first is the newest photo.
        int first = home(plain).photoAdapter.hasAddButton ? 1 : 0;
        row(grid(plain), first).performClick();
        Intent editor = nextStarted(app);
        assertEquals(CutpasteActivity.class.getName(), component(editor));
        assertEquals(newest, editor.getStringExtra(CutpasteActivity.photoPathKey));
        assertNull(editor.getStringExtra(CutpasteActivity.templateIdKey));

        // A photo gone since the scan fails the check: nothing opens.
        new File(older).delete();
        row(grid(plain), first + 1).performClick();
        assertNull(nextStarted(app));

        // Each route re-opens the album from the intent its own start method built, then checks
        // that the route's extras reach the editor.
        MainActivity template = openAlbum(intentFrom(a -> MainActivity.startFromExtras(a, "1001", "http://t/1001.zip")));
        row(grid(template), first).performClick();
        editor = nextStarted(app);
        assertEquals("1001", editor.getStringExtra(CutpasteActivity.templateIdKey));
        assertEquals("http://t/1001.zip", editor.getStringExtra(CutpasteActivity.templateUrlKey));

        MainActivity sticker = openAlbum(intentFrom(a -> MainActivity.startWithRoute(a, "http://s/103.gif", "gif")));
        row(grid(sticker), first).performClick();
        editor = nextStarted(app);
        assertEquals(newest, editor.getStringExtra(CutpasteActivity.photoPathKey));
        assertEquals("http://s/103.gif", editor.getStringExtra(CutpasteActivity.stickerUrlKey));
        assertEquals("gif", editor.getStringExtra(CutpasteActivity.stickerFileTypeKey));
        assertNull(editor.getStringExtra(CutpasteActivity.templateIdKey));
    }

    @Test
    public void cameraEntryRevealsTheCameraWhoseCloseBringsTheAlbumBack() throws Exception {
        putPhoto("Camera", "a.jpg");
        MainActivity activity = openAlbum(new Intent(app, MainActivity.class));
        CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.class.getName());
        // The camera fragment is already added and shown before any click.
        assertTrue(shown(camera));

        home(activity).getView().findViewById(R.id.hs).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(home(activity)));
        View close = camera.getView().findViewById(R.id.b2);
        assertEquals("camera controls shown", View.VISIBLE, close.getVisibility());

        close.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HomeFragment home = home(activity);
        assertTrue("album back after the camera's close", shown(home));
        // The close control is hidden again once the album returns.
        assertEquals(View.INVISIBLE, close.getVisibility());

        // The grid's add tile leaves for the camera the same way.
        if (home.photoAdapter.hasAddButton) {
            // Waits for a photo row, so that position 0 is the add tile rather than an empty grid.
            waitFor("the scan", () -> home.photoAdapter.getItemCount() > 1);
            row(grid(activity), 0).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(shown(home(activity)));
            close.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        home(activity).getView().findViewById(R.id.i2).performClick();
        assertEquals(SettingActivity.class.getName(), component(nextStarted(app)));

        // Started with the camera tag (the home screen's camera entry), the album is hidden.
        MainActivity tagged = Robolectric.buildActivity(MainActivity.class,
                intentFrom(a -> MainActivity.startWithTag(a, MainActivity.cameraTag))).setup().get();
        // The tagged start hides the album. Its close finishes the activity instead of showing the
        // album.
        assertFalse(shown(home(tagged)));
        tagged.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()).getView()
                .findViewById(R.id.b2).performClick();
        assertTrue("the tagged camera's close goes back to the home screen", tagged.isFinishing());
    }

    @Test
    public void cameraTappedBeforeTheScanEndedStillBringsBackAFilledAlbum() throws Exception {
        String photo = putPhoto("Camera", "a.jpg");
        // The closed gate keeps the scan's query blocked, so the camera is opened before any rows
        // arrive.
        MediaStoreStandIn.gate = new CountDownLatch(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        HomeFragment home = home(activity);
        home.getView().findViewById(R.id.hs).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Here the album fragment is removed, not merely hidden.
        assertFalse(home.isAdded());
        MediaStoreStandIn.gate.countDown();
        // Clearing the gate lets later queries run at once. The sleep gives the released worker
        // time, and the idle delivers its result.
        MediaStoreStandIn.gate = null;
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.showHomeFragment();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Passes only if the re-shown album still gets the photo from the scan that was held.
        waitFor("the album's grid", () -> gridPaths(activity).contains(photo));
    }

    @Test
    public void bannerAdForUsersWhoAreNotProAndTheGiftEntry() throws Exception {
        UserInfoPrefs.saveString(app, UserInfoPrefs.adPhotoBannerKey, "true");
        UserInfoPrefs.saveString(app, UserInfoPrefs.adGifBoxKey, "true");
        UserInfoPrefs.saveString(app, UserInfoPrefs.giftIconKey, ApiConfig.baseUrl + "files/ads/banner.jpg");
        UserInfoPrefs.saveString(app, UserInfoPrefs.giftUrlKey, ApiConfig.baseUrl + "files/pages/ad.html");
        // Loads the values saved just above before the album opens.
        UserInfoPrefs.loadPreferences(app);

        MainActivity activity = openAlbum(new Intent(app, MainActivity.class));
        View view = home(activity).getView();
        View banner = view.findViewById(R.id.a2);
        waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
        // The banner is 64:10 of the screen width, so a width of 1080 gives 10800 / 64 = 168 in
        // integer division.
        assertEquals("64:10", home(activity).screenWidth * 10 / 64, banner.getLayoutParams().height);
        banner.performClick();
        Intent web = nextStarted(app);
        assertEquals(WebActivity.class.getName(), component(web));
        assertEquals(ApiConfig.baseUrl + "files/pages/ad.html", web.getStringExtra("url"));

        View gift = view.findViewById(R.id.e0);
        assertEquals(View.VISIBLE, gift.getVisibility());
        gift.performClick();
        assertEquals(ApiConfig.baseUrl + "files/pages/ad.html", nextStarted(app).getStringExtra("url"));

        // Records a payment, making the user pro, so a newly opened album hides the ad container.
        ConfigChecker.recordPayment(app, "order-album", "12.00");
        MainActivity pro = openAlbum(new Intent(app, MainActivity.class));
        assertEquals(View.GONE, home(pro).getView().findViewById(R.id.an).getVisibility());
    }

    @Test
    public void startChainFromTheHomeScreenToTheEditorAndTheCamera() throws Exception {
        String photo = putPhoto("Camera", "a.jpg");
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Drops whatever the navigation screen started during setup, so nextStarted sees only what
        // the clicks start.
        shadowOf(app).clearNextStartedActivities();

        navigation.findViewById(R.id.gh).performClick();
        Intent album = nextStarted(app);
        assertEquals(MainActivity.class.getName(), component(album));
        MainActivity main = openAlbum(album);
        waitFor("the grid", () -> !gridPaths(main).isEmpty());
        // Clicks the newest photo, after the add tile when there is one.
        row(grid(main), home(main).photoAdapter.hasAddButton ? 1 : 0).performClick();
        Intent editor = nextStarted(app);
        assertEquals(photo, editor.getStringExtra(CutpasteActivity.photoPathKey));
        CutpasteActivity cutpaste = Robolectric.buildActivity(CutpasteActivity.class, editor).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(cutpaste.isFinishing());
        Fragment edit = cutpaste.getSupportFragmentManager().findFragmentByTag(CutpasteEditFragment.class.getName());
        assertTrue("the editor shows", shown(edit));
        // The editor activity passes the path on to its edit fragment under the argument
        // photoPath.
        assertEquals(photo, edit.getArguments().getString("photoPath"));

        navigation.findViewById(R.id.gg).performClick();
        Intent cameraIntent = nextStarted(app);
        // The camera entry reaches MainActivity with the camera tag, which shows the camera and
        // hides the album.
        assertEquals(MainActivity.cameraTag, cameraIntent.getStringExtra(MainActivity.navigationTagKey));
        MainActivity camera = Robolectric.buildActivity(MainActivity.class, cameraIntent).setup().get();
        assertTrue(shown(camera.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName())));
        assertFalse(shown(home(camera)));
    }
}
