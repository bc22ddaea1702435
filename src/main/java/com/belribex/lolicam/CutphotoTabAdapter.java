/*
 * The crop and rotate tool strip is filled through a single view type. bindItem reads each
 * Cutphotoment's name and icons. setSelectedIndex stores the chosen row and redraws every row, so
 * exactly one row, or none while the index is -1, shows the selected icon and the selected state.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.lolicam.entity.Cutphotoment;

/**
 * Adapter for the nine crop and rotate tools. It shares the adjustment row layout; the row at
 * selectedIndex shows its selected icon.
 */
public final class CutphotoTabAdapter extends BaseListAdapter {
    private static final int VIEW_TOOL = 0;

    /**
     * A value of -1 matches no position, so no row is highlighted until setSelectedIndex is
     * called.
     */
    public int selectedIndex = -1;

    public CutphotoTabAdapter(Context context) {
        super(context);
    }

    @Override
    public final ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(VIEW_TOOL, R.layout.bu)};
    }

    @Override
    public final int getItemViewType(int position) {
        return VIEW_TOOL;
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public final void bindItem(int position, View convertView, int viewType, Object item) {
        Cutphotoment tool = (Cutphotoment) item;
        View itemView = ViewHolder.find(convertView, R.id.a8);
        TextView nameView = (TextView) ViewHolder.find(convertView, R.id.a_);
        nameView.setText(convertView.getContext().getResources().getString(tool.getResId()));
        ImageView iconView = (ImageView) ViewHolder.find(convertView, R.id.a9);
        // Both branches set the icon and the selected flag, because recycled views keep whatever
        // was bound to them before.
        if (selectedIndex == position) {
            iconView.setImageResource(tool.getSelectedDrawableId());
            itemView.setSelected(true);
        } else {
            iconView.setImageResource(tool.getNormalDrawableId());
            itemView.setSelected(false);
        }
    }
}
