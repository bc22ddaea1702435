/*
 * Drives the home screen. On creation it stores a daily-check flag, may finish at once based on a
 * loaded preference value, and otherwise may request update info and auto-open the payment screen
 * a limited number of times. It then runs two license checks, builds the views and loads data.
 * loadData fills the photo thumbnail from a media scan and, when the app is enabled, requests a
 * home config; AdListCallback turns that JSON into a horizontal gallery list and an auto-scrolling
 * banner, merging content with ads by each ad's sort index unless the user is pro. The isPro field
 * is shared state that is refreshed at several points and read by the adapters and click handlers,
 * and back presses show either an interstitial ad dialog, when InterstitialAdCallback has stored
 * one, or a plain exit dialog.
 */
package com.belribex.lolicam;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.commons.entity.PhotoDirectory;
import com.belribex.lolicam.entity.AdNavigationResult;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.StatisticsInfo;
import com.belribex.lolicam.entity.UpdateAppResult;
import com.belribex.lolicam.widget.AutoScrollViewPager;
import com.belribex.lolicam.widget.RoundFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.Gson;

public class NavigationActivity extends BaseActivity implements View.OnClickListener, ConfigChecker.ProStateListener {

    private RelativeLayout headerLayout;//header总布局
    private ConstraintLayout rootLayout;
    /**
     * Gradient built once in initViews and applied to headerLayout; kept as a field so the same
     * drawable instance stays referenced.
     */
    private Drawable headerBackground;
    private ConstraintLayout bottomLayout;//底部特效的底部分布局
    private Drawable labelBackground;//标签背景
    private ImageView settingButton;//设置按钮
    private AutoScrollViewPager bannerPager;//banner区域
    private RelativeLayout cameraLayout;//相机入口
    private RecyclerView recyclerView;//gallery列表
    /**
     * Shows the newest photo of the first directory returned by MediaScanner, decoded at a 40dp
     * square.
     */
    SimpleDraweeView thumbnailView;//相册照片区域
    RoundFrameLayout photoContainer;//圆角包照片的布局
    private TextView labelView;//标签
    /**
     * Path of the first photo in the first scanned directory, set inside loadData's scan callback;
     * when null, the photo container is hidden.
     */
    String selectedPhotoPath;
    /**
     * Looked up again by tag in initViews, so that after re-creation the existing dialog fragment
     * is reused and only its listener is rewired.
     */
    ExitDialog exitDialog;
    InterstitialAdDialog adDialog;
    /**
     * Set only by InterstitialAdCallback when the response type is "1"; while null, onBackPressed
     * falls back to the plain exit dialog.
     */
    private ApiAdInfo interstitialAd;
    private List<AdNavigationResult.AdNavigationData.AdNavigationBannerInfo> bannerList; // banner列表
    private List<AdNavigationResult.AdNavigationData.NavigationBannerAdInfo> bannerAdList; // banner广告列表
    private List<AdNavigationResult.AdNavigationData.AdNavigationGalleryInfo> galleryList; // gallery列表
    private List<AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo> galleryAdList; // gallery广告列表
    /**
     * Each map holds exactly one entry, keyed "banner" or "bannerAd"; bindImage and
     * bannerClickListener use that key to tell the two item types apart.
     */
    private List<Map<String, Object>> mergedItems;// 合并后的数据
    private BannerPagerAdapter<Map<String, Object>> bannerAdapter;
    private GalleryAdapter galleryAdapter;
    /**
     * Static reference set in onCreate and cleared in onDestroy.
     */
    public static NavigationActivity instance = null;
    /**
     * Preference key counting how often the payment screen was auto-opened from here; compared
     * against UserInfoPrefs.proLaunchCount.
     */
    public static String proCountKey = "showProCount";
    /**
     * Cached pro state, refreshed by refreshProState and onResume and forced to true by
     * onProStateChanged; a pro value suppresses every ad list and the interstitial.
     */
    boolean isPro;
    /**
     * Holds the listener most recently created by createExitDialogListener; each call replaces it.
     */
    ExitDialog.ExitDialogListener exitDialogListener;
    InterstitialAdDialog.AdDialogListener adDialogListener;

    // 加载图片并自动播放动图
    private static void loadImage(String url, SimpleDraweeView view) {
        // Used for both content and ad images in the gallery and banner; a fresh controller is
        // built on each call and replaces whatever controller the view had.
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(url));
        builder.setAutoPlayAnimations(true);
        view.setController(builder.build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad);
        instance = this;

        // The boolean result is stored as the string "true" or "false" under
        // MainActivity.nextDayKey, so readers must compare strings.
        if(FeedCounter.check(this)){
            BelribexPrefs.putString2(this, MainActivity.nextDayKey, "true");
        }else{
            BelribexPrefs.putString2(this, MainActivity.nextDayKey, "false");
        }

        // Fills the static UserInfoPrefs fields read below, such as unusedPrefValueB,
        // isNeedUpdate, proLaunchCount and adQuitApp, so it must run before those checks.
        UserInfoPrefs.loadPreferences(this);

