/*
 * Shows a modal loading dialog. onCreate inflates its layout, styles the panel with ShapeFactory,
 * sets a four-frame animation drawable on the image, and shows the custom message when one was
 * given.
 */
package com.belribex.lolicam;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.faceycam.R;

public final class LoadingDialog extends Dialog {
    private ImageView loadingImage;
    /**
     * Kept so onCreate can build the shape and the animation frames after construction.
     */
    private Context context;
    private String message;

    public LoadingDialog(Context context) {
        super(context, R.style.dm);
        this.context = context;
    }

    public LoadingDialog(Context context, String message) {
        super(context, R.style.dm);
        this.context = context;
        this.message = message;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c1);

        ShapeFactory.create().solidColor("#ffffff").cornerRadius(context, 5.0f).into(findViewById(R.id.fx));

        loadingImage = findViewById(R.id.fw);

        int[] drawableResourceIds = new int[]{R.drawable.ft, R.drawable.fu, R.drawable.fv, R.drawable.fw};
        // 166.66667 rounds to 167 ms per frame, so the four frames take 668 ms in all.
        int durationPerFrame = Math.round(166.66667f);
        int[] durations = new int[]{durationPerFrame, durationPerFrame, durationPerFrame, durationPerFrame};

        FrameAnimationData frameAnimationData = new FrameAnimationData(this.context, drawableResourceIds, durations);
        FrameAnimationDrawable frameAnimationDrawable = new FrameAnimationDrawable(frameAnimationData);
        loadingImage.setImageDrawable(frameAnimationDrawable);

        TextView messageTextView = findViewById(R.id.c0);
        // A null or empty message keeps whatever text the layout already holds.
        if (!TextUtils.isEmpty(this.message)) {
            messageTextView.setText(this.message);
        }
    }
}
