/*
 * Runs the app's main screen, stacking a camera fragment, a home fragment and, for users who are
 * not pro, a payment fragment in container R.id.d8. onCreate reads the template and sticker
 * extras, then calls initViews, which hands those extras to newly created fragments, and initData,
 * which runs the signature and channel checks unless R.bool.k is set. It then caches the pro state
 * and, for users who are not pro, requests interstitial ad data into mApiInsAd. Back presses go
 * through the payment page, then an exit prompt when home is visible, otherwise back to home.
 * onResume re-checks the pro state and calls onProStateChanged when it turns on.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.StatisticsInfo;
import com.belribex.lolicam.entity.UpdateAppResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementing ProStateListener lets onResume pass this activity to ConfigChecker.check as the
 * listener whose onProStateChanged can be called.
 */
public class MainActivity extends BaseActivity implements ConfigChecker.ProStateListener {
    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever no MainActivity is
     * alive and static callers must check it.
     */
    public static MainActivity instance = null;
    public static String mainTag = "main";
    /**
     * Preference key that onCreate writes on each creation as the string "true" or "false", taken
     * from FeedCounter.check.
     */
    public static String nextDayKey = "isNexDay";
    public static String navigationTagKey = "navigationTag";
    /**
     * When the navigationTagKey extra equals this value, initViews hides the home fragment so the
     * camera is shown first.
     */
    public static String cameraTag = "camera";
    InterstitialAdDialog adDialog;
    ExitDialog exitDialog;
    private CameraFragment cameraFragment;
    private HomeFragment homeFragment;
    private PaymentFragment paymentFragment;
    private String stickerFileType;
    private boolean isPro;
    private String templateId;
    private String templateUrl;
    private String stickerUrl;
    /**
     * Filled only by InterstitialAdCallback for response type "1"; it stays null for pro users or
     * failed requests, and onBackPressed then falls back to the plain exit dialog.
     */
    private ApiAdInfo mApiInsAd;
    private InterstitialAdDialog.AdDialogListener adDialogListener;
    private ExitDialog.ExitDialogListener exitDialogListener;

    /**
     * The template id and URL travel as extras that onCreate reads back into fields before
     * initViews copies them into new fragments.
     */
    public static void startFromExtras(Activity activity, String templateUid, String templatePath) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(CutpasteActivity.templateIdKey, templateUid);
        intent.putExtra(CutpasteActivity.templateUrlKey, templatePath);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * targetUid is stored under the sticker URL key and targetType under the sticker file type
     * key, which onCreate reads into stickerUrl and stickerFileType.
     */
    public static void startWithRoute(Activity activity, String targetUid, String targetType) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(CutpasteActivity.stickerUrlKey, targetUid);
        intent.putExtra(CutpasteActivity.stickerFileTypeKey, targetType);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    /**
     * Passing cameraTag makes the activity open on the camera with the home fragment hidden; any
     * other tag keeps the normal start.
     */
    public static void startWithTag(Activity activity, String tag) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(navigationTagKey, tag);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    @Override
    protected final void initViews() {
        // Fragments are looked up by tag first, so a recreated activity reuses the ones the
        // fragment manager restored instead of adding duplicates; extras are copied only into
        // newly created fragments.
        String cameraFragName = CameraFragment.class.getName();
        cameraFragment = (CameraFragment) findFragment(cameraFragName);
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            addFragment(cameraFragment, R.id.d8, 0, 0, cameraFragName, true);

            // Pass the intent extras on
            cameraFragment.templateId = templateId;
            cameraFragment.templateUrl = templateUrl;
            cameraFragment.stickerUrl = stickerUrl;
            cameraFragment.stickerFileType = stickerFileType;
        }

        initHomeFragment();

        // Handle navigation tags
        String navTag = this.getIntent().getStringExtra(navigationTagKey);
        // Calling equals on cameraTag keeps a missing extra (null navTag) safe, and it falls
        // through to the pro check.
        if (cameraTag.equals(navTag)) {
            hideFragment(homeFragment);
        } else if (!ConfigChecker.check(this, getResources().getBoolean(R.bool.h), getString(R.string.am), getString(R.string.ao))) {
            // The promo panel over the album, for users who are not pro, under the tag onActivityResult looks up
            paymentFragment = (PaymentFragment) findFragment("PaymentSubFragment");
            // The pro check above uses the same arguments as refreshProState, which has not run
            // yet at this point, so isPro cannot be used here.
            if (paymentFragment == null) {
                paymentFragment = new PaymentFragment();
                addFragment(paymentFragment, R.id.d8, 0, 0, "PaymentSubFragment", true);
            }
        }

