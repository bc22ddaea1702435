/*
 * Routes payment requests to one cached PaymentPlatform per numeric code, and passes their
 * outcomes on to a single listener. getPlatform builds a platform on first use for codes 1 to 4
 * and stores it in platforms; pay and createOrder hand off to it. Platforms report back through a
 * local broadcast with the "app.intent.action.PAYMENT" action, which PaymentResultReceiver turns
 * into a call on the listener. register must run before results can arrive. unregister detaches
 * the receiver, drops the listener and calls release on each cached platform.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

public final class PaymentManager {
    /**
     * Keyed by platform code, holding at most one instance per code, created lazily by
     * getPlatform.
     */
    public SparseArray<PaymentPlatform> platforms;
    private IntentFilter intentFilter;
    private PaymentResultReceiver resultReceiver;
	/**
	 * Set by register and cleared by unregister; while it is null the receiver delivers nothing.
	 */
	PaymentListener listener;

    public PaymentManager() {
        resultReceiver = new PaymentResultReceiver();
        intentFilter = new IntentFilter();
        // Must match the action that PaymentPlatform.sendPayResult broadcasts, or results never
        // reach the receiver.
        intentFilter.addAction("app.intent.action.PAYMENT");
        platforms = new SparseArray<PaymentPlatform>();
    }

	/**
	 * Returns the cached platform for the code, or builds and caches it. The activity becomes the
	 * platform's context only on that first call. Codes outside 1..4 throw before anything is
	 * cached.
	 */
	public final PaymentPlatform getPlatform(Activity activity, int platform) {
        PaymentPlatform platformImpl = platforms.get(platform);
        if (platformImpl == null) {
            switch (platform) {
                case 1:
                    platformImpl = new AliPayPlatform(activity);
                    break;
                case 2:
                    platformImpl = new QPayPlatform(activity);
                    break;
                case 3:
                    platformImpl = new WxPayPlatform(activity);
                    break;
                case 4:
                    platformImpl = new AndroidPayPlatform(activity);
                    break;
                default:
                    throw new IllegalArgumentException("platform is invalid: " + platform);
            }
            this.platforms.put(platform, platformImpl);
        }
        return platformImpl;
	}

	/**
	 * Checks all arguments before any platform exists, so a bad call creates nothing; for example,
	 * platform 5 fails here rather than in getPlatform.
	 */
	public final void pay(Activity activity, int platform, String orderInfo) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can not be null");
        } else if (platform <= 0 || platform > 4) {
            throw new IllegalArgumentException("platform is invalid: " + platform);
        } else if (TextUtils.isEmpty(orderInfo)) {
            throw new IllegalArgumentException("orderInfo can not be null or empty");
        }

        getPlatform(activity, platform).pay(activity, orderInfo);
	}

    /**
     * Does no checks of its own; an unknown code still throws from getPlatform.
     */
    public final void createOrder(Activity activity, int platform) {
        getPlatform(activity, platform).createOrder(activity);
    }

	public final void register(Context context, PaymentListener listener) {
        // Registering on the LocalBroadcastManager means only broadcasts sent within this process
        // are received.
        LocalBroadcastManager.getInstance(context).registerReceiver(this.resultReceiver, this.intentFilter);
		this.listener = listener;
	}

	public final void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this.resultReceiver);
		this.listener = null;
		int i = 0;
		// Walks the array by index through keyAt; released platforms stay in the array afterwards.
		for (int size = this.platforms.size(); i < size; i++) {
            PaymentPlatform value = this.platforms.get(this.platforms.keyAt(i));
            if (value != null) {
                value.release();
            }
        }
	}

    public interface PaymentListener {
        void onPaymentResult(int platform, int resultCode, String resultMsg);
    }

    /**
     * Turns a payment broadcast back into a numeric platform code and checks its extras before
     * notifying the listener.
     */
    final class PaymentResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // With no listener the broadcast is ignored entirely, before any extra is checked; a
            // missing extra otherwise throws.
            if ("app.intent.action.PAYMENT".equals(intent.getAction()) && PaymentManager.this.listener != null) {
                if (!intent.hasExtra("extra_platform")) {
                    throw new RuntimeException("Payment result not contains extra_platform");
                } else if (!intent.hasExtra("extra_result_code")) {
                    throw new RuntimeException("Payment result not contains extra_result_code");
                } else if (!intent.hasExtra("extra_result_msg")) {
                    throw new RuntimeException("Payment result not contains extra_result_msg");
                }

                // Maps the name from getPlatformName back to the code getPlatform used to build
                // that platform, e.g. "QPay" becomes 2. An unknown name keeps -1 and throws.
                int platform = -1;
                String platformName = intent.getStringExtra("extra_platform");
                if ("AliPay".equals(platformName)) {
                    platform = 1;
                } else if ("QPay".equals(platformName)) {
                    platform = 2;
                } else if ("WxPay".equals(platformName)) {
                    platform = 3;
                } else if ("AndroidPay".equals(platformName)) {
                    platform = 4;
                }
                if (platform == -1) {
                    throw new IllegalArgumentException("Payment platform is invalid: " + platformName);
                }

                // -1 is also the fallback when the extra is absent or not an int, so a result code
                // of -1 can never be delivered.
                int resultCode = intent.getIntExtra("extra_result_code", -1);
                if (resultCode == -1) {
                    throw new IllegalArgumentException("Payment resultCode is invalid: " + resultCode);
                }

                String resultMsg = intent.getStringExtra("extra_result_msg");
                if (PaymentManager.this.listener != null) {
                    PaymentManager.this.listener.onPaymentResult(platform, resultCode, resultMsg);
                }
            }
        }
    }
}
