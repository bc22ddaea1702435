/*
 * Builds the app-update prompt from the update JSON cached in UserInfoPrefs. onCreate styles the
 * panel and both buttons and parses the cached config. It then fills the title with the new
 * version and the body with the version, a download note and the release notes. The forceUpdate
 * value picks the button behaviour. For "1", the confirm button leaves the dialog open and
 * cancelling finishes the tracked activities; for "0" and "2", either button dismisses it. The
 * context must be an Activity, because the confirm handler casts it.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.anycam.binding.BindingActivity;
import com.belribex.lolicam.entity.UpdateAppResult;

import java.io.File;
import java.text.DecimalFormat;

public final class UpdateDialog extends Dialog {
    /**
     * Set this before the dialog is first shown. When it is non-null, it replaces the release
     * notes in the body.
     */
    public String customContent = null;
    Button cancelButton;
    private Context context;
    Button okButton;
    TextView titleView;

    public UpdateDialog(Context context) {
        super(context, R.style.dm);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ch);
        LinearLayout dialogLayout = (LinearLayout) findViewById(R.id.fr);
        okButton = (Button) findViewById(R.id.umeng_update_id_ok);
        cancelButton = (Button) findViewById(R.id.umeng_update_id_cancel);

        ShapeFactory.create()
                .solidColor(context, R.color.ck)
                .cornerRadius(context, context.getResources().getInteger(R.integer.x))
                .into(dialogLayout);

        ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR,
                context.getResources().getColor(R.color.bk),
                context.getResources().getColor(R.color.bj))
                .cornerRadius(context, context.getResources().getInteger(R.integer.w))
                .stroke(context, context.getResources().getInteger(R.integer.b5), context.getResources().getColor(R.color.hj))
                .into(okButton);

        ShapeFactory.create().solidColor("#00000000")
                .cornerRadius(context, context.getResources().getInteger(R.integer.w))
                .stroke(context, context.getResources().getInteger(R.integer.b4), context.getResources().getColor(R.color.hi))
                .into(cancelButton);

        titleView = (TextView) findViewById(R.id.md);
        TextView contentView = (TextView) findViewById(R.id.umeng_update_content);

        // Reloads the shared fields so updateConfig holds the value last saved.
        UserInfoPrefs.loadPreferences(context);
        // Nothing is filled in or wired when no config is stored, when it lacks "code", or when
        // forceUpdate is empty. In those cases the buttons keep the layout's defaults and have no
        // listeners.
        if (UserInfoPrefs.updateConfig != null && !"".equals(UserInfoPrefs.updateConfig) && UserInfoPrefs.updateConfig.contains("code")) {
            UpdateAppResult updateResult = JsonParser2.parseUpdateResult(UserInfoPrefs.updateConfig);
            String forceUpdateType = updateResult.getData().getForceUpdate();
            if (forceUpdateType != null && !"".equals(forceUpdateType)) {
                String contentText = context.getResources().getString(R.string.ge) + updateResult.getData().getVersion() + "\n";
                titleView.setText(context.getResources().getString(R.string.gg) + "(" + updateResult.getData().getVersion() + ")");

                // This default note stays only when the APK is already on disk and its MD5 matches
                // the server's. A missing or mismatched file shows the download size instead.
                String downloadInfo = context.getString(R.string.ga);
                String apkPath = StoragePaths.getUpdateApkPath();
                if (!new File(apkPath).exists()) {
                    // The size arrives in bytes as a string and must parse as an int, or
                    // Integer.valueOf throws NumberFormatException. For example, 5242880 / 1024 /
                    // 1024 = 5.00, shown as "5.00MB".
                    double sizeInMB = (Integer.valueOf(updateResult.getData().getSize()).intValue() / 1024.0) / 1024.0;
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    downloadInfo = context.getResources().getString(R.string.gb) + decimalFormat.format(sizeInMB) + "MB";
                } else if (new File(apkPath).exists() && !ApkInstaller.fileMd5(apkPath).equals(updateResult.getData().getMd5())) {
                    double sizeInMB = (Integer.valueOf(updateResult.getData().getSize()).intValue() / 1024.0) / 1024.0;
                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                    downloadInfo = context.getResources().getString(R.string.gb) + decimalFormat.format(sizeInMB) + "MB";
                }

                String description = "\n" + updateResult.getData().getDescription();
                contentView.setText(contentText + downloadInfo + "\n" + (customContent != null ? "\n" + customContent : description));

                // A forceUpdate other than "0", "1" or "2" fills the text but attaches no click
                // handlers.
                if ("0".equals(forceUpdateType)) {
                    setupButtons(updateResult, forceUpdateType);
                } else if ("1".equals(forceUpdateType)) {
                    cancelButton.setText(context.getResources().getString(R.string.gd));
                    setupButtons(updateResult, forceUpdateType);
                } else if ("2".equals(forceUpdateType)) {
                    setupButtons(updateResult, forceUpdateType);
                }
            }
        }
    }

    private void setupButtons(final UpdateAppResult updateResult, final String forceUpdateType) {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The reported label depends on whether the dialog sits on SettingActivity or on
                // another screen.
                if (((Activity) context).getClass().getSimpleName().equals(SettingActivity.class.getSimpleName())) {
                    SafeStatsSender.reportQuietly(context, "update_update_click", "手动检测");
                } else {
                    SafeStatsSender.reportQuietly(context, "update_update_click", "自动检测");
                }
                // With forceUpdate "1", the dialog stays up after the download starts.
                if (!"1".equals(forceUpdateType)) {
                    dismiss();
                }
                // A download already flagged on the application instance blocks a second one. With
                // no application instance, the download proceeds.
                if (LoliCamApplication.instance == null || !LoliCamApplication.instance.isDownloading) {
                    ApkInstaller.downloadAndInstall(updateResult.getData().getUrl(), context, updateResult.getData().getMd5());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // For forceUpdate "1", declining finishes each tracked activity instance that is
                // still set, then dismisses. Other values only dismiss.
                if (forceUpdateType.equals("1")) {
                    if (MainActivity.instance != null) {
                        MainActivity.instance.finish();
                    }
                    if (SettingActivity.instance != null) {
                        SettingActivity.instance.finish();
                    }
                    if (CutpasteActivity.currentInstance != null) {
                        CutpasteActivity.currentInstance.finish();
                    }
                    if (BindingActivity.current != null) {
                        BindingActivity.current.finish();
                    }
                    if (NavigationActivity.instance != null) {
                        NavigationActivity.instance.finish();
                    }
                }
                dismiss();
            }
        });
    }
}