        // Re-attach listeners to dialogs kept by the fragment manager
        FragmentManager fragMgr = getFragmentManagerCompat();
        // The dialogs are found by their class name tags, the same tags showExitDialog and
        // onBackPressed use when showing them, and get new listeners that refer to this activity
        // instance.
        exitDialog = (ExitDialog) fragMgr.findFragmentByTag(ExitDialog.class.getName());
        adDialog = (InterstitialAdDialog) fragMgr.findFragmentByTag(InterstitialAdDialog.class.getName());

        if (exitDialog != null) {
            exitDialog.listener = createExitDialogListener();
        }

        if (adDialog != null) {
            adDialog.listener = createAdDialogListener();
        }
    }

    @Override
    protected final void initData() {
        // When R.bool.k is true this whole block is skipped; the same flag also skips the onStart
        // update check and makes back exit without a prompt.
        if (!getResources().getBoolean(R.bool.k)) {
            LicenseManager.init(this);
            String targetSign = "e61bc2e481ad19a88e9ef0c98ab4f453";
            // Compares the package's signing signature with the fixed targetSign value; a mismatch
            // shows a dialog that cannot be cancelled.
            boolean signatureValid = LicenseManager.verifySignature(this, this.getPackageName(), targetSign);

            if (!signatureValid) {
                // Because the dialog cannot be cancelled, its negative button, which finishes the
                // activity, is the only way past it.
                ConfirmDialog dialog0 = new ConfirmDialog(this,
                        this.getString(R.string.fs), null, this.getString(R.string.ap));
                dialog0.setCancelable(false);
                dialog0.show();
                dialog0.negativeListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.this.finish();
                    }
                };
            } else if (!LicenseManager.verifyChannel(this, LoliCamApplication.isEnabled())) {
                // The channel check runs only after the signature check passed, so at most one of
                // the two dialogs appears.
                ConfirmDialog dialog1 = new ConfirmDialog(this,
                        this.getString(R.string.d3), null, this.getString(R.string.ap));
                dialog1.setCancelable(false);
                dialog1.show();
                dialog1.negativeListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        MainActivity.this.finish();
                    }
                };
            }

            // These calls run whatever the check results were, since showing a dialog does not end
            // this method.
            AppSettings.cleanUp();
            PkgScanManager.syncPkgScanConfig(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ac);
        instance = this;

        // Store whether a new day has started
        if (FeedCounter.check(this)) {
            BelribexPrefs.putString2(this, nextDayKey, "true");
        } else {
            BelribexPrefs.putString2(this, nextDayKey, "false");
        }

        // Read the intent extras
        templateId = this.getIntent().getStringExtra(CutpasteActivity.templateIdKey);
        templateUrl = this.getIntent().getStringExtra(CutpasteActivity.templateUrlKey);
        stickerUrl = this.getIntent().getStringExtra(CutpasteActivity.stickerUrlKey);
        stickerFileType = this.getIntent().getStringExtra(CutpasteActivity.stickerFileTypeKey);

        // Init sub-systems
        initViews();
        initData();
        // isPro is set only here, after initViews and initData, and is refreshed again in onResume
        // and onBackPressed.
        refreshProState();

        // Prefetch interstitial ad meta
        if (!isPro) {
            // The response is handled by InterstitialAdCallback on this activity; pro users never
            // send the request.
            new RequestParams(this).execute(new InterstitialAdCallback());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

        // Written on every destroy, so the first-install key holds "ok" once any MainActivity has
        // been destroyed.
        UserInfoPrefs.saveString(this, UserInfoPrefs.firstInstallKey, "ok");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loads the preference values into UserInfoPrefs' static fields, which the rest of this
        // method and onBackPressed read.
        UserInfoPrefs.loadPreferences(this);

        if (!getResources().getBoolean(R.bool.k)) {
            // A stored "false" closes the activity on each start, before the update check and the
            // gift entry run.
            if ("false".equals(UserInfoPrefs.unusedPrefValueB)) {
                finish();
                return;
            }

            if (UserInfoPrefs.isNeedUpdate) {
                // The request carries a timestamp, the app id and the channel; it is signed with
                // that same timestamp before the common parameters are added.
                String updateUrl = ApiConfig.baseUrl + "cameraSeries/update.php";
                String nowTs = TimeUtil.currentTimestamp();
                String appChannel = LoliCamApplication.getChannel();

                Map<String, String> paramMap1 = new HashMap();
                paramMap1.put("ts", nowTs);
                paramMap1.put("appId", ApiConfig.appId);
                paramMap1.put("chn", appChannel);
                ApiConfig.signParams(paramMap1, nowTs);
                ApiConfig.addCommonParams(paramMap1);

                ApiConfig.post(updateUrl, paramMap1, new HttpCallback() {
                    // A failed request is ignored, so no update dialog appears and the cached
                    // config stays as it was.
                    public void onFailure(Exception ex) {
                    }

                    public void onSuccess(Object result) {
                        String text = (String) result;
                        UpdateAppResult mresult = null;
                        try {
                            // A parse error leaves mresult null, which both checks below treat as
                            // no update.
                            mresult = JsonParser2.parseUpdateResult(text);
                        } catch (Exception ignore) {
                        }

                        // Only a response with code "1" is cached, and it is stored as the raw
                        // response text under updateConfigKey.
                        if (mresult != null && mresult.getCode() != null
                                && "1".equals(mresult.getCode())) {
                            UserInfoPrefs.saveString(MainActivity.this,
                                    UserInfoPrefs.updateConfigKey, text);
                        }

                        if (mresult != null && "1".equals(mresult.getCode()) && mresult.getData() != null) {
                            // Show the force update dialog if the server asks for it
                            if (mresult.getData().getForceUpdate() != null
                                    && !"".equals(mresult.getData().getForceUpdate())) {
                                AnalyticsTracker.track(MainActivity.this,
                                        "update_alert_new_version", "自动检测");

                                UpdateDialog iDialog = new UpdateDialog(MainActivity.this);
                                iDialog.setCancelable(false);
                                try {
                                    iDialog.show();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                });
            }
        }

        // Show the gift entry when enabled
        if ("true".equals(UserInfoPrefs.adGifBox)) {
            // Runs on every onStart when the gift flag is "true", so the icon and link follow the
            // latest preferences; nothing is shown when homeFragment is null.
            String gifUri = UserInfoPrefs.giftIcon;
            String hrefUri = UserInfoPrefs.giftUrl;

            if (homeFragment != null) {
                homeFragment.headerImage.setVisibility(View.VISIBLE);
                homeFragment.headerImage.setImageURI(Uri.parse(gifUri));
                homeFragment.headerImage.setOnClickListener(new StoreClickListener(homeFragment, hrefUri));
            }
        }
    }

    /**
     * Uses the same three resources as initViews and onResume, and caches the result in isPro for
     * onCreate and onBackPressed.
     */
    private void refreshProState() {
        isPro = ConfigChecker.check(this, getResources().getBoolean(R.bool.h),
                getResources().getString(R.string.am), getResources().getString(R.string.ao));
    }

    private void showExitDialog() {
        AnalyticsTracker.track(this, "main_exit_pop_up", "无广告弹窗");

        // Ordinary exit dialog without an ad
        String popupTag = ExitDialog.class.getName();
        // An already attached dialog is reused so a second one with the same tag is not added; it
        // gets a fresh listener, and show is skipped while it is visible.
        exitDialog = (ExitDialog) getFragmentManagerCompat().findFragmentByTag(popupTag);

        if (exitDialog == null) {
            exitDialog = ExitDialog.newInstance(getString(R.string.e8),
                    getString(R.string.e9), getString(R.string.e_));
        }

        exitDialog.listener = createExitDialogListener();
        if (!exitDialog.isShown()) {
            exitDialog.show(getFragmentManagerCompat(), popupTag);
        }
    }

    private InterstitialAdDialog.AdDialogListener createAdDialogListener() {
        // The listener is kept in a field as well as returned. Confirm calls the superclass's
        // onBackPressed, which skips this class's override so it does not prompt again.
        adDialogListener = new InterstitialAdDialog.AdDialogListener() {
            @Override
            public void onConfirm() {
                try {
                    EventTracker.onEvent(MainActivity.this, "main_exit");
                } catch (Exception ignore) {
                }

                // Defer to default exit logic
                MainActivity.super.onBackPressed();
            }

            @Override
            public void onCancel() {
                // Simply dismiss the promo dialog
                adDialog.dismiss();
            }

            @Override
            public void onAdClick() {
                // Link type "1" opens target in WebActivity, "2" views target as a URI, and "3"
                // downloads it; any other type only reports the click.
                String linkType = mApiInsAd.getLinkType();
                String target = mApiInsAd.getLinkId();

                // Report ad click
                AdStatistics.reportAdIfEnabled(4, 2,
                        mApiInsAd.getId(), mApiInsAd.getIsStatAd());

                if ("1".equals(linkType)) {
                    Intent intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.putExtra("url", target);
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.a5, R.anim.a6);
                } else if ("2".equals(linkType)) {
                    Uri storeUri = Uri.parse(target);
                    Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
                    MainActivity.this.startActivity(intent);
                } else if ("3".equals(linkType)) {
                    // Download the linked file
                    AdStatistics.reportAdIfEnabled(4, 3,
                            mApiInsAd.getId(), mApiInsAd.getIsStatAd());
                    StatisticsInfo statsDlInfo = AdStatistics.buildStatistics(4,
                            mApiInsAd.getId());
                    // With an ad stat flag other than "1", startDownload receives null statistics.
                    if (!mApiInsAd.getIsStatAd().equals("1")) {
                        // Skip stats if flag is not set to 1
                        statsDlInfo = null;
                    }

                    // When the application instance is null the download is skipped with no
                    // message; the toast appears only when startDownload returns false.
                    if (LoliCamApplication.instance != null) {
                        if (!LoliCamApplication.instance.startDownload(target,
                                mApiInsAd.getName(), mApiInsAd.getMd5(), statsDlInfo)) {
                            Toast.makeText(MainActivity.this,
                                    MainActivity.this.getResources().getString(R.string.ft),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
        return adDialogListener;
    }

    private ExitDialog.ExitDialogListener createExitDialogListener() {
        // Confirm exits through the superclass's onBackPressed after logging the exit event;
        // cancel dismisses the exitDialog field, which showExitDialog and initViews keep set.
        exitDialogListener = new ExitDialog.ExitDialogListener() {
            @Override
            public void onConfirm() {
                try {
                    EventTracker.onEvent(MainActivity.this, "main_exit");
                } catch (Exception ignored) {
                }

                MainActivity.super.onBackPressed();
            }

            @Override
            public void onCancel() {
                // Just dismiss the popup
                exitDialog.dismiss();
            }
        };
        return exitDialogListener;
    }

    @Override
    public void onBackPressed() {
        // Back first handles the payment page; then, when home is shown or R.bool.k is true, it
        // prompts or exits; otherwise it returns to the home page.
        if (isFragmentShown(paymentFragment)) {
            // Back closes the payment page
            if (paymentFragment == null) {
                String payFragName = PaymentFragment.class.getName();
                paymentFragment = (PaymentFragment) findFragment(payFragName);
                if (paymentFragment == null) {
                    paymentFragment = new PaymentFragment();
                    addFragment(paymentFragment, R.id.d8, 0, 0, payFragName, true);
                }
            } else {
                hideFragment(paymentFragment);
            }
        } else if (isFragmentShown(homeFragment) || getResources().getBoolean(R.bool.k)) {
            // Prompt to confirm exiting
            if (!getResources().getBoolean(R.bool.k)) {
                // The pro state is refreshed before deciding so a purchase since the last resume
                // stops the ad dialog from appearing.
                refreshProState();

                // Check if ad-promo dialog should pop
                if (UserInfoPrefs.adQuitApp.equals("true") && !isPro) {
                    // The ad dialog needs both fetched ad data and an enabled application flag;
                    // otherwise the plain exit dialog is used.
                    if (mApiInsAd != null && LoliCamApplication.isEnabled()) {
                        AnalyticsTracker.track(this, "main_exit_pop_up", "广告弹窗");

                        String popupTag = InterstitialAdDialog.class.getName();
                        adDialog = (InterstitialAdDialog) getFragmentManagerCompat().findFragmentByTag(popupTag);

                        if (adDialog == null) {
                            adDialog = InterstitialAdDialog.newInstance(mainTag,
                                    mApiInsAd.getImage());
                        }

                        adDialog.listener = createAdDialogListener();

                        if (!adDialog.isShown()) {
                            adDialog.show(getFragmentManagerCompat(), popupTag);
                        }

                        // Report ad display
                        AdStatistics.reportAdIfEnabled(4, 1,
                                mApiInsAd.getId(), mApiInsAd.getIsStatAd());
                    } else {
                        // Ordinary exit dialog without an ad
                        showExitDialog();
                    }
                } else {
                    showExitDialog();
                }
            } else {
                // With R.bool.k true the activity exits at once, with no dialog.
                super.onBackPressed();
            }
        } else {
            // Go back to the home page first
            showHomeFragment();
        }
    }

    private void initHomeFragment() {
        String homeFragName = HomeFragment.class.getName();
        // Reused by showHomeFragment, which calls this only while homeFragment is null.
        homeFragment = (HomeFragment) findFragment(homeFragName);
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            addFragment(homeFragment, R.id.d8, 0, 0, homeFragName, true);

            // Pass the intent extras on
            homeFragment.templateId = templateId;
            homeFragment.templateUrl = templateUrl;
            homeFragment.stickerUrl = stickerUrl;
            homeFragment.stickerFileType = stickerFileType;
        }

        // Replaced on every call; the camera UI is hidden whenever home is visible, set both when
        // the transition starts and when it ends.
        homeFragment.animationListener = new HomeFragment.AnimationStateListener() {
            @Override
            public void onTransitionStart(boolean homeVisibility) {
                if (cameraFragment != null) {
                    cameraFragment.setUiVisible(!homeVisibility);
                }
            }

            @Override
            public void onTransitionEnd(boolean homeVisibility) {
                if (cameraFragment != null) {
                    cameraFragment.setUiVisible(!homeVisibility);
                }
            }
        };
    }

    public final void showHomeFragment() {
        // Restore home page
        if (homeFragment == null) {
            initHomeFragment();
        } else {
            // Shows the existing home fragment with the R.anim.u and R.anim.v animations.
            showFragment(homeFragment, R.anim.u, R.anim.v, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Computed before isPro is overwritten so a change can be detected: isPro false and
        // proState true calls onProStateChanged, while true then false only updates isPro.
        boolean proState = ConfigChecker.check(this, getResources().getBoolean(R.bool.h),
                getResources().getString(R.string.am),
                getResources().getString(R.string.ao));

        if (isPro != proState && proState) {
            // The state has just turned on
            onProStateChanged();
        }

        isPro = proState;

        try {
            // The listener form of the check gets this activity; any exception it throws is
            // swallowed.
            ConfigChecker.check(this, this,
                    getResources().getBoolean(R.bool.h),
                    getResources().getString(R.string.am),
                    getResources().getString(R.string.ao));
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the result on to the payment fragment
        PaymentFragment payFragment = (PaymentFragment) getFragmentManagerCompat().findFragmentByTag("PaymentSubFragment");
        if (payFragment != null) {
            payFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onProStateChanged() {
        // isPro is set before the cleanup so it stays true even when a later step throws, since
        // exceptions here are swallowed.
        isPro = true;

        try {
            if (AppSettings.isCacheFull(this)) {
                AppSettings.clearCache(this);
            }

            AppSettings.cleanUp();

            FilterListFragment filterListFragment = (FilterListFragment) findFragment(FilterListFragment.class.getName());
            if (filterListFragment != null) {
                filterListFragment.refreshTheme();
            }

            if (homeFragment != null) {
                homeFragment.loadBanner();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An inner class so onSuccess can write mApiInsAd on this activity; start, finish and failure
     * do nothing.
     */
    final class InterstitialAdCallback extends HttpCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onFailure(Exception ex) {
        }

        @Override
        public void onSuccess(Object result) {
            String text = (String) result;
            try {
                ApiAdResult adResult = JsonParser2.parseAdResult(text);

                String type = adResult.getData().getType();
                // Only type "1" stores the ad; type "2", other types and any parse or null failure
                // leave mApiInsAd unchanged.
                if (type.equals("1")) {
                    // Interstitial ad
                    mApiInsAd = adResult.getData().getInterstitial();
                } else if (type.equals("2")) {
                }
            } catch (Exception ignored) {
            }
        }
    }
}
