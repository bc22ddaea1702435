/*
 * Opens a full-screen WebView on the URL passed by start, keeping link clicks inside the view and
 * stepping back through its page history before the back key falls through to the default, and
 * destroys the view when the screen goes.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cameras.faceycam.R;

/**
 * Shows the web page of the "url" extra; links open inside it and back goes back in its history.
 */
public class WebActivity extends BaseActivity {
    private WebView webView;

    /**
     * Puts the URL in the url extra and plays the a5/a6 animations; overridePendingTransition is
     * called right after startActivity so that it applies to this launch.
     */
    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.a5, R.anim.a6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes clicked links load in this view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra("url");
        // Without the extra, the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
