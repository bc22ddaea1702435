package com.belribex.lolicam;

/**
 * Keys of the values PrefsHelper keeps.
 */
public final class PrefKeys {
    public static final String LAUNCH_COUNT = "launch_count";
    public static final String PRO_FLAG = "pro_flag";
    public static final String IMAGE_QUALITY = "image_quality";
}
