/*
 * Builds a horizontal RecyclerView of nine tabs and turns taps on them into TabListener calls.
 * onCreateView fills the adapter with one Cutphotoment per tab, each with a label string and
 * selected and normal drawables. It then sets the spacing and the starting selection and attaches
 * ToolSelectListener. ToolSelectListener reaches back into the fragment's package-private
 * listener, adapter and rotationFragment fields. Tabs 0–3 fire state callbacks and tabs 4–8 fire
 * onPageSelected with a page number. Tab 1 also opens a RotationFragment, whose RotateCallbackImpl
 * sends the angle and the cancel or confirm result to the same listener.
 */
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
 * Horizontal bar of nine tabs. Selections go to ToolSelectListener and are reported through
 * TabListener.
 */
public class CutphotoTabFragment extends BaseFragment {
    /**
     * Receives every tab event. It can be null, and only a listener assigned before onCreateView
     * gets the first onHide call.
     */
    TabListener listener;
    private RecyclerView recyclerView;
    /**
     * Package-private so that ToolSelectListener can reach it. It stays null until onCreateView
     * runs, which onLocaleChanged allows for.
     */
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
     * Caches the rotation panel after tab 1 is first chosen, so later picks show this instance
     * instead of looking it up again.
     */
    RotationFragment rotationFragment;

    public CutphotoTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bi, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.hh);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(layoutManager);
        // The order of this list is the tab position that the switch in ToolSelectListener tests,
        // so reordering items changes which callback each tab fires.
        List<Cutphotoment> items = new ArrayList<>();
        Cutphotoment item = new Cutphotoment();
        item.setResId(R.string.bc);
        item.setSelectedDrawableId(R.drawable.em);
        item.setNormalDrawableId(R.drawable.el);
        items.add(item);
        item = new Cutphotoment();
        item.setResId(R.string.bd);
        item.setSelectedDrawableId(R.drawable.en);
        // Tab 1 uses the same drawable for both states, so its icon does not change when it is
        // selected.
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
        // Converts 6 dp and 9 dp to pixels. itemSpace fills the first and third spacing slots and
        // edgeSpace the last two.
        int edgeSpace = DensityUtil.dpToPx(this.getActivity(), 6.0F);
        int itemSpace = DensityUtil.dpToPx(this.getActivity(), 9.0F);
        this.recyclerView.addItemDecoration(new SpaceItemDecoration(itemSpace, 0, itemSpace, 0, edgeSpace, edgeSpace));
        this.adapter.setItems(items, true);
        // The starting tab comes from an integer resource. The select listener is only attached
        // afterwards, so this first selection never goes through ToolSelectListener.
        this.adapter.setSelectedIndex(this.getActivity().getResources().getInteger(R.integer.o));
        if (this.listener != null) {
            this.listener.onHide();
        }

        this.adapter.onItemSelectListener = new ToolSelectListener(this);
        return view;
    }

    @Override
    public void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a tapped tab position to TabListener calls, and for tab 1 to the rotation panel.
     */
    static final class ToolSelectListener implements BaseListAdapter.OnItemSelectListener {
        final CutphotoTabFragment fragment;
        ToolSelectListener(CutphotoTabFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onItemSelected(int position) {
            // Every tap moves the highlight first, including any position outside 0–8, which
            // matches no case and does nothing else.
            fragment.adapter.setSelectedIndex(position);
            // Tabs map to page numbers as follows: 4 to 1, 5 to 4, 6 to 3, 7 to 16 and 8 to 9. For
            // example, tapping the sixth tab (position 5) calls onPageSelected(4).
            switch(position) {
                case 0:
                    if (fragment.listener != null) {
                        fragment.listener.onStart();
                    }
                    break;
                case 1:
                    if (fragment.listener != null) {
                        fragment.listener.onShow();
                    }

                    // Tab 1 reuses the cached RotationFragment, or one found by class name. Otherwise
                    // a new one gets its callback and is added to container dc. A found or cached
                    // instance is shown with the animations; a found one gets its callback first.
                    if (fragment.rotationFragment == null) {
                        String name = RotationFragment.class.getName();
                        fragment.rotationFragment = (RotationFragment)fragment.findFragment(name);
                        if (fragment.rotationFragment == null) {
                            fragment.rotationFragment = RotationFragment.newInstance();
                            fragment.rotationFragment.callback = new RotateCallbackImpl(fragment);
                            fragment.addFragment(fragment.rotationFragment, R.id.dc, name);
                        } else {
                            fragment.rotationFragment.callback = new RotateCallbackImpl(fragment);
                            fragment.showFragment(fragment.rotationFragment, R.anim.s, R.anim.t);
                        }
                    } else {
                        fragment.showFragment(fragment.rotationFragment, R.anim.s, R.anim.t);
                    }
                    break;
                case 2:
                    if (fragment.listener != null) {
                        fragment.listener.onFinish();
                    }
                    break;
                case 3:
                    if (fragment.listener != null) {
                        fragment.listener.onHide();
                    }
                    break;
                case 4:
                    if (fragment.listener != null) {
                        fragment.listener.onPageSelected(1);
                    }

                   // Sets index 4 again after onPageSelected has run, so tab 4 ends up highlighted
                   // whatever that callback did to the selection. Cases 5 to 8 repeat this for
                   // their own index.
                   if(fragment.adapter!=null){
                        fragment.adapter.setSelectedIndex(4);
                   }

                    break;
                case 5:
                    if (fragment.listener != null) {
                        fragment.listener.onPageSelected(4);
                    }
                    if(fragment.adapter!=null){
                        fragment.adapter.setSelectedIndex(5);
                    }

                    break;
                case 6:
                    if (fragment.listener != null) {
                        fragment.listener.onPageSelected(3);
                    }
                    if(fragment.adapter!=null){
                        fragment.adapter.setSelectedIndex(6);
                    }


                    break;
                case 7:
                    if (fragment.listener != null) {
                        fragment.listener.onPageSelected(16);
                    }
                    if(fragment.adapter!=null){
                        fragment.adapter.setSelectedIndex(7);
                    }

                    break;
                case 8:
                    if (fragment.listener != null) {
                        fragment.listener.onPageSelected(9);
                    }

                    if(fragment.adapter!=null){
                        fragment.adapter.setSelectedIndex(8);
                    }

                    break;
            }

        }
    }

    /**
     * Sends the rotation panel's results to the tab fragment's listener, so the tab bar's host
     * sees both the angle and when the panel closes.
     */
    static final class RotateCallbackImpl implements RotationFragment.RotateCallback {
        final CutphotoTabFragment tab;
        RotateCallbackImpl(CutphotoTabFragment tab) {
            this.tab = tab;
        }

        @Override
        public final void onCancel(float angle) {
            if (tab.listener != null) {
                tab.listener.onProgress(angle);
                tab.listener.onShow();
            }
        }

        @Override
        public final void onConfirm() {
            if (tab.listener != null) {
                tab.listener.onShow();
            }
        }

        @Override
        public final void onAngleChanged(float angle) {
            tab.listener.onProgress(angle);
        }
    }
}
