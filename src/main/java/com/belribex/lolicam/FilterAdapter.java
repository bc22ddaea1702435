/*
 * Drives the filter strip for FilterListFragment: bindItem paints each row from the FilterInfo
 * list, and every selection, whether a tap routed through onItemSelectListener or a call to
 * select, funnels into selectPosition. The selected row lives in BaseListAdapter's
 * selectedPosition, and selectPosition also reaches into the fragment to show or hide its seekBar
 * and to call its listener. Because bindItem reads configFlag, renderer and sourceBitmap on every
 * bind, changing any of them only shows after the affected rows are rebound.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.entity.FilterInfo;
import com.cameras.faceycam.R;

/**
 * Rows of the filter strip. Row 0 is the original: picking it dismisses the filter. Picking any
 * other filter reports it to the fragment's listener and shows the strength bar. Filters that are
 * not free are locked unless configFlag (the pro state) is set; a locked one opens the payment
 * screen instead.
 */
public class FilterAdapter extends BaseListAdapter<FilterInfo> {
    /**
     * Supplies the seekBar and listener that selectPosition updates; the adapter keeps no listener
     * of its own.
     */
    private final FilterListFragment fragment;
    /**
     * Shown unchanged in every thumbnail, but only while renderer is null.
     */
    public Bitmap sourceBitmap;
    public boolean isCameraFilter;
    /**
     * When set, it takes over thumbnail drawing for each row as it is bound.
     */
    public ThumbnailRenderer renderer;
    public boolean configFlag;

    public FilterAdapter(FilterListFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
        // Computed once here from ConfigChecker and three resources; the field is public, so it
        // can be reassigned later, after which rows need rebinding to update their lock icons.
        configFlag = ConfigChecker.check(context, context.getResources().getBoolean(R.bool.h),
                context.getResources().getString(R.string.am), context.getResources().getString(R.string.ao));
        // Taps always pass notify as true, so a tap on an unlocked row always reaches the
        // fragment's listener.
        onItemSelectListener = new OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                selectPosition(position, true);
            }
        };
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(0, R.layout.camera_filter_item)};
    }

    @Override
    public void bindItem(int position, View convertView, int viewType, FilterInfo item) {
        // ViewHolder.find looks up the view inside this row.
        ImageView thumb = ViewHolder.find(convertView, R.id.filter_thumb);
        if (renderer != null) {
            renderer.request(item, thumb);
        } else {
            thumb.setImageBitmap(sourceBitmap);
        }
        TextView name = ViewHolder.find(convertView, R.id.filter_name);
        // Row 0 takes its label from a string resource instead of the item's own name.
        name.setText(position == 0 ? context.getString(R.string.c3) : item.getName());
        // The lock icon follows isLocked, so it disappears from every row once configFlag is true.
        ViewHolder.find(convertView, R.id.filter_lock).setVisibility(isLocked(item) ? View.VISIBLE : View.GONE);
        // Only the selected row gets the white frame; every other row is reset to transparent,
        // since row views are reused.
        ViewHolder.find(convertView, R.id.filter_frame).setBackgroundColor(position == selectedPosition ? Color.WHITE : Color.TRANSPARENT);
    }

    private boolean isLocked(FilterInfo item) {
        // Free filters are never locked; a paid one is locked only while configFlag is false.
        return !item.isFree() && !configFlag;
    }

    /**
     * Selects the filter with this id; notify passes the choice on to the listener.
     */
    public void select(String filterId, boolean notify) {
        // Linear scan where the first matching id wins; an unknown id changes nothing, and a null
        // filterId throws NullPointerException from equals.
        for (int i = 0; i < getItemCount(); i++) {
            if (filterId.equals(getItem(i).getId())) {
                selectPosition(i, notify);
                return;
            }
        }
    }

    void selectPosition(int position, boolean notify) {
        FilterInfo item = getItem(position);
        // A locked pick leaves the selection, the seek bar and the listener untouched;
        // PaymentActivity is started only when the context is an Activity, otherwise nothing
        // happens.
        if (isLocked(item)) {
            if (context instanceof Activity) {
                PaymentActivity.startWithTransition((Activity) context, "从滤镜");
            }
            return;
        }
        // The old row is redrawn so it loses its highlight; -1 means no row was selected yet, so
        // there is nothing to redraw.
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous != -1) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        // The strength bar is hidden for the original, which has no strength to adjust.
        fragment.seekBar.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // select passes notify as false to update the strip without calling back, for example when
        // restoring an existing choice.
        if (notify && fragment.listener != null) {
            if (position == 0) {
                fragment.listener.onFilterDismissed();
            } else {
                fragment.listener.onFilterSelected(item);
            }
        }
    }
}
