/*
 * Builds the payment page: it reads startActivityFrom from the host's intent, logs it, picks the
 * banner type and wires a PaymentContract presenter to the child PaymentUIFragment. The presenter
 * reports back through PaymentLogicListener, and each callback hides the host's loading indicator
 * before updating the UI fragment. loadProData and selectPayType show loading and start presenter
 * work, so that indicator is closed by the next listener callback or by onPause.
 */
package com.belribex.anycam.binding;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cameras.faceycam.R;
import com.belribex.anycam.entity.ProEdition;
import com.belribex.lolicam.BaseActivity;
import com.belribex.lolicam.BaseFragment;
import com.belribex.lolicam.EventLogger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.belribex.lolicam.PaymentContract;

public class PaymentFragment extends BaseFragment implements PaymentContract.PaymentLogicView {

    PaymentUIFragment uiFragment;
    private PaymentContract paymentPresenter;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bl, container, false);

        // The UI child is looked up by tag in the child manager and used right away, so it must
        // already exist when this view is created.
        uiFragment = (PaymentUIFragment) getChildFragmentManager().findFragmentByTag("PaymentUIFragment");
        String startActivityFrom = getHostActivity().getIntent().getStringExtra("startActivityFrom");
        uiFragment.startActivityFrom = startActivityFrom;
        // The origin label is logged as the pro_introduction event value, null included.
        EventLogger.logEvent(uiFragment.getHostContext(), "pro_introduction", uiFragment.startActivityFrom);
        // Pick the intro page type from where the payment screen was opened
        if (startActivityFrom != null) {
            // The checks run in order, so a label containing both marker strings gets type 2.
            if (startActivityFrom.contains("\u753b\u7b14")) {
                uiFragment.bannerPager.setType(2);
            } else if (startActivityFrom.contains("\u8d34\u7eb8")) {
                uiFragment.bannerPager.setType(3);
            } else {
                uiFragment.bannerPager.setType(1);
            }
        } else {
            uiFragment.bannerPager.setType(1);
        }
        paymentPresenter = new PaymentContract();
        paymentPresenter.listener = new PaymentContract.PaymentLogicListener() {
            @Override
            public void showProEdition(ProEdition.ProEditionData proEditionData) {
                hideLoading();
                uiFragment.showProEdition(proEditionData);
            }

            @Override
            public void onBuyEnabled() {
                hideLoading();
                uiFragment.onBuyEnabled();
            }

            @Override
            public void onDismiss() {
                hideLoading();
                uiFragment.hidePayPanel();
            }

            @Override
            public void onCancelled() {
                hideLoading();
            }

            @Override
            public void onResult(int platform, int errCode, String errMsg) {
                hideLoading();
                uiFragment.onResult(platform, errCode, errMsg);
            }
        };
        FragmentManager fragmentManager = getHostActivity().getSupportFragmentManager();
        // The presenter is a view-less fragment on the host's manager, added under its own tag. It
        // takes the place of the one an earlier view of this page added.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment stale = fragmentManager.findFragmentByTag("PaymentLogicFragment");
        if (stale != null) {
            transaction.remove(stale);
        }
        // Without the remove, add would put a second presenter under the same tag next to the old
        // one.
        transaction.add(paymentPresenter, "PaymentLogicFragment").commit();
        try {
            // Runs the add at once so the presenter is attached before loadProData or
            // selectPayType call it; an IllegalStateException, thrown when the manager is already
            // running transactions, is ignored.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException e) {
        }
        return view;
    }

    @Override
    public final void loadProData() {
        showLoading();
        paymentPresenter.startPayment();
    }

    @Override
    public final void selectPayType(int method) {
        showLoading();
        paymentPresenter.selectPayMethod(method);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The presenter claims its own requests first and loading is shown while it finishes.
        // Otherwise a BindingActivity outcome of 1 refreshes login state and retries the purchase,
        // 2 closes the page, and 0 does nothing.
        if (paymentPresenter.handleActivityResult(requestCode, resultCode, data)) {
            showLoading();
        } else {
            int resultType = BindingActivity.getResultType(requestCode, data);
            if (resultType == 1) {
                uiFragment.refreshLoginStatus();
                uiFragment.startPurchase();
            } else if (resultType == 2) {
                finishActivity();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps a loading indicator from persisting after the page leaves the foreground.
        hideLoading();
    }

    /**
     * Returns true so PaymentActivity.onKeyDown can report the back key as handled.
     */
    public final boolean finishActivity() {
        uiFragment.getHostActivity().finish();
        uiFragment.getHostActivity().overridePendingTransition(R.anim.u, R.anim.v);
        return true;
    }

    private void showLoading() {
        // The host activity can be null when the fragment is detached, so both loading helpers
        // check it first.
        BaseActivity activity = getHostActivity();
        if (activity != null) {
            activity.showLoading();
        }
    }

    final void hideLoading() {
        BaseActivity activity = getHostActivity();
        if (activity != null) {
            activity.hideLoading();
        }
    }
}
