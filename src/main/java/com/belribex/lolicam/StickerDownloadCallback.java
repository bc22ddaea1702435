/*
 * Handles the outcome of a sticker download for CutpasteEditFragment: a 2xx answer with a file
 * adds the sticker under its id, while other codes and I/O failures show a toast. Both callbacks
 * act only while the fragment still has an activity, and each outcome they handle ends with
 * notifyBgChanged.
 */
package com.belribex.lolicam;

import android.widget.Toast;

import com.cameras.faceycam.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Sticker download callback. The downloaded sticker is added with its id through loadStickerFromPath.
 */
final class StickerDownloadCallback extends HttpUtil.Callback {
    final CutpasteEditFragment fragment;
    final String stickerId;

    StickerDownloadCallback(CutpasteEditFragment fragment, String path, String stickerId) {
        super(path);
        this.fragment = fragment;
        this.stickerId = stickerId;
    }

    @Override
    public final void onResponse(int code, Object object) {
        File file = (File)object;
        // A detached fragment has no activity to toast on or to add to, so the result is dropped
        // without calling notifyBgChanged.
        if (fragment.getActivity() != null) {
            // Only a 2xx code with a file adds the sticker. Other codes toast the code, e.g.
            // ": 404".
            if (code >= 200 && code < 300) {
                // A 2xx answer without a file adds nothing but still reaches notifyBgChanged.
                if (file != null) {
                    fragment.loadStickerFromPath(stickerId, file.getPath());
                }
            } else {
                String errorMsg = fragment.getActivity().getString(R.string.ek);
                Toast.makeText(fragment.getActivity(), errorMsg + ": " + code, Toast.LENGTH_SHORT).show();
            }

            fragment.notifyBgChanged();
        }
    }

    @Override
    public final void onFailure(IOException exception) {
        if (fragment.getActivity() != null) {
            // Timeouts get their own message; every other I/O error shares the second one.
            if (exception instanceof SocketTimeoutException) {
                Toast.makeText(fragment.getActivity(), R.string.d0, Toast.LENGTH_SHORT).show();
                fragment.notifyBgChanged();
            } else {
                Toast.makeText(fragment.getActivity(), R.string.d2, Toast.LENGTH_SHORT).show();
                fragment.notifyBgChanged();
            }
        }
    }
}
