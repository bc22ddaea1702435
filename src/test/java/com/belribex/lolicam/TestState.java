package com.belribex.lolicam;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;

/** App statics that outlive a test under Robolectric, where each test has its own application and prefs. */
final class TestState {

    /** Drops the cached pro state and the listeners that earlier tests' activities registered: they would read those tests' prefs. */
    static void freshProState(Context app) {
        ConfigChecker.reset(app);
        try {
            Field listeners = ConfigChecker.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            synchronized (ConfigChecker.class) {
                ((List<?>) listeners.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
