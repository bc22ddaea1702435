package com.belribex.lolicam;

import android.app.Activity;

/**
 * Stand-in for the third-party ad SDK popup that the edit screen opens for exit ads of type "2"
 * (only when R.bool.r allows that SDK, which this build does not ship). It shows nothing; the
 * screen goes on to its own exit dialog.
 */
public final class PromoDialogLauncher {
    final Activity activity;

    public PromoDialogLauncher(Activity activity) {
        this.activity = activity;
    }
}
