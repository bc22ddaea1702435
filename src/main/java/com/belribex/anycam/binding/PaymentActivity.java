/*
 * Hosts the payment screen. The static starters open it for result with request code 9981 and a
 * startActivityFrom label, but only when the boolean resource R.bool.l is true. After its layout
 * is set, initViews finds the PaymentFragment by tag, and activity results and the back key are
 * handed to that fragment.
 */
package com.belribex.anycam.binding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.cameras.faceycam.R;
import com.belribex.lolicam.BaseActivity;

public class PaymentActivity extends BaseActivity {

    private PaymentFragment paymentFragment;

    /**
     * Launches with the R.anim.s and R.anim.t transition; when R.bool.l is false nothing is
     * started.
     */
    public static void startWithTransition(Activity activity, String startActivityFrom) {
        if (activity.getResources().getBoolean(R.bool.l)) {
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("startActivityFrom", startActivityFrom);
            activity.startActivityForResult(intent, 9981);

            // Animation
            activity.overridePendingTransition(R.anim.s, R.anim.t);
        }
    }

    /**
     * Same launch, but zero resource ids passed to overridePendingTransition mean no animation.
     */
    public static void start(Activity activity, String startActivityFrom) {
        if (activity.getResources().getBoolean(R.bool.l)) {
            Intent intent = new Intent(activity, PaymentActivity.class);
            intent.putExtra("startActivityFrom", startActivityFrom);
            activity.startActivityForResult(intent, 9981);

            // Animation
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ae);

        // initViews runs after setContentView so the tag lookup can see fragments the layout adds.
        initViews();
    }

    @Override
    protected final void initViews() {
        setLoadingState(true, 1);
        paymentFragment = (PaymentFragment) getSupportFragmentManager().findFragmentByTag("PaymentFragment");
    }

    @Override
    protected final void initData() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the fragment's presenter and its BindingActivity result handling see results of
        // activities started from this screen.
        paymentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed to the fragment, which finishes with an exit animation and returns
            // true to consume the key; other keys return false.
            return paymentFragment.finishActivity();
        }
        return false;
    }
}
