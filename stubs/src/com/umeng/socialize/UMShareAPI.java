package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belribex.lolicam.ShareMedia;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng share SDK (not on Maven Central). Shares finish when ShareAction hands
 * them to the system, so there is no platform result to forward and no state to keep.
 * Sign-in (getPlatformInfo) completes at once with a local account of the platform: uid
 * "local_<platform>", name "Local <platform> user".
 */
public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void release() {
    }

    /** Signs in on the platform and reads the account (uid, name); the listener hears it on the main thread. */
    public void getPlatformInfo(Activity activity, final ShareMedia platform, final UMAuthListener listener) {
        final Map<String, String> data = new HashMap<String, String>();
        data.put("uid", "local_" + platform.name().toLowerCase());
        data.put("name", "Local " + platform.name().toLowerCase() + " user");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(platform, 2, data);
            }
        });
    }

    /** Drops the platform's authorisation; the listener (may be null) hears it. */
    public void deleteOauth(Activity activity, final ShareMedia platform, final UMAuthListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(platform, 1, new HashMap<String, String>());
                }
            });
        }
    }
}
