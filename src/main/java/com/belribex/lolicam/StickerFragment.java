/*
 * Shows a horizontal strip of stickers, fills it from a background load, and reacts to taps on
 * stickers and on an "add" slot. onCreateView builds the RecyclerView and, when a resource flag
 * allows, creates StickerStripAdapter, starts StickerLoadTask and installs the click callback. The
 * task lists local photo stickers off the main thread. On the main thread it then merges an
 * optional leading null "add" slot, the stickers cached on LoliCamApplication.app.stickers, and
 * the local ones, and hands the list to the adapter. Depending on package name and
 * ProChecker.isPro, it then requests more stickers over HTTP and inserts them directly into the
 * adapter's items list just after the "add" slot. Taps on paths starting with "http" are gated by
 * pro state, local paths are broadcast straight away, and the "add" slot opens or re-shows
 * StickerPickerFragment.
 */
package com.belribex.lolicam;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.belribex.anycam.binding.PaymentActivity;
import com.belribex.lolicam.entity.ResStat;
import com.belribex.lolicam.entity.StickerInfo;
import com.belribex.lolicam.entity.StickerSphotoInfo;
import com.belribex.lolicam.entity.BelribexPhoto;
import com.belribex.lolicam.entity.BelribexSticker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The fields are shared by onCreateView, the click callback and the load task; all of them run on
 * the main thread, apart from doInBackground, which touches none of these fields.
 */
