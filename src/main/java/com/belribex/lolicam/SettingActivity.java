package com.belribex.lolicam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cameras.faceycam.R;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen: one list whose first row is the settings header and whose further rows are the
 * server's ad cards.
 */
public class SettingActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static SettingActivity instance = null;
    private RecyclerView settingList;
    private SettingAdapter settingAdapter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SettingActivity.class));
        activity.overridePendingTransition(R.anim.s, R.anim.t);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        settingList = new RecyclerView(this);
        setContentView(settingList);
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * The binding screen's answer: the header shows the bound account.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refresh();
    }

    @Override
    protected final void initViews() {
        settingList.setLayoutManager(new LinearLayoutManager(this));
        settingAdapter = new SettingAdapter(this);
        settingList.setAdapter(settingAdapter);
        // Row 0 stands for the header; ad cards follow it.
        List<Object> items = new ArrayList<>();
        items.add("header");
        settingAdapter.setItems(items, true);
    }

    @Override
    protected final void initData() {
        UserInfoPrefs.loadPreferences(this);
        boolean isPro = ConfigChecker.check(this, getResources().getBoolean(R.bool.h),
                getResources().getString(R.string.am), getResources().getString(R.string.ao));
        // Ad cards only for users who are not pro, when the remote flag allows them.
        if ("true".equals(UserInfoPrefs.adSetting) && !isPro && LoliCamApplication.isEnabled()) {
            ApiConfig.request(ApiConfig.baseUrl + "lolicam/getSettingAd.php",
                    RequestParams.create(), new SettingAdCallback());
        }
    }

    /**
     * Binds the header again, e.g. after the account was unbound.
     */
    public final void refresh() {
        settingAdapter.notifyDataSetChanged();
    }

    /**
     * true opens the option list over the settings; false closes it.
     */
    public final void updateState(boolean show) {
        OptionsFragment options = (OptionsFragment) getSupportFragmentManager()
                .findFragmentByTag(OptionsFragment.class.getName());
        if (show && options == null) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.a4, R.anim.a7)
                    .add(android.R.id.content, new OptionsFragment(), OptionsFragment.class.getName())
                    .commit();
        } else if (!show && options != null) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.a4, R.anim.a7)
                    .remove(options).commit();
        }
    }

    /**
     * Appends the ad cards of a type "1" answer below the header.
     */
    final class SettingAdCallback extends HttpCallback {
        @Override
        public void onSuccess(Object data) {
            try {
                ApiAdResult result = JsonParser2.parseAdResult((String) data);
                List<ApiAdInfo> cards = result.getData().getSetting();
                if ("1".equals(result.getData().getType()) && cards != null && !cards.isEmpty()) {
                    List<Object> items = new ArrayList<>();
                    items.add("header");
                    items.addAll(cards);
                    settingAdapter.setItems(items, true);
                }
            } catch (Exception e) {
            }
        }
    }
}
