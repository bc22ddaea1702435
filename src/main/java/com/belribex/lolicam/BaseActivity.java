package com.belribex.lolicam;

/**
 * Base of the app's screens. Subclasses call the hooks themselves from onCreate: initViews to
 * look up and set up views, then initData (or loadData) to fill them. It also owns the screen's
 * loading dialog.
 */
public class BaseActivity extends BaseActivity2 {
    private LoadingDialog loadingDialog;
    private boolean loadingCancelable;
    private boolean loadingOutsideCancels;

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
