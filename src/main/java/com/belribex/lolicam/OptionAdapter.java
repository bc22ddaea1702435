package com.belribex.lolicam;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cameras.faceycam.R;

/**
 * Single-choice rows of OptionsFragment; each item is a string resource id. Only the selected
 * row shows its check mark.
 */
public class OptionAdapter extends BaseListAdapter<Object> {

    public OptionAdapter(Context context) {
        super(context);
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(0, R.layout.camera_option_item)};
    }

    @Override
    public void bindItem(int position, View convertView, int viewType, Object item) {
        TextView name = ViewHolder.find(convertView, R.id.option_name);
        name.setText(context.getString((Integer) item));
        ViewHolder.find(convertView, R.id.option_check).setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSelected(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
