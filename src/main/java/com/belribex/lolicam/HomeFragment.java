/*
 * Builds the home screen: a three-column photo grid fed by a media scan, a collapsible list of
 * photo directories that picks which photos the grid shows, a camera entry, a settings button and
 * an optional banner ad fetched over HTTP. onCreateView wires every view and listener, then starts
 * the scan and loadBanner. The scan callback fills both adapters, and the directory listener swaps
 * the grid's photos. Picking a photo hands its path to CutpasteActivity in template, sticker or
 * plain mode, chosen from four fields, while the camera entry and the grid's add slot remove this
 * fragment instead. The panel flag is shared by three click handlers, and isPro is refreshed by
 * checkProStatus before each read in the shown code.
 */
package com.belribex.lolicam;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.belribex.commons.entity.Photo;
import com.belribex.commons.entity.PhotoDirectory;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.StatisticsInfo;

import java.util.List;

public class HomeFragment extends BaseFragment {
    /**
     * Set only by checkProStatus; a true value stops loadBanner from requesting a banner.
     */
    boolean isPro;
    /**
     * Read with templateUrl, stickerUrl and stickerFileType when a photo is picked to choose the
     * editor mode; none of the four is assigned in this class.
     */
    String templateId;
    String templateUrl;
    String stickerUrl;
    String stickerFileType;
    RelativeLayout expandablePanel;
    private ImageView homeImage;
    private RelativeLayout otherLayout;
    SimpleDraweeView headerImage;
    TextView directoryName;
    /**
     * Mirrors whether expandablePanel is visible; each of the three handlers that changes that
     * visibility also updates this flag, so the next toggle goes the right way.
     */
    boolean isPanelExpanded = false;
    private RelativeLayout albumNameToggle;
    private ImageView backButton;
    PhotoAdapter photoAdapter;
    PhotoDirectoryAdapter directoryAdapter;
    private RecyclerView photoGrid;
    private RecyclerView directoryList;
    private RelativeLayout cameraEntry;
    private RelativeLayout albumBar;
    private ViewGroup adContainer;
    private SimpleDraweeView adImage;
    /**
     * Optional and may stay null; it is told only about transitions that use a non-zero custom
     * animation.
     */
    AnimationStateListener animationListener;
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bp, container, false);
        cameraEntry = (RelativeLayout) view.findViewById(R.id.hs);
        cameraEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Analytics errors are swallowed so they never block the fragment removal
                    // below.
                    AnalyticsAgent.onEvent(getActivity(), "select_camera");
                } catch (Exception ignored) {
                }
                // getActivity() is null once the fragment is detached, and the removal is skipped
                // then.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.u, R.anim.v)
                            .remove(HomeFragment.this)
                            .commit();
                    // Runs the queued removal at once instead of on a later main-loop pass; if the
                    // manager is already executing transactions this throws IllegalStateException,
                    // which is ignored and leaves the commit queued.
                    try {
                        activity.getSupportFragmentManager().executePendingTransactions();
                    } catch (IllegalStateException ignored) {}
                }
            }
        });
        directoryName = (TextView) view.findViewById(R.id.kx);
        headerImage = (SimpleDraweeView) view.findViewById(R.id.e0);
        expandablePanel = (RelativeLayout) view.findViewById(R.id.ho);
        directoryList = (RecyclerView) view.findViewById(R.id.ia);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        directoryList.setLayoutManager(linearLayoutManager);
        photoGrid = (RecyclerView) view.findViewById(R.id.ie);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        gridLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        photoGrid.setLayoutManager(gridLayoutManager);
        albumBar = ((RelativeLayout) view.findViewById(R.id.i6));
        albumNameToggle = (RelativeLayout) view.findViewById(R.id.i7);
        // Found by tag rather than id, so a layout without this tag yields null and no back
        // listener is set.
        backButton = (ImageView) view.findViewWithTag("cameraBack");
        view.findViewById(R.id.i2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AnalyticsAgent.onEvent(getActivity(), "select_setting");
                } catch (Exception ignored) {
                }
                SettingActivity.start(getActivity());
            }
        });
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        homeImage = (ImageView) view.findViewWithTag("img_camera_home");
        // In full-screen mode the home image gets a top margin read in dp from an integer resource
        // and converted to pixels; its other margins are set to zero.
        if (homeImage != null
                && BelribexPrefs.getString(getContext(),
                UserInfoPrefs.fullScreenKey).equals("true")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeImage
                    .getLayoutParams();
            params.setMargins(0, DensityUtil.dpToPx(getContext(), getContext()
                    .getResources().getInteger(R.integer.i)), 0, 0);
            homeImage.setLayoutParams(params);
        }
        otherLayout = (RelativeLayout) view.findViewWithTag("layout_other");
        // Same full-screen offset for the other layout, using its own dp resource.
        if (otherLayout != null
                && BelribexPrefs.getString(getContext(),
                UserInfoPrefs.fullScreenKey).equals("true")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) otherLayout
                    .getLayoutParams();
            params.setMargins(0, DensityUtil.dpToPx(getContext(), getContext()
                    .getResources().getInteger(R.integer.j)), 0, 0);
            otherLayout.setLayoutParams(params);
        }

        adContainer = (ViewGroup) view.findViewById(R.id.an);
        adImage = (SimpleDraweeView) view.findViewById(R.id.a2);

        // Flips the flag and the visibility together, so a tap on the visible panel collapses it.
        expandablePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPanelExpanded) {
                    isPanelExpanded = false;
                    expandablePanel.setVisibility(View.GONE);
                } else {
                    isPanelExpanded = true;
                    expandablePanel.setVisibility(View.VISIBLE);
                }
            }
        });
        int radius = getResources().getInteger(R.integer.ao);
        // Paints albumBar a solid color; only the first four of the eight corner values carry the
        // radius, and the last four are zero.
        ShapeFactory.create().solidColor(getResources().getColor(R.color.gd)).cornerRadii(getActivity(), new float[]{radius, radius, radius, radius, 0, 0, 0, 0}).into(albumBar);
        // An empty listener still makes the bar clickable, so taps on it are consumed and do not
        // reach views behind it.
        albumBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Same toggle as the panel's own listener; here it opens the panel when it is collapsed.
        albumNameToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPanelExpanded) {
                    isPanelExpanded = false;
                    expandablePanel.setVisibility(View.GONE);
                } else {
                    isPanelExpanded = true;
                    expandablePanel.setVisibility(View.VISIBLE);
                }
            }
        });

        int spaceWidth = DensityUtil.dpToPx(getContext(), getContext().getResources().getInteger(R.integer.ap));
        int padding = DensityUtil.dpToPx(getContext(), getContext().getResources().getInteger(R.integer.aq));

        // Top padding is one spacing unit and bottom padding is its negative; for example, a 4 px
        // space gives top 4 and bottom -4. The same width goes to SpaceItemDecoration for all four
        // sides.
        photoGrid.setPadding(padding, spaceWidth, padding, spaceWidth * -1);
        photoGrid.addItemDecoration(new SpaceItemDecoration(spaceWidth, spaceWidth, spaceWidth, spaceWidth));

        directoryAdapter = new PhotoDirectoryAdapter(getActivity());
        directoryList.setAdapter(directoryAdapter);

        photoAdapter = new PhotoAdapter(getActivity());
        photoGrid.setAdapter(photoAdapter);

        // Until this callback runs, both adapters stay empty.
        MediaScanner.scan(getActivity(), new MediaScanner.PhotoPickerCallback() {
            @Override
            public void onDirectoriesLoaded(List<PhotoDirectory> directories) {
                // The scan can end after the camera entry removed this fragment; its next view
                // scans again.
                if (getActivity() == null) {
                    return;
                }
                // Index 0 is treated as the all-photos directory: it is renamed from a string
                // resource, and its photos seed the grid.
                directories.get(0).setName(getActivity().getResources().getString(R.string.da));
                directoryAdapter.setItems(directories, true);
                PhotoDirectory allDirectory = directories.get(0);
                String name = allDirectory.getName();
                directoryName.setText(name + " ");
                // The grid is filled only when the first directory has a photo list and a
                // non-empty path list; otherwise it keeps what it already held.
                if(allDirectory.getPhotos() != null && !allDirectory.getPhotoPaths().isEmpty()) {
                    photoAdapter.setItems(allDirectory.getPhotos(), true);
                }
            }
        });

        // Reads the chosen directory from the adapter's items, shows its photos and name, then
        // collapses the panel and clears the flag.
        directoryAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                PhotoDirectory directory = (PhotoDirectory) directoryAdapter.items.get(position);
                photoAdapter.setItems(directory.getPhotos(), true);
                directoryName.setText(directory.getName() + " ");
                isPanelExpanded = false;
                expandablePanel.setVisibility(View.GONE);
            }
        };
        photoAdapter.onItemSelectListener = new BaseListAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // Taps that arrive after the fragment is detached are ignored, since every branch
                // below needs the activity.
                if (photoAdapter == null || getActivity() == null) {
                    return;
                }
                // With an add button, position 0 is that button and not a photo. Every other
                // position, and any position when there is no button, is a photo. For example,
                // hasAddButton true with position 0 takes the else branch.
                if (!photoAdapter.hasAddButton || position != 0) {
                    try {
                        AnalyticsAgent.onEvent(getActivity(), "select_album");
                    } catch (Exception ignored) {
                    }

                    String path = ((Photo) photoAdapter.getItem(position)).getPath();
                    // Only a path that passes PhotoValidator.isValid opens the editor; a rejected
                    // path does nothing further here.
                    if (PhotoValidator.isValid(getActivity(), path, true)) {
                        // A template takes precedence and needs both its id and URL non-empty. A
                        // sticker is used only when there is no complete template, and it needs
                        // just a non-empty URL, so stickerFileType may be null. With neither, the
                        // plain photo mode opens.
                        if (templateId != null
                                && templateUrl != null
                                && !templateId.isEmpty()
                                && !templateUrl.isEmpty()) {
                            CutpasteActivity.startWithTemplate(getActivity(), path,
                                    templateId, templateUrl);
                        } else {
                            if (stickerUrl != null && !stickerUrl.isEmpty()) {
                                CutpasteActivity.startWithSticker(getActivity(), path,
                                        stickerUrl, stickerFileType);
                            } else {
                                CutpasteActivity.startWithPhoto(getActivity(), path);
                            }
                        }
                    }
                } else {
                    // The add slot acts like the camera entry: it reports the event, then removes
                    // this fragment with the same animations and runs the removal at once.
                    SafeStatsSender.reportQuietly(getActivity(), "select_camera", "从相册");
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.u, R.anim.v)
                                .remove(HomeFragment.this)
                                .commit();
                        try {
                            activity.getSupportFragmentManager().executePendingTransactions();
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        };

        loadBanner();

        return view;
    }

    @Override
    public final Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation;
        if (nextAnim == 0) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The listener is null-checked in each callback, so it can be set or cleared
                    // while the animation runs.
                    if (animationListener != null) {
                        animationListener.onTransitionStart(enter);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animationListener != null) {
                        animationListener.onTransitionEnd(enter);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        return animation;
    }

    public final void checkProStatus() {
        // Recomputed on each call from one boolean and two string resources passed to
        // ConfigChecker.check, so code that reads isPro calls this first instead of trusting an
        // earlier value.
        isPro = ConfigChecker.check(getActivity(),
                getResources().getBoolean(R.bool.h),
                getResources().getString(R.string.am),
                getResources().getString(R.string.ao));
    }

    public final void loadBanner() {

        checkProStatus();
        // A banner is requested only when the banner preference is the string "true" and the user
        // is not pro; in every other case the ad container is hidden at once.
        if (UserInfoPrefs.adPhotoBanner.equals("true") && !isPro) {

            RequestParams params = new RequestParams(getActivity());
            // BannerCallback is an inner class, so its responses reach this fragment's views
            // directly.
            params.callback = new BannerCallback();
            ApiConfig.request(ApiConfig.baseUrl + "lolicam/getBanner.php",
                    RequestParams.create(), params.callback);
        } else {
            adContainer.setVisibility(View.GONE);
        }

    }


    /**
     * Only onSuccess acts: a response of type "1" that carries a banner fills and shows adImage.
     */
    final class BannerCallback extends HttpCallback {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(Object o) {
            String result = (String) o;
            // 处理数据
            try {
                // Any failure in parsing or view setup inside this block is caught and ignored,
                // which leaves the views as far as they got.
                ApiAdResult jsonResult = JsonParser2.parseAdResult(result);
                String type = jsonResult.getData().getType();
                if (type.equals("1")) {
                    final ApiAdInfo info = jsonResult.getData().getBanner();
                    if (info != null) {
                        // set banner size
                        adImage.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams bannerParams = (FrameLayout.LayoutParams) adImage.getLayoutParams();
                        // The banner spans the screen width at a 64:10 ratio with integer
                        // division; for example, a 1080 px width gives 1080 * 10 / 64 = 168 px
                        // high.
                        bannerParams.width = screenWidth;
                        bannerParams.height = screenWidth * 10 / 64;
                        adImage.setLayoutParams(bannerParams);
                        adImage.setImageURI(Uri.parse(info.getImage()));
                        // record adstat if needed when show
                        AdStatistics.reportAdIfEnabled(2, 1, info.getId(), info.getIsStatAd());
                        adImage.setOnClickListener(new View.OnClickListener() {//set onClickListener
                            @Override
                            public void onClick(View v) {
                                // The link fields are read at click time from the same info that
                                // was captured when the banner was shown.
                                String linkType = info.getLinkType();
                                String linkId = info.getLinkId();
                                // record adstat if needed when click
                                AdStatistics.reportAdIfEnabled(2, 2, info.getId(), info.getIsStatAd());
                                if ("1".equals(linkType)) { // open inner webpage
                                    Intent intent = new Intent(getActivity(), WebActivity.class);
                                    intent.putExtra("url", linkId);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(
                                            R.anim.a5, R.anim.a6);
                                } else if ("2".equals(linkType)) { // open the link in another app
                                    Uri uri = Uri.parse(linkId);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } else if ("3".equals(linkType)) { // download app
                                    // record adstat when download
                                    AdStatistics.reportAdIfEnabled(2, 3, info.getId(), info.getIsStatAd());
                                    StatisticsInfo statistics = AdStatistics.buildStatistics(2, info.getId());
                                    // Statistics go with the download only when the ad's stat flag
                                    // is "1"; otherwise null is passed.
                                    StatisticsInfo stats = info.getIsStatAd().equals("1") ? statistics : null;
                                    // Without an application instance there is no download and no
                                    // toast; the toast appears only when startDownload returns
                                    // false.
                                    if (LoliCamApplication.instance != null &&
                                            !LoliCamApplication.instance.startDownload(linkId,
                                                    info.getName(), info.getMd5(), stats)) {
                                        Toast.makeText(getActivity(), getActivity().getResources()
                                                .getString(R.string.ft), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                } else if (type.equals("2")) {
                    if (getActivity().getResources().getBoolean(R.bool.r)) {
                        getActivity();
                        String image = getActivity().getResources().getString(R.string.a5);
                        String url = getActivity().getResources().getString(R.string.a6);
                        ViewGroup adContainer = HomeFragment.this.adContainer;
                    }
                }
            } catch (Exception e) {
            }

        }

        /**
         * A failed request leaves the ad container as it was; nothing is hidden here.
         */
        @Override
        public void onFailure(Exception e) {

        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * enter is true for this fragment's entering transition and false for its exit, as passed to
     * onCreateAnimation.
     */
    public interface AnimationStateListener {
        void onTransitionStart(boolean enter);

        void onTransitionEnd(boolean enter);
    }

}
