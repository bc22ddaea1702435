package com.belribex.lolicam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.belribex.lolicam.entity.StatisticsInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Downloads of APKs (the app update and ad links) and their hand-off to the installer through
 * NotificationActivity; plus the file helpers of the editor and the camera.
 */
public final class ApkInstaller {
    static final String TAG = "ApkInstaller";
    static final String CHANNEL_ID = "download";
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Downloads the update APK to its path, checks its MD5 and hands it to the installer.
     */
    public static void downloadAndInstall(String url, Context context, String md5) {
        download(context, url, StoragePaths.getUpdateApkPath(), md5, null);
    }

    /**
     * Downloads url to path while a notification shows it; a file whose MD5 matches (or with no
     * MD5 given) goes to NotificationActivity, which installs it. One download at a time.
     */
    static void download(Context context, String url, final String path, final String md5,
                         final StatisticsInfo statistics) {
        final Context app = context.getApplicationContext();
        if (LoliCamApplication.instance != null) {
            LoliCamApplication.instance.isDownloading = true;
        }
        showNotification(app, new File(path).getName());
        HttpUtil.download(url, new HttpUtil.Callback(path) {
            @Override
            public void onResponse(int code, Object file) {
                finished(app);
                if (file == null) {
                    Log.w(TAG, "download failed: HTTP " + code);
                    return;
                }
                if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(fileMd5(path))) {
                    Log.w(TAG, "MD5 mismatch, deleted " + path);
                    new File(path).delete();
                    return;
                }
                if (statistics != null) {
                    AdStatistics.reportAdIfEnabled(statistics.getSlot(), 4, statistics.getId(), "1");
                }
                Intent intent = new Intent(app, NotificationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(NotificationActivity.typeKey, "2");
                intent.putExtra(NotificationActivity.typeStrKey, path);
                app.startActivity(intent);
            }

            @Override
            public void onFailure(IOException exception) {
                finished(app);
                Log.w(TAG, "download failed: " + exception);
            }
        });
    }

    static void showNotification(Context context, String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title)
                .setProgress(0, 0, true).setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    static void finished(Context context) {
        if (LoliCamApplication.instance != null) {
            LoliCamApplication.instance.isDownloading = false;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Starts the system installer for the APK at path (shared through the app's FileProvider,
     * authority "<package>.fileprovider"), unless an MD5 is given and differs.
     */
    public static void install(String path, Context context, String md5) {
        File file = new File(path);
        if (!file.exists() || (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(fileMd5(path)))) {
            Log.w(TAG, "not installed: " + path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * MD5 of the file as lower-case hex, "" when it cannot be read.
     */
    public static String fileMd5(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return Md5Utils.toHex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Makes the directory at path (and its parents) when it is missing.
     */
    public static void createFile(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteFiles(String path) throws IOException {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child.getPath());
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + path);
        }
    }

    /**
     * The file's text (UTF-8), or null when it cannot be read. A path that starts neither with "/"
     * nor "file://" is read from the assets (the local templates).
     */
    public static String readFile(Context context, String path) {
        try {
            InputStream in = StickerUtils.open(context, path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                HttpUtil.copy(in, out);
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
