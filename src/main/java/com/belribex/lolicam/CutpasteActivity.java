/*
 * Runs the photo edit screen: an editor fragment sits over the canvas, and selectTab and openTab
 * swap the crop, adjustment, filter, template, sticker and brush panels beneath it. The listener
 * classes at the bottom pass panel events into the editor. The filter choice and the adjustment
 * values are held both here (currentFilterInfo, currentFilterData, adjustmentData) and in the
 * editor, and the save path reads the activity copies. Saving waits 500 ms, may open the payment
 * screen, and then either records the canvas to an MP4 when the editor's netImageItems list is
 * non-empty, or sends an HdCanvas to HdService, whose reply through the Messenger opens the
 * preview. A back press closes the topmost open panel first and only then shows an exit dialog,
 * which is an interstitial ad when ads apply. Each time the activity is created, listeners are
 * assigned again to the fragments and dialogs it finds by tag.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.graphics.Color;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.umeng.socialize.UMShareAPI;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.entity.HdCanvas;
import com.belribex.hd.HdService;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.StatisticsInfo;
import com.belribex.lolicam.entity.StickerConfig;
import com.belribex.lolicam.entity.TemplateConfig;
import com.belribex.lolicam.entity.BelribexMuban;
import com.belribex.entity.Adjustment;
import com.belribex.lolicam.brush.ScrawlView;
import com.belribex.lolicam.brush.entity.ScrawlFile;
import com.belribex.lolicam.widget.cropper.BgImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.EmptyStackException;
import java.util.Iterator;

/**
 * Edit screen that hosts the editor fragment and the tab panels and handles saving. It is
 * registered as the ProStateListener so that a changed purchase state reaches
 * onProStateChanged.
 */
public class CutpasteActivity extends BaseActivity implements ConfigChecker.ProStateListener {
    /**
     * Static handle to the live edit screen. onCreate sets it only after the photo check passes,
     * and onDestroy clears it, so it stays null after a rejected start.
     */
    public static CutpasteActivity currentInstance = null;

    /**
     * Passed as the first argument when onBackPressed builds the interstitial dialog; the other
     * keys below name Intent extras read in onCreate and initListeners.
     */
    public static String compileKey = "compile";
    /**
     * Extra holding the photo path. When the activity is recreated, onCreate reads it again and
     * finishes if it is empty or fails PhotoValidator.
     */
    public static String photoPathKey = "photoPath";
    /**
     * The camera-tab start methods put the literal value "cameraTab" under this key.
     */
    public static String cameraTabKey = "cameraTab";
    /**
     * The template and sticker extras are copied into the editor fragment at the end of
     * initListeners; a null value means no preset template or sticker.
     */
    public static String templateIdKey = "templateId";
    public static String templateUrlKey = "templateURL";
    public static String stickerUrlKey = "stickerURL";
    public static String stickerFileTypeKey = "stickerFileType";
    /**
     * Preference key counting how many saves have opened the payment screen. The count only grows
     * while it is below UserInfoPrefs.proSaveCount.
     */
    public static String saveShowProCountKey = "saveShowProCount";
    public FilterListFragment filterListFragment;
    public GifPreviewFragment photoPreviewFragment;
    public AdjustmentPanel adjustmentPanel;
    /**
     * Kept in a field so the listener object assigned to adjustmentPanel stays referenced by the
     * activity as well.
     */
    public AdjustmentPanel.AdjustmentListener adjustmentListener;
    /**
     * Editor fragment, found by tag or created in initListeners. Most callers null-check it, but
     * the still-image branch of saveOutput and the brush listener need it to be non-null.
     */
    CutpasteEditFragment editorFragment;
    private CutphotoTabFragment cutphotoTabFragment;
    private StickerFragment stickerFragment;
    private TemplateFragment templateFragment;
    /**
     * Created on the first press of tab six. Until then onProStateChanged and the undo/redo
     * callbacks skip it.
     */
    BrushPanelFragment brushFragment;
    /**
     * Dialog fields, refreshed from the fragment manager in initViews and again each time a dialog
     * is about to be shown.
     */
    ExitDialog exitDialogFragment;
    InterstitialAdDialog adDialogFragment;
    ExitDialog.ExitDialogListener exitDialogListener;
    InterstitialAdDialog.AdDialogListener adDialogListener;
    private TemplateFragment.TemplateListener templateListener;
    private CutphotoTabFragment.TabListener adjustFragmentListener;
    private FilterListFragment.OnFilterChangeListener filterListListener;
    /**
     * Pen types from the last finished scrawl, set in onDoneClicked. Each one is reported when
     * save is pressed. It is null until a scrawl is finished.
     */
    List<String> usedItemKeys;
    /**
     * The activity's copy of the selected filter's data. Seek-bar progress writes its intensities,
     * and saveOutput clones it for HdService. It is null before any pick and after dismissal.
     */
    FilterData currentFilterData;

    /**
     * Descriptor of the selected filter, always assigned together with currentFilterData.
     * saveOutput sends filter data only when both are non-null.
     */
    FilterInfo currentFilterInfo;

    /**
     * Containers of the six tab buttons. Tabs four, five and six are hidden when their boolean
     * resources are false.
     */
    private View tabItemOne;
    private View tabItemFour;
    private View tabItemFive;
    private View tabItemSix;
    private View tabItemTwo;
    private View tabItemThree;
    /**
     * Indicator images under the tabs. A tab click hides all six and shows only the one matching
     * the clicked button.
     */
    private ImageView tabIconOne;
    private ImageView tabIconTwo;
    private ImageView tabIconThree;
    private ImageView tabIconFour;
    private ImageView tabIconFive;
    private ImageView tabIconSix;
    /**
     * Panel under the canvas. Its touch listener consumes every touch. Tab 1 hides it, and every
     * other tab change shows it again.
     */
    private View bottomPanel;
    /**
     * Small "new" markers over the template and sticker tabs, shown by updateNewDots.
     */
    private ImageView templateNewDot;
    private ImageView stickerNewDot;
    /**
     * Top-bar buttons. They are hidden while the brush panel or the editor's toolbar covers them.
     * saveOutput disables save, and it is enabled again only when a result arrives or the service
     * disconnects.
     */
    View backButton;
    View saveButton;
    /**
     * Containers that get the full-screen top margin in initViews. They are assigned only in
     * full-screen mode and stay null otherwise.
     */
    private View topBarView;
    private View secondBarView;
    private View thirdBarView;
    private View fourthBarView;
    private View fifthBarView;
    private View sixthBarView;
    private View seventhBarView;
    private View eighthBarView;
    /**
     * Set when onCreate restores from saved state, so that onStart wires the re-found panels again
     * once. onStart then clears it.
     */
    private boolean needsRestore = false;
    /**
     * Current tab, 1 to 5, or -1 before the first selectTab. It is saved as "mSelectTab". Back and
     * the brush panel reopen this tab when they close.
     */
    int selectedTab = -1;
    /**
     * 待处理的保存输出任务
     */
    private boolean pendingSave = false;
    /**
     * Result of the latest ConfigChecker.check, made through refreshAdState. When it is false, ads
     * are requested and shown and the payment screen may open on save.
     */
    private boolean adFree;

    /**
     * Reply channel handed to HdService.startRender. The MessageHandler behind it turns the reply
     * into the preview.
     */
    private final Messenger messenger = new Messenger(new MessageHandler(this));
    /**
     * Adjustment intensities that saveOutput reports and sends. AdjustmentListenerImpl replaces
     * the whole object with the copy the editor returns.
     */
    AdjustmentData adjustmentData = new AdjustmentData();

