package com.belribex.lolicam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Integrity checks of the installed app: its signing certificate and whether it was rebuilt.
 */
public final class LicenseManager {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when a signing certificate of packageName has the MD5 expectedMd5Hex (lower-case hex).
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static boolean verifySignature(Context context, String packageName, String expectedMd5Hex) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (Signature signature : info.signatures) {
                if (Md5Utils.toHex(digest.digest(signature.toByteArray())).equalsIgnoreCase(expectedMd5Hex)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            ExceptionLogger.log(e);
        }
        return false;
    }

    /**
     * With the channel checks on, true only when the installed app is a release build (a
     * debuggable build means it was rebuilt). With them off, true.
     */
    public static boolean verifyChannel(Context context, boolean channelEnabled) {
        if (!channelEnabled) {
            return true;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
