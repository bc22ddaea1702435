/*
 * Store-link click handler that refreshes the fragment's pro status, reports the click with one of
 * two user-type labels chosen by isPro, then opens the stored URL in WebActivity.
 */
package com.belribex.lolicam;

import android.view.View;

final class StoreClickListener implements View.OnClickListener {

    private final HomeFragment fragment;
    private final String url;

    StoreClickListener(HomeFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        fragment.checkProStatus();
        String userType = fragment.isPro ? "Pro用户" : "普通用户";
        SafeStatsSender.reportQuietly(fragment.getActivity(), "main_store_click", userType);
        WebActivity.start(fragment.getActivity(), this.url);
    }

}
