/*
 * Shows a vertical list of language choices with a close button that removes the fragment. The row
 * selected on open comes from SettingsStore, and choosing a row marks it and then either resets
 * the stored language or saves the matching one. The static current points at this fragment while
 * its view exists. onLocaleChanged reloads the title and the rows, then passes the activity to
 * SettingsStore.apply.
 */
package com.belribex.lolicam;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cameras.faceycam.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OptionsFragment extends BaseFragment {
    OptionAdapter optionAdapter;
    private TextView titleView;
    private ImageView closeButton;
    private RecyclerView optionList;
    /**
     * Static, so it refers to at most one instance; it is set in onCreateView and cleared in
     * onDestroyView.
     */
    public static OptionsFragment current = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        current = this;
        View view = inflater.inflate(R.layout.bk, container, false);
        titleView = (TextView) view.findViewById(R.id.md);
        closeButton = (ImageView) view.findViewById(R.id.dq);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                FragmentActivity activity = getActivity();
                // Covers a click that arrives after the fragment has left its activity.
                if (activity == null) {
                    return;
                }
                // Removes this fragment with custom enter and exit animations.
                activity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.a4,
                        R.anim.a7).remove(OptionsFragment.this).commit();
                // Runs the removal at once; an IllegalStateException, such as one thrown while
                // transactions are already executing, is ignored so the click cannot crash.
                try {
                    activity.getSupportFragmentManager().executePendingTransactions();
                } catch (IllegalStateException e) {
                }
            }
        });
        optionList = (RecyclerView) view.findViewById(R.id.hy);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        optionList.setLayoutManager(layoutManager);
        optionAdapter = new OptionAdapter(getActivity());
        optionList.setAdapter(optionAdapter);
        // Row order must match the index mapping below: 0 is the default, and index i selects
        // the i-th language of SettingsStore (LANGUAGE_ZH_CN, LANGUAGE_ZH_TW, LANGUAGE_EN).
        List<Object> options = new ArrayList<>();
        options.add(R.string.ep);
        options.add(R.string.el);
        options.add(R.string.eq);
        options.add(R.string.em);
        optionAdapter.setItems(options, true);
        // The default check comes first, so it wins over any stored value; otherwise each stored
        // language is compared in turn, and a value matching none of them leaves no row selected.
        if (SettingsStore.isDefault(getActivity())) {
            optionAdapter.setSelected(0);
        } else if (SettingsStore.load(getActivity()).equals(SettingsStore.LANGUAGE_ZH_CN)) {
            optionAdapter.setSelected(1);
        } else if (SettingsStore.load(getActivity()).equals(SettingsStore.LANGUAGE_ZH_TW)) {
            optionAdapter.setSelected(2);
        } else if (SettingsStore.load(getActivity()).equals(SettingsStore.LANGUAGE_EN)) {
            optionAdapter.setSelected(3);
        } else if (SettingsStore.load(getActivity()).equals(SettingsStore.LANGUAGE_JA)) {
            optionAdapter.setSelected(4);
        } else if (SettingsStore.load(getActivity()).equals(SettingsStore.LANGUAGE_KO)) {
            optionAdapter.setSelected(5);
        }
        // The row is marked before the setting is written, so the list shows the choice at once;
        // index 0 resets, indexes 1 to 5 save one language each, and any other index only changes
        // the mark.
        optionAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
            @Override
            public final void onItemSelected(int index) {
                optionAdapter.setSelected(index);
                switch (index) {
                    case 0:
                        SettingsStore.reset(OptionsFragment.this);
                        return;
                    case 1:
                        SettingsStore.save(OptionsFragment.this, SettingsStore.LANGUAGE_ZH_CN);
                        return;
                    case 2:
                        SettingsStore.save(OptionsFragment.this, SettingsStore.LANGUAGE_ZH_TW);
                        return;
                    case 3:
                        SettingsStore.save(OptionsFragment.this, SettingsStore.LANGUAGE_EN);
                        return;
                    case 4:
                        SettingsStore.save(OptionsFragment.this, SettingsStore.LANGUAGE_JA);
                        return;
                    case 5:
                        SettingsStore.save(OptionsFragment.this, SettingsStore.LANGUAGE_KO);
                        return;
                }
            }
        };
        return view;
    }

    @Override
    public final void onDestroyView() {
        // current is cleared only after the superclass has torn down the view.
        super.onDestroyView();
        current = null;
    }

    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        titleView.setText(getActivity().getResources().getString(R.string.ez));
        if (optionAdapter != null) {
            optionAdapter.notifyDataSetChanged();
        }
        SettingsStore.apply(getActivity());
    }
}
