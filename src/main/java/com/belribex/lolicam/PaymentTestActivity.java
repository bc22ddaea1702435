/*
 * Offers three buttons that each create an order through PaymentManager, for platforms 1, 2 and 3.
 * The activity registers as the payment listener in onCreate and unregisters in onDestroy. Each
 * result arrives in onPaymentResult and is shown in a new dialog labelled with the platform and
 * the outcome.
 */
package com.belribex.lolicam;

import android.os.Bundle;
import android.view.View;

import com.cameras.faceycam.R;

public class PaymentTestActivity extends BaseActivity
        implements View.OnClickListener, PaymentManager.PaymentListener {

    private ConfirmDialog resultDialog;
    /**
     * Created with the activity; the register call in onCreate pairs with the unregister call in
     * onDestroy.
     */
    private PaymentManager paymentManager = new PaymentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.af);

        initViews();

        paymentManager.register(this, this);
    }

    @Override
    protected final void initViews() {
        findViewById(R.id.b0).setOnClickListener(this);
        findViewById(R.id.b7).setOnClickListener(this);
        findViewById(R.id.b_).setOnClickListener(this);
    }

    @Override
    protected final void initData() {
        // Not applicable for this view
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering comes before super.onDestroy so the manager stops calling back into this
        // activity before it is destroyed.
        paymentManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one platform number, which is the same number onPaymentResult
        // uses to pick its label.
        switch (view.getId()) {
            case R.id.b0:
                paymentManager.createOrder(this, 1);
                break;
            case R.id.b7:
                paymentManager.createOrder(this, 2);
                break;
            case R.id.b_:
                paymentManager.createOrder(this, 3);
                break;
        }
    }

    @Override
    public final void onPaymentResult(int platform, int resultCode, String message) {
        // An unknown platform leaves the prefix empty and an unknown result code adds nothing; for
        // example, platform 2 with code 0 shows the platform 2 label followed by "SUCCESS".
        String resultText = "";
        if (platform == 1) {
            resultText = "支付宝: ";
        } else if (platform == 2) {
            resultText = "QQ钱包: ";
        } else if (platform == 3) {
            resultText = "微信支付: ";
        }

        switch (resultCode) {
            case 0:
                resultText += "SUCCESS";
                break;
            case 1:
                resultText += "FAIL";
                break;
            case 2:
                resultText += "CANCEL";
                break;
            case 3:
                resultText += "INVALID";
                break;
        }

        // A new dialog is built for each result; the field keeps only the latest one.
        resultDialog = new ConfirmDialog(this, resultText);
        resultDialog.show();
    }
}
