/*
 * Shows a horizontal strip of image adjustments and two intensity sliders, and reports slider
 * changes for the selected adjustment to an AdjustmentListener. bindListeners builds the
 * adjustment list and wires the adapter's selection callback. That callback shows either the
 * one-sided SeekBar or the two-sided StartPointSeekBar, loaded with the item's stored intensity.
 * Slider moves are written into the selected Adjustment, sent to the listener and shown in a
 * floating percentage bubble. showIntensitySeekbar positions that bubble and posts message 1 to
 * the handler, which hides it.
 */
package com.belribex.lolicam;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cameras.faceycam.R;
import com.belribex.entity.Adjustment;
import com.belribex.lolicam.widget.StartPointSeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdjustmentPanel extends BaseFragment{

    private RecyclerView recyclerView;
    AdjustmentAdapter adapter;
    List<Adjustment> adjustments;
    SeekBar intensitySeekBar;
    RelativeLayout intensityBubble;
    TextView bubbleText;
    StartPointSeekBar startPointSeekBar;
    Adjustment selectedAdjustment;
    private RelativeLayout seekBarContainer;
    /**
     * Message 1 hides the bubble; showIntensitySeekbar removes any pending one and posts a new one
     * 1500 ms ahead, so the bubble disappears 1.5 s after the last slider change.
     */
    Handler handler = new Handler(){
        @Override
        public final void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    intensityBubble.setVisibility(View.GONE);
                    break;
            }
        }
    };
    public static AdjustmentPanel newInstance(){
        AdjustmentPanel fragment = new AdjustmentPanel();
        return fragment;
    }
    @Override
    public final View onCreateView(LayoutInflater inflater,ViewGroup container){
        View view = inflater.inflate(R.layout.b_,container,false);
        bindListeners(view);
        return view;
    }
    /**
     * Assigns every view and listener the slider and list callbacks rely on, so it has to run
     * before any of them fire; onCreateView calls it right after inflating.
     */
    private void bindListeners(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.hg);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adjustments = new ArrayList<>();

        // The blur entry is added first and only when this string resource contains "blur", so the
        // list holds six or seven entries and every later index shifts by one with it.
        String str = getString(R.string.c6);
        //含有特效
        if (str != null && str.contains("blur")) {
            //模糊特效
            Adjustment blurAdjustment = new Adjustment();
            blurAdjustment.setMode(Adjustment.MODE_BLUR);
            blurAdjustment.setResId(R.string.ac);
            blurAdjustment.setSelectedDrawableId(R.drawable.d4);
            blurAdjustment.setNormalDrawableId(R.drawable.d3);
            blurAdjustment.setDoubleEndIntensity(false);
            adjustments.add(blurAdjustment);
        }
        // Brightness, sharpen and shadow are two-sided (setDoubleEndIntensity true) and get the
        // StartPointSeekBar; blur, contrast, vignette and saturation are one-sided and get the
        // plain SeekBar.
        Adjustment brightnessAdjustment = new Adjustment();
        brightnessAdjustment.setMode(Adjustment.MODE_BRIGHTNESS);
        brightnessAdjustment.setResId(R.string.aa);
        brightnessAdjustment.setSelectedDrawableId(R.drawable.d0);
        brightnessAdjustment.setNormalDrawableId(R.drawable.cz);
        brightnessAdjustment.setDoubleEndIntensity(true);
        adjustments.add(brightnessAdjustment);
        Adjustment sharpAdjustment = new Adjustment();
        sharpAdjustment.setMode(Adjustment.MODE_SHARPEN);
        sharpAdjustment.setResId(R.string.ab);
        sharpAdjustment.setSelectedDrawableId(R.drawable.d2);
        sharpAdjustment.setNormalDrawableId(R.drawable.d1);
        sharpAdjustment.setDoubleEndIntensity(true);
        adjustments.add(sharpAdjustment);
        Adjustment lightAdjustment = new Adjustment();
        lightAdjustment.setMode(Adjustment.MODE_SHADOW);
        lightAdjustment.setResId(R.string.ad);
        lightAdjustment.setSelectedDrawableId(R.drawable.d6);
        lightAdjustment.setNormalDrawableId(R.drawable.d5);
        lightAdjustment.setDoubleEndIntensity(true);
        adjustments.add(lightAdjustment);
        Adjustment diffAdjustment = new Adjustment();
        diffAdjustment.setMode(Adjustment.MODE_CONTRAST);
        diffAdjustment.setResId(R.string.ae);
        diffAdjustment.setSelectedDrawableId(R.drawable.d8);
        diffAdjustment.setNormalDrawableId(R.drawable.d7);
        diffAdjustment.setDoubleEndIntensity(false);
        adjustments.add(diffAdjustment);
        Adjustment vignetteAdjustment = new Adjustment();
        vignetteAdjustment.setMode(Adjustment.MODE_VIGNETTE);
        vignetteAdjustment.setResId(R.string.ag);
        vignetteAdjustment.setSelectedDrawableId(R.drawable.db);
        vignetteAdjustment.setNormalDrawableId(R.drawable.da);
        vignetteAdjustment.setDoubleEndIntensity(false);
        adjustments.add(vignetteAdjustment);
        Adjustment colorAdjustment = new Adjustment();
        colorAdjustment.setMode(Adjustment.MODE_SATURATION);
        colorAdjustment.setResId(R.string.af);
        colorAdjustment.setSelectedDrawableId(R.drawable.d_);
        colorAdjustment.setNormalDrawableId(R.drawable.d9);
        colorAdjustment.setDoubleEndIntensity(false);
        adjustments.add(colorAdjustment);
        //adapter
        adapter =new AdjustmentAdapter(this,getContext());
        // Both the previous row and the new one are notified so each is bound again with its new
        // selection state; -1 means nothing was selected yet, and reselecting the same row skips
        // the refresh but still reloads the slider.
        adapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener(){
            @Override
            public void onItemSelected(int pos){
                //更新选中项并刷新前后两项
                int previous = adapter.selectedIndex;
                adapter.selectedIndex = pos;
                if (previous != pos) {
                    if (previous != -1) {
                        adapter.notifyItemChanged(previous);
                    }
                    adapter.notifyItemChanged(pos);
                }
                selectedAdjustment = (Adjustment) adapter.getItem(pos);
                // Each adjustment keeps its own intensity, so switching items restores that item's
                // last value; the one-sided bar takes it truncated to int, and setting its
                // progress can itself fire the change listener below, which writes the value back
                // and shows the bubble.
                if (selectedAdjustment.isDoubleEndIntensity()){ //双边调节
                    intensitySeekBar.setVisibility(View.INVISIBLE);
                    startPointSeekBar.setProgress(selectedAdjustment.getIntensity());
                    startPointSeekBar.setVisibility(View.VISIBLE);
                }else{ //单边调节
                    startPointSeekBar.setVisibility(View.INVISIBLE);
                    intensitySeekBar.setProgress((int) selectedAdjustment.getIntensity());
                    intensitySeekBar.setVisibility(View.VISIBLE);
                }

            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setItems(adjustments,true);
        // The decoration is given a 9 dp item gap and a 6 dp edge gap, both converted to pixels
        // for the current density.
        int edgeSpace = DensityUtil.dpToPx(getContext(), 6f);
        int itemSpace = DensityUtil.dpToPx(getContext(), 9f);
        recyclerView.addItemDecoration(new SpaceItemDecoration(itemSpace, 0, itemSpace, 0, edgeSpace, edgeSpace));
        intensitySeekBar = (SeekBar) view.findViewById(R.id.j2);
        intensityBubble = (RelativeLayout) view.findViewById(R.id.i1);
        seekBarContainer = (RelativeLayout) view.findViewById(R.id.i0);
        // The slider container gets a black background with 6 dp rounded corners.
        ShapeFactory.create().solidColor("#000000").cornerRadius(getContext(), 6F).into(seekBarContainer);
        bubbleText = (TextView) view.findViewById(R.id.m_);
        startPointSeekBar = (StartPointSeekBar) view.findViewById(R.id.k1);

        // Reacts to every progress change, from the user or from setProgress alike, since fromUser
        // is not checked; the Adjustment is updated first so reselecting it later restores this
        // value.
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (selectedAdjustment != null) {
                    selectedAdjustment.setIntensity(progress);
                }
                if (listener != null && selectedAdjustment != null) {
                    listener.onAdjusted(selectedAdjustment, progress);
                }
                showIntensitySeekbar(progress,false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The two-sided bar reports a float that is stored as-is on the Adjustment but passed to
        // the listener and bubble truncated toward zero, e.g. -12.7 becomes -12.
        startPointSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.PointChangeListener() {
            @Override
            public void onValueChanged(float value) {
                if (selectedAdjustment != null) {
                    selectedAdjustment.setIntensity(value);
                }
                if (listener != null) {
                    listener.onAdjusted(selectedAdjustment, (int) value);
                }
                showIntensitySeekbar((int) value,true);
            }
        });
    }
    /**
     * Rebinds every row so labels can be shown for the new locale; adapter is null until
     * onCreateView has run.
     */
    @Override
    public final void onLocaleChanged(Locale locale){
        super.onLocaleChanged(locale);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the selected Adjustment and its intensity as an int: the SeekBar progress for
     * one-sided items, the StartPointSeekBar value truncated to int for two-sided ones.
     */
    public interface AdjustmentListener{
    void onAdjusted(Adjustment adjustment,int intensity);
    }
    /**
     * Set from outside this class; the slider callbacks skip notifying while it is null.
     */
    AdjustmentListener listener;
    /**
     * Shows the percentage bubble and places it over the value's position along the track.
     */
    private void showIntensitySeekbar(int intensity,boolean doubleEnd){
        intensityBubble.setVisibility(View.VISIBLE);
        int width = screenWidth - DensityUtil.dpToPx(getContext(),36);
        int itemSize = DensityUtil.dpToPx(getContext(),48);
        String intensityText = intensity + "%";
        bubbleText.setText(intensityText);
        // A two-sided value is mapped onto the 0 to 100 track by (100 + intensity) / 2, so -40
        // lands at 30 and 0 at 50; one-sided values are used directly.
        int value = doubleEnd? (100 + intensity) / 2 : intensity;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) intensityBubble.getLayoutParams();
        float percent = value / 100F;
        // The fraction is held within 0.08 to 0.92 so the bubble stays inside the track near
        // either end.
        if (percent < 0.08) {
            percent = 0.08F;
        }
        if (percent > 0.92F) {
            percent = 0.92F;
        }
        // The bubble's left edge sits half its 48 dp width before the point; e.g. at density 3
        // with screenWidth 1080, width is 972 and itemSize 144, so 0.3 gives 0.3 * 972 - 72 = 219
        // px.
        layoutParams.leftMargin = (int) (percent * width - itemSize / 2);
        intensityBubble.setLayoutParams(layoutParams);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1,1500);
    }
}
