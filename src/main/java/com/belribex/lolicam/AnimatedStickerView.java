/*
 * Shows an animated image loaded through Fresco, with a sticker overlay on top of it. The
 * constructor sizes the layout by layoutType, turns the image string into a URI, builds a
 * controller that plays animations on its own, and adds the image view and then the sticker. The
 * public position, angle, flip and time fields are only stored here, for other code to read and
 * set.
 */
package com.belribex.lolicam;

import android.content.Context;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Canvas item showing an animated image with its StickerView stacked on top of it, sized according
 * to layoutType.
 */
public final class AnimatedStickerView extends RelativeLayout {
    /**
     * Static, so all instances share it, and each new instance overwrites it with its own
     * argument.
     */
    private static String layoutType = "2";
    private Context context;
    private int screenHeight;
    public float centerLeft;
    public float centerTop;
    public float centerX;
    public float centerY;
    private int screenWidth;
    public float viewWidth;
    public float viewHeight;
    public SimpleDraweeView contentView;
    public float angle;
    public float rotation;
    public StickerView sticker;
    private boolean isAlphaSet = false;
    public float alpha = 0;
    public boolean flipped = false;
    public float baseAngle;
    public float flipAngle;
    private String imageUrl = "http://www.zbjuran.com/uploads/allimg/160105/23092a2K-0.gif";
    /**
     * Nothing here sets it to true, so layoutType "2" takes the branch that sizes the view by
     * height.
     */
    private boolean isPortrait43 = false;
    public long startTime = 0;
    public long endTime = 0;
    private DraweeController controller;


    public AnimatedStickerView(Context context, StickerView overlayView, String imageUrl, String layoutType) {
        super(context);
        AnimatedStickerView.layoutType = layoutType;
        this.context = context;
        this.imageUrl = imageUrl;

        screenWidth = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        screenHeight = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        // "1" gives a square of screen width, "3" a centred 4:3 box of screen width, and any other
        // value full width at screen height minus 100dp. A null layoutType throws here.
        if (layoutType.equals("1")) {
            setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth));
        } else if (layoutType.equals("2")) {
            if (isPortrait43) {
                setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, (screenWidth * 4) / 3));
            } else {
                // Example: a 1920 px screen at density 3 loses 150 + 510 px, leaving a height of
                // 1260 and a width of 945 (3:4).
                int remainingHeight = (screenHeight - dpToPx(this.context, 50)) - dpToPx(this.context, 170);
                setLayoutParams(new RelativeLayout.LayoutParams((remainingHeight * 3) / 4, remainingHeight));
            }
        } else if (layoutType.equals("3")) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, (screenWidth * 3) / 4);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, (screenHeight - dpToPx(this.context, 100)));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            setLayoutParams(layoutParams);
        }

        this.sticker = overlayView;
        this.contentView = new SimpleDraweeView(this.context);

        // Resolves the image source from a remote URL, a local file path or an asset name.
        Uri uri;
        if (this.imageUrl.contains("http://") || this.imageUrl.contains("https://")) {
            uri = Uri.parse(this.imageUrl);
        } else {
            boolean isLocalFile = this.imageUrl.startsWith("file://") || this.imageUrl.startsWith("/");
            if (!isLocalFile) {
                uri = Uri.parse("asset://assets/" + this.imageUrl);
            } else {
                uri = Uri.parse(this.imageUrl.startsWith("/") ? "file://" + this.imageUrl : this.imageUrl);
            }
        }

        PipelineDraweeControllerBuilder requestBuilder = Fresco.newDraweeControllerBuilder()
                .setUri(uri);
        requestBuilder.setAutoPlayAnimations(true);
        this.controller = requestBuilder.build();
        this.contentView.setController(this.controller);
        addView(this.contentView);
        // Added after contentView so that it draws above the image. Alpha 0 keeps it hidden until
        // something sets it.
        addView(this.sticker);
        this.sticker.setAlpha(0.0f);
    }

    /**
     * The value is on a 0..100 scale, so 50 gives 0.5. Any error is swallowed, which leaves the
     * alpha unchanged.
     */
    public final void setContentAlpha(float alpha) {
        try {
            this.contentView.setAlpha(alpha / 100.0f);
        } catch (NoSuchMethodError e) {
        } catch (Exception e2) {
        }
    }

    private static int dpToPx(Context context, float dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 50dp at density 2.75 gives 137.5, which becomes
        // 138.
        return (int) (dp * density + 0.5f);
    }
}
