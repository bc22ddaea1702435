/*
 * Receives the result of a template zip download for a CutpasteEditFragment. Each outcome first
 * hides the activity's loading indicator. A 2xx response with a file passes its path to
 * loadTemplateZip along with the apply flag, while other codes and IO failures show a toast.
 * Nothing happens when the application context is null.
 */
package com.belribex.lolicam;

import android.widget.Toast;

import com.cameras.faceycam.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

final class TemplateDownloadCallback extends HttpUtil.Callback {
    final CutpasteEditFragment fragment;
    final boolean apply;

    TemplateDownloadCallback(CutpasteEditFragment fragment, String path, boolean apply) {
        super(path);
        this.fragment = fragment;
        this.apply = apply;
    }

    @Override
    public final void onResponse(int code, Object object) {
        File file = (File)object;
        if (LoliCamApplication.context != null) {
            // The fragment may have left its activity by this point; when it is still attached,
            // the activity is cast to CutpasteActivity.
            if (fragment.getActivity() != null) {
                ((CutpasteActivity) fragment.getActivity()).hideLoading();
            }

            if (code >= 200 && code < 300) {
                if (file != null) {
                    fragment.loadTemplateZip(file.getPath(), apply);
                }
            } else {
                String errorMsg = LoliCamApplication.context.getString(R.string.ek);
                Toast.makeText(LoliCamApplication.context, errorMsg + ": " + code, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public final void onFailure(IOException exception) {
        if (LoliCamApplication.context != null) {
            if (fragment.getActivity() != null) {
                ((CutpasteActivity) fragment.getActivity()).hideLoading();
            }
            // A timeout gets its own message, separate from other IO errors.
            if (exception instanceof SocketTimeoutException) {
                Toast.makeText(LoliCamApplication.context, R.string.d0, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(LoliCamApplication.context, R.string.d2, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
