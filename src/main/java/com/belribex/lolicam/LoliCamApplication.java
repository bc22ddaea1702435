package com.belribex.lolicam;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.belribex.lolicam.entity.StatisticsInfo;
import com.belribex.lolicam.entity.StickerInfo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * The application. Its one instance is reached through the static fields below, each set in
 * onCreate; the static methods read the package's version, channel and network state.
 */
public class LoliCamApplication extends Application {
    public static LoliCamApplication instance;
    public static LoliCamApplication app;
    public static LoliCamApplication application;
    public static LoliCamApplication context;

    /** Channel name when the manifest gives none. */
    private static final String DEFAULT_CHANNEL = "official";

    /** Runs the app's background tasks (template loading and the like). */
    public final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    /** True while an APK or resource download runs. */
    public boolean isDownloading;
    /** Dynamic stickers fetched from the server, kept for the process. */
    public List<StickerInfo.Sticker> stickers;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        app = this;
        application = this;
        context = this;
        // No native code: Java memory chunks and the Java transcoder.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .build();
        Fresco.initialize(this, config);
        UserInfoPrefs.loadPreferences(this);
    }

    /** True once the application is created and its image pipeline initialised. */
    public static boolean isReady() {
        return instance != null && Fresco.hasBeenInitialized();
    }

    /** Reloads the cached remote configuration from the preferences. */
    public static void refreshAppState() {
        if (instance != null) {
            UserInfoPrefs.loadPreferences(instance);
        }
    }

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The version code, as a string. */
    public static String getAppVersion() {
        PackageInfo info = packageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The store channel from the manifest meta-data UMENG_CHANNEL. */
    public static String getChannel() {
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null && !TextUtils.isEmpty(channel.toString())) {
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionLogger.log(e);
        }
        return DEFAULT_CHANNEL;
    }

    /** True when the store channel is known, which turns on the online content and ads. */
    public static boolean isEnabled() {
        return !TextUtils.isEmpty(getChannel());
    }

    public static String getAndroidId() {
        String id = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** True when a network connection is up. */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Starts the download of an ad's file (an APK named name, checked against md5 when given),
     * which is then handed to the installer. False when another download is running.
     */
    public boolean startDownload(String url, String name, String md5, StatisticsInfo statistics) {
        if (isDownloading || url == null || url.length() == 0) {
            return false;
        }
        String path = getExternalFilesDir(null) + "/download/" + (name == null || name.length() == 0 ? "app" : name) + ".apk";
        ApkInstaller.download(this, url, path, md5, statistics);
        return true;
    }
}
