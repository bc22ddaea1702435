/*
 * Caches the app's settings from the private SharedPreferences file "User_Infos" in public static
 * fields that other classes read directly. loadPreferences copies the stored value for each key it
 * knows into the matching field, falling back to defaults. Each save method writes one key,
 * applies it, then reloads all fields so the cache matches the store. Most value fields have a
 * companion field holding their preference key name.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserInfoPrefs {
    public static String PREF_NAME = "User_Infos";
    public static String firstIntoCutPast = "";
    public static String languageType = "";
    public static String officialTypeList = "";
    /**
     * Fetched again on every load and save from the context passed in, so it comes from the last
     * context used.
     */
    private static SharedPreferences prefs;
    public static String firstIntoCutPastKey = "firstintocutpast";
    public static String languageTypeKey = "languagetype";
    public static String officialTypeListKey = "guanfangtypelist";
    public static String updateConfigKey = "updateConfig";
    public static String updateConfig = "";
    public static String unusedPrefValueA = "";
    public static String isNeedUpdateKey = "isNeedUpdate";
    public static boolean isNeedUpdate;
    public static String unusedPrefValueB = "";
    public static String giftIconKey = "giftIcon";
    public static String giftIcon = "";
    public static String giftUrlKey = "giftUrl";
    public static String giftUrl = "";
    public static String adLaunchKey = "adLaunch";
    public static String adLaunch = "";
    public static String adPhotoBannerKey = "adPhotoBanner";
    public static String adPhotoBanner = "";
    public static String adInterstitialKey = "adInterstitial";
    public static String adInterstitial = "";
    public static String adSettingKey = "adSetting";
    public static String adSetting = "";
    public static String adQuitAppKey = "adQuitApp";
    public static String adQuitApp = "";
    public static String adQuitPicEditKey = "adQuitPicEdit";
    public static String adQuitPicEdit = "";
    public static String adGifBoxKey = "adGifBox";
    public static String adGifBox = "";
    public static String navigationBannerKey = "navigationBanner";
    public static String navigationBanner = "";
    public static String navigationGalleryKey = "navigationGallery";
    public static String navigationGallery = "";
    public static String appCodeKey = "appcode";
    public static String appCode = "";
    public static String firstBindingKey = "firstBinding";
    public static String firstBinding = "";
    public static String stickerNewIdKey = "stickerNewId";
    public static String stickerNewId = "";
    public static String stickerNewShowKey = "stickerNewShow";
    public static long stickerNewShow = 0;
    public static String templatNewIdKey = "templatNewId";
    public static String templatNewId = "";
    public static String templatNewShowKey = "templatNewShow";
    public static long templatNewShow = 0;
    public static String firstInstallKey = "firstInstall";
    public static String firstInstall = "";
    public static String fullScreenKey = "fullScreen";
    public static String fullScreen = "";
    public static String showProLaunchKey = "showProLaunch";
    public static int proLaunchCount;
    public static String showProSaveKey = "showProSave";
    public static int proSaveCount;
    public static String isShowEditBackAdKey = "isShowEditBackAd";
    public static boolean isShowEditBackAd;
    public static String isShowMainAdKey = "isShowMainAd";
    public static boolean isShowMainAd;
    public static String isShowSaveAdKey = "isShowSaveAd";
    public static boolean isShowSaveAd;

    /**
     * Must run before any field is read. Until then the fields hold their initializers: empty
     * strings, zero counts and false flags.
     */
    public static void loadPreferences(final Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Some load defaults differ from the field initializers. When their keys are absent,
        // firstIntoCutPast becomes "o", languageType "11", the two pro counters 3, and the three
        // ad flags true.
        firstIntoCutPast = prefs.getString(firstIntoCutPastKey, "o");
        languageType = prefs.getString(languageTypeKey, "11");
        officialTypeList = prefs.getString(officialTypeListKey, "");
        updateConfig = prefs.getString(updateConfigKey, "");
        isNeedUpdate = prefs.getBoolean(isNeedUpdateKey, false);
        giftIcon = prefs.getString(giftIconKey, "");
        giftUrl = prefs.getString(giftUrlKey, "");
        adPhotoBanner = prefs.getString(adPhotoBannerKey, "");
        adInterstitial = prefs.getString(adInterstitialKey, "");
        adSetting = prefs.getString(adSettingKey, "");
        appCode = prefs.getString(appCodeKey, "");
        firstBinding = prefs.getString(firstBindingKey, "");
        stickerNewId = prefs.getString(stickerNewIdKey, "");
        templatNewId = prefs.getString(templatNewIdKey, "");
        stickerNewShow = prefs.getLong(stickerNewShowKey, 0L);
        templatNewShow = prefs.getLong(templatNewShowKey, 0L);
        firstInstall = prefs.getString(firstInstallKey, "");
        adQuitApp = prefs.getString(adQuitAppKey, "");
        adQuitPicEdit = prefs.getString(adQuitPicEditKey, "");
        adLaunch = prefs.getString(adLaunchKey, "");
        adGifBox = prefs.getString(adGifBoxKey, "");
        navigationBanner = prefs.getString(navigationBannerKey, "");
        navigationGallery = prefs.getString(navigationGalleryKey, "");
        fullScreen = prefs.getString(fullScreenKey, "");
        proLaunchCount = prefs.getInt(showProLaunchKey, 3);
        proSaveCount = prefs.getInt(showProSaveKey, 3);
        isShowMainAd = prefs.getBoolean(isShowMainAdKey, true);
        isShowEditBackAd = prefs.getBoolean(isShowEditBackAdKey, true);
        isShowSaveAd = prefs.getBoolean(isShowSaveAdKey, true);
    }

    /**
     * Writes one String under key. Use the type that loadPreferences reads for that key: a String
     * saved under showProLaunchKey makes the next getInt throw ClassCastException. A key that
     * loadPreferences never reads is stored but changes no field.
     */
    public static void saveString(Context context, String key, String value) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the reload right after already sees the new value.
        edit.putString(key, value).apply();
        loadPreferences(context);
    }

    /**
     * Same write-then-reload path as saveString, for int values such as those read into
     * proLaunchCount and proSaveCount.
     */
    public static void saveInt(Context context, String key, int value) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, value).apply();
        loadPreferences(context);
    }

    /**
     * Same path for long values. stickerNewShow and templatNewShow are the long fields that
     * loadPreferences reads.
     */
    public static void saveLong(Context context, String key, long value) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value).apply();
        loadPreferences(context);
    }

    /**
     * Same path for booleans. On load, isNeedUpdate defaults to false, while the three ad flags
     * default to true.
     */
    public static void saveBoolean(Context context, String key, boolean value) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value).apply();
        loadPreferences(context);
    }
}
