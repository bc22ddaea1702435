package com.umeng.socialize;

import com.belribex.lolicam.ShareMedia;

import java.util.Map;

/**
 * Stand-in for the Umeng sign-in SDK's listener (not on Maven Central). action is 0 for
 * authorising, 1 for deleting an authorisation, 2 for reading the account's info.
 */
public interface UMAuthListener {
    void onStart(ShareMedia platform);

    void onComplete(ShareMedia platform, int action, Map<String, String> data);

    void onError(ShareMedia platform, int action, Throwable t);

    void onCancel(ShareMedia platform, int action);
}