        // Only the exact string "false" takes this branch; a null value goes to the else branch.
        // finish() only schedules the close, so the code after this if/else still runs.
        if("false".equals(UserInfoPrefs.unusedPrefValueB)){
            finish();
        }else {
            if (UserInfoPrefs.isNeedUpdate) {
                // 检查版本号
                String url = ApiConfig.baseUrl + "cameraSeries/update.php";
                String timestamp = TimeUtil.currentTimestamp();
                String channel = LoliCamApplication.getChannel();
                LoliCamApplication.getAndroidId();

                Map<String, String> params = new HashMap<>();
                params.put("ts", timestamp);
                params.put("appId", ApiConfig.appId);
                params.put("chn", channel);

                ApiConfig.signParams(params, timestamp);
                ApiConfig.addCommonParams(params);

                ApiConfig.request(url, params, new HttpCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        String jsonContent = (String) data;
                        UpdateAppResult result = null;
                        try {
                            // A parse failure leaves result null, so both checks below are skipped
                            // and the launch continues.
                            result = JsonParser2.parseUpdateResult(jsonContent);
                        } catch (Exception e) {
                            // 解析失败时忽略，不影响应用继续运行
                        }
                        if (result != null) {
                            if (result.getCode() != null && "1".equals(result.getCode())) {
                                // The raw JSON is persisted under updateConfigKey only when the
                                // code is "1".
                                UserInfoPrefs.saveString(NavigationActivity.this, UserInfoPrefs.updateConfigKey, jsonContent);
                            }
                        }
                        if (result != null && "1".equals(result.getCode()) && result.getData() != null) {
                            String forceUpdate = result.getData().getForceUpdate();
                            // Only emptiness is checked, so any non-empty value such as "0" still
                            // shows the update dialog.
                            if (forceUpdate != null && !"".equals(forceUpdate)) {
                                SafeStatsSender.reportQuietly(NavigationActivity.this, "update_alert_new_version", "自动检测");
                                UpdateDialog updateDialog = new UpdateDialog(NavigationActivity.this);
                                // Made non-cancelable so back presses and outside taps do not
                                // dismiss it; any exception from show is swallowed.
                                updateDialog.setCancelable(false);
                                try {
                                    updateDialog.show();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                    }
                });

            }
            // Must run before the check below, which reads isPro.
            refreshProState();

            //启动时弹出支付界面
            if (!isPro && BelribexPrefs.getIntOrZero(this, proCountKey) < UserInfoPrefs.proLaunchCount) {
                BelribexPrefs.putInt2(this, proCountKey, BelribexPrefs.getIntOrZero(this, proCountKey) + 1);
                SafeStatsSender.reportQuietly(this, "pro_introduction", "从首页自动弹出");
                PaymentActivity.start(this, "从首页自动弹出");
            }
        }

        // Initialised before the two verify calls below.
        LicenseManager.init(this);

        // 验证包名
        String expectedDigest = "e61bc2e481ad19a88e9ef0c98ab4f453";
        // The package signature is compared against a fixed digest string; on a mismatch a
        // non-cancelable dialog appears whose negative button finishes the activity.
        if (!LicenseManager.verifySignature(this,getPackageName(), expectedDigest)) {
            ConfirmDialog appinvdlg = new ConfirmDialog(this, getString(R.string.fs), null, getString(R.string.ap));
            appinvdlg.setCancelable(false);
            appinvdlg.show();
            appinvdlg.negativeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
        }else
        // 验证修改
        if (!LicenseManager.verifyChannel(this,LoliCamApplication.isEnabled())) {
            ConfirmDialog appinvdlg = new ConfirmDialog(this, getString(R.string.d3), null, getString(R.string.ap));
            appinvdlg.setCancelable(false);
            appinvdlg.show();
            appinvdlg.negativeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
        }

        // initViews must come before loadData, because loadData's callbacks write into
        // thumbnailView, recyclerView and bannerPager.
        AppSettings.cleanUp();
        PkgScanManager.syncPkgScanConfig(this);
        initViews();
        loadData();

        // Refreshed again because the earlier refresh sits only in the else branch above; the
        // interstitial is requested only for non-pro users.
        refreshProState();
        if (!isPro) {
            // InterstitialAdCallback stores the returned ad in interstitialAd, which onBackPressed
            // reads.
            new RequestParams(this).execute(new InterstitialAdCallback());
        }
        EventLogger.logLaunch(this);
    }

    @Override
    protected final void initViews() {
        headerLayout = (RelativeLayout) findViewById(R.id.i9);
        rootLayout = (ConstraintLayout) findViewById(R.id.fh);
        headerBackground = ShapeFactory.create()
                .gradient(GradientDrawable.Orientation.TL_BR
                        , getResources().getColor(R.color.ed), getResources().getColor(R.color.ec))
                .build();
        ShapeFactory.setBackground(headerLayout, headerBackground);
        bottomLayout = (ConstraintLayout) findViewById(R.id.f9);
        // In GradientDrawable's corner order (top-left, top-right, bottom-right, bottom-left, one
        // x/y pair each), the four non-zero values round only the top two corners.
        int cornersRadius = getResources().getInteger(R.integer.a3);
        ShapeFactory.create().solidColor(getResources().getColor(R.color.eb))
                .cornerRadii(this, new float[]{cornersRadius, cornersRadius, cornersRadius, cornersRadius, 0.0F, 0.0F, 0.0F, 0.0F}).into(bottomLayout);
        settingButton = (ImageView) findViewById(R.id.gi);
        bannerPager = (AutoScrollViewPager) findViewById(R.id.gk);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bannerPager.getLayoutParams();
        int margin = getResources().getInteger(R.integer.a2);
        int marginPx = DensityUtil.dpToPx(this, margin);
        // Width is the full display width, and height is (width − 2·margin)·237/320 in integer
        // maths; for example, width 1080 and marginPx 30 give 1020·237/320 = 755.
        params.width = getWindowManager().getDefaultDisplay().getWidth();
        params.height = (params.width - marginPx * 2) * 237 / 320;
        bannerPager.setLayoutParams(params);
        cameraLayout = (RelativeLayout) findViewById(R.id.gg);
        photoContainer = (RoundFrameLayout) findViewById(R.id.gh);
        thumbnailView = (SimpleDraweeView) findViewById(R.id.gd);
        labelView = (TextView) findViewById(R.id.ge);
        ShapeFactory.Builder labelBuilder = ShapeFactory.create();
        labelBuilder.shape = 1;
        labelBackground = labelBuilder
                .gradient(GradientDrawable.Orientation.TOP_BOTTOM, getResources().getColor(R.color.ej)
                        , getResources().getColor(R.color.ei))
                .stroke(this, getResources().getInteger(R.integer.a7), getResources().getColor(R.color.ek)).build();
        ShapeFactory.setBackground(labelView, labelBackground);
        recyclerView = (RecyclerView) findViewById(R.id.gf);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);
        // A null animator turns off the default add, remove and change animations for the list.
        recyclerView.setItemAnimator(null);

