/*
 * A dialog fragment that shows volume names passed in its arguments and reports the tapped index,
 * or a cancel, back to the SxAuthActivity that hosts it.
 */
package com.zennetix.sx.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zennetix.sx.R;

/**
 * Lists the cluster's volumes; the picked index matches SxAuthActivity's volume list.
 */
public class VolumeSelectionDialog extends DialogFragment {
    private static final String ARG_VOLUMES = "volumes";

    /**
     * The names go into the arguments bundle rather than a field, so they survive the fragment
     * being recreated.
     */
    public static VolumeSelectionDialog newInstance(String[] volumes) {
        VolumeSelectionDialog dialog = new VolumeSelectionDialog();
        Bundle args = new Bundle();
        args.putStringArray(ARG_VOLUMES, volumes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be SxAuthActivity, as both listeners cast getActivity() to it; the tapped
        // position is the same index into the host's volume list.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_volume)
                .setItems(getArguments().getStringArray(ARG_VOLUMES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SxAuthActivity) getActivity()).volumeSelected(which);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a tap outside dismisses without a pick, so the host's form is shown again.
        super.onCancel(dialog);
        ((SxAuthActivity) getActivity()).showProgressStatus(false);
    }
}