public class StickerFragment extends BaseFragment {
    /**
     * Assigned once in onCreateView; the HTTP callbacks in StickerLoadTask later insert into its
     * items list directly.
     */
    StickerStripAdapter adapter;
    /**
     * First set from ConfigChecker when the view is created, then re-evaluated on every item
     * click.
     */
    boolean isProUser;
    private RecyclerView recyclerView;
    /**
     * Resolved lazily in onAddClicked, first by looking up the fragment manager tag and only then
     * by creating a new instance.
     */
    StickerPickerFragment stickerStoreFragment;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup) {
        // attachToRoot is false because the returned view is attached by the fragment host, not by
        // this inflate call.
        View view = inflater.inflate(R.layout.bg, viewGroup, false);
        this.recyclerView = view.findViewById(R.id.hi);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, the notifyDataSetChanged calls made after remote inserts redraw
        // rows without change animations.
        this.recyclerView.setItemAnimator(null);
        // Gets its result from a boolean and two strings read from resources; the same call is
        // repeated in onItemClicked so later changes are picked up.
        this.isProUser = ConfigChecker.check(getActivity(), getActivity().getResources().getBoolean(R.bool.h), getActivity().getResources().getString(R.string.am), getActivity().getResources().getString(R.string.ao));
        // When this flag is off, no adapter is created and adapter stays null. onLocaleChanged and the
        // click callbacks check for null because of this.
        if (!LoliCamApplication.app.getResources().getBoolean(R.bool.o)) {
            return view;
        }
        this.adapter = new StickerStripAdapter(getActivity());
        this.recyclerView.setAdapter(this.adapter);
        // Both integer resources hold dp values and are converted to pixels here; endSpacing is
        // passed for both trailing arguments and itemSpacing for the first and third, with zeros
        // between.
        int endSpacing = DensityUtil.dpToPx(getActivity(), getActivity().getResources().getInteger(R.integer.av));
        int itemSpacing = DensityUtil.dpToPx(getActivity(), getActivity().getResources().getInteger(R.integer.au));
        this.recyclerView.addItemDecoration(new SpaceItemDecoration(itemSpacing, 0, itemSpacing, 0, endSpacing, endSpacing));
        // The task is started before the listener is assigned, but onPostExecute runs later on the
        // main thread, so the callback is in place before any items reach the adapter.
        new StickerLoadTask().execute(new Object[0]);
        this.adapter.listener = new StickerStripAdapter.Callback() {
            @Override
            public final void onItemClicked(int i) {
                if (StickerFragment.this.getActivity() != null && StickerFragment.this.adapter != null) {
                    // The cast expects every clickable sticker entry to be a BelribexPhoto or a
                    // subclass such as BelribexSticker.
                    BelribexPhoto belribexPhoto = (BelribexPhoto) StickerFragment.this.adapter.getItem(i);
                    String photoPath = belribexPhoto.getPhotoPath();
                    // The lowered copy is used only for the API-level check, which matches "http"
                    // anywhere in the path; the branch below uses a case-sensitive prefix test on
                    // the original path.
                    String lowerPath = photoPath.toLowerCase();
                    // Remote (realtime) stickers are not supported below API 18
                    if (lowerPath.contains("http") && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Toast.makeText(StickerFragment.this.getActivity(), StickerFragment.this.getString(R.string.b1), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Re-checked on each click so that a changed ConfigChecker result is used
                    // without recreating the view.
                    boolean isPro = ConfigChecker.check(StickerFragment.this.getActivity(), StickerFragment.this.getActivity().getResources().getBoolean(R.bool.h), StickerFragment.this.getActivity().getResources().getString(R.string.am), StickerFragment.this.getActivity().getResources().getString(R.string.ao));
                    if (StickerFragment.this.isProUser != isPro) {
                        StickerFragment.this.isProUser = isPro;
                    }
                    if (photoPath.startsWith("http")) {
                        // Not pro by config: the ProChecker state chooses the stats events and
                        // whether PaymentActivity opens. For example, with isPro and isProTrial
                        // false and isProLong true, it sends "2_to_pro" plus the id, then the
                        // long-introduction event, then opens payment. With all three false, only
                        // the first stats event is sent and nothing opens.
                        if (!StickerFragment.this.isProUser) {
                            if (ProChecker.isPro(StickerFragment.this.getContext())) {
                                SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "edit_click_local_realtime_sitkcer", "to_pro_" + belribexPhoto.getPhotoId());
                                SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "pro_new_introduction", "从本地实时贴纸");
                                PaymentActivity.startWithTransition(StickerFragment.this.getActivity(), "从本地实时贴纸");
                            } else if (ProChecker.isProTrial(StickerFragment.this.getContext())) {
                                SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "pro_introduction_2", "从本地实时贴纸");
                                PaymentActivity.startWithTransition(StickerFragment.this.getActivity(), "从本地实时贴纸");
                            } else {
                                SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "edit_click_local_realtime_sticker", "2_to_pro" + belribexPhoto.getPhotoId());
                                if (ProChecker.isProLong(StickerFragment.this.getContext())) {
                                    SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "pro_long_introduction_new", "从本地实时贴纸");
                                    PaymentActivity.startWithTransition(StickerFragment.this.getActivity(), "从本地实时贴纸");
                                }
                            }
                        } else {
                            // Only a BelribexSticker carries a file type; any other BelribexPhoto
                            // broadcasts null.
                            String fileType = null;
                            if (belribexPhoto instanceof BelribexSticker) {
                                fileType = ((BelribexSticker) belribexPhoto).getFileType();
                            }
                            if (ProChecker.isPro(StickerFragment.this.getContext())) {
                                // Only ProChecker.isPro users upload usage: a single ResStat of
                                // type "use" whose sid is the sticker's photo id.
                                List<ResStat> arrayList = new ArrayList<>();
                                ResStat resStat = new ResStat();
                                resStat.setType("use");
                                resStat.setSid(belribexPhoto.getPhotoId());
                                arrayList.add(resStat);
                                AdStatistics.uploadResStats(arrayList);
                            }
                            if (ProChecker.isPro(StickerFragment.this.getContext())) {
                                // The event key and the label prefix differ with ProChecker.isPro,
                                // so the two groups are counted apart.
                                SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "edit_click_local_realtime_sitkcer", "to_use_" + belribexPhoto.getPhotoId());
                            } else {
                                SafeStatsSender.reportQuietly(StickerFragment.this.getContext(), "edit_click_local_realtime_sticker", "2_to_use_" + belribexPhoto.getPhotoId());
                            }
                            // Receives the id, the remote path and the file type, which is null
                            // for a plain BelribexPhoto.
                            StickerUtils.addSticker(StickerFragment.this.getActivity(), belribexPhoto.getPhotoId(), belribexPhoto.getPhotoPath(), fileType);
                        }
                    } else {
                        // Local stickers are reported by adapter position, not by id: a tap at
                        // position 3 sends "L-3". Then the path is broadcast.
                        SafeStatsSender.reportQuietly(StickerFragment.this.getActivity(), "edit_click_local_sticker", "L-" + i);
                        StickerUtils.broadcastStickerPath(StickerFragment.this.getActivity(), photoPath);
                    }
                }
            }

            @Override
            public final void onAddClicked() {
                // getActivity is null once the fragment is detached, so a late click does nothing.
                if (StickerFragment.this.getActivity() != null) {
                    if (LoliCamApplication.isNetworkConnected()) {
                        SafeStatsSender.reportQuietly(StickerFragment.this.getActivity(), "edit_more_sticker_click", "有网络");
                        // Clear the "new stickers" marker once the store is opened
                        if (UserInfoPrefs.stickerNewShow == 1L) {
                            UserInfoPrefs.saveLong(StickerFragment.this.getActivity(), UserInfoPrefs.stickerNewShowKey, 0L);
                            StickerFragment.this.adapter.select(0);
                        }
                        ((CutpasteActivity) StickerFragment.this.getActivity()).updateNewDots();
                        // The store fragment is looked up by its class-name tag first, so an
                        // instance already in the fragment manager is reused (shown) rather than
                        // added twice.
                        if (StickerFragment.this.stickerStoreFragment == null) {
                            String name = StickerPickerFragment.class.getName();
                            StickerFragment.this.stickerStoreFragment = (StickerPickerFragment) StickerFragment.this.findFragment(name);
                            if (StickerFragment.this.stickerStoreFragment == null) {
                                StickerFragment.this.stickerStoreFragment = new StickerPickerFragment();
                                // A freshly added fragment returns here without the showFragment
                                // call below.
                                StickerFragment.this.addFragment(StickerFragment.this.stickerStoreFragment, R.id.db, name);
                                return;
                            }
                        }
                        // Reached when the field was already set or the fragment was found by tag,
                        // so the existing instance is shown instead of adding a second one.
                        StickerFragment.this.showFragment(StickerFragment.this.stickerStoreFragment);
                        return;
                    }
                    // Without a network, only the stats event and a short toast happen; the store
                    // is never opened.
                    SafeStatsSender.reportQuietly(StickerFragment.this.getActivity(), "edit_more_sticker_click", "无网络");
                    Toast.makeText(StickerFragment.this.getActivity(), R.string.d2, Toast.LENGTH_SHORT).show();
                }
            }
        };
        return view;
    }

    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        if (this.adapter != null) {
            // Rebinds every row so that views are redrawn under the new locale.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Raw AsyncTask: it takes no inputs, and its result is the List from listPhotoStickers, or
     * null when the fragment had no activity.
     */
    private class StickerLoadTask extends AsyncTask {
        private StickerLoadTask() {
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            // A null result makes onPostExecute skip everything, including the network requests.
            if (StickerFragment.this.getActivity() == null) {
                return null;
            }
            return StickerUtils.listPhotoStickers(StickerFragment.this.getActivity());
        }

        @Override
        protected final void onPostExecute(Object obj) {
            List list = (List) obj;
            // An empty or missing local list leaves the adapter untouched and also skips every
            // remote request below.
            if (StickerFragment.this.getActivity() != null && list != null && !list.isEmpty()) {
                List items = new ArrayList();
                // Placeholder entry for the leading "add" item
                if (LoliCamApplication.app.getResources().getBoolean(R.bool.i)) {
                    // The null slot is at index 0, which is why later inserts start at 1 when
                    // R.bool.i is true.
                    items.add(null);
                }
                // Stickers cached from an earlier vapor fetch come first. They get a thumb, a path
                // and a file type but no photo id, unlike the beans fetched below.
                List list2 = LoliCamApplication.app.stickers;
                if (list2 != null && list2.size() > 0) {
                    Iterator it = list2.iterator();
                    while (it.hasNext()) {
                        StickerInfo.Sticker sticker = (StickerInfo.Sticker) it.next();
                        BelribexSticker belribexSticker = new BelribexSticker();
                        belribexSticker.setThumb(sticker.getThumb());
                        belribexSticker.setPhotoPath(sticker.getImage());
                        belribexSticker.setFileType(sticker.getFileType());
                        items.add(belribexSticker);
                    }
                }
                // Order example: with the "add" slot, two cached and three local stickers, items
                // becomes [null, c1, c2, l1, l2, l3].
                for (int i = 0; i < list.size(); i++) {
                    items.add(list.get(i));
                }
                StickerFragment.this.adapter.setItems(items, true);
                // Only for this package, and only while the application cache is empty; a
                // successful fetch fills the cache, so later loads take the cached loop above
                // instead of requesting again.
                if (LoliCamApplication.app.getPackageName().equals("com.belribex.vapor")) {
                    if (LoliCamApplication.app.stickers == null || LoliCamApplication.app.stickers.size() <= 0) {
                        String url = ApiConfig.baseUrl + "vaporcam/getDynamicSticker.php";
                        String now = TimeUtil.currentTimestamp();
                        // sign is the MD5 of appId, the same timestamp sent as ts, and appSecret
                        // concatenated, so each request carries a matching ts and sign pair.
                        ApiConfig.request(url + "?appId=" + ApiConfig.appId + "&sign=" + Md5Utils.md5(ApiConfig.appId + now + ApiConfig.appSecret) + "&ts=" + now + "&appversion=" + LoliCamApplication.getAppVersion() + "&osid=2", new HttpCallback() {
                            @Override
                            public final void onFailure(Exception exception) {
                            }

                            @Override
                            public final void onSuccess(Object obj) {
                                String str = (String) obj;
                                StickerInfo.StickerList data;
                                try {
                                    // Any parse error is rethrown as IllegalArgumentException
                                    // carrying the raw response text.
                                    data = JsonParser2.parse(str, StickerInfo.class).getData();
                                } catch (Exception e) {
                                    throw new IllegalArgumentException("Illegal JSON: " + str);
                                }
                                if (data != null) {
                                    List<StickerInfo.Sticker> list = data.getList();
                                    if (list != null && list.size() > 0) {
                                        // Cached on the application object before the adapter
                                        // check, so the stickers are kept even if this fragment
                                        // has no adapter.
                                        LoliCamApplication.app.stickers = list;
                                        if (StickerFragment.this.adapter != null) {
                                            // This is the adapter's own list, mutated in place;
                                            // notifyDataSetChanged below makes the RecyclerView
                                            // show the inserts.
                                            List list2 = StickerFragment.this.adapter.items;
                                            // Insert after the leading "add" item when present
                                            int i = LoliCamApplication.app.getResources().getBoolean(R.bool.i) ? 1 : 0;
                                            for (StickerInfo.Sticker sticker : list) {
                                                BelribexSticker belribexSticker = new BelribexSticker();
                                                belribexSticker.setThumb(sticker.getThumb());
                                                belribexSticker.setPhotoPath(sticker.getImage());
                                                belribexSticker.setFileType(sticker.getFileType());
                                                // With the "add" slot and two stickers, they land at
                                                // indexes 1 and 2, and the entries already there
                                                // shift right by two.
                                                list2.add(i++, belribexSticker);
                                            }
                                            StickerFragment.this.adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
                // This branch and the vapor block above are separate checks. A vapor build can
                // therefore also reach the ProChecker.isPro branch below, while the sphoto package
                // always makes this request whatever its pro state.
                if (LoliCamApplication.app.getPackageName().equals("com.cameras.sphoto")) {
                    String url = ApiConfig.baseUrl + "sphoto/getLocalSticker.php";
                    String now = TimeUtil.currentTimestamp();
                    ApiConfig.request(url + "?appId=" + ApiConfig.appId + "&sign=" + Md5Utils.md5(ApiConfig.appId + now + ApiConfig.appSecret) + "&ts=" + now + "&appversion=" + LoliCamApplication.getAppVersion() + "&osid=2", new HttpCallback() {
                        @Override
                        public final void onFailure(Exception exception) {
                        }

                        @Override
                        public final void onSuccess(Object obj) {
                            String str = (String) obj;
                            StickerSphotoInfo stickerSphotoInfo;
                            try {
                                stickerSphotoInfo = JsonParser2.parse(str, StickerSphotoInfo.class);
                            } catch (Exception e) {
                                // As in the vapor callback, a parse error becomes
                                // IllegalArgumentException with the raw text.
                                throw new IllegalArgumentException("Illegal JSON: " + str);
                            }
                            if (stickerSphotoInfo != null && stickerSphotoInfo.getData() != null) {
                                List<StickerSphotoInfo.StickerSphotoBean> data = stickerSphotoInfo.getData();
                                if (data != null && data.size() > 0 && StickerFragment.this.adapter != null) {
                                    // These results are not cached on the application, so every
                                    // load task run requests and inserts them again.
                                    List list = StickerFragment.this.adapter.items;
                                    int size = LoliCamApplication.app.getResources().getBoolean(R.bool.i) ? 1 : 0;
                                    for (StickerSphotoInfo.StickerSphotoBean stickerSphotoBean : data) {
                                        BelribexSticker belribexSticker = new BelribexSticker();
                                        belribexSticker.setThumb(stickerSphotoBean.getThumb());
                                        belribexSticker.setPhotoPath(stickerSphotoBean.getImage());
                                        belribexSticker.setFileType(stickerSphotoBean.getFileType());
                                        // Unlike the cached stickers, these carry an id, which the
                                        // click handler uses for ResStat sid and for stats labels.
                                        belribexSticker.setPhotoId(stickerSphotoBean.getId());
                                        // size advances after each insert, keeping the fetched
                                        // order: with the "add" slot, three beans go to indexes 1,
                                        // 2 and 3.
                                        list.add(size, belribexSticker);
                                        size++;
                                    }
                                    StickerFragment.this.adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                } else if (ProChecker.isPro(StickerFragment.this.getContext())) {
                    // Any package other than sphoto makes this request only when ProChecker.isPro
                    // is true at load time.
                    String url = ApiConfig.baseUrl + "lolicam/getLocalSticker.php";
                    String now = TimeUtil.currentTimestamp();
                    ApiConfig.request(url + "?appId=" + ApiConfig.appId + "&sign=" + Md5Utils.md5(ApiConfig.appId + now + ApiConfig.appSecret) + "&ts=" + now + "&appversion=" + LoliCamApplication.getAppVersion() + "&osid=2", new HttpCallback() {
                        @Override
                        public final void onFailure(Exception exception) {
                        }

                        @Override
                        public final void onSuccess(Object obj) {
                            String str = (String) obj;
                            StickerSphotoInfo stickerSphotoInfo;
                            try {
                                stickerSphotoInfo = JsonParser2.parse(str, StickerSphotoInfo.class);
                            } catch (Exception e) {
                                // Parse failures surface as IllegalArgumentException with the raw
                                // response, as in the other callbacks.
                                throw new IllegalArgumentException("Illegal JSON: " + str);
                            }
                            if (stickerSphotoInfo != null && stickerSphotoInfo.getData() != null) {
                                List<StickerSphotoInfo.StickerSphotoBean> data = stickerSphotoInfo.getData();
                                // An empty data list or a missing adapter skips the insert
                                // entirely, and nothing is cached.
                                if (data != null && data.size() > 0 && StickerFragment.this.adapter != null) {
                                    List list = StickerFragment.this.adapter.items;
                                    // Inserts start after the leading "add" entry when the list has
                                    // one (R.bool.i), else at 0.
                                    int size = LoliCamApplication.app.getResources().getBoolean(R.bool.i) ? 1 : 0;
                                    for (StickerSphotoInfo.StickerSphotoBean stickerSphotoBean : data) {
                                        BelribexSticker belribexSticker = new BelribexSticker();
                                        belribexSticker.setThumb(stickerSphotoBean.getThumb());
                                        belribexSticker.setPhotoPath(stickerSphotoBean.getImage());
                                        belribexSticker.setFileType(stickerSphotoBean.getFileType());
                                        belribexSticker.setPhotoId(stickerSphotoBean.getId());
                                        // Each bean is placed just after the one before it, so the
                                        // fetched order is kept ahead of the entries already in
                                        // the list.
                                        list.add(size, belribexSticker);
                                        size++;
                                    }
                                    // A single full refresh after all inserts, rather than one per
                                    // item.
                                    StickerFragment.this.adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
