package com.belribex.lolicam;

import android.os.Bundle;
import android.view.View;

import com.cameras.faceycam.R;

public class PaymentTestActivity extends BaseActivity
        implements View.OnClickListener, PaymentManager.PaymentListener {

    private ConfirmDialog resultDialog;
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
        paymentManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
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
    public final void onPaymentResult(int wayType, int payRet, String message) {
        String releaseDateStr = "";
        if (wayType == 1) {
            releaseDateStr = "支付宝: ";
        } else if (wayType == 2) {
            releaseDateStr = "QQ钱包: ";
        } else if (wayType == 3) {
            releaseDateStr = "微信支付: ";
        }

        switch (payRet) {
            case 0:
                releaseDateStr += "SUCCESS";
                break;
            case 1:
                releaseDateStr += "FAIL";
                break;
            case 2:
                releaseDateStr += "CANCEL";
                break;
            case 3:
                releaseDateStr += "INVALID";
                break;
        }

        resultDialog = new ConfirmDialog(this, releaseDateStr);
        resultDialog.show();
    }
}
