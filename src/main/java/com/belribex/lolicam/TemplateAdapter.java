/*
 * Chooses a row layout per item by its runtime type and fills it in bindItem:
 * TemplateInfo.Template items get the store row with a preview, every other item gets the strip
 * row. Strip rows show an add entry for null, otherwise the image at the path or BelribexMuban
 * photo path, with marks for selection, new templates and locked server templates.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.lolicam.entity.BelribexMuban;
import com.belribex.lolicam.entity.TemplateInfo;

/**
 * Templates in two places. In the editor's template strip the items are null (the "more" entry
 * that opens the template store), the photo path (the photo without template) and BelribexMuban
 * templates, with the selected one framed and server templates locked for users who are not pro.
 * In the template store the items are TemplateInfo.Template previews in their own proportions.
 */
public class TemplateAdapter extends BaseListAdapter {
    private static final int TYPE_STRIP = 0;
    private static final int TYPE_STORE = 1;

    /**
     * Public and read at every bind, so after changing it, existing rows keep their lock marks
     * until they are rebound, e.g. through refreshItem.
     */
    public boolean isPro;

    public TemplateAdapter(Context context) {
        super(context);
        isPro = ConfigChecker.check(context, context.getResources().getBoolean(R.bool.h),
                context.getResources().getString(R.string.am), context.getResources().getString(R.string.ao));
    }

    /**
     * Redraws the entry at position; -1 is ignored.
     */
    public void refreshItem(int position) {
        // Any position outside 0 to getItemCount() - 1 is skipped, not just -1.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // instanceof is false for null, so the add entry also takes the strip layout.
        return getItem(position) instanceof TemplateInfo.Template ? TYPE_STORE : TYPE_STRIP;
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(TYPE_STRIP, R.layout.sticker_strip_item),
                new ItemType(TYPE_STORE, R.layout.template_store_item)};
    }

    @Override
    public void bindItem(int position, View convertView, int viewType, Object item) {
        if (viewType == TYPE_STORE) {
            TemplateInfo.Template template = (TemplateInfo.Template) item;
            SimpleDraweeView preview = ViewHolder.find(convertView, R.id.template_store_image);
            // A scale of 0 or less leaves the view's aspect ratio unchanged, which on a reused row
            // is the one the previous template set.
            if (template.getScale() > 0) {
                preview.setAspectRatio(template.getScale());
            }
            preview.setController(Fresco.newDraweeControllerBuilder()
                    .setUri(StickerUtils.toUri(template.getImage()))
                    .build());
            return;
        }
        SimpleDraweeView imageView = ViewHolder.find(convertView, R.id.sticker_item_image);
        TextView addView = ViewHolder.find(convertView, R.id.sticker_item_add);
        View newMark = ViewHolder.find(convertView, R.id.sticker_item_new);
        View lockMark = ViewHolder.find(convertView, R.id.sticker_item_lock);
        View selectedMark = ViewHolder.find(convertView, R.id.sticker_item_selected);
        // Set before the null branch, so the add entry can show as selected too.
        selectedMark.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        if (item == null) {
            // Clearing the controller keeps a reused row from showing the previous image.
            imageView.setController(null);
            addView.setVisibility(View.VISIBLE);
            newMark.setVisibility(UserInfoPrefs.templatNewShow == 1L ? View.VISIBLE : View.GONE);
            lockMark.setVisibility(View.GONE);
            return;
        }
        addView.setVisibility(View.GONE);
        newMark.setVisibility(View.GONE);
        // Any item that is not a BelribexMuban is treated as a path String.
        String path = item instanceof BelribexMuban ? ((BelribexMuban) item).getPhotoPath() : (String) item;
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(StickerUtils.toUri(path))
                .build());
        // The lock appears only for non-pro users and paths starting with http, which includes
        // https; local paths and a null path stay unlocked.
        lockMark.setVisibility(!isPro && path != null && path.startsWith("http") ? View.VISIBLE : View.GONE);
    }
}
