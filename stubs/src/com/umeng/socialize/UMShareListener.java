package com.umeng.socialize;

import com.belribex.lolicam.ShareMedia;

/**
 * Stand-in for the Umeng share SDK (not on Maven Central): the outcome of one share.
 */
public interface UMShareListener {
    void onStart(ShareMedia platform);

    void onResult(ShareMedia platform);

    void onError(ShareMedia platform, Throwable t);

    void onCancel(ShareMedia platform);
}
