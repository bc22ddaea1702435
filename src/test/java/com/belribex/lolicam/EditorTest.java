/*
 * Drives CutpasteActivity, the photo editor, under Robolectric using real JPEG files written by
 * ImageIO. open replays the intent that a throwaway caller fires through one of the activity's
 * static starters, then waits until the editor fragment's image processor reports ready. Tests
 * then click tabs and strip rows and feed synthetic touch events. They check the values that reach
 * editorFragment and its imageProcessor, polling where the render thread applies them later.
 * Helpers read rotation and scale back from a Matrix, collect views of a class depth first, and
 * look up panels and dialogs by their class names. Payments and the ad flag are set through
 * ConfigChecker and UserInfoPrefs before opening.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belribex.lolicam.widget.RotateAngleRuler;
import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import static com.belribex.lolicam.AlbumTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor: a photo made for the try opened as the album opens it, driven through its tabs and back key. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Application app;
    /**
     * Holds the editor opened most recently; each call to open replaces it.
     */
    private ActivityController<CutpasteActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.ensureRunning();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestState.freshProState(app);
        // loadPreferences runs after freshProState here, and the ad test calls it again after
        // saving its key.
        UserInfoPrefs.loadPreferences(app);
    }

    @After
    public void tearDown() {
        ConfigChecker.reset(app);
    }

    // ---- helpers ----

    /** A real JPEG of the given size in the app's files. */
    private String photo(int width, int height) throws Exception {
        // The file is named after its size, so two calls with the same size write the same file; a
        // new BufferedImage is all zero, so the JPEG is black.
        File file = new File(app.getFilesDir(), width + "x" + height + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    /** Starts the editor with the intent the app builds and waits until the photo is shown and the processor runs. */
    private CutpasteActivity open(String path) throws Exception {
        return open(caller -> CutpasteActivity.startWithPhoto(caller, path));
    }

    private CutpasteActivity open(Consumer<Activity> start) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        // The intent recorded on the caller's shadow builds the editor, and setup takes it through
        // to resumed and visible.
        controller = Robolectric.buildActivity(CutpasteActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        CutpasteActivity activity = controller.get();
        CutpasteEditFragment editor = activity.editorFragment;
        // Polls until the processor exists and reports ready, then idles 300 ms for posted layout
        // and tab work.
        AlbumTest.waitFor("the photo", () -> editor.imageProcessor != null && editor.imageProcessor.ready);
        idle(300);
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The editor's panel fragment of this class, or null. */
    static <T extends Fragment> T panel(CutpasteActivity activity, Class<T> type) {
        // Class.cast returns null for a null argument, so a panel that isn't added gives null
        // rather than an exception.
        return type.cast(activity.findFragment(type.getName()));
    }

    /** The strip's preselection is posted 200 ms after its worker thread fills it: the clock has to move. */
    private static void waitForPreselection(CutpasteActivity activity) throws InterruptedException {
        // Each poll advances the looper 25 ms, so the 200 ms delay has passed after about eight
        // polls.
        AlbumTest.waitFor("the preselected filter", () -> {
            idle(25);
            return activity.currentFilterInfo != null;
        });
    }

    /** Clicks the row at position of a horizontal strip, scrolling it into view first. */
    static void clickRow(RecyclerView list, int position) {
        // Scrolling first lets the row be laid out before AlbumTest.row fetches it; 100 ms of
        // looper time then runs the click's posted work.
        list.scrollToPosition(position);
        AlbumTest.row(list, position).performClick();
        idle(100);
    }

    private static float rotation(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // For a matrix with scale s and rotation θ, MSCALE_X is s·cosθ and MSKEW_Y is s·sinθ, so
        // atan2 gives θ; a quarter turn the other way has MSCALE_X 0 and MSKEW_Y -s, which gives
        // -90.
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    private static float scale(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // hypot(s·cosθ, s·sinθ) equals s, so the scale comes out the same at any rotation.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /** The views of this class under root, depth first. */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself comes first, then each child's subtree in order; a view that isn't a
        // ViewGroup ends the recursion because the loop condition fails at once.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Lets every server request in flight answer. */
    static void replies() throws InterruptedException {
        // getActiveCount counts tasks currently running on the pool; once it reads zero, 100 ms of
        // idle runs the callbacks they posted to the main thread.
        AlbumTest.waitFor("the server's replies", () -> ((ThreadPoolExecutor) HttpUtil.executor).getActiveCount() == 0);
        idle(100);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with down time and event time both set to now and no meta state,
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers apart by spread px across a point (one finger when spread is 0). */
    private static void pinch(View view, int action, float x, float y, float spread) {
        // Pointer 0 sits spread/2 left of x and pointer 1 sits spread/2 right of x, both on y, so
        // they are spread apart: 100 puts them at x-50 and x+50.
        int count = spread == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x + (i == 0 ? -spread / 2 : spread / 2);
            at[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // After the pointer arrays come meta and button state, precision 1 on both axes, then
        // device, edge flags, source and flags, all zero.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static <T extends DialogFragment> T dialog(CutpasteActivity activity, Class<T> type) {
        // idle(100) first lets a dialog shown by the previous action be committed before it is
        // looked up by class name.
        idle(100);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /**
     * The dialog must be an AlertDialog for the cast; 300 ms of idle after the click lets the
     * dismissal and any finish take place.
     */
    private static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle(300);
    }

    // ---- jobs ----

    @Test
    public void photoOpensSampledAndLetterboxedWithSixTabs() throws Exception {
        // A 2400x1800 photo must decode narrower than 2400 px but keep 4:3, and the editor's
        // aspectRatio becomes 4/3.
        CutpasteActivity activity = open(photo(2400, 1800));
        CutpasteEditFragment editor = activity.editorFragment;

        assertTrue("sampled decode", editor.bgBitmap.getWidth() < 2400);
        assertEquals(4f / 3f, (float) editor.bgBitmap.getWidth() / editor.bgBitmap.getHeight(), 0.01f);
        assertEquals(4f / 3f, editor.aspectRatio, 0.001f);
        ViewGroup.LayoutParams area = editor.bgImageView.getLayoutParams();
        // The two letterbox bars are equal and positive, and between them the image is the area's
        // width * 3/4 tall within 2 px: an area 1080 px wide leaves 810 px for the photo plus two
        // bars.
        int bar = editor.topLetterbox.getLayoutParams().height;
        assertTrue(bar > 0);
        assertEquals(bar, editor.bottomLetterbox.getLayoutParams().height);
        assertEquals(area.width * 3f / 4f, area.height - 2 * bar, 2f);
        assertTrue(editor.imageProcessor.ready);

        assertTrue("a new screen starts on the filter tab", shown(activity.filterListFragment));
        // The five tabs are clicked in turn; after each click exactly its own panel is shown among
        // the five and its tab view is selected.
        Object[][] tabs = {
                {R.id.ka, CutphotoTabFragment.class}, {R.id.k8, AdjustmentPanel.class},
                {R.id.kd, FilterListFragment.class}, {R.id.km, TemplateFragment.class},
                {R.id.kj, StickerFragment.class}};
        for (Object[] tab : tabs) {
            activity.findViewById((Integer) tab[0]).performClick();
            idle(300);
            for (Object[] other : tabs) {
                @SuppressWarnings("unchecked")
                Fragment fragment = panel(activity, (Class<? extends Fragment>) other[1]);
                assertEquals(other[1] + " after " + tab[1], other == tab, shown(fragment));
            }
            assertTrue(activity.findViewById((Integer) tab[0]).isSelected());
        }
        // The brush tab kg is checked separately: its panel shows, and the save button is GONE
        // while it is open.
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        assertTrue("the brush tab opens its panel", shown(panel(activity, BrushPanelFragment.class)));
        assertEquals(View.GONE, activity.saveButton.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's pixels: free crop takes no window under 300 px
    public void cropPresetsFreeCropRotationAndRuler() throws Exception {
        CutpasteActivity activity = open(photo(800, 600));
        CutpasteEditFragment editor = activity.editorFragment;
        activity.findViewById(R.id.ka).performClick();
        idle(300);
        CutphotoTabFragment crop = panel(activity, CutphotoTabFragment.class);
        RecyclerView tools = crop.getView().findViewById(R.id.hh);

        // Rows 4 to 8 are the fixed presets 1:1, 4:3, 3:4, 16:9 and 9:16, in that order.
        float[] ratios = {1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f};
        for (int i = 0; i < ratios.length; i++) {
            clickRow(tools, 4 + i);
            assertEquals("preset " + (4 + i), ratios[i], editor.aspectRatio, 0.001f);
            assertTrue(editor.cropView.fixedAspectRatio);
        }
        // Free crop: a corner dragged by hand sets the ratio once the finger has been up for a second.
        clickRow(tools, 5);
        clickRow(tools, 3);
        assertFalse(editor.cropView.fixedAspectRatio);
        float right = CropEdge.RIGHT.position, bottom = CropEdge.BOTTOM.position, top = CropEdge.TOP.position;
        float width = right - CropEdge.LEFT.position;
        // The bottom-right corner is moved to top + width / 1.6, making the window 1.6 times as
        // wide as it is tall: a width of 400 px puts the corner 250 px below top, and idle(1100)
        // runs just past the required second.
        touch(editor.cropView, MotionEvent.ACTION_DOWN, right, bottom);
        touch(editor.cropView, MotionEvent.ACTION_MOVE, right, top + width / 1.6f);
        touch(editor.cropView, MotionEvent.ACTION_UP, right, top + width / 1.6f);
        idle(1100);
        assertEquals("free crop", 1.6f, editor.aspectRatio, 0.02f);
        // A portrait one keeps its shape, and the crop window is laid out again at that shape.
        clickRow(tools, 5);
        clickRow(tools, 3);
        right = CropEdge.RIGHT.position;
        bottom = CropEdge.BOTTOM.position;
        top = CropEdge.TOP.position;
        width = right - CropEdge.LEFT.position;
        touch(editor.cropView, MotionEvent.ACTION_DOWN, right, bottom);
        // Dividing by 0.8 makes the window 1.25 times as tall as it is wide; the editor's ratio
        // and CropEdge's width over height must both read 0.8.
        touch(editor.cropView, MotionEvent.ACTION_MOVE, right, top + width / 0.8f);
        touch(editor.cropView, MotionEvent.ACTION_UP, right, top + width / 0.8f);
        idle(1100);
        assertEquals("portrait free crop", 0.8f, editor.aspectRatio, 0.02f);
        assertEquals("its window", 0.8f, CropEdge.getCropWidth() / CropEdge.getCropHeight(), 0.02f);

        // The same Matrix object is queried after each tool, so the tools have to change it in
        // place for these assertions to see them.
        Matrix matrix = editor.bgImageView.drawMatrix;
        // Row 0 fits the photo with no rotation, row 2 turns it to -90 degrees, and row 0 again
        // undoes the turn.
        clickRow(tools, 0);
        assertEquals("fit", 0f, rotation(matrix), 0.01f);
        clickRow(tools, 2);
        assertEquals("rotate 90", -90f, rotation(matrix), 0.01f);
        clickRow(tools, 0);
        assertEquals(0f, rotation(matrix), 0.01f);

        clickRow(tools, 1);
        RotationFragment rotation = panel(activity, RotationFragment.class);
        assertTrue(shown(rotation));
        View rulerPanel = rotation.getView();
        RotateAngleRuler ruler = rulerPanel.findViewById(R.id.i_);
        // The ruler sets an absolute angle: 15 then 20 leaves the photo at 20 degrees, not 35.
        ruler.setCurrentScale(15f);
        ruler.setCurrentScale(20f);
        assertEquals("the ruler turns the photo", 20f, rotation(matrix), 0.01f);
        // bn cancels: the photo returns to 0 degrees and the rotation panel hides.
        rulerPanel.findViewById(R.id.bn).performClick();
        idle(300);
        assertEquals("cancel restores it", 0f, rotation(matrix), 0.01f);
        assertFalse(shown(rotation));

        clickRow(tools, 1);
        assertTrue(shown(rotation));
        assertEquals("each showing starts from zero", 0f, ruler.getCurrentScale(), 0f);
        ruler.setCurrentScale(10f);
        // ey resets the angle to 0 without closing the panel; bv confirms -12 and closes it.
        rulerPanel.findViewById(R.id.ey).performClick();
        assertEquals("reset", 0f, rotation(matrix), 0.01f);
        ruler.setCurrentScale(-12f);
        rulerPanel.findViewById(R.id.bv).performClick();
        idle(300);
        assertEquals("confirm keeps it", -12f, rotation(matrix), 0.01f);
        assertFalse(shown(rotation));

        // Background pan and pinch zoom, touched through the editor's own views.
        float[] before = new float[9];
        matrix.getValues(before);
        View canvas = editor.getView();
        // The drag starts at the middle of the canvas a third of the way down, and a move of 30 by
        // 20 px must shift the matrix translation by the same amounts within half a pixel.
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 3f;
        touch(canvas, MotionEvent.ACTION_DOWN, cx, cy);
        touch(canvas, MotionEvent.ACTION_MOVE, cx + 30, cy + 20);
        touch(canvas, MotionEvent.ACTION_UP, cx + 30, cy + 20);
        float[] after = new float[9];
        matrix.getValues(after);
        assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 0.5f);
        assertEquals(before[Matrix.MTRANS_Y] + 20, after[Matrix.MTRANS_Y], 0.5f);
        float zoom = scale(matrix);
        // One finger goes down, a second goes down 100 px away, they move to 200 px apart, and the
        // second lifts: the distance doubles, so the scale must double.
        pinch(canvas, MotionEvent.ACTION_DOWN, cx, cy, 0);
        pinch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 100);
        pinch(canvas, MotionEvent.ACTION_MOVE, cx, cy, 200);
        pinch(canvas, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 200);
        assertEquals("pinch zoom", 2 * zoom, scale(matrix), 0.01f);
    }

    @Test
    public void filterAndStrengthReachTheProcessorLockedFiltersOpenPayment() throws Exception {
        CutpasteActivity activity = open(photo(800, 600));
        CutpasteEditFragment editor = activity.editorFragment;
        activity.findViewById(R.id.kd).performClick();
        FilterListFragment filters = activity.filterListFragment;
        // After preselection the strip holds five entries, id "1" is current at strength 80, and
        // the editor and its processor share one filterData object.
        waitForPreselection(activity);
        assertEquals("original + the four filters of the asset", 5, filters.adapter.getItemCount());
        assertEquals("1", activity.currentFilterInfo.getId());
        assertEquals(80, filters.seekBar.getProgress());
        assertSame(editor.filterData, editor.imageProcessor.filterData);

        RecyclerView strip = filters.getView().findViewById(R.id.hk);
        // Row 2 makes id "2" current in both the activity and the editor, and the editor and
        // processor still share the same filterData object.
        clickRow(strip, 2);
        assertEquals("2", activity.currentFilterInfo.getId());
        assertEquals("2", editor.filterInfo.getId());
        assertSame(editor.filterData, editor.imageProcessor.filterData);
        // Progress 40 puts 0.4 on the activity's data at once; the processor's value is polled
        // because the render thread applies it later.
        filters.seekBar.setProgress(40);
        assertEquals(0.4f, activity.currentFilterData.getLutIntensity(), 0.001f);
        AlbumTest.waitFor("the strength on the render thread",
                () -> Math.abs(editor.imageProcessor.filterData.getLutIntensity() - 0.4f) < 0.001f);

        // Row 4 is locked: it opens payment and the current filter stays "2".
        shadowOf(app).clearNextStartedActivities();
        clickRow(strip, 4);
        assertEquals("a locked filter opens payment", "com.belribex.anycam.binding.PaymentActivity",
                AlbumTest.component(AlbumTest.nextStarted(app)));
        assertEquals("2", activity.currentFilterInfo.getId());

        // Row 0 clears the filter in the activity, the editor and the processor, and hides the
        // strength bar.
        clickRow(strip, 0);
        assertNull(activity.currentFilterData);
        assertNull(editor.filterData);
        assertNull(editor.imageProcessor.filterData);
        assertEquals(View.GONE, filters.seekBar.getVisibility());
    }

    @Test
    public void everyAdjustmentReachesTheProcessorAndIsKept() throws Exception {
        CutpasteActivity activity = open(photo(800, 600));
        CutpasteEditFragment editor = activity.editorFragment;
        activity.findViewById(R.id.k8).performClick();
        idle(300);
        AdjustmentPanel panel = activity.adjustmentPanel;
        assertTrue(shown(panel));
        RecyclerView strip = panel.getView().findViewById(R.id.hg);
        // The panel lists these seven modes in this order; value reads the matching field of an
        // AdjustmentData for each one.
        int[] modes = {12, 2, 3, 6, 8, 9, 7};
        assertEquals(modes.length, panel.adapter.getItemCount());
        for (int i = 0; i < modes.length; i++) {
            clickRow(strip, i);
            assertEquals(modes[i], panel.selectedAdjustment.getMode());
            assertTrue("row " + i + " shows selected", AlbumTest.row(strip, i).findViewById(R.id.a8).isSelected());
            float expected;
            // A double-ended mode uses bar k1 instead of the seek bar: r, a quarter of the bar's
            // height, is the inset at each end, and a touch a quarter of the way along the span
            // between the insets must read -50.
            if (panel.selectedAdjustment.isDoubleEndIntensity()) {
                View bar = panel.getView().findViewById(R.id.k1);
                assertEquals(View.VISIBLE, bar.getVisibility());
                float r = bar.getHeight() / 4f;
                touch(bar, MotionEvent.ACTION_DOWN, r + 0.25f * (bar.getWidth() - 2 * r), bar.getHeight() / 2f);
                expected = -50;
            } else {
                assertEquals(View.VISIBLE, panel.intensitySeekBar.getVisibility());
                panel.intensitySeekBar.setProgress(10 + 10 * i);
                expected = 10 + 10 * i;
            }
            // Checked at once on the activity's data, within half a unit.
            assertEquals("mode " + modes[i], expected, value(activity.adjustmentData, modes[i]), 0.5f);
        }
        // The processor must end up holding the very AdjustmentData object the activity edits, and
        // each of the seven values must be nonzero there.
        AlbumTest.waitFor("the adjustments on the render thread", () -> editor.imageProcessor.adjustmentData == activity.adjustmentData);
        for (int i = 0; i < modes.length; i++) {
            assertTrue("mode " + modes[i] + " kept", value(editor.imageProcessor.adjustmentData, modes[i]) != 0);
        }
        // Selecting blur again shows the 10 it was given in the loop.
        clickRow(strip, 0);
        assertEquals("the slider shows the kept blur", 10, panel.intensitySeekBar.getProgress());
    }

    private static float value(com.belribex.entity.AdjustmentData data, int mode) {
        // Mode numbers map to getters as this test uses them; any mode not listed, here 7, reads
        // saturation.
        switch (mode) {
            case 12: return data.getBlurIntensity();
            case 2: return data.getBrightnessIntensity();
            case 3: return data.getSharpenIntensity();
            case 6: return data.getShadowIntensity();
            case 8: return data.getContrastIntensity();
            case 9: return data.getVignetteIntensity();
            default: return data.getSaturationIntensity();
        }
    }

    @Test
    public void backClosesTheBrushFirstThenAsksBeforeLeaving() throws Exception {
        // With the brush panel open, back only closes it: the save button returns and no
        // ExitDialog appears.
        CutpasteActivity activity = open(photo(800, 600));
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        activity.onBackPressed();
        idle(300);
        assertFalse(shown(panel(activity, BrushPanelFragment.class)));
        assertEquals(View.VISIBLE, activity.saveButton.getVisibility());
        assertNull(dialog(activity, ExitDialog.class));

        // dv opens the ExitDialog; its negative button dismisses it and keeps the editor open.
        activity.findViewById(R.id.dv).performClick();
        ExitDialog exit = dialog(activity, ExitDialog.class);
        assertNotNull(exit);
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertNull(dialog(activity, ExitDialog.class));

        // Back with no panel open also asks first, and the positive button finishes the activity.
        activity.onBackPressed();
        press(dialog(activity, ExitDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitAdFromTheServerForUsersWhoAreNotPro() throws Exception {
        // A store build: its manifest names the channel, under which the app shows ads.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // metaData is replaced by a new Bundle holding only the channel key.
        info.metaData = new Bundle();
        info.metaData.putString("UMENG_CHANNEL", "store");
        // The ad flag is saved and preferences are reloaded before open, so the editor finds them
        // when it starts.
        UserInfoPrefs.saveString(app, UserInfoPrefs.adQuitPicEditKey, "true");
        UserInfoPrefs.loadPreferences(app);
        CutpasteActivity activity = open(photo(800, 600));
        // replies waits until the editor's server requests have answered.
        replies();

        // For this user, back shows the interstitial instead of the exit dialog.
        activity.onBackPressed();
        InterstitialAdDialog ad = dialog(activity, InterstitialAdDialog.class);
        assertNotNull(ad);
        assertNull(dialog(activity, ExitDialog.class));
        // The first SimpleDraweeView under the dialog's decor view is the picture, 4/3 as tall as
        // it is wide within 2 px: 300 px wide means 400 px tall.
        SimpleDraweeView picture = find(ad.getDialog().getWindow().getDecorView(), SimpleDraweeView.class).get(0);
        assertEquals("the ad's 3:4 picture", picture.getWidth() * 4 / 3f, picture.getHeight(), 2f);
        // Clicking the picture opens WebActivity with the ad page under ApiConfig.baseUrl in its
        // url extra.
        picture.performClick();
        Intent web = AlbumTest.nextStarted(app);
        assertEquals(WebActivity.class.getName(), AlbumTest.component(web));
        assertEquals(ApiConfig.baseUrl + "files/pages/ad.html", web.getStringExtra("url"));
        // The ad's negative button stays in the editor; after another back, its positive button
        // leaves.
        press(ad, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        press(dialog(activity, InterstitialAdDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // The same flag and reply, but paid: the plain exit dialog.
        ConfigChecker.recordPayment(app, "order-editor", "12.00");
        CutpasteActivity pro = open(photo(800, 600));
        replies();
        pro.onBackPressed();
        assertNull(dialog(pro, InterstitialAdDialog.class));
        assertNotNull(dialog(pro, ExitDialog.class));
    }

    @Test
    public void photoOpenedWithATemplateOrStickerRouteGetsIt() throws Exception {
        String path = photo(800, 600);
        // startWithSticker passes a PNG sticker URL under ApiConfig.baseUrl; the test waits until
        // a StickerView appears anywhere under the editor's view.
        CutpasteActivity sticker = open(caller -> CutpasteActivity.startWithSticker(caller, path,
                ApiConfig.baseUrl + "files/stickers/1_Cute/101.png", "png"));
        AlbumTest.waitFor("the route's sticker", () -> !find(sticker.editorFragment.getView(), StickerView.class).isEmpty());

        // The sticker editor is destroyed before the next open replaces controller.
        controller.pause().stop().destroy();
        // startWithTemplate with id 1001 and its zip URL must end with exactly one entry in
        // stickerViews and the id kept as templateId.
        CutpasteActivity template = open(caller -> CutpasteActivity.startWithTemplate(caller, path, "1001",
                ApiConfig.baseUrl + "zip/templates/1_Daily/1001.zip"));
        CutpasteEditFragment editor = template.editorFragment;
        AlbumTest.waitFor("the route's template", () -> editor.stickerViews != null && editor.stickerViews.size() == 1);
        assertEquals("1001", editor.templateId);
    }

    @Test
    public void proUserTakesABlendFilterWhoseBlurReachesTheAdjustmentPanel() throws Exception {
        // The payment is recorded before open, so row 4 is unlocked from the start.
        ConfigChecker.recordPayment(app, "order-editor", "12.00");
        CutpasteActivity activity = open(photo(800, 600));
        CutpasteEditFragment editor = activity.editorFragment;
        activity.findViewById(R.id.kd).performClick();
        FilterListFragment filters = activity.filterListFragment;
        waitForPreselection(activity);
        shadowOf(app).clearNextStartedActivities();
        // Row 4 opens no payment and becomes current, and its strength bar shows the blend
        // strength 60.
        clickRow(filters.getView().findViewById(R.id.hk), 4);
        assertNull("no payment once paid", AlbumTest.nextStarted(app));
        assertEquals("4", activity.currentFilterInfo.getId());
        assertEquals("the slider shows the blend strength", 60, filters.seekBar.getProgress());
        // Progress 30 sets the blend intensity to 0.3, and the render thread's value is polled.
        filters.seekBar.setProgress(30);
        assertEquals(0.3f, activity.currentFilterData.getBlendIntensity(), 0.001f);
        AlbumTest.waitFor("the blend strength on the render thread",
                () -> Math.abs(editor.imageProcessor.filterData.getBlendIntensity() - 0.3f) < 0.001f);

        // Row 0 of the adjustment panel shows and holds the blur of 20 that came with the filter.
        activity.findViewById(R.id.k8).performClick();
        idle(300);
        AdjustmentPanel panel = activity.adjustmentPanel;
        clickRow(panel.getView().findViewById(R.id.hg), 0);
        assertEquals("the filter's blur", 20, panel.intensitySeekBar.getProgress());
        assertEquals(20f, editor.adjustmentData.getBlurIntensity(), 0.01f);
    }

    @Test
    public void restoredEditorOpensItsRotationAndBrushPanelsAgain() throws Exception {
        // Before recreating, the rotation panel is opened and cancelled with bn, and the brush
        // panel is opened and closed with back, so both fragments have been shown once.
        CutpasteActivity activity = open(photo(800, 600));
        activity.findViewById(R.id.ka).performClick();
        idle(300);
        RecyclerView tools = panel(activity, CutphotoTabFragment.class).getView().findViewById(R.id.hh);
        clickRow(tools, 1);
        panel(activity, RotationFragment.class).getView().findViewById(R.id.bn).performClick();
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        activity.onBackPressed();
        idle(300);
        // recreate rebuilds the activity through the same controller; the test waits for the new
        // processor before touching anything.
        controller.recreate();
        CutpasteActivity restored = controller.get();
        AlbumTest.waitFor("the photo again", () -> restored.editorFragment.imageProcessor != null);
        idle(300);

        // After the restore, row 1 of the crop tab must show the rotation panel again, the ruler
        // must still turn the new bgImageView's matrix, and bv confirms.
        restored.findViewById(R.id.ka).performClick();
        idle(300);
        clickRow(panel(restored, CutphotoTabFragment.class).getView().findViewById(R.id.hh), 1);
        RotationFragment rotation = panel(restored, RotationFragment.class);
        assertTrue(shown(rotation));
        ((RotateAngleRuler) rotation.getView().findViewById(R.id.i_)).setCurrentScale(20f);
        assertEquals("the ruler turns the photo", 20f, rotation(restored.editorFragment.bgImageView.drawMatrix), 0.01f);
        rotation.getView().findViewById(R.id.bv).performClick();
        idle(300);

        // The brush panel opens with the save button hidden, and back closes it with the button
        // shown, just as before the restore.
        restored.findViewById(R.id.kg).performClick();
        idle(300);
        assertTrue("the brush panel opens", shown(panel(restored, BrushPanelFragment.class)));
        assertEquals(View.GONE, restored.saveButton.getVisibility());
        restored.onBackPressed();
        idle(300);
        assertFalse("and closes", shown(panel(restored, BrushPanelFragment.class)));
        assertEquals(View.VISIBLE, restored.saveButton.getVisibility());
    }

    @Test
    public void restoredEditorKeepsItsTabAndClosesWhenThePhotoIsGone() throws Exception {
        String path = photo(800, 600);
        // The adjustment tab k8 is picked and the activity recreated: the tab stays selected and
        // its panel stays shown.
        open(path).findViewById(R.id.k8).performClick();
        idle(300);
        controller.recreate();
        CutpasteActivity restored = controller.get();
        AlbumTest.waitFor("the photo again", () -> restored.editorFragment.imageProcessor != null);
        assertTrue(restored.findViewById(R.id.k8).isSelected());
        assertTrue(shown(panel(restored, AdjustmentPanel.class)));

        // With the photo file deleted, recreating finishes the editor instead of showing it
        // without a photo.
        new File(path).delete();
        controller.recreate();
        assertTrue(controller.get().isFinishing());
    }
}
