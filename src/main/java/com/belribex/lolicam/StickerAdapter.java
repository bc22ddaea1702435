/*
 * Binds sticker thumbnails into square cells of a four-column grid. The constructor works out the
 * column width once from the screen width, and bindItem sizes each cell, loads the thumbnail
 * through Fresco, and shows a GIF badge for GIF sticker types.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.WindowManager;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.lolicam.entity.StickerInfo;

public final class StickerAdapter extends BaseListAdapter {
    /**
     * Width of one grid column in pixels, including padding on both sides.
     */
    private int itemWidth;
    private int padding;

    @Override
    public final void bindItem(int position, View convertView, int itemViewType, Object data) {
        StickerInfo.Sticker info = (StickerInfo.Sticker) data;
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) convertView.getLayoutParams();
        // The cell is the column width minus padding on each side, and it is kept square. For
        // example, at 1080 px width and density 3, padding is 18, itemWidth is (1080 − 36) / 4 =
        // 261, and the cell is 261 − 36 = 225 px.
        params.width = this.itemWidth - (this.padding * 2);
        params.height = params.width;
        convertView.setLayoutParams(params);
        SimpleDraweeView simpleDraweeView = ViewHolder.find(convertView, R.id.el);
        // The badge is found by tag and is optional. INVISIBLE rather than GONE keeps its space in
        // the layout.
        View ivGifMark = convertView.findViewWithTag("ivGifMarkTag");
        String fileType = info.getFileType();
        if (ivGifMark != null) {
            if (StickerUtils.isGifType(fileType)) {
                ivGifMark.setVisibility(View.VISIBLE);
            } else {
                ivGifMark.setVisibility(View.INVISIBLE);
            }
        }
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(info.getThumb());
        controllerBuilder.setAutoPlayAnimations(true);
        simpleDraweeView.setController(controllerBuilder.build());
        if (simpleDraweeView.getBackground() == null) {
            ShapeFactory.Builder builder = ShapeFactory.create();
            builder.shape = GradientDrawable.RECTANGLE;
            builder.solidColor(convertView.getContext().getResources().getColor(R.color.h2)).cornerRadius(simpleDraweeView.getContext(), simpleDraweeView.getContext().getResources().getInteger(R.integer.aw)).into(convertView);
        }
    }

    public StickerAdapter(Context context) {
        super(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.padding = DensityUtil.dpToPx(context, 6.0f);
        // Uses integer division, so up to three leftover pixels stay unassigned to any column.
        this.itemWidth = (wm.getDefaultDisplay().getWidth() - (this.padding * 2)) / 4;
    }

    @Override
    public final ItemType[] getItemTypes() {
        // Only one view type exists, so every position uses layout bz.
        return new ItemType[]{new ItemType(0, R.layout.bz)};
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }
}
