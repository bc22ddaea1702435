/*
 * Runs a payment panel that keeps the screen in its child sub-UI fragment and the purchase work in
 * a PaymentContract fragment added to the host activity under a fixed tag. Actions such as
 * loadProData and selectPayType show the host's loading indicator and call into the logic
 * fragment. Each listener callback hides the indicator and forwards to the sub-UI. Activity
 * results go to the logic fragment first; results it does not consume are read as binding results
 * that update the sub-UI.
 */
package com.belribex.lolicam;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cameras.faceycam.R;
import com.belribex.anycam.binding.BindingActivity;
import com.belribex.anycam.binding.PaymentSubUIFragment;
import com.belribex.anycam.entity.ProEdition;

public class PaymentFragment extends BaseFragment implements PaymentContract.PaymentLogicView {
    /**
     * Looked up by tag in onCreateView and used by every callback; if the lookup returns null, the
     * next line there throws NullPointerException.
     */
    PaymentSubUIFragment subUiFragment;
    /**
     * Created anew on each onCreateView, so loadProData, selectPayType and onActivityResult all
     * need onCreateView to have run first.
     */
    private PaymentContract paymentLogic;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bm, container, false);
        this.subUiFragment = (PaymentSubUIFragment) getChildFragmentManager().findFragmentByTag("PaymentSubUIFragment");
        // The extra comes from the host activity's launch intent and is null when the intent lacks
        // it.
        this.subUiFragment.startActivityFrom = getHostActivity().getIntent().getStringExtra("startActivityFrom");
        this.paymentLogic = new PaymentContract();
        // Each callback hides the loading indicator before forwarding to the sub-UI fragment.
        this.paymentLogic.listener = new PaymentContract.PaymentLogicListener() {
            @Override
            public final void showProEdition(ProEdition.ProEditionData productInfo) {
                PaymentFragment.this.dismissLoading();
                PaymentFragment.this.subUiFragment.showProEdition(productInfo);
            }

            @Override
            public final void onResult(int platform, int resultCode, String message) {
                PaymentFragment.this.dismissLoading();
                PaymentFragment.this.subUiFragment.onResult(platform, resultCode, message);
            }

            @Override
            public final void onDismiss() {
                PaymentFragment.this.dismissLoading();
                PaymentFragment.this.subUiFragment.hidePayPanel();
            }

            @Override
            public final void onBuyEnabled() {
                PaymentFragment.this.dismissLoading();
                PaymentFragment.this.subUiFragment.onBuyEnabled();
            }

            @Override
            public final void onCancelled() {
                PaymentFragment.this.dismissLoading();
            }
        };
        android.support.v4.app.FragmentManager fm = getHostActivity().getSupportFragmentManager();
        // Executing at once attaches the logic fragment before the view is returned; if that
        // throws IllegalStateException, the committed add is still pending. It takes the place of
        // the one an earlier view of this panel added.
        android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction();
        android.support.v4.app.Fragment stale = fm.findFragmentByTag("PaymentLogicFragment");
        if (stale != null) {
            transaction.remove(stale);
        }
        transaction.add(this.paymentLogic, "PaymentLogicFragment").commit();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException exception) {
        }
        return view;
    }

    @Override
    public final void loadProData() {
        // The indicator stays up until the logic fragment calls back through the listener or
        // onPause runs.
        showLoading();
        this.paymentLogic.startPayment();
    }

    @Override
    public final void selectPayType(int type) {
        showLoading();
        this.paymentLogic.selectPayMethod(type);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A consumed result keeps the indicator up while the logic fragment finishes, and skips
        // the binding handling below.
        if (this.paymentLogic.handleActivityResult(requestCode, resultCode, data)) {
            showLoading();
            return;
        }
        // Only result types 1 and 2 are handled; any other value leaves the panel as it is.
        int resultType = BindingActivity.getResultType(requestCode, data);
        if (resultType == 1) {
            PaymentSubUIFragment paymentSubUIFragment = this.subUiFragment;
            // A non-empty saved account id sets loggedIn; loggedIn already set stays set.
            if (!ConfigChecker.getBindId(paymentSubUIFragment.getHostActivity()).equals("")) {
                paymentSubUIFragment.loggedIn = true;
            }
            if (paymentSubUIFragment.loggedIn) {
                paymentSubUIFragment.showTip(R.string.cq);
                if (ConfigChecker.getBindType(paymentSubUIFragment.getHostActivity()).equals("1")) {
                    paymentSubUIFragment.showTip(R.string.cv);
                }
                paymentSubUIFragment.showTip(R.string.ct);
                if (!AppSettings.getBindFlag(LoliCamApplication.application).equals("0")) {
                    paymentSubUIFragment.showTip(R.string.cu);
                }
            }
            // Runs for result type 1 whether or not loggedIn is set.
            this.subUiFragment.togglePayPanel();
        } else if (resultType == 2) {
            // The panel is hidden only while photoView is visible; otherwise a type 2 result does
            // nothing.
            if (this.subUiFragment.photoView.getVisibility() == View.VISIBLE) {
                this.subUiFragment.hidePayPanel();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the indicator so it does not stay on screen while a pending payment step is still
        // waiting for a callback.
        dismissLoading();
    }

    /**
     * Does nothing when getHostActivity returns null, so a callback that arrives after the
     * fragment loses its activity cannot throw.
     */
    private void dismissLoading() {
        BaseActivity act = getHostActivity();
        if (act != null) {
            act.hideLoading();
        }
    }

    /**
     * Package-private and null-guarded in the same way as dismissLoading.
     */
    final void showLoading() {
        BaseActivity act = getHostActivity();
        if (act != null) {
            act.showLoading();
        }
    }
}
