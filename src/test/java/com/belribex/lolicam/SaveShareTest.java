package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.cameras.faceycam.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save and share (V1-V3): the editor's save, the video save, and the preview screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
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

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited for " + what, done.getAsBoolean());
    }

    /** A photo of two halves, red above and blue below. */
    private String writePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(0, 200, 300, 400);
        canvas.drawColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Opens the editor the way the home and camera screens do, and waits for the photo. */
    private CutpasteActivity openEditor(String photo) throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        CutpasteActivity.startWithPhoto(caller, photo);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        CutpasteActivity activity = Robolectric.buildActivity(CutpasteActivity.class, intent).setup().get();
        waitFor("photo", () -> activity.editorFragment.bgBitmap != null);
        return activity;
    }

    private String writeGifSticker() throws Exception {
        File file = new File(app.getCacheDir(), "sticker.gif");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(60, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.GREEN);
        g.fillRect(0, 0, 60, 60);
        javax.imageio.ImageIO.write(img, "gif", file);
        return file.getPath();
    }

    @Test
    public void v2() throws Exception {
        CutpasteActivity activity = openEditor(writePhoto());
        StickerUtils.broadcastStickerPath(activity, writeGifSticker());
        waitFor("sticker", () -> activity.editorFragment.netImageItems != null && !activity.editorFragment.netImageItems.isEmpty());
        activity.findViewById(R.id.dw).performClick();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.out.println("listener " + activity.editorFragment.videoRecorder.listener);
        android.media.MediaCodec c = android.media.MediaCodec.createEncoderByType("video/avc");
        System.out.println("name " + c.getName());
        android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat("video/avc", 320, 320);
        format.setInteger("color-format", 2130708361);
        format.setInteger("bitrate", 100000);
        format.setInteger("frame-rate", 12);
        format.setInteger("i-frame-interval", 1);
        c.configure(format, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
        System.out.println("surface " + c.createInputSurface());
    }

    @Test
    public void v1() throws Exception {
        CutpasteActivity activity = openEditor(writePhoto());
        activity.findViewById(R.id.dw).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("preview", () -> activity.photoPreviewFragment != null && activity.photoPreviewFragment.filePath != null);
        String path = activity.photoPreviewFragment.filePath;
        System.out.println("path " + path + " scanned " + ShadowMediaScannerConnection.getSavedPaths());
        Bitmap out = BitmapFactory.decodeFile(path);
        System.out.println("out " + out.getWidth() + "x" + out.getHeight());
        for (int y = 0; y < out.getHeight(); y += out.getHeight() / 10) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < out.getWidth(); x += out.getWidth() / 10) sb.append(Integer.toHexString(out.getPixel(x, y))).append(' ');
            System.out.println(sb);
        }
    }
}
