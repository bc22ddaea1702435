/*
 * Lists brush thumbnails from bundled assets, sizing each one to a fixed height with its own
 * aspect ratio and marking locked entries when the user is not pro. The constructor reads the pro
 * state once. bindItem caches one Fresco controller per position in controllers, draws the
 * selection overlay and lock icon, and sets a click handler. Clicks recheck the pro state and send
 * locked entries to the payment screen. Other clicks report the file to the BrushPanelFragment
 * listener and move selectedPosition, redrawing the old and new rows.
 */
package com.belribex.lolicam;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.brush.entity.ScrawlFile;

public final class ScrawlAdapter extends BaseListAdapter {
    public Context context;

    /**
     * The owning panel, whose adapter and listener fields are checked before a selection is
     * reported.
     */
    BrushPanelFragment callback;
    /**
     * Cached result of ConfigChecker. It is refreshed on each click and decides both the lock icon
     * and which overlay style is drawn.
     */
    public boolean isPro;

    /**
     * Position of the selected brush; -1 means none. Only one position is selected at a time,
     * because each click refreshes the old row before moving this value.
     */
    int selectedPosition = -1;

    public ScrawlAdapter(BrushPanelFragment fragment, Context context) {
        super(context);
        this.context = context;
        this.callback = fragment;
        isPro = ConfigChecker.check(this.context,
                                        this.context.getResources().getBoolean(R.bool.h),
                                        this.context.getResources().getString(R.string.am),
                                        this.context.getResources().getString(R.string.ao));
        controllers = new SparseArray<>();
    }

