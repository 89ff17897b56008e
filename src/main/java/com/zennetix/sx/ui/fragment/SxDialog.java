/*
 * Builds a one-button message dialog from fragment arguments, so the text comes back when the
 * system recreates the fragment. A caller picks plain text or a string resource with one of the
 * static show methods. Chaining andFinish on the returned dialog sets a flag that onDismiss reads,
 * so the host activity finishes once the dialog is closed.
 */
package com.zennetix.sx.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows a message with an OK button; after andFinish, dismissing it finishes the activity.
 */
public class SxDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    /**
     * When both keys are present, onCreateDialog uses this resource id and ignores ARG_MESSAGE.
     */
    private static final String ARG_MESSAGE_ID = "message_id";
    private static final String ARG_FINISH = "finish";

    public static SxDialog show(String message, FragmentManager manager) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        return show(args, manager);
    }

    public static SxDialog show(int message, FragmentManager manager) {
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID, message);
        return show(args, manager);
    }

    /**
     * The null tag lets several of these dialogs be shown at once. The instance is returned so
     * andFinish can be chained on it.
     */
    private static SxDialog show(Bundle args, FragmentManager manager) {
        SxDialog dialog = new SxDialog();
        dialog.setArguments(args);
        dialog.show(manager, null);
        return dialog;
    }

    public SxDialog andFinish() {
        // This writes into the same Bundle that show already attached. It works after show because
        // the flag is read only in onDismiss, not when the dialog is built.
        getArguments().putBoolean(ARG_FINISH, true);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setMessage(args.containsKey(ARG_MESSAGE_ID)
                        ? getString(args.getInt(ARG_MESSAGE_ID)) : args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached. In that case there is nothing left to
        // finish.
        if (activity != null && getArguments().getBoolean(ARG_FINISH))
            activity.finish();
    }
}
