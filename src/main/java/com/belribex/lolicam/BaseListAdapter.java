package com.belribex.lolicam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items. Subclasses name their view types and layouts in
 * getItemTypes and fill each row in bindItem; a tap on a row reports its position to
 * onItemSelectListener.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Receives the position of the tapped row. */
    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    /** A view type and the layout inflated for it. */
    public static class ItemType {
        public final int viewType;
        public final int layoutResId;

        public ItemType(int viewType, int layoutResId) {
            this.viewType = viewType;
            this.layoutResId = layoutResId;
        }
    }

    protected Context context;
    public List<T> items = new ArrayList<>();
    public OnItemSelectListener onItemSelectListener;
    public int selectedPosition = -1;
    private ItemType[] itemTypes;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public abstract ItemType[] getItemTypes();

    public abstract void bindItem(int position, View convertView, int viewType, T item);

    /**
     * Replaces the items when removeAll is true, else appends them.
     */
    public void setItems(List<T> list, boolean removeAll) {
        if (removeAll) {
            items.clear();
        }
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (itemTypes == null) {
            itemTypes = getItemTypes();
        }
        int layoutResId = itemTypes[0].layoutResId;
        for (ItemType type : itemTypes) {
            if (type.viewType == viewType) {
                layoutResId = type.layoutResId;
                break;
            }
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (onItemSelectListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    onItemSelectListener.onItemSelected(adapterPosition);
                }
            }
        });
        bindItem(position, holder.itemView, holder.getItemViewType(), items.get(position));
    }
}
