/*
 * Builds the dialog in code as a white vertical column of centred text buttons, chosen by type,
 * and routes each tap to listener by view id. Confirm and the platform buttons leave the dialog
 * open. Only cancel closes it, after calling onCancel. The ids R.id.login_qq, login_wechat,
 * login_confirm and login_cancel tie addButton to the switch in onClick, so a new button needs its
 * own id and case.
 */
package com.belribex.lolicam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cameras.faceycam.R;

/**
 * The sign-in dialog of BindingActivity. type is the activity's mode plus one: 1 binds the account
 * already signed in (confirm only), 2 signs in (confirm = WeChat, or pick QQ / WeChat), 4 unbinds
 * (confirm only), 3 and 5 pick the platform. Cancel is always offered. The buttons only tell
 * listener; the activity closes the dialog when it is done.
 */
public class LoginDialog extends Dialog implements View.OnClickListener {

    public LoginDialogListener listener;
    private final int type;

    public interface LoginDialogListener {
        void onConfirm();

        /** 1 QQ, 2 WeChat. */
        void onPlatformSelected(int platform);

        void onCancel();
    }

    public LoginDialog(Context context, int type) {
        super(context, R.style.dm);
        this.type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // Types 1 and 4 get no platform buttons; any other value, including values outside 1 to 5,
        // gets both.
        if (type != 1 && type != 4) {
            addButton(layout, R.id.login_qq, getContext().getString(R.string.cq));
            addButton(layout, R.id.login_wechat, getContext().getString(R.string.cv));
        }
        // Types 3 and 5 have no confirm button, so the user must pick a platform or cancel.
        if (type == 1 || type == 2 || type == 4) {
            addButton(layout, R.id.login_confirm, getContext().getString(android.R.string.ok));
        }
        addButton(layout, R.id.login_cancel, getContext().getString(android.R.string.cancel));
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, int id, String text) {
        TextView button = new TextView(getContext());
        button.setId(id);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        // 16 dp converted to pixels: at density 2.0, (int) (16 * 2.0) gives 32 px on each side.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(this);
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        // Until listener is set, every button does nothing, and that includes cancel, which is
        // skipped before it reaches dismiss.
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.login_qq:
                listener.onPlatformSelected(1);
                break;
            case R.id.login_wechat:
                listener.onPlatformSelected(2);
                break;
            case R.id.login_confirm:
                listener.onConfirm();
                break;
            case R.id.login_cancel:
                listener.onCancel();
                // Cancel is the one button that closes the dialog itself; the others wait for the
                // caller.
                dismiss();
                break;
            default:
                break;
        }
    }
}
