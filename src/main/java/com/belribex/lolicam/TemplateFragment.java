/*
 * A fragment fills a horizontal RecyclerView with an optional "more" placeholder, the current
 * photo path and the locally listed templates. For some builds it then appends server templates
 * after the second slot. Loading runs in an AsyncTask, and the server lists are merged straight
 * into the adapter's items. Clicks move templateAdapter.selectedPosition and refresh the old and
 * new rows. They then either open the more-templates fragment, send the payment flow, confirm a
 * remote template with the server before broadcasting it, or report a local template or a cleared
 * selection to the TemplateListener. isPro is re-read before each decision that depends on it.
 */
package com.belribex.lolicam;

import android.os.AsyncTask;
import android.os.Bundle;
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
import com.belribex.lolicam.entity.TemplateSphotoInfo;
import com.belribex.lolicam.entity.BelribexMuban;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Horizontal strip of templates for the edit screen. The click handler treats position 0 as the
 * "more" entry, position 1 as the photo itself and higher positions as BelribexMuban templates.
 */
public class TemplateFragment extends BaseFragment {

    /**
     * The path is stored under "photoPath", which onCreateView reads back, so the two keys must
     * match.
     */
    public static TemplateFragment newInstance(String photoPath) {
        // The fragment is created with an argument Bundle and not constructor fields, so the path
        // survives when the system recreates the fragment.
        TemplateFragment fragment = new TemplateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("photoPath", photoPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    private RecyclerView recyclerView;
    TemplateAdapter templateAdapter;
    /**
     * Replaced by the argument value in onCreateView. It stays empty only until then.
     */
    private String photoPath = "";
    boolean isPro;

    /**
     * When the boolean resource is false, no adapter is created, nothing loads and no click
     * handler is attached, so the list stays empty.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bh, container, false);
        recyclerView = view.findViewById(R.id.hj);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the single-row refreshes below redraw without change animations.
        recyclerView.setItemAnimator(null);

        photoPath = arguments.getString("photoPath");
        if (LoliCamApplication.instance.getResources().getBoolean(R.bool.q)) {
            templateAdapter = new TemplateAdapter(getHostActivity());
            recyclerView.setAdapter(templateAdapter);

            final int innerSpacing = DensityUtil.dpToPx(getHostActivity(), 10.0F);
            final int outerSpacing = DensityUtil.dpToPx(getHostActivity(), 5.0F);
            // Spacing is 5 dp on the outer sides and 10 dp between items, converted to pixels for
            // the current density.
            recyclerView.addItemDecoration(new SpaceItemDecoration(outerSpacing, 0, outerSpacing, 0, innerSpacing, innerSpacing));

            new LoadTemplatesTask().execute();
        }

        if (templateAdapter != null) {
            // The handler's position indexes the list built in onPostExecute, so the meaning of
            // positions 0 and 1 depends on that order.
            templateAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
                @Override
                public final void onItemSelected(int position) {
                    // A click can arrive after the fragment is detached. Without a host, every
                    // branch below would fail, so nothing is done.
                    if (getHostActivity() == null) {
                        return;
                    }

                    boolean fireDataChange;

                    if (position == 0) {
                        if (!LoliCamApplication.isNetworkConnected()) {
                            // The same event is reported either way, with a label that tells the
                            // offline and online cases apart.
                            SafeStatsSender.reportQuietly(getHostActivity(), "edit_more_template_click", "无网络");
                            Toast.makeText(getHostActivity(), R.string.d2, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            SafeStatsSender.reportQuietly(getHostActivity(), "edit_more_template_click", "有网络");

                            // When the flag shows the "new" badge is active, the stored value is
                            // set to 0 and row 0 is redrawn. The host activity is then told to
                            // update its own dots, which requires it to be a CutpasteActivity.
                            if (UserInfoPrefs.templatNewShow == 1) {
                                UserInfoPrefs.saveLong(getHostActivity(), UserInfoPrefs.templatNewShowKey, 0);

                                templateAdapter.refreshItem(0);
                            }

                            ((CutpasteActivity) getHostActivity()).updateNewDots();
                        }

                        // The class name is used as the tag so that a fragment already in the
                        // fragment manager, for example after recreation, is reused instead of
                        // being added twice. The first time, the fragment is added into the
                        // container view. Later clicks only show it.
                        if (moreFragment == null) {
                            String tag = StickerTemplateFragment.class.getName();
                            moreFragment = (StickerTemplateFragment) findFragment(tag);
                            if (moreFragment == null) {
                                moreFragment = new StickerTemplateFragment();
                                addFragment(moreFragment, R.id.db, tag);
                            }
                        } else {
                            showFragment(moreFragment);
                        }
                        return;
                    }

                    if (templateAdapter == null) {
                        return;
                    }

                    // Selecting the photo entry only acts on a change. It redraws the old row (if
                    // there was one) and the new row, then tells the listener that no template is
                    // applied. Clicking it again while it is selected does nothing.
                    if (position == 1) {
                        int previous = templateAdapter.selectedPosition;
                        templateAdapter.selectedPosition = position;
                        if (previous != position) {
                            if (previous != -1) {
                                templateAdapter.refreshItem(previous);
                            }
                            templateAdapter.refreshItem(position);
                            if (listener != null) {
                                listener.onTemplateCleared();
                            }
                        }
                        return;
                    }

                    // The cast assumes every position from 2 upward holds a BelribexMuban. The
                    // http prefix of the photo path is how remote templates are told apart from
                    // local ones.
                    BelribexMuban clicked = (BelribexMuban) templateAdapter.getItem(position);
                    if (!templateAdapter.isPro && clicked.getPhotoPath().startsWith("http")) {
                        // Locked remote templates are handled without moving the selection
                        fireDataChange = true;
                    } else {
                        int previous = templateAdapter.selectedPosition;
                        if (previous != position) {
                            templateAdapter.selectedPosition = position;
                            if (previous != -1) {
                                templateAdapter.refreshItem(previous);
                            }
                            templateAdapter.refreshItem(position);
                            fireDataChange = true;
                        } else {
                            // Clicking the selected template again deselects it
                            templateAdapter.selectedPosition = -1;
                            templateAdapter.refreshItem(position);
                            fireDataChange = false;
                        }
                    }

                    // A false value here means a template was just deselected, so only
                    // onTemplateCleared is fired.
                    if (fireDataChange) {
                        final BelribexMuban muban;

                        // Re-read so the branch below uses the current pro state rather than the
                        // one cached in onCreateView.
                        refreshProState();

                        // Positions and items are not changed after the selection step, so this
                        // reads the same template as the earlier lookup.
                        muban = (BelribexMuban) templateAdapter.getItem(position);

                        // This branch covers a non-pro user with a remote template. Depending on
                        // which ProChecker test passes, an event is reported and the payment
                        // screen may open. The template is not applied.
                        if (!isPro && muban.getPhotoPath().startsWith("http")) {
                            if (ProChecker.isPro(getHostContext())) {
                                SafeStatsSender.reportQuietly(getHostContext(), "edit_click_local_realtime_template", "to_pro_" + muban.getId());
                                SafeStatsSender.reportQuietly(getHostContext(), "pro_new_introduction", "从本地实时模板");
                                PaymentActivity.startWithTransition(getHostActivity(), "从本地实时模板");
                            } else {
                                SafeStatsSender.reportQuietly(getHostContext(), "edit_click_local_realtimel_template", "2_to_pro" + muban.getId());
                                if (ProChecker.isProLong(getHostContext())) {
                                    SafeStatsSender.reportQuietly(getHostContext(), "pro_long_introduction_new", "从本地实时模板");
                                    PaymentActivity.startWithTransition(getHostActivity(), "从本地实时模板");
                                }
                            }
                        } else if (isPro && muban.getPhotoPath().startsWith("http")) {
                            if (!LoliCamApplication.isNetworkConnected()) {
                                Toast.makeText(getHostContext(), getHostContext().getResources().getString(R.string.d2), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            final String zipPath = muban.getZipPath();
                            final String id = muban.getId();
                            // The request is signed with an MD5 of the app id, the current
                            // timestamp and the app secret joined in that order, and ts must carry
                            // the same timestamp.
                            String url = ApiConfig.baseUrl + "lolicam/checkResourceStatus.php";
                            String timestamp = TimeUtil.currentTimestamp();
                            Map params = new HashMap<>();
                            params.put("appId", ApiConfig.appId);
                            params.put("sign", Md5Utils.md5(ApiConfig.appId + timestamp + ApiConfig.appSecret));
                            params.put("ts", timestamp);
                            params.put("appversion", LoliCamApplication.getAppVersion());
                            params.put("osid", "2");
                            params.put("id", id);
                            params.put("type", "1");
                            ApiConfig.addCommonParams(params);
                            ApiConfig.post(url, params, new HttpCallback() {

                                @Override
                                public final void onSuccess(Object resultStr) {
                                    ResourceInfo resourceInfo;
                                    try {
                                        resourceInfo = JsonParser2.parse((String) resultStr, ResourceInfo.class);
                                    } catch (Exception e) {
                                        resourceInfo = null;
                                    }
                                    // The template is used only when the server reports enabled as
                                    // the string "1". A null or unreadable response or null data
                                    // shows R.string.ef and stops.
                                    if (resourceInfo == null || resourceInfo.getData() == null || !"1".equals(resourceInfo.getData().getEnabled())) {
                                        Toast.makeText(getHostContext(), getHostContext().getResources().getString(R.string.ef), Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // A "use" stat for this template id is uploaded only when
                                    // ProChecker.isPro holds at response time.
                                    if (ProChecker.isPro(getHostContext())) {
                                        List<ResStat> stats = new ArrayList<ResStat>();
                                        ResStat resStat = new ResStat();
                                        resStat.setType("use");
                                        resStat.setTid(muban.getId());
                                        stats.add(resStat);
                                        AdStatistics.uploadResStats(stats);
                                    }

                                    if (ProChecker.isPro(getHostContext())) {
                                        SafeStatsSender.reportQuietly(getHostContext(), "edit_click_local_realtime_template", "to_use_" + muban.getId());
                                    } else {
                                        SafeStatsSender.reportQuietly(getHostContext(), "edit_click_local_realtimel_template", "2_to_use_" + muban.getId());
                                    }

                                    // Applying the template is left to StickerUtils with the zip
                                    // path and id captured before the request. This fragment's
                                    // selection and listener are not involved.
                                    StickerUtils.broadcastTemplateWithFont(getHostActivity(), zipPath, muban.getId());
                                }

                                @Override
                                public final void onFailure(Exception e) {
                                }

                            });
                        } else {
                            // Local templates are given an id built from their list position
                            // before being handed to the listener. For example, the template at
                            // position 3 gets "L-3", so the id follows its current slot.
                            muban.setId("L-" + position);
                            if (listener != null) {
                                listener.onTemplateSelected(muban);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onTemplateCleared();
                        }
                    }
                }
            };
        }
        // The handler re-reads the flag on each click. This call sets the initial value when the
        // view is created.
        refreshProState();

        return view;
    }

    /**
     * ConfigChecker decides the flag from the host context plus one boolean and two string
     * resources. It needs an attached host, because getHostContext is dereferenced directly.
     */
    final void refreshProState() {
        isPro = ConfigChecker.check(getHostContext(),
                getHostContext().getResources().getBoolean(R.bool.h),
                getHostContext().getResources().getString(R.string.am),
                getHostContext().getResources().getString(R.string.ao));
    }

    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        if (templateAdapter != null) {
            templateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the local template list off the main thread. The result is combined with the leading
     * entries in onPostExecute, which runs on the main thread.
     */
    final class LoadTemplatesTask extends AsyncTask {

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The host is checked because listing templates needs an Activity. Returning null
            // makes onPostExecute skip the update.
            if (getHostActivity() == null) {
                return null;
            }
            return StickerUtils.listTemplates(getHostActivity());
        }

        @Override
        protected final void onPostExecute(Object result) {
            List<BelribexMuban> mubans = (List<BelribexMuban>) result;

            // With no host, no result or an empty list, the adapter keeps whatever items it had,
            // and the remote lists are not requested either.
            if (getHostActivity() == null || mubans == null || mubans.isEmpty()) {
                return;
            }

            // The order is: an optional null placeholder when the boolean resource is set, then
            // the photo path, then each local template. The click handler's position checks follow
            // this order.
            List list = new ArrayList<>();
            if (LoliCamApplication.instance.getResources().getBoolean(R.bool.j)) {
                list.add(null);
            }
            list.add(photoPath);
            for (int i = 0; i < mubans.size(); i++) {
                list.add(mubans.get(i));
            }
            templateAdapter.setItems(list, true);

            // Only a build with this exact package name queries the first endpoint. Other builds
            // query the second endpoint, and only when ProChecker.isPro holds.
            if (LoliCamApplication.instance.getPackageName().equals("com.cameras.sphoto")) {
                String url = ApiConfig.baseUrl + "sphoto/getLocalTemplate.php";
                String timestamp = TimeUtil.currentTimestamp();
                ApiConfig.request(url + "?appId=" + ApiConfig.appId + "&sign=" + Md5Utils.md5(ApiConfig.appId + timestamp + ApiConfig.appSecret) + "&ts=" + timestamp + "&appversion="
                        + LoliCamApplication.getAppVersion() + "&osid=2", new HttpCallback() {
                    @Override
                    public final void onSuccess(Object resultStr) {
                        TemplateSphotoInfo templateSphotoInfo;
                        try {
                            templateSphotoInfo = JsonParser2.parse((String) resultStr, TemplateSphotoInfo.class);
                        } catch (Exception e) {
                            // Unparseable JSON is rethrown as IllegalArgumentException with the
                            // raw response, while an empty data list just returns.
                            throw new IllegalArgumentException("Illegal JSON: " + resultStr);
                        }
                        if (templateSphotoInfo == null || templateSphotoInfo.getData() == null) {
                            return;
                        }

                        List<TemplateSphotoInfo.TemplateSphoto> templateSphotos = templateSphotoInfo.getData();
                        if (templateSphotos != null && templateSphotos.size() > 0 && templateAdapter != null) {
                            List templates = templateAdapter.items;
                            // Remote templates go after the two leading entries
                            int position = templates.size() > 1 ? 2 : 0;
                            for (TemplateSphotoInfo.TemplateSphoto templateSphoto : templateSphotos) {
                                BelribexMuban muban = new BelribexMuban();
                                muban.setId(templateSphoto.getTemplateId());
                                muban.setPhotoPath(templateSphoto.getImage());
                                muban.setZipPath(templateSphoto.getZipurl());
                                templates.add(position++, muban);
                            }

                            // The adapter's list is changed in place, so a full refresh is needed
                            // for the RecyclerView to see the inserted rows.
                            templateAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public final void onFailure(Exception e) {

                    }

                });
            } else if (ProChecker.isPro(getHostContext())) {
                // This mirrors the branch above. Only the endpoint path differs, and it runs only
                // when the user passes ProChecker.isPro at load time.
                String url = ApiConfig.baseUrl + "lolicam/getLocalTemplate.php";
                String timestamp = TimeUtil.currentTimestamp();
                ApiConfig.request(url + "?appId=" + ApiConfig.appId + "&sign=" + Md5Utils.md5(ApiConfig.appId + timestamp + ApiConfig.appSecret) + "&ts=" + timestamp + "&appversion="
                        + LoliCamApplication.getAppVersion() + "&osid=2", new HttpCallback() {
                    @Override
                    public final void onSuccess(Object resultStr) {
                        TemplateSphotoInfo templateSphotoInfo;
                        try {
                            templateSphotoInfo = JsonParser2.parse((String) resultStr, TemplateSphotoInfo.class);
                        } catch (Exception e) {
                            throw new IllegalArgumentException("Illegal JSON: " + resultStr);
                        }
                        if (templateSphotoInfo == null || templateSphotoInfo.getData() == null) {
                            return;
                        }

                        List<TemplateSphotoInfo.TemplateSphoto> templateSphotos = templateSphotoInfo.getData();
                        if (templateSphotos != null && templateSphotos.size() > 0 && templateAdapter != null) {
                            List templates = templateAdapter.items;
                            // Remote templates go after the two leading entries
                            int position = templates.size() > 1 ? 2 : 0;
                            for (TemplateSphotoInfo.TemplateSphoto templateSphoto : templateSphotos) {
                                BelribexMuban muban = new BelribexMuban();
                                muban.setId(templateSphoto.getTemplateId());
                                muban.setPhotoPath(templateSphoto.getImage());
                                muban.setZipPath(templateSphoto.getZipurl());
                                templates.add(position++, muban);
                            }

                            templateAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public final void onFailure(Exception e) {

                    }
                });
            }
        }
    }

    /**
     * The fragment opened from position 0 is cached here after the first lookup, so later clicks
     * only show it again.
     */
    StickerTemplateFragment moreFragment;
    /**
     * Set by the host. Every call site checks for null, so an unset listener silently drops the
     * callbacks.
     */
    TemplateListener listener;

    /**
     * Host callbacks: onTemplateCleared after a selection change, and onTemplateSelected with a local
     * template.
     */
    public interface TemplateListener {

        void onTemplateCleared();

        void onTemplateSelected(BelribexMuban muban);
    }
}
