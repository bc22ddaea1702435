/*
 * Shows a card for a template: its preview image, the creator's nickname, a use button and a round
 * close button. Backgrounds are drawn with ShapeFactory, the image is loaded through Fresco at a
 * size derived from the template's scale, and each clickable view routes to onClick. The use
 * button dismisses, the close button cancels without the dismiss listener, and the nickname opens
 * the creator's page in WebActivity.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.lolicam.entity.TemplateInfo;

public final class UserCardDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private TemplateInfo.Template template;

    public UserCardDialog(Context context, TemplateInfo.Template template) {
        super(context, R.style.dm);
        this.context = context;
        this.template = template;
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b9);

        ShapeFactory.create().solidColor(getContext().getResources().getColor(R.color.cg))
                .cornerRadius(getContext(), dimenToFloat(getContext(), R.dimen.co))
                .into(findViewById(R.id.gw));
        ShapeFactory.Builder closeShape = ShapeFactory.create();
        // Setting the builder's shape field to OVAL before the fill is applied makes the close
        // button's background round.
        closeShape.shape = GradientDrawable.OVAL;
        closeShape.solidColor(getContext().getResources().getColor(R.color.ch))
                .into(findViewById(R.id.bd));
        ShapeFactory.create().gradient(GradientDrawable.Orientation.TL_BR,
                context.getResources().getColor(R.color.bi),
                context.getResources().getColor(R.color.bh))
                .stroke(getContext(), dimenToFloat(getContext(), R.dimen.cq),
                        getContext().getResources().getColor(R.color.dp))
                .cornerRadius(getContext(), dimenToFloat(getContext(), R.dimen.cp))
                .into(findViewById(R.id.az));

        SimpleDraweeView simpleDraweeView = findViewById(R.id.h3);
        // The decode request is size pixels high and size times the template scale wide, e.g. size
        // 370 and scale 0.75 give (int) 277.5 = 277 by 370.
        int size = DensityUtil.dpToPx(getContext(), 185);
        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(template.getImage()));
        requestBuilder.setResizeOptions(new ResizeOptions((int) (size * template.getScale()), size));
        ImageRequest imageRequest = requestBuilder.build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(simpleDraweeView.getController());
        // If this request fails, the last image shown stays visible.
        controllerBuilder.setRetainImageOnFailure(true);
        simpleDraweeView.setController(controllerBuilder.build());

        TextView nick = findViewById(R.id.g6);
        nick.setText(template.getUNickname() + " >");
        nick.setOnClickListener(this);

        Button useButton = findViewById(R.id.az);
        useButton.setPadding(0, 0, 0, 0);
        useButton.setOnClickListener(this);

        findViewById(R.id.bd).setOnClickListener(this);
    }

    private static float dimenToFloat(Context context, int res) {
        TypedValue outValue = new TypedValue();
        context.getResources().getValue(res, outValue, true);
        return outValue.getFloat();
    }

    @Override public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.az:
                dismiss();
                break;
            case R.id.bd:
                // Removing the dismiss listener first means cancel runs only the cancel listener,
                // which separates closing from pressing use, where the dismiss listener stays in
                // place.
                setOnDismissListener(null);
                cancel();
                break;
            case R.id.g6:
                // The context passed to the constructor must be an Activity, or this cast throws;
                // the dialog stays open while the page starts.
                WebActivity.start((Activity) context, template.getUserIndexPage());
                break;
        }
    }
}
