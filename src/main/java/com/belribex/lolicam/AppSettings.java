package com.belribex.lolicam;

import android.content.Context;
import android.content.SharedPreferences;

import com.belribex.anycam.entity.BindingResult;
import com.cameras.faceycam.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * App-wide settings and housekeeping: the working-file cache, the picture quality choice and the
 * state of the account binding.
 */
public final class AppSettings {
    /** The cache counts as full above this many bytes. */
    private static final long CACHE_LIMIT = 200L * 1024 * 1024;
    /** cleanUp deletes working files older than this. */
    private static final long CACHE_MAX_AGE = 24L * 60 * 60 * 1000;
    private static final String BIND_PREFS = "bind_state";

    /** True when the working-file cache has grown past its limit. */
    public static boolean isCacheFull(Context context) {
        return FileUtils.sizeOf(StorageHelper.getCacheDir(context)) > CACHE_LIMIT;
    }

    /** Empties the working-file cache. */
    public static void clearCache(Context context) {
        File[] files = StorageHelper.getCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    FileUtils.deleteRecursively(file.getAbsolutePath());
                } catch (IOException e) {
                    ExceptionLogger.log(e);
                }
            }
        }
    }

    /** Deletes working files that were left over from earlier sessions (older than a day). */
    public static void cleanUp() {
        if (LoliCamApplication.instance == null) {
            return;
        }
        File[] files = StorageHelper.getCacheDir(LoliCamApplication.instance).listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (now - file.lastModified() > CACHE_MAX_AGE) {
                try {
                    FileUtils.deleteRecursively(file.getAbsolutePath());
                } catch (IOException e) {
                    ExceptionLogger.log(e);
                }
            }
        }
    }

    /** 1 for high picture quality, 0 for normal. */
    public static int getImageQuality(Context context) {
        return PrefsHelper.getInstance(context).getValue(PrefKeys.IMAGE_QUALITY);
    }

    public static void setImageQuality(Context context, int quality) {
        PrefsHelper.getInstance(context).putValue(PrefKeys.IMAGE_QUALITY, quality);
    }

    private static SharedPreferences bindPrefs(Context context) {
        return context.getSharedPreferences(BIND_PREFS, Context.MODE_PRIVATE);
    }

    /** "1" once the account is bound on the server, "0" when the server says it is not, else "". */
    public static String getBindFlag(Context context) {
        return bindPrefs(context).getString("bindFlag", "");
    }

    public static void setBindFlag(Context context, String flag) {
        bindPrefs(context).edit().putString("bindFlag", flag).apply();
    }

    /** Called when the server confirmed the binding: the pro state is read again. */
    public static void onBindSuccess(Context context) {
        ConfigChecker.reset(context);
    }

    /** Forgets the bound account and its bind flag. */
    public static void clearBindInfo() {
        Context context = LoliCamApplication.instance;
        ConfigChecker.saveBindType(context, "");
        ConfigChecker.saveUid(context, "");
        ConfigChecker.saveName(context, "");
        setBindFlag(context, "");
    }

    /** The parameters of bind.php and getBindInfo.php: the bound account and the pro state. */
    public static Map<String, String> getRequestParams() {
        Context context = LoliCamApplication.instance;
        Map<String, String> params = RequestParams.create();
        params.put("uid", ConfigChecker.getBindId(context));
        params.put("type", ConfigChecker.getBindType(context));
        params.put("name", ConfigChecker.getBindName(context));
        boolean isPro = ConfigChecker.check(context, context.getResources().getBoolean(R.bool.h),
                context.getString(R.string.am), context.getString(R.string.ao));
        params.put("isPay", isPro ? "1" : "0");
        return params;
    }

    /** The reply of bind.php or getBindInfo.php, or null when it is not valid JSON. */
    public static Object parseBindingResult(String json) {
        try {
            return JsonParser2.parse(json, BindingResult.class);
        } catch (RuntimeException e) {
            ExceptionLogger.log(e);
            return null;
        }
    }
}
