/*
 * A list adapter shows one row per Adjustment entry, each with a localized name, an icon and a
 * framed background. A single view type is declared, so every row is bound through the same branch
 * of bindItem. The public selectedIndex is read during binding to pick the selected icon and the
 * selected state. Changing it only takes effect when rows are bound again.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.entity.Adjustment;

/**
 * selectedIndex is -1 by default, which matches no position, so every row starts in the normal
 * state.
 */
public final class AdjustmentAdapter extends BaseListAdapter {
    private static final int VIEW_ADJUSTMENT = 0;

    public int selectedIndex = -1;
    private Context context;
    private AdjustmentPanel panel;

    public AdjustmentAdapter(AdjustmentPanel adjustmentPanel, Context context) {
        super(context);
        this.panel = adjustmentPanel;
        this.context = context;
    }

    @Override
    public final ItemType[] getItemTypes() {
        // The only row type pairs the constant view type with its row layout. getItemViewType must
        // return the same constant so that bindItem reaches the branch that fills the row.
        return new ItemType[]{new ItemType(VIEW_ADJUSTMENT, R.layout.bu)};
    }

    @Override
    public final int getItemViewType(int position) {
        return VIEW_ADJUSTMENT;
    }

    @Override
    public final void bindItem(int position, View convertView, int viewType, Object item) {
        Adjustment adjustment = (Adjustment) item;
        switch (viewType) {
            case VIEW_ADJUSTMENT:
                Context itemContext = convertView.getContext();
                View itemView = ViewHolder.find(convertView, R.id.a8);
                // The background is built only while the recycled view still has none. A reused
                // row keeps the drawable it already has, so this work runs once per row view.
                if (itemView.getBackground() == null) {
                    ShapeFactory.ShapeState initialState = ShapeFactory.newState();
                    ShapeFactory.Builder normalBuilder = ShapeFactory.create();
                    normalBuilder.cornerRadius = 0;
                    // The normal state is a top-to-bottom gradient between two colours with a
                    // stroke and rounded corners. The selected state below is a solid colour with
                    // its own stroke width and colour. setSelected in the lines that follow
                    // switches between them.
                    ShapeFactory.ShapeState
                            state = initialState.normal(normalBuilder.gradient(GradientDrawable.Orientation.TOP_BOTTOM, context.getResources().getColor(R.color.bg), context.getResources().getColor(R.color.b6)).stroke(itemContext, getDimenFloat(context, R.dimen.bb), context.getResources().getColor(R.color.a7)).cornerRadius(context, (float) context.getResources().getInteger(R.integer.d)).build());
                    ShapeFactory.Builder selectedBuilder = ShapeFactory.create();
                    selectedBuilder.cornerRadius = 0;
                    state.selectedDrawable = selectedBuilder.solidColor(context, R.color.a4).stroke(itemContext, getDimenFloat(context, R.dimen.ba), context.getResources().getColor(R.color.a5)).cornerRadius(context, (float) context.getResources().getInteger(R.integer.d)).build();
                    state.applyTo(itemView);
                }

                TextView nameView = (TextView) ViewHolder.find(convertView, R.id.a_);
                nameView.setText(context.getResources().getString(adjustment.getResId()));
                ImageView iconView = (ImageView) ViewHolder.find(convertView, R.id.a9);
                // The row at selectedIndex shows the selected icon and is marked selected. All
                // other rows are reset to the normal icon and the normal state, so a recycled view
                // never keeps a stale selection.
                if (selectedIndex == position) {
                    iconView.setImageResource(adjustment.getSelectedDrawableId());
                    itemView.setSelected(true);
                } else {
                    iconView.setImageResource(adjustment.getNormalDrawableId());
                    itemView.setSelected(false);
                }
            default:
        }
    }

    /**
     * Resolves the resource, following references, and returns TypedValue.getFloat, which reads
     * the stored value as a plain float with no density scaling to pixels.
     */
    private static float getDimenFloat(Context context, int resId) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(resId, value, true);
        return value.getFloat();
    }
}
