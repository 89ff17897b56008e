package com.zennetix.sx.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.zennetix.sx.ui.fragment.DirectoryPickerFragment;

/**
 * Receives SEND and SEND_MULTIPLE from other apps and lets the user pick the directory to upload
 * the streams to.
 */
public class DirectoryPickerActivity extends ActionBarActivity {
    private OnBackPressedListener mOnBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            MainActivity.addFragment(this, new DirectoryPickerFragment());
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mOnBackPressedListener == null || !mOnBackPressedListener.onBackPressed())
            super.onBackPressed();
    }
}
