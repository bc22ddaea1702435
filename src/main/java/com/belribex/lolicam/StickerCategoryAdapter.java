/*
 * Keeps one highlighted position in the inherited selectedPosition field and redraws only the old
 * and the new row when it moves. bindItem derives each row's text, selected state and colour from
 * that position, so the highlight is rebuilt on every bind.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.lolicam.entity.StickerConfig;
import com.belribex.lolicam.entity.TemplateConfig;

/**
 * Category strip of the sticker store (StickerConfig.ListBean items) and tab strip of the template
 * store (TemplateConfig.ListBean items); the selected entry is highlighted.
 */
public class StickerCategoryAdapter extends BaseListAdapter {

    public StickerCategoryAdapter(Context context) {
        super(context);
    }

    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // Positions outside the list, such as -1 for no selection, are skipped; moving from 2 to 5
        // redraws rows 2 and 5 only.
        if (previous >= 0 && previous < getItemCount()) {
            notifyItemChanged(previous);
        }
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(0, R.layout.sticker_category_item)};
    }

    @Override
    public void bindItem(int position, View convertView, int viewType, Object item) {
        TextView nameView = ViewHolder.find(convertView, R.id.sticker_category_name);
        // Items must be one of the two bean types; anything else fails the TemplateConfig.ListBean
        // cast.
        if (item instanceof StickerConfig.ListBean) {
            nameView.setText(((StickerConfig.ListBean) item).getName());
        } else {
            nameView.setText(((TemplateConfig.ListBean) item).getName());
        }
        // Both the selected state and the colour are set on every bind, since a recycled row still
        // carries the previous row's values.
        nameView.setSelected(position == selectedPosition);
        nameView.setTextColor(context.getResources().getColor(position == selectedPosition
                ? R.color.sticker_category_selected : R.color.sticker_category_normal));
    }
}
