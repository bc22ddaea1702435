package com.belribex.lolicam;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.lolicam.entity.BelribexPhoto;
import com.belribex.lolicam.entity.BelribexSticker;

/**
 * Adapter of the editor's sticker strip. A null item is the "add" entry that opens the sticker
 * store (with a mark while new stickers are announced); the others are local stickers and server
 * stickers, the latter marked as locked for users who are not pro.
 */
public class StickerStripAdapter extends BaseListAdapter {

    /** Receives taps on the strip. */
    public interface Callback {
        void onItemClicked(int position);

        void onAddClicked();
    }

    public Callback listener;
    boolean isPro;

    public StickerStripAdapter(Context context) {
        super(context);
        onItemSelectListener = new OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                if (listener == null) {
                    return;
                }
                if (getItem(position) == null) {
                    listener.onAddClicked();
                } else {
                    listener.onItemClicked(position);
                }
            }
        };
        refreshLockState();
    }

    /**
     * Re-reads the pro state and redraws the locks when it changed.
     */
    public void refreshLockState() {
        boolean pro = ConfigChecker.check(context, context.getResources().getBoolean(R.bool.h),
                context.getResources().getString(R.string.am), context.getResources().getString(R.string.ao));
        if (pro != isPro) {
            isPro = pro;
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws the entry at position.
     */
    public void select(int position) {
        notifyItemChanged(position);
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(0, R.layout.sticker_strip_item)};
    }

    @Override
    public void bindItem(int position, View convertView, int viewType, Object item) {
        SimpleDraweeView imageView = ViewHolder.find(convertView, R.id.sticker_item_image);
        TextView addView = ViewHolder.find(convertView, R.id.sticker_item_add);
        View newMark = ViewHolder.find(convertView, R.id.sticker_item_new);
        View lockMark = ViewHolder.find(convertView, R.id.sticker_item_lock);
        ViewHolder.find(convertView, R.id.sticker_item_selected).setVisibility(View.GONE);
        if (item == null) {
            imageView.setController(null);
            addView.setVisibility(View.VISIBLE);
            newMark.setVisibility(UserInfoPrefs.stickerNewShow == 1L ? View.VISIBLE : View.GONE);
            lockMark.setVisibility(View.GONE);
            return;
        }
        addView.setVisibility(View.GONE);
        newMark.setVisibility(View.GONE);
        BelribexPhoto photo = (BelribexPhoto) item;
        String path = photo instanceof BelribexSticker ? ((BelribexSticker) photo).getThumb() : photo.getPhotoPath();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(StickerUtils.toUri(path))
                .setAutoPlayAnimations(true)
                .build());
        lockMark.setVisibility(!isPro && photo.getPhotoPath().startsWith("http") ? View.VISIBLE : View.GONE);
    }
}
