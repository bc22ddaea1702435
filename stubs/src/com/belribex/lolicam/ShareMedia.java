package com.belribex.lolicam;

/**
 * Stand-in for the Umeng share SDK's platform list (not on Maven Central): the platforms the app
 * shares to and signs in with.
 */
public enum ShareMedia {
    QQ, QZONE, SINA, WEIXIN, WEIXIN_CIRCLE
}
