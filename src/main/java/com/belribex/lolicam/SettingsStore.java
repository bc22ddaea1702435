package com.belribex.lolicam;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import java.util.Locale;

/**
 * The app language chosen in OptionsFragment, stored as a language tag; none stored means the
 * system language. apply() puts the choice into the resources' configuration.
 */
public final class SettingsStore {
    public static final String LANGUAGE_ZH_CN = "zh-CN";
    public static final String LANGUAGE_ZH_TW = "zh-TW";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_JA = "ja";
    public static final String LANGUAGE_KO = "ko";

    private static final String PREFS = "settings_store";
    private static final String KEY_LANGUAGE = "language";

    private SettingsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isDefault(Context context) {
        return load(context).isEmpty();
    }

    /** The stored language tag, "" for the system language. */
    public static String load(Context context) {
        return prefs(context).getString(KEY_LANGUAGE, "");
    }

    public static void save(Fragment fragment, String option) {
        prefs(fragment.getActivity()).edit().putString(KEY_LANGUAGE, option).apply();
        applyTo(fragment);
    }

    /** Back to the system language. */
    public static void reset(Fragment fragment) {
        prefs(fragment.getActivity()).edit().remove(KEY_LANGUAGE).apply();
        applyTo(fragment);
    }

    /**
     * Applies the language and lets the fragment see the changed configuration, which calls its
     * onLocaleChanged.
     */
    private static void applyTo(Fragment fragment) {
        apply(fragment.getActivity());
        fragment.onConfigurationChanged(fragment.getResources().getConfiguration());
    }

    public static void apply(Context context) {
        String option = load(context);
        Locale locale = option.isEmpty()
                ? Resources.getSystem().getConfiguration().locale : Locale.forLanguageTag(option);
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        update(context.getApplicationContext().getResources(), locale);
    }

    private static void update(Resources resources, Locale locale) {
        Configuration config = resources.getConfiguration();
        if (!locale.equals(config.locale)) {
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
