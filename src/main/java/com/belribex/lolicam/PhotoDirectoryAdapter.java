/*
 * A list adapter binds photo-folder rows. Each row gets a fixed-size cover thumbnail loaded
 * through Fresco from the folder's cover file, and the folder name as text. There is a single view
 * type, so every row goes through the one branch in bindItem. The screen size is read once when
 * the adapter is constructed.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.commons.entity.PhotoDirectory;

public final class PhotoDirectoryAdapter extends BaseListAdapter {
    private static final int VIEW_PHOTO_DIR = 0;

    private Context context;
    private int screenWidth;
    private int screenHeight;

    public PhotoDirectoryAdapter(Context context) {
        super(context);
        this.context = context;

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = wm.getDefaultDisplay().getWidth();
        this.screenHeight = wm.getDefaultDisplay().getHeight();
    }

    @Override
    public final ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(VIEW_PHOTO_DIR, R.layout.bq)};
    }

    @Override
    public final int getItemViewType(int position) {
        return VIEW_PHOTO_DIR;
    }

    @Override
    public final void bindItem(int position, View convertView, int viewType, Object item) {
        PhotoDirectory photoDirectory = (PhotoDirectory) item;
        switch (viewType) {
            case VIEW_PHOTO_DIR:
                // The thumbnail view is forced to 50 dp square on every bind. The same size is
                // passed as resize options, so the decoded bitmap matches the displayed size and
                // is not decoded at full resolution.
                SimpleDraweeView photoThumbView = ViewHolder.find(convertView, R.id.jj);
                ViewGroup.LayoutParams layoutParams = photoThumbView.getLayoutParams();
                layoutParams.width = DensityUtil.dpToPx(context, 50.0F);
                layoutParams.height = DensityUtil.dpToPx(context, 50.0F);

                photoThumbView.setLayoutParams(layoutParams);
                // The cover path is turned into a URI with the file scheme, so it must be an
                // absolute local path.
                ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + photoDirectory.getCoverPath()));
                requestBuilder.setResizeOptions(new ResizeOptions(DensityUtil.dpToPx(context, 50.0F), DensityUtil.dpToPx(context, 50.0F)));
                ImageRequest request = requestBuilder.build();
                // Passing the view's current controller lets Fresco reuse it when a recycled row
                // is bound to a new image.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(photoThumbView.getController());
                controllerBuilder.setAutoPlayAnimations(true);
                photoThumbView.setController(controllerBuilder.build());
                TextView nameView = ViewHolder.find(convertView, R.id.m7);
                // Concatenating with an empty string turns a null name into the text "null" rather
                // than passing null to setText.
                nameView.setText("" + photoDirectory.getName());
            default:
        }
    }
}
