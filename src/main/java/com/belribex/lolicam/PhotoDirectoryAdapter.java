package com.belribex.lolicam;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.commons.entity.PhotoDirectory;

/**
 * Adapter for photo folders, where each row shows the folder cover and its name.
 */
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
    public final ItemType[] getViewTypes() {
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
                SimpleDraweeView photoThumbView = (SimpleDraweeView) ViewHolder.findView(convertView, R.id.jj);
                ViewGroup.LayoutParams layoutParams = photoThumbView.getLayoutParams();
                // The thumbnail is a fixed 50dp square, e.g. 150px at density 3.0. The same 50dp
                // size is passed into the request below.
                layoutParams.width = DensityUtil.dpToPx(context, 50.0F);
                layoutParams.height = DensityUtil.dpToPx(context, 50.0F);

                photoThumbView.setLayoutParams(layoutParams);
                add requestBuilder = add.ʻ(Uri.parse("file://" + photoDirectory.getCoverPath()));
                requestBuilder.ʽ = new yr(DensityUtil.dpToPx(context, 50.0F), DensityUtil.dpToPx(context, 50.0F));
                adc request = requestBuilder.ʻ();
                ub controllerBuilder = (tu) ((tu) ts.ʻ().ʻ(request)).ʻ(photoThumbView.getController());
                controllerBuilder.ʾ = true;
                photoThumbView.setController(((tu) controllerBuilder).ʼ());
                TextView nameView = (TextView) ViewHolder.findView(convertView, R.id.m7);
                // Concatenating with "" makes a null name display as "null" instead of passing
                // null to setText.
                nameView.setText("" + photoDirectory.getName());
            default:
        }
    }
}
