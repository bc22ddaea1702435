package com.belribex.lolicam;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cameras.faceycam.R;
import com.belribex.lolicam.entity.Cutphotoment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Horizontal bar of nine tabs. Selections go to CutphotoTabFragment$1 and are reported through
 * TabListener.
 */
public class CutphotoTabFragment extends BaseFragment {
    TabListener listener;
    private RecyclerView recyclerView;
    CutphotoTabAdapter adapter;

    public interface TabListener {
        void onHide();

        void onShow();

        void onStart();

        void onFinish();

        void onPageSelected(int position);

        void onProgress(float progress);
    }

    /**
     * Created or looked up on the first selection of tab 1, then reused.
     */
    RotationFragment mainFragment;

    public CutphotoTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bi, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.hh);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(layoutManager);
        // List order defines positions 0 to 8, which the select handler switches on. Reordering
        // items changes what each tab does.
        List<Cutphotoment> items = new ArrayList<>();
        Cutphotoment item = new Cutphotoment();
        item.setResId(R.string.bc);
        item.setSelectedDrawableId(R.drawable.em);
        item.setNormalDrawableId(R.drawable.el);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.bd);
        // Same drawable for both states, so this tab looks unchanged when selected.
        item.setSelectedDrawableId(R.drawable.en);
        item.setNormalDrawableId(R.drawable.en);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.b7);
        item.setSelectedDrawableId(R.drawable.ee);
        item.setNormalDrawableId(R.drawable.ed);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.b_);
        item.setSelectedDrawableId(R.drawable.ei);
        item.setNormalDrawableId(R.drawable.eh);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.bb);
        item.setSelectedDrawableId(R.drawable.e7);
        item.setNormalDrawableId(R.drawable.e6);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.b9);
        item.setSelectedDrawableId(R.drawable.ec);
        item.setNormalDrawableId(R.drawable.eb);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.bf);
        item.setSelectedDrawableId(R.drawable.ea);
        item.setNormalDrawableId(R.drawable.e_);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.be);
        item.setSelectedDrawableId(R.drawable.e9);
        item.setNormalDrawableId(R.drawable.e8);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.ba);
        item.setSelectedDrawableId(R.drawable.ek);
        item.setNormalDrawableId(R.drawable.ej);
        items.add(item);
        this.adapter = new CutphotoTabAdapter(this.getActivity());
        this.recyclerView.setAdapter(this.adapter);
        // 6 dp and 9 dp spacings converted to pixels for the item decoration.
        int leftSpace = DensityUtil.dp2px(this.getActivity(), 6.0F);
        int topSpace = DensityUtil.dp2px(this.getActivity(), 9.0F);
        this.recyclerView.addItemDecoration(new SpaceItemDecoration(topSpace, 0, topSpace, 0, leftSpace, leftSpace));
        this.adapter.setItems(items, true);
        // The initial selection comes from an integer resource and should lie within 0 to 8.
        this.adapter.setSelectedIndex(this.getActivity().getResources().getInteger(R.integer.o));
        // onHide fires here only if the listener was assigned before the view was created.
        if (this.listener != null) {
            this.listener.onHide();
        }

        // Attached after the initial selection, so that selection is not routed through this
        // handler.
        this.adapter.onItemSelectListener = new CutphotoTabFragment$1(this);
        return view;
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        // Rebinds items so labels pick up the new locale. The adapter is null before the view
        // exists.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }
}
