/*
 * Drives the camera screen under Robolectric with two shadow cameras registered before each test:
 * id 0 faces back and id 1 faces front. Each test opens MainActivity through open. It replays the
 * intent that a throwaway caller activity fires, picks up the CameraFragment, its root view and
 * the preview, and puts away the promo panel if it is showing. Tests then click views by id or tag
 * and advance the main looper with idle. A capture completes only when frame feeds a preview
 * callback to the shadow of CameraManager.camera, after which the editor intent or the saved files
 * are checked. Started intents are read through AlbumTest helpers on the application shadow, which
 * open clears.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.camera.CameraPreview;
import com.cameras.faceycam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import static com.belribex.lolicam.AlbumTest.component;
import static com.belribex.lolicam.AlbumTest.nextStarted;
import static com.belribex.lolicam.AlbumTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera screen: MainActivity started with the camera tag, as the home screen's camera entry starts it. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Application app;
    /**
     * Set by open and destroyed in tearDown; tests that destroy it themselves either set it to
     * null or reopen, so tearDown only ever destroys the newest activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraFragment camera;
    private View view;
    /**
     * The CameraPreview with id bc inside the fragment's view; tests read its cameraId,
     * captureRequested, previewEnabled, previewListener and currentFilter fields directly.
     */
    private CameraPreview preview;

    @BeforeClass
    public static void server() throws Exception {
        // Called once for the whole class, before any test runs.
        ServerStandIn.ensureRunning();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestState.freshProState(app);
        // The shadow camera list is cleared first so a previous test's registrations don't remain;
        // ids 0 and 1 then become a back and a front camera, and the first test expects id 1 to be
        // the one opened.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @After
    public void tearDown() {
        // Null when the test never opened the screen, or when captureFromAlbum has already
        // destroyed it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ConfigChecker.reset(app);
    }

    /**
     * Every camera registered here reports a sensor orientation of 90 degrees; only the id and
     * facing vary.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void openCamera() {
        // The intent comes from the app's own startWithTag builder with cameraTag, not from one
        // assembled in the test.
        open(a -> MainActivity.startWithTag(a, MainActivity.cameraTag));
    }

    /** Starts MainActivity with the intent the app builds in start. */
    private void open(Consumer<Activity> start) {
        // The throwaway caller receives the start call and its shadow records the intent; that
        // intent then builds MainActivity, and setup takes it through create, start, resume and
        // visible.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        activity = controller.get();
        // The fragment is looked up under its class name as the tag; a null result would fail at
        // getView on the next line.
        camera = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName());
        view = camera.getView();
        preview = view.findViewById(R.id.bc);
        // idle(0) runs whatever setup posted to the main looper without moving its clock.
        idle(0);
        // Users who are not pro first see the promo panel over the screen; back puts it away.
        Fragment promo = activity.getSupportFragmentManager().findFragmentByTag("PaymentSubFragment");
        if (promo != null && !promo.isHidden()) {
            activity.onBackPressed();
            idle(0);
        }
        // Cleared last, so nextStarted inside a test returns only intents fired after the screen
        // is open.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due by then; 0
     * runs only the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Each click is followed by idle(0) so its posted UI work happens before the next assertion.
     */
    private void click(int id) {
        view.findViewById(id).performClick();
        idle(0);
    }

    private View tagged(String tag) {
        return view.findViewWithTag(tag);
    }

    /** Presses the shutter and lets the camera deliver the next preview frame. */
    private void shoot() {
        click(R.id.b3);
        frame();
    }

    private static void frame() {
        // The capture is completed in the preview callback, so without a frame there is no photo
        // and no editor intent; the frame's byte array is empty.
        shadowOf(CameraManager.camera).invokePreviewCallback(new byte[0]);
        idle(0);
    }

    private Set<String> captures() {
        // File.list returns null while the capture directory doesn't exist, which gives an empty
        // set here instead of a NullPointerException.
        String[] names = new File(StorageHelper.getOutputDir(app), "capture").list();
        return new HashSet<>(names == null ? Arrays.asList() : Arrays.asList(names));
    }

    private static int[] size(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a file that
        // can't be decoded leaves both at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Test
    public void previewStartsOnCameraOneWithTheControlsShown() {
        openCamera();
        // Camera 1, the front one, is both the last camera opened and the one the preview reports,
        // and it is already previewing right after open.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, preview.cameraId);
        assertTrue(shadowOf(CameraManager.camera).isPreviewing());
        assertNotNull("the preview is fed by the camera's frames", preview.previewListener);
        assertEquals(View.VISIBLE, view.findViewById(R.id.b3).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.b2).getVisibility());
        assertTrue("mid beauty preselected", view.findViewById(R.id.ar).isSelected());
    }

    @Test
    public void shutterSavesTheCroppedPhotoAndOpensTheEditorOncePerTwoSeconds() {
        openCamera();
        // b8 opens the ratio menu and hc picks the ratio that the 720x720 assertion below relies
        // on.
        click(R.id.b8);
        click(R.id.hc);
        // Snapshot of the capture directory, compared against the directory after the refused
        // second press.
        Set<String> before = captures();
        shoot();

        Intent editor = nextStarted(app);
        assertEquals(CutpasteActivity.class.getName(), component(editor));
        assertEquals("cameraTab", editor.getStringExtra(CutpasteActivity.cameraTabKey));
        String path = editor.getStringExtra(CutpasteActivity.photoPathKey);
        File photo = new File(path);
        assertEquals(new File(StorageHelper.getOutputDir(app), "capture"), photo.getParentFile());
        // Only the IMG_ prefix and the .jpg suffix are checked; any middle part is accepted.
        assertTrue(photo.getName(), photo.getName().matches("IMG_.*\\.jpg"));
        assertTrue(photo.length() > 0);
        assertEquals("1:1 crop", "720x720", size(path)[0] + "x" + size(path)[1]);

        // A second press within 2 s takes nothing.
        shoot();
        // The refused press leaves no capture pending and fires no intent, and it writes no file:
        // the directory holds exactly the earlier names plus the one photo.
        assertFalse(preview.captureRequested);
        assertNull(nextStarted(app));
        before.add(photo.getName());
        assertEquals(before, captures());
    }

    /** The editor intent of a capture on the camera revealed from an album that was started with the intent made by start. */
    private Intent captureFromAlbum(Consumer<Activity> start) {
        open(start);
        // hs is clicked on the HomeFragment's view, then a second of looper time lets the camera
        // it reveals come up before the shot.
        activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName()).getView()
                .findViewById(R.id.hs).performClick();
        idle(1000);
        // Intents fired while opening and revealing are dropped so that nextStarted returns the
        // editor intent.
        shadowOf(app).clearNextStartedActivities();
        shoot();
        Intent editor = nextStarted(app);
        // The activity is destroyed here and the field cleared, so the helper can run twice in one
        // test and tearDown finds nothing left to destroy.
        controller.pause().stop().destroy();
        controller = null;
        return editor;
    }

    @Test
    public void captureForAStoreTemplateOrStickerCarriesItToTheEditor() {
        // startFromExtras with a template id and URL must carry both through to the editor and
        // leave the sticker URL extra unset.
        Intent editor = captureFromAlbum(a -> MainActivity.startFromExtras(a, "t7", "http://s/t7.zip"));
        assertTrue(editor.getStringExtra(CutpasteActivity.photoPathKey).contains("/capture/IMG_"));
        assertEquals("t7", editor.getStringExtra(CutpasteActivity.templateIdKey));
        assertEquals("http://s/t7.zip", editor.getStringExtra(CutpasteActivity.templateUrlKey));
        assertNull(editor.getStringExtra(CutpasteActivity.stickerUrlKey));

        // startWithRoute with a gif URL and type gives the reverse: the sticker extras are set and
        // the template id is null.
        editor = captureFromAlbum(a -> MainActivity.startWithRoute(a, "http://s/9.gif", "gif"));
        assertEquals("cameraTab", editor.getStringExtra(CutpasteActivity.cameraTabKey));
        assertEquals("http://s/9.gif", editor.getStringExtra(CutpasteActivity.stickerUrlKey));
        assertEquals("gif", editor.getStringExtra(CutpasteActivity.stickerFileTypeKey));
        assertNull(editor.getStringExtra(CutpasteActivity.templateIdKey));
    }

    @Test
    public void countdownShowsThreeTwoOneThenShootsAndIsKept() {
        openCamera();
        // Tapping the countdown row stores "true" under isCount at once, with no idle needed.
        tagged("auto_count_layout").performClick();
        assertEquals("true", BelribexPrefs.getString(app, "isCount"));

        // Each idle(1000) steps the countdown by one: 3 at the press, 2 after one second, 1 after
        // two.
        click(R.id.b3);
        TextView hint = (TextView) tagged("tv_delay_capture_hint");
        assertEquals("3", hint.getText().toString());
        assertEquals("controls hidden for the count", View.INVISIBLE, view.findViewById(R.id.b3).getVisibility());
        idle(1000);
        assertEquals("2", hint.getText().toString());
        idle(1000);
        assertEquals("1", hint.getText().toString());
        // The lens cannot switch in the last second before the capture.
        click(R.id.b9);
        // Camera 1 is still the last one opened, and no intent has fired yet.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertNull(nextStarted(app));

        // After the third second the hint hides and the shutter returns; the capture stays pending
        // until frame delivers it and the editor starts.
        idle(1000);
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.b3).getVisibility());
        assertTrue(preview.captureRequested);
        frame();
        assertEquals(CutpasteActivity.class.getName(), component(nextStarted(app)));

        // The first activity is destroyed by hand, and reopening replaces controller, so tearDown
        // destroys only the second one.
        controller.pause().stop().destroy();
        openCamera();
        assertTrue("countdown setting kept", camera.isCountEnabled);
        assertTrue(tagged("btn_auto_count").isSelected());
    }

    @Test
    public void autoSaveScansThePhotoAndShowsTheToastInsteadOfTheEditor() {
        openCamera();
        // Enabling auto save shows toast_save before any shot is taken.
        tagged("auto_save_layout").performClick();
        assertEquals(View.VISIBLE, tagged("toast_save").getVisibility());
        shoot();

        View done = tagged("toast_save_done");
        assertEquals(View.VISIBLE, done.getVisibility());
        assertNull("stays on the camera", nextStarted(app));
        // Exactly one path reaches the media scanner shadow, and it is a non-empty file in the
        // capture directory.
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(path, path.contains("/capture/IMG_") && new File(path).length() > 0);
        // 2100 ms of looper time is enough for the done toast to go from VISIBLE to GONE.
        idle(2100);
        assertEquals(View.GONE, done.getVisibility());
    }

    @Test
    public void ratioMasksFrameAndCropThePhoto() throws Exception {
        openCamera();
        // b8 opens the menu fg; he picks 16:9 and closes the menu.
        click(R.id.b8);
        View menu = view.findViewById(R.id.fg);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(R.id.he);
        assertEquals("picking closes the menu", View.INVISIBLE, menu.getVisibility());
        View top = view.findViewById(R.id.l3);
        View bottom = view.findViewById(R.id.ay);
        int width = preview.getWidth();
        // The window is the part of the preview left between bands l3 and ay; for a preview 720 px
        // wide it must be 720 * 9 / 16 = 405 px tall, and the bands split the rest within one
        // pixel when the rest is odd.
        int window = preview.getHeight() - top.getHeight() - bottom.getHeight();
        assertEquals("16:9 window", width * 9 / 16, window);
        assertTrue(Math.abs(top.getHeight() - bottom.getHeight()) <= 1);
        shoot();
        String wide = nextStarted(app).getStringExtra(CutpasteActivity.photoPathKey);
        assertEquals(720, size(wide)[0]);
        // 720 * 9 / 16 = 405, with the delta allowing one pixel either way.
        assertEquals(405, size(wide)[1], 1);

        // Full screen keeps the whole frame, with no bands.
        click(R.id.b8);
        click(R.id.ha);
        assertEquals(0, top.getHeight());
        assertEquals(0, bottom.getHeight());
        // Waits out the two-second shutter gate from the previous shot by sleeping the thread in
        // real time rather than calling idle.
        Thread.sleep(2100);
        shoot();
        String full = nextStarted(app).getStringExtra(CutpasteActivity.photoPathKey);
        // The full frame comes out portrait, 720 wide by 1280 tall.
        assertEquals("720x1280", size(full)[0] + "x" + size(full)[1]);
    }

    @Test
    public void beautyLevelsAreOneAtATimeInTheirPanel() {
        openCamera();
        View panel = view.findViewById(R.id.f8);
        // The shutter's width is read from its layout params before the panel changes them.
        int shutter = view.findViewById(R.id.b3).getLayoutParams().width;
        click(R.id.b1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        int smaller = view.findViewById(R.id.b3).getLayoutParams().width;
        assertTrue("the shutter is a little smaller over the panel", smaller < shutter && smaller > shutter / 2);
        assertEquals("beauty and filter buttons give way", View.INVISIBLE, view.findViewById(R.id.b4).getVisibility());
        // Levels at, ar and ap act as one choice starting from the preselected ar: selecting one
        // clears the previous one.
        click(R.id.at);
        assertTrue(view.findViewById(R.id.at).isSelected());
        assertFalse(view.findViewById(R.id.ar).isSelected());
        click(R.id.ap);
        assertTrue(view.findViewById(R.id.ap).isSelected());
        assertFalse(view.findViewById(R.id.at).isSelected());
        // A second b1 click closes the panel as GONE, shows the filter button again and restores
        // the exact original shutter width.
        click(R.id.b1);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.b4).getVisibility());
        assertEquals("and its own size again", shutter, view.findViewById(R.id.b3).getLayoutParams().width);
    }

    private FilterListFragment openFilterStrip() throws InterruptedException {
        // b4 opens the strip d_; the helper waits until its adapter holds five entries, then idles
        // 300 ms for the strip to settle.
        click(R.id.b4);
        assertEquals(View.VISIBLE, view.findViewById(R.id.d_).getVisibility());
        FilterListFragment strip = camera.filterPanel;
        waitFor("the filter list", () -> strip.adapter.getItemCount() == 5);
        idle(300);
        return strip;
    }

    @Test
    public void filterStripWithStrengthAndBubble() throws Exception {
        openCamera();
        FilterListFragment strip = openFilterStrip();
        // The preselected entry is the one with id "1", found at the adapter's selectedPosition.
        assertEquals("1", strip.adapter.getItem(strip.adapter.selectedPosition).getId());
        SeekBar seekBar = strip.seekBar;
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Progress 80 gives the preview's filter a LUT intensity of 80 / 100 = 0.8.
        assertEquals(80, seekBar.getProgress());
        assertEquals(0.8f, preview.currentFilter.getLutIntensity(), 0.001f);

        // The listener is driven by hand: start tracking shows the bubble with the current
        // progress, setProgress updates the bubble and the intensity together (50 gives 0.5), and
        // 700 ms after stop the bubble's view is cleared.
        SeekBar.OnSeekBarChangeListener touch = shadowOf(seekBar).getOnSeekBarChangeListener();
        touch.onStartTrackingTouch(seekBar);
        assertEquals("80", strip.bubblePopup.bubbleView.getText().toString());
        seekBar.setProgress(50);
        assertEquals("50", strip.bubblePopup.bubbleView.getText().toString());
        assertEquals(0.5f, preview.currentFilter.getLutIntensity(), 0.001f);
        touch.onStopTrackingTouch(seekBar);
        idle(700);
        assertNull("bubble gone after release", strip.bubblePopup.bubbleView);

        RecyclerView list = strip.getView().findViewById(R.id.hk);
        assertNotNull("the strip's source picture", strip.adapter.sourceBitmap);
        View row = AlbumTest.row(list, 1);
        assertEquals("暖阳", ((TextView) row.findViewById(R.id.filter_name)).getText().toString());
        ImageView thumb = row.findViewById(R.id.filter_thumb);
        // The thumbnail counts as filtered once its drawable holds a bitmap object other than the
        // adapter's source bitmap.
        waitFor("the filtered thumbnail", () -> ((BitmapDrawable) thumb.getDrawable()).getBitmap()
                != strip.adapter.sourceBitmap);

        // Row 0 is the original entry: it clears the preview's filter and hides the strength bar.
        AlbumTest.row(list, 0).performClick();
        idle(0);
        assertNull("original clears the filter", preview.currentFilter);
        assertEquals(View.GONE, seekBar.getVisibility());

        // A tap on the preview closes the strip.
        click(R.id.bb);
        assertEquals(View.GONE, view.findViewById(R.id.d_).getVisibility());
    }

    @Test
    public void lockedFilterOpensPaymentUntilAPaymentIsRecorded() throws Exception {
        openCamera();
        FilterListFragment strip = openFilterStrip();
        RecyclerView list = strip.getView().findViewById(R.id.hk);
        // For this user row 4 shows a lock; clicking it opens payment and leaves the selection on
        // row 1.
        assertEquals(View.VISIBLE, AlbumTest.row(list, 4).findViewById(R.id.filter_lock).getVisibility());
        AlbumTest.row(list, 4).performClick();
        Intent payment = nextStarted(app);
        assertEquals(PaymentActivity.class.getName(), component(payment));
        assertEquals(1, strip.adapter.selectedPosition);

        // recordPayment with an order id and amount unlocks it; idle(0) lets the change reach the
        // list.
        ConfigChecker.recordPayment(app, "order-camera", "12.00");
        idle(0);
        AlbumTest.row(list, 4).performClick();
        idle(0);
        // After payment the same row loses its lock, opens nothing, becomes selected and gives the
        // preview a filter with a blend image.
        assertEquals(View.GONE, AlbumTest.row(list, 4).findViewById(R.id.filter_lock).getVisibility());
        assertNull(nextStarted(app));
        assertEquals(4, strip.adapter.selectedPosition);
        assertNotNull(preview.currentFilter.getBlendImage());
    }

    @Test
    public void flashCyclesAutoOnOffOnTheButtonAndInTheMoreMenu() {
        openCamera();
        ImageButton button = view.findViewById(R.id.b5);
        // The first b5 click sets auto with drawable level 0 and the second sets on.
        click(R.id.b5);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, CameraManager.camera.getParameters().getFlashMode());
        assertEquals(0, button.getDrawable().getLevel());
        click(R.id.b5);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraManager.camera.getParameters().getFlashMode());
        // A framed ratio shows the same mode from the icon's second set.
        click(R.id.b8);
        click(R.id.hd);
        assertEquals(4, button.getDrawable().getLevel());

        // The more menu's flash_layout continues the same cycle from on: off, then auto again, so
        // the order is auto, on, off; off shows level 0 and text alpha 0.5, auto shows level 2 and
        // alpha 1.
        tagged("btn_more").performClick();
        tagged("flash_layout").performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraManager.camera.getParameters().getFlashMode());
        assertEquals(0, ((ImageView) tagged("btn_flash_camera")).getDrawable().getLevel());
        assertEquals(0.5f, tagged("camera_flash_txt").getAlpha(), 0.001f);
        tagged("flash_layout").performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, CameraManager.camera.getParameters().getFlashMode());
        assertEquals(2, ((ImageView) tagged("btn_flash_camera")).getDrawable().getLevel());
        assertEquals(1f, tagged("camera_flash_txt").getAlpha(), 0.001f);
    }

    @Test
    public void lensSwitchesBetweenTheTwoCamerasKeepingTheFlashMode() {
        openCamera();
        // Flash is set to auto on camera 1 before switching; after b9, camera 0 is open and
        // previewing and still in auto.
        click(R.id.b5);
        click(R.id.b9);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, preview.cameraId);
        assertTrue(shadowOf(CameraManager.camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, CameraManager.camera.getParameters().getFlashMode());
        // A second b9 switches back to camera 1.
        click(R.id.b9);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void withOneCameraThePreviewStartsOnItAndTheLensStays() {
        // Only a back camera with id 0 is registered here, replacing the two that setUp added.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        openCamera();
        assertNotNull(CameraManager.camera);
        assertEquals(0, preview.cameraId);
        // With one camera b9 leaves the preview on id 0, and the shutter still reaches the editor.
        click(R.id.b9);
        assertEquals(0, preview.cameraId);
        shoot();
        assertEquals(CutpasteActivity.class.getName(), component(nextStarted(app)));
    }

    @Test
    public void tapOnThePreviewFocusesAndClosesTheOpenPanel() {
        openCamera();
        // b1 opens the beauty panel; a tap on bb then both asks the shadow camera for autofocus
        // and closes f8.
        click(R.id.b1);
        click(R.id.bb);
        assertTrue(shadowOf(CameraManager.camera).hasRequestedAutoFocus());
        assertEquals(View.GONE, view.findViewById(R.id.f8).getVisibility());
    }

    @Test
    public void closeLeavesTheCameraStartedFromTheHomeScreen() {
        openCamera();
        // b2 finishes the activity rather than starting another screen.
        click(R.id.b2);
        assertTrue("back to the home screen that started it", activity.isFinishing());
    }

    @Test
    public void afterTheEditorTheCameraRestartsAndIgnoresTheShutterWhileStopped() throws Exception {
        openCamera();
        // After the editor opens, the activity is paused and 2.1 s of real time pass so the
        // shutter gate is over; the refused capture therefore comes from the paused camera alone.
        shoot();
        assertNotNull(nextStarted(app));
        controller.pause();
        Thread.sleep(2100);
        click(R.id.b3);
        assertFalse("no capture while the camera is stopped", preview.captureRequested);
        // Resume restarts the preview, and the flash cycle begins again at auto on the reopened
        // camera.
        controller.resume();
        idle(0);
        assertTrue(preview.previewEnabled);
        assertTrue(shadowOf(CameraManager.camera).isPreviewing());
        click(R.id.b5);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, CameraManager.camera.getParameters().getFlashMode());
    }
}
