/*
 * Feedback text is collected and posted to the server. initViews builds the layout in code and
 * initData attaches the send handler. The button ignores text that is blank after trimming. It
 * disables itself while one post is pending: success shows a toast and closes the screen, and
 * failure enables the button again and shows an error toast.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Feedback screen: a text box whose content is sent to the server.
 */
public class FeedbackActivity extends BaseActivity {
    private EditText contentText;
    private Button sendButton;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class));
        // The custom enter and exit animations replace the default transition; this call must come
        // right after startActivity.
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    @Override
    protected final void initViews() {
        // 16 dp is converted once and used for all four sides of the root layout.
        int padding = DensityUtil.dpToPx(this, 16.0f);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.ew);
        title.setTextSize(18);
        root.addView(title);
        contentText = new EditText(this);
        contentText.setHint(R.string.home_feedback_hint);
        contentText.setMinLines(5);
        root.addView(contentText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        sendButton = new Button(this);
        sendButton.setText(R.string.home_feedback_send);
        root.addView(sendButton);
        setContentView(root);
    }

    @Override
    protected final void initData() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means text made only of spaces or line breaks is never posted.
                String content = contentText.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                // Disabling stops repeat taps from sending the same text twice. Only onFailure
                // enables the button again, because success finishes the screen.
                sendButton.setEnabled(false);
                send(content);
            }
        });
    }

    /**
     * Posts the text with the same signed parameters as the update check.
     */
    private void send(String content) {
        // The same timestamp is sent as the ts parameter and passed to signParams.
        String ts = TimeUtil.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("ts", ts);
        params.put("appId", ApiConfig.appId);
        params.put("content", content);
        // signParams runs before addCommonParams, so it sees only ts, appId and content.
        ApiConfig.signParams(params, ts);
        ApiConfig.addCommonParams(params);
        ApiConfig.post(ApiConfig.baseUrl + "lolicam/feedback.php", params, new HttpCallback() {
            @Override
            public void onSuccess(Object data) {
                Toast.makeText(FeedbackActivity.this, R.string.home_feedback_sent, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                // Enabling the button again lets the user retry without retyping, since the text
                // box keeps its content.
                sendButton.setEnabled(true);
                Toast.makeText(FeedbackActivity.this, R.string.d2, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
