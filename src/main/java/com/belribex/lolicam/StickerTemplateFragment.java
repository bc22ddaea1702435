/*
 * Shows a panel with a horizontal row of sticker-template categories above a two-column staggered
 * grid of templates fetched from a server. loadStickerTabs fetches the category list, puts a local
 * history tab first when R.bool.p and isPro are both set, picks a default tab and calls
 * loadTemplates. loadTemplates caches each category's templates by lszcId in templateCache and
 * shows them only if that category is still selected. When isPro is set, tapping a template either
 * checks a history entry's online status or shows a UserCardDialog, and then hands the template's
 * zip URL to StickerUtils.broadcastTemplate and hides the fragment; otherwise the tap opens
 * PaymentActivity. The tap handlers and the network callbacks share selectedTab and isPro, and
 * updateProStatus recomputes isPro on creation, resume and visibility change.
 */
package com.belribex.lolicam;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.content.DialogInterface;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.ResStat;
import com.belribex.lolicam.entity.ResourceInfo;
import com.belribex.lolicam.entity.TemplateConfig;
import com.belribex.lolicam.entity.TemplateInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only the close view goes through onClick; taps on tabs and templates go through the adapter
 * listeners set up in onCreateView.
 */
public class StickerTemplateFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Keyed by a category's lszcId and written only by loadTemplates; the tab listener reads it to
     * skip a refetch, and the history tab never gets an entry because its items come from
     * StickerDbHelper.
     */
    Map<String, TemplateInfo> templateCache;
    RecyclerView templateRecycler;
    StickerCategoryAdapter tabAdapter;
    TemplateAdapter templateAdapter;
    /**
     * Index into tabAdapter's items, so when the history tab is present, 0 means history and
     * server categories start at 1; the network callbacks read it when the response arrives, not
     * when the request was sent.
     */
    int selectedTab;
    /**
     * Result of ConfigChecker.check, refreshed by updateProStatus; it decides whether the history
     * tab is added and whether a template tap applies the template or opens payment.
     */
    boolean isPro;
    private RecyclerView tabRecycler;

    public StickerTemplateFragment() {
        // -1 marks that no tab is chosen yet; the loadStickerTabs callback sets it to 0 or 1 once
        // categories arrive.
        selectedTab = -1;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.bb, container, false);
        tabRecycler = root.findViewById(R.id.ib);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabRecycler.setLayoutManager(manager);
        tabRecycler.setHasFixedSize(true);
        // A null item animator turns off item animations, so the whole-list setItems refreshes
        // below swap content without animating.
        tabRecycler.setItemAnimator(null);
        tabAdapter = new StickerCategoryAdapter(getContext());
        // A tab tap records the selection first, then fills the grid from the history store, from
        // the cache, or by starting a fetch.
        tabAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
            @Override
            public final void onItemSelected(int position) {
                StickerTemplateFragment.this.selectedTab = position;
                StickerTemplateFragment.this.tabAdapter.setSelectedPosition(position);
                // With history enabled, the first tab shows locally stored templates
                if (StickerTemplateFragment.this.getContext().getResources().getBoolean(R.bool.p) && StickerTemplateFragment.this.isPro && position == 0) {
                    TemplateAdapter adapter = StickerTemplateFragment.this.templateAdapter;
                    StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                    adapter.setItems(StickerDbHelper.getTemplates(), true);
                    // The grid's items changed wholesale, so the spacing decoration offsets are
                    // recomputed for the new set.
                    StickerTemplateFragment.this.templateRecycler.invalidateItemDecorations();
                    return;
                }
                TemplateConfig.ListBean item = (TemplateConfig.ListBean) StickerTemplateFragment.this.tabAdapter.getItem(position);
                TemplateInfo info = StickerTemplateFragment.this.templateCache.get(item.getLszcId());
                // On a cache miss the grid keeps the previous tab's items until the response
                // arrives, and loadTemplates shows them only if this tab is still selected then.
                if (info == null) {
                    StickerTemplateFragment.this.loadTemplates(item.getLszcId());
                    return;
                }
                StickerTemplateFragment.this.templateAdapter.setItems(info.getData().getList(), true);
                StickerTemplateFragment.this.templateRecycler.invalidateItemDecorations();
            }
        };
        tabRecycler.setAdapter(tabAdapter);
        templateRecycler = root.findViewById(R.id.ic);
        // Two columns stacked vertically; item heights may differ, so the grid is staggered rather
        // than a fixed grid.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        templateRecycler.setLayoutManager(gridLayoutManager);
        templateRecycler.setHasFixedSize(true);
        templateRecycler.setItemAnimator(null);
        // R.integer.b1 is taken as a dp value and converted to pixels; the same value is used as
        // the first four spacing arguments.
        int space = DensityUtil.dpToPx(getContext(), getContext().getResources().getInteger(R.integer.b1));
        templateRecycler.addItemDecoration(new SpaceItemDecoration(space, space, space, space, 0, 0));
        templateAdapter = new TemplateAdapter(getContext());
        // Template tap handler: with isPro set it applies the template by one of two paths;
        // otherwise it picks a payment event from ProChecker and opens PaymentActivity.
        templateAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
            @Override
            public final void onItemSelected(int position) {
                if (StickerTemplateFragment.this.isPro) {
                    // Declared final because the HTTP callback and the dialog's dismiss listener
                    // use it after this method returns.
                    final TemplateInfo.Template template = (TemplateInfo.Template) StickerTemplateFragment.this.templateAdapter.getItem(position);
                    if (StickerTemplateFragment.this.getContext().getResources().getBoolean(R.bool.p) && StickerTemplateFragment.this.selectedTab == 0) {
                        // Opening a history template needs a network connection. Without one, a toast
                        // is shown and nothing is requested.
                        if (!LoliCamApplication.isNetworkConnected()) {
                            Toast.makeText(StickerTemplateFragment.this.getContext(), StickerTemplateFragment.this.getContext().getResources().getString(R.string.d2), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The URL and id are read before the request so the callback can use them
                        // without reading the adapter again.
                        String zipUrl = template.getZipurl();
                        String id = template.getId();
                        // Check whether the stored template is still available online
                        String url = ApiConfig.baseUrl + "lolicam/checkResourceStatus.php";
                        String ts = TimeUtil.currentTimestamp();
                        Map<String, String> params = new HashMap<>();
                        params.put("appId", ApiConfig.appId);
                        // The sign is built from the same ts value that is sent as "ts", so the
                        // timestamp is captured once and reused. addCommonParams runs only after all
                        // fields are in the map.
                        params.put("sign", Md5Utils.md5(ApiConfig.appId + ts + ApiConfig.appSecret));
                        params.put("ts", ts);
                        params.put("appversion", LoliCamApplication.getAppVersion());
                        params.put("osid", "2");
                        params.put("id", id);
                        params.put("type", "1");
                        ApiConfig.addCommonParams(params);
                        ApiConfig.post(url, params, new HttpCallback() {
                            @Override
                            public final void onSuccess(Object data) {
                                String json = (String) data;
                                ResourceInfo resourceInfo;
                                try {
                                    resourceInfo = JsonParser2.parse(json, ResourceInfo.class);
                                } catch (Exception e2) {
                                    // An unreadable response is dropped like a network error,
                                    // which reaches the empty onFailure, so the user sees no
                                    // message and the history keeps the template.
                                    return;
                                }
                                // Only an enabled value of "1" applies the template; a null parse
                                // result, missing data or any other value falls through to remove
                                // the entry from history and show R.string.ef.
                                if (resourceInfo != null && resourceInfo.getData() != null && "1".equals(resourceInfo.getData().getEnabled())) {
                                    // This is a separate check from the isPro field: a "use"
                                    // statistic with the template id is uploaded only when
                                    // ProChecker.isPro is true.
                                    if (ProChecker.isPro(StickerTemplateFragment.this.getContext())) {
                                        List<ResStat> stats = new ArrayList<>();
                                        ResStat stat = new ResStat();
                                        stat.setType("use");
                                        stat.setTid(template.getId());
                                        stats.add(stat);
                                        AdStatistics.uploadResStats(stats);
                                    }
                                    SafeStatsSender.reportQuietly(StickerTemplateFragment.this.getContext(), "edit_click_online_template", "从历史记录_" + template.getId());
                                    StickerUtils.broadcastTemplate(StickerTemplateFragment.this.getActivity(), zipUrl, template.getId());
                                    // The fragment is hidden before the template is saved to
                                    // history again, so the list refresh below only shows up the
                                    // next time the panel is displayed.
                                    StickerTemplateFragment.this.hideFragment(StickerTemplateFragment.this);
                                    StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                                    StickerDbHelper.saveTemplate(template);
                                    // The list is reloaded only if the history tab is still
                                    // selected when the response arrives; both branches end the
                                    // callback.
                                    if (StickerTemplateFragment.this.selectedTab == 0) {
                                        TemplateAdapter adapter = StickerTemplateFragment.this.templateAdapter;
                                        StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                                        adapter.setItems(StickerDbHelper.getTemplates(), true);
                                        return;
                                    }
                                    return;
                                }
                                // Removal path: the entry is deleted from history, and the history
                                // list is reloaded if that tab is selected.
                                StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                                StickerDbHelper.removeTemplate(template.getId());
                                if (StickerTemplateFragment.this.selectedTab == 0) {
                                    TemplateAdapter adapter = StickerTemplateFragment.this.templateAdapter;
                                    StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                                    adapter.setItems(StickerDbHelper.getTemplates(), true);
                                }
                                Toast.makeText(StickerTemplateFragment.this.getContext(), StickerTemplateFragment.this.getContext().getResources().getString(R.string.ef), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public final void onFailure(Exception e2) {
                            }
                        });
                        return;
                    }
                    // For server categories the template is applied only in onDismiss, which runs
                    // however the dialog ends; setCancelable(false) stops a back press or an
                    // outside touch from dismissing it.
                    UserCardDialog dialog = new UserCardDialog(StickerTemplateFragment.this.getActivity(), template);
                    dialog.setCancelable(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            String zipUrl = template.getZipurl();
                            // History is saved only under the R.bool.p flag, so without it
                            // templates applied here never reach the history tab.
                            if (StickerTemplateFragment.this.getContext().getResources().getBoolean(R.bool.p)) {
                                StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                                StickerDbHelper.saveTemplate(template);
                            }
                            if (ProChecker.isPro(StickerTemplateFragment.this.getContext())) {
                                List<ResStat> stats = new ArrayList<>();
                                ResStat stat = new ResStat();
                                stat.setType("use");
                                stat.setTid(template.getId());
                                stats.add(stat);
                                AdStatistics.uploadResStats(stats);
                            }
                            // The event label joins the selected category's lszcId and the
                            // template id with an underscore, e.g. category "c7" and template "42"
                            // give "c7_42"; this path starts only when the history tab is not
                            // selected, so the cast targets a server category.
                            SafeStatsSender.reportQuietly(StickerTemplateFragment.this.getContext(), "edit_click_online_template", ((TemplateConfig.ListBean) StickerTemplateFragment.this.tabAdapter.getItem(StickerTemplateFragment.this.selectedTab)).getLszcId() + "_" + template.getId());
                            StickerUtils.broadcastTemplate(StickerTemplateFragment.this.getActivity(), zipUrl, template.getId());
                            StickerTemplateFragment.this.hideFragment(StickerTemplateFragment.this);
                            // The history list is reloaded only if the history tab is the selected
                            // one when the dialog is dismissed.
                            if (StickerTemplateFragment.this.getContext().getResources().getBoolean(R.bool.p) && StickerTemplateFragment.this.selectedTab == 0) {
                                TemplateAdapter adapter = StickerTemplateFragment.this.templateAdapter;
                                StickerDbHelper.load(StickerTemplateFragment.this.getContext());
                                adapter.setItems(StickerDbHelper.getTemplates(), true);
                            }
                        }
                    });
                    dialog.show();
                } else if (ProChecker.isProLong(StickerTemplateFragment.this.getActivity())) {
                    SafeStatsSender.reportQuietly(StickerTemplateFragment.this.getActivity(), "pro_long_introduction_new", "从在线模板");
                    PaymentActivity.startWithTransition(StickerTemplateFragment.this.getActivity(), "从在线模板");
                } else if (ProChecker.isPro(StickerTemplateFragment.this.getActivity())) {
                    SafeStatsSender.reportQuietly(StickerTemplateFragment.this.getActivity(), "pro_new_introduction", "从在线模板");
                    PaymentActivity.startWithTransition(StickerTemplateFragment.this.getActivity(), "从在线模板");
                } else if (ProChecker.isProTrial(StickerTemplateFragment.this.getActivity())) {
                    SafeStatsSender.reportQuietly(StickerTemplateFragment.this.getActivity(), "pro_introduction_2", "从在线模板");
                    PaymentActivity.startWithTransition(StickerTemplateFragment.this.getActivity(), "从在线模板");
                } else {
                    SafeStatsSender.reportQuietly(StickerTemplateFragment.this.getActivity(), "pro_introduction", "从模板");
                    PaymentActivity.startWithTransition(StickerTemplateFragment.this.getActivity(), "从模板");
                }
            }
        };
        templateRecycler.setAdapter(templateAdapter);
        View closeView = root.findViewById(R.id.b2);
        // getDimension returns pixels, which are truncated to int and used as the corner radius of
        // the close button's solid rounded background.
        int radius = (int) getActivity().getResources().getDimension(R.dimen.ec);
        ShapeFactory.Builder builder = ShapeFactory.create().solidColor(getResources().getColor(R.color.ds));
        builder.cornerRadius = radius;
        builder.into(closeView);
        closeView.setOnClickListener(this);
        // A new map each time the view is built, so templates cached by an earlier view are
        // dropped; it exists before loadStickerTabs so that call's callback can store into it.
        templateCache = new HashMap<>();
        // The tabs callback reads isPro only when the response is handled, so whether the history
        // tab appears depends on isPro at that moment, not at this call.
        loadStickerTabs();
        updateProStatus();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume so a status change made while the fragment was paused is in
        // place before the next template tap.
        updateProStatus();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Called for both hiding and showing, so isPro is current whenever the panel becomes
        // visible again.
        updateProStatus();
    }

    private void updateProStatus() {
        // Combines one boolean and two string resources through ConfigChecker.check; the result is
        // stored and not returned.
        isPro = ConfigChecker.check(getActivity(), getResources().getBoolean(R.bool.h), getResources().getString(R.string.am), getResources().getString(R.string.ao));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The close view hides this fragment through BaseFragment's hideFragment; any other id
            // is ignored.
            case R.id.b2:
                hideFragment(this);
                return;
            default:
                return;
        }
    }

    /**
     * Fetches the category list signed with an MD5 of appId, ts and appSecret, rebuilds the tab
     * row and starts loading the default tab's templates.
     */
    private void loadStickerTabs() {
        String url = ApiConfig.baseUrl + "lolicam/getStickerTemplateConfig.php";
        String ts = TimeUtil.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("appId", ApiConfig.appId);
        params.put("sign", Md5Utils.md5(ApiConfig.appId + ts + ApiConfig.appSecret));
        params.put("ts", ts);
        ApiConfig.addCommonParams(params);
        ApiConfig.post(url, params, new HttpCallback() {
            @Override
            public final void onSuccess(Object data) {
                String json = (String) data;
                TemplateConfig templateConfig;
                try {
                    templateConfig = JsonParser2.parse(json, TemplateConfig.class);
                } catch (Exception e2) {
                    // Unlike the other callbacks here, a parse failure is rethrown with the raw
                    // response text in the message.
                    throw new IllegalArgumentException("Illegal JSON: " + json);
                }
                if (templateConfig != null) {
                    // The categories are copied into a List of Object for the tab adapter, while
                    // templateConfig's own list is kept for the default-selection lookup below.
                    List<Object> listBeans = new ArrayList<>();
                    for (TemplateConfig.ListBean bean : templateConfig.getData().getList()) {
                        listBeans.add(bean);
                    }
                    if (StickerTemplateFragment.this.getContext().getResources().getBoolean(R.bool.p) && StickerTemplateFragment.this.isPro) {
                        // The history entry uses lszcId "resourceHistory" and is inserted at index
                        // 0 of both lists, so adapter positions and templateConfig indices stay
                        // aligned.
                        TemplateConfig.ListBean tmplHisConfig = new TemplateConfig.ListBean();
                        tmplHisConfig.setName(StickerTemplateFragment.this.getContext().getResources().getString(R.string.ee));
                        tmplHisConfig.setLszcId("resourceHistory");
                        listBeans.add(0, tmplHisConfig);
                        templateConfig.getData().getList().add(0, tmplHisConfig);
                    }
                    // Tabs are replaced only when the list is non-empty and the adapter exists; an
                    // empty category list leaves the previous tabs and selection in place.
                    if (listBeans.size() != 0 && StickerTemplateFragment.this.tabAdapter != null) {
                        StickerTemplateFragment.this.tabAdapter.setItems(listBeans, true);
                        // Example: three server categories plus history give size 4, so index 1,
                        // the first server category, is selected and fetched; without the history
                        // tab the same three give size 3 and index 0 is selected.
                        if (StickerTemplateFragment.this.getContext().getResources().getBoolean(R.bool.p) && StickerTemplateFragment.this.isPro && templateConfig.getData().getList().size() > 1) {
                            StickerTemplateFragment.this.selectedTab = 1;
                            StickerTemplateFragment.this.tabAdapter.setSelectedPosition(1);
                            StickerTemplateFragment.this.loadTemplates(templateConfig.getData().getList().get(1).getLszcId());
                        } else if (templateConfig.getData().getList().size() > 0) {
                            StickerTemplateFragment.this.selectedTab = 0;
                            StickerTemplateFragment.this.tabAdapter.setSelectedPosition(0);
                            StickerTemplateFragment.this.loadTemplates(templateConfig.getData().getList().get(0).getLszcId());
                        }
                    }
                }
            }

            @Override
            public final void onFailure(Exception e2) {
            }
        });
    }

    /**
     * Fetches one category's templates and caches them under lszcId whether or not that tab is
     * still selected.
     */
    final void loadTemplates(final String lszcId) {
        String url = ApiConfig.baseUrl + "lolicam/getStickerTemplate.php";
        String ts = TimeUtil.currentTimestamp();
        Map<String, String> params = new HashMap<>();
        params.put("lszcId", lszcId);
        params.put("appId", ApiConfig.appId);
        params.put("sign", Md5Utils.md5(ApiConfig.appId + ts + ApiConfig.appSecret));
        params.put("ts", ts);
        // Index and count are fixed, so each category is fetched in a single request and this
        // class never requests further pages.
        params.put("index", "1");
        params.put("count", "500");
        ApiConfig.addCommonParams(params);
        ApiConfig.post(url, params, new HttpCallback() {
            @Override
            public final void onSuccess(Object data) {
                // Unlike loadStickerTabs, the parse here has no try block, so a parse exception
                // propagates out of the callback.
                TemplateInfo templateInfo = JsonParser2.parse((String) data, TemplateInfo.class);
                // Cached results stay until onCreateView builds a new map, so returning to a tab
                // does not fetch it again. The list shows them only while their tab is selected.
                StickerTemplateFragment.this.templateCache.put(lszcId, templateInfo);
                // The response is shown only if its category is still selected. Example: tapping
                // tab A and then tab B before A's response arrives means A's data is cached but
                // not shown.
                TemplateConfig.ListBean selected = (TemplateConfig.ListBean) StickerTemplateFragment.this.tabAdapter.getItem(StickerTemplateFragment.this.selectedTab);
                if (lszcId.equals(selected.getLszcId())) {
                    StickerTemplateFragment.this.templateAdapter.setItems(templateInfo.getData().getList(), true);
                    // Spacing offsets are recomputed because the grid's items were replaced as a
                    // whole.
                    StickerTemplateFragment.this.templateRecycler.invalidateItemDecorations();
                }
            }

            @Override
            public final void onFailure(Exception e2) {
            }
        });
    }

    @Override
    public final void onLocaleChanged(Locale lang) {
        super.onLocaleChanged(lang);
        // Categories already in templateCache stay cached, but the default tab is still fetched
        // again, because this path calls loadTemplates without checking the cache.
        loadStickerTabs();
    }
}
