package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.belribex.anycam.entity.ProEdition;
import com.cameras.faceycam.R;

/**
 * The payment presenter: a view-less fragment, added under the tag "PaymentLogicFragment" beside
 * the payment page that implements PaymentLogicView. It loads the pro edition from the server,
 * pays through PaymentManager (1 AliPay, 2 QQ wallet, 3 WeChat pay, 4 AndroidPay) and tells the
 * page through listener. A completed payment is recorded in ConfigChecker and the host activity
 * returns RESULT_OK.
 */
public class PaymentContract extends Fragment implements PaymentManager.PaymentListener {

    /** Told of the product and of every payment outcome; set before the fragment is added. */
    public PaymentLogicListener listener;
    private final PaymentManager paymentManager = new PaymentManager();
    private ProEdition.ProEditionData proEditionData;
    /** True from selectPayMethod until its result: every presenter hears every payment broadcast. */
    private boolean paying;

    /** What the presenter tells the payment page. */
    public interface PaymentLogicListener {
        /** The payment was cancelled: nothing more is pending. */
        void onCancelled();

        void showProEdition(ProEdition.ProEditionData data);

        /** The product could not be loaded: the buy control takes clicks again. */
        void onBuyEnabled();

        /** The payment completed: the pay-method panel goes away. */
        void onDismiss();

        /** The outcome of a payment: platform, PaymentManager result code (0 success), message. */
        void onResult(int platform, int resultCode, String message);
    }

    /** What the payment page asks of the presenter. */
    public interface PaymentLogicView {
        void loadProData();

        void selectPayType(int type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        paymentManager.register(context, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPayment();
    }

    @Override
    public void onDetach() {
        paymentManager.unregister(getActivity());
        super.onDetach();
    }

    /** Loads the pro edition (price, pay methods) from the server. */
    public void startPayment() {
        ApiConfig.request(ApiConfig.baseUrl + "lolicam/getProEdition.php", RequestParams.create(), new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                ProEdition proEdition = JsonParser2.parse((String) result, ProEdition.class);
                if (proEdition != null && proEdition.getData() != null) {
                    proEditionData = proEdition.getData();
                    if (listener != null) {
                        listener.showProEdition(proEditionData);
                    }
                } else if (listener != null) {
                    listener.onBuyEnabled();
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (listener != null) {
                    listener.onBuyEnabled();
                }
            }
        });
    }

    /** Pays the pro edition with the pay method type. */
    public void selectPayMethod(int type) {
        if (getActivity() != null) {
            paying = true;
            paymentManager.createOrder(getActivity(), type);
        }
    }

    /** Hands an activity result to the payment platforms; true when one of them took it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (int i = 0; i < paymentManager.platforms.size(); i++) {
            handled |= paymentManager.platforms.valueAt(i).onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    @Override
    public void onPaymentResult(int platform, int resultCode, String resultMsg) {
        Activity activity = getActivity();
        if (activity == null || !paying) {
            return;
        }
        paying = false;
        if (resultCode == 0) {
            ConfigChecker.recordPayment(activity, resultMsg, proEditionData != null ? proEditionData.getPrice() : "");
            activity.setResult(Activity.RESULT_OK);
            if (listener != null) {
                listener.onDismiss();
            }
        } else {
            Toast.makeText(activity, activity.getString(resultCode == 2 ? R.string.pay_cancelled : R.string.pay_failed)
                    + " " + resultMsg, Toast.LENGTH_SHORT).show();
            if (resultCode == 2 && listener != null) {
                listener.onCancelled();
                return;
            }
        }
        if (listener != null) {
            listener.onResult(platform, resultCode, resultMsg);
        }
    }
}
