/*
 * Runs a social login or account-binding flow behind a non-cancelable LoginDialog, with the mode
 * taken from the int extra under EXTRA_TYPE that the static start methods set. Confirming or
 * picking a platform starts authorization through UMShareAPI. authListener then saves the returned
 * platform type, uid and name via ConfigChecker and, depending on mode, posts to the bind or
 * getBindInfo endpoints with AppSettings.getRequestParams(). Server answers parsed by
 * AppSettings.parseBindingResult set the bind flag, clear stored bind info or revoke both WEIXIN
 * and QQ authorization. Outcomes return to the caller as extras that getResultType reads, and the
 * static current field lets most network callbacks skip UI work once the activity is gone.
 */
package com.belribex.anycam.binding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.belribex.anycam.entity.BindingResult;
import com.belribex.lolicam.AppSettings;
import com.belribex.lolicam.BaseActivity;
import com.belribex.lolicam.ConfigChecker;
import com.belribex.lolicam.HttpUtil;
import com.belribex.lolicam.LoginDialog;
import com.belribex.lolicam.ShareMedia;

import java.io.IOException;
import java.util.Map;

public class BindingActivity extends BaseActivity {

    /**
     * Key of the int mode extra: start puts 0, startForBinding 1, startForUnbinding 3 and
     * startForPayment 4; initData reads 1 when the extra is absent.
     */
    public static String EXTRA_TYPE = "type";
    /**
     * Request code of startForBinding; the binding callbacks also pass this same value, 1, to
     * setResult as the result code.
     */
    public static int REQUEST_CODE_BINDING = 1;
    /**
     * Request code of startForPayment; payment-mode success passes this value, 2, to setResult as
     * the result code with no data intent.
     */
    public static int REQUEST_CODE_PAYMENT = 2;

    /**
     * Outcome keys whose presence alone carries the meaning: the values put are empty strings, and
     * getResultType only tests hasExtra.
     */
    public static String EXTRA_BINDING_SUCCESS = "bindingSuc";
    public static String EXTRA_LOGIN_SUCCESS = "loginSuc";

    /**
     * Set in onCreate and nulled in onDestroy; network callbacks test it to skip UI work after the
     * activity is destroyed. Because it is static, a newer instance overwrites it, and destroying
     * either instance clears it.
     */
    public static BindingActivity current = null;

    /**
     * Mode read once in initData; onConfirm, onCancel and authListener all branch on it.
     */
    private int mode;
    private Intent intent;

