/*
 * Runs a photo editor screen: it loads the photo given in its arguments on a worker thread, shows
 * it in bgImageView and feeds it to an ImageFilterProcessor for filters and adjustments.
 * Broadcasts with the action "cutpaststicker.android.USER_ACTION" load templates (meta.json from
 * an unzipped folder, read in TemplateLoadTask) or stickers, which land in contentLayout. Stickers
 * are tracked in several lists that must stay in step: stickerChildren for user stickers,
 * netImageItems for animated wrappers, and belribexPhotos, indexedStickers and stickerViews for
 * template stickers. Sticker views report taps through handleMessage, which shows the selection
 * frame, deletes, flips, adds copies or opens the opacity panel. buildHdCanvas turns the current
 * screen state into an HdCanvas layer list for the full-size save.
 */
package com.belribex.lolicam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belribex.entity.Adjustment;
import com.belribex.entity.AdjustmentData;
import com.belribex.entity.FilterData;
import com.belribex.entity.FilterInfo;
import com.belribex.entity.HdCanvas;
import com.belribex.entity.SubHdCanvas;
import com.belribex.lolicam.brush.ScrawlView;
import com.belribex.lolicam.entity.ResStat;
import com.belribex.lolicam.entity.TuleEdtData;
import com.belribex.lolicam.entity.TuleEdtStickers;
import com.belribex.lolicam.entity.BelribexMuban;
import com.belribex.lolicam.entity.BelribexPhoto;
import com.belribex.lolicam.widget.cropper.BgImageView;
import com.belribex.lolicam.widget.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import com.google.gson.Gson;

public class CutpasteEditFragment extends BaseFragment implements StickerView.StickerCallback {
	/**
	 * Lower bound for the saved image's longer side: a photo whose longer side is 600 px is still
	 * exported at 800.
	 */
	private final int minDimension = 800;
	/**
	 * Heap limit in megabytes; when Runtime.maxMemory is at or below it, buildHdCanvas swaps
	 * maxOutputDim for lowMemMaxDim.
	 */
	private final int memThresholdMb = 256;
	/**
	 * refreshMaxDimension picks from these three caps: 2000 normally and 1200 on a small heap for
	 * pro with high resolution on, and 1000 in every other case.
	 */
	private final int dimensionLarge = 1200;
	private final int dimensionXLarge = 2000;
	private final int dimensionMedium = 1000;
	/**
	 * Written by refreshMaxDimension at the start of each save; buildHdCanvas may then lower
	 * maxOutputDim to lowMemMaxDim.
	 */
	private int maxOutputDim;
	private int lowMemMaxDim;
	private boolean isPro;
	/**
	 * Limit for calcTotalStickerSize, which adds up the longer side of each static sticker in
	 * pixels; ten stickers with a 1024 px longer side reach it exactly and block further non-gif
	 * stickers.
	 */
	private static int maxStickerArea = 10240;

	private String photoPath = "";
	RelativeLayout canvasLayout;
	private FrameLayout bgFrame;
	RelativeLayout contentLayout;
	private RelativeLayout topBarLayout;
	ImageView topLetterbox;
	ImageView bottomLetterbox;
	private RelativeLayout stickerControlLayout;
	FrameLayout toolbarFrame;
	private View topBorder;
	private View rightBorder;
	private View bottomBorder;
	private View leftBorder;
	private ImageView deleteIcon;
	private ImageView flipIcon;
	private ImageView rotateIcon;
	private ImageView scaleIcon;
	LinearLayout opacityPanel;
	private TextView titleText;
	private ImageView okButton;
	private ImageView closeButton;
	private ImageView lightBgButton;
	private ImageView darkBgButton;
	private SeekBar opacitySeekBar;
	private RelativeLayout bgLayout;
	CropImageView cropView;
	BgImageView bgImageView;
	/**
	 * Template stickers, added in index order at the end of applyTemplate; getAllStickers casts
	 * every entry to StickerView.
	 */
	public List<View> stickerViews;
	/**
	 * One entry per template sticker that was built, pairing the file path with its StickerView;
	 * case 5 of handleMessage and resetState remove views through it.
	 */
	private List<BelribexPhoto> belribexPhotos;
	/**
	 * Wrappers for animated stickers; the URL broadcast refuses a gif sticker once three are
	 * present, and findStickerWrapper searches here.
	 */
	public List<AnimatedStickerView> netImageItems;
	/**
	 * User-added stickers as placed in contentLayout: plain StickerViews or AnimatedStickerView
	 * wrappers.
	 */
	private List<View> stickerChildren = new ArrayList<>();
	public int stickerPadding;
	/**
	 * Sticker whose frame and icons showStickerControls last drew; the delete, flip and rotate
	 * listeners act on it.
	 */
	StickerView selectedSticker;
	private double stickerAreaWidth = 0;
	private double stickerAreaHeight = 0;
	private int stickerIndex = 0;
	/**
	 * Template index to sticker view; a later sticker with the same index replaces the earlier one
	 * here, and sortedStickerViews orders the keys.
	 */
	public Map<Integer, View> indexedStickers = new LinkedHashMap<>();

	private ActionReceiver actionReceiver;
	private IntentFilter intentFilter;

	public boolean skipRefresh = false;
	/**
	 * Width over height of the editing canvas; 0 until the photo has loaded and refreshBgRatio
	 * sets it.
	 */
	float aspectRatio = 0f;

	private String bgImagePath;
	SvgMaskView svgView;
	/**
	 * Sticker whose opacity the panel edits, set by message 23 and cleared by deselectSticker.
	 */
	StickerView activeSticker;

	ImageFilterProcessor imageProcessor;
	Bitmap bgBitmap;
	/**
	 * Last filtered background; setTouching shows bgBitmap in its place while the user touches.
	 */
	Bitmap processedBitmap;
	ScrawlViewFragment scrawlFragment;
	String pendingName;

	public String templateId = "";
	AdjustmentData adjustmentData = new AdjustmentData();
	FilterData filterData;
	FilterInfo filterInfo;

	/**
	 * Opacity percent of activeSticker, kept in 10..100 by OpacitySeekListener.
	 */
	private int opacity = 100;
	private int availableHeight;

	ViewVideoRecorder videoRecorder;

	/**
	 * Canvas ratio in force; applyTemplate sets it from the template, or keeps it in original
	 * preview, and setScale compares against it.
	 */
	private float currentScale;

	EditStateListener editStateListener;
	BgImageCallback bgImageCallback;
	/**
	 * Directory and meta JSON of the last applied template, kept so setScale can rebuild the
	 * template at a new ratio.
	 */
	private String lastDir;
	private String lastJson;
	boolean isOriginalPreview = false;
	/**
	 * Pixels taken by the bars, 195 dp converted in onCreateView; the editing area height is
	 * screen height minus this.
	 */
	private int chromeHeight = 0;

	/**
	 * Pending template and sticker requests replayed by ShowPhotoRunnable once the photo is on
	 * screen.
	 */
	String templateUrl;
	String stickerUrl;
	String stickerFileType;
	float cropScale;
	private String lastTemplateDir;

