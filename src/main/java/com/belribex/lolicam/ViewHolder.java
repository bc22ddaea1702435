package com.belribex.lolicam;

import android.util.SparseArray;
import android.view.View;

import com.cameras.faceycam.R;

/**
 * Looks up a child view of a list row once and keeps it in the row's tag.
 */
public final class ViewHolder {

    @SuppressWarnings("unchecked")
    public static <V extends View> V find(View convertView, int id) {
        SparseArray<View> views = (SparseArray<View>) convertView.getTag(R.id.view_holder_tag);
        if (views == null) {
            views = new SparseArray<>();
            convertView.setTag(R.id.view_holder_tag, views);
        }
        View child = views.get(id);
        if (child == null) {
            child = convertView.findViewById(id);
            views.put(id, child);
        }
        return (V) child;
    }
}
