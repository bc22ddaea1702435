package com.belribex.lolicam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cameras.faceycam.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Exit dialog that shows an ad image. Tapping the image is the ad click; the buttons leave or
 * stay. The source tag tells which screen shows it, and so which button texts it uses.
 */
public class InterstitialAdDialog extends DialogFragment {
    private static final String SOURCE_KEY = "source";
    private static final String IMAGE_KEY = "image";

    public AdDialogListener listener;

    public static InterstitialAdDialog newInstance(String sourceTag, String imageUrl) {
        InterstitialAdDialog dialog = new InterstitialAdDialog();
        Bundle args = new Bundle();
        args.putString(SOURCE_KEY, sourceTag);
        args.putString(IMAGE_KEY, imageUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean fromMain = MainActivity.mainTag.equals(args.getString(SOURCE_KEY));
        SimpleDraweeView adImage = new SimpleDraweeView(getActivity());
        // Portrait ad image, 3:4
        adImage.setAspectRatio(0.75f);
        adImage.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(args.getString(IMAGE_KEY)))
                .setAutoPlayAnimations(true)
                .build());
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        // The dialog makes its view fill its parent; the image inside keeps a wrap_content height,
        // so its 3:4 ratio sets it.
        FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(adImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AlertDialog.Builder(getActivity())
                .setView(frame)
                .setPositiveButton(fromMain ? R.string.e9 : R.string.e1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(fromMain ? R.string.e_ : R.string.e2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
    }

    /**
     * True while the dialog is attached to its host, so a second back press does not add it
     * twice.
     */
    public boolean isShown() {
        return isAdded();
    }

    public interface AdDialogListener {
        /**
         * Leave the screen.
         */
        void onConfirm();

        /**
         * Stay on the screen.
         */
        void onCancel();

        /**
         * The ad image was tapped: follow its link.
         */
        void onAdClick();
    }
}