	/**
	 * The path is stored in the arguments bundle, which the platform keeps across fragment
	 * recreation; onCreateView reads it back and hands it to PhotoLoadRunnable.
	 */
	public static CutpasteEditFragment newInstance(String photoPath) {
		CutpasteEditFragment fragment = new CutpasteEditFragment();
		Bundle args = new Bundle();
		args.putString("photoPath", photoPath);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * beforeAddSticker runs before a sticker from a URL broadcast is loaded; onBgChanged runs
	 * through notifyBgChanged after a local sticker load or a refused offline one.
	 */
	public interface EditStateListener {
		void onBgChanged();
		void beforeAddSticker();
	}

	/**
	 * Receives background layer events: setEditable follows opacity editing, setBgArea and
	 * applyFilter take template values, and the undo and redo methods relay scrawl state.
	 */
	public interface BgImageCallback {
		void setBgArea(float degrees, float scale, float left, float top, float right, float bottom);
		void setEditable(boolean editable);
		void applyFilter(String filterJson);
		void setBgPath(String bgPath);
		void setBgVisible(boolean visible);
		void setScrawlVisible(boolean visible);
		void onImageSaved(String imagePath);
		void onUndoStateChanged(boolean enabled);
		void onRedoStateChanged(boolean enabled);
	}

	/**
	 * Fits the template's SVG outline to the mask view and hands it the path, fill bitmap, fill
	 * colour and mode before a redraw. Reached from SvgDelayRunnable 100 ms after the view is
	 * added, because getWidth and getHeight read 0 until layout and fitPath scales to them.
	 */
	void applySvgInfo(SvgMaskView maskView, TuleEdtData.SvgInfo info) {
		float svgWidth = 1000.0f;
		Path path = SvgPathParser.parse(info.getSvg());
		float width = info.getWidth();
		float height = info.getHeight();
		// Either side being 0 makes both 1000, so a template giving only a width of 500 is still
		// fitted as 1000 by 1000.
		if (width != 0.0f && height != 0.0f) {
			svgWidth = width;
		} else {
			// Templates without an SVG size fall back to a 1000x1000 canvas.
			info.setWidth(1000.0f);
			info.setHeight(1000.0f);
			height = 1000.0f;
		}
		Path fittedPath = SvgPathParser.fitPath(path, svgWidth, height, maskView.getWidth(), maskView.getHeight(), info.isDragSvg());
		Bitmap maskBitmap = BitmapUtils.decodeBitmap(getHostActivity(), info.getFile(), null);
		String mode = info.getMode();
		// Color.parseColor throws IllegalArgumentException unless the template fill is six or
		// eight hex digits, such as "ff0000".
		int fillColor = Color.parseColor("#" + info.getFill());
		boolean dragSvg = info.isDragSvg();
		// All fields are set before invalidate so the next draw sees a consistent shape, bitmap
		// and colour.
		maskView.shapePath = fittedPath;
		maskView.fillBitmap = maskBitmap;
		maskView.fillColor = fillColor;
		maskView.drawMode = mode;
		maskView.useSolidColor = dragSvg;
		maskView.invalidate();
	}

	/**
	 * Hides or shows the toolbar frame and sticker layer together; toolbarFrame must be set, while
	 * a null contentLayout is skipped.
	 */
	void setEditLayersHidden(boolean hidden) {
		if (!hidden) {
			toolbarFrame.setVisibility(View.VISIBLE);
		} else {
			toolbarFrame.setVisibility(View.GONE);
		}
		if (contentLayout != null) {
			if (!hidden) {
				contentLayout.setVisibility(View.VISIBLE);
			} else {
				contentLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces any existing processor, releasing it first so two renderers never hold the old
	 * bitmap.
	 */
	void initImageProcessor(Bitmap bitmap) {
		if (imageProcessor != null) {
			imageProcessor.release();
		}
		String label = getHostActivity().getString(R.string.c6);
		imageProcessor = new ImageFilterProcessor(getHostActivity(), bitmap, true, label);
		ImageFilterProcessor processor = imageProcessor;
		// Filter results come back through FilterRenderListener, which posts them to the UI
		// thread.
		processor.renderer.listener = new FilterRenderListener(this);
		// Resumed right away because the photo loads after onResume has usually run, when
		// imageProcessor was still null and nothing resumed it.
		imageProcessor.resume();
	}

	/**
	 * chromeHeight (195 dp) is reserved for the bars; the editing area is screenWidth by screen
	 * height minus that. The photo loads on a separate thread. The receiver is built here,
	 * registered in onResume and unregistered in onPause.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View bgView = inflater.inflate(R.layout.bc, container, false);
		chromeHeight = DensityUtil.dpToPx(getHostActivity(), 195.0f);
		canvasLayout = (RelativeLayout) bgView.findViewById(R.id.hu);
		bgFrame = (FrameLayout) bgView.findViewById(R.id.d1);
		contentLayout = (RelativeLayout) bgView.findViewById(R.id.i4);
		topBarLayout = (RelativeLayout) bgView.findViewById(R.id.hv);
		// topBarLayout and bgImageView both take the full editing area; applyAspectRatio and
		// buildHdCanvas compute with the same width and height, so these sizes must stay in step.
		ViewGroup.LayoutParams topBarParams = topBarLayout.getLayoutParams();
		topBarParams.width = screenWidth;
		topBarParams.height = getScreenHeight() - chromeHeight;
		topBarLayout.setLayoutParams(topBarParams);
		topLetterbox = (ImageView) bgView.findViewById(R.id.e8);
		bottomLetterbox = (ImageView) bgView.findViewById(R.id.e9);
		toolbarFrame = (FrameLayout) bgView.findViewById(R.id.d3);
		stickerControlLayout = (RelativeLayout) bgView.findViewById(R.id.i5);

		// The four frame lines and four icons are built in code rather than inflated;
		// showStickerControls removes and re-adds them around whichever sticker is selected.
		topBorder = new View(getHostActivity());
		topBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
		rightBorder = new View(getHostActivity());
		rightBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
		bottomBorder = new View(getHostActivity());
		bottomBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
		leftBorder = new View(getHostActivity());
		leftBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
		deleteIcon = new ImageView(getHostActivity());
		deleteIcon.setBackgroundResource(R.drawable.f9);
		flipIcon = new ImageView(getHostActivity());
		flipIcon.setBackgroundResource(R.drawable.eq);
		rotateIcon = new ImageView(getHostActivity());
		rotateIcon.setBackgroundResource(R.drawable.f8);
		scaleIcon = new ImageView(getHostActivity());
		scaleIcon.setBackgroundResource(R.drawable.fa);
		titleText = (TextView) bgView.findViewById(R.id.lq);
		opacityPanel = (LinearLayout) bgView.findViewById(R.id.af);
		// Setting a listener makes the panel clickable, so taps on it are consumed instead of
		// reaching the content layer, whose click deselects.
		opacityPanel.setOnClickListener(new OpacityPanelClickListener(this));
		okButton = (ImageView) bgView.findViewById(R.id.c7);
		closeButton = (ImageView) bgView.findViewById(R.id.c8);
		lightBgButton = (ImageView) bgView.findViewById(R.id.ae);
		darkBgButton = (ImageView) bgView.findViewById(R.id.ag);
		// A 60 dp corner radius turns the buttons into pills or circles with no visible stroke.
		setRoundedBackground(lightBgButton, "#d5d2d2");
		setRoundedBackground(darkBgButton, "#3f4140");
		opacitySeekBar = (SeekBar) bgView.findViewById(R.id.ah);
		bgLayout = (RelativeLayout) bgView.findViewById(R.id.fb);
		cropView = (CropImageView) bgView.findViewById(R.id.c);
		bgImageView = (BgImageView) bgView.findViewById(R.id.dr);
		ViewGroup.LayoutParams bgImageParams = bgImageView.getLayoutParams();
		bgImageParams.width = screenWidth;
		bgImageParams.height = getScreenHeight() - chromeHeight;
		bgImageView.setLayoutParams(bgImageParams);
		bgImageView.setEnabled(false);
		// The crop view and background view are linked both ways before their callbacks are set,
		// so each callback can reach the other view.
		bgImageView.setCropIgv(cropView);
		cropView.setBgImageView(bgImageView);
		cropView.setCallBack(new CropCallbackImpl(this));
		bgImageView.setCallBack(new MatrixListenerImpl(this));
		// The background layer starts hidden.
		setBgVisible(false);
		// The scrawl fragment is created here so the listener is attached before any drawing.
		initScrawlFragment();
		photoPath = arguments.getString("photoPath");
		contentLayout.setOnClickListener(new ContentClickListener(this));
		String path = photoPath;
		new Thread(new PhotoLoadRunnable(this, path)).start();

		// Working folder for prepared sticker images; onViewDestroyed deletes it.
		new File(StickerUtils.sFile).mkdirs();
		actionReceiver = new ActionReceiver();
		// Only this action reaches ActionReceiver; its extras decide what gets loaded.
		intentFilter = new IntentFilter("cutpaststicker.android.USER_ACTION");
		stickerViews = new ArrayList<>();
		// Stickers share the editing area, so the control clamps in showStickerControls use the
		// same bounds.
		stickerAreaWidth = screenWidth;
		stickerAreaHeight = getScreenHeight() - chromeHeight;
		// Gap between a sticker's content and its frame lines and icons.
		stickerPadding = DensityUtil.dpToPx(getHostActivity(), 5.0f);
		okButton.setOnClickListener(new OkClickListener(this));
		closeButton.setOnClickListener(new CloseClickListener(this));
		opacitySeekBar.setOnSeekBarChangeListener(new OpacitySeekListener());
		return bgView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// From Android 13 a context-registered receiver must state its export flag;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getHostActivity().registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getHostActivity().registerReceiver(actionReceiver, intentFilter);
		}
		// Null until the photo has loaded; initImageProcessor resumes it itself in that case.
		if(imageProcessor != null) {
			imageProcessor.resume();
		}
	}

	@Override
	public void onPause() {
		if(imageProcessor != null) {
			imageProcessor.pause();
		}
		// Paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getHostActivity().unregisterReceiver(actionReceiver);
		super.onPause();
	}

	@Override
	public final void onViewDestroyed() {
		if(imageProcessor != null) {
			imageProcessor.release();
		}
		super.onViewDestroyed();

		try {
			// Removes the prepared sticker files; a failure is ignored so teardown continues.
			ApkInstaller.deleteFiles(StickerUtils.sFile);
		} catch (IOException e) {
		}
	}

	/**
	 * Handles one request per broadcast, checking the extras in this order: templateUrl,
	 * templateZipPath, stickerUrl, stickerPath. The first one present wins.
	 */
	final class ActionReceiver extends BroadcastReceiver {
		@Override
		@SuppressLint("NewApi")
		public final void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive after the fragment has left its activity, or while it
			// finishes, are dropped.
			if(getHostActivity() == null || getHostActivity().isFinishing()) {
				return;
			}
			if (intent.hasExtra("templateUrl")) {
				String templateUrl = intent.getStringExtra("templateUrl");
				boolean hasFont = intent.getBooleanExtra("templateFont", false);
				if (intent.hasExtra("templateId")) {
					templateId = intent.getStringExtra("templateId");
				}
				// A zip already cached under the path built from the URL is applied straight away
				// with no download.
				String zipPath = StickerUtils.buildZipPath(templateUrl);
				if (new File(zipPath).exists()) {
					loadTemplateZip(zipPath, hasFont);
				} else if(!LoliCamApplication.isNetworkConnected()) {
					Toast.makeText(LoliCamApplication.instance, R.string.d2, Toast.LENGTH_SHORT).show();
				} else {
					if (getHostActivity() != null) {
						((CutpasteActivity) getHostActivity()).showLoading();
					}
					// The callback receives the target zip path and font flag so the download can
					// be applied the same way as a cached zip.
					Downloader.download(templateUrl, new TemplateDownloadCallback(CutpasteEditFragment.this, zipPath, hasFont));
				}
			}else if (intent.hasExtra("templateZipPath")) {
				// A zip already on disk skips the URL lookup; the font flag and template id are
				// handled the same way.
				String zipPath = intent.getStringExtra("templateZipPath");
				boolean hasFont = intent.getBooleanExtra("templateFont", false);
				if (intent.hasExtra("templateId")) {
					templateId = intent.getStringExtra("templateId");
				}
				loadTemplateZip(zipPath, hasFont);
			} else if (intent.hasExtra("stickerUrl")) {
				String stickerId = intent.getStringExtra("stickerId");
				String imageUrl = intent.getStringExtra("stickerUrl");
				String fileType = intent.getStringExtra("stickerFileType");
				// At most three animated stickers may be placed at once.
				if(!StickerUtils.isGifType(fileType) || netImageItems == null || netImageItems.isEmpty() || netImageItems.size() < 3) {
					if (editStateListener != null) {
						editStateListener.beforeAddSticker();
					}
					// Stickers are cached under a path built from URL and file type, so a second
					// request for the same sticker loads from disk.
					String localPath = StickerUtils.buildStickerPath(imageUrl, fileType);
					if (new File(localPath).exists()) {
						loadStickerFromPath(stickerId, localPath);
						notifyBgChanged();
					} else if(!LoliCamApplication.isNetworkConnected()) {
						Toast.makeText(getHostActivity(), R.string.d2, Toast.LENGTH_SHORT).show();
						notifyBgChanged();
					} else {
						// The download callback gets the local path and id; notifyBgChanged is not
						// called on this branch here.
						Downloader.download(imageUrl, new StickerDownloadCallback(CutpasteEditFragment.this, localPath, stickerId));
					}
				}else {
					Toast.makeText(getHostActivity(), "T^T贴纸过多！请删减后重试", Toast.LENGTH_SHORT).show();
				}
			} else if (intent.hasExtra("stickerPath")) {
				// Local stickers get an empty id, skip beforeAddSticker and trigger no
				// notifyBgChanged.
				String localPath = intent.getStringExtra("stickerPath");
				loadStickerFromPath("", localPath);
			}
		}
	}

	final void setTopBarVisible(boolean visible) {
		if (visible) {
			topBarLayout.setVisibility(View.VISIBLE);
		} else {
			topBarLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sizes the two letterbox views to cover the editing area outside a canvas of the given
	 * width/height ratio and stores that ratio for saving.
	 */
	public final void applyAspectRatio(float ratio) {
		if (getHostActivity() == null || getHostActivity().isFinishing()) {
			return;
		}
		aspectRatio = ratio;
		int containerWidth = screenWidth;
		int containerHeight = getScreenHeight() - chromeHeight;
		RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLetterbox.getLayoutParams();
		RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLetterbox.getLayoutParams();

		// A canvas relatively wider than the area leaves bands above and below: area 1080x1500
		// (0.72) and ratio 4/3 give a canvas 810 high and two bands of (1500 - 810) / 2 = 345.
		if (ratio > (float) containerWidth / containerHeight) {
			topParams.width = containerWidth;
			topParams.height = (int)((containerHeight - containerWidth / ratio) / 2.0f);
			bottomParams.width = containerWidth;
			bottomParams.height = (int)((containerHeight - containerWidth / ratio) / 2.0f);
		} else if (ratio == 1.0f) {
			topParams.width = containerWidth;
			topParams.height = (containerHeight - containerWidth) / 2;
			bottomParams.width = containerWidth;
			bottomParams.height = (containerHeight - containerWidth) / 2;
		} else {
			topParams.width = (int)((containerWidth - containerHeight * ratio) / 2.0f);
			topParams.height = containerHeight;
			bottomParams.width = (int)((containerWidth - containerHeight * ratio) / 2.0f);
			bottomParams.height = containerHeight;
		}
		topLetterbox.setVisibility(View.VISIBLE);
		topLetterbox.setLayoutParams(topParams);
		bottomLetterbox.setVisibility(View.VISIBLE);
		bottomLetterbox.setLayoutParams(bottomParams);
		topLetterbox.setBackgroundColor(getHostResources().getColor(R.color.bw));
		bottomLetterbox.setBackgroundColor(getHostResources().getColor(R.color.bw));
	}

	/**
	 * Draws the selection frame and icons for the sticker, placing each at a corner and pulling
	 * icons back inside the area when the sticker nears an edge. Any exception is caught and the
	 * controls stay as they were.
	 */
	private void showStickerControls(StickerView sticker) {
		selectedSticker = sticker;
		if (selectedSticker != null) {
			try {
				RelativeLayout container = stickerControlLayout;
				int containerHeight = (int)stickerAreaHeight;
				int containerWidth = (int)stickerAreaWidth;
				// stickerAreaWidth is set to screenWidth in onCreateView, so this is 0 while the
				// two agree.
				int halfWidth = (int)((double)screenWidth - stickerAreaWidth);
				int padding = stickerPadding;
				// Each control view is removed before being added again, since adding a view that
				// still has a parent throws.
				container.removeView(topBorder);
				container.removeView(rightBorder);
				container.removeView(bottomBorder);
				container.removeView(leftBorder);
				container.removeView(deleteIcon);
				container.removeView(flipIcon);
				container.removeView(rotateIcon);
				container.removeView(scaleIcon);
				if (selectedSticker != null) {
					try {
						if (deleteIcon != null) {
							deleteIcon.setVisibility(View.VISIBLE);
						}
						if (flipIcon != null) {
							flipIcon.setVisibility(View.VISIBLE);
						}
						if (rotateIcon != null) {
							rotateIcon.setVisibility(View.VISIBLE);
						}
						if (scaleIcon != null) {
							scaleIcon.setVisibility(View.VISIBLE);
						}
						if (topBorder != null) {
							topBorder.setVisibility(View.VISIBLE);
						}
						if (rightBorder != null) {
							rightBorder.setVisibility(View.VISIBLE);
						}
						if (bottomBorder != null) {
							bottomBorder.setVisibility(View.VISIBLE);
						}
						if (leftBorder != null) {
							leftBorder.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
					}
					RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams flipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams rotateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams scaleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (selectedSticker != null) {
						// Lines are 2 dp thick and span the content plus padding on both sides.
						RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(
								selectedSticker.contentWidth + padding * 2,
								DensityUtil.dpToPx(getHostActivity(), 2.0f));
						RelativeLayout.LayoutParams rightLineParams = new RelativeLayout.LayoutParams(
								DensityUtil.dpToPx(getHostActivity(), 2.0f),
								selectedSticker.contentHeight + padding * 2);
						RelativeLayout.LayoutParams bottomLineParams = new RelativeLayout.LayoutParams(
								selectedSticker.contentWidth + padding * 2,
								DensityUtil.dpToPx(getHostActivity(), 2.0f));
						RelativeLayout.LayoutParams leftLineParams = new RelativeLayout.LayoutParams(
								DensityUtil.dpToPx(getHostActivity(), 2.0f),
								selectedSticker.contentHeight + padding * 2);
						// Corner controls sit centred on the sticker's corners, so half a
						// control's size is added to the sticker's left and top to reach the
						// content edge.
						topLineParams.topMargin = selectedSticker.getTop() + selectedSticker.topLeftControl.getHeight() / 2 - padding;
						topLineParams.leftMargin = selectedSticker.getLeft() + selectedSticker.topLeftControl.getWidth() / 2 - padding;
						container.addView(topBorder, topLineParams);
						rightLineParams.topMargin = selectedSticker.getTop() + selectedSticker.topRightControl.getHeight() / 2 - padding;
						rightLineParams.leftMargin = selectedSticker.getLeft() + selectedSticker.contentWidth + selectedSticker.topRightControl.getWidth() / 2 + padding;
						container.addView(rightBorder, rightLineParams);
						bottomLineParams.topMargin = selectedSticker.getTop() + selectedSticker.contentHeight + selectedSticker.bottomLeftControl.getHeight() / 2 + padding;
						bottomLineParams.leftMargin = selectedSticker.getLeft() + selectedSticker.bottomLeftControl.getWidth() / 2 - padding;
						container.addView(bottomBorder, bottomLineParams);
						leftLineParams.topMargin = selectedSticker.getTop() + selectedSticker.sideControl.getHeight() / 2 - padding;
						leftLineParams.leftMargin = selectedSticker.getLeft() + selectedSticker.sideControl.getWidth() / 2 - padding;
						container.addView(leftBorder, leftLineParams);
						deleteIcon.setOnClickListener(new DeleteClickListener(this));
						int objTop = selectedSticker.getTop();
						int objLeft = selectedSticker.getLeft();
						// The delete icon goes to the top-left corner, clamped to 2 dp from the
						// top when the sticker touches it.
						if (objTop <= DensityUtil.dpToPx(getHostActivity(), 2.0f) + 0) {
							deleteParams.topMargin = 0 + DensityUtil.dpToPx(getHostActivity(), 2.0f) - padding;
						} else if (selectedSticker.bottomLeftControl.getHeight() + objTop >= containerHeight - selectedSticker.bottomLeftControl.getHeight() * 2 + 0) {
							deleteParams.topMargin = containerHeight - selectedSticker.bottomLeftControl.getHeight() * 3 + 0 - padding;
						} else {
							deleteParams.topMargin = objTop - padding;
						}
						if (objLeft <= DensityUtil.dpToPx(getHostActivity(), 2.0f) + 0) {
							deleteParams.leftMargin = 0 + DensityUtil.dpToPx(getHostActivity(), 2.0f) - padding;
						} else if (selectedSticker.bottomLeftControl.getWidth() + objLeft >= containerWidth - selectedSticker.bottomLeftControl.getWidth() * 2) {
							deleteParams.leftMargin = containerWidth - selectedSticker.bottomLeftControl.getWidth() * 3 - padding;
						} else {
							deleteParams.leftMargin = objLeft - padding;
						}
						container.addView(deleteIcon, deleteParams);
						flipIcon.setOnClickListener(new FlipClickListener(this));
						// The flip icon goes to the top-right corner with the same top clamp;
						// horizontally it stays at least two control widths from the left and
						// inside the right edge.
						if (objTop <= 0 + DensityUtil.dpToPx(getHostActivity(), 2.0f)) {
							flipParams.topMargin = 0 + DensityUtil.dpToPx(getHostActivity(), 2.0f) - padding;
						} else if (selectedSticker.topRightControl.getHeight() + objTop >= containerHeight - selectedSticker.topRightControl.getHeight() * 2 + 0) {
							flipParams.topMargin = containerHeight - selectedSticker.topRightControl.getHeight() * 3 + 0 - padding;
						} else {
							flipParams.topMargin = objTop - padding;
						}
						if (selectedSticker.contentWidth + objLeft + selectedSticker.topRightControl.getWidth() >= screenWidth - halfWidth) {
							flipParams.leftMargin = screenWidth - selectedSticker.topRightControl.getWidth() - halfWidth + padding;
						} else if (selectedSticker.contentWidth + objLeft + selectedSticker.topRightControl.getWidth() <= selectedSticker.topRightControl.getWidth() * 3) {
							flipParams.leftMargin = selectedSticker.topRightControl.getWidth() * 2 + padding;
						} else {
							flipParams.leftMargin = selectedSticker.contentWidth + objLeft + padding;
						}
						container.addView(flipIcon, flipParams);
						rotateIcon.setOnClickListener(new RotateClickListener(this));
						// The rotate icon goes to the bottom-left corner, clamped above the bottom
						// edge and below two control heights from the top.
						if (selectedSticker.contentHeight + objTop + selectedSticker.bottomLeftControl.getHeight() >= containerHeight - DensityUtil.dpToPx(getHostActivity(), 2.0f) + 0) {
							rotateParams.topMargin = containerHeight - selectedSticker.bottomLeftControl.getHeight() - DensityUtil.dpToPx(getHostActivity(), 2.0f) + 0 + padding;
						} else if (selectedSticker.contentHeight + objTop + selectedSticker.bottomLeftControl.getHeight() <= selectedSticker.bottomLeftControl.getHeight() * 3 + 0) {
							rotateParams.topMargin = selectedSticker.bottomLeftControl.getHeight() * 2 + 0 + padding;
						} else {
							rotateParams.topMargin = selectedSticker.contentHeight + objTop + padding;
						}
						if (objLeft <= 0 + DensityUtil.dpToPx(getHostActivity(), 2.0f)) {
							rotateParams.leftMargin = 0 + DensityUtil.dpToPx(getHostActivity(), 2.0f) - padding;
						} else if (objLeft >= containerWidth - selectedSticker.bottomLeftControl.getWidth() * 3) {
							rotateParams.leftMargin = containerWidth - selectedSticker.bottomLeftControl.getWidth() * 3 - padding;
						} else {
							rotateParams.leftMargin = objLeft - padding;
						}
						container.addView(rotateIcon, rotateParams);
						// The scale icon follows the bottom-right corner with no clamping.
						scaleParams.topMargin = selectedSticker.contentHeight + objTop + padding;
						scaleParams.leftMargin = selectedSticker.contentWidth + objLeft + padding;
						container.addView(scaleIcon, scaleParams);
						toolbarFrame.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Writes the opacity being edited back into activeSticker before releasing it, so a later save
	 * reads that value from alphaPercent.
	 */
	@SuppressLint("NewApi")
	public final void deselectSticker() {
		if (bgImageCallback != null) {
			bgImageCallback.setEditable(false);
		}
		opacityPanel.setVisibility(View.GONE);
		if (activeSticker != null) {
			activeSticker.alphaPercent = opacity;
			setSelectedAlpha(opacity);
		}
		activeSticker = null;
	}

	/**
	 * Rounded fill with a 60 dp radius and a transparent zero-width stroke.
	 */
	private void setRoundedBackground(View view, String backgroundColor) {
		int radius = DensityUtil.dpToPx(getHostActivity(), 60.0f);
		int strokeColor = Color.parseColor("#00000000");
		int fillColor = Color.parseColor(backgroundColor);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fillColor);
		drawable.setCornerRadius(radius);
		drawable.setStroke(0, strokeColor);
		view.setBackgroundDrawable(drawable);
	}

	/**
	 * Sets the alpha on the sticker and on its animated wrapper if it has one; any exception,
	 * including a null activeSticker, is caught and ignored.
	 */
	private void setSelectedAlpha(int alpha) {
		try {
			activeSticker.setViewAlpha(alpha);
			AnimatedStickerView wrapper = findStickerWrapper(activeSticker);
			if (wrapper != null) {
				wrapper.setContentAlpha(alpha);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Merges one adjustment into the shared adjustmentData and queues it on the render thread,
	 * then asks for a frame. The returned object is the same adjustmentData instance on every
	 * call.
	 */
	public final AdjustmentData applyAdjustment(Adjustment adjustment, int startValue) {
		// For the vignette mode and one specific host package name the value is negated, so 30
		// becomes -30.
		if (adjustment.getMode() == Adjustment.MODE_VIGNETTE && "com.cameras.dreamycam".equals(getHostActivity().getPackageName())) {
			startValue = -startValue;
		}
		Adjustment.apply(adjustment, startValue, adjustmentData);
		ImageFilterProcessor processor = imageProcessor;
		AdjustmentData data = adjustmentData;
		try {
			// queueEvent runs the task on the GL thread, where the renderer's state lives;
			// requestRender then draws with it.
			processor.renderView.queueEvent(new ImageFilterProcessor.AdjustmentTask(processor, data));
		} catch (Exception e) {
			throw e;
		}
		processor.renderView.requestRender();
		return adjustmentData;
	}

	/**
	 * Runs the processor on the filter and adjustments and updates the background view from the
	 * outcome.
	 */
	final void applyFilter(FilterData filter, AdjustmentData adjustData) {
		Bitmap filtered = imageProcessor.process(filter, adjustData);
		// With both inputs given the view goes back to the unfiltered bgBitmap and this result is
		// not stored; otherwise a non-null result becomes processedBitmap and is shown.
		if(filter != null && adjustData != null) {
			setBgBitmap(bgBitmap);
		} else if(filtered != null) {
			processedBitmap = filtered;
			setBgBitmap(filtered);
		}
	}

	/**
	 * Lets the user compare: the original shows while touching and the filtered one again on
	 * release. Nothing changes until a filtered bitmap exists.
	 */
	public final void setTouching(boolean enable) {
		if(enable) {
			if(processedBitmap != null) {
				setBgBitmap(bgBitmap);
			}
		} else if(processedBitmap != null) {
			setBgBitmap(processedBitmap);
		}
	}

	/**
	 * Chooses the export caps from pro status and the high-resolution preference: pro with it on
	 * gives 2000, or 1200 on a small heap, and every other case gives 1000 for both.
	 */
	private void refreshMaxDimension() {
		boolean checkPro = ConfigChecker.check(getHostActivity(), getHostActivity().getResources().getBoolean(R.bool.h),
				getHostActivity().getResources().getString(R.string.am),
				getHostActivity().getResources().getString(R.string.ao));
		if (isPro != checkPro) {
			isPro = checkPro;
		}
		if (isPro) {
			PrefsHelper.init(getHostActivity());
			if (PrefsHelper.isHighResEnabled()) {
				maxOutputDim = dimensionXLarge;
				lowMemMaxDim = dimensionLarge;
			} else {
				maxOutputDim = dimensionMedium;
				lowMemMaxDim = dimensionMedium;
			}
		} else {
			maxOutputDim = dimensionMedium;
			lowMemMaxDim = dimensionMedium;
		}
	}

	/**
	 * Reports template, sticker and filter use, then lists the layers drawn into the saved image,
	 * bottom first: white base, template background, the user's photo, SVG mask, static stickers
	 * and scrawl. Positions come from the views on screen, shifted so the canvas's top-left is the
	 * origin.
	 */
	public final HdCanvas buildHdCanvas() {
		if (templateId != null && !templateId.equals("")) {
			SafeStatsSender.reportQuietly(getHostActivity(), "edit_save_pic_template_used", templateId);
			// Template ids containing "L" are reported by name but left out of the resource
			// upload.
			if (ProChecker.isPro(getHostContext()) && !templateId.contains("L")) {
				List<ResStat> stats = new ArrayList<>();
				ResStat stat = new ResStat();
				stat.setType("save");
				stat.setTid(templateId);
				stats.add(stat);
				AdStatistics.uploadResStats(stats);
			}
		}
		// Only stickers with a non-empty id are uploaded; stickers added from a local path carry
		// "" and are skipped.
		if (ProChecker.isPro(getHostContext())) {
			List<ResStat> stats = new ArrayList<>();
			List<StickerView> stickers = getAllStickers();
			for (int i = 0; i < stickers.size(); ++i) {
				if (stickers.get(i).stickerId != null && !"".equals(stickers.get(i).stickerId)) {
					ResStat stat = new ResStat();
					stat.setType("save");
					stat.setSid(stickers.get(i).stickerId);
					stats.add(stat);
				}
			}
			if (stats.size() > 0) {
				AdStatistics.uploadResStats(stats);
			}
		}
		if (filterData != null) {
			SafeStatsSender.reportQuietly(getHostActivity(), "edit_save_pic_filter_used", filterData.getName());
		}
		// Commits any pending opacity through deselectSticker and hides the selection controls
		// before the stickers are read.
		hideAllStickerViews();
		HdCanvas hdCanvas = new HdCanvas();
		hdCanvas.setMargins(new Rect(0, 0, 0, 0));
		refreshMaxDimension();
		// On a heap of 256 MB or less the low-memory cap applies: pro with high resolution gets
		// 1200 instead of 2000.
		long maxMemMb = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
		if (maxMemMb <= (long)memThresholdMb) {
			maxOutputDim = lowMemMaxDim;
		}
		// The longer side of the photo file sets the output size.
		List<Integer> bitmapSize = BitmapUtils.getImageSize(getHostActivity(), photoPath);
		Integer maxDim = null;
		if (bitmapSize.get(0) > bitmapSize.get(1)) {
			maxDim = bitmapSize.get(0);
		} else {
			maxDim = bitmapSize.get(1);
		}
		int finalMaxDim = 0;
		// Clamped to 800..maxOutputDim: a 3000x4000 photo with cap 1000 saves at 1000, a 900 px
		// one at 900 and a 600 px one at 800.
		if (maxDim < minDimension) {
			finalMaxDim = minDimension;
		} else if (maxDim >= minDimension && maxDim <= maxOutputDim) {
			finalMaxDim = maxDim;
		} else {
			finalMaxDim = maxOutputDim;
		}
		hdCanvas.setMaxDimension(finalMaxDim);
		int canvasWidth = screenWidth;
		int canvasHeight = getScreenHeight() - chromeHeight;
		// Canvas fits the editing area at aspectRatio: area 1080x1500 (0.72) with ratio 0.75 gives
		// 1080x1440, while ratio 0.5 gives 750x1500.
		if (aspectRatio >= (float) canvasWidth / canvasHeight) {
			canvasHeight = (int)(canvasWidth / aspectRatio);
		} else {
			canvasWidth = (int)(canvasHeight * aspectRatio);
		}
		// Offsets of the canvas inside the area, divided as integers before conversion: 1080x1440
		// in 1080x1500 gives 0 and 30.
		float cropX = (screenWidth - canvasWidth) / 2;
		float cropY = (getScreenHeight() - chromeHeight - canvasHeight) / 2;
		hdCanvas.setWidth(canvasWidth);
		hdCanvas.setHeight(canvasHeight);
		hdCanvas.setOutputPath(StorageHelper.getOutputDir(getHostActivity()) + "/" + System.currentTimeMillis() + ".jpg");
		// The white full-canvas base keeps areas not covered by the photo opaque.
		List<SubHdCanvas> subCanvases = new ArrayList<>();
		SubHdCanvas subCanvas = new SubHdCanvas();
		subCanvas.setCanvasLTRB(new Rect(0, 0, canvasWidth, canvasHeight));
		subCanvas.setCanvasPaddings(new Rect(0, 0, 0, 0));
		subCanvas.setImageLTRB(new RectF(0.0f, 0.0f, canvasWidth, canvasHeight));
		subCanvas.setImageAngle(0.0f);
		subCanvas.setImageAlpha(1.0f);
		subCanvas.setPostProcess(0);
		subCanvas.setImageBgColor(new int[] {Color.parseColor("#ffffff")});
		subCanvas.setFullHdCanvas(true);
		subCanvases.add(subCanvas);
		// Template background layer, present only while a template set bgImagePath.
		if (getBgImagePath() != null) {
			SubHdCanvas filterCanvas = new SubHdCanvas();
			filterCanvas.setCanvasLTRB(new Rect(0, 0, canvasWidth, canvasHeight));
			filterCanvas.setCanvasPaddings(new Rect(0, 0, 0, 0));
			filterCanvas.setImageLTRB(new RectF(0.0f, 0.0f, canvasWidth, canvasHeight));
			filterCanvas.setImageAngle(0.0f);
			filterCanvas.setImageAlpha(1.0f);
			filterCanvas.setImagePath(getBgImagePath());
			filterCanvas.setPostProcess(1);
			subCanvases.add(filterCanvas);
		}
		// The photo layer copies bgImageView's on-screen rectangle and rotation, moved by the
		// canvas offsets.
		SubHdCanvas bgCanvas = new SubHdCanvas();
		bgCanvas.setCanvasLTRB(new Rect(0, 0, canvasWidth, canvasHeight));
		bgCanvas.setCanvasPaddings(new Rect(0, 0, 0, 0));
		RectF bgRect = SubHdCanvas.getImageRect(bgImageView);
		bgCanvas.setImageLTRB(new RectF(bgRect.left - cropX, bgRect.top - cropY, bgRect.right - cropX, bgRect.bottom - cropY));
		bgCanvas.setImageAngle(SubHdCanvas.getImageRotation(bgImageView));
		bgCanvas.setImageAlpha(1.0f);
		bgCanvas.setImagePath(photoPath);
		bgCanvas.setPostProcess(1);
		subCanvases.add(bgCanvas);
		// The mask keeps (DST_IN) or cuts away (DST_OUT) the layers beneath, following the
		// template's drag flag; "tile" repeats its image and "stretch" fits it.
		if (getSvgView() != null) {
			SvgMaskView svgWrapper = getSvgView();
			TuleEdtData.SvgInfo svgInfo = (TuleEdtData.SvgInfo)svgWrapper.getTag();
			SubHdCanvas svgCanvas = new SubHdCanvas();
			int svgWidth = svgWrapper.getWidth();
			int svgHeight = svgWrapper.getHeight();
			svgCanvas.setSvgString(svgInfo.getSvg());
			svgCanvas.setSvgLTRB(new RectF(0.0f, 0.0f, canvasWidth, canvasHeight));
			svgCanvas.setSvgCanvasWidth(svgInfo.getWidth());
			svgCanvas.setSvgCanvasHeight(svgInfo.getHeight());
			if ("tile".equals(svgInfo.getMode())) {
				svgCanvas.setSvgTileMode(SubHdCanvas.SvgTileMode.REPEAT);
			} else if ("stretch".equals(svgInfo.getMode())) {
				svgCanvas.setSvgTileMode(SubHdCanvas.SvgTileMode.FITXY);
			}
			if (svgInfo.isDragSvg()) {
				svgCanvas.setPorterDuffMode(PorterDuff.Mode.DST_IN);
			} else {
				svgCanvas.setPorterDuffMode(PorterDuff.Mode.DST_OUT);
			}
			svgCanvas.setImageBgColor(new int[] {Color.parseColor("#" + svgInfo.getFill())});
			svgCanvas.setCanvasLTRB(new Rect(0, 0, svgWidth, svgHeight));
			svgCanvas.setCanvasPaddings(new Rect(0, 0, 0, 0));
			svgCanvas.setImageLTRB(new RectF(0.0f, 0.0f, svgWidth, svgHeight));
			svgCanvas.setImageAlpha(1.0f);
			svgCanvas.setImagePath(svgInfo.getFile());
			svgCanvas.setPostProcess(0);
			subCanvases.add(svgCanvas);
		}
		// Template stickers come first, then user StickerViews; animated stickers, stored as
		// wrappers, are not StickerViews and get no layer here.
		List<StickerView> stickerList = getAllStickers();
		for (int i = 0; i < stickerList.size(); i++) {
			StickerView sticker = stickerList.get(i);
			SubHdCanvas stickerCanvas = new SubHdCanvas();
			// The sticker's box starts half a corner control inside its view, as in
			// showStickerControls, then moves into canvas coordinates.
			int stickerLeft = (int)(sticker.topLeftControl.getWidth() / 2 + sticker.getLeft() - cropX);
			int stickerTop = (int)(sticker.topLeftControl.getHeight() / 2 + sticker.getTop() - cropY);
			stickerCanvas.setCanvasLTRB(new Rect(stickerLeft, stickerTop,
					sticker.rotateWidth + stickerLeft, sticker.rotateHeight + stickerTop));
			stickerCanvas.setCanvasPaddings(new Rect(0, 0, 0, 0));
			// The image is centred inside the rotated box: box 300 wide and image 200 wide give an
			// inset of 50 on each side.
			float imgWidth = (sticker.rotateWidth - sticker.getRealViewWidth()) / 2.0f;
			float imgHeight = (sticker.rotateHeight - sticker.getRealViewHeight()) / 2.0f;
			stickerCanvas.setImageLTRB(new RectF(imgWidth, imgHeight,
					sticker.getRealViewWidth() + imgWidth, sticker.getRealViewHeight() + imgHeight));
			stickerCanvas.setRotationPoint(new PointF(sticker.rotateWidth / 2, sticker.rotateHeight / 2));
			stickerCanvas.setImageAngle(sticker.angle);
			// Alpha percent becomes a fraction: 80 gives 0.8.
			stickerCanvas.setImageAlpha(sticker.alphaPercent / 100.0f);
			stickerCanvas.setImagePath(sticker.imagePath);
			if (sticker.mirrored) {
				stickerCanvas.setMirror(true);
			}
			stickerCanvas.setPostProcess(0);
			new StringBuilder().append(stickerCanvas.getCanvasLTRB().toString()).append("\n")
					.append(stickerCanvas.getImageLTRB().toString()).append("\nangle:")
					.append(sticker.angle).append(",alpha:")
					.append(sticker.alphaPercent / 100.0f)
					.append(",realWid:").append(sticker.getRealViewWidth())
					.append(",realHig:").append(sticker.getRealViewHeight())
					.append(",rotateW:").append(sticker.rotateWidth)
					.append(",rotateH:").append(sticker.rotateHeight)
					.append(",stickerPadding:").append(stickerPadding)
					.append("\nl:").append(sticker.getLeft()).append(",t:").append(sticker.getTop())
					.append(",rotationX").append(stickerCanvas.getRotationPoint().x)
					.append(",rotationY:").append(stickerCanvas.getRotationPoint().y)
					.append(",point1:").append(sticker.point1.x).append(",")
					.append(sticker.point1.y)
					.append(",point3:").append(sticker.point3.x).append(",")
					.append(sticker.point3.y);
			subCanvases.add(stickerCanvas);
		}
		// The drawing is captured only when at least one pen stroke exists.
		if (scrawlFragment != null) {
			ScrawlViewFragment scrawlWrapper = scrawlFragment;
			float ratio = aspectRatio;
			Bitmap scrawlBitmap;
			if (scrawlWrapper.scrawlView != null && scrawlWrapper.scrawlView.getDrawPensSize() != 0) {
				View scrawlView = scrawlWrapper.scrawlView;
				Bitmap fullBitmap = ViewCapture.capture(scrawlView,
						ViewConfiguration.get(scrawlView.getContext()).getScaledMaximumDrawingCacheSize());
				if (fullBitmap == null) {
					scrawlBitmap = null;
				} else {
					int fullWidth = fullBitmap.getWidth();
					int fullHeight = fullBitmap.getHeight();
					int cropWidth;
					int scrawlLeft;
					int scrawlTop;
					// Crop the drawing to the canvas aspect ratio, centred.
					if (ratio < (float)fullWidth / fullHeight) {
						// With capture 1080x1500 and ratio 0.5, the width is cut to 750 starting
						// at 165; with ratio 0.75 the else branch keeps 1080 and cuts the height
						// to 1440 starting at 30.
						cropWidth = (int)(ratio * fullHeight);
						scrawlLeft = (fullWidth - cropWidth) / 2;
						scrawlTop = 0;
					} else {
						int cropHeight = (int)(fullWidth / ratio);
						scrawlLeft = 0;
						scrawlTop = (fullHeight - cropHeight) / 2;
						cropWidth = fullWidth;
						fullHeight = cropHeight;
					}
					scrawlBitmap = Bitmap.createBitmap(fullBitmap, scrawlLeft, scrawlTop, cropWidth, fullHeight);
				}
			} else {
				scrawlBitmap = null;
			}
			if (scrawlBitmap != null) {
				SubHdCanvas scrawlCanvas = new SubHdCanvas();
				scrawlCanvas.setCanvasLTRB(new Rect(0, 0, canvasWidth, canvasHeight));
				scrawlCanvas.setCanvasPaddings(new Rect(0, 0, 0, 0));
				scrawlCanvas.setImageLTRB(new RectF(0.0f, 0.0f, canvasWidth, canvasHeight));
				scrawlCanvas.setImageAngle(0.0f);
				scrawlCanvas.setImageAlpha(1.0f);
				// The cropped drawing is written to a PNG so the layer can name a file; a null
				// path means the write failed.
				scrawlCanvas.setImagePath(saveScrawlBitmap(scrawlBitmap));
				scrawlCanvas.setPostProcess(0);
				subCanvases.add(scrawlCanvas);
			}
		}
		hdCanvas.setSubHdList(subCanvases);
		return hdCanvas;
	}

	/**
	 * The name comes from the bitmap's hashCode, so the same bitmap object overwrites the same
	 * file. A failed write returns null, which leaves the layer without an image.
	 */
	private String saveScrawlBitmap(Bitmap bitmap) {
		String scrawlPath = StorageHelper.getCacheDir(getHostActivity()) + "/scraw";
		new File(scrawlPath).mkdirs();
		String filePath = scrawlPath + "/" + bitmap.hashCode() + ".png";
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		// Makes the saved PNG known to the media scanner.
		MediaScanner.scanFile(getHostActivity(), filePath);
		return filePath;
	}

	/**
	 * While the background is touched, the top bar hides and bgImageView accepts gestures;
	 * otherwise the bar returns and gestures are off.
	 */
	public final void setStickerEditable(boolean editable) {
		if(editable) {
			setTopBarVisible(false);
			bgImageView.setEnabled(true);
		} else {
			setTopBarVisible(true);
			bgImageView.setEnabled(false);
		}
	}

	public final void setBgVisible(boolean visible) {
		if(visible) {
			bgLayout.setVisibility(View.VISIBLE);
		} else {
			bgLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Both the original and the filtered bitmap go through here, so the swaps in setTouching and
	 * applyFilter only change what is shown.
	 */
	public final void setBgBitmap(Bitmap bitmap) {
		bgImageView.loadBitmap(bitmap);
	}

	public final void disableRotate() {
		bgImageView.setRotateEnable(false);
	}

	@Override
	public final void onLocaleChanged(Locale locale) {
		super.onLocaleChanged(locale);
		titleText.setText(getHostActivity().getResources().getString(R.string.fv));
	}

	/**
	 * Derives the ratio from the photo; 3000×4000 gives 0.75. It is also the scale a template keeps
	 * in original preview until a crop sets another.
	 */
	final void refreshBgRatio() {
		if (bgBitmap != null) {
			aspectRatio = (float)bgBitmap.getWidth() / bgBitmap.getHeight();
			currentScale = aspectRatio;
			applyAspectRatio(aspectRatio);
		}
	}

	/**
	 * Only an original-preview template reacts: a new ratio rebuilds it from lastDir and lastJson;
	 * nothing happens when no template JSON is stored.
	 */
	public final void setScale(float scale) {
		if(isOriginalPreview && currentScale != scale) {
			currentScale = scale;
			applyTemplateResult(lastDir, lastJson);
		}
	}

	/**
	 * Turns all sticker interaction on or off at once, including the selected sticker and the four
	 * icons.
	 */
	public final void setControlsEnabled(boolean enabled) {
		if (enabled) {
			if (stickerChildren != null && stickerChildren.size() != 0) {
				for (int i = 0; i < stickerChildren.size(); i++) {
					stickerChildren.get(i).setEnabled(true);
				}
			}
			contentLayout.setClickable(true);
			deleteIcon.setEnabled(true);
			flipIcon.setEnabled(true);
			rotateIcon.setEnabled(true);
			scaleIcon.setEnabled(true);
			if (selectedSticker != null) {
				selectedSticker.setEnabled(true);
			}
		} else {
			if (stickerChildren != null && stickerChildren.size() != 0) {
				for (int i = 0; i < stickerChildren.size(); i++) {
					stickerChildren.get(i).setEnabled(false);
				}
			}
			contentLayout.setClickable(false);
			deleteIcon.setEnabled(false);
			flipIcon.setEnabled(false);
			rotateIcon.setEnabled(false);
			scaleIcon.setEnabled(false);
			if (selectedSticker != null) {
				selectedSticker.setEnabled(false);
			}
		}
		// Disabling also hides the frame and icons so no half-active control stays on screen.
		if (!enabled) {
			hideAllStickerViews();
		}
	}

	/**
	 * Requests from sticker views, keyed by what, with the sticker in message.obj.
	 */
	@Override
	public final void handleMessage(Message message, int what) {
		switch (what) {
			// Select: any opacity edit is committed first, then the frame is drawn around the new
			// sticker.
			case 2:
				deselectSticker();
				showStickerControls((StickerView)message.obj);
				break;
			// Delete: the match is found in user stickers directly or through a wrapper, then in
			// template stickers; the last matching index in each list is removed.
			case 5:
				hideAllStickerViews();
				if (stickerChildren != null && !stickerChildren.isEmpty()) {
					int targetIndex = -1;
					for (int k = 0; k < stickerChildren.size(); ++k) {
						View r = stickerChildren.get(k);
						if (stickerChildren.get(k).equals(message.obj) || (r instanceof AnimatedStickerView && ((AnimatedStickerView)r).sticker.equals(message.obj))) {
							targetIndex = k;
						}
					}
					if(targetIndex != -1) {
						AnimatedStickerView wrapper = findStickerWrapper((StickerView)message.obj);
						if (wrapper != null) {
							// An animated sticker's wrapper is also dropped from stickerViews and
							// netImageItems so later counts and saves skip it.
							if (stickerViews.contains(wrapper)) {
								stickerViews.remove(wrapper);
							}
							netImageItems.remove(wrapper);
						}
						contentLayout.removeView(stickerChildren.get(targetIndex));
						stickerChildren.remove(targetIndex);
					}
				}
				// Template stickers are found through belribexPhotos and removed from contentLayout.
				if (belribexPhotos != null && !belribexPhotos.isEmpty()) {
					int targetIndex = -1;
					for (int k = 0; k < belribexPhotos.size(); ++k) {
						if (belribexPhotos.get(k).getStickerView().equals(message.obj)) {
							targetIndex = k;
						}
					}
					if(targetIndex != -1) {
						contentLayout.removeView(belribexPhotos.get(targetIndex).getStickerView());
						belribexPhotos.remove(targetIndex);
					}
				}
				break;
			// Mirror toggle for animated stickers: the content is flipped with a 180 degree Y
			// rotation.
			case 17:
				AnimatedStickerView curWrapper = findStickerWrapper((StickerView)message.obj);
				if (curWrapper != null) {
					if (curWrapper.flipped) {
						curWrapper.flipped = false;
					} else {
						curWrapper.flipped = true;
					}
					try {
						if (curWrapper.flipped) {
							curWrapper.contentView.setRotationY(180.0f);
							// The angle at flip time is recorded so refreshStickerLayout can
							// mirror later rotations around it.
							curWrapper.baseAngle = curWrapper.angle;
						} else {
							curWrapper.contentView.setRotationY(0.0f);
							// Unflipping reflects the angle around that base: base 30 and angle 50
							// give 10.
							curWrapper.flipAngle = curWrapper.baseAngle - (curWrapper.angle - curWrapper.baseAngle);
						}
					} catch (NoSuchMethodError e) {
					} catch (Exception e2) {
					}
				}
				break;
			// Adds a new sticker from the same image as a static source sticker; animated ones are
			// ignored.
			case 21:
				StickerView source = (StickerView)message.obj;
				if (!source.animated) {
					String bitmapPath = source.imagePath;
					if (bitmapPath != null && !bitmapPath.equals("")) {
						boolean isLocalPath;
						if (!(bitmapPath.startsWith("file://"))) {
							if (!(bitmapPath.startsWith("/"))) {
								isLocalPath = false;
							} else {
								isLocalPath = true;
							}
						} else {
							isLocalPath = true;
						}
						// Local paths must exist and be non-empty; other paths skip the file
						// check.
						if (isLocalPath && (!new File(bitmapPath).exists() || new File(bitmapPath).length() == 0L)) {
							break;
						}
						List<Object> prepared = StickerUtils.prepareStickerImage(getHostActivity(), bitmapPath,
								StickerUtils.sFile + "/" + randomName() + ".png", screenWidth);
						if (prepared != null) {
							String preparedPath;
							// Gifs keep their original path; other images use the prepared copy
							// under a random name.
							if (!bitmapPath.endsWith(".gif")) {
								preparedPath = (String) prepared.get(0);
							} else {
								preparedPath = bitmapPath;
							}
							addSticker(source.stickerId, preparedPath, (Bitmap) prepared.get(1));
						}
					}
				}
				break;
			// Opens the opacity panel and loads the sticker's current alpha into the slider.
			case 23:
				StickerView selectedObj = (StickerView)message.obj;
				if (bgImageCallback != null) {
					bgImageCallback.setEditable(true);
				}
				opacityPanel.setVisibility(View.VISIBLE);
				activeSticker = selectedObj;
				opacity = activeSticker.alphaPercent;
				opacitySeekBar.setProgress(opacity);
				break;
			// Highlights the frame lines in orange; message 34 restores the resource colour.
			case 33:
				topBorder.setBackgroundColor(Color.parseColor("#ffae11"));
				rightBorder.setBackgroundColor(Color.parseColor("#ffae11"));
				bottomBorder.setBackgroundColor(Color.parseColor("#ffae11"));
				leftBorder.setBackgroundColor(Color.parseColor("#ffae11"));
				break;
			case 34:
				topBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
				rightBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
				bottomBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
				leftBorder.setBackgroundColor(getHostActivity().getResources().getColor(R.color.h0));
				break;
			// Reselects the sticker, redraws its frame and resyncs an animated wrapper to its new
			// geometry.
			case 44:
				selectedSticker = (StickerView)message.obj;
				showStickerControls(selectedSticker);
				refreshStickerLayout(selectedSticker);
				calcTotalStickerSize();
				break;
			default:
				break;
		}
	}

	/**
	 * Commits and clears the opacity edit, then hides every frame line and icon; they stay
	 * attached to the layout for the next selection.
	 */
	final void hideAllStickerViews() {
		deselectSticker();
		try {
			if (deleteIcon != null) {
				deleteIcon.setVisibility(View.GONE);
			}
			if (flipIcon != null) {
				flipIcon.setVisibility(View.GONE);
			}
			if (rotateIcon != null) {
				rotateIcon.setVisibility(View.GONE);
			}
			if (scaleIcon != null) {
				scaleIcon.setVisibility(View.GONE);
			}
			if (topBorder != null) {
				topBorder.setVisibility(View.GONE);
			}
			if (rightBorder != null) {
				rightBorder.setVisibility(View.GONE);
			}
			if (bottomBorder != null) {
				bottomBorder.setVisibility(View.GONE);
			}
			if (leftBorder != null) {
				leftBorder.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds up the longer side of each static user sticker. An untransformed sticker at full
	 * opacity uses its image file size; a rotated or faded one uses its on-screen box.
	 */
	private int calcTotalStickerSize() {
		int totalArea = 0;
		if (stickerChildren == null || stickerChildren.isEmpty()) {
			return 0;
		}
		for (int j = 0; j < stickerChildren.size(); ++j) {
			View child = stickerChildren.get(j);
			if (child instanceof StickerView) {
				StickerView sticker = (StickerView)child;
				// Example: an 800x600 image at angle 0 and alpha 100 adds 800.
				if (sticker.alphaPercent == 100 && sticker.angle == 0.0f) {
					List<Integer> dims = BitmapUtils.getImageSize(getHostActivity(), sticker.imagePath);
					if (dims.get(0) >= dims.get(1)) {
						totalArea += dims.get(0);
					} else {
						totalArea += dims.get(1);
					}
				} else {
					// Indexes 0 to 3 of getLeftAndTop are read as left, top, right and bottom.
					int width = ((Integer) sticker.getLeftAndTop().get(2)).intValue()
							- ((Integer) sticker.getLeftAndTop().get(0)).intValue();
					int height = ((Integer) sticker.getLeftAndTop().get(3)).intValue()
							- ((Integer) sticker.getLeftAndTop().get(1)).intValue();
					if (width >= height) {
						totalArea += width;
					} else {
						totalArea += height;
					}
				}
			}
		}
		return totalArea;
	}

	final void notifyBgChanged() {
		if (editStateListener != null) {
			editStateListener.onBgChanged();
		}
	}

	/**
	 * Prepares an image from disk into a sticker and adds it; empty paths and missing or empty
	 * local files are ignored.
	 */
	void loadStickerFromPath(String stickerId, String filePath) {
		if (filePath == null || filePath.equals("")) {
			return;
		}
		boolean isValidPath;
		if (!(filePath.startsWith("file://"))) {
			if (!(filePath.startsWith("/"))) {
				isValidPath = false;
			} else {
				isValidPath = true;
			}
		} else {
			isValidPath = true;
		}
		if (isValidPath && (!(new File(filePath).exists()) || new File(filePath).length() == 0)) {
			return;
		}
		// The prepared image is written under the sticker folder with a random ten-letter name,
		// limited by screenWidth; element 0 is its path and element 1 the bitmap.
		List<Object> prepared = StickerUtils.prepareStickerImage(getHostActivity(), filePath,
				StickerUtils.sFile + "/" + randomName() + ".png", screenWidth);
		if (prepared != null) {
			String preparedPath;
			if (!filePath.endsWith(".gif")) {
				preparedPath = (String) prepared.get(0);
			} else {
				preparedPath = filePath;
			}
			addSticker(stickerId, preparedPath, (Bitmap) prepared.get(1));
		}
	}

	/**
	 * Builds a StickerView and places it, wrapping animated files in an AnimatedStickerView that
	 * is tracked in netImageItems.
	 */
	private void addSticker(String stickerId, String filePath, Bitmap bitmap) {
		if(netImageItems == null) {
			netImageItems = new ArrayList<>();
		}
		// Non-gif stickers are refused with a toast once the summed longer sides reach
		// maxStickerArea; gifs are not counted.
		if (!filePath.endsWith(".gif") && calcTotalStickerSize() >= maxStickerArea) {
			Toast.makeText(getHostActivity(), "T^T贴纸过多！请删减后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		final StickerView sticker = new StickerView(stickerId, filePath, getHostActivity(),
				bitmap, DensityUtil.dpToPx(getHostActivity(), 50.0f), screenWidth);
		sticker.setCallBack(this);
		if (StickerUtils.isAnimatedFile(filePath)) {
			sticker.animated = true;
			AnimatedStickerView wrapper = new AnimatedStickerView(getHostActivity(), sticker, filePath, "4");
			netImageItems.add(wrapper);
			contentLayout.addView(wrapper);
			stickerChildren.add(wrapper);
			Handler handler = new Handler();
			// The wrapper is aligned after 500 ms, once the sticker has been laid out and reports
			// its position; a finished activity skips it.
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					if(getHostActivity() == null || getHostActivity().isFinishing() || sticker == null) {
						return;
					}
					refreshStickerLayout(sticker);
				}
			}, 500L);
		} else {
			contentLayout.addView(sticker);
			stickerChildren.add(sticker);
		}
		// Any opacity edit in progress is committed before the new sticker appears.
		deselectSticker();
	}

	private String getBgImagePath() {
		return bgImagePath != null ? bgImagePath : null;
	}

	private SvgMaskView getSvgView() {
		return svgView != null ? svgView : null;
	}

	/**
	 * Template stickers first, then user StickerViews, the same order as their layers in
	 * buildHdCanvas.
	 */
	private List<StickerView> getAllStickers() {
		List<StickerView> allStickers = new ArrayList<>();
		if (stickerViews != null && !stickerViews.isEmpty()) {
			for (int j = 0; j < stickerViews.size(); ++j) {
				allStickers.add((StickerView)stickerViews.get(j));
			}
		}
		if (stickerChildren != null && !stickerChildren.isEmpty()) {
			for(int j = 0; j < stickerChildren.size(); ++j) {
				View child = stickerChildren.get(j);
				if (child instanceof StickerView) {
					allStickers.add((StickerView)child);
				}
			}
		}
		return allStickers;
	}

	/**
	 * Ten lowercase letters; Math.random is below 1, so the index stays in 0..25.
	 */
	private static String randomName() {
		String name = "";
		String chars = "abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < 10; ++i) {
			int index = (int)(Math.random() * 26.0);
			name = name + chars.charAt(index);
		}
		return name;
	}

	/**
	 * Reuses the scrawl fragment found by its class name tag, so a recreated screen does not add a
	 * second one.
	 */
	final void initScrawlFragment() {
		String tag = ScrawlViewFragment.class.getName();
		scrawlFragment = (ScrawlViewFragment)findFragment(tag);
		if (scrawlFragment == null) {
			scrawlFragment = ScrawlViewFragment.newInstance();
			android.support.v4.app.FragmentManager fm = getHostFragmentManager();
			// Added without animation and hidden until setScrawlVisible or similar calls show it.
			fm.beginTransaction().setCustomAnimations(0, 0).
					add(R.id.de, scrawlFragment, tag).hide(scrawlFragment).commit();
			try {
				// Runs the add now so scrawlView exists for later calls; IllegalStateException,
				// thrown when the manager is already executing, is ignored.
				fm.executePendingTransactions();
			} catch (IllegalStateException e) {
			}
		}
		if (scrawlFragment != null) {
			// The listener is attached to both a reused and a new fragment.
			scrawlFragment.listener = new ScrawlStateImpl(this);
		}
	}

	public final void setScrawlEnabled(boolean enabled) {
		scrawlFragment.setScrawlFlag(enabled);
	}

	/**
	 * Keeps paths 0..historyIndex. With 5 paths and historyIndex 2, paths 4 and 3 go; with 3 paths
	 * nothing is removed. The cache is cleared so the redraw uses only the kept paths.
	 */
	public final void undoScrawl() {
		ScrawlView scrawlView = scrawlFragment.scrawlView;
		if (scrawlView.drawnPaths.size() > scrawlView.historyIndex) {
			for(int j = scrawlView.drawnPaths.size() - 1; j > scrawlView.historyIndex; --j) {
				scrawlView.drawnPaths.remove(j);
			}
		}
		if(scrawlView.undonePaths != null) {
			scrawlView.undonePaths.clear();
			scrawlView.hasRedo();
		}
		scrawlView.dirty = true;
		scrawlView.invalidate();
	}

	/**
	 * Builds a template from its meta JSON: sets the canvas ratio, shows the template background
	 * with Fresco, refits the photo, passes area and filter to the host, adds the SVG mask, then
	 * decodes, sizes and places each sticker. Stickers are added to the layout last, in index
	 * order.
	 */
	@SuppressLint("NewApi") private void applyTemplate(String metaJson, String templateDir) {
		boolean isLocalPath;
		if (!(templateDir.startsWith("file://"))) {
			if (!(templateDir.startsWith("/"))) {
				isLocalPath = false;
			} else {
				isLocalPath = true;
			}
		} else {
			isLocalPath = true;
		}
		TuleEdtData edtData = new Gson().fromJson(metaJson, TuleEdtData.class);
		int containerHeight = getScreenHeight();
		availableHeight = containerHeight - chromeHeight;
		float scaleVal = 1.0f;

		// Normally the template's scale wins and an unreadable one leaves 1.0; in original preview
		// the ratio already in force is kept.
		if (!isOriginalPreview) {
			try {
				scaleVal = Float.valueOf(edtData.getScale());
			} catch (Exception e) {
			}
		} else {
			scaleVal = currentScale;
		}

		currentScale = scaleVal;
		bgImagePath = templateDir + "/bgImage.jpg";
		// The background image is used only for local folders where bgImage.jpg exists; it is
		// centred at the canvas size.
		if(isLocalPath && new File(bgImagePath).exists() && bgFrame != null) {
			SimpleDraweeView bgFrameView = new SimpleDraweeView(getHostActivity());
			int bgWidth = screenWidth;
			int bgHeight = availableHeight;
			// Scale 1.5 in a 1080 wide area gives a 1080x720 background.
			if(scaleVal >= 1.0f) {
				bgHeight = (int)(bgWidth / scaleVal);
			} else {
				bgWidth = (int)(bgHeight * scaleVal);
			}
			bgFrame.addView(bgFrameView);
			FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)bgFrameView.getLayoutParams();
			frameParams.width = bgWidth;
			frameParams.height = bgHeight;
			frameParams.gravity = Gravity.CENTER;
			bgFrameView.setLayoutParams(frameParams);
			int snapSize = DensityUtil.dpToPx(getHostActivity(), bgWidth);
			ImageRequestBuilder bgBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + bgImagePath));
			bgBuilder.setResizeOptions(new ResizeOptions(snapSize, snapSize));
			ImageRequest bgRequest = bgBuilder.build();
			PipelineDraweeControllerBuilder requestBuilder = Fresco.newDraweeControllerBuilder()
					.setImageRequest(bgRequest).setOldController(bgFrameView.getController());
			requestBuilder.setAutoPlayAnimations(true);
			bgFrameView.setController(requestBuilder.build());
		}

		// Used to size the sticker panel: scale 1.5 gives unitRatio 26.67 and snappedRatio 26 x
		// 1.5 = 39; scale 1 gives 40 for both.
		float unitRatio = 40.0f / scaleVal;
		float snappedRatio = (int) unitRatio * scaleVal;
		if(getHostActivity() != null && !getHostActivity().isFinishing()) {
			BgImageView bgView = bgImageView;
			// The photo view's matrix is cleared and the bitmap reloaded, then scaled and centred
			// for the template's canvas.
			bgView.drawMatrix.reset();
			bgView.setBitmap(bgView.bitmap);
			int screenW = bgView.screenWidth;
			int usableH = bgView.usableHeight;
			if (scaleVal >= 1.0f) {
				usableH = (int)(screenW / scaleVal);
			} else {
				screenW = (int)(usableH * scaleVal);
			}
			float panelDistance;
			// For scale 1.5 and width 1080 the canvas is 1080x720; a 4000x3000 photo with
			// bitmapRatio above 1 scales by 720 / 3000 = 0.24.
			if (scaleVal >= 1.0f) {
				if (bgView.bitmapRatio > 1.0f) {
					panelDistance = (float)usableH / bgView.bitmapHeight;
				} else {
					if (bgView.bitmapRatio != 1.0f) {}
					panelDistance = (float)screenW / bgView.bitmapWidth;
				}
			} else if (bgView.bitmapRatio >= 1.0f) {
				panelDistance = (float)usableH / bgView.bitmapHeight;
			} else {
				panelDistance = (float)screenW / bgView.bitmapWidth;
			}
			bgView.scaleAndCenter(panelDistance, bgView.bitmapWidth / 2, bgView.bitmapHeight / 2);
			applyAspectRatio(scaleVal);
		}

		// Each edge is parsed on its own; a failure leaves 0.
		if (bgImageCallback != null && edtData.getBgArea() != null) {
			float bgAngle = 0.0f;
			float areaLeft = 0.0f;
			float areaTop = 0.0f;
			float areaRight = 0.0f;
			float areaBottom = 0.0f;
			try {
				bgAngle = Float.valueOf(edtData.getBgArea().getDegrees());
			} catch (Exception e) {
			}
			try {
				areaLeft = Float.valueOf(edtData.getBgArea().getLeft());
			} catch (Exception e) {
			}
			try {
				areaTop = Float.valueOf(edtData.getBgArea().getTop());
			} catch (Exception e) {
			}
			try {
				areaRight = Float.valueOf(edtData.getBgArea().getRight());
			} catch (Exception e) {
			}
			try {
				areaBottom = Float.valueOf(edtData.getBgArea().getBottom());
			} catch (Exception e) {
			}
			// setBgArea runs only when all four edges are non-zero, so any missing edge drops the
			// whole area.
			if (areaLeft != 0.0f && areaTop != 0.0f && areaRight != 0.0f && areaBottom != 0.0f) {
				bgImageCallback.setBgArea(bgAngle, scaleVal, areaLeft, areaTop, areaRight, areaBottom);
			}
		}
		// The filter from the JSON, possibly null, always goes to the host.
		if (bgImageCallback != null) {
			bgImageCallback.applyFilter(edtData.getFilter());
		}

		float offsetTop;
		float offsetLeft;
		// Offsets centre the canvas: scale 1.5 with width 1080 and height 1500 gives top 390;
		// scale 0.6 gives width 900 and left 90.
		if(scaleVal >= 1.0f) {
			float contentHeight = screenWidth / scaleVal;
			offsetTop = (availableHeight - contentHeight) / 2.0f;
			offsetLeft = 0.0f;
		} else {
			float contentWidth = availableHeight * scaleVal;
			offsetLeft = (screenWidth - contentWidth) / 2.0f;
			offsetTop = 0.0f;
		}
		float panelWidth = screenWidth;
		// Example: scale 1.5, width 1080: unitRatio 26.67 < snappedRatio 39, so panel height
		// becomes 1080 x 26.67 / 39, about 738; at scale 1 both sides stay and height is then set
		// equal to width.
		if(unitRatio > snappedRatio) {
			panelWidth = availableHeight * snappedRatio / unitRatio;
		}
		float panelHeight = availableHeight;
		if(unitRatio < snappedRatio) {
			panelHeight = screenWidth * unitRatio / snappedRatio;
		}
		if(scaleVal == 1.0f) {
			panelHeight = panelWidth;
		}

		// When IdDelBackground is "1", the panel becomes screenWidth divided by the template's
		// screen value, preferring andscreen: 1080 / 360 gives 3 for both sides.
		if (edtData.getIdDelBackground() != null && edtData.getIdDelBackground().equals("1")) {
			float screenSizeF = screenWidth / Float.valueOf(edtData.getScreen());
			if (edtData.getAndscreen() != null && !edtData.getAndscreen().equals("")) {
				screenSizeF = screenWidth / Float.valueOf(edtData.getAndscreen());
			}
			panelHeight = screenSizeF;
			panelWidth = screenSizeF;
		}
		// Integer.valueOf throws NumberFormatException for a non-integer screen value, which ends
		// the whole load.
		int templateScreen = Integer.valueOf(edtData.getScreen());
		if (edtData.getAndscreen() != null && !edtData.getAndscreen().equals("")) {
			templateScreen = Integer.valueOf(edtData.getAndscreen());
		}
		// Template width in pixels: screenWidth, or availableHeight x scale for a portrait canvas;
		// factor below is this divided by the template's screen value.
		float templateWidth = screenWidth;
		if (scaleVal < 1.0f) {
			templateWidth = availableHeight * scaleVal;
		}

		if (edtData.getSvgInfo() != null) {
			TuleEdtData.SvgInfo svgInfo = edtData.getSvgInfo();
			float svgWidth = screenWidth;
			float svgHeight = availableHeight;
			if(scaleVal >= 1.0f) {
				svgHeight = svgWidth / scaleVal;
			} else {
				svgWidth = availableHeight * scaleVal;
			}
			svgView = new SvgMaskView(getHostActivity());
			// The SVG file value is joined directly to templateDir with no separator added.
			svgInfo.setFile(templateDir + svgInfo.getFile());
			svgView.setTag(svgInfo);
			RelativeLayout.LayoutParams svgParams = new RelativeLayout.LayoutParams((int)svgWidth, (int)svgHeight);
			svgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentLayout.addView(svgView, svgParams);
			// applySvgInfo needs the view's laid-out size, so it runs 100 ms later.
			new Handler().postDelayed(new SvgDelayRunnable(this, svgInfo), 100L);
		}

		if (edtData.getStickers() != null && !edtData.getStickers().isEmpty()) {
			for (int stIndex = 0; stIndex < edtData.getStickers().size(); stIndex++) {
				if (belribexPhotos == null) {
					belribexPhotos = new ArrayList<>();
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Only the last path segment is used, and the sticker is read from the template
				// folder.
				String[] tempSplit = ((TuleEdtStickers) edtData.getStickers().get(stIndex)).getFile().split("/");
				String stickerFile = templateDir + "/" + tempSplit[tempSplit.length - 1];
				boolean isMirrored = ((TuleEdtStickers) edtData.getStickers().get(stIndex)).isEnable();
				// Local templates skip stickers whose file is missing or empty.
				if (isLocalPath && !(new File(stickerFile).isFile() && new File(stickerFile).length() > 0L)) {
					continue;
				}
				// Frame and bounds strings such as "{0.1, 0.2, 120, 80}" become four parts: x and
				// y, then width and height.
				String[] splitParts = ((TuleEdtStickers) edtData.getStickers().get(stIndex)).getFrame().
						replace(" ", "").replace("{", "").replace("}", "").split(",");
				String[] stInfoParts = ((TuleEdtStickers) edtData.getStickers().get(stIndex)).getBounds().replace(" ", "")
						.replace("{", "").replace("}", "").split(",");
				// A sticker with fewer than four bounds parts is skipped.
				if(stInfoParts.length < 4) {
					continue;
				}
				// Parsing up front rejects malformed frame and bounds values.
				Float.parseFloat(splitParts[0]);
				Float.parseFloat(splitParts[1]);
				Float.parseFloat(splitParts[2]);
				Float.parseFloat(splitParts[3]);
				// A bounds width of "0" means the frame size is used; otherwise the bounds width
				// and height replace it further down.
				if(!stInfoParts[2].equals("0")) {
					Float.parseFloat(stInfoParts[2]);
					Float.parseFloat(stInfoParts[3]);
				}
				float templateScale = Float.valueOf(edtData.getScale());
				boolean xyChanged = false;
				float stickerOffsetTop;
				// In original preview with a new ratio, stickers at least as large as the
				// template's content are resized. Screen 360 at template scale 1 gives scaleA =
				// scaleB = 360; a current scale of 1.5 makes screenSize 240, so a 360x360 frame
				// becomes 240x240.
				if(isOriginalPreview && templateScale != currentScale) {
					float screenSize = Float.valueOf(edtData.getScreen());
					float scaleA;
					float scaleB;
					if(templateScale >= 1.0f) {
						scaleA = screenSize / templateScale;
						scaleB = screenSize;
					} else {
						scaleB = screenSize * templateScale;
						scaleA = screenSize;
					}
					if(currentScale >= 1.0f) {
						screenSize /= currentScale;
					}
					if(Float.parseFloat(splitParts[2]) >= scaleB && Float.parseFloat(splitParts[3]) >= scaleA) {
						if(currentScale > templateScale) {
							float newWidth = Float.valueOf(splitParts[2]) * screenSize / scaleA;
							splitParts[3] = "" + Float.valueOf(splitParts[3]) * newWidth / Float.valueOf(splitParts[2]);
							splitParts[2] = String.valueOf(newWidth);
							float newBoundsWidth = screenSize * Float.valueOf(stInfoParts[2]) / scaleA;
							stInfoParts[3] = "" + Float.valueOf(stInfoParts[3]) * newBoundsWidth / Float.valueOf(stInfoParts[2]);
							stInfoParts[2] = String.valueOf(newBoundsWidth);
							xyChanged = true;
						} else {
							xyChanged = false;
						}
						// For a narrower current ratio nothing is resized and the sticker moves
						// down: height 1500 at scale 0.8 gives (1500 - 1200) / 2 = 150.
						stickerOffsetTop = currentScale < templateScale ? (availableHeight - availableHeight * currentScale) / 2.0f : offsetTop;
					} else {
						xyChanged = false;
						stickerOffsetTop = offsetTop;
					}
				} else {
					stickerOffsetTop = offsetTop;
				}
				float frameX = Float.parseFloat(splitParts[0]);
				float frameY = Float.parseFloat(splitParts[1]);
				Float frameWidth = Float.parseFloat(splitParts[2]);
				Float frameHeight = Float.parseFloat(splitParts[3]);
				if (!stInfoParts[2].equals("0")) {
					frameWidth = Float.parseFloat(stInfoParts[2]);
					frameHeight = Float.parseFloat(stInfoParts[3]);
				}
				// Same ratio in float and double: width 1080 over screen 360 gives 3.
				Float factor2 = templateWidth / templateScreen;
				double factor = (double)templateWidth / templateScreen;
				Bitmap decodedSticker = decodeSticker(stickerFile, frameWidth, frameHeight);
				// A sticker that fails to decode is skipped too.
				if(decodedSticker == null) {
					continue;
				}
				decodedSticker.setHasAlpha(true);
				// Template alpha is a fraction: "0.8" becomes 80; a missing value stays at 100.
				int stAlpha = 100;
				if(((TuleEdtStickers)edtData.getStickers().get(stIndex)).getAlpha() != null
						&& !((TuleEdtStickers)edtData.getStickers().get(stIndex)).getAlpha().equals("")) {
					stAlpha = (int)(new Float(((TuleEdtStickers)edtData.getStickers().get(stIndex)).getAlpha()) * 100.0F);
				}
				float widthValue = frameWidth;
				float heightValue = frameHeight;
				// Width is checked first: 250 wide gives 2, 80 by 300 gives 3, and both sides
				// under 100 give 1.
				int sampleDiv = 1;
				if (widthValue < 100.0F && heightValue < 100.0F) {
					sampleDiv = 1;
				} else if(widthValue >= 100.0F) {
					sampleDiv = (int)(widthValue / 100.0F);
				} else if(heightValue >= 100.0F) {
					sampleDiv = (int)(heightValue / 100.0F);
				}
				Bitmap scaledSticker;
				// The bitmap is scaled to width / sampleDiv x factor: width 250 with factor 3
				// gives 375. With andscreen set the decoded source is kept; otherwise it is
				// recycled once a scaled copy exists.
				if(edtData.getAndscreen() != null && !edtData.getAndscreen().equals("")) {
					scaledSticker = scaleBitmap(decodedSticker, frameWidth / sampleDiv, factor);
				}else {
					scaledSticker = scaleAndRecycle(decodedSticker, frameWidth / sampleDiv, factor);
				}
				StickerView stickerView;
				if (scaledSticker != null) {
					// Centre from fractional position plus half the scaled width: x 0.1 on a 1080
					// panel, width 120 and factor 3 give 108 + 180 = 288.
					int centerX = (int)(frameX * panelWidth + offsetLeft + Float.parseFloat(splitParts[2]) * factor / 2.0);
					// After a resize, the horizontal centre still uses the width from the
					// unmodified frame string, while the vertical centre uses the resized height.
					int adjustedX = xyChanged
							? (int)(frameX * panelWidth + offsetLeft + Float.parseFloat(((TuleEdtStickers) edtData.getStickers()
							.get(stIndex)).getFrame().replace(" ", "").replace("{", "").replace("}", "").split(",")[2])
							* factor / 2.0) : centerX;
					double topBase = frameY * panelHeight + stickerOffsetTop;
					int centerY = (int)(Float.parseFloat(splitParts[3]) * factor / 2.0 + topBase);
					stickerView = new StickerView(stickerFile, getHostActivity(),
							scaledSticker, stickerIndex, adjustedX, centerY,
							(float) StickerView.toAngle(Double.valueOf(((TuleEdtStickers)edtData.getStickers().get(stIndex)).getAngle())),
							sampleDiv,
							sampleDiv,
							frameWidth * factor2,
							frameHeight * factor2,
							stAlpha,
							isMirrored);
					stickerView.setViewAlpha(stAlpha);
				} else {
					stickerView = null;
				}
				if(stickerView != null) {
					stickerView.setCallBack(this);
					// A later sticker with the same index replaces the earlier one here, so only
					// one of them is added to the layout, though both stay in belribexPhotos.
					indexedStickers.put(Integer.valueOf(((TuleEdtStickers)edtData.getStickers().get(stIndex)).getIndex()), stickerView);
					BelribexPhoto wp = new BelribexPhoto();
					wp.setPhotoId("-1");
					wp.setPhotoName("fromMuban");
					wp.setPhotoPath(stickerFile);
					wp.setStickerView(stickerView);
					belribexPhotos.add(wp);
					// Only the most recently added template sticker is flagged onTop; all earlier
					// ones are cleared.
					if (belribexPhotos != null && belribexPhotos.size() > 0) {
						for (int k = 0; k < belribexPhotos.size(); ++k) {
							if(k == belribexPhotos.size() - 1) {
								belribexPhotos.get(k).getStickerView().onTop = true;
								belribexPhotos.get(k).getStickerView().postInvalidate();
							} else {
								belribexPhotos.get(k).getStickerView().onTop = false;
								belribexPhotos.get(k).getStickerView().postInvalidate();
							}
						}
					}
				}
			}
		}

		// Views added later draw over earlier ones, so lower template indexes end up underneath.
		for (Map.Entry<Integer, View> entry : sortedStickerViews().entrySet()) {
			View stickerVal = entry.getValue();
			contentLayout.addView(stickerVal);
			stickerViews.add(stickerVal);
		}

		lastTemplateDir = templateDir;
	}

	/**
	 * Returns indexedStickers ordered by ascending key: the keys are sorted with an in-place
	 * exchange sort using XOR swaps, then each key's view is looked up again.
	 */
	private Map<Integer, View> sortedStickerViews() {
		Integer[] ids = new Integer[indexedStickers.size()];
		int i = 0;
		for (Map.Entry<Integer, View> entry : indexedStickers.entrySet()) {
			ids[i] = entry.getKey();
			i++;
		}

		// Every later id is compared with all earlier ones and swapped when smaller: [3, 1, 2]
		// becomes [1, 3, 2] and then [1, 2, 3].
		for(int j = 0; j < ids.length; j++) {
			for (int k = 0; k < j; k++) {
				if (ids[j] < ids[k]) {
					ids[j] = ids[j] ^ ids[k];
					ids[k] = ids[k] ^ ids[j];
					ids[j] = ids[j] ^ ids[k];
				}
			}
		}

		Map<Integer, View> sortedMap = new LinkedHashMap<>();
		for (int j = 0; j < ids.length; j++) {
			for (Map.Entry<Integer, View> entry : indexedStickers.entrySet()) {
				int stickerIndex = entry.getKey();
				View stickerValue = entry.getValue();
				if (ids[j].intValue() == stickerIndex) {
					sortedMap.put(stickerIndex, stickerValue);
				}
			}
		}
		return sortedMap;
	}

	/**
	 * Reads the bounds first, then decodes in ARGB_8888, retrying with sample sizes 3, 5, 7 and 9
	 * after each OutOfMemoryError. Returns null when the bounds read fails or every attempt runs
	 * out of memory.
	 */
	private Bitmap decodeSticker(String stickerFile, Float frameWidth, Float frameHeight) {
		Bitmap stickerBitmap = null;
		long fileSize = new File(stickerFile).length();
		BitmapFactory.Options options = null;
		try {
			options = new BitmapFactory.Options();
		} catch (OutOfMemoryError e1) {
			options = null;
		} catch (Exception e2) {
			options = null;
		}
		if (options != null) {
			options.inJustDecodeBounds = true;
			try {
				BitmapUtils.decodeBitmap(getHostActivity(), stickerFile, options);
			} catch (OutOfMemoryError e1) {
				return stickerBitmap;
			} catch (Exception e2) {
				return stickerBitmap;
			}
			int stickerWidth =  options.outWidth;
			int stickerHeight = options.outHeight;
			options.inJustDecodeBounds = false;
			if(stickerWidth > screenWidth) {
				options.inSampleSize = 2;
			} else if (stickerWidth > (screenWidth / 5) * 4) {
				options.inSampleSize = 2;
			}
			if(stickerHeight > screenWidth) {
				options.inSampleSize = 2;
			} else if (stickerHeight > (screenWidth / 5) * 4) {
				options.inSampleSize = 2;
			}
			if(frameWidth >= (screenWidth / 5) * 4 || frameHeight >= (screenWidth / 5) * 4) {
				options.inSampleSize = 2;
			}
			// The first full decode always uses sample size 1.
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			try {
				stickerBitmap = BitmapUtils.decodeBitmap(getHostActivity(), stickerFile, options);
			} catch (OutOfMemoryError e) {
				try {
					options.inSampleSize = 3;
					stickerBitmap = BitmapUtils.decodeBitmap(getHostActivity(), stickerFile, options);
				} catch (OutOfMemoryError e2) {
					try {
						options.inSampleSize = 5;
						stickerBitmap = BitmapUtils.decodeBitmap(getHostActivity(), stickerFile, options);
					} catch (OutOfMemoryError e4) {
						try {
							options.inSampleSize = 7;
							stickerBitmap = BitmapUtils.decodeBitmap(getHostActivity(), stickerFile, options);
						} catch (OutOfMemoryError e6) {
							try {
								options.inSampleSize = 9;
								stickerBitmap = BitmapUtils.decodeBitmap(getHostActivity(), stickerFile, options);
							} catch (OutOfMemoryError e8) {
								return stickerBitmap;
							}
						}
					}
				}
			}
		}
		return stickerBitmap;
	}

	/**
	 * Scales to maxDim x scale wide, keeping the aspect ratio, since both scale factors reduce to
	 * the same value: 200x100 with maxDim 60 and scale 3 gives 180x90. The source is never
	 * recycled; a failed scale returns null.
	 */
	private static Bitmap scaleBitmap(Bitmap bitmap, float maxDim, double scale) {
		Bitmap scaledBitmap = null;
		int originWidth = bitmap.getWidth();
		int originHeight = bitmap.getHeight();
		float widthScale = (float) (maxDim * scale) / originWidth;
		float heightScale = (float) ((float) originHeight / originWidth * maxDim * scale) / originHeight;
		Matrix matrix = new Matrix();
		matrix.postScale(widthScale, heightScale, 0.0F, 0.0F);
		if (widthScale != 1.0F || heightScale != 1.0F) {
			int scaleWidth = (int) (originWidth * widthScale);
			int scaleHeight = (int) (originHeight * heightScale);
			try {
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
			// On failure scaledBitmap is still null, and applyTemplate then skips the sticker.
			bitmap = scaledBitmap;
		}
		return bitmap;
	}

	/**
	 * Same sizing as scaleBitmap, but when a scaled copy is made the source is recycled, so
	 * callers must only use the returned bitmap. A failed scale returns the unscaled source.
	 */
	private static Bitmap scaleAndRecycle(Bitmap sourceBitmap, float widthFactor, double heightFactor) {
		int originWidth = sourceBitmap.getWidth();
		int originHeight = sourceBitmap.getHeight();
		float widthScale = (float) (widthFactor * heightFactor) / originWidth;
		float heightScale = (float) ((float) originHeight / originWidth * widthFactor * heightFactor) / originHeight;
		Matrix matrix = new Matrix();
		matrix.postScale(widthScale, heightScale);
		if (widthScale == 1.0F && heightScale == 1.0F) {
			return sourceBitmap;
		}
		int scaleWidth = (int) (originWidth * widthScale);
		int scaleHeight = (int) (originHeight * heightScale);
		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaleWidth, scaleHeight, true);
		} catch (OutOfMemoryError oom) {
		} catch (Exception e) {
		}
		// The source is recycled only after the copy exists, so a failure never leaves the caller
		// without a bitmap.
		if (scaledBitmap != null) {
			try {
				sourceBitmap.recycle();
				sourceBitmap = null;
			} catch (Exception e) {
			}
		}
		if (scaledBitmap != null) {
			sourceBitmap = scaledBitmap;
		}
		return sourceBitmap;
	}

	/**
	 * Clears the current template and user stickers and rebuilds from the given template; a null
	 * JSON leaves everything as it is.
	 */
	private void applyTemplateResult(String templateDir, String metaJson) {
		if (null != metaJson) {
			lastDir = templateDir;
			lastJson = metaJson;
			hideAllStickerViews();
			// resetState clears templateId, so a non-empty id is carried across it.
			String tempTemplateId = templateId;
			resetState();
			if(tempTemplateId != null && !tempTemplateId.equals("")) {
				templateId = tempTemplateId;
			}
			if (stickerChildren != null && !stickerChildren.isEmpty()) {
				for (int i = 0; i < stickerChildren.size(); i++) {
					contentLayout.removeView(stickerChildren.get(i));
				}
			}
			stickerChildren = new ArrayList<>();
			netImageItems = new ArrayList<>();
			// Only JSON containing "version" is applied; other text just leaves the screen
			// cleared.
			if(metaJson.contains("version")) {
				applyTemplate(metaJson, templateDir);
			}
		}
	}

	/**
	 * Params are [BelribexMuban, Boolean fromZip]. meta.json is read off the UI thread, and
	 * onPostExecute applies it on the UI thread.
	 */
	final class TemplateLoadTask extends AsyncTask {
		boolean fromZip = false;
		String templateDir;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final Object doInBackground(Object[] os) {
			return readMetaJson(os);
		}

		@Override
		protected final void onPostExecute(Object metaJson) {
			BaseActivity activity = getHostActivity();
			if(activity == null) {
				return;
			}
			boolean isLocalPath;
			if (templateDir == null || !(templateDir.startsWith("file://"))) {
				if (templateDir == null || !(templateDir.startsWith("/"))) {
					isLocalPath = false;
				} else {
					isLocalPath = true;
				}
			} else {
				isLocalPath = true;
			}
			// A missing folder, empty JSON, or a local folder that is not a directory shows an
			// error toast instead of clearing the screen.
			if(templateDir == null || (String)metaJson == null || "".equals(metaJson) ||
					(isLocalPath && !new File(templateDir).isDirectory())) {
				Toast.makeText(activity, getHostResources().getString(R.string.bn), Toast.LENGTH_SHORT).show();
			} else if (metaJson != null && !((String)metaJson).isEmpty()) {
				skipRefresh = false;
				applyTemplateResult(templateDir, (String)metaJson);
			}
		}

		private String readMetaJson(Object ... os) {
			if (getHostActivity() == null) {
				return null;
			}
			BelribexMuban muban = null;
			try {
				muban = (BelribexMuban)os[0];
			} catch (Exception e) {
			}
			try {
				fromZip = (Boolean)os[1];
			} catch (Exception e) {
			}
			// From a zip the folder comes from unzipping; otherwise the template entity already
			// names it.
			if (fromZip) {
				templateDir = StickerUtils.unzipTemplate(muban.getZipPath());
			}
			if(muban != null && !fromZip) {
				templateDir = muban.getZipFolder();
			}
			String metaJsonPath = templateDir + "/meta.json";
			boolean isLocalPath;
			if (!(metaJsonPath.startsWith("file://"))) {
				if (!(metaJsonPath.startsWith("/"))) {
					isLocalPath = false;
				} else {
					isLocalPath = true;
				}
			} else {
				isLocalPath = true;
			}
			String metaJson = null;
			// Local JSON is read only when it exists; any other path is passed to readFile as it
			// is.
			if(isLocalPath) {
				if(new File(metaJsonPath).exists()) {
					metaJson = ApkInstaller.readFile(getHostActivity(), metaJsonPath);
				}else {
					metaJson = null;
				}
			}else {
				metaJson = ApkInstaller.readFile(getHostActivity(), metaJsonPath);
			}
			return metaJson;
		}

		TemplateLoadTask() {

		}
	}

	/**
	 * Starts loading a template from a zip on disk; a null, empty or missing path does nothing.
	 */
	public final void loadTemplateZip(String zipPath, boolean hasFont) {
		if (zipPath != null && !zipPath.equals("") && new File(zipPath).exists()) {
			BelribexMuban muban = new BelribexMuban();
			muban.setZipPath(zipPath);
			TemplateFragment fragment = (TemplateFragment)findFragment(TemplateFragment.class.getName());
			if(fragment != null && fragment.templateAdapter != null) {
				TemplateAdapter adapter = fragment.templateAdapter;
				// Without the font flag the template list's selection is cleared and the old item
				// redrawn.
				if(!hasFont) {
					int selectedId = adapter.selectedPosition;
					adapter.selectedPosition = -1;
					adapter.refreshItem(selectedId);
				}
			}
			// The app's executor is used when available; NoSuchMethodError falls back to the
			// default execute.
			try {
				new TemplateLoadTask().executeOnExecutor(LoliCamApplication.instance.executor, new Object[] {muban, true});
			} catch(NoSuchMethodError e1) {
				new TemplateLoadTask().execute(new Object[] {muban, true});
			}
		}
	}

	/**
	 * Removes the SVG mask, template background and template stickers and empties the template
	 * lists. User stickers in stickerChildren are left in place.
	 */
	public final void resetState() {
		contentLayout.removeView(svgView);
		bgImagePath = null;
		svgView = null;
		templateId = "";
		if(belribexPhotos != null && !belribexPhotos.isEmpty()) {
			for (int j = 0; j < belribexPhotos.size(); j++) {
				contentLayout.removeView(belribexPhotos.get(j).getStickerView());
			}
		}
		if(bgFrame != null) {
			bgFrame.removeAllViews();
		}
		belribexPhotos = new ArrayList<>();
		stickerViews = new ArrayList<>();
		indexedStickers = new LinkedHashMap<>();
		belribexPhotos = new ArrayList<>();
	}

	/**
	 * Copies an animated sticker's geometry and alpha from its StickerView onto the wrapper and
	 * moves the wrapper's content to match; static stickers have no wrapper and are left alone.
	 */
	private void refreshStickerLayout(StickerView sticker) {
		if(sticker == null) {
			return;
		}
		AnimatedStickerView wrapper = findStickerWrapper(sticker);
		if(wrapper != null) {
			StickerView stickerView = wrapper.sticker;
			if (stickerView.topLeftControl != null && stickerView.topLeftControl != null) {
				float top = new Float(stickerView.getTop() + stickerView.topLeftControl.getHeight() / 2);
				float left = new Float(stickerView.getLeft() + stickerView.topLeftControl.getWidth() / 2);
				float angle = stickerView.angle;
				float realW = stickerView.getRealViewWidth();
				float realH = stickerView.getRealViewHeight();
				float alpha = stickerView.alphaPercent;
				float rX = stickerView.centerPoint.x;
				float rY = stickerView.centerPoint.y;
				wrapper.centerTop = top;
				wrapper.centerLeft = left;
				wrapper.angle = angle;
				wrapper.viewWidth = realW;
				wrapper.viewHeight = realH;
				wrapper.alpha = alpha;
				wrapper.centerX = rX;
				wrapper.centerY = rY;
				// A flipped wrapper mirrors its rotation around the angle at flip time: base 30
				// and angle 50 give 10.
				if(wrapper.flipped) {
					wrapper.contentView.setRotation(wrapper.baseAngle - (wrapper.angle - wrapper.baseAngle));
				}else {
					wrapper.contentView.setRotation(wrapper.angle);
				}
				wrapper.setContentAlpha(wrapper.alpha);
				// The content is centred on the sticker's centre point: a 200x100 view centred at
				// (300, 400) gets margins 200 and 350.
				RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int)wrapper.viewWidth, (int)wrapper.viewHeight);
				iconParams.topMargin = (int)wrapper.centerY - (int)wrapper.viewHeight / 2;
				iconParams.leftMargin = (int)wrapper.centerX - (int)wrapper.viewWidth / 2;
				wrapper.contentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				wrapper.contentView.setLayoutParams(iconParams);
				wrapper.rotation = wrapper.contentView.getRotation();
			}
		}
	}

	/**
	 * Only animated stickers have wrappers; the last matching entry is returned. netImageItems
	 * must be set, which addSticker ensures.
	 */
	private AnimatedStickerView findStickerWrapper(StickerView sticker) {
		AnimatedStickerView wrapper = null;
		if(sticker.animated) {
			for (int k = 0; k < netImageItems.size(); ++k) {
				if (netImageItems.get(k).sticker.equals(sticker)) {
					wrapper = netImageItems.get(k);
				}
			}
		}
		return wrapper;
	}

	/**
	 * Drives activeSticker's opacity from the slider with 10 as the floor.
	 */
	final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		@SuppressLint("NewApi")
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(activeSticker != null) {
				// Values below 10 are clamped: 4 gives 10, so a sticker never fully disappears.
				if(progress < 10) {
					opacity = 10;
				}else {
					opacity = progress;
				}
				setSelectedAlpha(opacity);
			}
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			// After a clamp the bar is moved to 10 so the slider matches the value in use.
			if(opacity == 10) {
				opacitySeekBar.setProgress(10);
			}
		}
	}

	/**
	 * Forwards crop touches to setStickerEditable and ratio changes to the letterbox and template
	 * scaling.
	 */
	static final class CropCallbackImpl implements CropImageView.CropCallback {
		final CutpasteEditFragment fragment;
		CropCallbackImpl(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onTouchStateChanged(boolean isTouching) {
			fragment.setStickerEditable(isTouching);
		}

		@Override
		public final void onAspectRatioChanged(float ratio) {
			if (fragment.getActivity() != null) {
				if (!fragment.getActivity().isFinishing()) {
					fragment.applyAspectRatio(ratio);
					// In original preview a new ratio also rebuilds the template at that ratio.
					fragment.setScale(ratio);
				}
			}
		}
	}

	/**
	 * Any change to the background matrix ends the editing state and brings the top bar back.
	 */
	static final class MatrixListenerImpl implements BgImageView.MatrixChangeListener {
		final CutpasteEditFragment fragment;
		MatrixListenerImpl(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onMatrixChanged() {
			fragment.setStickerEditable(false);
		}
	}

	/**
	 * The empty handler still makes the panel consume its taps.
	 */
	static final class OpacityPanelClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		OpacityPanelClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
		}
	}

	/**
	 * A tap on empty space in the sticker layer deselects.
	 */
	static final class ContentClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		ContentClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
			fragment.hideAllStickerViews();
		}
	}

	/**
	 * Decodes the photo off the UI thread with a target size, then posts the result to the main
	 * looper.
	 */
	static final class PhotoLoadRunnable implements Runnable {
		final CutpasteEditFragment fragment;
		final String path;

		PhotoLoadRunnable(CutpasteEditFragment fragment, String path) {
			this.fragment = fragment;
			this.path = path;
		}

		@Override
		public final void run() {
			long maxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
			Log.e("Memory", "maxMemory: " + maxMemory);
			// Target size 1024, or 512 on a heap of 64 MB or less.
			int imgSize = 1024;
			if (maxMemory <= 64L) {
				imgSize = 512;
			}

			BitmapFactory.Options options = BitmapOptionsUtil.readOptions(path);
			options.inSampleSize = BitmapOptionsUtil.calculateInSampleSize(options, imgSize, true);
			options.inJustDecodeBounds = false;
			final Bitmap bitmap = BitmapUtils.decodeBitmap(fragment.getActivity(), path, options);
			// Posted to the main looper: the fragment may have left its activity meanwhile, which
			// ShowPhotoRunnable checks.
			new Handler(Looper.getMainLooper()).post(new ShowPhotoRunnable(this, bitmap));
		}

		static final class ShowPhotoRunnable implements Runnable {
			final PhotoLoadRunnable task;
			final Bitmap bitmap;

			ShowPhotoRunnable(PhotoLoadRunnable task, Bitmap bitmap) {
				this.task = task;
				this.bitmap = bitmap;
			}

			@Override
			public final void run() {
				if (task.fragment.getActivity() != null && !task.fragment.getActivity().isFinishing()) {
					// bgBitmap is set before refreshBgRatio, which reads it, and before the
					// processor is built from it.
					task.fragment.bgBitmap = bitmap;
					task.fragment.refreshBgRatio();
					task.fragment.bgImageView.loadBitmap(task.fragment.bgBitmap);
					task.fragment.bgImageView.fitToScreen();
					task.fragment.initImageProcessor(task.fragment.bgBitmap);
					// The template broadcast needs both id and URL non-null and non-empty. The sticker
					// broadcast needs only a non-empty URL.
					if(task.fragment.templateId !=null && task.fragment.templateUrl!=null && !task.fragment.templateId.isEmpty() && !task.fragment.templateUrl.isEmpty()){
						StickerUtils.broadcastTemplate(task.fragment.getActivity(),task.fragment.templateUrl,task.fragment.templateId);
					}
					if(task.fragment.stickerUrl != null && !task.fragment.stickerUrl.isEmpty()){
						StickerUtils.addSticker(task.fragment.getActivity(),"",task.fragment.stickerUrl,task.fragment.stickerFileType);
					}
				}

			}
		}
	}

	static final class OkClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		OkClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}


		@Override
		@SuppressLint("NewApi")
		public final void onClick(View v) {
			// Leaves the editable state, refreshes the layout with the wrapped sticker if there is one, ends
			// sticker editing, then hides the controls.
			if (fragment.bgImageCallback != null) {
				fragment.bgImageCallback.setEditable(false);
			}

			if (fragment.activeSticker != null) {
				fragment.refreshStickerLayout(fragment.activeSticker);
			}

			fragment.deselectSticker();
			fragment.opacityPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Ends opacity editing without refreshing an animated wrapper, unlike the OK button.
	 */
	static final class CloseClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		CloseClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
			fragment.deselectSticker();
		}
	}

	/**
	 * Deletes the selected sticker; selectedSticker must be set.
	 */
	static final class DeleteClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		DeleteClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
			StickerView sticker = fragment.selectedSticker;
			// what 5 goes to the selected sticker's own handler; the sticker is also dropped from
			// stickerViews here.
			sticker.handler.sendEmptyMessage(5);
			sticker.deleting = false;
			if (fragment.stickerViews.contains(fragment.selectedSticker)) {
				fragment.stickerViews.remove(fragment.selectedSticker);
			}

		}
	}

	/**
	 * Sends what 71 to the selected sticker's handler; selectedSticker must be set.
	 */
	static final class FlipClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		FlipClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {
			StickerView sticker = fragment.selectedSticker;
			sticker.handler.sendEmptyMessage(71);
			sticker.flipping = false;
		}
	}

	/**
	 * Applies a rotation step to the selected sticker from its centre, offset and pivot points;
	 * selectedSticker must be set.
	 */
	static final class RotateClickListener implements View.OnClickListener {
		final CutpasteEditFragment fragment;
		RotateClickListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onClick(View v) {

			//旋转图片
			StickerView sticker = fragment.selectedSticker;
			sticker.currentPoint.set(sticker.centerPoint.x + sticker.offsetX, sticker.centerPoint.y + sticker.offsetY);
			if (sticker.view != null) {
				float originalDistance = (float) Math.sqrt((sticker.view.getWidth() * sticker.view.getWidth()
						+ sticker.view.getHeight() * sticker.view.getHeight()) / 4.0F);
				float currentDistance = (float) Math.sqrt((sticker.currentPoint.x - sticker.pivotPoint.x) * (sticker.currentPoint.x - sticker.pivotPoint.x)
						+ (sticker.currentPoint.y - sticker.pivotPoint.y) * (sticker.currentPoint.y - sticker.pivotPoint.y));
				double b = StickerView.distance(sticker.prevPoint.x, sticker.prevPoint.y, sticker.pivotPoint.x, sticker.pivotPoint.y);
				double c = StickerView.distance(sticker.currentPoint.x, sticker.currentPoint.y, sticker.prevPoint.x, sticker.prevPoint.y);
				double a = StickerView.distance(sticker.currentPoint.x, sticker.currentPoint.y, sticker.pivotPoint.x, sticker.pivotPoint.y);
				double cosA = (a * a + b * b - c * c) / (2.0D * b * a);
				// Rounding can push the cosine just above 1, and Math.acos of that returns NaN, so
				// it is capped.
				if (cosA > 1.0D) {
					cosA = 1.0D;
				}

				float acosA = (float) Math.acos(cosA);
				float preX = sticker.prevPoint.x;
				int tmp = sticker.pivotPoint.x;
				float curX = sticker.currentPoint.x;
				int tmpX = sticker.pivotPoint.x;
				float preY = sticker.prevPoint.y;
				int tmpY = sticker.pivotPoint.y;
				float curY = sticker.currentPoint.y;
				int tmpCurY = sticker.pivotPoint.y;


				sticker.prevPoint.x = sticker.currentPoint.x;
				sticker.prevPoint.y = sticker.currentPoint.y;
				// The three steps add up to zero, so the angle ends at its starting value after
				// three rotate calls; what 7 then goes to the sticker's handler.
				if (sticker.clockwise) {
					sticker.angle -= 0.02F;
					sticker.rotate(sticker.view, sticker.angle);
					sticker.angle += 0.01F;
					sticker.rotate(sticker.view, sticker.angle);
					sticker.angle += 0.01F;
					sticker.rotate(sticker.view, sticker.angle);
				} else {
					sticker.angle += 0.02F;
					sticker.rotate(sticker.view, sticker.angle);
					sticker.angle -= 0.01F;
					sticker.rotate(sticker.view, sticker.angle);
					sticker.angle -= 0.01F;
					sticker.rotate(sticker.view, sticker.angle);
				}

				sticker.handler.sendEmptyMessage(7);
				sticker.rotating = false;
			}


		}
	}

	static final class FilterRenderListener implements ImageFilterProcessor.Listener {
		final CutpasteEditFragment fragment;
		FilterRenderListener(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onFilterResult(final Bitmap bitmap) {
			// Storing and applying the filtered bitmap both run on the UI thread, which keeps view
			// updates there. A result that arrives after the fragment left its activity is dropped.
			Activity activity = this.fragment.getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					fragment.processedBitmap = bitmap;
					fragment.setBgBitmap(bitmap);
				}
			});
		}
	}

	/**
	 * Forwards scrawl undo and redo availability to bgImageCallback. It is dropped when no
	 * listener is set.
	 */
	static final class ScrawlStateImpl implements ScrawlViewFragment.ScrawlStateListener {
		final CutpasteEditFragment fragment;
		ScrawlStateImpl(CutpasteEditFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public final void onUndoStateChanged(boolean enabled) {
			if (fragment.bgImageCallback != null) {
				fragment.bgImageCallback.onUndoStateChanged(enabled);
			}

		}

		@Override
		public final void onRedoStateChanged(boolean enabled) {
			if (fragment.bgImageCallback != null) {
				fragment.bgImageCallback.onRedoStateChanged(enabled);
			}

		}
	}

	static final class SvgDelayRunnable implements Runnable {
		final CutpasteEditFragment fragment;
		final TuleEdtData.SvgInfo info;

		SvgDelayRunnable(CutpasteEditFragment fragment, TuleEdtData.SvgInfo info) {
			this.fragment = fragment;
			this.info = info;
		}

		@Override
		public final void run() {
			// Skipped once detached. svgView is read when this runs, not when the task was created.
			if (fragment.getActivity() != null) {
				fragment.applySvgInfo(fragment.svgView, info);
			}
		}
	}
}
