/*
 * Shows online sticker categories in a horizontal row and the stickers of the selected category in
 * a four-column grid. Creating the view sends a config request, and its answer fills the category
 * row and selects a first category through loadStickers. loadStickers builds one adapter per
 * category id and keeps it in adapterCache. It fills the adapter from the server, or from
 * StickerDbHelper's local table for the "resourceHistory" id. The isPro flag is read again on
 * create, resume and visibility change, and decides on each sticker tap whether the sticker is
 * placed or the payment page opens.
 */
package com.belribex.lolicam;

import android.content.ContentValues;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.ResStat;
import com.belribex.lolicam.entity.ResourceInfo;
import com.belribex.lolicam.entity.StickerConfig;
import com.belribex.lolicam.entity.StickerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StickerPickerFragment extends BaseFragment implements View.OnClickListener {
    /**
     * One adapter per category id, holding that category's loaded stickers; choosing a category
     * again reuses its entry instead of requesting it again. It must exist before loadStickers
     * runs, which onCreateView ensures by creating it before loadStickerConfig.
     */
    Map<String, StickerAdapter> adapterCache;
    /**
     * Result of the last ConfigChecker.check. It is read when a sticker is tapped and when the
     * config answer arrives, where it decides whether the history category is added.
     */
    boolean isPro;
    StickerCategoryAdapter categoryAdapter;

    private RecyclerView categoryList;
    private RecyclerView stickerList;
    /**
     * Id of the category whose adapter the grid shows; the non-history sticker tap uses it as the
     * prefix of the stats label.
     */
    private String currentLscId;


    /**
     * Builds both lists and styles the close view, then sets up the cache before
     * loadStickerConfig, because the config answer calls loadStickers, which reads the cache.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bb, container, false);

        // 贴纸分类列表
        categoryList = view.findViewById(R.id.ib);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
            LinearLayoutManager.HORIZONTAL,
            false);
        categoryList.setLayoutManager(linearLayoutManager);
        categoryList.setHasFixedSize(true);
        // With no item animator, selection changes in the category row redraw without animation.
        categoryList.setItemAnimator(null);


        categoryAdapter = new StickerCategoryAdapter(getContext());
        categoryAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
            @Override
            public final void onItemSelected(int position) {
                // The selection is marked before loading, so the row shows the new category even
                // while its stickers are still being requested.
                categoryAdapter.setSelectedPosition(position);
                final StickerConfig.ListBean listBean = (StickerConfig.ListBean) categoryAdapter.getItem(position);
                loadStickers(listBean.getLscId());

            }
        };
        categoryList.setAdapter(categoryAdapter);

        // 贴纸列表
        stickerList = view.findViewById(R.id.ic);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4, GridLayoutManager.VERTICAL, false);
        stickerList.setLayoutManager(gridLayoutManager);
        stickerList.setHasFixedSize(true);


        stickerList.setItemAnimator(new FadeItemAnimator());

        // The integer resource is a dp value converted to pixels once; the same pixel value is
        // used for the grid's own padding and for the spacing on every side of each item.
        int px = DensityUtil.dpToPx(getContext(),
            getContext().getResources().getInteger(R.integer.b1));
        stickerList.setPadding(px, px, px, px);
        stickerList.addItemDecoration(new SpaceItemDecoration(px, px, px, px));

        // 按钮背景样式
        final View closeView = view.findViewById(R.id.b2);
        // getDimension returns a float in pixels, and the cast drops any fraction before it
        // becomes the corner radius.
        final int radius = (int) getActivity().getResources().getDimension(R.dimen.ec);
        ShapeFactory.Builder shapeBuilder = ShapeFactory
            .create()
            .solidColor(getResources().getColor(R.color.h1));
        shapeBuilder.cornerRadius = radius;
        shapeBuilder.into(closeView);

        closeView.setOnClickListener(this);


        adapterCache = new HashMap<>();


        // The config answer reads isPro only when it arrives, so the value set by refreshProState
        // below is the one that decides whether the history category is offered.
        loadStickerConfig();
        refreshProState();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reading the state again on resume means a change made while the fragment was away, such
        // as on the payment page it opens, is used for the next tap.
        refreshProState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        refreshProState();
    }


    /**
     * 刷新是否可以直接使用在线贴纸
     */
    private void refreshProState() {
        // Combines a boolean resource and two string resources through ConfigChecker into the
        // single flag that gates sticker use.
        isPro = ConfigChecker.check(getActivity(),
            getResources().getBoolean(R.bool.h),
            getResources().getString(R.string.am),
            getResources().getString(R.string.ao));
    }


    /**
     * Shows the stickers of one category. On a cache miss it creates, caches and attaches a new
     * adapter with a tap handler, then fills it either from the local history table or from the
     * server. On a hit it only reattaches the cached adapter.
     */
    final void loadStickers(final String lscId) {
        StickerAdapter cachedAdapter = adapterCache.get(lscId);

        // 需要加载贴纸
        if (cachedAdapter == null) {
            // 创建适配器
            final StickerAdapter adapter = new StickerAdapter(getContext());

            adapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
                @Override
                public final void onItemSelected(int position) {
                    // 判断pro
                    if (isPro) {
                        final StickerInfo.Sticker st = (StickerInfo.Sticker) adapter.getItem(position);
                        // The same boolean resource gates history recording here, the history
                        // check below and the history category in loadStickerConfig.
                        boolean recordHistory = getContext().getResources().getBoolean(R.bool.n);
                        if (recordHistory) {
                            // load opens the database each time, because the block below closes it
                            // after the write.
                            StickerDbHelper.load(getContext());
                            String s_id = st.getId();
                            String s_thumb = st.getThumb();
                            String s_image = st.getImage();
                            String s_fileType = st.getFileType();
                            // The insert or update and the trim run in one transaction, so a
                            // failure at any step rolls all of them back when endTransaction runs
                            // without setTransactionSuccessful.
                            if (StickerDbHelper.db.isOpen()) {
                                StickerDbHelper.db.beginTransaction();
                                try {

                                    if (!StickerDbHelper.contains(s_id)) {
                                        // 不在历史记录中，插入一条新纪录
                                        if (StickerDbHelper.db.isOpen()) {
                                            ContentValues values = new ContentValues();
                                            values.put("s_id", s_id);
                                            values.put("s_thumb", s_thumb);
                                            values.put("s_image", s_image);
                                            values.put("s_fileType", s_fileType);
                                            values.put("s_date", System.currentTimeMillis());
                                            StickerDbHelper.db.insert("t_sticker", null, values);
                                        }
                                    } else {
                                        // 在历史记录中，更新记录
                                        StickerDbHelper.update(s_id, s_thumb, s_image, s_fileType);
                                    }

                                    // 历史记录最多保留60条
                                    List<String> ids = StickerDbHelper.getIds();
                                    // With 60 or more stored ids, the id at index 59 is passed to
                                    // trimFrom. For example, 60 ids pass the 60th one, while 59
                                    // ids trim nothing.
                                    if (ids.size() >= 60) {
                                        StickerDbHelper.trimFrom(ids.get(59));
                                    }

                                    StickerDbHelper.db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    StickerDbHelper.db.endTransaction();//提交事务
                                }
                                // Closing here means the history refreshes further down must call
                                // load again before they read.
                                StickerDbHelper.db.close();
                            }
                        }
                        boolean historyEnabled = getContext().getResources().getBoolean(R.bool.n);
                        // A sticker tapped from the history category is not placed directly: the
                        // server is first asked whether the resource is still enabled. With no
                        // network only a toast is shown and nothing is placed.
                        if (historyEnabled && "resourceHistory".equals(lscId)) {
                            if (!LoliCamApplication.isNetworkConnected()) {
                                Toast.makeText(getContext(), getContext().getResources().getString(R.string.d2),
                                    Toast.LENGTH_SHORT).show();
                            } else {
                                String url = ApiConfig.baseUrl + "lolicam/checkResourceStatus.php"; // 接口地址
                                String now = TimeUtil.currentTimestamp(); // 当前时间
                                Map<String, String> params = new HashMap<>(); // 请求参数
                                params.put("appId", ApiConfig.appId);
                                // The signature is the MD5 of appId, the timestamp and the secret
                                // concatenated; all three requests here sign this way, and the
                                // same timestamp is sent as ts.
                                params.put("sign", Md5Utils.md5(ApiConfig.appId + now + ApiConfig.appSecret)); // 签名
                                params.put("ts", now);
                                params.put("appversion", LoliCamApplication.getVersionName());
                                params.put("osid", "2");
                                params.put("id", st.getId());
                                params.put("type", "2");

                                ApiConfig.addCommonParams(params);

                                ApiConfig.post(url, params, new HttpCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        final String json = (String) result;
                                        final ResourceInfo resourceInfo;
                                        try {
                                            resourceInfo = JsonParser2.parse(json, ResourceInfo.class);
                                        } catch (Exception e) {
                                            // Dropped like a network error (empty onFailure); the
                                            // history keeps the sticker.
                                            return;
                                        }
                                        // Only a parsed answer whose data has enabled equal to "1"
                                        // places the sticker. A null answer, missing data or any
                                        // other value falls to the else branch, which removes the
                                        // sticker from history.
                                        if (null != resourceInfo && resourceInfo.getData() != null
                                                && "1".equals(resourceInfo.getData().getEnabled())) {
                                            // The usage record is uploaded only when
                                            // ProChecker.isPro holds, separately from the isPro
                                            // field that let the tap through.
                                            if (ProChecker.isPro(getContext())) {
                                                List<ResStat> list = new ArrayList<>();
                                                ResStat stat = new ResStat();
                                                stat.setType("use");
                                                stat.setSid(st.getId());
                                                list.add(stat);
                                                AdStatistics.uploadResStats(list);
                                            }
                                            // 统计 => 使用贴纸
                                            SafeStatsSender.reportQuietly(getContext(),
                                                "edit_click_online_sticker", "从历史记录_" + st.getId());

                                            // 贴到画面上
                                            StickerUtils.addSticker(getActivity(), st.getId(), st.getImage(), st.getFileType());
                                            // After the fragment hides, the cached history
                                            // adapter, if one was created, reloads from the table
                                            // that this tap just inserted into or updated.
                                            hideFragment(StickerPickerFragment.this);
                                            if (adapterCache.get("resourceHistory") != null) {
                                                StickerAdapter historyAdapter = adapterCache.get("resourceHistory");
                                                StickerDbHelper.load(getContext());
                                                historyAdapter.setItems(StickerDbHelper.getStickers(), true);
                                            }
                                        } else {
                                            // The disabled sticker is deleted from the table and
                                            // the history grid is reloaded without it, followed by
                                            // a toast.
                                            StickerDbHelper.load(getContext());
                                            StickerDbHelper.delete(st.getId());
                                            if (adapterCache.get("resourceHistory") != null) {
                                                StickerAdapter historyAdapter = adapterCache.get("resourceHistory");
                                                StickerDbHelper.load(getContext());
                                                historyAdapter.setItems(StickerDbHelper.getStickers(), true);
                                            }
                                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.ef),
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                });
                            }
                        } else {
                            // Stickers from a server category skip the enabled check; they report
                            // stats with the current category id as the label prefix, are placed
                            // and hide the picker.
                            if (ProChecker.isPro(getContext())) {
                                List<ResStat> list = new ArrayList<>();
                                ResStat stat = new ResStat();
                                stat.setType("use");
                                stat.setSid(st.getId());
                                list.add(stat);
                                AdStatistics.uploadResStats(list);
                            }
                            // 统计 => 使用贴纸
                            SafeStatsSender.reportQuietly(getContext(),
                                "edit_click_online_sticker", currentLscId + "_" + st.getId());

                            // 贴到画面上
                            StickerUtils.addSticker(getActivity(), st.getId(), st.getImage(), st.getFileType());
                            hideFragment(StickerPickerFragment.this);
                            // History is reloaded here too, since the tap above recorded this
                            // sticker even though it came from another category.
                            if (adapterCache.get("resourceHistory") != null) {
                                StickerAdapter historyAdapter = adapterCache.get("resourceHistory");
                                StickerDbHelper.load(getContext());
                                historyAdapter.setItems(StickerDbHelper.getStickers(), true);
                            }
                        }
                    } else {
                        // For a user who is not pro, tapping any sticker opens the payment page
                        // instead of placing it. The checked variant only changes the stats event
                        // and the source label.
                        if (ProChecker.isProLong(getActivity())) {
                            // 统计 => 打开pro购买页
                            SafeStatsSender.reportQuietly(getActivity(), "pro_long_introduction_new", "从在线贴纸");
                            // 打开pro购买页
                            PaymentActivity.startWithTransition(getActivity(), "从在线贴纸");
                        } else if (ProChecker.isPro(getActivity())) {
                            // 统计 => 打开pro购买页
                            SafeStatsSender.reportQuietly(getActivity(), "pro_new_introduction", "从在线贴纸");
                            // 打开pro购买页
                            PaymentActivity.startWithTransition(getActivity(), "从在线贴纸");
                        } else if (ProChecker.isProTrial(getActivity())) {
                            // 统计 => 打开pro购买页
                            SafeStatsSender.reportQuietly(getActivity(), "pro_introduction_2", "从在线贴纸");
                            // 打开pro购买页
                            PaymentActivity.startWithTransition(getActivity(), "从在线贴纸");
                        } else {
                            // 统计 => 打开pro购买页
                            SafeStatsSender.reportQuietly(getActivity(), "pro_introduction", "从贴纸");
                            // 打开pro购买页
                            PaymentActivity.startWithTransition(getActivity(), "从贴纸");
                        }
                    }
                }
            };

            // cache
            adapterCache.put(lscId, adapter);

            // The adapter is attached before any items arrive, so the grid stays empty until the
            // request answers.
            currentLscId = lscId;
            stickerList.setAdapter(adapter);

            // History comes from the local table at once. The cache lookup finds the adapter just
            // stored above, so the history category never sends a request.
            if ("resourceHistory".equals(lscId)) {
                if (adapterCache.get("resourceHistory") != null) {
                    StickerAdapter historyAdapter = adapterCache.get("resourceHistory");
                    StickerDbHelper.load(getContext());
                    historyAdapter.setItems(StickerDbHelper.getStickers(),
                        true);
                }
            } else {
                String url = ApiConfig.baseUrl + "lolicam/getSticker.php"; // 接口地址
                String now = TimeUtil.currentTimestamp(); // 当前时间
                Map<String, String> params = new HashMap<>(); // 请求参数
                params.put("lscId", lscId);
                params.put("appId", ApiConfig.appId);
                params.put("sign", Md5Utils.md5(ApiConfig.appId + now + ApiConfig.appSecret)); // 签名
                params.put("ts", now);
                // All stickers of a category are asked for in one call with these paging values;
                // no further page is ever requested.
                params.put("index", "1");
                params.put("count", "500");

                ApiConfig.addCommonParams(params);

                ApiConfig.post(url, params, new HttpCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        final String json = (String) result;
                        try {
                            final StickerInfo stickersInfo = JsonParser2.parse(json, StickerInfo.class);
                            // The answer fills the adapter still cached for this id, even if the
                            // grid has meanwhile switched to another category.
                            if (adapterCache.get(lscId) != null) {
                                StickerAdapter loadedAdapter = adapterCache.get(lscId);
                                loadedAdapter.setItems(stickersInfo.getData().getList(),
                                    true);
                            }
                        } catch (Exception e) {
                            // Any parse failure, or a null anywhere in the data chain, surfaces as
                            // an IllegalArgumentException carrying the raw text.
                            throw new IllegalArgumentException("Illegal JSON: " + json);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // The empty adapter is dropped, so choosing the category again asks again.
                        adapterCache.remove(lscId);
                    }
                });
            }

        } else {
            // A cached category is shown again with no request, keeping whatever items its earlier
            // answer delivered.
            currentLscId = lscId;
            stickerList.setAdapter(cachedAdapter);
        }

    }


    @Override
    public void onClick(final View v) {
        // Only the close view is handled; it hides the picker without any other change.
        switch (v.getId()) {
            case R.id.b2:
                hideFragment(this);
                break;
        }
    }

    // 请求云贴纸配置
    private void loadStickerConfig() {
        // Requests the category list. Its answer fills the category row and triggers the first
        // loadStickers, so it is the entry point of all loading.
        String url = ApiConfig.baseUrl + "lolicam/getStickerConfig.php"; // 接口地址
        String now = TimeUtil.currentTimestamp(); // 当前时间
        Map<String, String> params = new HashMap<>(); // 请求参数
        params.put("appId", ApiConfig.appId);
        params.put("sign", Md5Utils.md5(ApiConfig.appId + now + ApiConfig.appSecret)); // 签名
        params.put("ts", now);

        ApiConfig.addCommonParams(params);

        ApiConfig.post(url, params, new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                // The store may have left its screen before the answer came.
                if (getContext() == null) {
                    return;
                }
                final String json = (String) result;
                final StickerConfig stickerConfig;
                try {
                    stickerConfig = JsonParser2.parse(json, StickerConfig.class);
                } catch (Exception e) {
                    // A parse failure is rethrown with the raw answer instead of leaving the
                    // category row empty.
                    throw new IllegalArgumentException("Illegal JSON: " + json);
                }
                // A config that parsed but has null data or a null list would still throw in the
                // loop below.
                if (null != stickerConfig) {
                    final List<Object> items = new ArrayList<>();
                    for (StickerConfig.ListBean listBean : stickerConfig.getData().getList()) {
                        items.add(listBean);
                    }
                    if (getContext().getResources().getBoolean(R.bool.n)) {
                        if (isPro) {
                            // The history entry goes to index 0 of both the adapter items and the
                            // config list, so the indices used for the selection below stay the
                            // same in both.
                            final StickerConfig.ListBean listBean = new StickerConfig.ListBean();
                            listBean.setName(getContext().getResources().getString(R.string.ee));
                            listBean.setLscId("resourceHistory");
                            items.add(0, listBean);
                            stickerConfig.getData().getList().add(0, listBean);
                        }
                    }
                    // An empty list leaves the category row as it was and loads nothing.
                    if (0 != items.size()) {
                        if (null != categoryAdapter) {
                            categoryAdapter.setItems(items, true);
                            if (getContext().getResources().getBoolean(R.bool.n)) {
                                // When history was added in front, index 1 is the first server
                                // category. For example, three server categories become four
                                // entries and position 1 is selected, so history loads only when
                                // tapped. With history alone in the list, position 0 is used
                                // instead.
                                if (isPro && stickerConfig.getData().getList().size() > 1) {
                                    categoryAdapter.setSelectedPosition(1);
                                    loadStickers(stickerConfig.getData().getList().get(1).getLscId());
                                } else {
                                    // This branch also covers the flag being set while isPro is
                                    // false, where no history entry was added and index 0 is the
                                    // first server category.
                                    if (stickerConfig.getData().getList().size() > 0) {
                                        categoryAdapter.setSelectedPosition(0);
                                        loadStickers(stickerConfig.getData().getList().get(0).getLscId());
                                    }
                                }
                            } else {
                                // Without the history flag, the first server category is always
                                // the one selected.
                                if (stickerConfig.getData().getList().size() > 0) {
                                    categoryAdapter.setSelectedPosition(0);
                                    loadStickers(stickerConfig.getData().getList().get(0).getLscId());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    /**
     * A locale change requests the category list again, but adapterCache is not cleared, so
     * categories opened earlier reuse the stickers they already loaded.
     */
    @Override
    public final void onLocaleChanged(final Locale newLocale) {
        super.onLocaleChanged(newLocale);
        loadStickerConfig();
    }
}
