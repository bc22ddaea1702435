/*
 * Drives the settings screen list: position 0 is a header row built from layout by, and every
 * later position is an ApiAdInfo card built from layout bx. The constructor builds the shared
 * backgrounds, the screen width and one ConfirmDialog once, and bindItem reuses them on every
 * bind. The header wires the bind, image-quality, feedback, update-check, about, options and five
 * share buttons. Ad cards size a banner image to the screen width and act on a click according to
 * the ad's link type. Every share button reports its outcome through the same shareListener.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.belribex.anycam.binding.BindingActivity;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.StatisticsInfo;
import com.belribex.lolicam.entity.UpdateAppResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items are untyped: bindItem expects index 0 to be the header placeholder, whose data is ignored,
 * and every other index to hold an ApiAdInfo, which it casts directly.
 */
public final class SettingAdapter extends BaseListAdapter<Object> {
    /**
     * Kept as the passed Context and cast to Activity when screens are started, so the adapter
     * must be created with an Activity.
     */
    Context context;
    /**
     * A single dialog is shared across binds; the bind button's click reassigns its listeners each
     * time before showing it.
     */
    ConfirmDialog confirmDialog;
    /**
     * Transparent fill with a stroke of colour gr. Together with selectedBackground it marks the
     * off and on states of the image-quality toggle.
     */
    Drawable unselectedBackground;
    /**
     * Transparent fill with a stroke of colour gq. It is also the plain outline used for the
     * feedback, update, about and options buttons.
     */
    Drawable selectedBackground;
    /**
     * Diagonal gradient from colour bf to be with a stroke of colour gm, applied only to the bind
     * button.
     */
    private Drawable gradientBackground;
    /**
     * Solid colour ge behind each ad card; see the constructor for its corner radii.
     */
    private Drawable adCardBackground;
    /**
     * Display width in pixels, read once in the constructor and used to size each ad banner.
     */
    private int screenWidth;

