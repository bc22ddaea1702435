/*
 * Runs the camera screen. It builds the controls over a CameraPreview, starts the preview in
 * onResume, and finishes camera setup in the onCameraStarted callback, which sets the cameraReady
 * flag that the shutter and flash controls check. Beauty level, filter and blur live in shared
 * FilterData and AdjustmentData objects, and each change to them is pushed to the preview; a
 * FilterListFragment added on demand reports filter choices through a listener. A shutter tap
 * either captures at once or hands off to CameraHandler for a countdown; takePicture then arms a
 * capture callback that crops the photo to the chosen aspect-ratio window and saves it. Aspect
 * ratios resize the top and bottom mask views and switch the button icons between two drawable
 * sets.
 */
package com.belribex.lolicam;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.camera.CameraPreview;
import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Most buttons share this class as their click listener, dispatched by view id in onClick, and
 * onResume passes it to startPreview as the camera state listener.
 */
public class CameraFragment extends BaseFragment implements View.OnClickListener, CameraManager.CameraStateListener {

    /**
     * These four are read only inside takePicture's capture callback to pick which editor entry
     * point gets the saved photo; nothing in this class assigns them.
     */
    String stickerFileType;
    String stickerUrl;
    String templateId;
    String templateUrl;
    private CameraPreview cameraPreview;
    private ImageButton closeButton;
    private ImageButton menuButton;
    private ImageButton switchButton;
    private ImageButton flashButton;
    private ImageButton beautyButton;
    private ImageButton shutterButton;
    private ImageButton filterButton;
    private View filterLayout;
    private View beautyLayout;

    /**
     * Holds 0, 3 or 1; switchFlashMode cycles them in the order 0, 3, 1, and mode 0 is also forced
     * when the camera reports no flash.
     */
    private int flashMode;
    /**
     * Copied from onCameraStarted; while true, setUiVisible never makes flashButton visible again.
     */
    private boolean noFlash;

    private FilterData filterData;
    private AdjustmentData adjustmentData;
    /**
     * Fraction chosen by the five beauty texts (0, 0.05, 0.35, 0.6 or 0.8), multiplied by 100
     * before it reaches AdjustmentData; takePicture reports it only when non-zero.
     */
    private float beautyLevel;
    private TextView selectedBeautyText;

    /**
     * True between onCameraStarted and onCameraStopped; the shutter, switchFlashMode and
     * applyFlashMode do nothing while it is false.
     */
    private boolean cameraReady;
    /**
     * Path of the most recent saved photo; besides feeding the editor or scanner, a non-null value
     * makes onPause pass false to setPreviewEnabled.
     */
    private String lastSavedPath;

    private TextView beautyLabel;
    TextView countText;
    TextView autoSaveText;

    private ImageView selectedRatioIcon;
    private ImageView ratio169Icon;
    private ImageView ratioFullIcon;
    private ImageView ratio34Icon;
    private ImageView ratio43Icon;
    private ImageView ratio11Icon;

    private TextView beautyOffText;
    private TextView beautyLowText;
    private TextView beautyMidText;
    private TextView beautyHighText;
    private TextView beautyMaxText;

    private TextView flashText;

    /**
     * 0 full screen, 1 is 3:4, 2 is 1:1, 3 is 4:3, 4 is 16:9, going by the labels takePicture
     * reports; -1 means none yet, so the first selectRatio call always runs.
     */
    private int ratioIndex = -1;

    private DisplayMetrics displayMetrics;

    /**
     * Wall-clock time of the last accepted capture, used by takePicture to drop taps that come
     * within 2000 ms of it.
     */
    private long lastCaptureTime;
    /**
     * Set only by setUiVisible; onCameraStarted reads it to decide whether flashButton may be
     * shown.
     */
    private boolean isVisibleUi;

    public FilterListFragment filterPanel;
    private FilterListFragment.OnFilterChangeListener filterListener;

    private View topBar;
    private View previewFrame;
    private View bottomPanel;
    /**
     * Measured in selectRatio, falling back to screen values before layout; cropToPreviewExact
     * uses previewWidth as its reference width.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Toggled by the auto-save row and never written to preferences, so it starts false for each
     * new fragment instance.
     */
    boolean autoSaveEnabled = false;
    /**
     * Unlike auto-save, this is restored from and written to the "isCount" preference.
     */
    public boolean isCountEnabled;
    ImageView autoSaveButton;
    ImageView autoCountButton;
    private ImageView flashIcon;
    private View autoSaveLayout;
    private View autoCountLayout;
    private View flashLayout;
    View menuLayout;
    View moreLayout;
    private ImageButton moreButton;
    View toastSave;
    private View toastSaveDone;
    private TextView delayHintText;
    /**
     * Created on the first countdown capture and reused afterwards; the lens switch reads its
     * countdown to block switching near the end of a countdown.
     */
    public CameraHandler handler;

    /**
     * Tracks setControlsVisible only; it is separate from isVisibleUi, which setUiVisible
     * maintains.
     */
    public boolean uiVisible = true;

    /**
     * Cuts the captured bitmap down to the strip the user saw between the top mask (previewFrame)
     * and the bottom panel. The strip starts at previewFrame's bottom edge and is previewWidth
     * wide, and every coordinate is scaled by one factor taken from the widths. The input bitmap
     * is recycled, so the caller must use only the returned one; a null input returns null.
     */
    private Bitmap cropToPreviewExact(Bitmap bitmap) {
        Bitmap cropped = null;
        int left = previewFrame.getLeft();
        int top = previewFrame.getBottom();
        int cropWidth = previewWidth;
        // Height of the visible window. For 3:4 on a 1080x1920 view with a 126 px top mask and 354
        // px bottom panel, this is 1566 - 126 = 1440.
        int cropHeight = bottomPanel.getTop() - previewFrame.getBottom();

        if (bitmap != null) {
            // The capture can be smaller than the view. With a 720-wide bitmap and previewWidth
            // 1080, scaleX is about 0.667, so top 126 becomes 84, the width 720 and the height
            // 960. Height is scaled by the width factor, which assumes the capture and the view
            // share an aspect.
            if (bitmap.getWidth() != previewWidth) {
                float scaleX = (float) bitmap.getWidth() / (float) previewWidth;

                left = (int) ((float) left * scaleX);
                top = (int) ((float) top * scaleX);
                cropWidth = (int) ((float) cropWidth * scaleX);
                cropHeight = (int) ((float) cropHeight * scaleX);
            }

            // Keeps the rectangle inside the bitmap, since Bitmap.createBitmap throws on an
            // out-of-range area. If the region runs past the right edge it is shifted left, or,
            // when wider than the bitmap, reset to x 0 at full width. The vertical check below
            // does the same for height.
            if (left + cropWidth > bitmap.getWidth()) {
                if (bitmap.getWidth() > cropWidth) {
                    left = bitmap.getWidth() - cropWidth;
                } else {
                    left = 0;
                    cropWidth = bitmap.getWidth();
                }
            }

            if (top + cropHeight > bitmap.getHeight()) {
                if (bitmap.getHeight() > cropHeight) {
                    top = bitmap.getHeight() - cropHeight;
                } else {
                    top = 0;
                    cropHeight = bitmap.getHeight();
                }
            }

            cropped = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight, null, false);
            // The source is freed right after the copy is made; the cropped bitmap is a separate
            // object.
            bitmap.recycle();
        }

