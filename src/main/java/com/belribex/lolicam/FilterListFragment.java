/*
 * Shows a horizontal strip of filter thumbnails with an intensity seek bar, either for the camera
 * or for a chosen photo. Every seek bar change goes to listener and, once a drag has begun, to a
 * floating number bubble whose window, view and hide animation live in bubblePopup. onCreateView
 * starts a worker thread that decodes a small source bitmap, gives it to a new ThumbnailRenderer
 * on the adapter and builds the filter list, then posts back through handler to fill the adapter.
 * The renderer is started in onResume, paused in onPause and released in onDestroyView.
 */
package com.belribex.lolicam;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.entity.FilterInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterListFragment extends BaseFragment {
    private String imagePath;
    /**
     * 是否是相机滤镜主界面
     */
    boolean isCameraFilter;

    /**
     * The path and mode go into the arguments bundle so they survive re-creation of the fragment;
     * onCreateView reads getArguments() with no null check, so instances must come from this
     * factory.
     */
    public static FilterListFragment newInstance(String imagePath, boolean isCameraFilter) {
        FilterListFragment fragment = new FilterListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CutpasteActivity.photoPathKey, imagePath);
        bundle.putBoolean("is_camera_filter", isCameraFilter);
        fragment.setArguments(bundle);
        return fragment;
    }

    private RecyclerView filterList;
    public SeekBar seekBar;
    FilterAdapter adapter;
    /**
     * Holds the bubble's window manager, layout params, text view and hide animator; the seek bar
     * listener fills these lazily on the first drag and reuses them on later drags.
     */
    BubblePopup bubblePopup;

    public interface OnFilterChangeListener {
        void onFilterSelected(FilterInfo item);

        void onFilterDismissed();

        void onProgressChanged(int progress);
    }

    /**
     * May be null; the progress forwarding checks it before each call.
     */
    public OnFilterChangeListener listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bj, container, false);
        filterList = (RecyclerView) view.findViewById(R.id.hk);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        // With no item animator, item updates redraw in place without the default change
        // animation.
        filterList.setItemAnimator(null);
        seekBar = (SeekBar) view.findViewById(R.id.j2);
        bubblePopup = new BubblePopup();
        // Both arguments are read before the worker thread below captures them.
        imagePath = getArguments().getString(CutpasteActivity.photoPathKey);
        isCameraFilter = getArguments().getBoolean("is_camera_filter");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                // Forwarded first and regardless of fromUser, so progress set from code also
                // reaches the listener.
                if (listener != null) {
                    listener.onProgressChanged(progress);
                }
                BubblePopup popup = bubblePopup;
                // The bubble is only moved and relabelled after onStartTrackingTouch has added it;
                // progress changes before the first drag leave it alone.
                if (popup.bubbleView != null) {
                    popup.updatePosition(seekBar2, progress);
                    // A window only picks up changed layout params through updateViewLayout, so
                    // this follows updatePosition on every move.
                    popup.windowManager.updateViewLayout(popup.bubbleView, popup.layoutParams);
                    popup.bubbleView.setText(String.valueOf(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar2) {
                BubblePopup popup = bubblePopup;
                Context context = seekBar2.getContext();
                int progress = seekBar2.getProgress();
                // The bubble is shown in its own window above the seek bar
                if (popup.windowManager == null) {
                    // Created once and kept for all later drags.
                    popup.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    popup.layoutParams = new WindowManager.LayoutParams();
                    // NOT_FOCUSABLE keeps the bubble from taking input focus, and NOT_TOUCH_MODAL
                    // lets touches outside it reach the seek bar's window.
                    popup.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    // Top-start gravity makes x and y offsets from the top-left corner; zero
                    // windowAnimations leaves all fading to the animators below.
                    popup.layoutParams.gravity = Gravity.TOP | Gravity.START;
                    popup.layoutParams.format = PixelFormat.TRANSLUCENT;
                    popup.layoutParams.windowAnimations = 0;
                }
                // Placed after the params exist and before addView, so a newly added bubble
                // appears at its first position.
                popup.updatePosition(seekBar2, progress);
                // The text view is built and added to the window only on the first drag and then
                // stays attached; it starts at half scale and fully transparent so the show
                // animation grows it in.
                if (popup.bubbleView == null) {
                    popup.bubbleView = new TextView(context);
                    popup.bubbleView.setTextColor(Color.parseColor("#4b4e5e"));
                    popup.bubbleView.setTextSize(13.0f);
                    popup.bubbleView.setGravity(Gravity.CENTER);
                    popup.bubbleView.setScaleX(0.5f);
                    popup.bubbleView.setScaleY(0.5f);
                    popup.bubbleView.setAlpha(0.0f);
                    ShapeFactory.Builder background = ShapeFactory.create().solidColor("#f2ffffff");
                    background.cornerRadius = BubblePopup.dpToPx(context, 16.0f);
                    background.strokeWidth = DensityUtil.dpToPx(context, 0.2f);
                    background.strokeColor = Color.parseColor("#f2eaeaea");
                    background.into(popup.bubbleView);
                    popup.windowManager.addView(popup.bubbleView, popup.layoutParams);
                }
                popup.bubbleView.setText(String.valueOf(progress));
                if (popup.bubbleView != null) {
                    // A pending hide is cancelled so it cannot fight the show animation.
                    if (popup.hideAnimator != null) {
                        popup.hideAnimator.cancel();
                    }
                    // Each animation starts from the current value, so a drag that begins midway
                    // through a hide continues from where the bubble is, reaching 0.95 alpha and
                    // full scale in 100 ms.
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(popup.bubbleView, "alpha", popup.bubbleView.getAlpha(), 0.95f);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(popup.bubbleView, "scaleX", popup.bubbleView.getScaleX(), 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(popup.bubbleView, "scaleY", popup.bubbleView.getScaleY(), 1.0f);
                    AnimatorSet showSet = new AnimatorSet();
                    showSet.setDuration(100L);
                    showSet.play(alpha).with(scaleX).with(scaleY);
                    showSet.start();
                }
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar2) {
                BubblePopup popup = bubblePopup;
                if (popup.bubbleView != null) {
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(popup.bubbleView, "alpha", popup.bubbleView.getAlpha(), 0.0f);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(popup.bubbleView, "scaleX", popup.bubbleView.getScaleX(), 0.5f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(popup.bubbleView, "scaleY", popup.bubbleView.getScaleY(), 0.5f);
                    // Kept in hideAnimator so a new touch during the 400 ms delay or the 200 ms
                    // fade can cancel it; the listener is handed the popup for when the animation
                    // ends.
                    popup.hideAnimator = new AnimatorSet();
                    popup.hideAnimator.setDuration(200L);
                    popup.hideAnimator.playTogether(alpha, scaleX, scaleY);
                    popup.hideAnimator.setStartDelay(400L);
                    popup.hideAnimator.addListener(new BubbleAnimatorListener(popup));
                    popup.hideAnimator.start();
                }
            }
        });

        // Camera mode swaps in its own progress drawable; photo mode keeps the one from the
        // layout.
        if (isCameraFilter) {
            seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.aa));
        }
        // Copied into a final local for the worker thread.
        final String path = imagePath;
        adapter = new FilterAdapter(this, getActivity());
        filterList.setAdapter(adapter);
        // Converted from dp so the spacing keeps the same physical size on every screen density.
        int edgeSpace = DensityUtil.dpToPx(getActivity(), 12.5f);
        int itemSpace = DensityUtil.dpToPx(getActivity(), 2.5f);
        filterList.addItemDecoration(new SpaceItemDecoration(itemSpace, 0, itemSpace, 0, edgeSpace, edgeSpace));
        // Decoding, renderer set-up and filter loading run off the main thread; the adapter fields
        // are written here, but the list reaches the adapter only through handler.post.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                Bitmap bitmap;
                if (isCameraFilter) {
                    // In camera mode the path names an asset rather than a file; loadAssetBitmap
                    // yields null if the asset cannot be opened.
                    bitmap = loadAssetBitmap(adapter.context, path);
                } else {
                    // The options from readOptions are reused: after the sample size is set for
                    // thumbnails of about 67 dp, inJustDecodeBounds is turned off so decodeFile
                    // returns pixels. Example: with a sample size of 4, a 4000x3000 photo decodes
                    // at 1000x750.
                    BitmapFactory.Options decodeBoundsOpts = BitmapOptionsUtil.readOptions(path);
                    decodeBoundsOpts.inSampleSize = BitmapOptionsUtil.calculateInSampleSize(decodeBoundsOpts, DensityUtil.dpToPx(adapter.context, 67.0f), false);
                    decodeBoundsOpts.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(path, decodeBoundsOpts);
                }
                FilterAdapter filterAdapter = adapter;
                filterAdapter.sourceBitmap = bitmap;
                filterAdapter.isCameraFilter = isCameraFilter;
                // Any earlier renderer on the adapter is released before it is replaced, so a
                // recreated view does not leave an old one running.
                if (filterAdapter.renderer != null) {
                    filterAdapter.renderer.release();
                }
                String label = filterAdapter.context.getString(R.string.c6);
                filterAdapter.renderer = new ThumbnailRenderer(filterAdapter.context, bitmap, false, label);
                filterAdapter.renderer.start();

                // The first entry is a free item built here and named from a string resource;
                // loaded filters follow it, so each sits one position after its place in the
                // loaded list.
                filters = new ArrayList<>();
                FilterInfo original = new FilterInfo();
                original.setName(filterAdapter.context.getString(R.string.c3));
                original.setFree(true);
                filters.add(original);
                List<FilterInfo> filterInfoList = FilterLoader.loadFilters(filterAdapter.context, "filters", "filters.wf");
                filters.addAll(filterInfoList);
                // Runs on the handler's thread; filters is fully built before the post, and the
                // post orders that write before this read.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // The view went while the worker ran: onDestroyView has passed, so the
                        // renderer made after it is released here.
                        if (getView() == null) {
                            filterAdapter.renderer.release();
                            return;
                        }
                        adapter.setItems(filters, true);
                        // After 200 ms, selects the item keyed "1" unless the activity's intent
                        // has the camera tab extra; the getActivity check covers a fragment
                        // detached during the delay.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (getActivity() != null && !getActivity().getIntent().hasExtra(CutpasteActivity.cameraTabKey)) {
                                    adapter.select("1", true);
                                }
                            }
                        }, 200L);
                    }
                });
            }
        }).start();
        return view;
    }

    /**
     * Created along with the fragment, so it posts to the looper of the thread that constructs it;
     * the worker's results and the delayed selection run there.
     */
    Handler handler = new Handler();

    /**
     * Written by the worker thread and read on the handler's thread after the post.
     */
    List<FilterInfo> filters;

    /**
     * Returns null if the asset cannot be opened or decoded; the stream is closed in every case,
     * and a failure to close it is ignored.
     */
    private static Bitmap loadAssetBitmap(Context context, String filePath) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = context.getAssets().open(filePath);
            bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        } catch (IOException e) {
            return bitmap;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final void hideSeekBar() {
        seekBar.setVisibility(View.GONE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adapter != null) {
            FilterAdapter filterAdapter = adapter;
            if (filterAdapter.renderer != null) {
                filterAdapter.renderer.start();
            }
        }
    }

    @Override
    public final void onPause() {
        // Stops thumbnail rendering while the fragment is not in the foreground.
        if (adapter != null) {
            FilterAdapter filterAdapter = adapter;
            if (filterAdapter.renderer != null) {
                filterAdapter.renderer.pause();
            }
        }
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        // The release runs before super.onDestroyView.
        if (adapter != null) {
            FilterAdapter filterAdapter = adapter;
            if (filterAdapter.renderer != null) {
                filterAdapter.renderer.release();
            }
        }
        super.onDestroyView();
    }

    /**
     * Must only run after onCreateView has set adapter. Recomputes the flag through ConfigChecker
     * from three resources and redraws the list only when the flag changed.
     */
    public final void refreshTheme() {
        FilterAdapter filterAdapter = adapter;
        boolean flag = ConfigChecker.check(filterAdapter.context,
                filterAdapter.context.getResources().getBoolean(R.bool.h),
                filterAdapter.context.getResources().getString(R.string.am),
                filterAdapter.context.getResources().getString(R.string.ao));
        if (filterAdapter.configFlag != flag) {
            filterAdapter.configFlag = flag;
            filterAdapter.notifyDataSetChanged();
        }
        // A full redraw also runs on every call; any exception it throws is logged and swallowed.
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
    }

    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        // Rebinds every row so its text follows the new locale.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