        int space = DensityUtil.dpToPx(this, getResources().getInteger(R.integer.a4));
        // The same spacing is applied on all four sides of each item.
        recyclerView.addItemDecoration(new SpaceItemDecoration(space, space, space, space));

        // click listener
        settingButton.setOnClickListener(this);
        cameraLayout.setOnClickListener(this);
        photoContainer.setOnClickListener(this);

        // The fragment manager restores dialogs after re-creation, but not their listener fields,
        // so listeners are reattached here when a dialog is found.
        FragmentManager fm = getFragmentManagerCompat();
        exitDialog = (ExitDialog)fm.findFragmentByTag(ExitDialog.class.getName());
        adDialog = (InterstitialAdDialog) fm.findFragmentByTag(InterstitialAdDialog.class.getName());
        if (null != exitDialog) {
            exitDialog.listener = createExitDialogListener();
        }
        if (null != adDialog) {
            adDialog.listener = createAdDialogListener();
        }
    }

    @Override
    public void onBackPressed() {
        // Refreshed so that a purchase made elsewhere is reflected before choosing a dialog.
        refreshProState();
        // The ad dialog needs adQuitApp to be "true", a non-pro user, a stored interstitial and an
        // enabled app; any other combination shows the plain dialog.
        if(UserInfoPrefs.adQuitApp.equals("true")&&!isPro) {
            if (null != interstitialAd && LoliCamApplication.isEnabled()) {
                // 返回时进入广告页
                SafeStatsSender.reportQuietly(this, "main_exit_pop_up", "广告弹窗");
                String tag = InterstitialAdDialog.class.getName();
                FragmentManager fm = getFragmentManagerCompat();
                // Reuses a dialog already attached under the tag, so a second instance is not
                // stacked.
                adDialog = (InterstitialAdDialog) fm.findFragmentByTag(tag);
                if (null == adDialog) {
                    adDialog = InterstitialAdDialog.newInstance(MainActivity.mainTag, interstitialAd.getImage());
                }
                adDialog.listener = createAdDialogListener();
                // The isShown guard keeps repeated back presses from showing the dialog twice.
                if (!adDialog.isShown()) {
                    adDialog.show(getFragmentManagerCompat(), tag);
                }
                // 统计
                AdStatistics.reportAdIfEnabled(4, 1, interstitialAd.getId(), interstitialAd.getIsStatAd());
            }else{
                showDefaultExitDialog();
            }
        }else{
            showDefaultExitDialog();
        }
    }

    /**
     * 显示无广告的退出弹窗
     */
    private void showDefaultExitDialog(){
        SafeStatsSender.reportQuietly(this, "main_exit_pop_up", "无广告弹窗");
        String tag = ExitDialog.class.getName();
        FragmentManager fm = getFragmentManagerCompat();
        // Same reuse-by-tag and isShown guard as the ad dialog path.
        exitDialog = (ExitDialog) fm.findFragmentByTag(tag);
        if (null == exitDialog) {
            exitDialog = ExitDialog.newInstance(getString(R.string.e8)
                    , getString(R.string.e9)
                    , getString(R.string.e_));
        }
        exitDialog.listener = createExitDialogListener();
        if (!exitDialog.isShown()) {
            exitDialog.show(getFragmentManagerCompat(), tag);
        }
    }

    /**
     * A new listener is built on each call and stored in exitDialogListener before being returned.
     */
    private ExitDialog.ExitDialogListener createExitDialogListener() {
        exitDialogListener = new ExitDialog.ExitDialogListener() {
            @Override
            public void onConfirm() {
                try {
                    AnalyticsTracker.trackEvent(NavigationActivity.this, "main_exit");
                } catch (Exception e) {
                }
                // Calls the base class back handling directly; calling this class's onBackPressed
                // would just show the dialog again.
                NavigationActivity.super.onBackPressed();
            }

            @Override
            public void onCancel() {
                // Dismisses whatever dialog exitDialog refers to at that moment, which is the one
                // the listener was last attached to.
                exitDialog.dismiss();
            }
        };

        return exitDialogListener;
    }

    private InterstitialAdDialog.AdDialogListener createAdDialogListener() {
        adDialogListener = new InterstitialAdDialog.AdDialogListener() {
            @Override
            public void onConfirm() {
                // Tracking errors are swallowed so they cannot block the exit.
                try {
                    AnalyticsTracker.trackEvent(NavigationActivity.this, "main_exit");
                } catch (Exception e) {
                }
                NavigationActivity.super.onBackPressed();
            }

            @Override
            public void onCancel() {
                adDialog.dismiss();
            }

            @Override
            public void onAdClick() {
                // 广告链接跳转
                String adType = interstitialAd.getLinkType();
                String link = interstitialAd.getLinkId();
                // 统计
                AdStatistics.reportAdIfEnabled(4, 2, interstitialAd.getId(), interstitialAd.getIsStatAd());
                if("1".equals(adType))
                {
                    Intent i = new Intent(NavigationActivity.this, WebActivity.class);
                    i.putExtra("url", link);
                    startActivity(i);
                    overridePendingTransition(R.anim.a5, R.anim.a6);
                }else if("2".equals(adType))
                {
                    // 外部浏览器
                    Uri uri = Uri.parse(link);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                } else if ("3".equals(adType)) {
                    // 下载
                    AdStatistics.reportAdIfEnabled(4, 3, interstitialAd.getId(), interstitialAd.getIsStatAd());
                    StatisticsInfo statData = AdStatistics.buildStatistics(4, interstitialAd.getId());
                    // Statistics are attached to the download only when isStatAd is "1".
                    StatisticsInfo stat = interstitialAd.getIsStatAd().equals("1") ? statData : null;
                    // When startDownload returns false a short toast appears; when the application
                    // instance is null nothing happens.
                    if (null != LoliCamApplication.app
                            && !LoliCamApplication.app.startDownload(link, interstitialAd.getName(), interstitialAd.getMd5(), stat)) {
                        Toast.makeText(NavigationActivity.this, getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        return adDialogListener;
    }

    @Override
    protected final void loadData() {
        MediaScanner.scan(this, new MediaScanner.PhotoPickerCallback(){
            @Override
            public void onDirectoriesLoaded(List<PhotoDirectory> directories) {
                // The first directory is taken as the full photo set, so the callback expects a
                // non-empty list.
                PhotoDirectory all = directories.get(0);
                // Returns early when there are no photos, leaving the thumbnail as it was.
                if (null == all.getPhotos() || all.getPhotoPaths().isEmpty()) {
                    return;
                }
                // 渲染
                selectedPhotoPath = all.getPhotos().get(0).getPath();
                if(null!=selectedPhotoPath) {
                    int size = DensityUtil.dpToPx(NavigationActivity.this, 40.0F);
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://"+ selectedPhotoPath));
                    requestBuilder.setResizeOptions(new ResizeOptions(size, size));
                    ImageRequest imageRequest = requestBuilder.build();
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(thumbnailView.getController());
                    builder.setAutoPlayAnimations(true);
                    PipelineDraweeController controller = (PipelineDraweeController) builder.build();
                    thumbnailView.setController(controller);
                }else{
                    // A null path hides the whole rounded photo container.
                    photoContainer.setVisibility(View.GONE);
                }
            }
        });

        // The home config is requested only when the app is enabled; otherwise the gallery and
        // banner stay empty.
        if (LoliCamApplication.isEnabled()) {
            refreshProState();
            // 广告配置
            RequestParams params = new RequestParams(this);
            AdListCallback callback = new AdListCallback();
            String adPath = getResources().getString(R.string.g0);
            // The pro state is snapshotted here and sent as isPay "1" or "0".
            boolean pro = isPro;
            params.callback = callback;
            String url = ApiConfig.baseUrl + adPath + "/getHome.php";
            String timestamp = TimeUtil.currentTimestamp();
            Map<String, String> query = new HashMap<>();
            query.put("ts", timestamp);
            query.put("appId", ApiConfig.appId);
            // The sign value is md5(appId + timestamp + appSecret) put into the map, after which
            // signParams also runs with the same timestamp.
            query.put("sign", Md5Utils.md5(ApiConfig.appId + timestamp + ApiConfig.appSecret));
            query.put("isPay", pro ? "1" : "0");
            query.put("uid", ConfigChecker.getUid(params.context, 1));
            query.put("uid2", ConfigChecker.getUid(params.context, 2));
            query.put("uid3", ConfigChecker.getUid(params.context, 3));
            ApiConfig.signParams(query, timestamp);
            ApiConfig.addCommonParams(query);
            // The response body is handled by AdListCallback.onSuccess.
            ApiConfig.request(url, query, params.callback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onProStateChanged fires only on a false→true transition; for example, a purchase made in
        // another screen triggers it on return, while true→false only updates the field.
        boolean currentIsPro = ConfigChecker.check(this, getResources().getBoolean(R.bool.h), getResources().getString(R.string.am), getResources().getString(R.string.ao));
        if (isPro != currentIsPro && currentIsPro) {
            onProStateChanged();
        }
        // Assigned after the comparison so the transition test above sees the old value.
        isPro = currentIsPro;

        try {
            // The overload also passes this activity as the ProStateListener; any exception it
            // throws is ignored.
            ConfigChecker.check(this, this, getResources().getBoolean(R.bool.h), getResources().getString(R.string.am), getResources().getString(R.string.ao));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the banner's auto scroller so it no longer drives the destroyed pager, then clears
        // the static instance.
        if(null!=bannerPager.autoScroller){
            bannerPager.autoScroller.stopAutoScroll();
        }
        instance = null;
    }

    private void refreshProState() {
        // Uses the same three resource values as onResume, so both paths compute pro state the
        // same way.
        isPro = ConfigChecker.check(this, getResources().getBoolean(R.bool.h), getResources().getString(R.string.am), getResources().getString(R.string.ao));
    }

    @Override
    public void onClick(View view){
        // The three ids match the views registered with this listener in initViews.
        switch (view.getId()) {
            case R.id.gi:
                // 设置按钮
                try {
                    AnalyticsTracker.trackEvent(this, "select_setting");
                } catch (Exception e) {
                }
                startActivity(new Intent(this, SettingActivity.class));
                overridePendingTransition(R.anim.s, R.anim.t);
                break;
            case R.id.gh:
                try {
                    AnalyticsTracker.trackEvent(this, "select_album");
                } catch (Exception e) {
                }
                // 选择照片，进入选择页
                startActivity((new Intent(this, MainActivity.class)));
                overridePendingTransition(R.anim.s, R.anim.t);
                break;

            case R.id.gg:
                // 进入相机页
                SafeStatsSender.reportQuietly(this, "select_camera", "从首页");
                MainActivity.startWithTag(NavigationActivity.this, MainActivity.cameraTag);
                overridePendingTransition(R.anim.s, R.anim.t);
                break;
        }
    }

    @Override
    public final void onProStateChanged() {
        // isPro is set first so the loadData run below and the merge routines leave out every ad;
        // cache cleanup and reload errors are swallowed.
        isPro = true;
        try {
            if (AppSettings.isCacheFull(this)) {
                AppSettings.clearCache(this);
            }
            AppSettings.cleanUp();
            // Reruns the media scan and the home request; AdListCallback then builds a new adapter
            // and merged list, which replaces the ones holding ads.
            loadData();
            Log.e("log", "Data has been refreshed");
        } catch (Exception ex) {

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = getFragmentManagerCompat();
        // Forwards the result to the fragment tagged "PaymentSubFragment", if present.
        PaymentFragment fragment = (PaymentFragment) fm.findFragmentByTag("PaymentSubFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Parses the home config and builds both lists on success; any exception during parsing or
     * building is swallowed, leaving the views unchanged.
     */
    final class AdListCallback extends HttpCallback {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(Object data) {
            String jsonContent = (String) data;
            try {
                Gson parser = new Gson();
                // Gson maps the JSON onto AdNavigationResult; a null or malformed body throws into
                // the catch below.
                AdNavigationResult result = parser.fromJson(jsonContent, AdNavigationResult.class);
                galleryList = result.getData().getGallery();
                galleryAdList = result.getData().getGalleryAd();
                if(galleryList != null) {
                    galleryAdapter = new GalleryAdapter();
                    galleryAdapter.setList(galleryList);
                    galleryAdapter.setKey("gallery");
                    // The ad list is attached only for non-pro users and is sorted by ascending
                    // sortIndex, so the later insertions happen in index order.
                    if (!isPro) {
                        galleryAdapter.setAdList(galleryAdList);
                        galleryAdapter.setAdKey("galleryAd");
                        if (galleryAdapter.getAdList() != null) {
                            Collections.sort(galleryAdapter.getAdList(),new Comparator() {
                                public int compare(Object a, Object b) {
                                    int index1 =((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo)a ).getSortIndex();
                                    int index2 = ((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo)b).getSortIndex();
                                    // Subtraction comparator: sort indices 5 and 1 give 4, so the
                                    // ad with index 1 sorts first.
                                    int d = index1 - index2;
                                    return d;
                                }
                            });
                        }
                    }
                    // Must run after setList, setKey and setAdKey, because it uses the lists and
                    // keys they set.
                    galleryAdapter.combineContentAndAdList();

                    //初始化recyclerView

                    recyclerView.setAdapter(galleryAdapter);

                    //点击事件监听器
                    galleryAdapter.setItemClickListener(new ItemClickListener() {

                        @Override
                        public void onItemClick(Object data, String sign) {
                            // The sign is the key the adapter stored the item under, and it
                            // decides which type the data is cast to.
                            if(sign.equals("gallery")){
                                AdNavigationResult.AdNavigationData.AdNavigationGalleryInfo galleryInfo = (AdNavigationResult.AdNavigationData.AdNavigationGalleryInfo) data;
                                String adType = galleryInfo.getJumpType();
                                // Every jump type "1" to "5" reports a click event with the
                                // gallery id first; then "1" downloads, "2" opens WebActivity, "3"
                                // opens an external viewer, "4" opens a template and "5" opens a
                                // sticker.
                                switch (adType)  {
                                    case "1":
                                        ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_GALLERY_APP_ID&eventId=" + galleryInfo.getGalleryId(), null);
                                        if(null!=LoliCamApplication.app
                                                &&!LoliCamApplication.app.startDownload(galleryInfo.getJumpContent(),galleryInfo.getName(), galleryInfo.getMd5(), null)) {
                                            Toast.makeText(NavigationActivity.this, getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case "2":
                                        ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_GALLERY_APP_ID&eventId=" + galleryInfo.getGalleryId(), null);
                                        // 应用内浏览器
                                        Intent i = new Intent(NavigationActivity.this, WebActivity.class);
                                        i.putExtra("url", ""+galleryInfo.getJumpContent());
                                        startActivity(i);
                                        overridePendingTransition(R.anim.a5, R.anim.a6);
                                        break;
                                    case "3":
                                        ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_GALLERY_APP_ID&eventId=" + galleryInfo.getGalleryId(), null);
                                        // 外部浏览器
                                        Uri uri = Uri.parse(""+galleryInfo.getJumpContent());
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        break;
                                    case "4": // 番组专区，引导跳转到app内部对应番组进行使用
                                        ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_GALLERY_APP_ID&eventId=" + galleryInfo.getGalleryId(), null);
                                        // A template opens when its free flag is "1" or the user
                                        // is pro; otherwise the payment screen opens.
                                        if ((galleryInfo.getTemplate().getFree() != null && galleryInfo.getTemplate().getFree().equals("1")) || isPro) {
                                            MainActivity.startFromExtras(NavigationActivity.this, galleryInfo.getTemplate().getTemplateId(), galleryInfo.getTemplate().getZipurl());
                                        } else {
                                            SafeStatsSender.reportQuietly(NavigationActivity.this, "pro_introduction", "从首页列表");
                                            PaymentActivity.startWithTransition(NavigationActivity.this, "从首页列表");
                                        }
                                        break;
                                    case "5": // 贴纸专区
                                        ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_GALLERY_APP_ID&eventId=" + galleryInfo.getGalleryId(), null);
                                        // Same free-or-pro rule as the template case, applied to
                                        // the sticker.
                                        if ((galleryInfo.getSticker().getFree() != null && galleryInfo.getSticker().getFree().equals("1")) || isPro) {
                                            MainActivity.startWithRoute(NavigationActivity.this, galleryInfo.getSticker().getImage(), galleryInfo.getSticker().getFileType());
                                        } else {
                                            SafeStatsSender.reportQuietly(NavigationActivity.this, "pro_introduction", "从首页列表");
                                            PaymentActivity.startWithTransition(NavigationActivity.this, "从首页列表");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Checked separately from "gallery"; since each click passes one sign,
                            // only one of the two branches runs.
                            if(sign.equals("galleryAd")){
                                AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo galleryInfoAd = (AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo) data;
                                //统计点击次数
                                AdStatistics.reportAdIfEnabled(12, 2, galleryInfoAd.getId(), galleryInfoAd.getIsStatAd());
                                // 广告链接跳转
                                String adType = galleryInfoAd.getLinkType();
                                // Ad link types are numbered differently from gallery jump types:
                                // "3" downloads, "1" opens WebActivity, "2" opens externally and
                                // "4" opens the payment screen.
                                switch (adType) {
                                    case "3":
                                        //统计下载次数
                                        AdStatistics.reportAdIfEnabled(12, 3, galleryInfoAd.getId(), galleryInfoAd.getIsStatAd());
                                        StatisticsInfo statData = AdStatistics.buildStatistics(12, galleryInfoAd.getId());
                                        StatisticsInfo stat = galleryInfoAd.getIsStatAd().equals("1") ? statData : null;
                                        if (null != LoliCamApplication.app
                                                && !LoliCamApplication.app.startDownload(galleryInfoAd.getLinkId(), galleryInfoAd.getName(), galleryInfoAd.getMd5(), stat)) {
                                            Toast.makeText(NavigationActivity.this, getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case "1":
                                        // 应用内浏览器
                                        Intent i = new Intent(NavigationActivity.this, WebActivity.class);
                                        i.putExtra("url", "" + galleryInfoAd.getLinkId());
                                        startActivity(i);
                                        overridePendingTransition(R.anim.a5, R.anim.a6);
                                        break;

                                    case "2":
                                        // 外部浏览器
                                        Uri uri = Uri.parse("" + galleryInfoAd.getLinkId());
                                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(it);
                                        break;
                                    case "4": //会员特惠
                                        SafeStatsSender.reportQuietly(NavigationActivity.this, "pro_introduction", "从首页列表");
                                        PaymentActivity.startWithTransition(NavigationActivity.this, "从首页列表");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }

                //广告

                bannerList = result.getData().getBanner();
                bannerAdList = result.getData().getBannerAd();
                // Banner ads are sorted ascending by sortIndex before the merge, just like the
                // gallery ads.
                if(bannerAdList != null && bannerAdList.size() > 0) {
                    Collections.sort(bannerAdList, new Comparator() {
                        public int compare(Object a, Object b) {
                            int index1 = ((AdNavigationResult.AdNavigationData.NavigationBannerAdInfo) a).getSortIndex();
                            int index2 = ((AdNavigationResult.AdNavigationData.NavigationBannerAdInfo) b).getSortIndex();
                            int d = index1 - index2;
                            return d;
                        }
                    });
                }
                // The banner is built only when a content list exists; banner ads alone are never
                // shown.
                if (bannerList != null) {

                    //将Banner和BannerAd放在同一个mergedItems中

                    mergedItems = new ArrayList<>();
                    if (bannerList != null) {
                        for (int i = 0; i < bannerList.size(); i++) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("banner", bannerList.get(i));
                            mergedItems.add(item);
                        }
                    }
                    if (bannerAdList != null && !isPro) {
                        for (int i = 0; i < bannerAdList.size(); i++) {
                            Map<String, Object> item = new HashMap<>();
                            item.put("bannerAd", bannerAdList.get(i));
                            // Example: banners [B0,B1,B2] with ads of index 1 and 9; the first is
                            // inserted at 1 to give [B0,A1,B1,B2], and since 9 > 3 the second is
                            // appended.
                            if (bannerList != null && bannerAdList.get(i).getSortIndex() <= (mergedItems.size() - 1))
                                mergedItems.add(bannerAdList.get(i).getSortIndex(), item);
                            else if (bannerList != null && bannerAdList.get(i).getSortIndex() > (mergedItems.size() - 1))
                                mergedItems.add(item);
                            else {
                                mergedItems.add(item);
                            }
                        }
                    }
                    // The item count is set on the pager before the adapter is attached.
                    bannerPager.setItemCount(mergedItems.size());
                    bannerAdapter = new BannerPagerAdapter<Map<String, Object>>(NavigationActivity.this, mergedItems, bannerClickListener) {

                        @Override
                        public void bindImage(SimpleDraweeView img, Map<String, Object> data) {
                            // Only one of the two keys is present per item, so exactly one image
                            // loads; each bind of an ad item reports another exposure.
                            Map<String, Object> item = (Map<String, Object>) data;
                            if (item.get("banner") != null) {
                                AdNavigationResult.AdNavigationData.AdNavigationBannerInfo bannerInfo = (AdNavigationResult.AdNavigationData.AdNavigationBannerInfo) item.get("banner");
                                loadImage(bannerInfo.getImage(), img);
                            }
                            if (item.get("bannerAd") != null) {
                                //统计曝光次数
                                AdNavigationResult.AdNavigationData.NavigationBannerAdInfo bannerAdInfo = (AdNavigationResult.AdNavigationData.NavigationBannerAdInfo) item.get("bannerAd");
                                AdStatistics.reportAdIfEnabled(11, 1, bannerAdInfo.getId(), bannerAdInfo.getIsStatAd());
                                loadImage(bannerAdInfo.getImage(), img);
                            }
                        }
                    };
                    bannerPager.setAdapter(bannerAdapter);
                }
            }catch (Exception ex) {

            }
        }

        @Override
        public void onFailure(Exception ex) {

        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Dispatches banner clicks with the same type rules as the gallery listener, but uses banner
     * ids and the "从首页banner" source label for payment and statistics.
     */
    private BannerPagerAdapter.ItemSelectListener bannerClickListener = new BannerPagerAdapter.ItemSelectListener() {
        @Override
        public void onItemSelected(Object data) {
                Map<String, Object> item = (Map<String, Object>) data;
                if (item.get("banner") != null) {
                    AdNavigationResult.AdNavigationData.AdNavigationBannerInfo bannerInfo = (AdNavigationResult.AdNavigationData.AdNavigationBannerInfo) item.get("banner");
                    switch (bannerInfo.getJumpType()) {
                        case "1":
                            ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_BANNER_APP_ID&eventId=" + bannerInfo.getBannerId(), null);
                                if(null!=LoliCamApplication.app
                                    &&!LoliCamApplication.app.startDownload(bannerInfo.getJumpContent(),bannerInfo.getName(), bannerInfo.getMd5(), null)) {
                                    Toast.makeText(NavigationActivity.this, getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                                }
                            break;
                        case "2":
                            ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_BANNER_APP_ID&eventId=" + bannerInfo.getBannerId(), null);
                            // 应用内浏览器
                            Intent i = new Intent(NavigationActivity.this, WebActivity.class);
                            i.putExtra("url", ""+bannerInfo.getJumpContent());
                            startActivity(i);
                            overridePendingTransition(R.anim.a5, R.anim.a6);
                            break;
                        case "3":
                            ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_BANNER_APP_ID&eventId=" + bannerInfo.getBannerId(), null);
                            // 外部浏览器
                            Uri uri = Uri.parse(""+bannerInfo.getJumpContent());
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                            break;
                        case "4": // 番组专区，引导跳转到app内部对应番组进行使用
                            ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_BANNER_APP_ID&eventId=" + bannerInfo.getBannerId(), null);
                            // A template opens when it is free ("1") or the user is pro; otherwise
                            // the payment screen opens from the banner.
                            if ((bannerInfo.getTemplate().getFree() != null && bannerInfo.getTemplate().getFree().equals("1")) || isPro) {
                                MainActivity.startFromExtras(NavigationActivity.this, bannerInfo.getTemplate().getTemplateId(), bannerInfo.getTemplate().getZipurl());
                            } else {
                                SafeStatsSender.reportQuietly(NavigationActivity.this, "pro_introduction", "从首页banner");
                                PaymentActivity.startWithTransition(NavigationActivity.this, "从首页banner");
                            }
                            break;
                        case "5": // 贴纸专区
                            ApiConfig.reportEvent("https://stats.camera-app.example/api/c.php?appId=YOUR_BANNER_APP_ID&eventId=" + bannerInfo.getBannerId(), null);
                            if ((bannerInfo.getSticker().getFree() != null && bannerInfo.getSticker().getFree().equals("1")) || isPro) {
                                MainActivity.startWithRoute(NavigationActivity.this, bannerInfo.getSticker().getImage(), bannerInfo.getSticker().getFileType());
                            } else {
                                SafeStatsSender.reportQuietly(NavigationActivity.this, "pro_introduction", "从首页banner");
                                PaymentActivity.startWithTransition(NavigationActivity.this, "从首页banner");
                            }
                            break;
                        default:
                            break;
                    }
                }

            // Independent of the "banner" branch; since each map has one key, only one branch acts
            // per click.
            if(item.get("bannerAd") != null){
                AdNavigationResult.AdNavigationData.NavigationBannerAdInfo bannerAdInfo = (AdNavigationResult.AdNavigationData.NavigationBannerAdInfo) item.get("bannerAd");
                //统计点击次数
                AdStatistics.reportAdIfEnabled(11, 2, bannerAdInfo.getId(), bannerAdInfo.getIsStatAd());
                    // 广告链接跳转
                String adType = bannerAdInfo.getLinkType();
                    switch (adType) {
                        case "1":
                            // 应用内浏览器
                            Intent i = new Intent(NavigationActivity.this, WebActivity.class);
                            i.putExtra("url", "" + bannerAdInfo.getLinkId());
                            startActivity(i);
                            overridePendingTransition(R.anim.a5, R.anim.a6);
                            break;

                        case "2":
                            // 外部浏览器
                            Uri uri = Uri.parse("" + bannerAdInfo.getLinkId());
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                            break;
                        case "3":
                            //统计下载次数
                            AdStatistics.reportAdIfEnabled(11, 3, bannerAdInfo.getId(), bannerAdInfo.getIsStatAd());
                            // 下载
                            StatisticsInfo statData = AdStatistics.buildStatistics(11, bannerAdInfo.getId());
                            // Statistics are attached to the download only when isStatAd is "1".
                            StatisticsInfo stat = bannerAdInfo.getIsStatAd().equals("1") ? statData : null;
                            if (null != LoliCamApplication.app
                                    && !LoliCamApplication.app.startDownload(bannerAdInfo.getLinkId(), bannerAdInfo.getName(), bannerAdInfo.getMd5(), stat)) {
                                Toast.makeText(NavigationActivity.this, getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();}
                            break;
                        case "4": //会员特惠
                            SafeStatsSender.reportQuietly(NavigationActivity.this, "pro_introduction", "从首页banner");
                            PaymentActivity.startWithTransition(NavigationActivity.this, "从首页banner");
                            break;
                        default:
                            break;
                    }

                }
        }
    };

    /**
     * Stores the interstitial only for response type "1"; type "2" and any other value leave
     * interstitialAd unchanged, and parse errors are swallowed.
     */
    final class InterstitialAdCallback extends HttpCallback {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(Object data) {
            String jsonContent = (String) data;
            try {
                ApiAdResult result = JsonParser2.parseAdResult(jsonContent);
                String type = result.getData().getType();
                if (type.equals("1")) {
                    interstitialAd = result.getData().getInterstitial();
                } else if (type.equals("2")) {
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void onFailure(Exception ex) {

        }

        @Override
        public void onFinish() {

        }

    }

    /**
     * The sign is the key string the item was stored under, either "gallery" or "galleryAd".
     */
    public interface ItemClickListener {
        void onItemClick(Object data,String sign);
    }

    /**
     * Holds the content and ad lists, plus their merged single-key maps in items, which drive the
     * item count and binding.
     */
    final class GalleryAdapter extends RecyclerView.Adapter {

        List<AdNavigationResult.AdNavigationData.AdNavigationGalleryInfo> galleryList;
        List<AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo> galleryAdList;
        List<Map<String, Object>> items;
        String galleryKey;
        String galleryAdKey;
        ItemClickListener itemClickListener;

        public GalleryAdapter() {
            // items starts empty and is only ever appended to by combineContentAndAdList, so each
            // response gets a new adapter.
            items = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // Inflating with a null parent means the item root's layout params are not resolved
            // against the RecyclerView.
            View itemView = LayoutInflater.from(NavigationActivity.this).inflate(R.layout.c2, null);
            GalleryViewHolder holder = new GalleryViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;
            if (items.get(position).get("gallery") != null) {
                galleryHolder.title.setText(((AdNavigationResult.AdNavigationData.AdNavigationGalleryInfo)items.get(position).get("gallery")).getName());
                String url = ((AdNavigationResult.AdNavigationData.AdNavigationGalleryInfo)items.get(position).get("gallery")).getImage();
                loadImage(url, galleryHolder.image);
                galleryHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(items.get(position).get("gallery"),"gallery");
                        }
                    }
                });
            }
            // Every bind of an ad item reports an exposure, so a scrolled-back item counts again.
            if (items.get(position).get("galleryAd") != null) {
                //统计曝光次数
                AdStatistics.reportAdIfEnabled(12, 1,
                        (((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo)items.get(position).get("galleryAd")).getId()),
                        (((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo)items.get(position).get("galleryAd")).getIsStatAd()));
                galleryHolder.title.setText(((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo)items.get(position).get("galleryAd")).getName());
                String url = ((AdNavigationResult.AdNavigationData.NavigationGalleryAdInfo)items.get(position).get("galleryAd")).getImage();
                loadImage(url, galleryHolder.image);
                galleryHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(items.get(position).get("galleryAd"),"galleryAd");
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class GalleryViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView image;
            public TextView title;

            public GalleryViewHolder(View v) {
                super(v);
                image = (SimpleDraweeView) v.findViewById(R.id.g8);
                title = (TextView) v.findViewById(R.id.g9);
            }
        }

        //合并番组和番组广告
        public void combineContentAndAdList(){
            // Content items come first, then the sorted ads are inserted at their sortIndex or
            // appended when the index is past the end; for example, 2 items plus an ad of index 0
            // give [A,G0,G1].
            if(galleryList != null) {
                for (int i = 0; i < galleryList.size(); i++) {
                    Map<String, Object> item = new HashMap<>();
                    item.put(galleryKey, galleryList.get(i));
                    items.add(item);
                }
            }
            // Reads the activity's isPro, so pro users get content only even if an ad list was
            // set.
            if(galleryAdList != null && !isPro) {
                for (int i = 0; i < galleryAdList.size(); i++) {
                    Map<String, Object> item = new HashMap<>();
                    item.put(galleryAdKey, galleryAdList.get(i));
                    if (galleryList != null && galleryAdList.get(i).getSortIndex() <= (items.size() - 1))
                        items.add(galleryAdList.get(i).getSortIndex(), item);
                    else if (galleryList != null && galleryAdList.get(i).getSortIndex() > (items.size() - 1))
                        items.add(item);
                    else
                        items.add(item);
                }
            }
        }

        /**
         * Takes a raw List, so the element type is not checked until items are cast during
         * binding.
         */
        public void setList(List list){
            this.galleryList = list;
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public void setKey(String key) {
            this.galleryKey = key;
        }

        public void setAdKey(String adKey){
            this.galleryAdKey = adKey;
        }

        public void setAdList(List list){
            this.galleryAdList = list;
        }

        /**
         * Returns the same list that was set, so sorting it in place changes the order that
         * combineContentAndAdList uses.
         */
        public List getAdList() {
            return galleryAdList;
        }

    }
}
