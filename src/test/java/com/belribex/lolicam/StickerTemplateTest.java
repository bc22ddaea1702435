/*
 * Robolectric tests that drive the photo editor, CutpasteActivity, through its sticker and
 * template strips and their two store panels, which fetch items over HTTP from ServerStandIn. Each
 * test opens the editor on a generated JPEG with openEditor and opens a strip with openStrip,
 * which waits until the server's items are listed. It then taps rows with clickRow and checks the
 * editor fragment's sticker list, indexed stickers, template id and mask view. Work on HTTP and
 * AsyncTask threads is awaited by waitFor, which alternates real sleeps with draining the paused
 * main looper. Pro status, the history database and ConfigChecker live in statics shared between
 * tests, so setUp and tearDown reset them around every test.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.BelribexMuban;
import com.belribex.lolicam.entity.BelribexPhoto;
import com.belribex.lolicam.entity.StickerConfig;
import com.belribex.lolicam.entity.StickerInfo;
import com.belribex.lolicam.entity.TemplateInfo;
import com.cameras.faceycam.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static com.belribex.lolicam.AlbumTest.shown;
import static com.belribex.lolicam.EditorTest.clickRow;
import static com.belribex.lolicam.EditorTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Templates and stickers in the editor, with the server stand-in running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTemplateTest {
    private Application app;
    /**
     * Set by openEditor so a test can drive the editor's lifecycle (pause, resume, destroy); it
     * stays null until openEditor runs.
     */
    private ActivityController<CutpasteActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The strips and stores list items fetched from ServerStandIn, so it has to be listening
        // before any editor opens.
        ServerStandIn.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Tests that need pro call pro() themselves; the payment tests rely on starting without
        // it.
        TestState.freshProState(app);
        // the history db is held in a static and outlives a test: each test starts with empty history
        if (StickerDbHelper.db != null) {
            StickerDbHelper.db.close();
        }
        // load reopens the database, and both tables are emptied so the history category holds
        // only rows that a test inserts or downloads itself.
        StickerDbHelper.load(app);
        StickerDbHelper.db.delete("t_sticker", null, null);
        StickerDbHelper.db.delete("t_template", null, null);
    }

    @After
    public void tearDown() {
        // Clears any payment recorded by pro() or by the payment flow, so the next test does not
        // start as pro.
        ConfigChecker.reset(app);
    }

    // ---- helpers ----

    private static void idle(long ms) {
        // idleFor advances the paused looper's clock, so delayed runnables such as long-press
        // timeouts and dialog dismissals run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while HTTP and AsyncTask threads run, until done is true. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 800 rounds of a 25 ms real sleep, about 20 s in all; each round runs the
        // main-looper tasks that are due, so callbacks posted from worker threads are delivered
        // while the condition is polled.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    private void pro() {
        // Records a paid order of "12.00" before the editor opens; the idle lets anything posted
        // in response run.
        ConfigChecker.recordPayment(app, "order-sticker", "12.00");
        idle(10);
    }

    /** Opens the editor with the intent the album builds, on a 300x400 photo, and waits for the photo. */
    private CutpasteActivity openEditor() throws Exception {
        // A blank 300x400 JPEG in the files dir gives the editor a real file to decode.
        File photo = new File(app.getFilesDir(), "sticker-photo.jpg");
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The editor is built from exactly the intent startWithPhoto started, taken from the
        // caller's shadow, so the test depends on whatever extras the album puts in it.
        CutpasteActivity.startWithPhoto(caller, photo.getPath());
        controller = Robolectric.buildActivity(CutpasteActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        CutpasteActivity activity = controller.get();
        // bgBitmap is set only after the photo loads off the main thread; the extra 300 ms lets
        // layout and posted work settle.
        waitFor("the photo", () -> activity.editorFragment.bgBitmap != null);
        idle(300);
        return activity;
    }

    /** Opens tab R.id.kj (stickers) or R.id.km (templates) and waits until the strip holds the server's items too. */
    private static BaseListAdapter openStrip(CutpasteActivity activity, int tab) throws Exception {
        // Tapping the tab shows the panel; the adapter is read from a different field for each
        // tab.
        activity.findViewById(tab).performClick();
        idle(100);
        waitFor("the strip", () -> {
            BaseListAdapter a = tab == R.id.kj ? panel(activity, StickerFragment.class).adapter
                    : panel(activity, TemplateFragment.class).templateAdapter;
            // An http path at a position above 0 means the server's items have arrived; position 0
            // is the add entry, whose item is null.
            return a != null && indexOf(a, p -> p.startsWith("http")) > 0;
        });
        return tab == R.id.kj ? panel(activity, StickerFragment.class).adapter : panel(activity, TemplateFragment.class).templateAdapter;
    }

    /** Position of the first strip item whose path matches. */
    private static int indexOf(BaseListAdapter adapter, Predicate<String> path) {
        // A null item, such as the add entry, fails both instanceof checks and is skipped; -1
        // means no item matched.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof BelribexPhoto && path.test(((BelribexPhoto) item).getPhotoPath())) {
                return i;
            }
            if (item instanceof BelribexMuban && path.test(((BelribexMuban) item).getPhotoPath())) {
                return i;
            }
        }
        return -1;
    }

    private static List<View> stickers(CutpasteActivity activity) {
        // Reads the editor fragment's private stickerChildren by reflection; the tests treat its
        // order as the order in which stickers were added, so index 1 is the newer one.
        return ReflectionHelpers.getField(activity.editorFragment, "stickerChildren");
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // Every event of one gesture must carry the same downTime so the view reads DOWN, MOVE and
        // UP as a single gesture; x and y are in the view's own coordinates.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch has finished with it.
        event.recycle();
    }

    // ---- tests ----

    @Test
    public void localStickerFromTheStripIsAddedToThePhoto() throws Exception {
        CutpasteActivity activity = openEditor();
        BaseListAdapter strip = openStrip(activity, R.id.kj);
        // The add entry opens the store; tapping it adds no sticker.
        assertNull("position 0 is the add entry", strip.getItem(0));
        // another screen came on top twice: the editor still hears each sticker once
        controller.pause().resume().pause().resume();
        // Paths starting with sticker/ are the local items that non-pro users may add; the
        // server's items start with http.
        int local = indexOf(strip, p -> p.startsWith("sticker/"));
        clickRow(activity.findViewById(R.id.hi), local);
        List<View> stickers = stickers(activity);
        // Exactly one view, so the repeated pause and resume did not make a single tap add the
        // sticker twice.
        assertEquals(1, stickers.size());
        StickerView sticker = (StickerView) stickers.get(0);
        assertEquals(activity.editorFragment.contentLayout, sticker.getParent());
        // The added view's imagePath lies under StickerUtils.sFile, not at the strip's sticker/
        // path.
        assertTrue(sticker.imagePath.startsWith(StickerUtils.sFile));
    }

    @Test
    public void localTemplatesAreAppliedAndTheOriginalPhotoClearsThem() throws Exception {
        CutpasteActivity activity = openEditor();
        CutpasteEditFragment editor = activity.editorFragment;
        BaseListAdapter strip = openStrip(activity, R.id.km);
        RecyclerView list = activity.findViewById(R.id.hj);
        int t01 = indexOf(strip, p -> p.startsWith("template/t01/"));
        clickRow(list, t01);
        // t01 adds two indexed stickers; templateId is "L-" plus the strip position, so t01 at
        // position 4 would give "L-4".
        waitFor("template t01", () -> editor.indexedStickers.size() == 2);
        assertEquals("L-" + t01, editor.templateId);
        assertNull("t01 has no mask", editor.svgView);
        int t02 = indexOf(strip, p -> p.startsWith("template/t02/"));
        clickRow(list, t02);
        // t02 brings a mask view and replaces t01's two stickers with its one.
        waitFor("template t02", () -> editor.svgView != null);
        assertEquals(1, editor.indexedStickers.size());
        assertEquals(editor.contentLayout, editor.svgView.getParent());
        // A positive width shows the mask was laid out inside contentLayout.
        assertTrue(editor.svgView.getWidth() > 0);
        clickRow(list, t02);
        assertNull("tapped again, it is taken off", editor.svgView);
        // The tab is opened again before t01 is tapped once more.
        openStrip(activity, R.id.km);
        clickRow(list, t01);
        waitFor("template t01 again", () -> editor.indexedStickers.size() == 2);
        // Position 1 is the original-photo entry: it removes the template's stickers and mask and
        // resets templateId to the empty string.
        clickRow(list, 1);
        assertTrue(editor.indexedStickers.isEmpty());
        assertNull(editor.svgView);
        assertEquals("", editor.templateId);
    }

    @Test
    public void stickerIsSelectedMovedScaledRotatedFlippedFadedDuplicatedAndDeleted() throws Exception {
        CutpasteActivity activity = openEditor();
        CutpasteEditFragment editor = activity.editorFragment;
        BaseListAdapter strip = openStrip(activity, R.id.kj);
        clickRow(activity.findViewById(R.id.hi), indexOf(strip, p -> p.startsWith("sticker/")));
        idle(100);
        StickerView sticker = (StickerView) stickers(activity).get(0);
        View deleteIcon = ReflectionHelpers.getField(editor, "deleteIcon");
        View flipIcon = ReflectionHelpers.getField(editor, "flipIcon");
        // select and move
        float cx = sticker.getWidth() / 2f;
        float cy = sticker.getHeight() / 2f;
        float startX = sticker.centerPoint.x;
        float startY = sticker.centerPoint.y;
        long down = SystemClock.uptimeMillis();
        touch(sticker, MotionEvent.ACTION_DOWN, cx, cy, down);
        assertEquals(sticker, editor.selectedSticker);
        assertTrue("its delete and flip icons show", deleteIcon.isShown() && flipIcon.isShown());
        touch(sticker, MotionEvent.ACTION_MOVE, cx + 30, cy + 20, down);
        touch(sticker, MotionEvent.ACTION_UP, cx + 30, cy + 20, down);
        // The centre point follows the 30, 20 drag to within 1 px.
        assertEquals(startX + 30, sticker.centerPoint.x, 1f);
        assertEquals(startY + 20, sticker.centerPoint.y, 1f);
        // scale and rotate by the corner control
        int width = sticker.getRealViewWidth();
        // The corner control's centre, in the sticker's coordinates; dragging it by (60, -10)
        // enlarges the sticker and gives a negative angle.
        float sx = sticker.sideControl.getLeft() + sticker.sideControl.getWidth() / 2f;
        float sy = sticker.sideControl.getTop() + sticker.sideControl.getHeight() / 2f;
        down = SystemClock.uptimeMillis();
        touch(sticker, MotionEvent.ACTION_DOWN, sx, sy, down);
        touch(sticker, MotionEvent.ACTION_MOVE, sx + 60, sy - 10, down);
        touch(sticker, MotionEvent.ACTION_UP, sx + 60, sy - 10, down);
        assertTrue("scaled up", sticker.getRealViewWidth() > width);
        assertTrue("rotated", sticker.angle < 0);
        // The inner view's rotation mirrors the stored angle.
        assertEquals(sticker.angle, sticker.view.getRotation(), 0.01f);
        // flip
        flipIcon.performClick();
        idle(10);
        assertTrue(sticker.mirrored);
        // A flip is shown as scaleX -1 on the inner view.
        assertEquals(-1f, sticker.view.getScaleX(), 0f);
        // long press opens the opacity panel
        cx = sticker.getWidth() / 2f;
        cy = sticker.getHeight() / 2f;
        down = SystemClock.uptimeMillis();
        touch(sticker, MotionEvent.ACTION_DOWN, cx, cy, down);
        // Idling 1 s with the finger still down goes past the long-press timeout, so the pending
        // long press fires before UP.
        idle(1000);
        assertEquals(View.VISIBLE, editor.opacityPanel.getVisibility());
        touch(sticker, MotionEvent.ACTION_UP, cx, cy, down);
        SeekBar opacity = activity.findViewById(R.id.ah);
        // Progress maps to alpha as progress / 100, so 40 gives 0.4, and 3 is raised to the 0.1
        // floor.
        opacity.setProgress(40);
        assertEquals(0.4f, sticker.view.getAlpha(), 0.001f);
        opacity.setProgress(3);
        assertEquals("never below 10 %", 0.1f, sticker.view.getAlpha(), 0.001f);
        // double tap duplicates
        idle(500);
        down = SystemClock.uptimeMillis();
        touch(sticker, MotionEvent.ACTION_DOWN, cx, cy, down);
        touch(sticker, MotionEvent.ACTION_UP, cx, cy, down);
        idle(100);
        down = SystemClock.uptimeMillis();
        touch(sticker, MotionEvent.ACTION_DOWN, cx, cy, down);
        touch(sticker, MotionEvent.ACTION_UP, cx, cy, down);
        idle(100);
        List<View> all = stickers(activity);
        assertEquals(2, all.size());
        View copy = all.get(1);
        // The copy keeps the original's stickerId.
        assertEquals(sticker.stickerId, ((StickerView) copy).stickerId);
        // delete the selected one
        assertEquals(sticker, editor.selectedSticker);
        deleteIcon.performClick();
        idle(10);
        assertEquals(1, stickers(activity).size());
        assertEquals(copy, stickers(activity).get(0));
        assertNull(sticker.getParent());
    }

    @Test
    public void stickerStoreForAProUserDownloadsAddsAndKeepsHistory() throws Exception {
        pro();
        CutpasteActivity activity = openEditor();
        openStrip(activity, R.id.kj);
        RecyclerView strip = activity.findViewById(R.id.hi);
        // Position 0 of the strip opens the store panel.
        clickRow(strip, 0);
        StickerPickerFragment store = panel(activity, StickerPickerFragment.class);
        assertTrue(shown(store));
        RecyclerView categories = store.getView().findViewById(R.id.ib);
        RecyclerView grid = store.getView().findViewById(R.id.ic);
        // Three categories for a pro user (history first, then the server's two) and the first
        // category's three stickers in the grid.
        waitFor("categories and stickers", () -> store.categoryAdapter.getItemCount() == 3
                && grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        assertEquals("resourceHistory", ((StickerConfig.ListBean) store.categoryAdapter.getItem(0)).getLscId());
        assertEquals("1", ((StickerConfig.ListBean) store.categoryAdapter.getItem(1)).getLscId());
        StickerInfo.Sticker first = (StickerInfo.Sticker) ((BaseListAdapter) grid.getAdapter()).getItem(0);
        clickRow(grid, 0);
        waitFor("the downloaded sticker", () -> stickers(activity).size() == 1);
        assertFalse("the store closes", shown(store));
        assertEquals(first.getId(), ((StickerView) stickers(activity).get(0)).stickerId);
        // The download is saved at the path buildStickerPath derives from the image URL and file
        // type.
        assertTrue(new File(StickerUtils.buildStickerPath(first.getImage(), first.getFileType())).length() > 0);
        // The helper is loaded again before contains is checked.
        StickerDbHelper.load(app);
        assertTrue("kept in t_sticker", StickerDbHelper.contains(first.getId()));
        // the history category: the server is asked again and the sticker is added once more
        clickRow(strip, 0);
        assertTrue(shown(store));
        // Category 0 is history, which now holds the one downloaded sticker.
        clickRow(categories, 0);
        assertEquals(1, grid.getAdapter().getItemCount());
        clickRow(grid, 0);
        waitFor("the history sticker", () -> stickers(activity).size() == 2);
        assertEquals(first.getId(), ((StickerView) stickers(activity).get(1)).stickerId);
    }

    @Test
    public void templateStoreForAProUserShowsTheAuthorCardThenDownloadsAndAppliesTheZip() throws Exception {
        pro();
        CutpasteActivity activity = openEditor();
        CutpasteEditFragment editor = activity.editorFragment;
        openStrip(activity, R.id.km);
        RecyclerView strip = activity.findViewById(R.id.hj);
        clickRow(strip, 0);
        StickerTemplateFragment store = panel(activity, StickerTemplateFragment.class);
        assertTrue(shown(store));
        RecyclerView grid = store.getView().findViewById(R.id.ic);
        // Three tabs and the first category's two templates; selectedTab 1 is the first server
        // category, not history.
        waitFor("tabs and templates", () -> store.tabAdapter.getItemCount() == 3 && store.templateAdapter.getItemCount() == 2);
        assertEquals(1, store.selectedTab);
        TemplateInfo.Template template = (TemplateInfo.Template) store.templateAdapter.getItem(0);
        // the author card: its close button applies nothing, the nickname opens the author's page
        clickRow(grid, 0);
        UserCardDialog card = (UserCardDialog) ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());
        // The nickname view, R.id.g6, starts WebActivity; R.id.bd closes the card.
        card.findViewById(R.id.g6).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        card.findViewById(R.id.bd).performClick();
        idle(500);
        assertFalse(card.isShowing());
        // bgFrame is private; a template with a background adds one child to it.
        FrameLayout bgFrame = ReflectionHelpers.getField(editor, "bgFrame");
        assertTrue("nothing applied", editor.indexedStickers.isEmpty() && bgFrame.getChildCount() == 0);
        // "use" downloads, unzips and applies it
        clickRow(grid, 0);
        card = (UserCardDialog) ShadowDialog.getLatestDialog();
        card.findViewById(R.id.az).performClick();
        // R.id.az on a new card downloads, unzips and applies the template; waiting on both the id
        // and the stickers covers the whole sequence.
        waitFor("the downloaded template", () -> template.getId().equals(editor.templateId) && !editor.indexedStickers.isEmpty());
        assertFalse("the store closes", shown(store));
        assertEquals("its background", 1, bgFrame.getChildCount());
        // The unzip folder is the zip path with ".zip" removed, e.g. .../x.zip becomes .../x, and
        // it holds meta.json.
        File dir = new File(StickerUtils.buildZipPath(template.getZipurl()).replace(".zip", ""));
        assertTrue(new File(dir, "meta.json").isFile());
        // it is in the history tab now
        clickRow(strip, 0);
        clickRow(store.getView().findViewById(R.id.ib), 0);
        assertEquals(1, store.templateAdapter.getItemCount());
        assertEquals(template.getId(), ((TemplateInfo.Template) store.templateAdapter.getItem(0)).getId());
        // a server template in the strip is checked with the server, applied, and stays selected there
        activity.onBackPressed();
        idle(100);
        TemplateAdapter templateStrip = panel(activity, TemplateFragment.class).templateAdapter;
        // Picks a server template in the strip other than the one just applied, so it is not the
        // same folder.
        int remote = indexOf(templateStrip, p -> p.startsWith("http") && !p.contains("/" + template.getId() + "/"));
        BelribexMuban muban = (BelribexMuban) templateStrip.getItem(remote);
        clickRow(strip, remote);
        assertFalse(muban.getId().equals(template.getId()));
        String dir2 = StickerUtils.buildZipPath(muban.getZipPath()).replace(".zip", "");
        // lastDir is the folder of the last template applied, derived from the strip item's zip
        // path.
        waitFor("the strip's template", () -> dir2.equals(ReflectionHelpers.getField(editor, "lastDir")));
        assertEquals(muban.getId(), editor.templateId);
        // The strip marks the applied template as selected.
        assertEquals(remote, templateStrip.selectedPosition);
    }

    @Test
    public void usersWhoAreNotProAreSentToPaymentFromTheStripsAndStores() throws Exception {
        CutpasteActivity activity = openEditor();
        // sticker strip, server sticker
        BaseListAdapter stickerStrip = openStrip(activity, R.id.kj);
        RecyclerView strip = activity.findViewById(R.id.hi);
        // A server sticker in the strip sends a non-pro user to payment.
        clickRow(strip, indexOf(stickerStrip, p -> p.startsWith("http")));
        assertPayment(activity);
        // sticker store: no history category, a tap opens payment
        clickRow(strip, 0);
        StickerPickerFragment stickerStore = panel(activity, StickerPickerFragment.class);
        RecyclerView grid = stickerStore.getView().findViewById(R.id.ic);
        waitFor("stickers", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // Without pro, the store has no history category, only the server's two.
        assertEquals(2, stickerStore.categoryAdapter.getItemCount());
        clickRow(grid, 0);
        assertPayment(activity);
        activity.onBackPressed();
        idle(100);
        // template strip, server template
        BaseListAdapter templateStrip = openStrip(activity, R.id.km);
        RecyclerView tstrip = activity.findViewById(R.id.hj);
        clickRow(tstrip, indexOf(templateStrip, p -> p.startsWith("http")));
        assertPayment(activity);
        // template store
        clickRow(tstrip, 0);
        StickerTemplateFragment templateStore = panel(activity, StickerTemplateFragment.class);
        waitFor("templates", () -> templateStore.templateAdapter.getItemCount() > 0);
        // The template store likewise shows only the two server tabs.
        assertEquals(2, templateStore.tabAdapter.getItemCount());
        clickRow(templateStore.getView().findViewById(R.id.ic), 0);
        assertPayment(activity);
        // The idle lets any queued work finish, so the checks below would see a sticker added
        // late.
        idle(1000);
        assertTrue("nothing added", stickers(activity).isEmpty());
        assertTrue(activity.editorFragment.indexedStickers.isEmpty());
    }

    @Test
    public void aRefusedThenMadePaymentLeavesOneHistoryTabInEachStore() throws Exception {
        CutpasteActivity activity = openEditor();
        openStrip(activity, R.id.kj);
        clickRow(activity.findViewById(R.id.hi), 0);
        StickerPickerFragment stickerStore = panel(activity, StickerPickerFragment.class);
        // Two categories: no history yet for a non-pro user.
        waitFor("sticker categories", () -> stickerStore.categoryAdapter.getItemCount() == 2);
        activity.onBackPressed();
        idle(100);
        openStrip(activity, R.id.km);
        RecyclerView strip = activity.findViewById(R.id.hj);
        clickRow(strip, 0);
        StickerTemplateFragment templateStore = panel(activity, StickerTemplateFragment.class);
        waitFor("template tabs", () -> templateStore.tabAdapter.getItemCount() == 2 && templateStore.templateAdapter.getItemCount() > 0);
        // refused: the editor listens for a later payment
        clickRow(templateStore.getView().findViewById(R.id.ic), 0);
        // The payment screen is started for a result; RESULT_CANCELED is fed back to the editor
        // without running it.
        ShadowActivity.IntentForResult refused = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(refused.intent, Activity.RESULT_CANCELED, null);
        // made, on the payment screen the editor asked for
        clickRow(templateStore.getView().findViewById(R.id.ic), 0);
        ShadowActivity.IntentForResult made = shadowOf(activity).getNextStartedActivityForResult();
        // The second payment screen is built from the intent the editor sent, and
        // setCallingActivity lets its result be passed back.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, made.intent).setup().get();
        shadowOf(payment).setCallingActivity(activity.getComponentName());
        // The price "12.00" showing in R.id.lm is taken as the pro edition having loaded.
        waitFor("the pro edition", () -> "12.00".equals(((TextView) payment.findViewById(R.id.lm)).getText().toString()));
        payment.findViewById(R.id.lk).performClick();
        idle(1000);
        // setAnswerPaid makes the payment call answer as paid until the finally block resets it,
        // so no later test inherits it.
        IWXAPI.setAnswerPaid(true);
        try {
            payment.findViewById(R.id.ex).performClick();
            waitFor("the paid result", payment::isFinishing);
        } finally {
            IWXAPI.setAnswerPaid(false);
        }
        // The payment screen's result code goes to the editor, which then adds the history tab to
        // both stores.
        shadowOf(activity).receiveResult(made.intent, shadowOf(payment).getResultCode(), null);
        idle(1000);
        assertEquals("history, then the two categories", 3, stickerStore.categoryAdapter.getItemCount());
        assertEquals(3, templateStore.tabAdapter.getItemCount());
    }

    private static void assertPayment(CutpasteActivity activity) {
        Intent intent;
        do {
            // Started intents without a component are skipped; the first with one, or null when
            // none is left, is checked.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        assertNotNull("payment opened", intent);
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void aFourthAnimatedStickerIsRefused() throws Exception {
        pro();
        CutpasteActivity activity = openEditor();
        BaseListAdapter stickerStrip = openStrip(activity, R.id.kj);
        RecyclerView strip = activity.findViewById(R.id.hi);
        // The .gif item adds an animated sticker.
        int gif = indexOf(stickerStrip, p -> p.endsWith(".gif"));
        for (int n = 1; n <= 3; n++) {
            clickRow(strip, gif);
            // n is copied to an effectively final local for the lambda.
            int count = n;
            waitFor("animated sticker " + n, () -> stickers(activity).size() == count);
            assertTrue(stickers(activity).get(n - 1) instanceof AnimatedStickerView);
        }
        clickRow(strip, gif);
        idle(500);
        assertEquals(3, stickers(activity).size());
        // The fourth is refused with a toast and the count stays at 3.
        assertEquals("T^T贴纸过多！请删减后重试", ShadowToast.getTextOfLatestToast());
        // choosing the original photo in the template strip keeps the user's stickers, and the limit
        openStrip(activity, R.id.km);
        // Position 1 of the template strip is the original photo; it leaves the user's stickers in
        // place, so the limit still applies.
        clickRow(activity.findViewById(R.id.hj), 1);
        openStrip(activity, R.id.kj);
        // Cleared so the check below sees a toast raised by this tap, not the earlier one.
        ShadowToast.reset();
        clickRow(strip, gif);
        idle(500);
        assertEquals(3, stickers(activity).size());
        assertEquals("T^T贴纸过多！请删减后重试", ShadowToast.getTextOfLatestToast());
        // its animation still follows the sticker's flip, and deleting one makes room again
        AnimatedStickerView animated = (AnimatedStickerView) stickers(activity).get(2);
        long down = SystemClock.uptimeMillis();
        // Touching the inner sticker view selects the animated sticker so the editor's icons act
        // on it.
        touch(animated.sticker, MotionEvent.ACTION_DOWN, animated.sticker.getWidth() / 2f, animated.sticker.getHeight() / 2f, down);
        touch(animated.sticker, MotionEvent.ACTION_UP, animated.sticker.getWidth() / 2f, animated.sticker.getHeight() / 2f, down);
        ((View) ReflectionHelpers.getField(activity.editorFragment, "flipIcon")).performClick();
        idle(10);
        // The flip shows on the animated content as a rotationY of 180.
        assertEquals(180f, animated.contentView.getRotationY(), 0f);
        ((View) ReflectionHelpers.getField(activity.editorFragment, "deleteIcon")).performClick();
        idle(10);
        assertEquals(2, stickers(activity).size());
        assertFalse(stickers(activity).contains(animated));
        // With one deleted, the same item is accepted again.
        clickRow(strip, gif);
        idle(100);
        assertEquals(3, stickers(activity).size());
    }

    @Test
    public void historyItemsTheServerWithdrewAreDroppedWithANotice() throws Exception {
        pro();
        StickerDbHelper.load(app);
        // A history sticker with id 999 whose image URL is a none.png path on ServerStandIn.
        ContentValues row = new ContentValues();
        row.put("s_id", "999");
        row.put("s_image", "http://127.0.0.1:" + ServerStandIn.PORT + "/files/none.png");
        row.put("s_date", 1L);
        StickerDbHelper.db.insert("t_sticker", null, row);
        TemplateInfo.Template gone = new TemplateInfo.Template();
        gone.setId("9999");
        gone.setZipurl("http://127.0.0.1:" + ServerStandIn.PORT + "/zip/none.zip");
        // Likewise a history template with id 9999 whose zip URL is a none.zip path on the same
        // server.
        StickerDbHelper.saveTemplate(gone);
        // The notice is looked up from resources so the check does not depend on the locale's
        // text.
        String withdrawn = app.getString(R.string.ef);
        CutpasteActivity activity = openEditor();
        // sticker history
        openStrip(activity, R.id.kj);
        clickRow(activity.findViewById(R.id.hi), 0);
        StickerPickerFragment stickerStore = panel(activity, StickerPickerFragment.class);
        // Three categories: history, then the server's two.
        waitFor("categories", () -> stickerStore.categoryAdapter.getItemCount() == 3);
        clickRow(stickerStore.getView().findViewById(R.id.ib), 0);
        RecyclerView grid = stickerStore.getView().findViewById(R.id.ic);
        assertEquals(1, grid.getAdapter().getItemCount());
        clickRow(grid, 0);
        waitFor("the sticker notice", () -> ShadowToast.showedToast(withdrawn));
        // After the notice the withdrawn item leaves the grid and the t_sticker table.
        assertEquals(0, grid.getAdapter().getItemCount());
        StickerDbHelper.load(app);
        assertFalse(StickerDbHelper.contains("999"));
        // template history
        ShadowToast.reset();
        openStrip(activity, R.id.km);
        clickRow(activity.findViewById(R.id.hj), 0);
        StickerTemplateFragment templateStore = panel(activity, StickerTemplateFragment.class);
        waitFor("tabs", () -> templateStore.tabAdapter.getItemCount() == 3);
        // history is tapped before the first category's list, asked for when the tabs arrive, is back
        clickRow(templateStore.getView().findViewById(R.id.ib), 0);
        // templateCache gets its first entry when the first category's list arrives, after history
        // was already chosen.
        waitFor("the first category", () -> templateStore.templateCache.size() == 1);
        // The arriving list does not replace the history list on screen.
        assertEquals("the history list stays", 1, templateStore.templateAdapter.getItemCount());
        clickRow(templateStore.getView().findViewById(R.id.ic), 0);
        waitFor("the template notice", () -> ShadowToast.showedToast(withdrawn));
        // The withdrawn template leaves the history list, and nothing is applied.
        assertEquals(0, templateStore.templateAdapter.getItemCount());
        assertTrue("nothing added", stickers(activity).isEmpty() && activity.editorFragment.indexedStickers.isEmpty());
    }

    @Test
    public void stickerStoreMindsNoAnswerAfterItsScreenLeftAndAsksAgainForACategoryThatFailed() throws Exception {
        // the screen is left before the store's categories are back
        CutpasteActivity left = openEditor();
        openStrip(left, R.id.kj);
        ((RecyclerView) left.findViewById(R.id.hi)).findViewHolderForAdapterPosition(0).itemView.performClick();
        left.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(panel(left, StickerPickerFragment.class));
        controller.pause().stop().destroy();
        // Replies for the destroyed screen are let through before the second editor opens and is
        // checked.
        EditorTest.replies();

        CutpasteActivity activity = openEditor();
        openStrip(activity, R.id.kj);
        clickRow(activity.findViewById(R.id.hi), 0);
        StickerPickerFragment store = panel(activity, StickerPickerFragment.class);
        RecyclerView categories = store.getView().findViewById(R.id.ib);
        RecyclerView grid = store.getView().findViewById(R.id.ic);
        waitFor("the first category", () -> store.categoryAdapter.getItemCount() == 2
                && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        String server = ApiConfig.baseUrl;
        try {
            // Nothing listens on port 1 of the loopback address, so only the second category's
            // request fails; baseUrl is restored in the finally block for later tests.
            ApiConfig.baseUrl = "http://127.0.0.1:1/"; // the network fails for the second category
            clickRow(categories, 1);
            EditorTest.replies();
        } finally {
            ApiConfig.baseUrl = server;
        }
        // The failed category leaves the grid empty.
        assertEquals(0, grid.getAdapter().getItemCount());
        clickRow(categories, 0);
        // Choosing the failed category again after switching away sends a new request instead of
        // keeping the failure.
        clickRow(categories, 1);
        waitFor("the second category, asked again", () -> grid.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aTemplateZipWithAFolderButNoFolderEntryUnzipsWhole() throws Exception {
        // The zip has only the entry fonts/a.ttf and no separate fonts/ folder entry.
        File zip = new File(app.getCacheDir(), "folders.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("fonts/a.ttf"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        String dir = StickerUtils.unzipTemplate(zip.getPath());
        // unzipTemplate must create the fonts folder itself for the 3 bytes to be written.
        assertEquals(3, new File(dir, "fonts/a.ttf").length());
    }

    @Test
    public void withoutANetworkTheStoresDoNotOpen() throws Exception {
        CutpasteActivity activity = openEditor();
        openStrip(activity, R.id.kj);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the stores are refused before any request is made.
        shadowOf(manager).setActiveNetworkInfo(null);
        clickRow(activity.findViewById(R.id.hi), 0);
        // The R.string.d2 toast shows, and no store panel is added.
        assertEquals(app.getString(R.string.d2), ShadowToast.getTextOfLatestToast());
        assertNull(panel(activity, StickerPickerFragment.class));
        ShadowToast.reset();
        activity.findViewById(R.id.km).performClick();
        idle(100);
        // Waits for any strip item rather than the server's items, which openStrip would require.
        waitFor("the template strip", () -> panel(activity, TemplateFragment.class).templateAdapter.getItemCount() > 0);
        clickRow(activity.findViewById(R.id.hj), 0);
        assertEquals(app.getString(R.string.d2), ShadowToast.getTextOfLatestToast());
        assertNull(panel(activity, StickerTemplateFragment.class));
    }
}