    /**
     * Bound in saveOutput before every still-image render and unbound in onDestroy.
     */
    private ServiceConnection hdServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.e("HdService", "HdService onServiceConnected");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Log.e("HdService", "HdService onServiceDisconnected");
            // If the service dies before replying, the loading dialog is closed and save enabled
            // again, so the user is not left behind a non-cancelable dialog.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    dismissProgress();
                    saveButton.setEnabled(true);
                }
            });
        }
    };
    boolean isFirstShow = true;
    /**
     * Launch extras, copied from the Intent in initListeners.
     */
    private String photoPath, templateId, templateUrl, stickerUrl, stickerFileType;
    /**
     * Quit-ad kind taken from AdResultHandler: "1" or "2". It stays null until a reply parses with
     * one of those types.
     */
    private String adType;
    /**
     * Interstitial data, set only together with adType "1". It supplies the image, link and
     * statistics ids used by the ad dialog.
     */
    private ApiAdInfo interstitialAd;
    /**
     * 主调页面的Intent
     */
    private Intent launchIntent;
    /**
     * Built on the first save press and reused after that. dismissProgress closes it.
     */
    Dialog progressDialog;
    /**
     * Tab buttons. Each one carries a selected/normal icon pair from setTabIcon and the pressed
     * background from applyButtonBackground.
     */
    private ImageView menuTabOne;
    private ImageView menuTabTwo;
    private ImageView menuTabThree;
    private ImageView menuTabFour;
    private ImageView menuTabFive;
    private ImageView menuTabSix;
    /**
     * Overlay sized in initListeners to the screen width at a 720:1036 aspect. The intro animation
     * plays on it, and it is hidden when the animation ends.
     */
    ImageView previewImageView;
    /**
     * When set, the first filter pick plays the intro frame animation over previewImageView once.
     */
    boolean shouldShowIntro;

    /**
     * Starts with only a photo path. The other extras stay null, so the editor receives no
     * template or sticker. Every start method uses the same transition pair R.anim.s and R.anim.t.
     */
    public static void startWithPhoto(Activity activity, String photoPath) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra(photoPathKey, photoPath);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Adds a template id and URL, which initListeners hands to the editor as templateId and
     * templateUrl.
     */
    public static void startWithTemplate(Activity activity, String photoPath, String templateId, String templateUrl) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra(photoPathKey, photoPath);
        intent.putExtra(templateIdKey, templateId);
        intent.putExtra(templateUrlKey, templateUrl);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Adds a sticker URL and file type, which initListeners hands to the editor as stickerUrl and
     * stickerFileType.
     */
    public static void startWithSticker(Activity activity, String photoPath, String stickerUrl, String stickerFileType) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra(photoPathKey, photoPath);
        intent.putExtra(stickerUrlKey, stickerUrl);
        intent.putExtra(stickerFileTypeKey, stickerFileType);

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Same as startWithPhoto, with the "cameraTab" marker extra added.
     */
    public static void startWithCameraTab(Activity activity, String photoPath) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra(photoPathKey, photoPath);
        intent.putExtra(cameraTabKey, "cameraTab");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Combines the camera-tab marker with a preset template.
     */
    public static void startWithCameraTabAndTemplate(Activity activity, String photoPath,String templateId,String templateUrl) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra(photoPathKey, photoPath);
        intent.putExtra(cameraTabKey, "cameraTab");
        intent.putExtra(templateIdKey,templateId);
        intent.putExtra(templateUrlKey,templateUrl);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Combines the camera-tab marker with a preset sticker.
     */
    public static void startWithCameraTabAndSticker(Activity activity, String photoPath,String stickerUrl,String stickerFileType) {
        Intent intent = new Intent(activity, CutpasteActivity.class);
        intent.putExtra(photoPathKey, photoPath);
        intent.putExtra(cameraTabKey, "cameraTab");
        intent.putExtra(stickerUrlKey,stickerUrl);
        intent.putExtra(stickerFileTypeKey,stickerFileType);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start is always accepted. On recreation, the Intent's photo path must be
        // non-empty and pass PhotoValidator, otherwise the screen finishes before any view is
        // built.
        boolean success;
        if (savedInstanceState == null) {
            success = true;
        } else {
            // 恢复时重新加载图片
            String restoredPath = getIntent().getStringExtra(photoPathKey);
            if (TextUtils.isEmpty(restoredPath)) {
                success = false;
            } else {
                success = PhotoValidator.isValid(this, restoredPath, false);
            }
        }

        if (!success) {
            finish();
            return;
        }
        // Published only after validation, so a rejected start never leaves a half-built instance
        // in the static field.
        currentInstance = this;
        setContentView(R.layout.a1);

        initViews();
        initListeners();

        // adFree must be current before the ad request, because only non-ad-free users trigger it.
        refreshAdState();

        // The quit-ad request runs asynchronously, and AdResultHandler fills adType and
        // interstitialAd later. A back press before the reply sees adType null and shows the plain
        // exit dialog.
        if (!adFree) {
            RequestParams requestParams = new RequestParams(this);
            requestParams.callback = new AdResultHandler();
            String url = ApiConfig.baseUrl + "lolicam/getQuitPicEditAd.php";
            ApiConfig.request(url, RequestParams.create(), requestParams.callback);
        }

        // A restored screen reselects its saved tab and flags onStart to wire the panels again. A
        // new screen starts on tab 3, the filter tab. selectTab only sets highlights; it does not
        // call openTab.
        if (savedInstanceState != null) {
            selectTab(savedInstanceState.getInt("mSelectTab"));
            needsRestore = true;
        } else {
            selectTab(3);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs only on the first start after recreation. A re-found template panel gets its
        // listener back. Both a re-found template panel and a re-found sticker panel put the
        // editor into control mode with the background hidden, rotation off and scrawl off; the
        // sticker case also hides the sticker frames.
        if (needsRestore && editorFragment != null) {
            templateFragment = (TemplateFragment) findFragment(TemplateFragment.class.getName());
            if (templateFragment != null) {
                initTemplateListener();
                editorFragment.setControlsEnabled(true);
                editorFragment.setBgVisible(false);
                editorFragment.disableRotate();
                editorFragment.setScrawlEnabled(false);
            }
            stickerFragment = (StickerFragment) findFragment(StickerFragment.class.getName());
            if (stickerFragment != null) {
                editorFragment.setControlsEnabled(true);
                editorFragment.setBgVisible(false);
                editorFragment.disableRotate();
                editorFragment.hideAllStickerViews();
                editorFragment.setScrawlEnabled(false);
            }
        }
        // Cleared unconditionally, so later starts skip the re-wiring.
        needsRestore = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pendingSave is set in the delayed save runnable and cleared as the first step of
        // saveOutput. So this only repeats a save that was flagged but had not reached saveOutput.
        if (pendingSave) {
            saveOutput();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate reads back to reselect the tab after
        // recreation.
        outState.putInt("mSelectTab", selectedTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lets the share SDK drop what it holds for this activity.
        UMShareAPI.get(this).release();

        // Cleared before unbinding so other code stops reaching a destroyed screen.
        currentInstance = null;
        // unbindService throws IllegalArgumentException when no render ever bound the service; the
        // catch absorbs that case.
        try {
            unbindService(hdServiceConnection);
        } catch (Exception ignored) {
        }
    }

    private void showExitDialog() {
        // Reports that the no-ad exit dialog was shown, before the dialog itself is built.
        SafeStatsSender.reportQuietly(this, "edit_exit_pop_up", "无广告弹窗");
        String adDialogKey=ExitDialog.class.getName();
        // A dialog already in the fragment manager under its class name, for example after
        // rotation, is reused rather than duplicated. Its listener is always replaced, and show is
        // skipped while it is already showing.
        exitDialogFragment = (ExitDialog) getSupportFragmentManager().findFragmentByTag(adDialogKey);
        if (exitDialogFragment == null) {
            exitDialogFragment = ExitDialog.newInstance(getString(R.string.e0),
                    getString(R.string.e1), getString(R.string.e2));
        }
        exitDialogFragment.listener = createExitDialogListener();
        if (!exitDialogFragment.isShown()){
            exitDialogFragment.show(getSupportFragmentManager(), adDialogKey);
        }
    }

    /**
     * The listener is kept in a field as well as returned. onConfirm calls super.onBackPressed so it
     * goes past this class's back handling and closes the screen without looping into the dialogs
     * again.
     */
    private InterstitialAdDialog.AdDialogListener createAdDialogListener() {
        // Built afresh on every call, so the anonymous class always captures the current activity.
        adDialogListener = new InterstitialAdDialog.AdDialogListener() {
            @Override
            public final void onConfirm() {
                // Tracking errors are caught, so the exit still goes ahead if analytics fails.
                try {
                    AnalyticsTracker.trackEvent(CutpasteActivity.this, "edit_exit");
                } catch (Exception ignored) {
                }
                CutpasteActivity.super.onBackPressed();
            }

            @Override
            public final void onCancel() {
                // Cancel only closes the dialog and leaves the edit screen as it was.
                adDialogFragment.dismiss();
            }

            @Override
            public final void onAdClick() {
                // The link type decides the action. "1" opens the URL in WebActivity, "2" hands
                // the URI to any app that can view it, and "3" starts a download through the
                // application. Each click is reported first.
                String type = interstitialAd.getLinkType();
                String targetUrl = interstitialAd.getLinkId();

                AdStatistics.reportAdIfEnabled(5, 2, interstitialAd.getId(), interstitialAd.getIsStatAd());

                if ("1".equals(type)) {
                    Intent intent = new Intent(CutpasteActivity.this, WebActivity.class);
                    intent.putExtra("url", targetUrl);
                    startActivity(intent);
                    overridePendingTransition(R.anim.a5, R.anim.a6);
                } else if ("2".equals(type)) {
                    Uri uri = Uri.parse(targetUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else if ("3".equals(type)) {
                    AdStatistics.reportAdIfEnabled(5, 3, interstitialAd.getId(), interstitialAd.getIsStatAd());
                    StatisticsInfo statisticsInfo = AdStatistics.buildStatistics(5, interstitialAd.getId());

                    // Download statistics are kept only when the ad is flagged "1" as a statistics
                    // ad; otherwise null is passed to startDownload.
                    if (!interstitialAd.getIsStatAd().equals("1")) statisticsInfo = null;

                    // A toast appears only when the application instance exists and startDownload
                    // returns false. With no instance, nothing is shown.
                    if (LoliCamApplication.instance != null && !LoliCamApplication.instance.startDownload(
                            targetUrl, interstitialAd.getName(),
                            interstitialAd.getMd5(), statisticsInfo)) {
                        Toast.makeText(CutpasteActivity.this,
                                getResources().getString(R.string.ft),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        };
        return adDialogListener;
    }

    private ExitDialog.ExitDialogListener createExitDialogListener() {
        // Same confirm path as the ad dialog: tracking, then super.onBackPressed, so this class's
        // back logic does not run again. Cancel only dismisses.
        exitDialogListener = new ExitDialog.ExitDialogListener() {
            @Override
            public final void onConfirm() {
                try {
                    AnalyticsTracker.trackEvent(CutpasteActivity.this, "edit_exit");
                } catch (Exception ignored) {
                }
                CutpasteActivity.super.onBackPressed();
            }

            @Override
            public final void onCancel() {
                exitDialogFragment.dismiss();
            }
        };
        return exitDialogListener;
    }

    @Override
    public void onBackPressed() {
        // Overlays close one per press, topmost first: sticker picker, template tab panel, brush
        // panel, then the saved-image preview. A press that closes one goes no further.
        Fragment picker = findFragment(StickerPickerFragment.class.getName());
        if (picker != null && isFragmentShown(picker)) {
            hideFragment(picker);
            return;
        }

        Fragment tabFragment = findFragment(StickerTemplateFragment.class.getName());
        if (tabFragment != null && isFragmentShown(tabFragment)) {
            hideFragment(tabFragment);
            return;
        }

        // Closing the brush panel with back discards unconfirmed strokes through undoScrawl, turns
        // scrawl off and reopens the tab that was active before. openTab also shows back and save
        // again.
        Fragment scrawl = findFragment(BrushPanelFragment.class.getName());
        if (scrawl != null && isFragmentShown(scrawl)) {
            hideFragment(scrawl);
            if (editorFragment != null) {
                editorFragment.undoScrawl();
                editorFragment.setScrawlEnabled(false);
            }
            openTab(selectedTab);
            return;
        }
        // A null path only hides the preview, and the cached GIF files are then cleared.
        if (isFragmentShown(photoPreviewFragment)) {
            showPreviewFragment(null);
            photoPreviewFragment.clearGifCache();
            return;
        }

        // adType is copied before refreshAdState, so the decision uses whichever ad reply has
        // already arrived. refreshAdState only refreshes adFree for the checks below.
        String adTypeVal = adType;
        refreshAdState();
        // 未购买去广告
        if (UserInfoPrefs.adQuitPicEdit.equals("true") && !adFree) {
            if (LoliCamApplication.isEnabled()) {
                if (adTypeVal != null) {
                    // Ads apply only when the quit-ad switch is "true", the user is not ad-free
                    // and the application reports ads enabled. Within that: type "1" shows the
                    // interstitial and returns, or falls back to the exit dialog when none was
                    // parsed. Type "2" may start PromoDialogLauncher and then still shows the exit
                    // dialog. Any other non-null type returns without showing anything. Every
                    // other combination ends in the plain exit dialog.
                    switch (adTypeVal) {
                        case "1":
                            if (interstitialAd != null) {
                                SafeStatsSender.reportQuietly(this, "edit_exit_pop_up", "自主广告弹窗");
                                String adDialogKey=InterstitialAdDialog.class.getName();
                                // A dialog found after recreation gets a new listener, the same
                                // way as the exit dialog.
                                adDialogFragment = (InterstitialAdDialog) getSupportFragmentManager().findFragmentByTag(adDialogKey);
                                if (adDialogFragment == null) {
                                    adDialogFragment = InterstitialAdDialog
                                            .newInstance(compileKey, interstitialAd.getImage());
                                }

                                adDialogFragment.listener = createAdDialogListener();
                                if (!adDialogFragment.isShown()) {
                                    adDialogFragment.show(getSupportFragmentManager(), adDialogKey);
                                }

                                // The impression is reported after the show request, whether or
                                // not a new dialog actually appeared.
                                AdStatistics.reportAdIfEnabled(5, 1, interstitialAd.getId(), interstitialAd.getIsStatAd());

                                return;
                            }
                            break;
                        case "2":
                            // The promo launcher needs both the permission flag from
                            // WelcomeActivity and the boolean resource r.
                            if (WelcomeActivity.permissionGranted && getResources().getBoolean(R.bool.r)) {
                                String title = getResources().getString(R.string.a5);
                                String desc = getResources().getString(R.string.a8);
                                String openText = getResources().getString(R.string.e5);
                                String cancelText = getResources().getString(R.string.dz);
                                new PromoDialogLauncher(this);
                            }
                            break;
                        default:
                            return;
                    }
                    showExitDialog();
                } else {
                    showExitDialog();
                }
            } else {
                showExitDialog();
            }
        } else {
            showExitDialog();
        }
    }

    /**
     * A flag value of exactly 1 shows its dot; any other value hides it. The sticker and template
     * flags are read independently.
     */
    public final void updateNewDots() {
        if (UserInfoPrefs.stickerNewShow == 1){
            stickerNewDot.setVisibility(View.VISIBLE);
        }else{
            stickerNewDot.setVisibility(View.GONE);
        }
        if (UserInfoPrefs.templatNewShow == 1){
            templateNewDot.setVisibility(View.VISIBLE);
        }else{
            templateNewDot.setVisibility(View.GONE);
        }
    }

    @Override
    public final void initViews() {
        // Loading state is switched on before any view lookup.
        setLoadingState(true, 1);
        bottomPanel = findViewById(R.id.b6);

        // Returning true consumes every touch on the panel. The editor is told when a finger goes
        // down, and both UP and CANCEL end the touch, so an interrupted gesture does not leave it
        // marked as touching.
        bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (editorFragment != null) editorFragment.setTouching(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (editorFragment != null) editorFragment.setTouching(false);
                        break;
                }
                return true;
            }
        });

        // 状态栏隐藏
        if (BelribexPrefs.getString(CutpasteActivity.this, UserInfoPrefs.fullScreenKey).equals("true")) {
            // In full-screen mode each container is pushed down by the integer resource b3, used
            // as a pixel top margin. The four panel hosts d9, d_, dg and dh also keep 44 dp free
            // at the bottom, while dc, dd and db keep none. These hosts receive the panels added
            // later: d9 the crop tab, d_ the filter list and adjustment panel, dg stickers, dh
            // templates, dd the brush panel and fa the editor.
            topBarView = findViewById(R.id.fa);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBarView.getLayoutParams();
            layoutParams.setMargins(0, getResources().getInteger(R.integer.b3), 0, 0);
            topBarView.setLayoutParams(layoutParams);

            secondBarView = findViewById(R.id.d9);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) secondBarView.getLayoutParams();
            layoutParams1.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 44.0F));
            secondBarView.setLayoutParams(layoutParams1);

            thirdBarView = findViewById(R.id.d_);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) thirdBarView.getLayoutParams();
            layoutParams2.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 44.0F));
            thirdBarView.setLayoutParams(layoutParams2);

            fourthBarView = findViewById(R.id.dg);
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) fourthBarView.getLayoutParams();
            layoutParams3.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 44.0F));
            fourthBarView.setLayoutParams(layoutParams3);

            fifthBarView = findViewById(R.id.dh);
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) fifthBarView.getLayoutParams();
            layoutParams4.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 44.0F));
            fifthBarView.setLayoutParams(layoutParams4);

            sixthBarView = findViewById(R.id.dc);
            RelativeLayout.LayoutParams layoutParams5 = (RelativeLayout.LayoutParams) sixthBarView.getLayoutParams();
            layoutParams5.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 0.0F));
            sixthBarView.setLayoutParams(layoutParams5);

            seventhBarView = findViewById(R.id.dd);
            RelativeLayout.LayoutParams layoutParams6 = (RelativeLayout.LayoutParams) seventhBarView.getLayoutParams();
            layoutParams6.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 0.0F));
            seventhBarView.setLayoutParams(layoutParams6);

            eighthBarView = findViewById(R.id.db);
            RelativeLayout.LayoutParams layoutParams7 = (RelativeLayout.LayoutParams) eighthBarView.getLayoutParams();
            layoutParams7.setMargins(0, getResources().getInteger(R.integer.b3), 0, DensityUtil.dpToPx(CutpasteActivity.this, 0.0F));
            eighthBarView.setLayoutParams(layoutParams7);
        }

        // The buttons and indicator icons are looked up in matching order. Only the third icon
        // starts visible, matching tab 3, the default in onCreate.
        menuTabOne = findViewById(R.id.ka);
        menuTabTwo = findViewById(R.id.k8);
        menuTabThree = findViewById(R.id.kd);
        menuTabFour = findViewById(R.id.km);
        menuTabFive = findViewById(R.id.kj);
        menuTabSix = findViewById(R.id.kg);

        tabIconOne = findViewById(R.id.kb);
        tabIconTwo = findViewById(R.id.k9);
        tabIconThree = findViewById(R.id.ke);
        tabIconFour = findViewById(R.id.kn);
        tabIconFive = findViewById(R.id.kk);
        tabIconSix = findViewById(R.id.kh);

        tabIconThree.setVisibility(View.VISIBLE);
        tabItemOne = findViewById(R.id.k_);
        tabItemTwo = findViewById(R.id.k7);
        tabItemThree = findViewById(R.id.kc);

        tabItemFour = findViewById(R.id.kl);
        tabItemFive = findViewById(R.id.ki);
        tabItemSix = findViewById(R.id.kf);

        // Each icon becomes a state drawable: the second resource when selected, the first
        // otherwise. This lets selectTab change the look with setSelected alone.
        setTabIcon(menuTabOne, R.drawable.hp, R.drawable.hq);
        setTabIcon(menuTabThree, R.drawable.hr, R.drawable.hs);
        setTabIcon(menuTabTwo, R.drawable.hn, R.drawable.ho);
        setTabIcon(menuTabFour, R.drawable.hx, R.drawable.hy);
        setTabIcon(menuTabFive, R.drawable.hv, R.drawable.hw);
        setTabIcon(menuTabSix, R.drawable.ht, R.drawable.hu);

        // Every tab button gets the same two-state background; see applyButtonBackground.
        applyButtonBackground(menuTabOne);
        applyButtonBackground(menuTabTwo);
        applyButtonBackground(menuTabThree);
        applyButtonBackground(menuTabFour);
        applyButtonBackground(menuTabFive);
        applyButtonBackground(menuTabSix);

        // Both new-marker dots get the same rounded solid background before updateNewDots decides
        // whether they are visible.
        templateNewDot = findViewById(R.id.ef);
        ShapeFactory.create()
                .solidColor(getResources().getColor(R.color.el))
                .cornerRadius(this, 60)
                .into(templateNewDot);

        stickerNewDot = findViewById(R.id.ed);
        ShapeFactory.create()
                .solidColor(getResources().getColor(R.color.el))
                .cornerRadius(this, 60)
                .into(stickerNewDot);

        updateNewDots();

        // Dialogs left in the fragment manager, for example after recreation, are given new
        // listeners here. Their buttons then work even if they are showing before any back press.
        FragmentManager fm = getSupportFragmentManager();
        adDialogFragment = (InterstitialAdDialog) fm.findFragmentByTag(InterstitialAdDialog.class.getName());
        exitDialogFragment = (ExitDialog) fm.findFragmentByTag(ExitDialog.class.getName());
        if (adDialogFragment != null) {
            adDialogFragment.listener = createAdDialogListener();
        }
        if (exitDialogFragment != null) {
            exitDialogFragment.listener = createExitDialogListener();
        }
    }

    /**
     * Builds a state drawable from two resources: active when the view is selected, normal
     * otherwise.
     */
    private void setTabIcon(ImageView imageView, int normal, int active) {
        Drawable drawable = ShapeFactory.newState()
                .selected(this, active)
                .normal(this, normal)
                .build();
        imageView.setImageDrawable(drawable);
    }


     private void applyButtonBackground(View view) {
        Context context = view.getContext();
        // The normal state stacks two solid-color layers from ShapeFactory.layer, the second added
        // with argument 2 instead of 0. The pressed state is a single solid color. applyTo then
        // sets the states on the view.
        ShapeFactory.ShapeState stateful = ShapeFactory.newState()
                .normal(ShapeFactory.layer()
                        .addLayer(ShapeFactory.create().solidColor(getResources().getColor(R.color.bs)).build(), context, 0)
                        .addLayer(ShapeFactory.create().solidColor(getResources().getColor(R.color.bu)).build(), context, 2)
                        .build());
        stateful.pressedDrawable = ShapeFactory.create()
                .solidColor(getResources().getColor(R.color.bq))
                .build();
        stateful.applyTo(view);
    }

    public final void initListeners() {
        // 初始化是否购买去广告各功能开启情况
        boolean b = getResources().getBoolean(R.bool.h);
        // This first check passes a null listener. Only the check in onActivityResult passes this
        // activity.
        String string = getResources().getString(R.string.am);
        String string1 = getResources().getString(R.string.ao);
        ConfigChecker.check(this, null, b, string, string1);

        backButton = findViewById(R.id.dv);
        if (BelribexPrefs.getString(CutpasteActivity.this, UserInfoPrefs.fullScreenKey).equals("true")) {
            //设置返回键的布局参数
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (backButton).getLayoutParams();
            // In full-screen mode back gets the b3 top margin and a 9 dp left margin; save gets
            // the same top margin and a 9 dp right margin.
            layoutParams.setMargins(DensityUtil.dpToPx(this, 9), getResources().getInteger(R.integer.b3), 0, 0);
            (backButton).setLayoutParams(layoutParams);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The on-screen back button goes through the same layered close logic as the
                // system back key.
                onBackPressed();
            }
        });

        saveButton = findViewById(R.id.dw);
        if (BelribexPrefs.getString(CutpasteActivity.this, UserInfoPrefs.fullScreenKey).equals("true")) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) saveButton.getLayoutParams();
            layoutParams.setMargins(0, getResources().getInteger(R.integer.b3), DensityUtil.dpToPx(this, 9), 0);
            saveButton.setLayoutParams(layoutParams);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loading dialog is built once and set non-cancelable, so it stays up until
                // dismissProgress closes it when a result arrives or the service disconnects.
                if (progressDialog == null) {
                    // 初始化保存进度条显示
                    progressDialog = new LoadingDialog(CutpasteActivity.this, CutpasteActivity.this.getString(R.string.ei));
                }

                progressDialog.setCancelable(false);
                progressDialog.show();

                // Every pen type used in the last finished scrawl is reported on each save press.
                if (usedItemKeys != null) {
                    // 记录使用的功能
                    for (int i = 0; i < usedItemKeys.size(); i++)
                        SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_pan_used", usedItemKeys.get(i));
                }
                // 延迟保存
                new Handler().postDelayed(new Runnable() {
                    // Runs on the main thread 500 ms after the press, once the dialog has been
                    // shown. pendingSave is set first, so onResume can still start the save if
                    // saveOutput is not reached here.
                    public void run() {
                        if (CutpasteActivity.this != null) {
                            pendingSave = true;
                            try {
                                AnalyticsTracker.trackEvent(CutpasteActivity.this, "edit_save_pic");
                            } catch (Exception ignored) {
                            }
                            refreshAdState();

                            // The four branches differ only in the analytics event name. In each,
                            // a user who is not ad-free is sent to the payment screen while the
                            // stored count is below UserInfoPrefs.proSaveCount, and the count is
                            // increased. With a limit of 2, the first two saves show it (count 0
                            // to 1, then 1 to 2) and later saves do not.
                            if (ProChecker.isProLong(CutpasteActivity.this)) {
                                if (!adFree && BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey)
                                        < UserInfoPrefs.proSaveCount) {
                                    int currentCount = BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey);
                                    currentCount++;
                                    BelribexPrefs.putInt2(CutpasteActivity.this, saveShowProCountKey, currentCount);

                                    SafeStatsSender.reportQuietly(CutpasteActivity.this,"pro_long_introduction_new", "从点击保存操作");
                                    PaymentActivity.start(CutpasteActivity.this, "从点击保存操作");
                                }
                            } else if (ProChecker.isPro(CutpasteActivity.this)) {
                                if (!adFree && BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey)
                                        < UserInfoPrefs.proSaveCount) {
                                    int currentCount = BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey);
                                    currentCount++;
                                    BelribexPrefs.putInt2(CutpasteActivity.this, saveShowProCountKey, currentCount);

                                    SafeStatsSender.reportQuietly(CutpasteActivity.this,"pro_new_introduction", "从点击保存操作");
                                    PaymentActivity.start(CutpasteActivity.this, "从点击保存操作");
                                }
                            } else if (ProChecker.isProTrial(CutpasteActivity.this)) {
                                if (!adFree && BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey)
                                        < UserInfoPrefs.proSaveCount) {
                                    int currentCount = BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey);
                                    currentCount++;
                                    BelribexPrefs.putInt2(CutpasteActivity.this, saveShowProCountKey, currentCount);

                                    SafeStatsSender.reportQuietly(CutpasteActivity.this,"pro_introduction_2", "从点击保存操作");
                                    PaymentActivity.start(CutpasteActivity.this, "从点击保存操作");
                                }
                            } else {

                                if (!adFree && BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey)
                                        < UserInfoPrefs.proSaveCount) {
                                    int currentCount = BelribexPrefs.getIntOrZero(CutpasteActivity.this, saveShowProCountKey);
                                    currentCount++;
                                    BelribexPrefs.putInt2(CutpasteActivity.this, saveShowProCountKey, currentCount);

                                    SafeStatsSender.reportQuietly(CutpasteActivity.this,"pro_introduction", "从点击保存操作");
                                    PaymentActivity.start(CutpasteActivity.this, "从点击保存操作");
                                }
                            }

                            // The save runs right after the payment screen is requested; it does
                            // not wait for that screen's result.
                            saveOutput();
                        }
                    }
                }, 500);
            }
        });


        // The extras are read here, not in onCreate, because the editor fragment built next needs
        // the photo path.
        launchIntent = getIntent();
        photoPath = launchIntent.getStringExtra(photoPathKey);
        templateId = launchIntent.getStringExtra(templateIdKey);
        templateUrl = launchIntent.getStringExtra(templateUrlKey);
        stickerUrl = launchIntent.getStringExtra(stickerUrlKey);
        stickerFileType = launchIntent.getStringExtra(stickerFileTypeKey);

        // The editor is found by tag first, so a recreated one is reused. Its two callbacks are
        // replaced every time because they hold this activity instance.
        String editorKey = CutpasteEditFragment.class.getName();
        editorFragment = (CutpasteEditFragment) findFragment(editorKey);
        if (editorFragment == null) {
            editorFragment = CutpasteEditFragment.newInstance(photoPath);
            addFragment(editorFragment, R.id.fa, 0, 0, editorKey, true);
        }
        editorFragment.bgImageCallback = new BgImageCallbackImpl(this);
        editorFragment.editStateListener = new EditStateListenerImpl(this);


        // Each helper finds or creates its panel and attaches a new listener.
        initFilterListFragment();
        initAdjustmentPanel();
        initAdjustFragment();

        // 允许恢复预览
        String previewKey = GifPreviewFragment.class.getName();
        // A preview that was showing before recreation is shown again without animation.
        photoPreviewFragment = (GifPreviewFragment) getSupportFragmentManager().findFragmentByTag(previewKey);
        if (photoPreviewFragment != null && isFragmentShown(photoPreviewFragment)) {
            showFragment(photoPreviewFragment, 0, 0, false);
        }

        previewImageView = findViewById(R.id.dy);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewImageView.getLayoutParams();
        // The width is the screen width and the height 1036/720 of it. For a 1080 px wide screen
        // that is 1080 × 1554.
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth * 1036 / 720;
        if (BelribexPrefs.getString(CutpasteActivity.this, UserInfoPrefs.fullScreenKey).equals("true")) {
            layoutParams.setMargins(0, getResources().getInteger(R.integer.b3), 0, 0);
        }
        previewImageView.setLayoutParams(layoutParams);

        // Tabs one to five each hide all six indicator icons, show the one whose id matches the
        // button, then select and open their own tab number.
        menuTabOne.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                tabIconOne.setVisibility(View.GONE);
                tabIconTwo.setVisibility(View.GONE);
                tabIconThree.setVisibility(View.GONE);
                tabIconFour.setVisibility(View.GONE);
                tabIconFive.setVisibility(View.GONE);
                tabIconSix.setVisibility(View.GONE);
                // The switch reads this button's own id, so for menuTabOne it always reaches
                // R.id.ka and tabIconOne.
                switch (menuTabOne.getId()) {
                    case R.id.k8:
                        tabIconTwo.setVisibility(View.VISIBLE);
                        break;
                    case R.id.ka:
                        tabIconOne.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kd:
                        tabIconThree.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kg:
                        tabIconSix.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kj:
                        tabIconFive.setVisibility(View.VISIBLE);
                        break;
                    case R.id.km:
                        tabIconFour.setVisibility(View.VISIBLE);
                        break;
                }
                selectTab(1);
                openTab(1);
            }
        });
        menuTabTwo.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                tabIconOne.setVisibility(View.GONE);
                tabIconTwo.setVisibility(View.GONE);
                tabIconThree.setVisibility(View.GONE);
                tabIconFour.setVisibility(View.GONE);
                tabIconFive.setVisibility(View.GONE);
                tabIconSix.setVisibility(View.GONE);
                switch (menuTabTwo.getId()) {
                    case R.id.k8:
                        tabIconTwo.setVisibility(View.VISIBLE);
                        break;
                    case R.id.ka:
                        tabIconOne.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kd:
                        tabIconThree.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kg:
                        tabIconSix.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kj:
                        tabIconFive.setVisibility(View.VISIBLE);
                        break;
                    case R.id.km:
                        tabIconFour.setVisibility(View.VISIBLE);
                        break;
                }
                selectTab(2);
                openTab(2);
            }
        });
        menuTabThree.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                tabIconOne.setVisibility(View.GONE);
                tabIconTwo.setVisibility(View.GONE);
                tabIconThree.setVisibility(View.GONE);
                tabIconFour.setVisibility(View.GONE);
                tabIconFive.setVisibility(View.GONE);
                tabIconSix.setVisibility(View.GONE);
                switch (menuTabThree.getId()) {
                    case R.id.k8:
                        tabIconTwo.setVisibility(View.VISIBLE);
                        break;
                    case R.id.ka:
                        tabIconOne.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kd:
                        tabIconThree.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kg:
                        tabIconSix.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kj:
                        tabIconFive.setVisibility(View.VISIBLE);
                        break;
                    case R.id.km:
                        tabIconFour.setVisibility(View.VISIBLE);
                        break;
                }
                selectTab(3);
                openTab(3);
            }
        });
        menuTabFour.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                tabIconOne.setVisibility(View.GONE);
                tabIconTwo.setVisibility(View.GONE);
                tabIconThree.setVisibility(View.GONE);
                tabIconFour.setVisibility(View.GONE);
                tabIconFive.setVisibility(View.GONE);
                tabIconSix.setVisibility(View.GONE);
                switch (menuTabFour.getId()) {
                    case R.id.k8:
                        tabIconTwo.setVisibility(View.VISIBLE);
                        break;
                    case R.id.ka:
                        tabIconOne.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kd:
                        tabIconThree.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kg:
                        tabIconSix.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kj:
                        tabIconFive.setVisibility(View.VISIBLE);
                        break;
                    case R.id.km:
                        tabIconFour.setVisibility(View.VISIBLE);
                        break;
                }
                selectTab(4);
                openTab(4);
            }
        });
        // Tab four is hidden unless the boolean resource q is true. Tabs five and six use
        // resources o and m the same way.
        if (!LoliCamApplication.instance.getResources().getBoolean(R.bool.q)) {
            tabItemFour.setVisibility(View.GONE);
        }
        menuTabFive.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                tabIconOne.setVisibility(View.GONE);
                tabIconTwo.setVisibility(View.GONE);
                tabIconThree.setVisibility(View.GONE);
                tabIconFour.setVisibility(View.GONE);
                tabIconFive.setVisibility(View.GONE);
                tabIconSix.setVisibility(View.GONE);
                switch (menuTabFive.getId()) {
                    case R.id.k8:
                        tabIconTwo.setVisibility(View.VISIBLE);
                        break;
                    case R.id.ka:
                        tabIconOne.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kd:
                        tabIconThree.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kg:
                        tabIconSix.setVisibility(View.VISIBLE);
                        break;
                    case R.id.kj:
                        tabIconFive.setVisibility(View.VISIBLE);
                        break;
                    case R.id.km:
                        tabIconFour.setVisibility(View.VISIBLE);
                        break;
                }
                selectTab(5);
                openTab(5);
            }
        });
        if (!LoliCamApplication.instance.getResources().getBoolean(R.bool.o)) {
            tabItemFive.setVisibility(View.GONE);
        }
        menuTabSix.setOnClickListener(new View.OnClickListener() {
            // The brush tab skips selectTab and openTab, so selectedTab keeps the previous tab,
            // and cancel, done or back can return to it.
            public final void onClick(View view) {
                bottomPanel.setVisibility(View.VISIBLE);

                // The editor goes into control mode, hides sticker frames and creates or shows its
                // scrawl layer before drawing is enabled.
                if (editorFragment != null) {
                    editorFragment.setControlsEnabled(true);
                    editorFragment.setBgVisible(false);

                    editorFragment.hideAllStickerViews();
                    if (editorFragment.scrawlFragment == null) {
                        editorFragment.initScrawlFragment();
                    } else {
                        editorFragment.showFragment(editorFragment.scrawlFragment, 0, 0);
                    }
                    editorFragment.setScrawlEnabled(true);
                }
                // BrushPanelFragment  画笔
                if (brushFragment == null) {
                    // The panel is created once, found by tag after recreation, or shown again. In
                    // every branch back and save are hidden while it is open.
                    String brushKey = BrushPanelFragment.class.getName();
                    brushFragment = (BrushPanelFragment) findFragment(brushKey);
                    if (brushFragment == null) {
                        brushFragment = BrushPanelFragment.newInstance();
                        brushFragment.listener = new ScrawlPanelListenerImpl(CutpasteActivity.this);
                        addFragment(brushFragment, R.id.dd, R.anim.s, R.anim.t, brushKey, true);
                        setBottomBarVisible(false);
                    } else {
                        brushFragment.listener = new ScrawlPanelListenerImpl(CutpasteActivity.this);
                        showFragment(brushFragment, R.anim.s, R.anim.t, true);
                        setBottomBarVisible(false);
                    }
                } else {
                    showFragment(brushFragment, R.anim.s, R.anim.t, true);
                    setBottomBarVisible(false);
                }
            }
        });
        if (!LoliCamApplication.instance.getResources().getBoolean(R.bool.m)) {
            tabItemSix.setVisibility(View.GONE);
        }

        // 用于存放gif等临时文件
        String gifDir = StorageHelper.getCacheDir(this).getAbsolutePath() + "/gifImg";
        // Cache subfolder for GIF and other temporary files. saveOutput clears it and creates it
        // again before recording, and creation errors here are ignored.
        try {
            FileUtils.makeDirs(gifDir);
        } catch (IOException ignored) {
        }


        // Assigned after the editor exists. Null values mean no preset template or sticker.
        editorFragment.templateId = templateId;
        editorFragment.templateUrl = templateUrl;
        editorFragment.stickerUrl = stickerUrl;
        editorFragment.stickerFileType = stickerFileType;
    }



    final void setBottomBarVisible(boolean visible) {
        // Shows or hides back and save together. It is called when the brush panel opens, and
        // openTab resets it to visible.
        if (visible) {
            backButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
    }

    private void selectTab(int dest) {
        // Acts only when the tab changes, so reselecting the current tab leaves highlights and the
        // bottom panel as they are. It clears selection on buttons one to five, shows the bottom
        // panel, then marks the new button; tab 1 hides the bottom panel again. Only highlights
        // change here; openTab shows the panels.
        if (selectedTab != dest) {
            selectedTab = dest;

            menuTabOne.setSelected(false);
            menuTabTwo.setSelected(false);

            menuTabThree.setSelected(false);
            menuTabFour.setSelected(false);
            menuTabFive.setSelected(false);
            // 每次切换都要显示底部
            bottomPanel.setVisibility(View.VISIBLE);
            switch (dest) {
                case 1:
                    bottomPanel.setVisibility(View.GONE);
                    menuTabOne.setSelected(true);
                    break;
                case 2:
                    menuTabTwo.setSelected(true);
                    break;
                case 3:
                    menuTabThree.setSelected(true);
                    break;
                case 4:
                    menuTabFour.setSelected(true);
                    break;
                case 5:
                    menuTabFive.setSelected(true);
                    break;
            }
        }
    }

    private void openTab(int dest) {
        // Always resets first: selectedTab is updated, all five panel helpers get false, back and
        // save are shown, and the editor returns to control mode without background or rotation.
        // The chosen case then passes true for its own panel.
        selectedTab = dest;
        showFilterListFragment(false);
        showAdjustmentPanel(false);
        showAdjustFragment(false);
        showStickerFragment(false);
        showTemplateFragment(false);
        setBottomBarVisible(true);
        if (editorFragment != null) {
            editorFragment.setControlsEnabled(true);
            editorFragment.setBgVisible(false);
            editorFragment.disableRotate();
        }
        switch (selectedTab) {
            // Tab 1, the crop tab, turns editor controls off and shows the editor background. Tabs
            // 2, 3 and 5 hide sticker frames, and tab 4 leaves them as they are.
            case 1:
                showAdjustFragment(true);
                if (editorFragment != null) {
                    editorFragment.setControlsEnabled(false);
                    editorFragment.setBgVisible(true);
                }
                break;
            case 2:
                if (editorFragment != null) editorFragment.hideAllStickerViews();
                showAdjustmentPanel(true);
                break;
            case 3:
                if (editorFragment != null) {
                    editorFragment.hideAllStickerViews();
                }
                showFilterListFragment(true);
                break;
            case 4:
                showTemplateFragment(true);
                break;
            case 5:
                if (editorFragment != null) editorFragment.hideAllStickerViews();
                // 展示贴纸页面
                showStickerFragment(true);
                break;
        }
    }

    static final class MessageHandler extends Handler {
        /**
         * Held weakly so that a reply pending in the queue does not keep a closed activity alive.
         */
        private final WeakReference<CutpasteActivity> activityRef;

        MessageHandler(CutpasteActivity instance) {
            super();
            this.activityRef = new WeakReference<>(instance);
        }

        @Override
        public final void handleMessage(Message msg) {
            final CutpasteActivity activity = activityRef.get();
            // Replies for a collected or finishing activity are dropped.
            if (activity == null || activity.isFinishing()) return;
            // The reply bundle carries the output path under "path". The file is scanned so the
            // media store lists it.
            String path = msg.getData().getString("path");
            //扫描保存的文件
            MediaScanner.scanFile(LoliCamApplication.instance, new File(path));

            activity.dismissProgress();

            // Creates the scrawl cache folder again after a save, ignoring errors.
            if (activity.editorFragment != null) {
                CutpasteEditFragment editor = activity.editorFragment;
                try {
                    FileUtils.makeDirs(StorageHelper.getCacheDir(editor.getContext()) + "/scraw");
                } catch (Exception ignored) {
                }
            }
            // Failures while showing the preview are swallowed; save is enabled again only when
            // the preview call returns normally.
            try {
                activity.showPreviewFragment(path);
                activity.saveButton.setEnabled(true);
            } catch (Exception ignored) {
            }
        }
    }

    protected final void dismissProgress() {
        // Does nothing when no save has built the dialog yet.
        if (progressDialog != null) progressDialog.dismiss();
    }

    // 保存输出
    private void saveOutput() {
        // Cleared first so onResume does not start the same save again. Save stays disabled until
        // a result or a service disconnect.
        pendingSave = false;
        saveButton.setEnabled(false);

        // Sticker frames are hidden before the canvas is recorded or built.
        if (editorFragment != null) {
            editorFragment.hideAllStickerViews();
        }

        // 有贴纸时录制为视频
        if (editorFragment != null) {
            // With netImageItems present, the canvas is recorded as an MP4 instead of rendered as
            // a still image, and the method returns after starting the frame loop.
            CutpasteEditFragment editor = editorFragment;
            if (editor.netImageItems != null && !editor.netImageItems.isEmpty()) {
                // 用于存放gif等临时文件
                String gifDir = StorageHelper.getCacheDir(this).getAbsolutePath() + "/gifImg";
                // Earlier GIF files are cleared and the folder is created again before recording.
                if (photoPreviewFragment != null) {
                    photoPreviewFragment.clearGifCache();
                }
                new File(gifDir).mkdirs();

                // The capture area is the largest centered box with the editor's aspect ratio. For
                // a 1080 × 1500 canvas and ratio 1.0, ratio ≥ 0.72, so the box is 1080 × 1080 at
                // top (1500 − 1080) / 2 = 210. With ratio 0.5 it is 750 × 1500 at left 165.
                CutpasteEditFragment recordEditor = editorFragment;
                int width = recordEditor.canvasLayout.getWidth();
                int height = recordEditor.canvasLayout.getHeight();
                int frameHeight;
                int frameWidth;
                int top;
                int left;
                // 按画布比例计算居中的录制区域
                if (recordEditor.aspectRatio >= (float) width / height) {
                    frameHeight = (int) (width / recordEditor.aspectRatio);
                    top = (height - frameHeight) / 2;
                    frameWidth = width;
                    left = 0;
                } else {
                    frameWidth = (int) (height * recordEditor.aspectRatio);
                    left = (width - frameWidth) / 2;
                    top = 0;
                    frameHeight = height;
                }
                Rect rect = new Rect(left, top, frameWidth + left, frameHeight + top);
                // Named by System.nanoTime inside the output folder, so repeated saves do not
                // overwrite each other.
                File file = new File(StorageHelper.getOutputDir(recordEditor.getContext()) + "/" + System.nanoTime() + ".mp4");
                recordEditor.videoRecorder = new ViewVideoRecorder();
                recordEditor.videoRecorder.listener = new VideoSaveListener(recordEditor, gifDir, file);
                ViewVideoRecorder recorder = recordEditor.videoRecorder;
                RelativeLayout layout = recordEditor.canvasLayout;
                // A recorder already marked as running refuses to start again.
                if (recorder.isRunning) {
                    throw new IllegalStateException("Can not make when it is running.");
                }
                // computeFrame maps the capture rectangle for a 720 target. Its seven values are
                // read below as frame left, top, right, bottom, video width, video height and the
                // view-to-video scale.
                float[] frame = ViewVideoRecorder.computeFrame(rect.left, rect.top, rect.right, rect.bottom, 720);
                int frameLeft = (int) frame[0];
                int frameTop = (int) frame[1];
                int frameRight = (int) frame[2];
                int frameBottom = (int) frame[3];
                int videoWidth = (int) frame[4];
                int videoHeight = (int) frame[5];
                float scale = frame[6];
                // A watermark rectangle in view pixels is moved into video pixels. It is shifted
                // by the capture origin and by the difference between the capture size and the
                // frame size, then multiplied by scale. With no size difference and a scale of
                // 0.5, a left edge 900 px from the capture origin becomes 450.
                if (recorder.watermarkBitmap != null && recorder.watermarkRect != null) {
                    // 把水印位置换算到视频坐标
                    Rect oldRect = new Rect(recorder.watermarkRect);
                    int offsetX = rect.width() - (frameRight - frameLeft);
                    int offsetY = rect.height() - (frameBottom - frameTop);
                    int markLeft = recorder.watermarkRect.left - rect.left - offsetX;
                    int markTop = recorder.watermarkRect.top - rect.top - offsetY;
                    int markRight = recorder.watermarkRect.right - rect.left - offsetX;
                    int markBottom = recorder.watermarkRect.bottom - rect.top - offsetY;
                    recorder.watermarkRect.left = (int) (markLeft * scale);
                    recorder.watermarkRect.top = (int) (markTop * scale);
                    recorder.watermarkRect.right = (int) (markRight * scale);
                    recorder.watermarkRect.bottom = (int) (markBottom * scale);
                    new StringBuilder("fixWatermark: ").append(oldRect).append(" => ").append(recorder.watermarkRect);
                }
                ViewVideoRecorder.FrameLoop frameLoop = new ViewVideoRecorder.FrameLoop();
                // The task gets the layout to capture, the frame origin, the video size, the scale
                // and the loop that will drive it.
                FrameRecordTask recordTask = new FrameRecordTask(recorder, layout, frameLeft, frameTop,
                        videoWidth, videoHeight, scale, frameLoop);
                try {
                    // Marked running before codec setup. Any setup exception is rethrown unchecked
                    // to whoever called saveOutput.
                    recorder.isRunning = true;
                    recorder.frameRate = 12;
                    recorder.bufferInfo = new MediaCodec.BufferInfo();
                    // H.264 ("video/avc") fed from a Surface at 12 frames per second with a
                    // keyframe every second. The bitrate is 0.25 bits per pixel per frame: 720 ×
                    // 720 gives 0.25 × 518400 × 12 = 1,555,200 bps.
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
                    format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger("bitrate", (int) (0.25F * videoWidth * videoHeight * 12.0F));
                    format.setInteger("frame-rate", 12);
                    format.setInteger("i-frame-interval", 1);
                    recorder.encoder = MediaCodec.createEncoderByType("video/avc");
                    // If the default encoder fails isCodecSupported, the one from findEncoderInfo
                    // replaces it when one is found; otherwise the default stays.
                    if (!ViewVideoRecorder.isCodecSupported(recorder.encoder.getName())) {
                        MediaCodecInfo codecInfo = ViewVideoRecorder.findEncoderInfo();
                        if (codecInfo != null) {
                            recorder.encoder = MediaCodec.createByCodecName(codecInfo.getName());
                        }
                    } else {
                        ViewVideoRecorder.findEncoderInfo();
                    }
                    // The order configure, createInputSurface, start is required: MediaCodec only
                    // hands out an input surface between configure and start.
                    recorder.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    recorder.inputSurface = recorder.encoder.createInputSurface();
                    recorder.encoder.start();
                    recorder.encoderStarted = true;
                    recorder.muxer = new MediaMuxer(file.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    // -1 and false record that no track has been added and the muxer has not
                    // started yet.
                    recorder.trackIndex = -1;
                    recorder.muxerStarted = false;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                frameLoop.start(recordTask);
                return;
            }
        }

        // Still-image branch. The HD service is bound and the render request sent, and the result
        // comes back through messenger. This branch needs editorFragment to be non-null.
        HdService.bind(this, hdServiceConnection);

        HdCanvas hdCanvas = editorFragment.buildHdCanvas();
        RelativeLayout canvasLayout = editorFragment.canvasLayout;

        FilterData data = null; // 滤镜参数，仅在渲染的时候传给HdService
        // Filter data is sent only when both the info and the data are set. A failed clone leaves
        // data null, and the render then gets no filter.
        if (currentFilterInfo != null && currentFilterData != null) {
            try {
                data = currentFilterData.clone();
            } catch (CloneNotSupportedException ignored) {
            }

            String sourceFilePath, targetFilePath;
            // 把lut图片列为单独处理，处理深拷贝
            String lutImage = currentFilterInfo.getLutImage();
            // In-memory LUT and blend images are removed from the copy and replaced by paths of
            // the form filters/<hashName>.wf, so the service receives a path instead of an image.
            // currentFilterData keeps its own images.
            if (!TextUtils.isEmpty(lutImage)
                    && currentFilterData.getLutImage() != null) {
                sourceFilePath = lutImage;
                targetFilePath = "filters/" + FileUtils.hashName(sourceFilePath) + ".wf";
                if (data != null) {
                    data.setLutImage(null);
                    data.setLutImagePath(targetFilePath);
                }
            }
            // 把blendImage图片列为单独处理，处理深拷贝
            String blendImage = currentFilterInfo.getBlendImage();
            if (!TextUtils.isEmpty(blendImage)
                    && currentFilterData.getBlendImage() != null) {
                sourceFilePath = blendImage;
                targetFilePath = "filters/" + FileUtils.hashName(sourceFilePath) + ".wf";
                if (data != null) {
                    data.setBlendImage(null);
                    data.setBlendImagePath(targetFilePath);
                }
            }
        }

        // Each non-zero adjustment is reported by name for analytics. Blur also reports its value
        // with a percent sign, so 40 is sent as "40.0%".
        if (adjustmentData.getBlurIntensity() != 0.0F) {
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_blur_used",adjustmentData.getBlurIntensity() + "%");
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "梦幻");
        }
        if (adjustmentData.getBrightnessIntensity() != 0.0F)
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "亮度");
        if (adjustmentData.getContrastIntensity() != 0.0F)
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "对比度");
        if (adjustmentData.getSaturationIntensity() != 0.0F)
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "饱和度");
        if (adjustmentData.getSharpenIntensity() != 0.0F)
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "锐度");
        if (adjustmentData.getShadowIntensity() != 0.0F)
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "暗度");
        if (adjustmentData.getVignetteIntensity() != 0.0F)
            SafeStatsSender.reportQuietly(CutpasteActivity.this,"edit_save_adjust_used", "晕影");

        // String resource c6 goes to the service as its format argument.
        String format = getString(R.string.c6);

        //使模糊能保存小图
        if (adjustmentData.getBlurIntensity() > 30) {
            // Above a blur of 30, the canvas max dimension is set to its longer side; for 1200 ×
            // 900 that is 1200.
            hdCanvas.setMaxDimension(hdCanvas.getWidth() > hdCanvas.getHeight() ? hdCanvas.getWidth() : hdCanvas.getHeight());
        }
        HdService.startRender(this, messenger, hdCanvas, data, adjustmentData, format);
    }

     public final void refreshAdState() {
        // Updates adFree from ConfigChecker with the boolean h and the strings am and ao; the same
        // arguments are used at every check in this class.
        boolean b = getResources().getBoolean(R.bool.h);
        String string = getResources().getString(R.string.am);
        String string1 = getResources().getString(R.string.ao);
        adFree = ConfigChecker.check(CutpasteActivity.this, b, string, string1);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the share SDK first, whatever the request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // For request code 9981, OK resets the config and pushes the new state at once. Any other
        // result re-checks with this activity passed as the listener.
        if (requestCode == 9981) {
            if (resultCode == RESULT_OK) {
                ConfigChecker.reset(CutpasteActivity.this);
                onProStateChanged();
            } else {
                try {
                    boolean b = getResources().getBoolean(R.bool.h);
                    String string = getResources().getString(R.string.am);
                    String string1 = getResources().getString(R.string.ao);
                    ConfigChecker.check(CutpasteActivity.this, CutpasteActivity.this, b, string, string1);
                } catch (Exception ignored) {

                }
            }
        }
    }

    @Override
    public final void onProStateChanged() {
        try {
            // Pushes the purchase state into every panel that exists, each running
            // ConfigChecker.check itself. Adapters redraw only when their flag changed, except the
            // brush list, which is also redrawn unconditionally. Any exception ends the update
            // silently.
            if (filterListFragment != null) {
                // 更新列表的“锁”的状态
                filterListFragment.refreshTheme();
            }
            if (brushFragment != null) {
                //更新画笔界面
                ScrawlAdapter brushPanel = brushFragment.adapter;
                boolean pro = ConfigChecker.check(brushPanel.context,
                        brushPanel.context.getResources().getBoolean(R.bool.h),
                        brushPanel.context.getResources().getString(R.string.am),
                        brushPanel.context.getResources().getString(R.string.ao));
                if (brushPanel.isPro != pro) {
                    brushPanel.isPro = pro;
                    brushPanel.notifyDataSetChanged();
                }
                try {
                    brushFragment.adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    ExceptionLogger.log(e);
                }
            }
            if (stickerFragment != null) {
                //更新水印界面
                if (stickerFragment.adapter != null) {
                    stickerFragment.adapter.refreshLockState();
                }
            }
            if (templateFragment != null) {
                //更新效果图界面
                if (templateFragment.templateAdapter != null) {
                    try {
                        TemplateAdapter templatePanel = templateFragment.templateAdapter;
                        boolean pro = ConfigChecker.check(templatePanel.context,
                                templatePanel.context.getResources().getBoolean(R.bool.h),
                                templatePanel.context.getResources().getString(R.string.am),
                                templatePanel.context.getResources().getString(R.string.ao));
                        if (templatePanel.isPro != pro) {
                            templatePanel.isPro = pro;
                            templatePanel.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                    }
                }
            }
            StickerPickerFragment picker = (StickerPickerFragment) findFragment(StickerPickerFragment.class.getName());
            if (picker != null) {
                picker.isPro = ConfigChecker.check(picker.getContext(), picker.getResources().getBoolean(R.bool.h),
                        picker.getResources().getString(R.string.am), picker.getResources().getString(R.string.ao));
                // When resource n is true and the user is pro, a "resourceHistory" category named
                // by string ee is put first, and the first real category is selected and loaded:
                // [A, B] becomes [history, A, B] with A at position 1.
                if (picker.getActivity().getResources().getBoolean(R.bool.n) && picker.isPro) {
                    // 已购买时在最前面加入“历史”分类
                    StickerConfig.ListBean bean = new StickerConfig.ListBean();
                    bean.setName(picker.getActivity().getResources().getString(R.string.ee));
                    bean.setLscId("resourceHistory");
                    List<Object> list = new ArrayList<>();
                    list.addAll(picker.categoryAdapter.items);
                    list.add(0, bean);
                    picker.categoryAdapter.setItems(list, true);
                    if (list.size() > 1) {
                        picker.categoryAdapter.setSelectedPosition(1);
                        picker.loadStickers(((StickerConfig.ListBean) list.get(1)).getLscId());
                    }
                }
            }
            StickerTemplateFragment stickerTemplate = (StickerTemplateFragment) findFragment(StickerTemplateFragment.class.getName());
            if (stickerTemplate != null) {
                stickerTemplate.isPro = ConfigChecker.check(stickerTemplate.getContext(),
                        stickerTemplate.getResources().getBoolean(R.bool.h),
                        stickerTemplate.getResources().getString(R.string.am),
                        stickerTemplate.getResources().getString(R.string.ao));
                // Same history insertion for the template tabs, gated by resource p. selectedTab
                // on that fragment is also moved to 1.
                if (stickerTemplate.getActivity().getResources().getBoolean(R.bool.p) && stickerTemplate.isPro) {
                    TemplateConfig.ListBean bean = new TemplateConfig.ListBean();
                    bean.setName(stickerTemplate.getActivity().getResources().getString(R.string.ee));
                    bean.setLszcId("resourceHistory");
                    List<Object> list = new ArrayList<>();
                    list.addAll(stickerTemplate.tabAdapter.items);
                    list.add(0, bean);
                    stickerTemplate.tabAdapter.setItems(list, true);
                    if (list.size() > 1) {
                        stickerTemplate.selectedTab = 1;
                        stickerTemplate.tabAdapter.setSelectedPosition(1);
                        stickerTemplate.loadTemplates(((TemplateConfig.ListBean) list.get(1)).getLszcId());
                    }
                }
            }
            // 检测缓存是否已满，如满则清空缓存
            if (AppSettings.isCacheFull(CutpasteActivity.this)) AppSettings.clearCache(CutpasteActivity.this);
            // 清除过多的缓存
            AppSettings.cleanUp();
        } catch (Exception ignored) {

        }
    }

    private void initFilterListFragment() {

        // Found by tag or created in container d_ for the launch photo. The listener is replaced
        // every time.
        String filterListKey = FilterListFragment.class.getName();
        filterListFragment = (FilterListFragment) findFragment(filterListKey);
        // 加入导航滤镜列表
        if (filterListFragment == null) {
            filterListFragment = FilterListFragment.newInstance(photoPath, false);
            addFragment(filterListFragment, R.id.d_, 0, 0, filterListKey, true);
        }
        filterListListener = new FilterChangeListenerImpl(this);
        filterListFragment.listener = filterListListener;

    }

    /**
     * When the fragment is null it is only created, with the arguments of initFilterListFragment, and
     * showFragment is skipped.
     */
    private void showFilterListFragment(boolean animated) {
        if (filterListFragment == null) {
            initFilterListFragment();
        } else {
            showFragment(filterListFragment, 0, 0, animated);
        }
    }

    /**
     * An existing preview is hidden first. A path then shows and fills it, while a null path
     * leaves it hidden. Without an editor nothing is filled.
     */
    private void showPreviewFragment(String path) {

        String previewKey = GifPreviewFragment.class.getName();
        if (photoPreviewFragment == null) {
            photoPreviewFragment = (GifPreviewFragment) findFragment(previewKey);
            if (photoPreviewFragment == null) {
                photoPreviewFragment = new GifPreviewFragment();
                addFragment(photoPreviewFragment, R.id.df, R.anim.s, R.anim.t, previewKey, true);
            }
        } else {
            hideFragment(photoPreviewFragment);
        }

        if (editorFragment != null) {
            photoPreviewFragment.isGifReady = false;
            if (path != null) {
                showFragment(photoPreviewFragment, R.anim.s, R.anim.t, true);
                photoPreviewFragment.isGifReady = false;
                photoPreviewFragment.filePath = path;

                // For a video the first frame becomes the thumbnail, and the save-GIF box is
                // fitted to its ratio inside a 163 dp square, placed 52.5 dp lower. For a 1280 ×
                // 720 frame and a 489 px square, the height is 489 / 1.78 = 275, the width 489,
                // and the top gap (489 − 275) / 2 = 107 plus the offset.
                if (photoPreviewFragment.filePath.toLowerCase().endsWith(".mp4")) {
                    String dataSource = photoPreviewFragment.filePath;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(dataSource);
                        Bitmap bitmap = retriever.getFrameAtTime();

                        if (bitmap != null) {
                            photoPreviewFragment.previewImage.setImageBitmap(bitmap);

                            if (photoPreviewFragment.saveGifLayout != null) {
                                int maxWidthAndHeight = DensityUtil.dpToPx(photoPreviewFragment.getContext(), 163);
                                int topOffset = DensityUtil.dpToPx(photoPreviewFragment.getContext(), 52.5F);

                                float ratio = bitmap.getWidth() * 1.0f / bitmap.getHeight();
                                int newWidth, newHeight;
                                if (ratio >= 1) {
                                    newHeight = (int) (maxWidthAndHeight / ratio);
                                    newWidth = maxWidthAndHeight;
                                } else {
                                    newWidth = (int) (maxWidthAndHeight * ratio);
                                    newHeight = maxWidthAndHeight;
                                }

                                int newMarginX = (maxWidthAndHeight - newWidth) / 2;
                                int newMarginY = (maxWidthAndHeight - newHeight) / 2;

                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) photoPreviewFragment.saveGifLayout.getLayoutParams();
                                layoutParams.width = newWidth;
                                layoutParams.height = newHeight;
                                layoutParams.leftMargin = newMarginX;
                                layoutParams.topMargin = newMarginY + topOffset;

                                photoPreviewFragment.saveGifLayout.setLayoutParams(layoutParams);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The retriever is released in every case, even when reading the frame
                        // failed.
                        try { retriever.release(); } catch (IOException ignored) { }
                    }
                } else {
                    // Images load through the Fresco pipeline, decoded at most 163 dp square. The
                    // old controller is passed for reuse, and tapping retries a failed load.
                    Uri previewUri = Uri.parse("file://" + photoPreviewFragment.filePath);
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(previewUri);

                    requestBuilder.setResizeOptions(new ResizeOptions(
                            DensityUtil.dpToPx(photoPreviewFragment.getContext(), 163),
                            DensityUtil.dpToPx(photoPreviewFragment.getContext(), 163)
                    ));

                    ImageRequest validationImageRequest = requestBuilder.build();
                    PipelineDraweeControllerBuilder draweeController = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(validationImageRequest)
                            .setOldController(photoPreviewFragment.previewImage.getController());

                    draweeController.setTapToRetryEnabled(true);
                    DraweeController build = draweeController
                            .build();
                    photoPreviewFragment.previewImage.setController(build);
                }

                // The share icon gets a placeholder the first time and is refreshed when it
                // already has a drawable.
                if (photoPreviewFragment.shareIcon.getDrawable() == null) {
                    ImageHelper.setPlaceholder(photoPreviewFragment.shareIcon, R.drawable.az);
                } else {
                    ImageHelper.refresh(photoPreviewFragment.shareIcon);
                }

                photoPreviewFragment.adFree = ConfigChecker.check(photoPreviewFragment.getContext(),
                        photoPreviewFragment.getResources().getBoolean(R.bool.h), photoPreviewFragment.getResources().getString(R.string.am),
                        photoPreviewFragment.getResources().getString(R.string.ao));

                // The ad image starts hidden. An interstitial is requested only when the
                // interstitial switch is "true" and the preview's own check says the user is not
                // ad-free; the fragment's AdLoadCallback handles the reply.
                photoPreviewFragment.adImage.setVisibility(View.GONE);
                if (UserInfoPrefs.adInterstitial.equals("true") && !photoPreviewFragment.adFree) {
                    RequestParams params = new RequestParams(photoPreviewFragment.getContext());
                    params.callback = photoPreviewFragment.new AdLoadCallback();
                    String url = ApiConfig.baseUrl + "lolicam/getInterstitial.php";
                    ApiConfig.request(url, RequestParams.create(), params.callback);
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) photoPreviewFragment.hintText.getLayoutParams();

                // Videos get a 90 dp hint margin, a play button with its own click handler, and a
                // visible save-GIF box and share grid. Images get a 20 dp margin and have these
                // hidden.
                boolean isVideo = photoPreviewFragment.filePath.toLowerCase().endsWith(".mp4");
                if (isVideo) {
                    layoutParams.topMargin = DensityUtil.dpToPx(photoPreviewFragment.getContext(), 90);
                    photoPreviewFragment.titleText.setText(R.string.fh);
                } else {
                    layoutParams.topMargin = DensityUtil.dpToPx(photoPreviewFragment.getContext(), 20);
                    photoPreviewFragment.titleText.setText(R.string.fp);
                }
                if (photoPreviewFragment.playIcon != null) {
                    if (isVideo) {
                        photoPreviewFragment.playIcon.setVisibility(View.VISIBLE);

                        ShapeFactory.create().cornerRadius(photoPreviewFragment.getContext(), 20).solidColor("#ff617fff").into(photoPreviewFragment.playIcon);
                        photoPreviewFragment.playIcon.setOnClickListener(new PlayVideoClickListener(photoPreviewFragment));
                    } else {
                        photoPreviewFragment.playIcon.setVisibility(View.INVISIBLE);
                    }
                }

                if (photoPreviewFragment.saveGifLayout != null && photoPreviewFragment.shareGrid != null) {
                    if (isVideo) {
                        photoPreviewFragment.saveGifLayout.setVisibility(View.VISIBLE);
                        photoPreviewFragment.shareGrid.setVisibility(View.VISIBLE);
                        photoPreviewFragment.saveGifLayout.setOnClickListener(new SaveGifClickListener(photoPreviewFragment));
                    } else {
                        photoPreviewFragment.saveGifLayout.setVisibility(View.INVISIBLE);
                        photoPreviewFragment.shareGrid.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }


    private void initAdjustmentPanel() {
        // Found by tag or created in container d_, the same container as the filter list, with
        // last argument false where the filter list passes true.
        String adjustmentPanelKey = AdjustmentPanel.class.getName();
        adjustmentPanel = (AdjustmentPanel) findFragment(adjustmentPanelKey);
        if (adjustmentPanel == null) {
            adjustmentPanel = AdjustmentPanel.newInstance();
            addFragment(adjustmentPanel, R.id.d_, 0, 0, adjustmentPanelKey, false);
        }
        adjustmentListener = new AdjustmentListenerImpl(CutpasteActivity.this);
        adjustmentPanel.listener = adjustmentListener;
    }

    private void showAdjustmentPanel(boolean animated) {
        // When the panel is missing it is only created, and showFragment is skipped.
        if (adjustmentPanel == null) {
            initAdjustmentPanel();
        } else {
            showFragment(adjustmentPanel, 0, 0, animated);
        }
    }

    private void initAdjustFragment() {

        // Found by tag or created in container d9, with a new listener each time.
        String cutphotoTabKey = CutphotoTabFragment.class.getName();
        cutphotoTabFragment = (CutphotoTabFragment) findFragment(cutphotoTabKey);
        if (cutphotoTabFragment == null) {
            cutphotoTabFragment = new CutphotoTabFragment();
            addFragment(cutphotoTabFragment, R.id.d9, 0, 0, cutphotoTabKey, false);
        }
        adjustFragmentListener = new TabListenerImpl(this);
        cutphotoTabFragment.listener = adjustFragmentListener;

    }

    private void showAdjustFragment(boolean animated) {

        // The editor's top bar follows the flag as well: openTab's reset hides it, and tab 1 shows
        // it again.
        if (cutphotoTabFragment == null) {
            initAdjustFragment();
        } else {
            showFragment(cutphotoTabFragment, 0, 0, animated);
        }

        if (editorFragment != null) {
            if (animated) {
                editorFragment.setTopBarVisible(true);
            } else {
                editorFragment.setTopBarVisible(false);
            }
        }
    }

    /**
     * Found by tag or created in container dg on first use. After that the flag goes straight to
     * showFragment.
     */
    private void showStickerFragment(boolean animated) {
        // 用于存放贴纸的Fragment
        if (stickerFragment == null) {
            String stickerPanelFragmentKey = StickerFragment.class.getName();
            stickerFragment = (StickerFragment) findFragment(stickerPanelFragmentKey);
            if (stickerFragment == null) {
                stickerFragment = new StickerFragment();
                addFragment(stickerFragment, R.id.dg, 0, 0, stickerPanelFragmentKey, animated);
            } else {
                showFragment(stickerFragment, 0, 0, animated);
            }
        } else {
            showFragment(stickerFragment, 0, 0, animated);
        }
    }

    /**
     * 展示模板页面
     */
    private void showTemplateFragment(boolean animated) {
        if (templateFragment == null) {
            String templatekey = TemplateFragment.class.getName();
            templateFragment = (TemplateFragment) findFragment(templatekey);
            if (templateFragment == null) {
                templateFragment = TemplateFragment.newInstance(photoPath);
                addFragment(templateFragment, R.id.dh, 0, 0, templatekey, animated);
            } else {
                showFragment(templateFragment, 0, 0, animated);
            }
            // The listener is attached only when the fragment is first obtained; later calls keep
            // it.
            initTemplateListener();
        } else {
            showFragment(templateFragment, 0, 0, animated);
        }
    }

    /**
     * Clearing removes the template. The overlay views are hidden unless skipRefresh is set,
     * the layout is reset, and the edit-state listener is told. Selecting stores the id
     * before the template loads asynchronously.
     */
    private void initTemplateListener() {
        templateListener = new TemplateFragment.TemplateListener() {
            @Override
            public final void onTemplateCleared() {
                if (editorFragment != null) {
                    CutpasteEditFragment editor = editorFragment;
                    editor.resetState();
                    if (!editor.skipRefresh) {
                        editor.topLetterbox.setVisibility(View.GONE);
                        editor.bottomLetterbox.setVisibility(View.GONE);
                    }
                    editor.refreshBgRatio();
                    if (editor.editStateListener != null) {
                        editor.editStateListener.onBgChanged();
                    }
                }
            }

            @Override
            public final void onTemplateSelected(BelribexMuban muban) {
                if (editorFragment != null) {
                    CutpasteEditFragment editor = editorFragment;
                    editor.templateId = muban.getId();
                    editor.new TemplateLoadTask().execute(muban, false);
                }
            }
        };
        templateFragment.listener = templateListener;
    }

    final class AdResultHandler extends HttpCallback {

        @Override
        public final void onSuccess(Object result) {
            String json = (String) result;
            try {
                ApiAdResult adResult = JsonParser2.parseAdResult(json);
                String type = adResult.getData().getType();
                if (type.equals("1")) {
                    adType = "1";
                    interstitialAd = adResult.getData().getInterstitial();
                } else if (type.equals("2")) {
                    adType = "2";
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public final void onStart() {
        }

        @Override
        public final void onFinish() {
        }

        @Override
        public final void onFailure(Exception e) {
        }
    }

    static final class BgImageCallbackImpl implements CutpasteEditFragment.BgImageCallback {
        /**
         * Editor callbacks that reach back into this activity: placing the background, selecting a
         * filter, toggling back and save, reporting brush undo/redo state, and finishing an image
         * save.
         */
        final CutpasteActivity activity;

        BgImageCallbackImpl(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void setBgArea(float degrees, float ratioValue, float l, float t, float r, float b) {
            if (this.activity.editorFragment != null) {
                CutpasteEditFragment editor = this.activity.editorFragment;
                if (editor.bgImageView != null) {
                    float dw;
                    float dh;
                    float availWidth;
                    float availHeight;

                    BgImageView bgImageView = editor.bgImageView;

                    // A wide frame takes the full screen width, a tall one the full usable height.
                    // With a 1080 px width and ratio 1.5 the frame is 1080 × 720.
                    if (ratioValue >= 1.0F) {
                        dw = (float) bgImageView.screenWidth;
                        dh = (float) ((int) ((float) bgImageView.screenWidth / ratioValue));
                    } else {
                        dw = (float) ((int) ((float) bgImageView.usableHeight * ratioValue));
                        dh = (float) bgImageView.usableHeight;
                    }

                    // The insets become pixels: l = r = 0.1 on that frame leaves 1080 − 108 − 108
                    // = 864 × 720.
                    float dl = l * dw;
                    float dt = t * dh;
                    availWidth = dw - dl - (r * dw);
                    availHeight = dh - (b * dh) - dt;
                    if (bgImageView.drawMatrix != null) {
                        bgImageView.drawMatrix.reset();
                    }

                    bgImageView.setBitmap(bgImageView.bitmap);
                    // Scale the bitmap so that it fills the available area
                    float scale = 1.0F;
                    // Scale is taken from one side only: in a wide frame a portrait or square
                    // bitmap matches the available width and a landscape one the available height,
                    // and the reverse in a tall frame. A 2000 × 1000 bitmap in the 864 × 720 area
                    // gets 720 / 1000 = 0.72, giving 1440 × 720.
                    if (ratioValue >= 1.0F) {
                        if (bgImageView.bitmapWidth <= bgImageView.bitmapHeight) {
                            scale = availWidth / (float) bgImageView.bitmapWidth;
                        } else if (bgImageView.bitmapWidth > bgImageView.bitmapHeight) {
                            scale = availHeight / (float) bgImageView.bitmapHeight;
                        }
                    } else if (bgImageView.bitmapWidth >= bgImageView.bitmapHeight) {
                        scale = availHeight / (float) bgImageView.bitmapHeight;
                    } else if (bgImageView.bitmapWidth < bgImageView.bitmapHeight) {
                        scale = availWidth / (float) bgImageView.bitmapWidth;
                    }

                    int fillWidth = (int) (scale * (float) bgImageView.bitmapWidth);
                    int fillHeight = (int) (scale * (float) bgImageView.bitmapHeight);

                    // Center of the available area in frame pixels; in the example (864 / 2 + 108,
                    // 720 / 2) = (540, 360).
                    int offX = (int) (availWidth / 2.0F + dl);
                    int offY = (int) (availHeight / 2.0F + dt);

                    bgImageView.savedMatrix.set(bgImageView.drawMatrix);
                    bgImageView.midPoint.set(0.0F, 0.0F);
                    bgImageView.drawMatrix.postScale(scale, scale, bgImageView.midPoint.x, bgImageView.midPoint.y);
                    bgImageView.setImageMatrix(bgImageView.drawMatrix);
                    // The frame itself is centered on the screen along its shorter side. With a
                    // usable height of 1500, the example's y becomes 360 + (1500 − 720) / 2 = 750.
                    if (ratioValue >= 1.0F) {
                        offY += (bgImageView.usableHeight - (int) ((float) bgImageView.screenWidth / ratioValue)) / 2;
                    } else {
                        offX += (bgImageView.screenWidth - (int) ((float) bgImageView.usableHeight * ratioValue)) / 2;
                    }

                    // Translating by the center minus half the scaled size moves the bitmap's
                    // middle onto that point: (540 − 720, 750 − 360) = (−180, 390).
                    dw = (float) (fillWidth / 2);
                    dh = (float) (fillHeight / 2);
                    bgImageView.savedMatrix.set(bgImageView.drawMatrix);
                    bgImageView.startPoint.set(dw, dh);
                    bgImageView.drawMatrix.postTranslate((float) offX - dw, (float) offY - dh);
                    bgImageView.setImageMatrix(bgImageView.drawMatrix);
                    // Rotation happens last and around the same center, so the placement stays
                    // centered.
                    if (degrees != 0.0F) {
                        bgImageView.drawMatrix.postRotate(degrees, (float) offX, (float) offY);
                        bgImageView.setImageMatrix(bgImageView.drawMatrix);
                    }
                }
            }


        }

        @Override
        public final void applyFilter(String path) {
            // Marks the filter as selected in the list; the second argument is false.
            if (this.activity.filterListFragment != null) {
                FilterListFragment filterFragment = this.activity.filterListFragment;
                if (filterFragment.adapter != null) {
                    filterFragment.adapter.select(path, false);
                }
            }

        }

        @Override
        public final void setEditable(boolean visible) {
            // A visible toolbar hides back and save; otherwise both are shown.
            if (visible) {
                this.activity.backButton.setVisibility(View.GONE);
                this.activity.saveButton.setVisibility(View.GONE);
            } else {
                this.activity.backButton.setVisibility(View.VISIBLE);
                this.activity.saveButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public final void onUndoStateChanged(boolean active) {
            if (this.activity.brushFragment != null) {
                this.activity.brushFragment.setUndoEnabled(active);
            }
        }

        @Override
        public final void onRedoStateChanged(boolean inactive) {
            // Forwards whether redo is available to the brush panel, when it exists.
            if (this.activity.brushFragment != null) {
                this.activity.brushFragment.setRedoEnabled(inactive);
            }
        }

        /**
         * Nothing in the editor calls the three members below.
         */
        @Override
        public final void setBgPath(String bgPath) {
        }

        @Override
        public final void setBgVisible(boolean visible) {
        }

        @Override
        public final void setScrawlVisible(boolean visible) {
        }

        @Override
        public final void onImageSaved(String imagePath) {
            // Same finish as MessageHandler, for saves the editor writes itself: close the dialog,
            // enable save, scan the file and show the preview.
            this.activity.dismissProgress();
            this.activity.saveButton.setEnabled(true);

            MediaScanner.scanFile(LoliCamApplication.context, new File(imagePath));
            this.activity.showPreviewFragment(imagePath);
        }
    }

    /**
     * A sticker about to be added closes the sticker panel, and a changed background (a sticker or
     * template download done) closes the template panel, leaving the canvas free.
     */
    static final class EditStateListenerImpl implements CutpasteEditFragment.EditStateListener {
        /**
         * Holds the activity directly, so this listener lives as long as the editor that keeps it.
         */
        final CutpasteActivity activity;

        EditStateListenerImpl(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void beforeAddSticker() {
            this.activity.showStickerFragment(false);
        }

        @Override
        public final void onBgChanged() {
            this.activity.showTemplateFragment(false);
        }
    }

    /**
     * Applies filter-list events to both the activity's filter state and the editor's renderer.
     */
    static final class FilterChangeListenerImpl implements FilterListFragment.OnFilterChangeListener {
        final CutpasteActivity activity;

        FilterChangeListenerImpl(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onProgressChanged(int i) {
            // Progress runs 0 to 100 and becomes an intensity: 75 becomes 0.75, written to
            // whichever of LUT and blend the filter has.
            float f = ((float) i) / 100.0F;
            if (this.activity.currentFilterData != null) {
                if (this.activity.currentFilterData.getLutImage() != null) {
                    this.activity.currentFilterData.setLutIntensity(f);
                }

                if (this.activity.currentFilterData.getBlendImage() != null) {
                    this.activity.currentFilterData.setBlendIntensity(f);
                }

                if (this.activity.editorFragment != null) {
                    CutpasteEditFragment editor = this.activity.editorFragment;
                    float lutIntensity = this.activity.currentFilterData.getLutIntensity();
                    f = this.activity.currentFilterData.getBlendIntensity();
                    if (editor.imageProcessor != null) {
                        ImageFilterProcessor processor = editor.imageProcessor;
                        // Both intensities must lie in [0, 1]. A progress of 150 would give 1.5
                        // and throw IllegalArgumentException before anything is queued.
                        if (lutIntensity < 0.0F || lutIntensity > 1.0F || f < 0.0F || f > 1.0F) {
                            throw new IllegalArgumentException("intensity should be >-= 0.0 && <= 1.0");
                        }

                        try {
                            // The change is queued with runOnDraw for the render thread, and a
                            // render is then requested so it appears.
                            processor.renderer.runOnDraw(new ImageFilterProcessor.IntensityTask(processor, lutIntensity, f));
                        } catch (Exception e) {
                            throw e;
                        }

                        processor.renderer.requestRender();
                    }
                }
            }

        }

        @Override
        public final void onFilterSelected(FilterInfo info) {
            CutpasteEditFragment editor;
            // Without an editor the filter is still applied to the activity state
            boolean flag = true;
            // With no editor the flag stays true. With one, it follows imageProcessor.ready, and
            // it is false when there is no processor.
            if (this.activity.editorFragment != null) {
                editor = this.activity.editorFragment;
                if (editor.imageProcessor == null) {
                    flag = false;
                } else {
                    flag = editor.imageProcessor.ready;
                }
            }

            if (flag) {
                // The intro runs at most once per screen. A visible, empty preview gets the frame
                // animation whose end hides it; a preview that already has a drawable has it
                // recycled instead.
                if (this.activity.shouldShowIntro) {
                    this.activity.shouldShowIntro = false;
                    CutpasteActivity cutpasteActivity = this.activity;
                    if (cutpasteActivity.previewImageView.getVisibility() != View.GONE) {
                        if (cutpasteActivity.previewImageView.getDrawable() == null) {
                            ImageView imageView = cutpasteActivity.previewImageView;
                            IntroAnimationListener listener = new IntroAnimationListener(cutpasteActivity);

                            FrameAnimationData frameData = new FrameAnimationData(imageView.getContext(), R.drawable.ag);
                            FrameAnimationDrawable animation = new FrameAnimationDrawable(frameData);
                            animation.listener = listener;
                            imageView.setImageDrawable(animation);
                        } else {
                            ImageHelper.recycleDrawable(cutpasteActivity.previewImageView);
                        }
                    }
                }

                this.activity.currentFilterInfo = info;
                // Loaded from the filters folder. A zero LUT intensity is filled from
                // info.getBlendIntensity() and a zero blend intensity from info.getLutIntensity().
                this.activity.currentFilterData = FilterLoader.load(this.activity, "filters", info);
                if (this.activity.currentFilterData.getLutImage() != null && this.activity.currentFilterData.getLutIntensity() == 0.0F) {
                    this.activity.currentFilterData.setLutIntensity(info.getBlendIntensity());
                }

                if (this.activity.currentFilterData.getBlendImage() != null && this.activity.currentFilterData.getBlendIntensity() == 0.0F) {
                    this.activity.currentFilterData.setBlendIntensity(info.getLutIntensity());
                }

                // The seek bar shows the LUT intensity, else the blend intensity, else 0; an
                // intensity of 0.8 shows as 80.
                int progress;
                if (this.activity.currentFilterData.getLutImage() != null) {
                    progress = (int) (this.activity.currentFilterData.getLutIntensity() * 100.0F);
                } else if (this.activity.currentFilterData.getBlendImage() != null) {
                    progress = (int) (this.activity.currentFilterData.getBlendIntensity() * 100.0F);
                } else {
                    progress = 0;
                }

                // filterListFragment must be set here, because it is used without a null check.
                this.activity.filterListFragment.seekBar.setProgress(progress);
                // Blur is stored as a whole percentage: 0.5 becomes 50.
                this.activity.adjustmentData.setBlurIntensity((int) (info.getBlurIntensity() * 100.0F));
                // The editor loads its own separate copy with the same defaults and renders it
                // only when its processor is ready.
                if (this.activity.editorFragment != null) {
                    editor = this.activity.editorFragment;
                    if (editor.imageProcessor != null && editor.imageProcessor.ready) {
                        editor.filterInfo = info;
                        editor.filterData = FilterLoader.load(editor.getContext(), "filters", info);
                        if (editor.filterData.getLutImage() != null && editor.filterData.getLutIntensity() == 0.0F) {
                            editor.filterData.setLutIntensity(info.getBlendIntensity());
                        }

                        if (editor.filterData.getBlendImage() != null && editor.filterData.getBlendIntensity() == 0.0F) {
                            editor.filterData.setBlendIntensity(info.getLutIntensity());
                        }

                        editor.adjustmentData.setBlurIntensity((int) (info.getBlurIntensity() * 100.0F));
                        editor.applyFilter(editor.filterData, editor.adjustmentData);
                    }
                }

                if (this.activity.adjustmentPanel != null) {
                    AdjustmentPanel panel = this.activity.adjustmentPanel;
                    float blurIntensity = this.activity.adjustmentData.getBlurIntensity();
                    // The blur entry in the adjustment list takes the new value. The slider moves
                    // only when blur is the selected adjustment.
                    Iterator iterator = panel.adjustments.iterator();

                    // Mode 12 is the blur adjustment
                    while (iterator.hasNext()) {
                        Adjustment adjustment = (Adjustment) iterator.next();
                        if (adjustment.getMode() == Adjustment.MODE_BLUR) {
                            adjustment.setIntensity(blurIntensity);
                            break;
                        }
                    }

                    if (panel.selectedAdjustment != null && panel.selectedAdjustment.getMode() == Adjustment.MODE_BLUR) {
                        panel.intensitySeekBar.setProgress((int) blurIntensity);
                    }
                }
            }

        }

        @Override
        public final void onFilterDismissed() {
            // Clears both the activity's and the editor's filter, and re-renders the editor with a
            // null filter and the current adjustments.
            this.activity.currentFilterData = null;
            this.activity.currentFilterInfo = null;
            if (this.activity.editorFragment != null) {
                CutpasteEditFragment editor = this.activity.editorFragment;
                editor.applyFilter(null, this.activity.adjustmentData);
                editor.filterData = null;
                editor.filterInfo = null;
            }

        }
    }

    /**
     * Hides the preview once its frame animation ends.
     */
    static final class IntroAnimationListener implements FrameAnimationDrawable.FrameAnimationListener {
        final CutpasteActivity activity;

        IntroAnimationListener(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onAnimationEnd() {
            // Hides the overlay for good, since the intro flag is already cleared.
            this.activity.previewImageView.setVisibility(View.GONE);
        }
    }

    static final class AdjustmentListenerImpl implements AdjustmentPanel.AdjustmentListener {
        final CutpasteActivity activity;

        AdjustmentListenerImpl(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onAdjusted(Adjustment adjustment, int i) {
            // The editor applies the change and returns its adjustment data, which replaces the
            // activity's, so saveOutput sends what is on screen. Without an editor the change is
            // dropped.
            if (this.activity.editorFragment != null) {
                this.activity.adjustmentData = this.activity.editorFragment.applyAdjustment(adjustment, i);
            }
        }
    }

    /**
     * Crop-tab events: aspect presets, free crop, and the rotation steps on the background image.
     */
    static final class TabListenerImpl implements CutphotoTabFragment.TabListener {
        final CutpasteActivity activity;

        TabListenerImpl(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onShow() {
            if (this.activity.editorFragment != null) {
                // Rotation is turned off whenever the crop tab appears.
                this.activity.editorFragment.disableRotate();
            }
        }

        /**
         * Returns to free cropping but keeps the ratio of the current crop box in cropScale, for
         * example 600 × 800 gives 0.75. If reading it throws, 1.0 is used.
         */
        @Override
        public final void onHide() {
            if (this.activity.editorFragment != null) {
                CutpasteEditFragment editor = this.activity.editorFragment;
                editor.isOriginalPreview = true;
                editor.cropView.setAlpha(1.0F);
                editor.cropView.getCropSize();

                try {
                    editor.cropScale = (float) editor.cropView.cropWidth / editor.cropView.cropHeight;
                } catch (Exception e) {
                    editor.cropScale = 1.0F;
                }

                editor.cropView.setFixedAspectRatio(false);
            }

        }

        @Override
        public final void onPageSelected(int i) {
            if (this.activity.editorFragment != null) {
                CutpasteEditFragment editor = this.activity.editorFragment;
                editor.isOriginalPreview = true;
                // Page numbers map to ratios: 1 is 1:1, 3 is 3:4, 4 is 4:3, 9 is 9:16 and 16 is
                // 16:9. Each sets a fixed ratio on the crop view and cropScale to match.
                switch (i) {
                    case 1:
                        editor.cropView.setAlpha(1.0F);
                        editor.cropScale = 1.0F;
                        editor.cropView.setFixedAspectRatio(true);
                        editor.cropView.setAspectRatio(50, 50);
                        editor.cropView.invalidate();
                        break;
                    case 3:
                        editor.cropView.setAlpha(1.0F);
                        editor.cropScale = 0.75F;
                        editor.cropView.setFixedAspectRatio(true);
                        editor.cropView.setAspectRatio(30, 40);
                        editor.cropView.invalidate();
                        break;
                    case 4:
                        editor.cropView.setAlpha(1.0F);
                        editor.cropScale = 1.3333F;
                        editor.cropView.setFixedAspectRatio(true);
                        editor.cropView.setAspectRatio(40, 30);
                        editor.cropView.invalidate();
                        break;
                    case 9:
                        editor.cropView.setAlpha(1.0F);
                        editor.cropScale = 0.5625F;
                        editor.cropView.setFixedAspectRatio(true);
                        editor.cropView.setAspectRatio(18, 32);
                        editor.cropView.invalidate();
                        break;
                    case 16:
                        editor.cropView.setAlpha(1.0F);
                        editor.cropScale = 1.7777F;
                        editor.cropView.setFixedAspectRatio(true);
                        editor.cropView.setAspectRatio(32, 18);
                        editor.cropView.invalidate();
                }

                // Applied for every page, so other page numbers reapply the last cropScale
                // unchanged.
                editor.applyAspectRatio(editor.cropScale);
                editor.setScale(editor.cropScale);
            }
        }

        @Override
        public final void onStart() {
            if (this.activity.editorFragment != null) {
                // A rotation sequence starts from the image fitted to the screen.
                this.activity.editorFragment.bgImageView.fitToScreen();
            }
        }

        @Override
        public final void onFinish() {
            if (this.activity.editorFragment != null) {
                BgImageView imageView = this.activity.editorFragment.bgImageView;
                // Adds −90 degrees about the centre of the screenWidth × usableHeight area, using
                // integer halves; 1080 × 1500 gives (540, 750).
                imageView.drawMatrix.postRotate(-90.0F, (float) (imageView.screenWidth / 2), (float) (imageView.usableHeight / 2));
                imageView.setImageMatrix(imageView.drawMatrix);
            }
        }

        @Override
        public final void onProgress(float v) {
            if (this.activity.editorFragment != null) {
                BgImageView imageView = this.activity.editorFragment.bgImageView;
                // postRotate adds to the existing matrix, so steps accumulate: two calls with 10
                // give 20 degrees in total.
                imageView.drawMatrix.postRotate(v, (float) (imageView.screenWidth / 2), (float) (imageView.usableHeight / 2));
                imageView.setImageMatrix(imageView.drawMatrix);
            }
        }
    }

    /**
     * Brush panel buttons acting on the editor's ScrawlView. editorFragment and its scrawl
     * fragment must already exist, which opening tab six ensures.
     */
    static final class ScrawlPanelListenerImpl implements BrushPanelFragment.ScrawlPanelListener {
        final CutpasteActivity activity;

        ScrawlPanelListenerImpl(CutpasteActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCancelClicked() {
            // Cancel discards unconfirmed strokes, turns scrawl off and reopens the tab active
            // before the brush panel.
            this.activity.editorFragment.undoScrawl();
            this.activity.editorFragment.setScrawlEnabled(false);
            this.activity.openTab(this.activity.selectedTab);
        }

        @Override
        public final void onDoneClicked() {
            // Done commits the drawing: redo history is cleared, the pen types are stored for save
            // analytics, scrawl is turned off and the previous tab reopened.
            CutpasteActivity activity = this.activity;
            ScrawlViewFragment scrawlFragment = activity.editorFragment.scrawlFragment;
            ScrawlView scrawlView = scrawlFragment.scrawlView;
            // drawnPaths holds the visible paths and undonePaths holds the undone ones (see
            // onUndoClicked). The index moves to the last visible path, e.g. 5 paths give 4.
            if (scrawlView.drawnPaths != null) {
                scrawlView.historyIndex = scrawlView.drawnPaths.size() - 1;
            }

            if (scrawlView.undonePaths != null) {
                scrawlView.undonePaths.clear();
                scrawlView.hasRedo();
            }

            scrawlView.hasUndo();
            activity.usedItemKeys = scrawlFragment.scrawlView.getDrawPensType();
            activity.editorFragment.setScrawlEnabled(false);
            activity.openTab(activity.selectedTab);
        }

        @Override
        public final void onClearConfirmed() {
            // Clear wipes the current path, all drawn and undone paths and both canvases with
            // clearPaint, then redraws. Since both lists are emptied, nothing can be undone or
            // redone afterwards.
            ScrawlView scrawlView = this.activity.editorFragment.scrawlFragment.scrawlView;
            scrawlView.currentPath = null;
            scrawlView.historyIndex = -1;
            if (scrawlView.drawnPaths != null) {
                scrawlView.drawnPaths.clear();
            }

            if (scrawlView.undonePaths != null) {
                scrawlView.undonePaths.clear();
            }

            if (scrawlView.cacheCanvas != null) {
                scrawlView.cacheCanvas.drawPaint(scrawlView.clearPaint);
            }

            if (scrawlView.drawCanvas != null) {
                scrawlView.drawCanvas.drawPaint(scrawlView.clearPaint);
            }

            scrawlView.hasUndo();
            scrawlView.invalidate();
        }

        @Override
        public final void onUndoClicked() {
            ScrawlStack scrawlStack;
            Object obj;
            // Only acts when the view reports something to undo.
            ScrawlView scrawlView = this.activity.editorFragment.scrawlFragment.scrawlView;
            if (scrawlView.hasUndo()) {
                // Undo moves the newest visible path onto undonePaths. If undonePaths is null, the path is
                // still removed and cannot be redone.
                if (scrawlView.drawnPaths != null && scrawlView.drawnPaths.size() > 0) {
                    if (scrawlView.undonePaths != null) {
                        scrawlStack = scrawlView.undonePaths;
                        obj = scrawlView.drawnPaths.get(scrawlView.drawnPaths.size() - 1);
                        scrawlStack.items.add(obj);
                    }

                    scrawlView.drawnPaths.remove(scrawlView.drawnPaths.size() - 1);
                }

                scrawlView.hasUndo();
                scrawlView.dirty = true;
                scrawlView.invalidate();
            }
        }

        @Override
        public final void onRedoClicked() {
            ScrawlStack scrawlStack;
            // Only acts when the view reports something to redo.
            ScrawlView scrawlView = this.activity.editorFragment.scrawlFragment.scrawlView;
            if (scrawlView.hasRedo()) {
                // Redo copies the top of undonePaths to the end of drawnPaths first and then pops it. If
                // drawnPaths is null, the entry is popped and lost.
                if (!(scrawlView.undonePaths == null || scrawlView.undonePaths.isEmpty())) {
                    if (scrawlView.drawnPaths != null) {
                        List paths = scrawlView.drawnPaths;
                        scrawlStack = scrawlView.undonePaths;

                        if (scrawlStack.isEmpty()) {
                            throw new EmptyStackException();
                        }

                        paths.add(scrawlStack.items.get(scrawlStack.items.size() - 1));
                    }

                    scrawlStack = scrawlView.undonePaths;

                    if (scrawlStack.isEmpty()) {
                        throw new EmptyStackException();
                    }

                    scrawlStack.items.remove(scrawlStack.items.size() - 1);
                }

                scrawlView.hasRedo();
                scrawlView.dirty = true;
                scrawlView.invalidate();
            }
        }

        @Override
        public final void onSizeSelected(int i) {
            // Picks the size step that indexes the per-size lists built in onFileSelected.
            this.activity.editorFragment.scrawlFragment.scrawlView.setWidthPosition(i);
        }

        /**
         * Builds per-size brush settings from a ScrawlFile and loads them into the ScrawlView. A
         * null file leaves every list empty, so the view ends up with no lines, strokes or images.
         */
        @Override
        public final void onFileSelected(ScrawlFile scrawlFile) {
            ScrawlView scrawlView;
            ScrawlViewFragment scrawlFragment;
            int shadowColorValue = 0;
            scrawlFragment = this.activity.editorFragment.scrawlFragment;
            ArrayList imageNames = new ArrayList();
            ArrayList lineWidths = new ArrayList();
            ArrayList strokeWidths = new ArrayList();
            ArrayList imageWidths = new ArrayList();
            ArrayList dashedWidths = new ArrayList();
            ArrayList dashedSpacings = new ArrayList();
            ArrayList shadowRadii = new ArrayList();
            ArrayList imageSpacings = new ArrayList();
            String bgImageName;
            int strokeColor;
            int lineColor;
            boolean rotation;
            String brushName;
            if (scrawlFile != null) {
                List<Float> scale = scrawlFile.getScale();
                brushName = scrawlFile.getBrushName();
                if (scrawlFile.getLines() != null) {
                    lineWidths.clear();
                    dashedSpacings.clear();
                    dashedWidths.clear();
                    shadowRadii.clear();
                    // Values are truncated to int: width 10 with scale [0.5, 1.0, 1.5] gives line
                    // widths [5, 10, 15], and the dash and shadow lists are built the same way.
                    int width = scrawlFile.getLines().getWidth();
                    int dashedSpacing = scrawlFile.getLines().getDashedSpacing();
                    int dashedWidth = scrawlFile.getLines().getDashedWidth();
                    int shadowRadius = scrawlFile.getLines().getShadowRadius();
                    String color = scrawlFile.getLines().getColor();
                    String shadowColor = scrawlFile.getLines().getShadowColor();
                    bgImageName = scrawlFile.getLines().getBgImageName();

                    // Each size step scales the base dimensions by its factor
                    for (int i2 = 0; i2 < scale.size(); i2++) {
                        lineWidths.add(Integer.valueOf((int) (((float) width) * scale.get(i2).floatValue())));
                        dashedSpacings.add(Integer.valueOf((int) (((float) dashedSpacing) * scale.get(i2).floatValue())));
                        dashedWidths.add(Integer.valueOf((int) (((float) dashedWidth) * scale.get(i2).floatValue())));
                        shadowRadii.add(Integer.valueOf((int) (((float) shadowRadius) * scale.get(i2).floatValue())));
                    }

                    // Color.parseColor throws IllegalArgumentException for unrecognised text.
                    // Missing or empty text gives 0.
                    if (color != null && !color.isEmpty()) {
                        lineColor = Color.parseColor(color);
                    } else {
                        lineColor = 0;
                    }

                    if (shadowColor != null && !shadowColor.isEmpty()) {
                        shadowColorValue = Color.parseColor(shadowColor);
                    } else {
                        shadowColorValue = 0;
                    }
                } else {
                    bgImageName = null;
                    shadowColorValue = 0;
                    lineColor = 0;
                }

                // The outline is optional; without it strokeWidths stays empty and the stroke
                // color is 0.
                if (scrawlFile.getTroke() != null) {
                    strokeWidths.clear();
                    int width2 = scrawlFile.getTroke().getWidth();
                    String str = scrawlFile.getTroke().getColor();

                    for (int i2 = 0; i2 < scale.size(); i2++) {
                        strokeWidths.add(Integer.valueOf((int) (((float) width2) * scale.get(i2).floatValue())));
                    }

                    if (str != null && !str.isEmpty()) {
                        strokeColor = Color.parseColor(str);
                    } else {
                        strokeColor = 0;
                    }
                } else {
                    strokeColor = 0;
                }

                // Image spacings keep their fraction as Float, while image widths are truncated to
                // int like the other sizes.
                if (scrawlFile.getImage() != null) {
                    imageWidths.clear();
                    imageNames.clear();
                    int width3 = scrawlFile.getImage().getWidth();
                    int spacing = scrawlFile.getImage().getSpacing();

                    for (int i3 = 0; i3 < scale.size(); i3++) {
                        imageWidths.add(Integer.valueOf((int) (((float) width3) * scale.get(i3).floatValue())));
                        imageSpacings.add(Float.valueOf(((float) spacing) * scale.get(i3).floatValue()));
                    }

                    imageNames.addAll(scrawlFile.getImage().getName());
                    rotation = scrawlFile.getImage().isRotation();
                } else {
                    rotation = false;
                }
            } else {
                rotation = false;
                brushName = null;
                bgImageName = null;
                lineColor = 0;
                strokeColor = 0;
            }

            // Every brush field is reset before the new values go in, so nothing from the previous
            // brush carries over.
            scrawlView = scrawlFragment.scrawlView;
            scrawlView.lineIndex = 0;
            scrawlView.strokeIndex = 0;
            scrawlView.imageIndex = 0;
            scrawlView.lineColor = 0;
            scrawlView.strokeColor = 0;
            scrawlView.shadowIndex = 0;
            scrawlView.shadowColor = 0;
            scrawlView.imageRotation = false;
            scrawlView.hasStroke = false;
            scrawlView.hasLines = false;
            scrawlView.dirty = false;
            scrawlView.zoom = 0.0F;
            scrawlView.bgBitmap = null;
            scrawlView.pattern = null;
            scrawlView.imageNames.clear();
            scrawlView.brushName = brushName;
            scrawlView.lineColor = lineColor;
            scrawlView.shadowColor = shadowColorValue;
            scrawlView.bgBitmap = ScrawlBitmaps.loadBackground(scrawlView.context, bgImageName);
            scrawlView.strokeColor = strokeColor;
            scrawlView.imageRotation = rotation;
            scrawlView.lineWidths.clear();
            scrawlView.lineWidths.addAll(lineWidths);
            scrawlView.strokeWidths.clear();
            scrawlView.strokeWidths.addAll(strokeWidths);
            scrawlView.imageWidths.clear();
            scrawlView.imageWidths.addAll(imageWidths);
            scrawlView.imageNames.clear();
            scrawlView.imageNames.addAll(imageNames);
            scrawlView.shadowRadii.clear();
            scrawlView.shadowRadii.addAll(shadowRadii);
            scrawlView.dashedWidths.clear();
            scrawlView.dashedWidths.addAll(dashedWidths);
            scrawlView.dashedSpacings.clear();
            scrawlView.dashedSpacings.addAll(dashedSpacings);
            scrawlView.imageSpacings.clear();
            scrawlView.imageSpacings.addAll(imageSpacings);
            // The flags depend only on list size, so a file with an empty scale list gets neither
            // lines nor stroke even when those sections exist.
            if (strokeWidths.size() > 0) {
                scrawlView.hasStroke = true;
            }

            if (lineWidths.size() > 0) {
                scrawlView.hasLines = true;
            }
        }
    }
}
