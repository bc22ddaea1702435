/*
 * Launch splash screen. A start onto an existing task finishes at once; otherwise it requests
 * camera and storage permissions, fetches the remote config and, when isPro is false, the launch
 * ad answer. initData waits 2 s, then reads what those callbacks stored (adInfo and the
 * showThirdAdKey preference) and either shows the server's launch image with a 5 s skip countdown
 * or moves on at once. Every move to the main screen goes through enterMainActivity, whose
 * readyToJump flag, cleared in onPause and armed in onResume, holds navigation back until the
 * activity is resumed. Refused permissions send the user to the app's settings page and close the
 * splash.
 */
package com.belribex.lolicam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.StatisticsInfo;
import com.belribex.lolicam.entity.StickerInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends BaseActivity {

    /**
     * Set once onCreate passes the relaunch check, and cleared in onDestroy.
     */
    public static WelcomeActivity instance = null;
    /**
     * Gate for enterMainActivity: true means the next call may navigate. onPause clears it and
     * onResume arms it.
     */
    public boolean readyToJump = false;
    private boolean isPro;
    private SimpleDraweeView adImage;
    private ApiAdInfo adInfo;
    private ViewGroup adContainer;
    private RelativeLayout splashLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout backgroundLayout;
    TextView skipText;
    private Handler handler = new Handler();

    private ImageView channelImage;

    /**
     * Static. onCreate sets it to true before the permission dialog answers, and
     * onRequestPermissionsResult sets it again when every permission is granted. The delayed check
     * in initData reads it.
     */
    public static boolean permissionGranted;

    // 是否展示第三方广告的偏好设置 key
    public static String showThirdAdKey = "is_show_third_ad";
    // 第三方广告标识
    private boolean thirdAdFlag;

    private Drawable gradientBackground;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int isRelaunch;
        // isRelaunch becomes 1 only when the task already has another root and either the intent
        // is the launcher's MAIN intent or the activity was brought to the front.
        if (!this.isTaskRoot()) {// 如果当前 Activity 不是任务栈的根
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                isRelaunch = 1;
            } else {
                boolean opened = ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
                isRelaunch = opened ? 1 : 0;
            }
        } else {
            isRelaunch = 0;
        }

        if (isRelaunch != 0) {
            finish();
            return;
        }
        instance = this;
        // Set before the dialog answers, so the ad condition below always sees true during
        // onCreate. A denial is handled later in onRequestPermissionsResult.
        permissionGranted = true;
        // Asynchronous: onCreate carries on at once, and the answer arrives in
        // onRequestPermissionsResult with request code 1024. The dialog pauses this activity,
        // which clears readyToJump.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1024);

        setContentView(R.layout.aj);
        // The server's remote switches (ads, update check, payment prompts) for this and later
        // screens.
        ApiConfig.request(ApiConfig.baseUrl + "lolicam/getConfig.php", RequestParams.create(), new ConfigCallback());
        // isPro has to be current before the ad decision just below.
        refreshProState();
        // The launch ad is requested only when isPro is false, permissionGranted holds
        // and the application reports ready. Otherwise the stored "false" sends the delayed check
        // straight to the main screen.
        if (!isPro && permissionGranted && LoliCamApplication.isReady()) {
            // Request the launch ad info
            RequestParams requestParams = new RequestParams(WelcomeActivity.this);
            requestParams.callback = new LaunchCallback();
            // When this request is sent the stored flag is not reset. Until LaunchCallback answers
            // with type 1 or 2, the delayed check reads the value left by an earlier launch.
            ApiConfig.request(ApiConfig.baseUrl + "lolicam/getLaunch.php",
                    RequestParams.create(),
                    requestParams.callback);
        } else {
            // Disable the third-party ad when the launch ad is not requested
            this.thirdAdFlag = false;
            BelribexPrefs.putString2(this, showThirdAdKey, "false");
        }

        // initViews must run first: initData uses channelImage directly, and its delayed task uses
        // skipText, adImage, adContainer and contentLayout.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected final void initViews() {
        channelImage = (ImageView) findViewById(R.id.e_);
        backgroundLayout = (RelativeLayout) findViewById(R.id.i9);
        gradientBackground = ShapeFactory.create()
                .gradient(GradientDrawable.Orientation.TOP_BOTTOM, getResources().getColor(R.color.hn), getResources().getColor(R.color.hm))
                .build();

        ShapeFactory.setBackground(backgroundLayout, gradientBackground);

        bottomLayout = (RelativeLayout) findViewById(R.id.gm);
        contentLayout = (RelativeLayout) findViewById(R.id.a4);
        adContainer = (ViewGroup) findViewById(R.id.c1);
        skipText = (TextView) findViewById(R.id.jk);
        adImage = (SimpleDraweeView) findViewById(R.id.jt);
        splashLayout = (RelativeLayout) findViewById(R.id.aj);
        RelativeLayout.LayoutParams splashViewLayoutParams = (RelativeLayout.LayoutParams) splashLayout.getLayoutParams();
        splashViewLayoutParams.width = screenWidth;//设置当前控件布局的宽度
        // Keeps a 36:10 ratio with integer math: on a 1080 px wide screen the height is 1080 * 10
        // / 36 = 300.
        splashViewLayoutParams.height = screenWidth * 10 / 36;//设置当前控件布局的高度
        splashLayout.setLayoutParams(splashViewLayoutParams);//将设置好的布局参数应用到控件中
        // Only the launch-ad path in initData's delayed task sets this back to 1.
        contentLayout.setAlpha(0);
    }

    @Override
    protected final void initData() {
        // update app state
        LoliCamApplication.refreshAppState();

        refreshProState();

        // The stored flag mirrors isPro on every launch.
        if (isPro) {
            PrefsHelper.getInstance(this).setFlag(true);
        } else {
            PrefsHelper.getInstance(this).setFlag(false);
        }

        UserInfoPrefs.loadPreferences(this);

        // If the app version changed, clear the first binding
        if (!LoliCamApplication.getAppVersion().equals(UserInfoPrefs.appCode)) {
            UserInfoPrefs.saveString(this, UserInfoPrefs.firstBindingKey, "");
            UserInfoPrefs.saveString(this, UserInfoPrefs.appCodeKey, LoliCamApplication.getAppVersion());
        }

        // Read through getCounter and written back one higher under LAUNCH_COUNT, so a count of 4
        // is stored as 5.
        int launchCount = PrefsHelper.getInstance(this).getCounter();
        PrefsHelper.getInstance(this).putValue(PrefKeys.LAUNCH_COUNT, launchCount + 1);

        // Runs 2 s later on the main thread. By then the config and launch requests may or may not
        // have answered; only what they stored is read.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // The ad flag is examined only when the config stored adLaunch as "true".
                // Otherwise the splash moves on without any ad.
                if (UserInfoPrefs.adLaunch != null && UserInfoPrefs.adLaunch.equals("true")) {

                    // 第三方广告
                    if ((BelribexPrefs.getString(WelcomeActivity.this, showThirdAdKey).equals("true"))
                            && permissionGranted && getResources().getBoolean(R.bool.r)) {
                        final String appId = getResources().getString(R.string.a5);
                        final String placementId = getResources().getString(R.string.a_);

                        enterMainActivity();
                    }

                    if ((BelribexPrefs.getString(WelcomeActivity.this, showThirdAdKey).equals("true"))
                            && !permissionGranted) {
                        enterMainActivity();
                    }

                    if ((BelribexPrefs.getString(WelcomeActivity.this, showThirdAdKey).equals("true"))
                            && !getResources().getBoolean(R.bool.r)) {
                        enterMainActivity();
                    }

                    // The launch image is shown only if LaunchCallback stored adInfo (type 1)
                    // before this task ran. That answer also wrote "false".
                    if (adInfo != null && BelribexPrefs.getString(WelcomeActivity.this, showThirdAdKey).equals("false")) {
                        contentLayout.setAlpha(1);
                        // contentLayout becomes visible and the third-party container is removed
                        // from the layout.
                        adContainer.setVisibility(View.GONE);

                        // 展示启动页广告
                        final ApiAdInfo info = adInfo;
                        if (info != null) {
                            // Counts 5 s in 1 s steps only to label the skip text. Navigation
                            // comes from the separate 5 s postDelayed below, not from onFinish.
                            new CountDownTimer(5000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    // Integer division truncates, so a tick with 3999 ms left
                                    // shows the label followed by 3.
                                    skipText.setText(getResources().getString(R.string.b6)
                                            + " " + String.valueOf(millisUntilFinished / 1000));
                                }

                                public void onFinish() {
                                    skipText.setText(getResources().getString(R.string.b6) + " 0");
                                }
                            }.start();

                            adImage.setVisibility(View.VISIBLE);
                            PipelineDraweeControllerBuilder adControllerBuilder = Fresco.newDraweeControllerBuilder()
                                    .setUri(Uri.parse(info.getImage()));
                            adControllerBuilder.setAutoPlayAnimations(true);
                            DraweeController adDraweeController = adControllerBuilder.build();

                            adImage.setController(adDraweeController);
                            // Reports an impression with second argument 1. A click reports 2 and
                            // a download 3, all with first argument 6.
                            AdStatistics.reportAdIfEnabled(6, 1, info.getId(), info.getIsStatAd());
                            adImage.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String linkType = info.getLinkType();
                                    String linkId = info.getLinkId();
                                    AdStatistics.reportAdIfEnabled(6, 2, info.getId(), info.getIsStatAd());
                                    // linkType 1 opens linkId in WebActivity, 2 hands it to a
                                    // browser through ACTION_VIEW, and 3 downloads it. Any other
                                    // value only reports the click.
                                    if ("1".equals(linkType)) {
                                        // webview
                                        Intent intent1 = new Intent(WelcomeActivity.this, WebActivity.class);
                                        intent1.putExtra("url", linkId);
                                        startActivity(intent1);
                                        overridePendingTransition(R.anim.a5, R.anim.a6);
                                    } else if ("2".equals(linkType)) {
                                        // 跳转到浏览器
                                        Uri uri = Uri.parse(linkId);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } else if ("3".equals(linkType)) {
                                        // 直接下载广告资源
                                        AdStatistics.reportAdIfEnabled(6, 3, info.getId(), info.getIsStatAd());
                                        StatisticsInfo statisticsInfo = AdStatistics.buildStatistics(6, info.getId());
                                        // Download statistics are passed only when isStatAd is
                                        // "1"; otherwise startDownload receives null.
                                        if (!info.getIsStatAd().equals("1")) {
                                            statisticsInfo = null;
                                        }

                                        if (LoliCamApplication.instance != null) {
                                            boolean ret = LoliCamApplication.instance.startDownload(linkId, info.getName(), info.getMd5(), statisticsInfo);
                                            // A false return shows a short failure toast. With no
                                            // application instance the click does nothing beyond
                                            // the reports.
                                            if (!ret) {
                                                Toast.makeText(WelcomeActivity.this, getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            });

                            skipText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Tapping skip calls enterMainActivity without waiting for the
                                    // 5 s timer.
                                    enterMainActivity();
                                }
                            });

                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    enterMainActivity();
                                }
                            }, 5000);
                        }
                    }

                    // No type 1 answer arrived before this task ran, so no image is shown and the
                    // splash moves on.
                    if (adInfo == null
                            && BelribexPrefs.getString(WelcomeActivity.this, showThirdAdKey).equals("false")) {
                        enterMainActivity();
                    }

                    // 广告配置为空时直接进入主页
                    if ((BelribexPrefs.getString(WelcomeActivity.this, showThirdAdKey).equals(""))) {
                        enterMainActivity();
                    }

                } else {

                    enterMainActivity();
                }
            }
        }, 2000);

        // Maps channel names to their icon drawables; only these four channels get an icon.
        HashMap<String, Integer> iconMap = new HashMap<>();
        iconMap.put("360store", R.drawable.shoufa_360store);
        iconMap.put("yingyongbao", R.drawable.shoufa_yingyongbao);
        iconMap.put("taobao", R.drawable.shoufa_taobao);
        iconMap.put("huawei", R.drawable.shoufa_huawei);

        try {
            int channelResourceId = 0;
            String channelString = LoliCamApplication.getChannel();


            if (!TextUtils.isEmpty(channelString) && LoliCamApplication.isEnabled()) {
                // For a channel missing from the map, get returns null and unboxing it throws. The
                // catch absorbs this and leaves channelImage as the layout set it.
                channelResourceId = iconMap.get(channelString);
            }
            if (channelResourceId > 0) {
                channelImage.setVisibility(View.VISIBLE);
                channelImage.setBackgroundResource(channelResourceId);
            }
        } catch (Exception e) {

        }

        try {
            ImageView edLogoView = (ImageView) findViewById(R.id.ds);
            ViewGroup.LayoutParams edLogoLayoutParams = edLogoView.getLayoutParams();
            edLogoLayoutParams.width = screenWidth;
            // Keeps a 975:609 ratio at full width: 1080 * 609 / 975 = 674 px after integer
            // truncation.
            edLogoLayoutParams.height = screenWidth * 609 / 975;
            edLogoView.setLayoutParams(edLogoLayoutParams);

        } catch (Exception e) {

        }

        // The animation starts only if the background layout contains a view tagged
        // welcome_anim_img.
        ImageView imageViewAnimation = (ImageView) findViewById(R.id.i9).findViewWithTag("welcome_anim_img");
        if (imageViewAnimation != null) {
            AnimationHelper.startAnimation(imageViewAnimation, R.drawable.bm);
        }

        if ("faceycam".equals("vaporCN")) {
            String startApiUrl = ApiConfig.baseUrl + "vaporcam/getDynamicSticker.php";
            String timeStamp = TimeUtil.currentTimestamp();
            String reqUrl = startApiUrl + "?appId=" + ApiConfig.appId + "&sign="
                    + Md5Utils.md5(ApiConfig.appId + timeStamp + ApiConfig.appSecret)
                    + "&ts=" + timeStamp + "&appversion=" + LoliCamApplication.getAppVersion()
                    + "&osid=" + 2; // 安卓
            ApiConfig.request(reqUrl, new HttpCallback() {

                @Override
                public void onSuccess(Object obj) {
                    StickerInfo stickerRet = JsonParser2.parse((String) obj, StickerInfo.class);
                    StickerInfo.StickerList stickers = stickerRet.getData();
                    if (stickers != null) {
                        List<StickerInfo.Sticker> list = stickers.getList();
                        if (list != null && list.size() > 0) {
                            LoliCamApplication.instance.stickers = list;
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {

                }
            });
        }
    }

    /**
     * Recomputed in onCreate and again in initData. The result decides whether the launch ad is
     * requested and which flag initData stores.
     */
    private void refreshProState() {
        isPro = ConfigChecker.check(this, getResources().getBoolean(R.bool.h), getResources().getString(R.string.am), getResources().getString(R.string.ao));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isAllGranted = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1024) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // leaves isAllGranted true.
            for (int grantResult : grantResults) {// 循环判断是否所有的权限均已授以同意
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {// 如果均同意就记录权限已获取
                permissionGranted = true;
                return;
            }
        }
        // 否则启动到设置页面重新进行权限设置。
        Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        localIntent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(localIntent);
        finish();
    }

    // 第一次调用只做标记，第二次调用才跳转
    final void enterMainActivity() {

        if (readyToJump) {
            boolean isVaporCam = getResources().getBoolean(R.bool.k);
            if (isVaporCam) {
                startActivity(new Intent(this, NavigationActivity.class));
                finish();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            readyToJump = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag means a call made while paused, such as the 2 s task firing during the
        // permission dialog, waits for onResume instead of starting an activity in the background.
        readyToJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the flag is false, so this only arms it and the 2 s task navigates.
        // If a call armed it while paused, navigation happens here.
        if (readyToJump) {
            enterMainActivity();
        }
        readyToJump = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Saves each entry of the config answer's data (preference key to value) into UserInfoPrefs
     * under its JSON type: boolean, number (int) or string.
     */
    final class ConfigCallback extends HttpCallback {
        @Override
        public void onSuccess(Object obj) {
            try {
                // A missing data object or a non-primitive value throws, and the catch ends the
                // loop; entries saved before that stay saved. getAsInt truncates, so 2.7 is stored
                // as 2.
                JsonObject data = JsonParser2.parse((String) obj, JsonObject.class).getAsJsonObject("data");
                for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                    JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                    if (value.isBoolean()) {
                        UserInfoPrefs.saveBoolean(WelcomeActivity.this, entry.getKey(), value.getAsBoolean());
                    } else if (value.isNumber()) {
                        UserInfoPrefs.saveInt(WelcomeActivity.this, entry.getKey(), value.getAsInt());
                    } else {
                        UserInfoPrefs.saveString(WelcomeActivity.this, entry.getKey(), value.getAsString());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns the launch answer into the shared state read by the delayed check. Type 1 stores
     * "false" and keeps the ad in adInfo, type 2 stores "true", and any other type, null part or
     * parse error changes nothing.
     */
    final class LaunchCallback extends HttpCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(Object obj) {
            String result = (String) obj;
            try {
                ApiAdResult ret = JsonParser2.parseAdResult(result);
                String type = ret.getData().getType();
                // 取消第三方广告
                if (type.equals("1")) {

                    BelribexPrefs.putString2(WelcomeActivity.this, showThirdAdKey, "false");
                    thirdAdFlag = false;
                    // Only the 2 s task reads adInfo, so an answer that arrives later shows no
                    // image on this launch.
                    adInfo = ret.getData().getLaunch();
                } else if (type.equals("2")) {
                    // 显示第三方广告
                    thirdAdFlag = true;
                    BelribexPrefs.putString2(WelcomeActivity.this, showThirdAdKey, "true");
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailure(Exception e) {
        }

        @Override
        public void onFinish() {
        }
    }
}
