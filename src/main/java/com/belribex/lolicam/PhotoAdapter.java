/*
 * Shows photos as square thumbnails in a three-column grid, optionally led by an "add" tile. The
 * constructor measures the display and reads resource flags. setItems inserts a blank Photo at
 * index 0 when hasAddButton is set, and getItemViewType maps that index to TYPE_ADD. bindItem
 * sizes each cell and loads either a bundled drawable or the photo's file through Fresco.
 * hasAddButton must already hold its final value when setItems runs, because the placeholder is
 * only inserted there.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cameras.faceycam.R;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.commons.entity.Photo;

import java.util.List;

public final class PhotoAdapter extends BaseListAdapter {
    private Context context;
    private int     screenWidth;
    private int     screenHeight;
    private int     itemSize;
    private int     padding;

    /**
     * Set from a resource flag in the constructor. When true, position 0 holds a placeholder, so
     * each real photo sits one index later than in the list passed to setItems.
     */
    public boolean hasAddButton;

    private static final int TYPE_ADD    = 0;
    private static final int TYPE_NORMAL = 1;

    @Override
    public void setItems(final List items, boolean smoothScroll) {
        super.setItems(items, smoothScroll);
        // The blank Photo is added after the base class stores the list, and notifyDataSetChanged
        // runs again so the extra row is shown.
        if (hasAddButton) {
            Photo photo = new Photo();
            this.items.add(0, photo);
            notifyDataSetChanged();
        }
    }

    public PhotoAdapter(Context context) {
        super(context);
        this.context = context;
        final WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();

        padding = DensityUtil.dpToPx(this.context, context.getResources().getInteger(R.integer.ap));
        // Cell width is a third of the screen width less padding on both outer sides; 1080 px with
        // 30 px padding gives (1080 - 60) / 3 = 340 px.
        itemSize = (wm.getDefaultDisplay().getWidth() - padding * 2) / 3;

        hasAddButton = context.getResources().getBoolean(R.bool.k);
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{
            new ItemType(TYPE_ADD, R.layout.br),
            new ItemType(TYPE_NORMAL, R.layout.br),
        };
    }

    @Override
    public int getItemViewType(int position) {
        if (hasAddButton && position == 0) {
            return TYPE_ADD;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public void bindItem(int position, View view, int itemType, Object item) {
        final Photo photo = (Photo) item;

        switch (itemType) {
            case TYPE_ADD:
            case TYPE_NORMAL: {
                final SimpleDraweeView photoView = ViewHolder.find(view, R.id.jj);

                final ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
                // The image is a square inset by padding on each side of the cell, e.g. 340 - 60 =
                // 280 px.
                layoutParams.width = layoutParams.height = itemSize - padding * 2;
                photoView.setLayoutParams(layoutParams);

                // Decoding is capped at a 100 dp square whatever the view size, which keeps memory
                // per thumbnail bounded.
                final int smallSize = DensityUtil.dpToPx(context, 100.0F);
                ImageRequest imageRequest = null;
                if (itemType == TYPE_ADD) {
                    final ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.f7));
                    imageRequestBuilder.setResizeOptions(new ResizeOptions(smallSize, smallSize));
                    imageRequest = imageRequestBuilder.build();
                } else {
                    String path = photo.getPath();
                    final ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + path));
                    imageRequestBuilder.setResizeOptions(new ResizeOptions(smallSize, smallSize));
                    imageRequest = imageRequestBuilder.build();
                }

                // Passing the view's current controller as the old one lets Fresco reuse it when a
                // recycled view is rebound.
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                              .setImageRequest(imageRequest)
                              .setOldController(photoView.getController());
                controllerBuilder.setAutoPlayAnimations(true);

                photoView.setController(controllerBuilder.build());
            }
            break;
        }
    }


}
