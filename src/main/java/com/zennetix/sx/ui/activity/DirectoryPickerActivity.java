/*
 * Shows DirectoryPickerFragment over the whole content area, or an error dialog that finishes the
 * activity when the incoming intent fails SxUploadService.isGoodIntent. Back presses go first to a
 * registered listener.
 */
package com.zennetix.sx.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.zennetix.sx.R;
import com.zennetix.sx.sync.SxUploadService;
import com.zennetix.sx.ui.fragment.DirectoryPickerFragment;
import com.zennetix.sx.ui.fragment.SxDialog;

/**
 * Receives SEND and SEND_MULTIPLE from other apps and lets the user pick the directory to upload
 * the streams to.
 */
public class DirectoryPickerActivity extends ActionBarActivity {
    private OnBackPressedListener mOnBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A send that carries no stream has nothing to upload.
        if (!SxUploadService.isGoodIntent(getIntent()))
            SxDialog.show(R.string.not_a_file, getSupportFragmentManager()).andFinish();
        else if (savedInstanceState == null)
            MainActivity.addFragment(this, new DirectoryPickerFragment());
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // With no listener, or when it returns false, back does its default handling.
        if (mOnBackPressedListener == null || !mOnBackPressedListener.onBackPressed())
            super.onBackPressed();
    }
}
