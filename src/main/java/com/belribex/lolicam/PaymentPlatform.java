/*
 * Base for each payment provider, giving subclasses config lookup, nonce generation and a way to
 * report results. Subclasses supply pay, createOrder and getPlatformName. sendPayResult wraps a
 * result code and message in a local broadcast tagged with getPlatformName, which PaymentManager's
 * receiver maps back to a platform code. getParam parses assets/Pay.xml at most once per instance
 * and serves later lookups from configCache.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class PaymentPlatform {
	private Context context;
	/**
	 * Attributes of this platform's element in Pay.xml; null until the first getParam call parses
	 * the file.
	 */
	private Map<String, String> configCache;

    public abstract void pay(Activity activity, String orderInfo);
    public abstract String getPlatformName();

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
	/**
	 * Does nothing by default; PaymentManager.unregister calls it on each cached platform.
	 */
	public void release() {}

	public PaymentPlatform(Context context) {
        this.context = context;
    }

    public abstract void createOrder(Activity activity);

	/**
	 * The three extras set here are exactly the ones the receiver requires; leaving one out makes
	 * it throw.
	 */
	protected final void sendPayResult(int resultCode, String resultMsg) {
		Intent intent = new Intent();
		intent.setAction("app.intent.action.PAYMENT");
		intent.putExtra("extra_platform", getPlatformName());
		intent.putExtra("extra_result_code", resultCode);
		intent.putExtra("extra_result_msg", resultMsg);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/** Reads the attributes of this platform's element in assets/Pay.xml. */
	protected final String getParam(String name) {
        // Parsing happens only while no map is cached; after that every call is a plain lookup.
        if (configCache == null) {
            try {
                Map<String, String> map = null;
                String platformName;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser pullParser = factory.newPullParser();
                InputStream inputStream = this.context.getAssets().open("Pay.xml");
                pullParser.setInput(inputStream, "UTF-8");
                for (int event = pullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                    switch (event) {
                        case XmlPullParser.START_DOCUMENT:
                            // The map is created on START_DOCUMENT; if that event never arrives,
                            // map stays null and the check below reports a parse failure.
                            map = new HashMap<String, String>();
                            break;
                        case XmlPullParser.START_TAG:
                            platformName = pullParser.getName();
                            // Each element named like getPlatformName adds its attributes, so a
                            // later element with the same name overwrites earlier values for the
                            // same attribute.
                            if (getPlatformName().equals(platformName)) {
                                for (int i = 0, count = pullParser.getAttributeCount(); i < count; i++) {
                                    String attributeName = pullParser.getAttributeName(i);
                                    String attributeValue = pullParser.getAttributeValue(i);
                                    map.put(attributeName, attributeValue);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                inputStream.close();
                // Assigned before the checks, so an empty map stays cached after the throw, and
                // later calls skip parsing and fail at the lookup instead.
                this.configCache = map;
                if (this.configCache == null) {
                    throw new RuntimeException("Can not parse assets/Pay.xml");
                } else if (this.configCache.isEmpty()) {
                    throw new RuntimeException("Can not find platform: " + getPlatformName());
                }
            } catch (Exception e) {
                // Any parse or I/O failure, including the two thrown above, reaches the caller as
                // an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        }

        String value = this.configCache.get(name);
        // A missing value and an empty value both throw, so callers can use the result without
        // checking it.
        if (value == null) {
            throw new RuntimeException("Can not find param: " + name);
        } else if ("".equals(value)) {
            throw new RuntimeException("Can not use empty param: " + name);
        } else {
            return value;
        }
	}

    protected static String createNonceStr() {
        // Appends a zero-padded six-digit random number to the millisecond clock and drops the
        // first three characters. For example, millis 1234567890123 and random 42 give
        // "1234567890123000042", then "4567890123000042" (16 digits).
        return (System.currentTimeMillis() + String.format(Locale.getDefault(), "%06d", new Random().nextInt(1000000))).substring(3);
    }
}