    /**
     * Shared by all five share buttons, so each result toast and stats event carries the platform
     * object rather than a per-button label.
     */
    UMShareListener shareListener = new UMShareListener() {
        @Override
        public final void onStart(ShareMedia share_media) {
        }

        // Shows the platform followed by string fl. The try around the toast lets the stats report
        // below still run if showing the toast throws.
        @Override
        public final void onResult(ShareMedia platform) {
            if (SettingAdapter.this.context != null) {
                try {
                    Toast.makeText(SettingAdapter.this.context, platform + SettingAdapter.this.context.getResources().getString(R.string.fl), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share_result", "成功");
            }
        }

        // Same pattern as onResult, but uses string fk and reports a different result label under
        // the same event key.
        @Override
        public final void onError(ShareMedia platform, Throwable t) {
            if (SettingAdapter.this.context != null) {
                try {
                    Toast.makeText(SettingAdapter.this.context, platform + SettingAdapter.this.context.getResources().getString(R.string.fk), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share_result", "失败");
            }
        }

        // Same pattern, using string fj and a third result label.
        @Override
        public final void onCancel(ShareMedia platform) {
            if (SettingAdapter.this.context != null) {
                try {
                    Toast.makeText(SettingAdapter.this.context, platform + SettingAdapter.this.context.getResources().getString(R.string.fj), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share_result", "取消");
            }
        }
    };

    /**
     * Reads the resource with references resolved and returns TypedValue.getFloat(), so the value
     * is taken as a plain float with no unit conversion. The resource is expected to hold a float
     * value.
     */
    private static float getFloatResource(Context context, int resourceId) {
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(resourceId, outValue, true);
        return outValue.getFloat();
    }

    /**
     * Every drawable is built once here so that rebinding rows does not allocate new shapes.
     */
    public SettingAdapter(Context context) {
        super(context);
        this.context = context;
        int defaultRadius = DensityUtil.dpToPx(context, 6.0f);
        // The eight corner values are four zeros followed by four copies of the 6 dp radius, so
        // the radius applies only to the last four entries.
        this.adCardBackground = ShapeFactory.create().solidColor(context.getResources().getColor(R.color.ge)).cornerRadii(context, new float[]{0.0f, 0.0f, 0.0f, 0.0f, defaultRadius, defaultRadius, defaultRadius, defaultRadius}).build();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Corner radius and stroke width are shared by all three outlined backgrounds below. Both
        // come through getFloatResource, so dimens dz and e0 must resolve to float values.
        float cornerRadius = getFloatResource(this.context, R.dimen.dz);
        float strokeWidth = getFloatResource(this.context, R.dimen.e0);
        this.gradientBackground = ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR, this.context.getResources().getColor(R.color.bf), this.context.getResources().getColor(R.color.be)).cornerRadius(this.context, cornerRadius).stroke(this.context, strokeWidth, this.context.getResources().getColor(R.color.gm)).build();
        this.selectedBackground = ShapeFactory.create().solidColor("#00000000").cornerRadius(this.context, cornerRadius).stroke(this.context, strokeWidth, this.context.getResources().getColor(R.color.gq)).build();
        this.unselectedBackground = ShapeFactory.create().solidColor("#00000000").cornerRadius(this.context, cornerRadius).stroke(this.context, strokeWidth, this.context.getResources().getColor(R.color.gr)).build();
        // Captured once; a later rotation or resize does not update it, so ad banners keep the
        // width from construction time.
        this.screenWidth = wm.getDefaultDisplay().getWidth();
        this.confirmDialog = new ConfirmDialog(context, context.getResources().getString(R.string.ck));
    }

    @Override
    public final ItemType[] getItemTypes() {
        // Type ids 0 and 1 must match the values getItemViewType returns.
        return new ItemType[]{new ItemType(0, R.layout.by), new ItemType(1, R.layout.bx)};
    }

    @Override
    public final void setItems(List<Object> data, boolean removeAll) {
        super.setItems(data, removeAll);
    }

    /**
     * Only the row at position 0 is the header; every other position, including any beyond the
     * list, maps to the ad card type.
     */
    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public final void bindItem(int position, View convertView, int itemViewType, Object data) {
        switch (itemViewType) {
            case 0:
                ((TextView) ViewHolder.find(convertView, R.id.lr)).setText(getString(R.string.ev));
                ((TextView) ViewHolder.find(convertView, R.id.mf)).setText("VER." + LoliCamApplication.getVersionName());
                ((TextView) ViewHolder.find(convertView, R.id.lu)).setText(getString(R.string.al));
                // The bind button's label, visibility and click action all depend on the stored
                // bind id, bind type and bind flag.
                TextView tvBind = (TextView) ViewHolder.find(convertView, R.id.m3);
                // Hidden by default and shown only when bool.l is true and bool.h is false. The
                // same rule applies to tvAbout further down.
                tvBind.setVisibility(View.GONE);
                if (LoliCamApplication.application.getResources().getBoolean(R.bool.l) && !LoliCamApplication.application.getResources().getBoolean(R.bool.h)) {
                    tvBind.setVisibility(View.VISIBLE);
                }
                tvBind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (LoliCamApplication.isNetworkConnected()) {
                            // Three outcomes: a non-empty bind id with flag "0" opens the confirm
                            // dialog in the else branch; a non-empty bind id with flag "1" does
                            // nothing; every other case, including an empty bind id, starts
                            // BindingActivity.
                            if (ConfigChecker.getBindId(context).equals("") || !AppSettings.getBindFlag(LoliCamApplication.application).equals("0")) {
                                if (ConfigChecker.getBindId(context).equals("") || !AppSettings.getBindFlag(LoliCamApplication.application).equals("1")) {
                                    BindingActivity.startForBinding((Activity) SettingAdapter.this.context);
                                }
                            } else {
                                // Already bound: confirm before removing the authorizations
                                SettingAdapter.this.confirmDialog.negativeListener = new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View v) {
                                        // The negative button's handler drops the QQ and WeChat
                                        // authorizations, clears the stored bind info, then
                                        // refreshes the settings activity if its static instance
                                        // is still set.
                                        UMShareAPI.get(SettingAdapter.this.context).deleteOauth((Activity) SettingAdapter.this.context, ShareMedia.QQ, null);
                                        UMShareAPI.get(SettingAdapter.this.context).deleteOauth((Activity) SettingAdapter.this.context, ShareMedia.WEIXIN, null);
                                        AppSettings.clearBindInfo();
                                        if (SettingActivity.instance != null) {
                                            SettingActivity.instance.refresh();
                                        }
                                    }
                                };
                                // The positive button is given an empty handler, so that button
                                // only dismisses the dialog, if the dialog closes itself on click.
                                SettingAdapter.this.confirmDialog.positiveListener = new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View v) {
                                    }
                                };
                                SettingAdapter.this.confirmDialog.setCancelable(true);
                                SettingAdapter.this.confirmDialog.show();
                            }
                        } else {
                            // Shown when there is no network; feedback, update and about show the
                            // same d2 toast.
                            Toast.makeText(SettingAdapter.this.context, R.string.d2, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Label is "<type text>：<bind name><state text>". For example, bind type "1" with
                // flag "0" gives cv + "：" + name + ct, while any other non-empty type with a flag
                // other than "0" gives cq + "：" + name + cu. An empty bind type falls back to cr.
                if (!ConfigChecker.getBindType(this.context).equals("")) {
                    String str = this.context.getString(R.string.cq);
                    if (ConfigChecker.getBindType(this.context).equals("1")) {
                        str = this.context.getString(R.string.cv);
                    }
                    String str2 = this.context.getString(R.string.ct);
                    if (!AppSettings.getBindFlag(LoliCamApplication.application).equals("0")) {
                        str2 = this.context.getString(R.string.cu);
                    }
                    tvBind.setText(str + "：" + ConfigChecker.getBindName(this.context) + str2);
                } else {
                    tvBind.setText(this.context.getResources().getString(R.string.cr));
                }
                ShapeFactory.setBackground(tvBind, this.gradientBackground);
                // Looked up by tag rather than id, so a header layout without that tag simply
                // skips the whole quality block.
                TextView mImageQuality = (TextView) convertView.findViewWithTag("imageQuality");
                if (mImageQuality != null) {
                    // A stored value of 1 shows the on state (text ey, selected outline, colour
                    // gq); any other value, including the default, shows the off state.
                    if (AppSettings.getImageQuality(this.context) == 1) {
                        mImageQuality.setText(getString(R.string.ey));
                        ShapeFactory.setBackground(mImageQuality, this.selectedBackground);
                        mImageQuality.setTextColor(this.context.getResources().getColor(R.color.gq));
                    } else {
                        mImageQuality.setText(getString(R.string.ex));
                        ShapeFactory.setBackground(mImageQuality, this.unselectedBackground);
                        mImageQuality.setTextColor(this.context.getResources().getColor(R.color.gr));
                    }
                    final TextView finalMImageQuality = mImageQuality;
                    mImageQuality.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The toggle only works when ConfigChecker.check passes. Otherwise the
                            // user is sent to the payment screen, and the stats event name depends
                            // on the first matching ProChecker test in the order long, regular,
                            // trial, then none.
                            if (ConfigChecker.check(SettingAdapter.this.context, SettingAdapter.this.context.getResources().getBoolean(R.bool.h), SettingAdapter.this.context.getResources().getString(R.string.am), SettingAdapter.this.context.getResources().getString(R.string.ao))) {
                                // Flips 1 to 0 and any other value to 1, saving the setting before
                                // updating the label so the stored value and the display stay in
                                // step.
                                if (AppSettings.getImageQuality(SettingAdapter.this.context) == 1) {
                                    AppSettings.setImageQuality(SettingAdapter.this.context, 0);
                                    finalMImageQuality.setText(SettingAdapter.this.getString(R.string.ex));
                                    ShapeFactory.setBackground(finalMImageQuality, SettingAdapter.this.unselectedBackground);
                                    finalMImageQuality.setTextColor(SettingAdapter.this.context.getResources().getColor(R.color.gr));
                                    // Returns early so the off branch does not fall through into
                                    // the code that sets the value back to 1.
                                    return;
                                }
                                AppSettings.setImageQuality(SettingAdapter.this.context, 1);
                                finalMImageQuality.setText(SettingAdapter.this.getString(R.string.ey));
                                ShapeFactory.setBackground(finalMImageQuality, SettingAdapter.this.selectedBackground);
                                finalMImageQuality.setTextColor(SettingAdapter.this.context.getResources().getColor(R.color.gq));
                            } else if (ProChecker.isProLong(SettingAdapter.this.context)) {
                                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "pro_long_introduction_new", "从设置高清");
                                PaymentActivity.startWithTransition((Activity) SettingAdapter.this.context, "从设置高清");
                            } else if (ProChecker.isPro(SettingAdapter.this.context)) {
                                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "pro_new_introduction", "从设置高清");
                                PaymentActivity.startWithTransition((Activity) SettingAdapter.this.context, "从设置高清");
                            } else if (ProChecker.isProTrial(SettingAdapter.this.context)) {
                                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "pro_introduction_2", "从设置高清");
                                PaymentActivity.startWithTransition((Activity) SettingAdapter.this.context, "从设置高清");
                            } else {
                                SafeStatsSender.reportQuietly(SettingAdapter.this.context, "pro_introduction", "从设置_高清画质");
                                PaymentActivity.startWithTransition((Activity) SettingAdapter.this.context, "从设置_高清画质");
                            }
                        }
                    });
                }
                // Feedback and update share the selected outline with the image-quality "on"
                // state.
                TextView tvFeedback = (TextView) ViewHolder.find(convertView, R.id.m0);
                ShapeFactory.setBackground(tvFeedback, this.selectedBackground);
                tvFeedback.setText(getString(R.string.ew));
                TextView tvUpdate = (TextView) ViewHolder.find(convertView, R.id.me);
                ShapeFactory.setBackground(tvUpdate, this.selectedBackground);
                tvUpdate.setText(getString(R.string.f0));
                tvFeedback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Tracking is wrapped in try so an analytics failure cannot stop
                        // FeedbackActivity from opening.
                        if (LoliCamApplication.isNetworkConnected()) {
                            Context context = SettingAdapter.this.context;
                            try {
                                AnalyticsTracker.trackEvent(context, "setting_feedback");
                            } catch (Exception e) {
                            }
                            FeedbackActivity.start((Activity) SettingAdapter.this.context);
                            return;
                        }
                        Toast.makeText(SettingAdapter.this.context, R.string.d2, Toast.LENGTH_SHORT).show();
                    }
                });
                tvUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (LoliCamApplication.isNetworkConnected()) {
                            Context context = SettingAdapter.this.context;
                            try {
                                AnalyticsTracker.trackEvent(context, "setting_update");
                            } catch (Exception e) {
                            }
                            // The update request sends the timestamp, app id and channel, and is
                            // signed with the same timestamp before the common params are added.
                            // Signing runs first, so the common params are added after the
                            // signature is computed.
                            String str = ApiConfig.baseUrl + "cameraSeries/update.php";
                            String now = TimeUtil.currentTimestamp();
                            String channel = LoliCamApplication.getChannel();
                            LoliCamApplication.getVersionName();
                            Map<String, String> params = new HashMap<>();
                            params.put("ts", now);
                            params.put("appId", ApiConfig.appId);
                            params.put("chn", channel);
                            ApiConfig.signParams(params, now);
                            ApiConfig.addCommonParams(params);
                            ApiConfig.post(str, params, new HttpCallback() {
                                @Override
                                public final void onSuccess(Object response) {
                                    // The response is cast to String, so the callback must deliver
                                    // the raw body.
                                    String result = (String) response;
                                    if (SettingAdapter.this.context != null) {
                                        UpdateAppResult updateAppResult = null;
                                        // A parse failure leaves updateAppResult null, which is
                                        // then handled the same way as a non-"1" code.
                                        try {
                                            updateAppResult = JsonParser2.parseUpdateResult(result);
                                        } catch (Exception e) {
                                        }
                                        // The raw response is saved under updateConfigKey only
                                        // when the code is "1", so a failed check never overwrites
                                        // a previously saved config.
                                        if (!(updateAppResult == null || updateAppResult.getCode() == null || !"1".equals(updateAppResult.getCode()))) {
                                            UserInfoPrefs.saveString(SettingAdapter.this.context, UserInfoPrefs.updateConfigKey, result);
                                        }
                                        // Any null result or code other than "1" shows toast gh.
                                        // With code "1", the dialog appears only when forceUpdate
                                        // is present and non-empty; an empty forceUpdate shows
                                        // nothing.
                                        if (updateAppResult == null || !"1".equals(updateAppResult.getCode())) {
                                            String str = SettingAdapter.this.context.getResources().getString(R.string.gh);
                                            try {
                                                Toast.makeText(SettingAdapter.this.context, str, Toast.LENGTH_SHORT).show();
                                            } catch (Exception e2) {
                                            }
                                        } else if (!(updateAppResult.getData() == null || updateAppResult.getData().getForceUpdate() == null || "".equals(updateAppResult.getData().getForceUpdate()))) {
                                            SafeStatsSender.reportQuietly(SettingAdapter.this.context, "update_alert_new_version", "手动检测");
                                            UpdateDialog updateDialog = new UpdateDialog(SettingAdapter.this.context);
                                            // Not cancelable, so the user must act through the
                                            // dialog's own controls. Errors from show(), for
                                            // example if the activity has gone, are ignored.
                                            updateDialog.setCancelable(false);
                                            try {
                                                updateDialog.show();
                                            } catch (Exception e3) {
                                            }
                                        }
                                    }
                                }

                                // Network failures are silent; the user gets no toast.
                                @Override
                                public final void onFailure(Exception e) {
                                }
                            });
                            return;
                        }
                        Toast.makeText(SettingAdapter.this.context, R.string.d2, Toast.LENGTH_SHORT).show();
                    }
                });
                TextView tvAbout = (TextView) ViewHolder.find(convertView, R.id.m1);
                ShapeFactory.setBackground(tvAbout, this.selectedBackground);
                tvAbout.setText(getString(R.string.et));
                // Hidden first so a recycled header does not keep an earlier visible state.
                tvAbout.setVisibility(View.GONE);
                if (LoliCamApplication.application.getResources().getBoolean(R.bool.l) && !LoliCamApplication.application.getResources().getBoolean(R.bool.h)) {
                    tvAbout.setVisibility(View.VISIBLE);
                }
                tvAbout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (LoliCamApplication.isNetworkConnected()) {
                            WebActivity.start((Activity) SettingAdapter.this.context, StoragePaths.ABOUT_URL);
                        } else {
                            Toast.makeText(SettingAdapter.this.context, R.string.d2, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Visible only when bool h is true, the reverse of the condition used for the bind
                // and about buttons.
                TextView tvOptions = (TextView) ViewHolder.find(convertView, R.id.m2);
                tvOptions.setVisibility(View.GONE);
                ShapeFactory.setBackground(tvOptions, this.selectedBackground);
                tvOptions.setText(getString(R.string.ez));
                tvOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // SettingActivity.instance is static and may be null, so the call is
                        // guarded.
                        if (SettingActivity.instance != null) {
                            SettingActivity.instance.updateState(true);
                        }
                    }
                });
                if (LoliCamApplication.application.getResources().getBoolean(R.bool.h)) {
                    tvOptions.setVisibility(View.VISIBLE);
                }
                // Each share button reports a stats event with its own platform label, then shares
                // APP_SHARE_URL with a title, description and thumbnail drawn from its own pair of
                // strings.
                ViewHolder.find(convertView, R.id.e3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share", "QQ");
                        String title = SettingAdapter.this.context.getResources().getString(R.string.f_);
                        String content = SettingAdapter.this.context.getResources().getString(R.string.f4);
                        ShareWebMedia uMWeb = new ShareWebMedia(StoragePaths.APP_SHARE_URL);
                        uMWeb.setTitle(title);
                        uMWeb.setDescription(content);
                        uMWeb.setThumb(new ThumbImage(SettingAdapter.this.context));
                        new ShareAction((Activity) SettingAdapter.this.context).setPlatform(ShareMedia.QQ).withMedia(uMWeb).setCallback(SettingAdapter.this.shareListener).share();
                    }
                });
                ViewHolder.find(convertView, R.id.e4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share", "QQ空间");
                        String title = SettingAdapter.this.context.getResources().getString(R.string.fa);
                        String content = SettingAdapter.this.context.getResources().getString(R.string.f5);
                        ShareWebMedia uMWeb = new ShareWebMedia(StoragePaths.APP_SHARE_URL);
                        uMWeb.setTitle(title);
                        uMWeb.setDescription(content);
                        uMWeb.setThumb(new ThumbImage(SettingAdapter.this.context));
                        new ShareAction((Activity) SettingAdapter.this.context).setPlatform(ShareMedia.QZONE).withMedia(uMWeb).setCallback(SettingAdapter.this.shareListener).share();
                    }
                });
                ViewHolder.find(convertView, R.id.eg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share", "微信");
                        String title = SettingAdapter.this.context.getResources().getString(R.string.fc);
                        String content = SettingAdapter.this.context.getResources().getString(R.string.f7);
                        ShareWebMedia uMWeb = new ShareWebMedia(StoragePaths.APP_SHARE_URL);
                        uMWeb.setTitle(title);
                        uMWeb.setDescription(content);
                        uMWeb.setThumb(new ThumbImage(SettingAdapter.this.context));
                        new ShareAction((Activity) SettingAdapter.this.context).setPlatform(ShareMedia.WEIXIN).withMedia(uMWeb).setCallback(SettingAdapter.this.shareListener).share();
                    }
                });
                ViewHolder.find(convertView, R.id.e2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share", "朋友圈");
                        String title = SettingAdapter.this.context.getResources().getString(R.string.f9);
                        String content = SettingAdapter.this.context.getResources().getString(R.string.f3);
                        ShareWebMedia uMWeb = new ShareWebMedia(StoragePaths.APP_SHARE_URL);
                        uMWeb.setTitle(title);
                        uMWeb.setDescription(content);
                        uMWeb.setThumb(new ThumbImage(SettingAdapter.this.context));
                        new ShareAction((Activity) SettingAdapter.this.context).setPlatform(ShareMedia.WEIXIN_CIRCLE).withMedia(uMWeb).setCallback(SettingAdapter.this.shareListener).share();
                    }
                });
                ViewHolder.find(convertView, R.id.ea).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        SafeStatsSender.reportQuietly(SettingAdapter.this.context, "setting_share", "微博");
                        String title = SettingAdapter.this.context.getResources().getString(R.string.fb);
                        String content = SettingAdapter.this.context.getResources().getString(R.string.f6);
                        String tMsg = SettingAdapter.this.context.getResources().getString(R.string.f8);
                        ShareWebMedia uMWeb = new ShareWebMedia(StoragePaths.APP_SHARE_URL);
                        uMWeb.setTitle(title);
                        uMWeb.setDescription(content);
                        uMWeb.setThumb(new ThumbImage(SettingAdapter.this.context));
                        // Weibo alone also attaches string f8 as text through withText, in
                        // addition to the web media.
                        new ShareAction((Activity) SettingAdapter.this.context).setPlatform(ShareMedia.SINA).withMedia(uMWeb).withText(tMsg).setCallback(SettingAdapter.this.shareListener).share();
                    }
                });
                TextView tvShareTitle = (TextView) ViewHolder.find(convertView, R.id.ma);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvShareTitle.getLayoutParams();
                this.items.size();
                // Fixed 23 dp top margin above the share section title.
                layoutParams.topMargin = DensityUtil.dpToPx(this.context, 23.0f);
                tvShareTitle.setLayoutParams(layoutParams);
                tvShareTitle.setText(getString(R.string.f2));
                break;
            case 1:
                TextView mTvLabel;
                // Cast without a check, so any non-header item that is not an ApiAdInfo throws
                // here.
                final ApiAdInfo info = (ApiAdInfo) data;
                mTvLabel = (TextView) ViewHolder.find(convertView, R.id.md);
                // The label above the ads is shown only on the first ad card at position 1. It is
                // hidden first so recycled views do not keep it.
                mTvLabel.setVisibility(View.GONE);
                if (position == 1) {
                    mTvLabel.setVisibility(View.VISIBLE);
                }

                SimpleDraweeView img = (SimpleDraweeView) ViewHolder.find(convertView, R.id.a2);
                RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
                // Banner width is screen width minus 32 dp, and height keeps a 297:144 ratio using
                // integer division. For example, at 1080 px width and density 3: 1080 − 96 = 984,
                // then 984 × 144 / 297 = 477.
                imgParams.width = this.screenWidth - DensityUtil.dpToPx(this.context, 32.0f);
                imgParams.height = (imgParams.width * 144) / 297;
                img.setLayoutParams(imgParams);
                // Fresco's auto-play is enabled so animated banner images play without extra
                // handling.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(info.getImage()));
                controllerBuilder.setAutoPlayAnimations(true);
                img.setController(controllerBuilder.build());
                ((RelativeLayout) ViewHolder.find(convertView, R.id.ht)).setBackgroundDrawable(this.adCardBackground);
                ((TextView) ViewHolder.find(convertView, R.id.m7)).setText(info.getName());
                ((TextView) ViewHolder.find(convertView, R.id.lv)).setText(info.getDescription());
                TextView mTvDownload = (TextView) ViewHolder.find(convertView, R.id.lz);
                // The ad's colour is stored without a leading "#", so "FF5722" becomes "#FF5722".
                // A new drawable is built on every bind.
                ShapeFactory.create().solidColor("#" + info.getColor()).cornerRadius(this.context, 4.8f).into(mTvDownload);
                mTvDownload.setText(this.context.getResources().getString(R.string.es));
                mTvDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Every click first reports action 2. Link type "1" opens linkId in
                        // WebActivity, "2" hands it to the system as a VIEW intent, "3" downloads
                        // it, and any other type only sends the report.
                        String type = info.getLinkType();
                        String linkId = info.getLinkId();
                        AdStatistics.reportAdIfEnabled(1, 2, info.getId(), info.getIsStatAd());
                        if ("1".equals(type)) {
                            WebActivity.start((Activity) SettingAdapter.this.context, linkId);
                        } else if ("2".equals(type)) {
                            ((Activity) SettingAdapter.this.context).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkId)));
                        } else if ("3".equals(type)) {
                            // Downloads also report action 3. The statistics object is passed to
                            // the download only when isStatAd is "1", otherwise null. If
                            // startDownload returns false, toast ft is shown.
                            AdStatistics.reportAdIfEnabled(1, 3, info.getId(), info.getIsStatAd());
                            StatisticsInfo st = AdStatistics.buildStatistics(1, info.getId());
                            if (!info.getIsStatAd().equals("1")) {
                                st = null;
                            }
                            if (LoliCamApplication.application != null && !LoliCamApplication.application.startDownload(linkId, info.getName(), info.getMd5(), st)) {
                                Toast.makeText(SettingAdapter.this.context, SettingAdapter.this.context.getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                ImageView ivLine = (ImageView) ViewHolder.find(convertView, R.id.fk);
                // The divider shows only under the last item in the list and is hidden on every
                // other card.
                if (position + 1 == this.items.size()) {
                    ivLine.setVisibility(View.VISIBLE);
                    break;
                }
                ivLine.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Resolves against the stored context, so the strings follow the locale of that context.
     */
    final String getString(int resourceId) {
        return this.context.getResources().getString(resourceId);
    }
}
