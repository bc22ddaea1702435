package com.belribex.lolicam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.cameras.faceycam.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The pro (purchase) state and the bound account.
 * <p>
 * The pro state is the boolean stored under key R.string.ao in the preference file R.string.am;
 * callers pass those two names and R.bool.h as the default. Only recordPayment, called when a
 * payment has completed, stores true there. Listeners registered through the five-argument
 * check hear when it changes.
 */
public final class ConfigChecker {

    /** Told when the pro state changes. */
    public interface ProStateListener {
        void onProStateChanged();
    }

    private static final String ACCOUNT_PREFS = "bind_account";
    private static final List<WeakReference<ProStateListener>> listeners = new ArrayList<>();
    private static Boolean cachedState;

    /** True when a completed payment is recorded (or defValue when nothing is stored). */
    public static synchronized boolean check(Context context, boolean defValue, String prefName, String key) {
        if (cachedState == null) {
            cachedState = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, defValue);
        }
        return cachedState;
    }

    /** Like check, and registers listener (when not null) to hear of later changes. */
    public static synchronized boolean check(Context context, ProStateListener listener, boolean defValue, String prefName, String key) {
        if (listener != null) {
            boolean known = false;
            for (WeakReference<ProStateListener> ref : listeners) {
                if (ref.get() == listener) {
                    known = true;
                }
            }
            if (!known) {
                listeners.add(new WeakReference<>(listener));
            }
        }
        return check(context, defValue, prefName, key);
    }

    /** Drops the cached state so the next check reads the stored one. */
    public static synchronized void reset(Context context) {
        cachedState = null;
    }

    /**
     * Records a completed payment (its order id and price are kept with it): the pro state becomes
     * true and the listeners are told on the main thread, but for the screen that asked for the
     * paying activity's result (context's calling activity): it hears through that result.
     */
    public static void recordPayment(Context context, String orderId, String priceText) {
        String prefName = context.getString(R.string.am);
        context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.ao), true)
                .putString("orderId", orderId)
                .putString("priceText", priceText)
                .apply();
        ComponentName caller = context instanceof Activity ? ((Activity) context).getCallingActivity() : null;
        final List<ProStateListener> targets = new ArrayList<>();
        synchronized (ConfigChecker.class) {
            cachedState = null;
            for (WeakReference<ProStateListener> ref : listeners) {
                ProStateListener listener = ref.get();
                if (listener != null && (caller == null || !caller.getClassName().equals(listener.getClass().getName()))) {
                    targets.add(listener);
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ProStateListener listener : targets) {
                    listener.onProStateChanged();
                }
            }
        });
    }

    private static SharedPreferences account(Context context) {
        return context.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the bound account's platform type ("1", "2", "3"). Save it before the uid. */
    public static void saveBindType(Context context, String type) {
        account(context).edit().putString("bindType", type == null ? "" : type).apply();
    }

    /** Stores the bound account's id, also under its platform type. */
    public static void saveUid(Context context, String uid) {
        String value = uid == null ? "" : uid;
        account(context).edit().putString("uid", value)
                .putString("uid" + getBindType(context), value).apply();
    }

    public static void saveName(Context context, String name) {
        account(context).edit().putString("name", name == null ? "" : name).apply();
    }

    /** The bound account's id, or "" when none is bound. */
    public static String getBindId(Context context) {
        return account(context).getString("uid", "");
    }

    public static String getBindType(Context context) {
        return account(context).getString("bindType", "");
    }

    public static String getBindName(Context context) {
        return account(context).getString("name", "");
    }

    /** The account id bound on platform type (1, 2 or 3), or "". */
    public static String getUid(Context context, int type) {
        return account(context).getString("uid" + type, "");
    }
}
