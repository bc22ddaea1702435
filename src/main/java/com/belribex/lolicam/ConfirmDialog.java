/*
 * Shows a modal confirmation message with either a lone cancel button or a positive and a cancel
 * button, chosen by whether positive text was given. Button backgrounds are built with
 * ShapeFactory from color, corner and stroke resources when the dialog is created. A click on any
 * button dismisses the dialog first and then passes the clicked view to the matching public
 * listener, if one is set.
 */
package com.belribex.lolicam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cameras.faceycam.R;

public final class ConfirmDialog extends Dialog implements View.OnClickListener {

    private String message;
    private String negativeText;
    /**
     * Optional callbacks the caller sets after construction; when null, a click only dismisses.
     */
    public View.OnClickListener negativeListener;
    private String positiveText;
    public View.OnClickListener positiveListener;
    private Context context;

    public ConfirmDialog(Context context, String msg) {
        // Both labels come from string resources here, so this constructor always gives the
        // two-button layout.
        this(context, msg, context.getString(R.string.ak), context.getString(R.string.ap));
    }

    public ConfirmDialog(Context context, String msg, String posText, String negText) {
        super(context, R.style.dm);
        this.message = msg;
        this.positiveText = posText;
        this.negativeText = negText;
        this.context = context;
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b8);

        LinearLayout llContainer = (LinearLayout) findViewById(R.id.fq);
        ShapeFactory.create()
                .solidColor(context.getResources().getColor(R.color.hp))
                .cornerRadius(context,
                        context.getResources().getInteger(R.integer.v)).into(llContainer);

        TextView tvConfirm = (TextView) findViewById(R.id.m6);
        tvConfirm.setText(message);

        // Null or empty positive text switches to single-button mode: the two-button row is hidden
        // and the separate cancel view is shown in its place.
        if (TextUtils.isEmpty(positiveText)) {
            findViewById(R.id.lp).setVisibility(View.GONE);

            TextView tvCancel = (TextView) findViewById(R.id.mc);
            tvCancel.setVisibility(View.VISIBLE);
            ShapeFactory.create()
                    .gradient(GradientDrawable.Orientation.TL_BR,
                            context.getResources().getColor(R.color.b_),
                            context.getResources().getColor(R.color.b9))
                    .cornerRadius(context,
                            context.getResources().getInteger(R.integer.q))
                    .stroke(context, dimenToFloat(context, R.dimen.cn),
                            context.getResources().getColor(R.color.cj))
                    .into(tvCancel);
            tvCancel.setText(negativeText);
            tvCancel.setOnClickListener(this);
        } else {
            TextView tvPositive = (TextView) findViewById(R.id.ls);
            ShapeFactory.create()
                    .solidColor(context.getResources().getColor(R.color.hp))
                    .cornerRadius(context,
                            context.getResources().getInteger(R.integer.q))
                    .stroke(context, dimenToFloat(context, R.dimen.cm),
                            context.getResources().getColor(R.color.ci))
                    .into(tvPositive);
            tvPositive.setText(positiveText);
            tvPositive.setOnClickListener(this);

            TextView sbCancel = (TextView) findViewById(R.id.mb);
            ShapeFactory.create()
                    .gradient(GradientDrawable.Orientation.TL_BR,
                            context.getResources().getColor(R.color.b_),
                            context.getResources().getColor(R.color.b9))
                    .cornerRadius(context,
                            context.getResources().getInteger(R.integer.q))
                    .stroke(context, dimenToFloat(context, R.dimen.cn),
                            context.getResources().getColor(R.color.cj))
                    .into(sbCancel);
            sbCancel.setText(negativeText);
            sbCancel.setOnClickListener(this);
        }
    }

    /**
     * Reads the resource's raw data as a float, so the resource must hold a plain float value; a
     * dimension resource is not converted to pixels here.
     */
    private static float dimenToFloat(Context context, int res) {
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(res, outValue, true);
        return outValue.getFloat();
    }

    @Override public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.ls:
                // The dialog is already dismissed when the listener runs.
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(view);
                }
                break;
            // The cancel views of both layouts lead to the negative listener.
            case R.id.mb:
            case R.id.mc:
                dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(view);
                }
                break;
        }
    }
}
