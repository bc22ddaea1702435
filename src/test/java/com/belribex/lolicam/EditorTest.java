package com.belribex.lolicam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor (E1-E4, E9): a photo made for the try opened as the album opens it, driven through its tabs and back key. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private Application app;

    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.ensureRunning();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigChecker.reset(app);
        UserInfoPrefs.loadPreferences(app);
    }

    @After
    public void tearDown() {
        ConfigChecker.reset(app);
    }

    // ---- helpers ----

    /** A real JPEG of the given size in the app's files. */
    private String photo(int width, int height) throws Exception {
        File file = new File(app.getFilesDir(), width + "x" + height + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    /** Starts the editor with the intent the app builds and waits until the photo is shown and the processor runs. */
    private CutpasteActivity open(String path) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CutpasteActivity.startWithPhoto(caller, path);
        CutpasteActivity activity = Robolectric.buildActivity(CutpasteActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        CutpasteEditFragment editor = activity.editorFragment;
        AlbumTest.waitFor("the photo", () -> editor.imageProcessor != null && editor.imageProcessor.ready);
        idle(300);
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The editor's panel fragment of this class, or null. */
    private static <T extends Fragment> T panel(CutpasteActivity activity, Class<T> type) {
        return type.cast(activity.findFragment(type.getName()));
    }

    private static boolean shown(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    /** Clicks the row at position of a horizontal strip, scrolling it into view first. */
    private static void clickRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AlbumTest.row(list, position).performClick();
        idle(100);
    }

    private static float rotation(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }

    private static float scale(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static <T extends DialogFragment> T dialog(CutpasteActivity activity, Class<T> type) {
        idle(100);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle(300);
    }

    // ---- jobs ----

    @Test
    public void e1PhotoOpensSampledAndLetterboxedWithSixTabs() throws Exception {
        CutpasteActivity activity = open(photo(2400, 1800));
        CutpasteEditFragment editor = activity.editorFragment;

        System.out.println("[e1] bitmap " + editor.bgBitmap.getWidth() + "x" + editor.bgBitmap.getHeight()
                + " ratio " + editor.aspectRatio + " bg " + editor.bgImageView.getLayoutParams().width + "x" + editor.bgImageView.getLayoutParams().height
                + " top " + editor.topLetterbox.getLayoutParams().height + " bottom " + editor.bottomLetterbox.getLayoutParams().height);
        assertTrue("sampled decode", editor.bgBitmap.getWidth() < 2400);
        assertEquals(4f / 3f, (float) editor.bgBitmap.getWidth() / editor.bgBitmap.getHeight(), 0.01f);
        assertEquals(4f / 3f, editor.aspectRatio, 0.001f);
        ViewGroup.LayoutParams area = editor.bgImageView.getLayoutParams();
        int bar = editor.topLetterbox.getLayoutParams().height;
        assertTrue(bar > 0);
        assertEquals(bar, editor.bottomLetterbox.getLayoutParams().height);
        assertEquals(area.width * 3f / 4f, area.height - 2 * bar, 2f);
        assertTrue(editor.imageProcessor.ready);

        assertTrue("a new screen starts on the filter tab", shown(activity.topFragment));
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
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        assertTrue("the brush tab opens its panel", shown(panel(activity, BrushPanelFragment.class)));
        assertEquals(View.GONE, activity.saveButton.getVisibility());
    }
}
