package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.belribex.lolicam.ShareMedia;
import com.belribex.lolicam.ShareWebMedia;
import com.belribex.lolicam.ThumbImage;

/**
 * Stand-in for the Umeng share SDK (not on Maven Central). share() hands the content to the system
 * share sheet (ACTION_SEND): an image file as a stream, a link as text. The listener hears
 * onStart, then onResult once the share sheet was handed the content, or onError when no app
 * can take it.
 */
public class ShareAction {
    private final Activity activity;
    private ShareMedia platform;
    private ShareWebMedia web;
    private ThumbImage image;
    private String text;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(ShareMedia platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(ShareWebMedia web) {
        this.web = web;
        return this;
    }

    public ShareAction withMedia(ThumbImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback != null) {
            callback.onStart(platform);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder();
        if (text != null) {
            body.append(text);
        }
        if (web != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, web.title);
            if (web.description != null) {
                body.append(body.length() > 0 ? "\n" : "").append(web.description);
            }
            body.append(body.length() > 0 ? "\n" : "").append(web.url);
        }
        if (image != null && image.file != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image.file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        if (body.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        }
        try {
            activity.startActivity(Intent.createChooser(intent, String.valueOf(platform)));
        } catch (ActivityNotFoundException | SecurityException e) {
            if (callback != null) {
                callback.onError(platform, e);
            }
            return;
        }
        if (callback != null) {
            callback.onResult(platform);
        }
    }
}
