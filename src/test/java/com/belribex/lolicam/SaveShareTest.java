/*
 * Robolectric tests, with native graphics, of CutpasteActivity's save path. They cover a photo
 * save that renders a JPEG and opens GifPreviewFragment, and the save count that decides when an
 * unpaid user is offered PaymentActivity and when the interstitial appears. They also cover a
 * video save that this host cannot finish, and the preview's video loop, GIF export, sharing and
 * closing. openEditor writes a red-over-blue photo, opens the editor with the intent
 * startWithPhoto builds and waits for its bitmap. save taps dw and waits for a new file path in
 * the preview. The video tests feed VideoSaveListener frames and call onEncodingFinished by hand,
 * with ShadowMediaMetadataRetriever and ShadowMediaPlayer supplying the MP4's first frame and
 * playback.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.BelribexMuban;
import com.cameras.faceycam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static com.belribex.lolicam.AlbumTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Save and share: the editor's save button renders a JPEG or records a video, then the
 * preview plays the video, saves a GIF, shares and closes. The editor is opened with the intent
 * the home and camera screens build, and everything is driven through its views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {
    private Application app;
    /**
     * The controller of the editor opened last, kept so a test can drive its lifecycle down to
     * destroy.
     */
    private ActivityController<CutpasteActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Checked before each test: the stand-in may belong to another test JVM that has ended.
        ServerStandIn.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Every test starts as an unpaid user, so the first save in a test counts as 1.
        TestState.freshProState(app);
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks that fall due within millis of simulated time. With 0, only
        // the tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A 300x400 photo, red above and blue below. */
    private String writePhoto() throws Exception {
        // 300x400 in all. The whole bitmap is painted red, then clipRect limits the blue to rows
        // 200 to 400.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(0, 200, 300, 400);
        canvas.drawColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the colours close enough for isColor's tolerance of 60 per channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** A green 60x60 sticker picture ("png" or "gif"). */
    private String writeSticker(String format) throws Exception {
        // The picture is written with java.awt's ImageIO, which has writers for both png and gif,
        // so the editor receives a real GIF file when "gif" is asked for.
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.GREEN);
        graphics.fillRect(0, 0, 60, 60);
        File file = new File(app.getCacheDir(), "sticker." + format);
        ImageIO.write(image, format, file);
        return file.getPath();
    }

    /** Opens the editor the way the home and camera screens do, and waits for its photo. */
    private CutpasteActivity openEditor() throws Exception {
        // The caller only collects the intent startWithPhoto builds, and the editor is then built
        // from that intent.
        Activity caller = Robolectric.setupActivity(Activity.class);
        CutpasteActivity.startWithPhoto(caller, writePhoto());
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(CutpasteActivity.class, intent).setup();
        CutpasteActivity activity = controller.get();
        // The photo loads asynchronously, and a non-null bgBitmap means the editor has it.
        waitFor("the photo", () -> activity.editorFragment.bgBitmap != null);
        return activity;
    }

    /** Taps save and waits for the render reply; returns the payment page's intent, if one was started. */
    private Intent save(CutpasteActivity activity) throws Exception {
        // The previous path lets a later save be recognised by a changed filePath, even when the
        // preview already exists.
        String before = activity.photoPreviewFragment == null ? null : activity.photoPreviewFragment.filePath;
        activity.findViewById(R.id.dw).performClick();
        // Idling first lets the click's posted work start before waitFor begins polling.
        idle(500);
        waitFor("the render", () -> activity.photoPreviewFragment != null
                && activity.photoPreviewFragment.filePath != null && !activity.photoPreviewFragment.filePath.equals(before));
        Intent payment = null;
        // Drains every intent started for a result and keeps the last one with request code 9981,
        // the code PaymentTest.openPayment also checks. Returns null when the save offered no
        // payment page.
        for (ShadowActivity.IntentForResult x; (x = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            payment = x.requestCode == 9981 ? x.intent : payment;
        }
        return payment;
    }

    private int saveCount() {
        // How many saves have offered the pro page, read from prefs, or 0 when nothing is stored.
        return BelribexPrefs.getIntOrZero(app, CutpasteActivity.saveShowProCountKey);
    }

    /** Within 60 of the colour in each channel (JPEG). */
    private static boolean isColor(int c, int color) {
        // Each channel must be strictly within 60 of the target. For example, 0xFFE01010 counts as
        // red (off by 31, 16 and 16), but pure green does not.
        return Math.abs(Color.red(c) - Color.red(color)) < 60 && Math.abs(Color.green(c) - Color.green(color)) < 60
                && Math.abs(Color.blue(c) - Color.blue(color)) < 60;
    }

    @Test
    public void saveRendersPhotoAndStickerIntoJpegScansItAndOpensPreview() throws Exception {
        CutpasteActivity activity = openEditor();
        // The broadcast hands the sticker file to the editor, and the idle lets it be placed
        // before saving.
        StickerUtils.broadcastStickerPath(activity, writeSticker("png"));
        idle(600);
        Intent payment = save(activity);
        // For an unpaid user, the first save both renders the JPEG and starts PaymentActivity, and
        // it counts once.
        assertEquals("a user who has not paid is offered the payment page",
                PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(1, saveCount());

        GifPreviewFragment preview = activity.photoPreviewFragment;
        String path = preview.filePath;
        // The JPEG is written under the output dir and handed to the media scanner.
        assertTrue(path, path.startsWith(StorageHelper.getOutputDir(app).getPath()) && path.endsWith(".jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        Bitmap out = BitmapFactory.decodeFile(path);
        int red = 0, blue = 0, green = 0;
        // Every 4th pixel on each axis is sampled, so the 8000 thresholds imply a JPEG larger than
        // the photo: a 300x400 result would give only 75 x 100 = 7500 samples in all.
        for (int y = 0; y < out.getHeight(); y += 4) {
            for (int x = 0; x < out.getWidth(); x += 4) {
                int c = out.getPixel(x, y);
                red += isColor(c, Color.RED) ? 1 : 0;
                blue += isColor(c, Color.BLUE) ? 1 : 0;
                green += isColor(c, Color.GREEN) ? 1 : 0;
            }
        }
        // Pixels 4 in from the top and bottom edges keep the photo's layout, red above and blue
        // below.
        assertTrue("the photo, red above and blue below", red > 8000 && blue > 8000
                && isColor(out.getPixel(4, 4), Color.RED) && isColor(out.getPixel(4, out.getHeight() - 4), Color.BLUE));
        assertTrue("the sticker is drawn on the photo", green > 1000);

        assertTrue(preview.isVisible());
        // Photo mode shows title fp, with the play icon and the GIF button INVISIBLE.
        assertEquals(app.getString(R.string.fp), preview.titleText.getText().toString());
        assertEquals(View.INVISIBLE, preview.playIcon.getVisibility());
        assertEquals(View.INVISIBLE, preview.saveGifLayout.getVisibility());
        // Once the render ends, the save button is enabled again and the progress dialog is no
        // longer showing.
        assertTrue(activity.findViewById(R.id.dw).isEnabled());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void unpaidUserIsAskedProSaveCountTimesAndSeesTheInterstitial() throws Exception {
        // The interstitial flag is set in prefs before the editor is opened.
        UserInfoPrefs.saveString(app, UserInfoPrefs.adInterstitialKey, "true");
        CutpasteActivity activity = openEditor();
        // The loop below relies on proSaveCount being 3.
        assertEquals("the config's default", 3, UserInfoPrefs.proSaveCount);
        for (int i = 1; i <= 3; i++) {
            assertNotNull("save " + i, save(activity));
            assertEquals(i, saveCount());
        }
        // Once the count has reached proSaveCount, save opens no payment page and the count stays
        // at 3.
        assertNull("the fourth save goes straight on", save(activity));
        assertEquals(3, saveCount());
        GifPreviewFragment preview = activity.photoPreviewFragment;
        // From then on, the interstitial shows in the preview's adImage.
        waitFor("the interstitial", () -> preview.adImage.getVisibility() == View.VISIBLE);
    }

    @Test
    public void payingUserIsNeitherAskedNorShownAds() throws Exception {
        UserInfoPrefs.saveString(app, UserInfoPrefs.adInterstitialKey, "true");
        CutpasteActivity activity = openEditor();
        Intent payment = save(activity);
        // An unpaid user's first save shows the interstitial.
        waitFor("the interstitial", () -> activity.photoPreviewFragment.adImage.getVisibility() == View.VISIBLE);
        // The payment page records the payment and returns RESULT_OK.
        ConfigChecker.recordPayment(app, "order-1", "12.00");
        // The result is delivered for the payment intent the save started, so the editor can match
        // it to its request.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, null);
        // Once paid, a save offers no payment page and leaves the count at 1.
        assertNull(save(activity));
        assertEquals(1, saveCount());
        // Forty real sleeps of 25 ms, about one second, each followed by running the due main
        // tasks, give work on other threads time to post back before adImage is checked.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle(0);
        }
        assertEquals(View.GONE, activity.photoPreviewFragment.adImage.getVisibility());
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int frameColor(int index) {
        // Red rises by 10 and blue falls by 10 per index. Frame 0 is (0, 40, 250) and frame 23 is
        // (230, 40, 20).
        return Color.rgb(10 * index, 40, 250 - 10 * index);
    }

    @Test
    public void videoSaveStopsAtTheEncoderNameAndKeepsTheFirstFramesForTheGif() throws Exception {
        CutpasteActivity activity = openEditor();
        StickerUtils.broadcastStickerPath(activity, writeSticker("gif"));
        // An animated sticker fills netImageItems, and the save then takes the video path, as the
        // missing photo render below confirms.
        waitFor("the animated sticker", () -> activity.editorFragment.netImageItems != null
                && !activity.editorFragment.netImageItems.isEmpty());
        activity.findViewById(R.id.dw).performClick();
        // Robolectric's MediaCodec made by type has no name (getName() is null) and, once configured,
        // no input surface (createInputSurface() is null): the recording cannot start on this host.
        RuntimeException stop = assertThrows(RuntimeException.class, () -> idle(500));
        assertTrue(stop.getCause() instanceof NullPointerException);
        assertEquals("isCodecSupported", stop.getCause().getStackTrace()[0].getMethodName());
        // The gifImg cache dir already exists by then, ready for the frames of a GIF.
        File gifDir = new File(StorageHelper.getCacheDir(app), "gifImg");
        assertTrue(gifDir.isDirectory());
        assertNull("no photo render instead", activity.photoPreviewFragment);

        // What the frame loop hands the listener the save wired: each frame of the canvas.
        VideoSaveListener listener = (VideoSaveListener) activity.editorFragment.videoRecorder.listener;
        assertTrue(listener.file.getPath().startsWith(StorageHelper.getOutputDir(app).getPath()));
        // One rendered bitmap of canvasLayout, fed as every frame below.
        Bitmap frame = ViewVideoRecorder.renderViewToBitmap(null, activity.editorFragment.canvasLayout, 0, 0, 0, 0, 1f);
        // 26 frames are sent, but only 24 are kept.
        for (int i = 0; i < 26; i++) {
            listener.onFrame(i, frame);
        }
        // Frames are stored 240 wide, with the height scaled to keep the aspect ratio. A 600x800
        // frame would give 800 * 240 / 600 = 320, in integer division.
        int height = frame.getHeight() * 240 / frame.getWidth();
        assertEquals("a frame's short side is held to the size asked for", 480f,
                ViewVideoRecorder.computeFrame(0, 0, 600, 800, 480)[4], 0f);
        String[] names = gifDir.list();
        Arrays.sort(names);
        // Each stored name is index_240_height.raw, so 24 files run from 0 to 23.
        assertEquals("the first 24 frames only", 24, names.length);
        assertTrue(Arrays.asList(names).contains("23_240_" + height + ".raw"));
        // loadBitmap reads a raw file back at the size in its name, and the result must equal the
        // frame scaled to 240 by the computed height.
        assertTrue(ViewVideoRecorder.loadBitmap(new File(gifDir, "0_240_" + height + ".raw").getPath(), 240, height)
                .sameAs(Bitmap.createScaledBitmap(frame, 240, height, true)));

        // The end of the recording opens the preview with the MP4's first frame.
        Bitmap first = solid(320, 180, Color.GREEN);
        // The retriever shadow supplies the MP4's frame at time 1, which the preview must then
        // show as its picture.
        ShadowMediaMetadataRetriever.addFrame(listener.file.getPath(), 1, first);
        listener.onEncodingFinished();
        idle(100);
        GifPreviewFragment preview = activity.photoPreviewFragment;
        assertEquals(listener.file.getPath(), preview.filePath);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(listener.file.getPath()));
        assertTrue(activity.findViewById(R.id.dw).isEnabled());
        assertTrue(((BitmapDrawable) preview.previewImage.getDrawable()).getBitmap().sameAs(first));
        assertEquals(app.getString(R.string.fh), preview.titleText.getText().toString());
        assertEquals(View.VISIBLE, preview.playIcon.getVisibility());
        assertEquals(View.VISIBLE, preview.saveGifLayout.getVisibility());
        // The GIF button's height follows the first frame's aspect ratio, width * 180 / 320: a
        // width of 640 gives 360.
        assertEquals(preview.saveGifLayout.getLayoutParams().width * 180 / 320, preview.saveGifLayout.getLayoutParams().height);

        // A recording that ends after the user left the editor is reported to no one.
        controller.pause().stop().destroy();
        listener.onEncodingFinished();
        idle(100);
    }

    /** What the video save hands on: frame i (colour frameColor(i)) in gifImg, and the MP4's path. */
    private GifPreviewFragment openVideoPreview(CutpasteActivity activity) {
        // The frames go to the gifImg dir the video save uses, where the preview's GIF export
        // reads them.
        String gifDir = StorageHelper.getCacheDir(app).getAbsolutePath() + "/gifImg";
        new File(gifDir).mkdirs();
        // nanoTime keeps each MP4 name distinct.
        File mp4 = new File(StorageHelper.getOutputDir(app), System.nanoTime() + ".mp4");
        // The listener is constructed directly, so the preview opens without any recording or
        // encoder.
        VideoSaveListener listener = new VideoSaveListener(activity.editorFragment, gifDir, mp4);
        for (int i = 0; i < 24; i++) {
            listener.onFrame(i, solid(320, 400, frameColor(i)));
        }
        // Frame 0's colour is given as the MP4's first frame, so the preview has a picture.
        ShadowMediaMetadataRetriever.addFrame(mp4.getPath(), 1, solid(320, 400, frameColor(0)));
        listener.onEncodingFinished();
        idle(100);
        return activity.photoPreviewFragment;
    }

    @Test
    public void videoPreviewPlaysInALoopSavesTheGifInFrameOrderAndShares() throws Exception {
        CutpasteActivity activity = openEditor();
        GifPreviewFragment preview = openVideoPreview(activity);
        DataSource video = DataSource.toDataSource(preview.filePath);
        // The video lasts 1000 ms, and rendering start is reported at 40 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
        info.scheduleInfoAtOffset(40, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(video, info);

        preview.playIcon.performClick();
        // Robolectric creates no surface on its own, so the listener is called by hand to let the
        // player attach and start.
        preview.shareTextureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        idle(100);
        ShadowMediaPlayer player = shadowOf(preview.videoPlayer.mediaPlayer);
        assertEquals(video, player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(View.INVISIBLE, preview.playIcon.getVisibility());
        assertEquals(View.INVISIBLE, preview.videoMask.getVisibility());
        // Idling 1500 ms runs past the 1000 ms end. Finding STARTED again shows that the end
        // restarts playback.
        idle(1500);
        assertEquals("plays again after the end", ShadowMediaPlayer.State.STARTED,
                shadowOf(preview.videoPlayer.mediaPlayer).getState());

        preview.saveGifLayout.performClick();
        // The c4 toast marks the GIF as saved, and by then the frames dir has been deleted.
        waitFor("the GIF", () -> app.getString(R.string.c4).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(preview.progressDialog.isShowing());
        assertFalse("the frames are gone", new File(StorageHelper.getCacheDir(app), "gifImg").exists());
        // Waits until no thread is running SaveGifClickListener code, so the GIF file is complete
        // before it is read.
        waitFor("the GIF's worker thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(SaveGifClickListener.class.getName()))));
        File gif = null;
        // The last .gif path handed to the media scanner is taken as the saved GIF.
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            gif = path.endsWith(".gif") ? new File(path) : gif;
        }
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(24, reader.getNumImages(true));
            for (int i = 0; i < 24; i++) {
                BufferedImage image = reader.read(i);
                int red = (image.getRGB(image.getWidth() / 2, image.getHeight() / 2) >> 16) & 0xff;
                // Order is checked by colour: each frame's centre red must be within 6 of 10 * i,
                // so neighbouring frames, which are 10 apart, cannot pass for each other.
                assertTrue("frame " + i + " red " + red, Math.abs(red - Color.red(frameColor(i))) <= 6);
            }
        }
        // After the reset, the toast checked next can only come from the second tap.
        ShadowToast.reset();
        preview.saveGifLayout.performClick();
        assertEquals("a second tap only says it is saved", app.getString(R.string.c4), ShadowToast.getTextOfLatestToast());

        // Sharing a video hands the app's share page to the platform.
        preview.shareGrid.getChildAt(2).findViewById(R.id.ad).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(AppConfig.SHARE_URL));
        // The text begins with f8.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.f8)));
        assertEquals(ShareMedia.SINA + app.getString(R.string.fl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoPreviewSharesTheFileClosesAndFinishes() throws Exception {
        CutpasteActivity activity = openEditor();
        save(activity);
        GifPreviewFragment preview = activity.photoPreviewFragment;
        // Child 0 is ShareMedia.QQ. For a photo, the JPEG goes in EXTRA_STREAM as a file Uri.
        preview.shareGrid.getChildAt(0).findViewById(R.id.ad).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(preview.filePath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(ShareMedia.QQ + app.getString(R.string.fl), ShadowToast.getTextOfLatestToast());

        // A frames dir is created so the close can be seen to delete it.
        new File(StorageHelper.getCacheDir(app), "gifImg/0_240_320.raw").getParentFile().mkdirs();
        // Clicking j5 removes the preview fragment and leaves the editor open.
        preview.getView().findViewById(R.id.j5).performClick();
        assertFalse(preview.isAdded());
        assertFalse("close drops kept frames", new File(StorageHelper.getCacheDir(app), "gifImg").exists());
        assertFalse(activity.isFinishing());

        save(activity);
        // Clicking j8 on the preview finishes the editor.
        activity.photoPreviewFragment.getView().findViewById(R.id.j8).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoSaveAfterAClosedPreviewRunsOnToTheEncoder() throws Exception {
        CutpasteActivity activity = openEditor();
        // A photo save and a close come first, so the video save that follows starts after a
        // closed preview.
        save(activity);
        activity.photoPreviewFragment.getView().findViewById(R.id.j5).performClick();
        StickerUtils.broadcastStickerPath(activity, writeSticker("gif"));
        waitFor("the animated sticker", () -> activity.editorFragment.netImageItems != null
                && !activity.editorFragment.netImageItems.isEmpty());
        activity.findViewById(R.id.dw).performClick();
        RuntimeException stop = assertThrows(RuntimeException.class, () -> idle(500));
        assertEquals("the host's limit, not the closed preview's", "isCodecSupported", stop.getCause().getStackTrace()[0].getMethodName());
    }

    @Test
    public void templateMaskIsExportedAsTheEditorShowsIt() throws Exception {
        CutpasteActivity activity = openEditor();
        CutpasteEditFragment editor = activity.editorFragment;
        // Clicking km brings up the template strip hj.
        activity.findViewById(R.id.km).performClick();
        idle(100);
        RecyclerView list = activity.findViewById(R.id.hj);
        // more, original, the two asset templates, then the server's (inserted when they arrive)
        waitFor("the template strip", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 4);
        // The index of the template whose photo path starts with template/t02/, found by scanning
        // the strip's items.
        int t02 = -1;
        BaseListAdapter strip = (BaseListAdapter) list.getAdapter();
        for (int i = 0; i < strip.getItemCount(); i++) {
            Object item = strip.getItem(i);
            if (item instanceof BelribexMuban && ((BelribexMuban) item).getPhotoPath().startsWith("template/t02/")) {
                t02 = i;
            }
        }
        // Scrolling first gives the item a view holder before it is clicked.
        list.scrollToPosition(t02);
        idle(100);
        list.findViewHolderForAdapterPosition(t02).itemView.performClick();
        waitFor("the mask", () -> editor.svgView != null);
        // The extra idle gives svgView time to build its shapePath.
        idle(300);
        assertNotNull(editor.svgView.shapePath);
        View screen = editor.canvasLayout;
        // The canvas as drawn on screen, for comparison with the saved JPEG.
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        save(activity);
        Bitmap out = BitmapFactory.decodeFile(activity.photoPreviewFragment.filePath);
        // Window positions turn points relative to svgView into coordinates in the canvasLayout
        // bitmap.
        int[] svgAt = new int[2];
        int[] canvasAt = new int[2];
        editor.svgView.getLocationInWindow(svgAt);
        screen.getLocationInWindow(canvasAt);
        // Inside the diamond the photo, outside it the frame: the same in the JPEG as on screen.
        for (float[] at : new float[][]{{0.5f, 0.3f}, {0.5f, 0.7f}, {0.03f, 0.03f}, {0.97f, 0.97f}}) {
            int onScreen = shown.getPixel(svgAt[0] - canvasAt[0] + (int) (at[0] * editor.svgView.getWidth()),
                    svgAt[1] - canvasAt[1] + (int) (at[1] * editor.svgView.getHeight()));
            int inJpeg = out.getPixel((int) (at[0] * out.getWidth()), (int) (at[1] * out.getHeight()));
            String where = at[0] + "," + at[1] + " " + Integer.toHexString(onScreen) + " " + Integer.toHexString(inJpeg);
            // Red and blue must agree at each point. A colour outside both ranges passes only if
            // it is outside both in the other image too.
            assertEquals(where, isColor(onScreen, Color.RED), isColor(inJpeg, Color.RED));
            assertEquals(where, isColor(onScreen, Color.BLUE), isColor(inJpeg, Color.BLUE));
        }
        // A third of the way down the canvas, the photo's red shows through the mask.
        assertTrue(isColor(shown.getPixel(screen.getWidth() / 2, screen.getHeight() / 3), Color.RED));
    }
}
