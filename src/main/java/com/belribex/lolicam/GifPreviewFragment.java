/*
 * Shows a preview-and-share screen with a preview area, a five-item share grid, an optional ad
 * image and two buttons that close the screen. onCreateView binds the views, sizes the ad slot and
 * builds the grid. Tapping a grid item shares filePath to one platform: as a link when it is an
 * .mp4 and as the file otherwise, with shareListener reporting the outcome. The gifImg cache
 * folder is shared with the GIF saver, which posts message 100 to ResultHandler when done; both
 * close buttons delete that folder first.
 */
package com.belribex.lolicam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.belribex.lolicam.entity.ApiAdInfo;
import com.belribex.lolicam.entity.ApiAdResult;
import com.belribex.lolicam.entity.StatisticsInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GifPreviewFragment extends BaseFragment {

    /**
     * Points at the fragment whose view was most recently created; onDestroy sets it back to null,
     * so callers must null-check it.
     */
    public static GifPreviewFragment instance = null;
    TextureView shareTextureView;
    View playIcon;
    View videoMask;
    SimpleDraweeView previewImage;
    TextView titleText;
    TextView hintText;
    ImageView shareIcon;
    View saveGifLayout;
    GridView shareGrid;
    private ShareGridAdapter shareAdapter;
    private List<Integer> iconResIds;
    private List<String> labels;
    /**
     * Assigned anew by the GIF saver's worker thread on each save.
     */
    ViewVideoRecorder gifEncoder;
    /**
     * Created lazily by the GIF saver, reused across saves, and dismissed by ResultHandler on
     * message 100.
     */
    Dialog progressDialog;
    boolean saving;
    /**
     * Set true by the saver's worker thread once the GIF is written. After that, save taps only
     * toast, and ResultHandler shows its toast only while this is true.
     */
    boolean isGifReady = false;
    /**
     * Path of the media to share or play; it must be set before a grid item is tapped, because the
     * share cases call toLowerCase on it. An .mp4 suffix in any letter case selects link sharing.
     */
    String filePath;
    /**
     * Set by the host before the ad request: true when the user has removed ads.
     */
    boolean adFree;
    /**
     * Created by the saver on the UI thread, so its messages are handled on that thread.
     */
    ResultHandler handler;
    private FrameLayout adContainer;
    SimpleDraweeView adImage;
    /**
     * Created lazily by PlayVideoClickListener; stopped here on pause or hide, and released on
     * destroy.
     */
    PlaylistPlayer videoPlayer = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Published first, so other classes can reach this fragment while it is alive.
        instance = this;
        View view = inflater.inflate(R.layout.bs, container, false);
        videoMask = view.findViewById(R.id.d2);
        previewImage = (SimpleDraweeView) view.findViewById(R.id.jg);
        titleText = (TextView) view.findViewById(R.id.jb);
        hintText = (TextView) view.findViewById(R.id.j7);
        shareIcon = (ImageView) view.findViewById(R.id.j_);
        shareGrid = (GridView) view.findViewById(R.id.j6);
        // This button deletes the frame cache, then removes only this fragment with custom
        // animations, leaving the host activity running.
        view.findViewById(R.id.j5).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BaseActivity activity = GifPreviewFragment.this.getHostActivity();
                // Analytics failures are swallowed so they cannot stop the close.
                try {
                    AnalyticsTracker.trackEvent(activity, "saved_exit");
                } catch (Exception ex) {
                }
                GifPreviewFragment.this.clearGifCache();
                BaseActivity hostActivity = GifPreviewFragment.this.getHostActivity();
                if (hostActivity != null) {
                    hostActivity.getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.u, R.anim.v).remove(GifPreviewFragment.this).commit();
                    try {
                        // Runs the removal at once; an IllegalStateException from the manager is
                        // ignored, and the committed removal is still pending.
                        hostActivity.getSupportFragmentManager().executePendingTransactions();
                    } catch (IllegalStateException ex) {
                    }
                }
            }
        });
        // This button finishes the host activity, and also MainActivity.instance when the boolean
        // resource R.bool.k is true and that instance is set. Every branch clears the frame cache
        // first.
        view.findViewById(R.id.j8).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (GifPreviewFragment.this.getHostActivity() != null && GifPreviewFragment.this.getHostActivity().getResources().getBoolean(R.bool.k)) {
                    if (MainActivity.instance != null) {
                        GifPreviewFragment.this.clearGifCache();
                        GifPreviewFragment.this.getHostActivity().finish();
                        MainActivity.instance.finish();
                    } else if (GifPreviewFragment.this.getHostActivity() != null) {
                        GifPreviewFragment.this.clearGifCache();
                        GifPreviewFragment.this.getHostActivity().finish();
                    }
                } else if (GifPreviewFragment.this.getHostActivity() != null) {
                    GifPreviewFragment.this.clearGifCache();
                    GifPreviewFragment.this.getHostActivity().finish();
                }
            }
        });
        // These views are looked up by tag, not id; shareTextureView and playIcon are read by
        // PlayVideoClickListener.
        saveGifLayout = view.findViewWithTag("saveGifLayoutTag");

        shareTextureView = (TextureView) view.findViewWithTag("sharePhotoTextureView");
        playIcon = view.findViewWithTag("sharePhotoPlayIcon");

        adImage = (SimpleDraweeView) view.findViewById(R.id.a2);
        // The ad image spans the full screen width at a 16:9 height. With screenWidth 1080, the
        // height is 1080 * 9 / 16 = 607, because integer division drops the .5.
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        l.width = screenWidth;
        int paddingVertical = screenWidth * 9 / 16;
        l.height = paddingVertical;
        adImage.setLayoutParams(l);
        adContainer = (FrameLayout) view.findViewById(R.id.d7);
        // Must run after shareGrid is bound, since it sets the adapter on it.
        initGridItems();
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Playback stops while the fragment is not in the foreground; the player object is kept
        // for reuse.
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding a fragment through a transaction does not pause it, so playback is stopped here
        // as well.
        if (hidden && videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The static reference is cleared so no caller reaches a destroyed fragment; the player is
        // stopped before it is released.
        instance = null;
        if (videoPlayer != null) {
            videoPlayer.stop();
            videoPlayer.release();
        }
    }

    /**
     * Deletes the gifImg frame folder under the app cache, the same folder the GIF saver reads
     * from; any exception is ignored.
     */
    public final void clearGifCache() {
        String gifDir = StorageHelper.getCacheDir(getHostActivity()).getAbsolutePath() + "/gifImg";
        try {
            FileUtils.deleteRecursively(gifDir);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the five labels and icons and attaches a fresh adapter. The icon order must match
     * the position switch in ShareGridAdapter: 0 is QQ, 1 QZONE, 2 SINA, 3 WEIXIN and 4
     * WEIXIN_CIRCLE. Reordering one without the other sends shares to the wrong platform.
     */
    private void initGridItems() {
        iconResIds = new ArrayList<>();
        labels = new ArrayList<>();

        labels.add(getHostActivity().getResources().getString(R.string.fn));
        iconResIds.add(Integer.valueOf(R.drawable.gs));
        labels.add(getHostActivity().getResources().getString(R.string.fr));
        iconResIds.add(Integer.valueOf(R.drawable.h3));
        labels.add(getHostActivity().getResources().getString(R.string.fo));
        iconResIds.add(Integer.valueOf(R.drawable.h1));
        labels.add(getHostActivity().getResources().getString(R.string.fq));
        iconResIds.add(Integer.valueOf(R.drawable.h2));
        labels.add(getHostActivity().getResources().getString(R.string.fm));
        iconResIds.add(Integer.valueOf(R.drawable.gr));
        shareAdapter = new ShareGridAdapter(getHostActivity());
        shareGrid.setAdapter(shareAdapter);
    }

    /**
     * Builds a link share to AppConfig.SHARE_URL with the given title and description and a
     * thumbnail made from the host activity; .mp4 files are shared this way instead of as the
     * file.
     */
    private ShareWebMedia buildVideoMedia(String title, String description) {
        ShareWebMedia web = new ShareWebMedia(AppConfig.SHARE_URL);
        web.setTitle(title);
        web.setDescription(description);
        web.setThumb(new ThumbImage(getHostActivity()));
        return web;
    }

    @Override
    public final void onLocaleChanged(Locale locale) {
        super.onLocaleChanged(locale);
        titleText.setText(getResourceString(R.string.fp));
        hintText.setText(getResourceString(R.string.fi));
        initGridItems();
    }

    /**
     * Requires an attached host activity.
     */
    private String getResourceString(int i) {
        return getHostActivity().getResources().getString(i);
    }

    /**
     * Turns the saver's completion message into UI feedback on the thread that created the
     * handler. It holds the fragment only weakly, so a pending message does not keep a closed
     * fragment alive.
     */
    final class ResultHandler extends Handler {
        private WeakReference<GifPreviewFragment> activityRef;

        public ResultHandler(GifPreviewFragment activity) {
            activityRef = new WeakReference<GifPreviewFragment>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by SaveGifClickListener after the GIF is written and scanned. The dialog is
                // dismissed whenever the fragment is still reachable, and the toast shows only if
                // isGifReady is true.
                case 100:
                    GifPreviewFragment fm = activityRef.get();
                    if (fm != null) {
                        if (fm.progressDialog != null) {
                            fm.progressDialog.dismiss();
                        }
                        // Reads isGifReady from the enclosing fragment, which is the same fragment
                        // held by activityRef when the handler is built the way the saver builds
                        // it.
                        if (isGifReady) {
                            Toast.makeText(fm.getHostActivity(), R.string.c4, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Feeds the share grid with one cell per entry in iconResIds, each identified by its position.
     */
    public final class ShareGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ShareGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return iconResIds.size();
        }

        @Override
        public final Object getItem(int position) {
            return iconResIds.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder is made on every call but kept only when a cell is inflated; recycled
            // cells use the holder stored in their tag.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ah, null);
                viewHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.ad);
                viewHolder.itemIcon = (ImageView) convertView.findViewById(R.id.j9);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The listener is replaced on every bind, so a recycled cell always acts on its
            // current position.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Every case logs the tap and then checks filePath. An .mp4 is shared as a web
                    // link through buildVideoMedia with strings for that platform; anything else
                    // is shared as the file at ThumbImage.Quality.QUALITY. For example, a path
                    // ending in ".MP4" is lowercased first and still takes the link branch.
                    switch (position) {
                        case 0:
                            SafeStatsSender.reportQuietly(getHostActivity(), "saved_share", "QQ");
                            String filePath = GifPreviewFragment.this.filePath;
                            if (filePath.toLowerCase().endsWith(".mp4")) {
                                String m_title = getAppContext().getString(R.string.f_);
                                String m_description = getAppContext().getString(R.string.f4);
                                new ShareAction(getHostActivity()).setPlatform(ShareMedia.QQ).withMedia(buildVideoMedia(m_title, m_description)).setCallback(GifPreviewFragment.this.shareListener).share();
                                return;
                            }
                            ThumbImage tiqq = new ThumbImage(getHostActivity(), new File(filePath));
                            tiqq.quality = ThumbImage.Quality.QUALITY;
                            new ShareAction(getHostActivity()).setPlatform(ShareMedia.QQ).withMedia(tiqq).setCallback(GifPreviewFragment.this.shareListener).share();
                            return;
                        case 1:
                            SafeStatsSender.reportQuietly(getHostActivity(), "saved_share", "QQ空间");
                            String filePath2 = GifPreviewFragment.this.filePath;
                            if (filePath2.toLowerCase().endsWith(".mp4")) {
                                String m_title2 = getAppContext().getString(R.string.fa);
                                String m_description2 = getAppContext().getString(R.string.f5);
                                new ShareAction(getHostActivity()).setPlatform(ShareMedia.QZONE).withMedia(buildVideoMedia(m_title2, m_description2)).setCallback(GifPreviewFragment.this.shareListener).share();
                                return;
                            }
                            ThumbImage tiqzone = new ThumbImage(getHostActivity(), new File(filePath2));
                            tiqzone.quality = ThumbImage.Quality.QUALITY;
                            new ShareAction(getHostActivity()).setPlatform(ShareMedia.QZONE).withMedia(tiqzone).setCallback(GifPreviewFragment.this.shareListener).share();
                            return;
                        // The SINA share also attaches text, taken from a different string for
                        // video links than for images.
                        case 2:
                            SafeStatsSender.reportQuietly(getHostActivity(), "saved_share", "微博");
                            String filePath3 = GifPreviewFragment.this.filePath;
                            if (filePath3.toLowerCase().endsWith(".mp4")) {
                                String m_title3 = getAppContext().getString(R.string.fb);
                                String m_description3 = getAppContext().getString(R.string.f6);
                                String m_text = getAppContext().getString(R.string.f8);
                                new ShareAction(getHostActivity()).setPlatform(ShareMedia.SINA).withMedia(buildVideoMedia(m_title3, m_description3)).withText(m_text).setCallback(GifPreviewFragment.this.shareListener).share();
                                return;
                            }
                            ThumbImage tiweibo = new ThumbImage(getHostActivity(), new File(filePath3));
                            tiweibo.quality = ThumbImage.Quality.QUALITY;
                            new ShareAction(getHostActivity()).setPlatform(ShareMedia.SINA).withMedia(tiweibo).withText(getHostActivity().getResources().getString(R.string.d_)).setCallback(GifPreviewFragment.this.shareListener).share();
                            return;
                        case 3:
                            SafeStatsSender.reportQuietly(getHostActivity(), "saved_share", "微信");
                            String filePath4 = GifPreviewFragment.this.filePath;
                            if (filePath4.toLowerCase().endsWith(".mp4")) {
                                String m_title4 = getAppContext().getString(R.string.fc);
                                String m_description4 = getAppContext().getString(R.string.f7);
                                new ShareAction(getHostActivity()).setPlatform(ShareMedia.WEIXIN).withMedia(buildVideoMedia(m_title4, m_description4)).setCallback(GifPreviewFragment.this.shareListener).share();
                                return;
                            }
                            ThumbImage tiweixin = new ThumbImage(getHostActivity(), new File(filePath4));
                            tiweixin.quality = ThumbImage.Quality.QUALITY;
                            new ShareAction(getHostActivity()).setPlatform(ShareMedia.WEIXIN).withMedia(tiweixin).setCallback(GifPreviewFragment.this.shareListener).share();
                            return;
                        case 4:
                            SafeStatsSender.reportQuietly(getHostActivity(), "saved_share", "朋友圈");
                            String filePath5 = GifPreviewFragment.this.filePath;
                            if (filePath5.toLowerCase().endsWith(".mp4")) {
                                String m_title5 = getAppContext().getString(R.string.f9);
                                String m_description5 = getAppContext().getString(R.string.f3);
                                new ShareAction(getHostActivity()).setPlatform(ShareMedia.WEIXIN_CIRCLE).withMedia(buildVideoMedia(m_title5, m_description5)).setCallback(GifPreviewFragment.this.shareListener).share();
                                return;
                            }
                            ThumbImage tiweixincircle = new ThumbImage(getHostActivity(), new File(filePath5));
                            tiweixincircle.quality = ThumbImage.Quality.QUALITY;
                            new ShareAction(getHostActivity()).setPlatform(ShareMedia.WEIXIN_CIRCLE).withMedia(tiweixincircle).setCallback(GifPreviewFragment.this.shareListener).share();
                            return;
                        default:
                            return;
                    }
                }
            });
            // The icon is set as the background and reassigned on every bind, so recycled cells
            // show the right one.
            viewHolder.itemIcon.setBackgroundResource(iconResIds.get(position));
            return convertView;
        }

        /**
         * Caches the two views of a cell so that recycled cells skip findViewById.
         */
        public final class ViewHolder {
            RelativeLayout itemLayout;
            ImageView itemIcon;
        }
    }

    /**
     * Handles the ad request response. Only onSuccess acts; start, failure and finish do nothing.
     */
    final class AdLoadCallback extends HttpCallback {
        /**
         * Delegates to the no-argument constructor.
         */
        AdLoadCallback(byte b) {
            this();
        }

        AdLoadCallback() {
        }

        @Override
        public final void onStart() {
        }

        @Override
        public final void onSuccess(Object o) {
            // The response body arrives as a String. Any cast, parse or missing-field error is
            // caught below and leaves the ad slot unchanged.
            String apiAdResultd = (String) o;
            try {
                ApiAdResult apiAdResult = JsonParser2.parseAdResult(apiAdResultd);
                String type = apiAdResult.getData().getType();
                // Type "1" shows the interstitial image in adImage with animations autoplaying,
                // reports it, and wires clicks to its link. A null type throws, and the catch
                // below swallows it.
                if (type.equals("1")) {
                    final ApiAdInfo info = apiAdResult.getData().getInterstitial();
                    if (info != null) {
                        adImage.setVisibility(View.VISIBLE);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(info.getImage()));
                        builder.setAutoPlayAnimations(true);
                        DraweeController controller = builder.build();
                        adImage.setController(controller);
                        AdStatistics.reportAdIfEnabled(3, 1, info.getId(), info.getIsStatAd());
                        adImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                // The link type selects the action: "1" opens the link in
                                // WebActivity with a transition, "2" hands it to any app through
                                // ACTION_VIEW, and "3" starts an app-level download. Any other
                                // value only reports the click.
                                String linkType = info.getLinkType();
                                String linkContent = info.getLinkId();
                                AdStatistics.reportAdIfEnabled(3, 2, info.getId(), info.getIsStatAd());
                                if ("1".equals(linkType)) {
                                    Intent intent = new Intent(getHostActivity(), WebActivity.class);
                                    intent.putExtra("url", linkContent);
                                    getHostActivity().startActivity(intent);
                                    getHostActivity().overridePendingTransition(R.anim.a5, R.anim.a6);
                                } else if ("2".equals(linkType)) {
                                    Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(linkContent));
                                    startActivity(intent2);
                                } else if ("3".equals(linkType)) {
                                    AdStatistics.reportAdIfEnabled(3, 3, info.getId(), info.getIsStatAd());
                                    StatisticsInfo statisticsInfo = AdStatistics.buildStatistics(3, info.getId());
                                    // Download statistics are passed only when the ad's isStatAd
                                    // flag is "1"; otherwise null is sent.
                                    if (!info.getIsStatAd().equals("1")) {
                                        statisticsInfo = null;
                                    }
                                    // A toast appears only when the application instance exists
                                    // and startDownload returns false; when that instance is null,
                                    // nothing happens.
                                    if (LoliCamApplication.instance != null && !LoliCamApplication.instance.startDownload(linkContent, info.getName(), info.getMd5(), statisticsInfo)) {
                                        Toast.makeText(getHostActivity(), getHostActivity().getResources().getString(R.string.ft), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                } else if (type.equals("2") && getHostActivity().getResources().getBoolean(R.bool.r) && WelcomeActivity.permissionGranted) {
                    adContainer.setVisibility(View.VISIBLE);
                    getHostActivity();
                    getHostActivity().getResources().getString(R.string.a5);
                    getHostActivity().getResources().getString(R.string.a9);
                    adContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public final void onFailure(Exception exception) {
        }

        @Override
        public final void onFinish() {
        }
    }

    /**
     * Receives the outcome of every grid share. Success, error and cancel each toast the platform
     * name followed by a result string and log a matching result event, and onStart does nothing.
     * Each callback skips its work when there is no host activity.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public final void onStart(ShareMedia platform) {
        }

        @Override
        public final void onResult(ShareMedia platform) {
            if (GifPreviewFragment.this.getHostActivity() != null) {
                Toast.makeText(GifPreviewFragment.this.getHostActivity(), platform + GifPreviewFragment.this.getHostActivity().getResources().getString(R.string.fl), Toast.LENGTH_SHORT).show();
                SafeStatsSender.reportQuietly(GifPreviewFragment.this.getHostActivity(), "saved_share_result", "成功");
            }
        }

        @Override
        public final void onError(ShareMedia platform, Throwable t) {
            if (GifPreviewFragment.this.getHostActivity() != null) {
                Toast.makeText(GifPreviewFragment.this.getHostActivity(), platform + GifPreviewFragment.this.getHostActivity().getResources().getString(R.string.fk), Toast.LENGTH_SHORT).show();
                SafeStatsSender.reportQuietly(GifPreviewFragment.this.getHostActivity(), "saved_share_result", "失败");
            }
        }

        @Override
        public final void onCancel(ShareMedia platform) {
            if (GifPreviewFragment.this.getHostActivity() != null) {
                Toast.makeText(GifPreviewFragment.this.getHostActivity(), platform + GifPreviewFragment.this.getHostActivity().getResources().getString(R.string.fj), Toast.LENGTH_SHORT).show();
                SafeStatsSender.reportQuietly(GifPreviewFragment.this.getHostActivity(), "saved_share_result", "取消");
            }
        }
    };
}