    @Override
    public ItemType[] getItemTypes() {
        return new ItemType[]{new ItemType(0, R.layout.a6)};
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    /**
     * Keyed by adapter position; an entry is reused only while the row view at that position still
     * holds it.
     */
    private SparseArray<DraweeController> controllers;

    @Override
    public void bindItem(final int position, final View view, int itemType, Object item) {
        final ScrawlFile file = (ScrawlFile) item;

        switch (itemType) {
            case 0: {

                final float cornerRadius =
                    LoliCamApplication.instance.getResources().getInteger(R.integer.aj);

                final SimpleDraweeView thumb = ViewHolder.find(view, R.id.jh);
                ShapeFactory.create()
                .solidColor(context.getResources().getColor(R.color.g0))
                .cornerRadius(context, cornerRadius)
                .into(thumb);

                final ViewGroup.LayoutParams layoutParams = thumb.getLayoutParams();
                final BaseControllerListener imageLoadListener = new BaseControllerListener() {

                    @Override
                    public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                        // Height is fixed at the R.integer.ai dp size and width keeps the image's
                        // aspect ratio: a 200 x 100 image with a 120 px target height becomes 200
                        // * 120 / 100 = 240 px wide. The product is computed in int before the
                        // float division.
                        ImageInfo info = (ImageInfo) imageInfo;
                        // A null info leaves the row at its layout size.
                        if (info != null) {
                            int height = info.getHeight();
                            int width = info.getWidth();

                            layoutParams.width = (int) ((float) (width *
                                                        DensityUtil.dpToPx(context, context.getResources().getInteger(R.integer.ai))) / height);
                            layoutParams.height = DensityUtil.dpToPx(context, context.getResources().getInteger(R.integer.ai));
                            thumb.setLayoutParams(layoutParams);
                        }
                    }

                    // Failures and intermediate images are ignored, so a thumbnail that fails to
                    // load keeps its layout size.
                    @Override
                    public void onFailure(String id, Throwable throwable) {

                    }

                    @Override
                    public void onIntermediateImageSet(String id, Object imageInfo) {

                    }
                };

                // The controller and its listener are built on the first bind of a position, and
                // again when a recycled row view binds it, so the listener sizes the current view.
                if (controllers.get(position) == null || thumb.getController() != controllers.get(position)) {
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                    builder.setControllerListener(imageLoadListener);
                    DraweeController controller = builder
                                                    .setUri(Uri.parse("asset://" + "assets" + "/scrawl/" + file.getThumb()))
                                                    .build();
                    controllers.put(position, controller);
                }
                // The controller is swapped only when it differs, so a view that already shows
                // this position's image is not reset.
                if (thumb.getController() != controllers.get(position)) {
                    thumb.setController(controllers.get(position));
                }

                // 选中效果
                final ImageView selected = ViewHolder.find(view, R.id.dz);
                // The overlay gets the same LayoutParams instance as the thumbnail, so the width
                // and height the load listener writes apply to it too.
                selected.setLayoutParams(layoutParams);
                // A locked brush for a non-pro user gets only a translucent dark layer with no
                // pressed state, so it looks dimmed rather than selectable.
                if (file.isLock() && !isPro) {
                    ShapeFactory.ShapeState selectedStateBuilder = ShapeFactory.newState();
                    selectedStateBuilder.normal = ShapeFactory.create()
                                                  .solidColor("#33000000")
                                                  .cornerRadius(this.context, cornerRadius)
                                                  .build();
                    selectedStateBuilder.applyTo(selected);
                } else {
                    // An unlocked brush gets a pressed shape and a normal shape, each with its own
                    // fill and stroke colours.
                    ShapeFactory.ShapeState selectedStateBuilder = ShapeFactory.newState()
                                                      .pressed(ShapeFactory.create()
                                                              .solidColor(context.getResources().getColor(R.color.fw))
                                                              .cornerRadius(context, cornerRadius)
                                                              .stroke(context, context.getResources().getInteger(R.integer.ah),
                                                                      context.getResources().getColor(R.color.fx))
                                                              .build());
                    selectedStateBuilder.normal = ShapeFactory.create()
                                                  .solidColor(context.getResources().getColor(R.color.fy))
                                                  .cornerRadius(context, cornerRadius)
                                                  .stroke(context, context.getResources().getInteger(R.integer.ah),
                                                          context.getResources().getColor(R.color.fz))
                                                  .build();
                    selectedStateBuilder.applyTo(selected);
                }
                // Only the row at selectedPosition is marked selected; rebinding the old and new
                // rows after a click moves this mark.
                selected.setSelected(selectedPosition == position);

                final View proIcon = ViewHolder.find(view, R.id.ev);
                // INVISIBLE rather than GONE keeps the icon's space in the layout in both states.
                proIcon.setVisibility(file.isLock() && !isPro ?
                                      View.VISIBLE : View.INVISIBLE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pro state is read again on each click. If it changed, every row is
                        // refreshed so the lock icons and overlays match it.
                        boolean currentIsPro = ConfigChecker.check(context,
                                               context.getResources().getBoolean(R.bool.h),
                                               context.getResources().getString(R.string.am),
                                               context.getResources().getString(R.string.ao));
                        if (isPro != currentIsPro) {
                            isPro = currentIsPro;
                            notifyDataSetChanged();
                        }
                        if (file != null && file.isLock() && !isPro) {
                            // ProChecker.isPro only chooses which stats event and source label are
                            // sent. Both branches open the payment screen, and context must be an
                            // Activity for the cast.
                            if (ProChecker.isPro(context)) {
                                SafeStatsSender.reportQuietly(context, "pro_new_introduction", "从本地画笔");
                                PaymentActivity.startWithTransition((Activity) context, "从本地画笔");
                            } else {
                                SafeStatsSender.reportQuietly(context, "pro_introduction", "从画笔");
                                PaymentActivity.startWithTransition((Activity) context, "从画笔");
                            }
                        } else {
                            // Clicking the brush that is already selected does nothing.
                            if (selectedPosition != position) {
                                BrushPanelFragment panelFragment = callback;
                                // The file is reported only when the panel has both its adapter
                                // and its listener set; the selection still moves otherwise.
                                if (panelFragment.adapter != null && panelFragment.listener != null) {
                                    panelFragment.listener.onFileSelected(file);
                                }
                                // The previous row is refreshed before selectedPosition changes
                                // and the new row after, so both rebind with the right selected
                                // state. On the first click the old value is -1.
                                notifyItemChanged(selectedPosition);
                                selectedPosition = position;
                                notifyItemChanged(selectedPosition);
                            }
                        }
                    }
                });
            }
            break;
        }
    }
}
