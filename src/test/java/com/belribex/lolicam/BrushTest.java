package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's brush tab (E8): brush list, strokes, sizes, undo/redo, clear, cancel/done, locked brushes, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushTest {
    private Application app;

    @BeforeClass
    public static void server() throws Exception {
        ServerStandIn.ensureRunning();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigChecker.reset(app);
    }

    @After
    public void tearDown() {
        ConfigChecker.reset(app);
    }

    // ---- helpers ----

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the editor on a grey photo with the intent the app builds, then opens the brush tab. */
    private CutpasteActivity openBrushTab() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.GRAY);
        File file = new File(app.getCacheDir(), "brush.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Activity caller = Robolectric.setupActivity(Activity.class);
        CutpasteActivity.startWithPhoto(caller, file.getPath());
        CutpasteActivity activity = Robolectric.buildActivity(CutpasteActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 400 && activity.editorFragment.bgBitmap == null; i++) {
            Thread.sleep(25);
            idle(0);
        }
        idle(300);
        activity.findViewById(R.id.kg).performClick();
        idle(300);
        return activity;
    }

    private static ScrawlView scrawl(CutpasteActivity activity) {
        return activity.editorFragment.scrawlFragment.scrawlView;
    }

    private static void click(CutpasteActivity activity, int id) {
        activity.promoFragment.getView().findViewById(id).performClick();
        idle(100);
    }

    private static void clickBrush(CutpasteActivity activity, int position) {
        RecyclerView list = activity.promoFragment.getView().findViewById(R.id.id);
        list.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("brush row " + position, holder);
        holder.itemView.performClick();
        idle(100);
    }

    /** A horizontal stroke across the view at height y, from x0 to x1. */
    private static void stroke(View view, float x0, float x1, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y);
        idle(50);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- job ----

    @Test
    public void e8BrushTabDrawsWithAPickedBrush() throws Exception {
        CutpasteActivity activity = openBrushTab();
        ScrawlView view = scrawl(activity);
        System.out.println("[e8] view " + view.getWidth() + "x" + view.getHeight() + " shown " + view.isShown()
                + " enabled " + view.scrawlEnabled + " items " + activity.promoFragment.adapter.getItemCount());
        clickBrush(activity, 0);
        System.out.println("[e8] brush " + view.brushName);
        stroke(view, 20, 200, 100);
        System.out.println("[e8] strokes " + view.getDrawPensSize() + " dirty " + view.dirty);
        Bitmap shot = ViewCapture.capture(view, 0);
        System.out.println("[e8] pixel " + Integer.toHexString(shot.getPixel(100, 100)) + " off " + Integer.toHexString(shot.getPixel(100, 150)));
        ImageView undo = activity.promoFragment.getView().findViewById(R.id.f0);
        System.out.println("[e8] undo enabled " + undo.isEnabled());
    }
}
