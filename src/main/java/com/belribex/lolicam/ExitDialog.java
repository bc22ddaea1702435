package com.belribex.lolicam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether to leave the screen. Confirm and cancel are handed to the listener, which the
 * host sets again after a restore because it is a plain field.
 */
public class ExitDialog extends DialogFragment {
    private static final String MESSAGE_KEY = "message";
    private static final String CONFIRM_KEY = "confirm";
    private static final String CANCEL_KEY = "cancel";

    public ExitDialogListener listener;

    public static ExitDialog newInstance(String message, String confirmText, String cancelText) {
        ExitDialog dialog = new ExitDialog();
        Bundle args = new Bundle();
        args.putString(MESSAGE_KEY, message);
        args.putString(CONFIRM_KEY, confirmText);
        args.putString(CANCEL_KEY, cancelText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(MESSAGE_KEY))
                .setPositiveButton(args.getString(CONFIRM_KEY), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(args.getString(CANCEL_KEY), new DialogInterface.OnClickListener() {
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

    public interface ExitDialogListener {
        /**
         * Leave the screen.
         */
        void onConfirm();

        /**
         * Stay on the screen.
         */
        void onCancel();
    }
}
