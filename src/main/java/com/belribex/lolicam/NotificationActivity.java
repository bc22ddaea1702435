/*
 * Acts on two string extras and then finishes: "type", parsed as an int, picks the action, and
 * "typeStr" holds a file path. Type 1 opens the file as an APK package through an ACTION_VIEW
 * intent and type 2 hands it to ApkInstaller.install; both then report ACTION_DONE, and other
 * types do nothing. No layout is set.
 */
package com.belribex.lolicam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class NotificationActivity extends BaseActivity {
    public static String typeKey = "type";
    public static String typeStrKey = "typeStr";
    private int type;
    private String typeStr;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before any content is added; this activity never sets a content view.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        initViews();

        initData();
    }

    @Override
    protected final void initViews() {
        intent = this.getIntent();
        // Integer.valueOf throws NumberFormatException when the extra is missing or not a number,
        // so onCreate fails for such intents.
        type = Integer.valueOf(intent.getStringExtra(typeKey));
        typeStr = intent.getStringExtra(typeStrKey);
    }

    @Override
    protected final void initData() {
        ActionReporter actionReporter = new ActionReporter(this);
        switch (type) {
            case 1:
                Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                apkIntent.setDataAndType(Uri.parse("file://" + typeStr), "application/vnd.android.package-archive");
                startActivity(apkIntent);
                actionReporter.report(ActionReporter.ACTION_DONE);
                break;
            case 2:
                ApkInstaller.install(typeStr, this, "");
                actionReporter.report(ActionReporter.ACTION_DONE);
                break;
            default:
                break;
        }
        // Called for every type, including unknown ones, so the activity never stays open.
        finish();
    }
}