        return cropped;
    }

    // Drives the delayed-capture countdown, one step per second.
    static final class CameraHandler extends WeakHandler {

        /**
         * -1 means idle. A run starts at 4 and is decremented before display, so the hint shows 3,
         * 2 and 1 a second apart and the capture fires on the step that reaches 0.
         */
        int countdown = -1;

        public CameraHandler(CameraFragment fragment) {
            super(fragment);
        }

        @Override
        public final void handleWeakMessage(Object target, Message msg) {
            CameraFragment fragment = (CameraFragment) target;
            switch (msg.what) {
                case 100:
                    // A step arriving while idle starts a new run; a step during a run continues
                    // it.
                    if (countdown < 0) {
                        countdown = 4;
                    }
                    if (countdown > 0) {
                        countdown--;
                        // Last step: the counter returns to idle before the capture, so a later
                        // shutter tap starts a fresh run.
                        if (countdown == 0) {
                            countdown = -1;
                            if (fragment != null) {
                                if (fragment.delayHintText != null) {
                                    // countdown is already -1 here, so the hint is hidden before
                                    // takePicture runs.
                                    if (countdown > 0) {
                                        fragment.delayHintText.setVisibility(View.VISIBLE);
                                        fragment.delayHintText.setText(String.valueOf(countdown));
                                    } else {
                                        fragment.delayHintText.setVisibility(View.INVISIBLE);
                                    }
                                }
                                fragment.takePicture();
                                // Restores the controls that the shutter handler hid with
                                // setControlsVisible(false) before starting the countdown.
                                fragment.setControlsVisible(true);
                            }
                            break;
                        }
                        // Intermediate step: shows the remaining number, for example "2" after the
                        // second step.
                        if (fragment != null) {
                            if (fragment.delayHintText != null) {
                                if (countdown > 0) {
                                    fragment.delayHintText.setVisibility(View.VISIBLE);
                                    fragment.delayHintText.setText(String.valueOf(countdown));
                                } else {
                                    fragment.delayHintText.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                        // The next step is queued as a delayed Runnable that sends message 100
                        // again, one second later.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendEmptyMessage(100);
                            }
                        }, 1000L);
                    }
                    break;
                // Puts the counter back to idle and removes any message 100 already in the queue.
                case 200:
                    countdown = -1;
                    removeMessages(100);
                    break;
            }
        }
    }

    /**
     * Inflates the layout, sizes the preview to a 720x1280 surface and the overlay to match, wires
     * every control with its state drawables, and restores saved preferences. The order at the end
     * matters: selectRatio needs menuLayout, previewFrame and bottomPanel found first, and the
     * closing performClick needs adjustmentData created before it.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.ba, container, false);
        displayMetrics = getResources().getDisplayMetrics();

        int screenWidth = displayMetrics.widthPixels;
        // Overlay height keeps the 720:1280 shape of the surface at screen width; a 1080 px wide
        // screen gives 1080 * 1280 / 720 = 1920.
        int previewHeight = displayMetrics.widthPixels * 1280 / 720;

        cameraPreview = (CameraPreview) view.findViewById(R.id.bc);
        // Pins the surface buffer to 720x1280 whatever the view size, which is why captured
        // bitmaps can be narrower than the view and need scaling when cropped.
        cameraPreview.getHolder().setFixedSize(720, 1280);
        CameraEngine surfaceEngine = cameraPreview;
        // The engine fields are updated, and a layout requested, only when they differ from
        // 720x1280, so a repeat call causes no extra layout pass.
        if (surfaceEngine.surfaceWidth != 720 || surfaceEngine.surfaceHeight != 1280) {
            surfaceEngine.surfaceWidth = 720;
            surfaceEngine.surfaceHeight = 1280;
            surfaceEngine.requestLayout();
        }

        View previewOverlay = view.findViewById(R.id.bb);
        // The overlay covers the preview and takes taps for it; onClick closes panels and menus
        // and triggers autofocus on these taps.
        previewOverlay.setOnClickListener(this);
        ViewGroup.LayoutParams previewParams = previewOverlay.getLayoutParams();
        previewParams.width = screenWidth;
        previewParams.height = previewHeight;
        previewOverlay.setLayoutParams(previewParams);

        topBar = view.findViewById(R.id.fh);
        // With the full-screen preference stored as the string "true", the top bar is pushed down
        // by a dp margin read from an integer resource.
        if (BelribexPrefs.getString(getHostContext(), UserInfoPrefs.fullScreenKey).equals("true")) {
            ConstraintLayout.LayoutParams topBarParams = (ConstraintLayout.LayoutParams) topBar.getLayoutParams();
            topBarParams.setMargins(0, DensityUtil.dpToPx(getHostContext(),
                    getHostContext().getResources().getInteger(R.integer.k)), 0, 0);
            topBar.setLayoutParams(topBarParams);
        }

        closeButton = (ImageButton) view.findViewById(R.id.b2);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.dl)
                .addStateRes(getHostContext(), R.drawable.dm)
                .applyTo(closeButton);
        closeButton.setOnClickListener(this);

        menuButton = (ImageButton) view.findViewById(R.id.b8);
        // Five drawables are registered here; selectRatio sets this button's level to a value from
        // 0 to 4.
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.hi)
                .addStateRes(getHostContext(), R.drawable.ha)
                .addStateRes(getHostContext(), R.drawable.h5).addStateRes(getHostContext(), R.drawable.hd)
                .addStateRes(getHostContext(), R.drawable.h8).applyTo(menuButton);
        menuButton.setOnClickListener(this);

        flashButton = (ImageButton) view.findViewById(R.id.b5);
        // Six drawables are registered; applyFlashMode and selectRatio set levels 0 to 5, with 0
        // to 2 used for one icon set and 3 to 5 for the other.
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.dy)
                .addStateRes(getHostContext(), R.drawable.ds)
                .addStateRes(getHostContext(), R.drawable.dv).addStateRes(getHostContext(), R.drawable.dz)
                .addStateRes(getHostContext(), R.drawable.dt).addStateRes(getHostContext(), R.drawable.dw)
                .applyTo(flashButton);
        flashButton.setOnClickListener(this);

        switchButton = (ImageButton) view.findViewById(R.id.b9);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.e1)
                .addStateRes(getHostContext(), R.drawable.e2)
                .applyTo(switchButton);
        switchButton.setOnClickListener(this);

        beautyButton = (ImageButton) view.findViewById(R.id.b1);
        beautyButton.setOnClickListener(this);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.dj)
                .addStateRes(getHostContext(), R.drawable.dk)
                .applyTo(beautyButton);

        shutterButton = (ImageButton) view.findViewById(R.id.b3);
        // The pressed-state entry is added before the default drawable so that a pressed shutter
        // matches it first.
        DrawableHelper.StateListBuilder shutterStates = DrawableHelper.stateDrawableBuilder();
        Drawable pressedDrawable = getHostContext().getResources().getDrawable(R.drawable.e5);
        shutterStates.states.add(new int[]{android.R.attr.state_pressed});
        shutterStates.drawables.add(pressedDrawable);
        shutterButton.setImageDrawable(shutterStates.addDrawableRes(getHostContext(), R.drawable.df).build());
        shutterButton.setOnClickListener(this);

        filterButton = (ImageButton) view.findViewById(R.id.b4);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.dp)
                .addStateRes(getHostContext(), R.drawable.dq)
                .applyTo(filterButton);
        filterButton.setOnClickListener(this);

        // Containers for the two panels; their visibility is how every other method tells whether
        // a panel is open.
        filterLayout = view.findViewById(R.id.d_);
        beautyLayout = view.findViewById(R.id.f8);

        beautyLabel = (TextView) view.findViewById(R.id.ld);

        beautyOffText = (TextView) view.findViewById(R.id.ap);
        // Each beauty option gets the same two-state background and text colour; selectBeauty
        // switches them through setSelected.
        applyBeautyStyle(beautyOffText);
        beautyOffText.setOnClickListener(this);

        beautyLowText = (TextView) view.findViewById(R.id.aq);
        applyBeautyStyle(beautyLowText);
        beautyLowText.setOnClickListener(this);

        beautyMidText = (TextView) view.findViewById(R.id.ar);
        applyBeautyStyle(beautyMidText);
        beautyMidText.setOnClickListener(this);

        beautyHighText = (TextView) view.findViewById(R.id.as);
        applyBeautyStyle(beautyHighText);
        beautyHighText.setOnClickListener(this);

        beautyMaxText = (TextView) view.findViewById(R.id.at);
        applyBeautyStyle(beautyMaxText);
        beautyMaxText.setOnClickListener(this);

        menuLayout = view.findViewById(R.id.fg);
        // Same full-screen test as for the top bar; here the menu gets 12 dp side margins and a
        // top margin from a different integer resource.
        if (BelribexPrefs.getString(getHostContext(), UserInfoPrefs.fullScreenKey).equals("true")) {
            ConstraintLayout.LayoutParams menuParams = (ConstraintLayout.LayoutParams) menuLayout.getLayoutParams();
            menuParams.setMargins(DensityUtil.dpToPx(getHostContext(), 12.0f),
                    DensityUtil.dpToPx(getHostContext(), getHostContext().getResources().getInteger(R.integer.b3)),
                    DensityUtil.dpToPx(getHostContext(), 12.0f), 0);
            menuLayout.setLayoutParams(menuParams);
        }

        previewFrame = view.findViewById(R.id.l3);
        bottomPanel = view.findViewById(R.id.ay);

        // Views found by tag are optional in the layout, so every use of moreLayout, moreButton
        // and the auto-save, count and flash views is null-checked.
        moreLayout = view.findViewWithTag("layout_more");
        moreButton = (ImageButton) view.findViewWithTag("btn_more");

        if (moreButton != null) {
            if (BelribexPrefs.getString(getHostContext(), UserInfoPrefs.fullScreenKey).equals("true")) {
                ConstraintLayout.LayoutParams moreParams = (ConstraintLayout.LayoutParams) moreLayout.getLayoutParams();
                moreParams.setMargins(DensityUtil.dpToPx(getHostContext(), 12.0f),
                        DensityUtil.dpToPx(getHostContext(), getHostContext().getResources().getInteger(R.integer.b3)),
                        DensityUtil.dpToPx(getHostContext(), 12.0f), 0);
                moreLayout.setLayoutParams(moreParams);
            }

            DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.e3)
                    .addStateRes(getHostContext(), R.drawable.e4)
                    .applyTo(moreButton);

            // Opening the more panel always closes the main menu, while the more panel itself
            // toggles between visible and invisible.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreLayout != null) {
                        menuLayout.setVisibility(View.INVISIBLE);
                        moreLayout.setVisibility(moreLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            });
        }

        autoSaveButton = (ImageView) view.findViewWithTag("btn_auto_save");
        autoSaveLayout = view.findViewWithTag("auto_save_layout");
        autoSaveText = (TextView) view.findViewWithTag("camera_auto_save_txt");
        toastSave = view.findViewWithTag("toast_save");
        toastSaveDone = view.findViewWithTag("toast_save_done");

        // The auto-save row is wired only when all four of its views exist; toastSaveDone is not
        // part of this check.
        if (autoSaveLayout != null && autoSaveButton != null && autoSaveText != null && toastSave != null) {
            DrawableHelper.stateDrawableBuilder()
                    .addStateRes(getHostContext(), R.drawable.dh)
                    .addDrawableRes(getHostContext(), R.drawable.dg)
                    .applyTo(autoSaveButton);

            ShapeFactory.create().cornerRadius(getHostContext(), 4.0f)
                    .solidColor(getHostContext().getResources().getColor(R.color.hf))
                    .into(toastSave);

            ShapeFactory.create().cornerRadius(getHostContext(), 4.0f)
                    .solidColor(getHostContext().getResources().getColor(R.color.hc))
                    .into(toastSaveDone);

            // Turning auto-save off dims the label and returns at once; turning it on brightens it
            // and shows the toastSave view for about two seconds.
            autoSaveLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autoSaveButton.isSelected()) {
                        autoSaveButton.setSelected(false);
                        autoSaveText.setAlpha(0.5f);
                        autoSaveEnabled = false;
                        return;
                    }
                    autoSaveButton.setSelected(true);
                    autoSaveText.setAlpha(1.0f);

                    final View toastView = toastSave;
                    if (toastView != null) {
                        toastView.setVisibility(View.VISIBLE);
                        // Only onFinish matters; a 2000 ms timer with 1000 ms ticks hides the
                        // toast when it ends.
                        new CountDownTimer(2000L, 1000L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                toastView.setVisibility(View.GONE);
                            }
                        }.start();
                    }
                    autoSaveEnabled = true;
                }
            });
        }

        autoCountButton = (ImageView) view.findViewWithTag("btn_auto_count");
        autoCountLayout = view.findViewWithTag("auto_count_layout");
        countText = (TextView) view.findViewWithTag("camera_count_txt");
        delayHintText = (TextView) view.findViewWithTag("tv_delay_capture_hint");

        if (autoCountLayout != null && autoCountButton != null && countText != null) {
            DrawableHelper.stateDrawableBuilder()
                    .addStateRes(getHostContext(), R.drawable.count_checked)
                    .addDrawableRes(getHostContext(), R.drawable.dn)
                    .applyTo(autoCountButton);

            // Restores the countdown setting from the stored string; any value other than "true"
            // or "false" leaves the button unselected and isCountEnabled false.
            if (BelribexPrefs.getString(getHostContext(), "isCount").equals("true")) {
                autoCountButton.setSelected(true);
                countText.setAlpha(1.0f);
                isCountEnabled = true;
            } else if (BelribexPrefs.getString(getHostContext(), "isCount").equals("false")) {
                autoCountButton.setSelected(false);
                countText.setAlpha(0.5f);
                isCountEnabled = false;
            }

            // Each tap flips the countdown setting, updates the label alpha and writes the new
            // value straight to preferences.
            autoCountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (autoCountButton.isSelected()) {
                        autoCountButton.setSelected(false);
                        countText.setAlpha(0.5f);
                        isCountEnabled = false;
                        BelribexPrefs.putString2(getHostContext(), "isCount", "false");
                    } else {
                        autoCountButton.setSelected(true);
                        countText.setAlpha(1.0f);
                        isCountEnabled = true;
                        BelribexPrefs.putString2(getHostContext(), "isCount", "true");
                    }
                }
            });
        }

        flashIcon = (ImageView) view.findViewWithTag("btn_flash_camera");
        flashLayout = view.findViewWithTag("flash_layout");
        flashText = (TextView) view.findViewWithTag("camera_flash_txt");

        // Three drawables for the flash row; applyFlashMode with an argument sets level 0 for mode
        // 0, 2 for mode 3 and 1 for mode 1.
        if (flashLayout != null && flashIcon != null && flashText != null) {
            DrawableHelper.stateBuilder()
                    .addStateRes(getHostContext(), R.drawable.dx)
                    .addStateRes(getHostContext(), R.drawable.du)
                    .addStateRes(getHostContext(), R.drawable.e0)
                    .applyTo(flashIcon);
        }

        // Each ratio icon has two levels: selectRatio sets 1 on the chosen icon and 0 on the one
        // it replaces.
        ratioFullIcon = (ImageView) view.findViewById(R.id.ha);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.hh)
                .addStateRes(getHostContext(), R.drawable.hj)
                .applyTo(ratioFullIcon);
        ratioFullIcon.setOnClickListener(this);

        ratio34Icon = (ImageView) view.findViewById(R.id.hb);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.h_)
                .addStateRes(getHostContext(), R.drawable.hb)
                .applyTo(ratio34Icon);
        ratio34Icon.setOnClickListener(this);

        ratio11Icon = (ImageView) view.findViewById(R.id.hc);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.h4)
                .addStateRes(getHostContext(), R.drawable.h6)
                .applyTo(ratio11Icon);
        ratio11Icon.setOnClickListener(this);

        ratio43Icon = (ImageView) view.findViewById(R.id.hd);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.hc)
                .addStateRes(getHostContext(), R.drawable.he)
                .applyTo(ratio43Icon);
        ratio43Icon.setOnClickListener(this);

        ratio169Icon = (ImageView) view.findViewById(R.id.he);
        DrawableHelper.stateBuilder().addStateRes(getHostContext(), R.drawable.h7)
                .addStateRes(getHostContext(), R.drawable.h9)
                .applyTo(ratio169Icon);
        ratio169Icon.setOnClickListener(this);

        // Starts in full screen. Because ratioIndex starts at -1, this first call always lays out
        // the masks and icon levels.
        selectRatio(ratioFullIcon, 0);

        Fragment homeFragment = getHostActivity().getFragmentManagerCompat()
                .findFragmentByTag(HomeFragment.class.getName());
        // The controls start hidden when a HomeFragment is attached and shown, and visible
        // otherwise.
        setUiVisible(!(homeFragment != null && homeFragment.isAdded() && !homeFragment.isHidden()));

        // A filter panel that already exists under its class-name tag is reconnected here;
        // otherwise toggleFilterPanel creates it on first use.
        filterPanel = (FilterListFragment) findFragment(FilterListFragment.class.getName());
        if (filterPanel != null) {
            initFilterListener();
        }

        // A fresh AdjustmentData at intensity 35 is pushed with the current filterData, which is
        // null at this point unless set elsewhere.
        adjustmentData = new AdjustmentData();
        adjustmentData.setBeatifyIntensity(35.0f);
        cameraPreview.setFilter(filterData, adjustmentData);

        // Selecting the middle option runs selectBeauty(0.35), which marks that text selected and
        // sets the intensity to 0.35 * 100 = 35.
        beautyMidText.performClick();

        return view;
    }

    /**
     * Keeps the screen on, resumes the preview, re-applies the filter that onPause cleared, and
     * starts the camera with this fragment as listener, so onCameraStarted follows.
     */
    @Override
    public void onResume() {
        super.onResume();
        setKeepScreenOn(true);

        if (cameraPreview != null) {
            cameraPreview.onResume();
            cameraPreview.setFilter(filterData, adjustmentData);

            CameraPreview preview = cameraPreview;
            // Camera id 1 is used when the preview has none recorded (-1); otherwise the last
            // camera, including one chosen by a lens switch, is reopened.
            int cameraId = cameraPreview.cameraId != -1 ? cameraPreview.cameraId : 1;
            preview.startPreview(cameraId, CameraFragment.this);
        }
    }

    /**
     * Reverses onResume: clears the keep-screen-on flag, pauses the preview and detaches the
     * filter from it, while filterData and adjustmentData stay in this fragment for the next
     * resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        setKeepScreenOn(false);

        if (cameraPreview != null) {
            cameraPreview.onPause();
            cameraPreview.setFilter(null, null);
            // Passes true only while no photo has been saved during this fragment's life; after
            // the first save it passes false.
            cameraPreview.setPreviewEnabled(lastSavedPath == null);
        }
    }

    /**
     * Releases the preview's camera resources when the view goes away; onCreateView builds a new
     * setup if the view returns.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }

    /**
     * Routes every click registered with this listener by view id: the top-bar buttons, shutter,
     * filter, the preview overlay, the five ratio icons and the five beauty texts.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b1:
                toggleBeautyPanel();
                break;

            // Exit logs an event, ignoring any tracking failure, and then leaves by one of two
            // routes.
            case R.id.b2:
                BaseActivity activity = getHostActivity();
                try {
                    AnalyticsTracker.trackEvent(activity, "camera_exit");
                } catch (Exception ignored) {
                }
                MainActivity mainActivity = (MainActivity) getHostActivity();
                // With the boolean resource false, exit always shows the home fragment. With it
                // true, home is shown unless the launching intent's navigation tag equals
                // cameraTag, in which case the activity's back handling runs. Nothing happens when
                // the activity is missing or finishing.
                if (mainActivity != null && !mainActivity.isFinishing()
                        && !getResources().getBoolean(R.bool.k)) {
                    mainActivity.showHomeFragment();
                } else if (mainActivity != null && !mainActivity.isFinishing()
                        && getResources().getBoolean(R.bool.k)
                        && !MainActivity.cameraTag.equals(getHostActivity().getIntent().getStringExtra(MainActivity.navigationTagKey))) {
                    mainActivity.showHomeFragment();
                } else if (mainActivity != null && !mainActivity.isFinishing()
                        && getResources().getBoolean(R.bool.k)
                        && MainActivity.cameraTag.equals(getHostActivity().getIntent().getStringExtra(MainActivity.navigationTagKey))) {
                    mainActivity.onBackPressed();
                }
                break;

            // Ignored until the camera has reported it started. Both menus close first, so they
            // are out of the way for the capture.
            case R.id.b3:
                if (cameraReady) {
                    if (moreLayout != null) {
                        moreLayout.setVisibility(View.INVISIBLE);
                    }
                    menuLayout.setVisibility(View.INVISIBLE);

                    // With countdown on, the controls hide and the first step message starts the
                    // run; CameraHandler calls takePicture when it reaches zero.
                    if (isCountEnabled) {
                        setControlsVisible(false);
                        if (handler == null) {
                            handler = new CameraHandler(CameraFragment.this);
                        }
                        handler.sendEmptyMessage(100);
                    } else {
                        takePicture();
                    }
                }
                break;

            case R.id.b4:
                toggleFilterPanel();
                break;

            case R.id.b5:
                switchFlashMode();
                break;

            // Toggles the main menu; the more panel and the save toast are always closed, so at
            // most one menu stays open.
            case R.id.b8:
                boolean isShown = menuLayout.getVisibility() == View.VISIBLE;
                menuLayout.setVisibility(isShown ? View.INVISIBLE : View.VISIBLE);

                if (moreLayout != null) {
                    moreLayout.setVisibility(View.INVISIBLE);
                }
                if (toastSave != null) {
                    toastSave.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.b9:
                activity = getHostActivity();
                try {
                    AnalyticsTracker.trackEvent(activity, "camera_change_lens");
                } catch (Exception ignored) {
                }

                // The switch is allowed when idle or with two or more steps left; at countdown 1,
                // the last second, the tap is dropped so the lens cannot change just before
                // capture.
                if (handler == null || (handler.countdown > 1 || handler.countdown < 0)) {
                    if (moreLayout != null) {
                        moreLayout.setVisibility(View.INVISIBLE);
                    }
                    menuLayout.setVisibility(View.INVISIBLE);

                    CameraEngine engine = cameraPreview;
                    // previewListener is set by startPreview, which onResume calls, so a switch
                    // before the first resume only logs an error.
                    if (engine.previewListener == null) {
                        Log.e("CameraEngine", "Plz call startPreview(int, CameraEngineListener) before switching camera.");
                    } else if (CameraManager.getCameraCount() <= 0) {
                        Log.e("CameraEngine", "Fail to switch preview because there is no camera.");
                    } else if (CameraManager.getCameraCount() == 1) {
                        Log.e("CameraEngine", "Fail to switch preview because there is only one camera.");
                    } else {
                        // With at least two cameras, the switch runs as a SwitchTask posted to the
                        // engine's main handler rather than inline.
                        engine.mainHandler.post(new CameraEngine.SwitchTask(engine));
                    }
                }
                break;

            // A tap on the preview closes the filter panel, or else the beauty panel, never both.
            // It also closes the menus and starts an autofocus whose result is not used.
            case R.id.bb:
                if (filterLayout.getVisibility() == View.VISIBLE) {
                    toggleFilterPanel();
                } else if (beautyLayout.getVisibility() == View.VISIBLE) {
                    toggleBeautyPanel();
                }

                menuLayout.setVisibility(View.INVISIBLE);
                if (moreLayout != null) {
                    moreLayout.setVisibility(View.INVISIBLE);
                }
                if (toastSave != null) {
                    toastSave.setVisibility(View.INVISIBLE);
                }

                CameraManager.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
                break;

            // The five ratio icons pass indices 0 to 4 in the order full, 3:4, 1:1, 4:3, 16:9,
            // matching the labels in takePicture.
            case R.id.ha:
                selectRatio(ratioFullIcon, 0);
                break;

            case R.id.hb:
                selectRatio(ratio34Icon, 1);
                break;

            case R.id.hc:
                selectRatio(ratio11Icon, 2);
                break;

            case R.id.hd:
                selectRatio(ratio43Icon, 3);
                break;

            case R.id.he:
                selectRatio(ratio169Icon, 4);
                break;

            // Each beauty text passes its fraction; selectBeauty multiplies it by 100, so these
            // give intensities 0, 5, 35, 60 and 80.
            case R.id.ap:
                selectBeauty(beautyOffText, 0);
                break;

            case R.id.aq:
                selectBeauty(beautyLowText, 0.05f);
                break;

            case R.id.ar:
                selectBeauty(beautyMidText, 0.35f);
                break;

            case R.id.as:
                selectBeauty(beautyHighText, 0.6f);
                break;

            case R.id.at:
                selectBeauty(beautyMaxText, 0.8f);
                break;
        }
    }

    /**
     * Does nothing when the level is unchanged. Otherwise it moves the selected state from the old
     * text to the new one and pushes the new intensity to the preview. Comparing the exact float
     * constants works because every caller passes one of the same five literals.
     */
    private void selectBeauty(TextView beautyText, float level) {
        if (beautyLevel != level) {
            if (selectedBeautyText != null) {
                selectedBeautyText.setSelected(false);
            }
            beautyText.setSelected(true);

            beautyLevel = level;
            selectedBeautyText = beautyText;

            // AdjustmentData takes the intensity on a 0-100 scale; 0.6 becomes 60.
            adjustmentData.setBeatifyIntensity(beautyLevel * 100.0f);
            cameraPreview.setAdjustment(adjustmentData);
        }
    }

    /**
     * Lays out the masks for a ratio. previewFrame becomes the top mask and bottomPanel the bottom
     * one, and the gap between them is the visible window that cropToPreviewExact later cuts out.
     * It also switches button icons between the single-row and two-row sets. A repeat of the
     * current index is ignored.
     */
    private void selectRatio(ImageView selectedIcon, int ratioIndex) {
        if (this.ratioIndex != ratioIndex) {
            if (selectedRatioIcon != null) {
                selectedRatioIcon.setImageLevel(0);
            }
            selectedIcon.setImageLevel(1);

            selectedRatioIcon = selectedIcon;
            this.ratioIndex = ratioIndex;

            // Before the first layout the preview reports 0, as it does during onCreateView, so
            // the screen size is used instead.
            previewHeight = cameraPreview.getHeight();
            if (previewHeight == 0) {
                previewHeight = getScreenHeight();
            }
            previewWidth = cameraPreview.getWidth();
            if (previewWidth == 0) {
                previewWidth = screenWidth;
            }
            menuLayout.setVisibility(View.INVISIBLE);

            int bottomBarHeight;
            int frameHeight;
            boolean singleRowLayout;

            // bottomBarHeight first holds the visible window height and is then reused for the
            // remaining bottom space. For a 1080x1920 preview with a 126 px top mask (42 dp at
            // density 3), 3:4 gives window 1440 and bottom 354, and 1:1 gives window 1080 and
            // bottom 714.
            switch (this.ratioIndex) {
                case 1:
                    bottomBarHeight = previewWidth * 4 / 3;
                    frameHeight = DensityUtil.dpToPx(getHostActivity(), 42.0F);
                    bottomBarHeight = previewHeight - frameHeight - bottomBarHeight;
                    break;

                case 2:
                    bottomBarHeight = previewWidth;
                    frameHeight = DensityUtil.dpToPx(getHostActivity(), 42.0F);
                    bottomBarHeight = previewHeight - frameHeight - bottomBarHeight;
                    break;

                case 3:
                    bottomBarHeight = previewWidth * 3 / 4;
                    // 4:3 and 16:9 center the window. 4:3 gives window 810, top 555 and bottom
                    // 555. 16:9 gives window 607, top (1920 - 607) / 2 = 656 and bottom 657, so
                    // the odd pixel goes to the bottom mask.
                    frameHeight = (previewHeight - bottomBarHeight) / 2;
                    bottomBarHeight = previewHeight - frameHeight - bottomBarHeight;
                    break;

                case 4:
                    bottomBarHeight = previewWidth * 9 / 16;
                    frameHeight = (previewHeight - bottomBarHeight) / 2;
                    bottomBarHeight = previewHeight - frameHeight - bottomBarHeight;
                    break;

                // Full screen, and any other index, collapses both masks to zero height, and
                // takePicture skips cropping for index 0.
                default:
                    bottomBarHeight = 0;
                    frameHeight = 0;
                    break;
            }

            // Each height is set by modifying the existing LayoutParams and passing them back,
            // since the change only takes effect when setLayoutParams is called.
            ViewGroup.LayoutParams previewParams = previewFrame.getLayoutParams();
            previewParams.height = frameHeight;
            previewFrame.setLayoutParams(previewParams);

            previewParams = bottomPanel.getLayoutParams();
            previewParams.height = bottomBarHeight;
            bottomPanel.setLayoutParams(previewParams);

            // The stored pref string decides which ratios count as single-row. The resulting level
            // (0 or 1) picks the icon variant for close, switch, beauty, filter and more.
            if (!BelribexPrefs.getString(getHostContext(), UserInfoPrefs.fullScreenKey).equals("true")) {
                singleRowLayout = this.ratioIndex == 0;
                menuButton.setImageLevel(this.ratioIndex);
            } else {
                singleRowLayout = this.ratioIndex == 0 || this.ratioIndex == 2 || this.ratioIndex == 1;
                menuButton.setImageLevel(!singleRowLayout ? this.ratioIndex : 0);
            }

            closeButton.setImageLevel(singleRowLayout ? 0 : 1);
            switchButton.setImageLevel(singleRowLayout ? 0 : 1);
            beautyButton.setImageLevel(singleRowLayout ? 0 : 1);
            filterButton.setImageLevel(singleRowLayout ? 0 : 1);
            if (moreButton != null) {
                moreButton.setImageLevel(singleRowLayout ? 0 : 1);
            }

            // Moves the flash icon between its two sets without changing the mode: level 4 (mode
            // 1, two-row) becomes 1 when switching to single row, and 1 becomes 4 the other way.
            int flashLevel = flashButton.getDrawable().getLevel();
            if (flashLevel >= 3) {
                if (singleRowLayout) {
                    flashButton.setImageLevel(flashLevel - 3);
                }
            } else if (!singleRowLayout) {
                flashButton.setImageLevel(flashLevel + 3);
            }
        }
    }

    /**
     * Shows or hides the top controls and both masks together. Menus and the save toast are always
     * closed, whatever the value passed.
     */
    public final void setUiVisible(boolean visible) {
        this.isVisibleUi = visible;
        int viewVisibility = visible ? View.VISIBLE : View.INVISIBLE;

        closeButton.setVisibility(viewVisibility);
        switchButton.setVisibility(viewVisibility);
        menuButton.setVisibility(viewVisibility);
        if (moreButton != null) {
            moreButton.setVisibility(viewVisibility);
        }
        // Leaves in place the GONE that onCameraStarted sets when noFlash is true.
        if (!noFlash) {
            flashButton.setVisibility(viewVisibility);
        }

        // Closing the menus on every call keeps a menu from staying open over hidden controls.
        menuLayout.setVisibility(View.INVISIBLE);
        if (moreLayout != null) {
            moreLayout.setVisibility(View.INVISIBLE);
        }
        if (toastSave != null) {
            toastSave.setVisibility(View.INVISIBLE);
        }

        previewFrame.setVisibility(viewVisibility);
        bottomPanel.setVisibility(viewVisibility);
    }

    /**
     * Advances the mode 0 to 3, 3 to 1, and 1 (or any other value) to 0, then applies it. Any
     * argument is passed on only so that applyFlashMode updates the flash row instead of
     * flashButton.
     */
    private void switchFlashMode(String... args) {
        if (cameraReady) {
            if (flashMode == 0) {
                flashMode = 3;
            } else if (flashMode == 3) {
                flashMode = 1;
            } else {
                flashMode = 0;
            }

            // Only args[0] is forwarded; its text is never read, only whether it is present.
            if (args.length == 0) {
                applyFlashMode(flashMode);
            } else {
                applyFlashMode(flashMode, args[0]);
            }
        }
    }

    /**
     * Stores the mode and passes it to CameraManager. With no argument the result shows on
     * flashButton, in the set of levels (0-2 or 3-5) that selectRatio chose for the layout. With
     * any argument it shows on
     * flashIcon and on the alpha of flashText, which is dimmed to 0.5 for mode 0.
     */
    private void applyFlashMode(int mode, String... args) {
        if (cameraReady) {
            flashMode = mode;
            CameraManager.setFlashMode(flashMode);

            if (args.length == 0) {
                // Update flash icon
                boolean singleRowLayout = flashButton.getDrawable().getLevel() < 3;
                if (flashMode == 0) {
                    flashButton.setImageLevel(singleRowLayout ? 2 : 5);
                } else if (flashMode == 3) {
                    flashButton.setImageLevel(singleRowLayout ? 0 : 3);
                } else {
                    flashButton.setImageLevel(singleRowLayout ? 1 : 4);
                }
            } else {
                if (flashMode == 0) {
                    flashIcon.setImageLevel(0);
                    flashText.setAlpha(0.5f);
                } else if (flashMode == 3) {
                    flashIcon.setImageLevel(2);
                    flashText.setAlpha(1.0f);
                } else {
                    flashIcon.setImageLevel(1);
                    flashText.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Camera callback once the preview has started. The ready flag and noFlash are stored before
     * anything else because applyFlashMode, called below, returns early while cameraReady is
     * false. The rest runs only with an attached activity and an existing view, so a callback
     * after the view is gone just records the flags.
     */
    @Override
    public final void onCameraStarted(boolean noFlash) {
        cameraReady = true;
        this.noFlash = noFlash;

        // Sets up CameraManager, focus and the flash controls, re-applies the stored flashMode so
        // a mode chosen earlier carries over a lens switch, then configures with the preview's
        // previewConfig and starts the preview.
        if (getHostActivity() != null && getView() != null) {
            // Initialize camera manager
            CameraManager.init(getHostActivity());
            CameraManager.open();

            // The default focus mode is set first and then replaced by auto focus; auto is the
            // mode that remains.
            CameraManager.setFocusMode(CameraManager.defaultFocusMode());
            CameraManager.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

            // When the camera has no flash (noFlash), flashButton stays hidden, flash starts at
            // mode 0 and flashLayout gets no click action. Otherwise flashButton shows if the UI is
            // visible, and flashLayout cycles the mode.
            if (noFlash) {
                // The no-flash path applies mode 0 through the no-argument form, which sets
                // flashButton's level, and sets the flash row's icon and alpha by hand.
                flashButton.setVisibility(View.GONE);

                if (flashIcon != null && flashText != null) {
                    flashIcon.setImageLevel(0);
                    flashText.setAlpha(0.5f);
                    applyFlashMode(0);
                }

                if (flashLayout != null) {
                    flashLayout.setOnClickListener(null);
                }
            } else {
                if (isVisibleUi) {
                    flashButton.setVisibility(View.VISIBLE);
                }

                if (flashLayout != null) {
                    flashLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switchFlashMode("count");
                        }
                    });
                }
            }

            // Apply flash mode
            applyFlashMode(flashMode);

            // Configure camera
            CameraManager.configure(cameraPreview.previewConfig);
            // Starts the preview after configure has applied previewConfig.
            CameraManager.startPreview();
        }
    }

    /**
     * Clearing the flag makes the shutter and flash controls ignore taps until the next
     * onCameraStarted.
     */
    @Override
    public final void onCameraStopped() {
        cameraReady = false;
    }

    /**
     * Adds or removes the window's keep-screen-on flag; onResume adds it and onPause removes it,
     * so it is held only while the fragment is resumed.
     */
    private void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            getHostActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Builds a two-state background and a two-colour text selector for one beauty option. The
     * background gets a top-left to bottom-right gradient drawable and a solid fallback, and the
     * text colour gets two colours from resources.
     */
    private void applyBeautyStyle(TextView beautyText) {
        Resources resources = getResources();

        DrawableHelper.StateListBuilder stateBuilder = DrawableHelper.stateDrawableBuilder();
        ShapeFactory.Builder selectedShape = ShapeFactory.create();
        selectedShape.shape = 1;
        DrawableHelper.StateListBuilder backgroundBuilder = stateBuilder.addDrawable(selectedShape
                .gradient(GradientDrawable.Orientation.TL_BR,
                        getHostActivity().getResources().getColor(R.color.b5),
                        getHostActivity().getResources().getColor(R.color.b4))
                .build());
        ShapeFactory.Builder normalShape = ShapeFactory.create();
        normalShape.shape = 1;
        backgroundBuilder.fallbackDrawable = normalShape.solidColor(resources.getColor(R.color.as)).build();
        backgroundBuilder.applyTo(beautyText);

        DrawableHelper.ColorBuilder colorBuilder = DrawableHelper.colorBuilder()
                .color(resources.getColor(R.color.av));
        colorBuilder.targetColor = resources.getColor(R.color.au);
        beautyText.setTextColor(colorBuilder.build());
    }

    /**
     * Reports analytics, then arms the preview for a capture; the photo itself arrives later in
     * the callback, which crops it for non-full ratios, saves it and routes it.
     */
    private void takePicture() {
        // Debounce: a call within 2000 ms of the last accepted capture does nothing, including the
        // one CameraHandler makes at the end of a countdown.
        if (System.currentTimeMillis() - lastCaptureTime >= 2000L) {
            lastCaptureTime = System.currentTimeMillis();

            BaseActivity activity = getHostActivity();
            try {
                AnalyticsTracker.trackEvent(activity, "camera_take_pic");
            } catch (Exception ignored) {
            }

            if (filterData != null) {
                SafeStatsSender.reportQuietly(getHostActivity(), "camera_take_pic_filter_used", filterData.getName());
            }

            // Beauty usage is reported only for a non-zero level, with lv1 to lv4 taken from the
            // selected text's id in the order low, mid, high, max.
            if (beautyLevel != 0.0F && selectedBeautyText != null) {
                String beautyLevelStr = "lv0";
                if (selectedBeautyText.getId() == R.id.aq) {
                    beautyLevelStr = "lv1";
                } else if (selectedBeautyText.getId() == R.id.ar) {
                    beautyLevelStr = "lv2";
                } else if (selectedBeautyText.getId() == R.id.as) {
                    beautyLevelStr = "lv3";
                } else if (selectedBeautyText.getId() == R.id.at) {
                    beautyLevelStr = "lv4";
                }
                SafeStatsSender.reportQuietly(getHostActivity(), "camera_take_pic_beauty_used", beautyLevelStr);
            }

            // Index 0 and any value not listed get the last label.
            String ratioStr = ratioIndex == 4 ? "16:9" : (ratioIndex == 1) ? "3:4" : (ratioIndex == 2) ? "1:1" : (ratioIndex == 3) ? "4:3" : "全屏";
            SafeStatsSender.reportQuietly(getHostActivity(), "camera_take_pic_size", ratioStr);

            CameraPreview preview = cameraPreview;
            // The callback is set before captureRequested is raised, so it is in place when the
            // request is acted on.
            preview.captureCallback = new CameraPreview.CaptureCallback() {
                @Override
                public final void onCapture(Bitmap bitmap) {
                    // The callback can arrive after the user has left; with no activity, or one
                    // that is finishing, the bitmap is not saved.
                    if (getHostActivity() != null && !getHostActivity().isFinishing()) {
                        // Photos go to a "capture" folder under the app's output directory,
                        // created here if missing.
                        String outputDir = StorageHelper.getOutputDir(getHostActivity()).getAbsolutePath() + "/capture";

                        try {
                            ApkInstaller.createFile(outputDir);
                        } catch (IOException ignored) {
                        }
                        new File(outputDir).mkdirs();

                        Bitmap finalBitmap = bitmap;
                        // Full screen keeps the whole bitmap; any other ratio crops it to the
                        // window between the masks, and the original bitmap is recycled.
                        if (ratioIndex != 0) {
                            finalBitmap = cropToPreviewExact(bitmap);
                        }

                        // The path is stored in the field, so later code, including onPause and
                        // the UI-thread scan, reads this newest value.
                        lastSavedPath = CameraPreview.saveBitmap(outputDir, finalBitmap);
                        File savedFile = new File(lastSavedPath);

                        // A missing or zero-length file ends the capture silently, with no scan,
                        // toast or editor.
                        if (savedFile.exists() && savedFile.length() != 0L) {
                            // Auto-save keeps the user on the camera: the file goes to the media
                            // scanner on the UI thread and a toast shows for 2 s. Otherwise the
                            // editor opens, preferring a template id and URL, then a sticker URL,
                            // then the photo alone.
                            if (autoSaveEnabled) {
                                getHostActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MediaScanner.scanFile(getHostActivity(), lastSavedPath);
                                        final View toastView = toastSaveDone;
                                        if (toastView != null) {
                                            toastView.setVisibility(View.VISIBLE);
                                            new CountDownTimer(2000L, 1000L) {
                                                @Override
                                                public void onTick(long millisUntilFinished) {
                                                }

                                                @Override
                                                public void onFinish() {
                                                    toastView.setVisibility(View.GONE);
                                                }
                                            }.start();
                                        }
                                    }
                                });
                            } else if (templateId != null && templateUrl != null && !templateId.isEmpty() && !templateUrl.isEmpty()) {
                                CutpasteActivity.startWithCameraTabAndTemplate(getHostActivity(), lastSavedPath, templateId, templateUrl);
                            } else if (stickerUrl != null && !stickerUrl.isEmpty()) {
                                CutpasteActivity.startWithCameraTabAndSticker(getHostActivity(), lastSavedPath, stickerUrl, stickerFileType);
                            } else {
                                CutpasteActivity.startWithCameraTab(getHostActivity(), lastSavedPath);
                            }
                        }
                    }
                }
            };
            // Raising the flag is the whole request; the preview reads it later and calls
            // captureCallback with the bitmap.
            preview.captureRequested = true;
        }
    }

    /**
     * Hides the controls for the countdown, closing both panels, and brings them back after the
     * capture. The beauty and filter buttons come back unless both panels are still open.
     */
    private void setControlsVisible(boolean visible) {
        if (visible) {
            // The buttons come back when either panel is closed; they stay hidden only if both are
            // visible.
            if (filterLayout.getVisibility() != View.VISIBLE || beautyLayout.getVisibility() != View.VISIBLE) {
                beautyButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
            }
            closeButton.setVisibility(View.VISIBLE);
            if (toastSave != null) {
                toastSave.setVisibility(View.INVISIBLE);
            }
            if (moreButton != null) {
                moreButton.setVisibility(View.VISIBLE);
            }
            menuButton.setVisibility(View.VISIBLE);

            shutterButton.setVisibility(View.VISIBLE);
            uiVisible = true;
        } else {
            // Both panels are set GONE rather than INVISIBLE, so the toggle methods, which test
            // for GONE, see them as closed and reopen them on the next tap.
            if (beautyLayout.getVisibility() == View.VISIBLE) {
                beautyLayout.setVisibility(View.GONE);
            }
            if (filterLayout.getVisibility() == View.VISIBLE) {
                filterLayout.setVisibility(View.GONE);
            }
            beautyButton.setVisibility(View.INVISIBLE);
            filterButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            if (toastSave != null) {
                toastSave.setVisibility(View.INVISIBLE);
            }
            if (moreButton != null) {
                moreButton.setVisibility(View.INVISIBLE);
            }
            menuButton.setVisibility(View.INVISIBLE);
            shutterButton.setVisibility(View.INVISIBLE);
            uiVisible = false;
        }
    }

    /**
     * While a panel is open, the beauty and filter buttons are hidden and the shutter takes the
     * other of two integer-resource dp sizes.
     */
    private void updateShutterLayout(boolean panelVisible) {
        beautyButton.setVisibility(panelVisible ? View.INVISIBLE : View.VISIBLE);
        filterButton.setVisibility(panelVisible ? View.INVISIBLE : View.VISIBLE);

        // Integer resource h sets the shutter size while a panel is open and g when none is; both
        // are dp values converted to pixels before use.
        int shutterSizeDp = panelVisible
                ? getHostActivity().getResources().getInteger(R.integer.h)
                : getHostActivity().getResources().getInteger(R.integer.g);
        int shutterSizePx = DensityUtil.dpToPx(getHostActivity(), shutterSizeDp);

        ViewGroup.LayoutParams shutterParams = shutterButton.getLayoutParams();
        shutterParams.width = shutterSizePx;
        shutterParams.height = shutterSizePx;
        shutterButton.setLayoutParams(shutterParams);
    }

    /**
     * Opens the beauty panel only from GONE; from VISIBLE or INVISIBLE it sets GONE.
     */
    private void toggleBeautyPanel() {
        // The flag means the panel will be visible after this call, and it also drives the shutter
        // layout.
        boolean isVisible = beautyLayout.getVisibility() == View.GONE;
        beautyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        updateShutterLayout(isVisible);
    }

    /**
     * Toggles the filter panel the same way as the beauty panel, logs an analytics event, and on
     * first use creates the filter list fragment inside it.
     */
    private void toggleFilterPanel() {
        BaseActivity activity = getHostActivity();
        try {
            AnalyticsTracker.trackEvent(activity, "camera_call_filter");
        } catch (Exception ignored) {
        }

        boolean isVisible = filterLayout.getVisibility() == View.GONE;
        filterLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        // First use: the fragment is looked up by its class-name tag, and created and added only
        // if no instance exists.
        if (filterPanel == null) {
            String filterPanelTag = FilterListFragment.class.getName();
            filterPanel = (FilterListFragment) findFragment(filterPanelTag);

            if (filterPanel == null) {
                // The new list is created with the "原图.png" entry and true as its arguments and
                // added without animation into the filter container.
                filterPanel = FilterListFragment.newInstance("原图.png", true);

                FragmentManager fragmentManager = getHostActivity().getFragmentManagerCompat();
                fragmentManager.beginTransaction()
                        .setCustomAnimations(0, 0)
                        .add(R.id.d_, filterPanel, filterPanelTag)
                        .commit();

                try {
                    // Runs the add now instead of on a later loop; if the fragment manager is
                    // already executing transactions it throws IllegalStateException, which is
                    // ignored.
                    fragmentManager.executePendingTransactions();
                } catch (IllegalStateException ignored) {
                }
            }
            // The listener is attached on this first path whether the fragment was found or newly
            // created.
            initFilterListener();
        } else if (isVisible) {
            // For a fragment already set up, opening the panel hides its seek bar; closing it
            // leaves the seek bar as it is.
            filterPanel.hideSeekBar();
        }

        updateShutterLayout(isVisible);
    }

    /**
     * Connects the filter list to the preview. Selecting a filter loads it and sets the seek bar;
     * moving the seek bar changes intensity live; dismissing removes the filter. Every path
     * updates the shared filterData and adjustmentData before handing them to the preview.
     */
    private void initFilterListener() {
        filterListener = new FilterListFragment.OnFilterChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                // The seek bar works on a 0-100 scale; progress 60 becomes 0.6 for whichever of
                // the LUT and blend images the filter has.
                float intensity = progress / 100.0f;

                if (filterData != null) {
                    if (filterData.getLutImage() != null) {
                        filterData.setLutIntensity(intensity);
                    }
                    if (filterData.getBlendImage() != null) {
                        filterData.setBlendIntensity(intensity);
                    }

                    CameraPreview preview = cameraPreview;
                    float lutIntensity = filterData.getLutIntensity();
                    float blendIntensity = filterData.getBlendIntensity();

                    // Intensities go to the preview's current filter, and to the renderer only
                    // once the preview reports it ready; before that, setFilter on the next
                    // selection carries them.
                    if (preview.currentFilter != null) {
                        preview.currentFilter.setLutIntensity(lutIntensity);
                        preview.currentFilter.setBlendIntensity(blendIntensity);

                        if (preview.rendererReady) {
                            LutRenderer renderer = preview.renderer;
                            // Values must be in 0.0 to 1.0; progress outside 0-100, or a stored
                            // intensity outside that range, throws here.
                            if (lutIntensity < 0.0F || lutIntensity > 1.0F || blendIntensity < 0.0F || blendIntensity > 1.0F) {
                                throw new IllegalArgumentException("intensity should be >-= 0.0 && <= 1.0");
                            }
                            // The intensity change is queued as an event on the preview and then a
                            // render is requested so the frame shows it.
                            preview.queueEvent(new LutRenderer.IntensityEvent(renderer, lutIntensity, blendIntensity));
                            preview.requestRender();
                        }
                    }
                }
            }

            @Override
            public void onFilterSelected(FilterInfo filterInfo) {
                // Each selection replaces filterData with a newly loaded object, so intensities
                // set for the previous filter are not kept.
                filterData = FilterLoader.load(getHostActivity(), "filters", filterInfo);

                // A loaded intensity of exactly 0 is treated as unset and filled from filterInfo;
                // any non-zero value is kept.
                if (filterData.getLutImage() != null && filterData.getLutIntensity() == 0.0f) {
                    filterData.setLutIntensity(filterInfo.getBlendIntensity());
                }
                if (filterData.getBlendImage() != null && filterData.getBlendIntensity() == 0.0f) {
                    filterData.setBlendIntensity(filterInfo.getLutIntensity());
                }

                // The seek bar starts at the LUT intensity when there is a LUT image, else at the
                // blend intensity, else at 0; a LUT at 0.75 gives 75.
                int defaultProgress = 0;
                if (filterData.getLutImage() != null) {
                    defaultProgress = (int) (filterData.getLutIntensity() * 100.0f);
                } else if (filterData.getBlendImage() != null) {
                    defaultProgress = (int) (filterData.getBlendIntensity() * 100.0f);
                }

                filterPanel.seekBar.setProgress(defaultProgress);
                // Blur comes from the list entry, also scaled to 0-100; the beauty intensity
                // already in adjustmentData is kept.
                adjustmentData.setBlurIntensity((int) (filterInfo.getBlurIntensity() * 100.0f));
                cameraPreview.setFilter(filterData, adjustmentData);
            }

            @Override
            public void onFilterDismissed() {
                // Dismissing drops the filter and its blur, but keeps the beauty intensity, since
                // adjustmentData is still passed to the preview.
                filterData = null;
                adjustmentData.setBlurIntensity(0.0f);
                cameraPreview.setFilter(null, adjustmentData);
            }
        };
        // The fragment keeps only this one listener, so rebinding replaces any earlier one.
        filterPanel.listener = filterListener;
    }

    /**
     * Reloads the four text labels from resources after a language change; each is null-checked
     * because the tag-found views may be absent from the layout.
     */
    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        if (flashText != null) {
            flashText.setText(getHostContext().getResources().getString(R.string.b0));
        }
        if (countText != null) {
            countText.setText(getHostContext().getResources().getString(R.string.ay));
        }
        if (autoSaveText != null) {
            autoSaveText.setText(getHostContext().getResources().getString(R.string.aw));
        }
        if (beautyLabel != null) {
            beautyLabel.setText(getHostContext().getResources().getString(R.string.ax));
        }
    }
}
