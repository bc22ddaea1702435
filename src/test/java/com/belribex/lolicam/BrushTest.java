/*
 * Exercises the photo editor's brush panel end to end under Robolectric with native graphics, so
 * drawn pixels can be read back from the view. Each test opens the editor through openBrushTab on
 * a freshly written grey JPEG, drives the panel by clicking views by id, and feeds synthetic
 * strokes into the ScrawlView through stroke and touch. Results are checked through the view's
 * stroke count, the undo/redo icons' enabled states, and alpha sampled from ViewCapture snapshots
 * by inkAt and inkRows. The main looper only advances when idle is called, so the helpers idle
 * after each action before anything is asserted.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.brush.ScrawlView;
import com.cameras.faceycam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import static com.belribex.lolicam.AlbumTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's brush tab: brush list, strokes, sizes, undo/redo, clear, cancel/done, locked brushes, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushTest {
    /**
     * Set fresh in setUp for each test and shared by the helpers that need a Context or the cache
     * directory.
     */
    private Application app;

    /**
     * Runs once for the class, before any test opens the editor.
     */
    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.ensureRunning();
    }

    /**
     * Each test starts from the state TestState.freshProState sets up, so strokes, purchases and
     * picked brushes do not carry over between tests.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestState.freshProState(app);
    }

    /**
     * Undoes what the test changed through ConfigChecker, such as the payment recorded in the
     * locked-brush test.
     */
    @After
    public void tearDown() {
        ConfigChecker.reset(app);
    }

    // ---- helpers ----

    private static void idle(long ms) {
        // Robolectric's main looper is paused, so posted tasks and animations run only when time
        // is advanced here; ms is how far the clock moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the editor on a grey photo with the intent the app builds, then opens the brush tab. */
    private CutpasteActivity openBrushTab() throws Exception {
        // A 300 by 400 solid grey picture gives the editor a plain background, so pink from the
        // pen stands out clearly in the saved file.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.GRAY);
        File file = new File(app.getCacheDir(), "brush.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A bare Activity acts as the caller so that startWithPhoto builds the real intent, which
        // is then taken from the caller's queue and used to build the editor.
        Activity caller = Robolectric.setupActivity(Activity.class);
        CutpasteActivity.startWithPhoto(caller, file.getPath());
        CutpasteActivity activity = Robolectric.buildActivity(CutpasteActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // The photo loads asynchronously; waitFor blocks until the editor has its background
        // bitmap, and the brush tab is only opened after that.
        waitFor("the photo", () -> activity.editorFragment.bgBitmap != null);
        idle(300);
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        return activity;
    }

    /**
     * The drawing surface that every stroke is sent to and every snapshot is taken from.
     */
    private static ScrawlView scrawl(CutpasteActivity activity) {
        return activity.editorFragment.scrawlFragment.scrawlView;
    }

    private static void click(CutpasteActivity activity, int id) {
        activity.brushFragment.getView().findViewById(id).performClick();
        idle(100);
    }

    /**
     * Scrolling first makes the RecyclerView lay out the row so it has a view holder; without it,
     * rows beyond the first screen could come back null.
     */
    private static void clickBrush(CutpasteActivity activity, int position) {
        RecyclerView list = activity.brushFragment.getView().findViewById(R.id.id);
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Fails with the row's position rather than a null pointer when the row was never bound.
        assertNotNull("brush row " + position, holder);
        holder.itemView.performClick();
        idle(100);
    }

    /** A horizontal stroke across the view at height y, from x0 to x1. */
    private static void stroke(View view, float x0, float x1, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y);
        // The stroke is one down, four moves and one up; from 20 to 280 the moves land at x 85,
        // 150, 215 and 280.
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y);
        idle(50);
    }

    /**
     * Each event uses the current uptime as both down and event time with no meta state, and it is
     * recycled after dispatch so the pool is not drained.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static View panel(CutpasteActivity activity, int id) {
        return activity.brushFragment.getView().findViewById(id);
    }

    /**
     * The panel counts as shown only while its fragment is both attached and not hidden; done and
     * cancel hide or remove it.
     */
    private static boolean panelShown(CutpasteActivity activity) {
        return activity.brushFragment.isAdded() && !activity.brushFragment.isHidden();
    }

    /** Undo and redo icon states, as "undo/redo" with 1 for enabled. */
    private static String icons(CutpasteActivity activity) {
        // For example, after one stroke with nothing undone this gives "1/0".
        return (panel(activity, R.id.f0).isEnabled() ? "1" : "0") + "/" + (panel(activity, R.id.ez).isEnabled() ? "1" : "0");
    }

    /** Rows of the view's current picture, as the save captures it, that hold drawn pixels in column x. */
    private static int inkRows(ScrawlView view, int x, int fromY, int toY) {
        // Only pixels with alpha above 128 count as ink, so faint anti-aliased edges at the
        // stroke's border are left out.
        Bitmap shot = ViewCapture.capture(view, 0);
        int rows = 0;
        for (int y = fromY; y < toY; y++) {
            if (Color.alpha(shot.getPixel(x, y)) > 128) {
                rows++;
            }
        }
        return rows;
    }

    /** Whether anything is drawn in the band of rows around y. */
    private static boolean inkAt(ScrawlView view, int y) {
        // Scans every column over the seven rows from y - 3 to y + 3 and stops at the first inked
        // pixel.
        Bitmap shot = ViewCapture.capture(view, 0);
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int dy = -3; dy <= 3; dy++) {
                if (Color.alpha(shot.getPixel(x, y + dy)) > 128) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- job ----

    @Test
    public void pickedBrushDrawsAndTheSaveKeepsTheStroke() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        RecyclerView list = (RecyclerView) panel(activity, R.id.id);
        assertTrue(panelShown(activity));
        // The list must show exactly five rows; rows 3 and 4 are the locked ones used later.
        assertEquals("the five brushes of the scrawl asset", 5, list.getAdapter().getItemCount());

        clickBrush(activity, 0);
        assertEquals("pen", view.brushName);
        stroke(view, 20, 280, 100);
        Bitmap shot = ViewCapture.capture(view, 0);
        // The pen draws 0xffff4d6d under the stroke's middle, and 50 rows below it stays fully
        // transparent (0).
        assertEquals("the pen's colour under the stroke", 0xffff4d6d, shot.getPixel(150, 100));
        assertEquals(0, shot.getPixel(150, 150));
        assertEquals("1/0", icons(activity));

        // Done must close the panel before the save control is clicked, so the save includes the
        // committed stroke.
        click(activity, R.id.bv);
        assertFalse("done closes the panel", panelShown(activity));
        activity.findViewById(R.id.dw).performClick();
        idle(500);
        waitFor("the saved picture", () -> activity.photoPreviewFragment != null && activity.photoPreviewFragment.filePath != null);
        Bitmap saved = BitmapFactory.decodeFile(activity.photoPreviewFragment.filePath);
        int pink = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int c = saved.getPixel(x, y);
                // The pen colour has red 255, green 77 and blue 109, inside these bounds; the grey
                // background fails the red test, so only stroke pixels are counted.
                if (Color.red(c) > 200 && Color.green(c) < 130 && Color.blue(c) < 160) {
                    pink++;
                }
            }
        }
        // More pink pixels than one row's width means a visible stroke survived into the file, not
        // just a few stray pixels.
        assertTrue("the saved picture holds the stroke", pink > saved.getWidth());
    }

    // ---- rules ----

    @Test
    public void undoAndRedoStepThroughStrokesAndTheirIconsFollow() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        assertEquals("nothing to undo or redo yet", "0/0", icons(activity));
        stroke(view, 20, 280, 60);
        stroke(view, 20, 280, 160);
        assertEquals("1/0", icons(activity));

        // Two strokes, at 60 and 160, are undone in reverse order, and a third undo with nothing
        // left must be a no-op.
        click(activity, R.id.bq);
        assertEquals(1, view.getDrawPensSize());
        assertTrue(inkAt(view, 60));
        assertFalse("the last stroke is undone first", inkAt(view, 160));
        assertEquals("1/1", icons(activity));
        click(activity, R.id.bq);
        assertFalse(inkAt(view, 60));
        assertEquals("0/1", icons(activity));
        click(activity, R.id.bq);
        assertEquals("an undo with nothing left changes nothing", "0/1", icons(activity));

        click(activity, R.id.bp);
        assertEquals(1, view.getDrawPensSize());
        assertTrue("redo brings back the first stroke", inkAt(view, 60));
        assertFalse(inkAt(view, 160));
        assertEquals("1/1", icons(activity));
        // A new stroke after an undo clears the redo history, so the redo at 281 leaves the
        // strokes at 60 and 220 and never brings back 160.
        stroke(view, 20, 280, 220);
        assertEquals("a new stroke drops what could be redone", "1/0", icons(activity));
        click(activity, R.id.bp);
        assertEquals(2, view.getDrawPensSize());
        assertFalse(inkAt(view, 160));
    }

    @Test
    public void theFourSizesDrawEverWiderStrokes() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        // Sizes run from the smallest button to the largest, and each click must select only its
        // own matching icon.
        assertTrue("the panel opens on the second size", panel(activity, R.id.f3).isSelected());
        clickBrush(activity, 0);
        int[] buttons = {R.id.bu, R.id.bt, R.id.bs, R.id.br};
        int[] icons = {R.id.f4, R.id.f3, R.id.f2, R.id.f1};
        int[] widths = new int[4];
        for (int i = 0; i < 4; i++) {
            click(activity, buttons[i]);
            for (int j = 0; j < 4; j++) {
                assertEquals("size icon " + j + " after size " + i, i == j, panel(activity, icons[j]).isSelected());
            }
            stroke(view, 20, 280, 40 + 60 * i);
            // Strokes sit 60 rows apart and each is measured in a 50-row band centred on it, so
            // neighbouring strokes never fall into each other's band.
            widths[i] = inkRows(view, 150, 40 + 60 * i - 25, 40 + 60 * i + 25);
        }
        // The pen is 8 px wide at scale 1; its scales are 0.5, 1, 1.6 and 2.4.
        int[] expected = {4, 8, 12, 19};
        // 8 times 0.5, 1, 1.6 and 2.4 gives 4, 8, 12.8 and 19.2 px; with a tolerance of 1.5 rows,
        // the measured widths may round either way.
        for (int i = 0; i < 4; i++) {
            assertEquals("stroke width at size " + (i + 1), expected[i], widths[i], 1.5);
        }
    }

    @Test
    public void clearAsksFirstThenClearsStrokesAndBothIcons() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        stroke(view, 20, 280, 60);
        stroke(view, 20, 280, 160);
        // One undo first leaves both icons enabled, so the test can show that clearing turns off
        // redo as well as undo.
        click(activity, R.id.bq);
        assertEquals("1/1", icons(activity));

        click(activity, R.id.bo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        // This button must dismiss the dialog without touching the strokes.
        dialog.findViewById(R.id.ls).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("the other button keeps the strokes", 1, view.getDrawPensSize());
        assertTrue(inkAt(view, 60));

        click(activity, R.id.bo);
        assertSame("the dialog is built once", dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.mb).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals(0, view.getDrawPensSize());
        assertFalse(inkAt(view, 60));
        assertEquals("nothing is left to undo or redo", "0/0", icons(activity));
        // After a clear there is nothing to redo, so the stroke count stays 0.
        click(activity, R.id.bp);
        assertEquals(0, view.getDrawPensSize());
    }

    @Test
    public void cancelDropsTheSessionsStrokesAndDoneKeepsThem() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        // Row 2 is the brush whose key, "dash", must be recorded in usedItemKeys once done is
        // clicked.
        clickBrush(activity, 2);
        stroke(view, 20, 280, 60);
        click(activity, R.id.bv);
        assertFalse(panelShown(activity));
        assertFalse("drawing ends with done", view.scrawlEnabled);
        assertEquals(Collections.singletonList("dash"), activity.usedItemKeys);
        // With the panel closed the view ignores touches, so this stroke must not add to the
        // count.
        stroke(view, 20, 280, 120);
        assertEquals("a touch after done draws nothing", 1, view.getDrawPensSize());

        activity.findViewById(R.id.kg).performClick();
        idle(300);
        assertTrue(panelShown(activity));
        assertTrue(view.scrawlEnabled);
        stroke(view, 20, 280, 160);
        click(activity, R.id.bn);
        assertFalse(panelShown(activity));
        assertFalse(view.scrawlEnabled);
        // Cancel rolls back only to the last done, so the committed stroke at 60 survives while
        // the one at 160 is dropped.
        assertEquals("cancel drops only the strokes since done", 1, view.getDrawPensSize());
        assertFalse(inkAt(view, 160));

        activity.findViewById(R.id.kg).performClick();
        idle(300);
        stroke(view, 20, 280, 220);
        activity.onBackPressed();
        idle(300);
        assertFalse(panelShown(activity));
        assertEquals("the back key cancels too", 1, view.getDrawPensSize());
        assertFalse(inkAt(view, 220));
        assertTrue(inkAt(view, 60));

        // Undoing the only committed stroke and then clicking done commits an empty picture, which
        // becomes the new point cancel rolls back to.
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        click(activity, R.id.bq);
        click(activity, R.id.bv);
        assertEquals("done after undoing every stroke keeps none", 0, view.getDrawPensSize());
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        stroke(view, 20, 280, 160);
        click(activity, R.id.bn);
        assertEquals("so a later cancel drops the new stroke", 0, view.getDrawPensSize());
    }

    @Test
    public void lockedBrushOpensPaymentUntilThePaymentIsRecorded() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        RecyclerView list = (RecyclerView) panel(activity, R.id.id);
        // Row 0 is free, so its lock mark is hidden.
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ev).getVisibility());
        clickBrush(activity, 3);
        // getNextStartedActivity removes the intent it returns, so the check at 401 only sees
        // activities started after this point.
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a locked brush opens payment", payment);
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertNull("the locked brush is not picked", view.brushName);

        // After the payment is recorded, locked rows pick their brush directly, and the lock marks
        // must disappear from the list.
        ConfigChecker.recordPayment(app, "order-brush", "12.00");
        clickBrush(activity, 4);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("stamp", view.brushName);
        assertEquals("the lock marks are gone", View.INVISIBLE,
                list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ev).getVisibility());
        stroke(view, 20, 280, 100);
        assertTrue("the stamps are drawn along the stroke", inkAt(view, 100));
    }
}
