package com.belribex.lolicam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the app's screens, a support-library activity that hosts the app's fragments. Fragments
 * are added under a tag into a container; the container of each tag is kept so a fragment that
 * removed itself can be shown again. Subclasses call the hooks themselves from onCreate: initViews
 * to look up and set up views, then initData (or loadData) to fill them. It also owns the screen's
 * loading dialog.
 */
public class BaseActivity extends AppCompatActivity {
    /** Screen width in pixels, set in onCreate. */
    public int screenWidth;
    /** Tag and container of each added fragment, kept after it is removed. */
    private final Map<Fragment, String> tags = new WeakHashMap<>();
    private final Map<String, Integer> containers = new HashMap<>();
    private LoadingDialog loadingDialog;
    private boolean loadingCancelable;
    private boolean loadingOutsideCancels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Adds the fragment into containerId under tag, shown when show is true, else hidden. The
     * animations apply when they are not 0.
     */
    public void addFragment(Fragment fragment, int containerId, int enterAnim, int exitAnim, String tag, boolean show) {
        if (fragment == null) {
            return;
        }
        tags.put(fragment, tag);
        containers.put(tag, containerId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (enterAnim != 0 || exitAnim != 0) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }
        transaction.add(containerId, fragment, tag);
        if (!show) {
            transaction.hide(fragment);
        }
        transaction.commitAllowingStateLoss();
        executePending();
    }

    /**
     * Shows the fragment when show is true, else hides it. A fragment that was removed is added
     * again into the container it was first added to. The animations apply when they are not 0.
     */
    public void showFragment(Fragment fragment, int enterAnim, int exitAnim, boolean show) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (enterAnim != 0 || exitAnim != 0) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }
        if (!fragment.isAdded()) {
            String tag = tags.get(fragment);
            Integer containerId = tag == null ? null : containers.get(tag);
            if (containerId == null || !show) {
                return;
            }
            transaction.add(containerId, fragment, tag);
        } else if (show) {
            transaction.show(fragment);
        } else {
            transaction.hide(fragment);
        }
        transaction.commitAllowingStateLoss();
        executePending();
    }

    public void hideFragment(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        executePending();
    }

    /**
     * Runs the committed transaction now, so the fragment's view exists on return. Inside another
     * fragment transaction it runs when that one ends.
     */
    private void executePending() {
        try {
            getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            ExceptionLogger.log(e);
        }
    }

    /** True when the fragment is added and not hidden. */
    public boolean isFragmentShown(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void loadData() {
    }

    /**
     * Sets how the loading dialog behaves: whether back cancels it, and whether a touch outside
     * it cancels it (1) or not (0).
     */
    public void setLoadingState(boolean cancelable, int outsideCancels) {
        loadingCancelable = cancelable;
        loadingOutsideCancels = outsideCancels == 1;
        if (loadingDialog != null) {
            loadingDialog.setCancelable(loadingCancelable);
            loadingDialog.setCanceledOnTouchOutside(loadingOutsideCancels);
        }
    }

    public void showLoading() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCancelable(loadingCancelable);
            loadingDialog.setCanceledOnTouchOutside(loadingOutsideCancels);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        super.onDestroy();
    }
}