    /**
     * Maps a result for REQUEST_CODE_BINDING to 1 for a login, 2 for a new binding and 0
     * otherwise, without looking at resultCode. The login extra is checked first, so an intent
     * with both yields 1. Example: request 1 with bindingSuc gives 2; request 2 with the same
     * intent gives 0, as does a null intent.
     */
    public static int getResultType(int requestCode, Intent data) {
        if (requestCode == REQUEST_CODE_BINDING && data != null) {
            if (data.hasExtra(EXTRA_LOGIN_SUCCESS)) {
                return 1;
            } else if (data.hasExtra(EXTRA_BINDING_SUCCESS)) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Opens mode 0 with no result expected by the caller.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, BindingActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // itself an activity, such as an application or service context.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        i.putExtra(EXTRA_TYPE, 0);
        context.startActivity(i);
    }

    /**
     * Mode 1: the caller receives a login or binding outcome under REQUEST_CODE_BINDING and can
     * decode it with getResultType.
     */
    public static void startForBinding(Activity activity) {
        Intent i = new Intent(activity, BindingActivity.class);
        i.putExtra(EXTRA_TYPE, 1);
        activity.startActivityForResult(i, REQUEST_CODE_BINDING);
    }

    /**
     * Mode 4: after a successful bind the caller gets result code REQUEST_CODE_PAYMENT.
     */
    public static void startForPayment(Activity activity) {
        Intent i = new Intent(activity, BindingActivity.class);
        i.putExtra(EXTRA_TYPE, 4);
        activity.startActivityForResult(i, REQUEST_CODE_PAYMENT);
    }

    /**
     * Mode 3 is started without a result, and none of this class's mode switches act on 3, so the
     * dialog's own handling is all that runs.
     */
    public static void startForUnbinding(Activity activity) {
        Intent i = new Intent(activity, BindingActivity.class);
        i.putExtra(EXTRA_TYPE, 3);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Published before initData so callbacks triggered from the dialog see the activity as
        // live.
        current = this;
        setLoadingState(false, 0);

        // initData is called directly and shows the dialog, so the flow starts as soon as the
        // activity is created.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Once current is null, pending HttpUtil callbacks that check it skip their UI work; the
        // social SDK is then released for this context.
        current = null;
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the social SDK can keep its own authorization state across activity
        // recreation.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Authorization screens opened by getPlatformInfo report back through this result;
        // forwarding it is what lets the SDK call authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected final void initViews() {
        setLoadingState(false, 0);
    }

    @Override
    protected final void initData() {
        intent = getIntent();
        // An intent without EXTRA_TYPE is treated as mode 1, the binding flow.
        mode = intent.getIntExtra(EXTRA_TYPE, 1);
        // The dialog receives mode plus one, for example 1 from start, 2 from startForBinding and
        // 5 from startForPayment.
        LoginDialog loginDialog = new LoginDialog(this, mode + 1);
        // Not cancelable, so the back key cannot dismiss it; the flow ends only through the
        // dialog's own buttons.
        loginDialog.setCancelable(false);
        loginDialog.show();
        // Registered after show(); any dismissal finishes the activity, so no screen outlives the
        // dialog.
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Hooks the dialog calls: confirm acts by mode, platform selection starts SDK
        // authorization, and cancel leaves the screen.
        loginDialog.listener = new LoginDialog.LoginDialogListener() {

            @Override
            public void onConfirm() {
                switch (mode) {
                    // Mode 0 posts the bind request at once without starting a new authorization.
                    case 0:
                        showLoading();
                        HttpUtil.post("https://api.app.example/bind.php", AppSettings.getRequestParams(), new HttpUtil.HttpCallback() {
                            @Override
                            public void onSuccess(int code, Object data) {
                                String s = (String) data;
                                // Skips all handling, including hiding loading, when the activity
                                // was already destroyed.
                                if (current != null) {
                                    hideLoading();
                                    BindingResult bindingResult = (BindingResult) AppSettings.parseBindingResult(s);
                                    if (bindingResult != null && bindingResult.getData() != null) {
                                        // A non-zero code is treated as a server error: only its
                                        // message is shown and stored bind info is kept. The
                                        // empty-string prefix turns a null message into the text
                                        // null.
                                        if (bindingResult.getCode() != null && !bindingResult.getCode().equals("0")) {
                                            try {
                                                Toast.makeText(BindingActivity.this, "" + bindingResult.getMsg(), Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            // Success sets the bind flag to 1 and runs
                                            // onBindSuccess before leaving; mode 0 sets no
                                            // activity result.
                                            if ("true".equals(bindingResult.getData().getBinded())) {
                                                AppSettings.setBindFlag(BindingActivity.this, "1");
                                                AppSettings.onBindSuccess(BindingActivity.this);
                                                onBackPressed();
                                            } else {
                                                // Any binded value other than true clears bind info
                                                // and revokes both platforms, while only false shows
                                                // the server message; a null binded changes nothing.
                                                if (bindingResult.getData().getBinded() != null && !bindingResult.getData().getBinded().equals("true")) {
                                                    try {
                                                        if (bindingResult.getData().getBinded().equals("false")) {
                                                            Toast.makeText(BindingActivity.this, bindingResult.getData().getMsg(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                    AppSettings.clearBindInfo();
                                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
                                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // A network failure only hides loading, so stored bind info
                                // survives for a later attempt.
                                hideLoading();
                            }
                        });
                        break;
                    // Mode 1 confirm authorizes through WEIXIN, then falls into the empty case 2
                    // and leaves the switch.
                    case 1:
                        showLoading();
                        UMShareAPI.get(BindingActivity.this).getPlatformInfo(BindingActivity.this, ShareMedia.WEIXIN, authListener);
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                }
            }

            @Override
            public void onPlatformSelected(int platform) {
                // Platform 1 maps to QQ and 2 to WEIXIN, the reverse of the type codes
                // authListener stores; any other value starts no authorization.
                showLoading();
                switch (platform) {
                    case 1:
                        UMShareAPI.get(BindingActivity.this).getPlatformInfo(BindingActivity.this, ShareMedia.QQ, authListener);
                        break;
                    case 2:
                        UMShareAPI.get(BindingActivity.this).getPlatformInfo(BindingActivity.this, ShareMedia.WEIXIN, authListener);
                        break;
                }
            }

            @Override
            public void onCancel() {
                // Cancelling mode 0 discards stored bind info, while other modes keep it.
                // onBackPressed is only called while current is set, so a destroyed activity is
                // not acted on.
                if (mode == 0) {
                    AppSettings.clearBindInfo();
                }
                if (current != null) {
                    onBackPressed();
                }
            }
        };
    }

    /**
     * Receives the SDK outcome of every getPlatformInfo call: success saves the identity and
     * continues by mode, error revokes both platforms, and cancel only hides loading.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(ShareMedia platform) {
        }

        @Override
        public void onComplete(ShareMedia platform, int action, Map<String, String> data) {
            // WEIXIN gives type 1 and QQ type 2; any other platform leaves type null, and that
            // null is saved as is.
            final BindingInfo info = new BindingInfo();
            if (platform.equals(ShareMedia.WEIXIN)) {
                info.type = "1";
            } else if (platform.equals(ShareMedia.QQ)) {
                info.type = "2";
            }
            // uid and name are taken from the SDK's result map and are null when those keys are
            // missing; all three values are saved before any request below is posted.
            info.uid = data.get("uid");
            info.name = data.get("name");
            ConfigChecker.saveBindType(BindingActivity.this, info.type);
            ConfigChecker.saveUid(BindingActivity.this, info.uid);
            ConfigChecker.saveName(BindingActivity.this, info.name);

            // Modes 0 and 3 stop after saving, mode 1 asks the server for the bind state first,
            // and modes 2 and 4 bind directly.
            switch (mode) {
                case 0:
                    break;
                case 1:
                    HttpUtil.post("https://api.app.example/getBindInfo.php", AppSettings.getRequestParams(), new HttpUtil.HttpCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            String s = (String) data;
                            // Loading is hidden here before the current check, unlike the other
                            // success callbacks.
                            hideLoading();
                            if (current != null) {
                                BindingResult bindingResult = (BindingResult) AppSettings.parseBindingResult(s);
                                // The flag is reset to 0 before isBind is read, so it only ends at
                                // 1 when isBind is 1 or a chained bind succeeds; isBind 3 leaves
                                // it at 0.
                                AppSettings.setBindFlag(BindingActivity.this, "0");
                                if (bindingResult != null && bindingResult.getData() != null) {
                                    // isBind codes: 1 and 3 return a login outcome, 2 and 4 post
                                    // bind.php with identical handling, 5 shows a toast and
                                    // revokes both platforms, and any other value clears bind
                                    // info.
                                    String isBind = bindingResult.getData().getIsBind();
                                    if (isBind.equals("1")) { //登录成功
                                        AppSettings.setBindFlag(BindingActivity.this, "1");
                                        hideLoading();
                                        // The extra makes getResultType return 1 for the caller.
                                        setResult(REQUEST_CODE_BINDING, new Intent().putExtra(EXTRA_LOGIN_SUCCESS, ""));
                                        onBackPressed();
                                    } else if (isBind.equals("2")) {
                                        // Chained bind; on success the caller gets
                                        // EXTRA_BINDING_SUCCESS, which getResultType maps to 2.
                                        HttpUtil.post("https://api.app.example/bind.php", AppSettings.getRequestParams(), new HttpUtil.HttpCallback() {
                                            @Override
                                            public void onSuccess(int code, Object data) {
                                                String s = (String) data;
                                                if (current != null) {
                                                    hideLoading();
                                                    BindingResult bindingResult = (BindingResult) AppSettings.parseBindingResult(s);
                                                    if (bindingResult != null && bindingResult.getData() != null) {
                                                        if (bindingResult.getCode() != null && !bindingResult.getCode().equals("0")) {
                                                            try {
                                                                Toast.makeText(BindingActivity.this, "" + bindingResult.getMsg(), Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                            }
                                                        } else {
                                                            if ("true".equals(bindingResult.getData().getBinded())) {
                                                                AppSettings.setBindFlag(BindingActivity.this, "1");
                                                                AppSettings.onBindSuccess(BindingActivity.this);
                                                                setResult(REQUEST_CODE_BINDING, new Intent().putExtra(EXTRA_BINDING_SUCCESS, ""));
                                                                onBackPressed();
                                                            } else {
                                                                if (bindingResult.getData().getBinded() != null && !bindingResult.getData().getBinded().equals("true")) {
                                                                    try {
                                                                        if (bindingResult.getData().getBinded().equals("false")) {
                                                                            Toast.makeText(BindingActivity.this, bindingResult.getData().getMsg(), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } catch (Exception e) {
                                                                    }
                                                                    AppSettings.clearBindInfo();
                                                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
                                                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(IOException e) {
                                                // Failure of the chained request clears bind info
                                                // but leaves SDK authorization in place.
                                                hideLoading();
                                                AppSettings.clearBindInfo();
                                            }
                                        });
                                    } else if (isBind.equals("3")) {
                                        // Same login outcome as isBind 1 but without setting the
                                        // bind flag, which stays 0.
                                        hideLoading();
                                        setResult(REQUEST_CODE_BINDING, new Intent().putExtra(EXTRA_LOGIN_SUCCESS, ""));
                                        onBackPressed();
                                    } else if (isBind.equals("4")) {
                                        // Same request and response handling as the isBind 2
                                        // branch.
                                        HttpUtil.post("https://api.app.example/bind.php", AppSettings.getRequestParams(), new HttpUtil.HttpCallback() {
                                            @Override
                                            public void onSuccess(int code, Object data) {
                                                String s = (String) data;
                                                if (current != null) {
                                                    hideLoading();
                                                    BindingResult bindingResult = (BindingResult) AppSettings.parseBindingResult(s);
                                                    if (bindingResult != null && bindingResult.getData() != null) {
                                                        if (bindingResult.getCode() != null && !bindingResult.getCode().equals("0")) {
                                                            try {
                                                                Toast.makeText(BindingActivity.this, "" + bindingResult.getMsg(), Toast.LENGTH_SHORT).show();
                                                            } catch (Exception e) {
                                                            }
                                                        } else {
                                                            if ("true".equals(bindingResult.getData().getBinded())) {
                                                                AppSettings.setBindFlag(BindingActivity.this, "1");
                                                                AppSettings.onBindSuccess(BindingActivity.this);
                                                                setResult(REQUEST_CODE_BINDING, new Intent().putExtra(EXTRA_BINDING_SUCCESS, ""));
                                                                onBackPressed();
                                                            } else {
                                                                if (bindingResult.getData().getBinded() != null && !bindingResult.getData().getBinded().equals("true")) {
                                                                    try {
                                                                        if (bindingResult.getData().getBinded().equals("false")) {
                                                                            Toast.makeText(BindingActivity.this, bindingResult.getData().getMsg(), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    } catch (Exception e) {
                                                                    }
                                                                    AppSettings.clearBindInfo();
                                                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
                                                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(IOException e) {
                                                hideLoading();
                                                AppSettings.clearBindInfo();
                                            }
                                        });
                                    } else if (isBind.equals("5")) {
                                        hideLoading();
                                        Toast.makeText(BindingActivity.this, getString(R.string.ar), Toast.LENGTH_SHORT).show();
                                        AppSettings.clearBindInfo();
                                        UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
                                        UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
                                    } else {
                                        hideLoading();
                                        AppSettings.clearBindInfo();
                                    }
                                } else {
                                    // A null parse or missing data clears bind info but keeps SDK
                                    // authorization.
                                    AppSettings.clearBindInfo();
                                    hideLoading();
                                }
                            }
                        }

                        @Override
                        public void onFailure(IOException e) {
                            // A failed lookup clears stored bind info and also revokes both WEIXIN
                            // and QQ authorization.
                            hideLoading();
                            AppSettings.clearBindInfo();
                            UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
                            UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
                        }
                    });
                    break;
                // Modes 2 and 4 skip the lookup and post bind.php at once.
                case 2:
                case 4:
                    HttpUtil.post("https://api.app.example/bind.php", AppSettings.getRequestParams(), new HttpUtil.HttpCallback() {
                        @Override
                        public void onSuccess(int code, Object data) {
                            String s = (String) data;
                            if (current != null) {
                                hideLoading();
                                BindingResult bindingResult = (BindingResult) AppSettings.parseBindingResult(s);
                                // Only binded true counts as success here; the code field is not
                                // examined, unlike the other bind callbacks.
                                if (bindingResult != null && bindingResult.getData() != null && "true".equals(bindingResult.getData().getBinded())) {
                                    AppSettings.setBindFlag(BindingActivity.this, "1");
                                    AppSettings.onBindSuccess(BindingActivity.this);
                                    // Result code REQUEST_CODE_PAYMENT with no intent, so
                                    // getResultType would return 0 for it.
                                    setResult(REQUEST_CODE_PAYMENT);
                                    onBackPressed();
                                } else {
                                    // The try also absorbs a null result, null data or null
                                    // retcode; only retcode 3 shows a toast, but every non-success
                                    // path clears bind info and revokes both platforms.
                                    try {
                                        if (bindingResult.getData().getRetcode().equals("3")) {
                                            Toast.makeText(BindingActivity.this, getString(R.string.ar), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                    }
                                    AppSettings.clearBindInfo();
                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
                                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
                                }
                            }
                        }

                        @Override
                        public void onFailure(IOException e) {
                            // Network failure clears stored bind info but keeps authorization.
                            hideLoading();
                            AppSettings.clearBindInfo();
                        }
                    });
                    break;
                case 3:
                    break;
            }
        }

        @Override
        public void onError(ShareMedia platform, int action, Throwable t) {
            // An SDK error revokes both platforms no matter which one failed.
            UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.WEIXIN, null);
            UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, ShareMedia.QQ, null);
            hideLoading();
        }

        @Override
        public void onCancel(ShareMedia platform, int action) {
            // A user cancel only hides loading; saved identity and bind info are left unchanged.
            hideLoading();
        }
    };

    /**
     * Holds the identity of one authorization; in this class it is filled and read only inside
     * onComplete.
     */
    final class BindingInfo {
        String type;
        String uid;
        String name;
    }
}
