/*
 * Launch screen: on a fresh start it adds FileListFragment to the content area and starts
 * SxSyncService with SYNC_ACCOUNTS. The options menu comes from R.menu.main, and both Up and back
 * reach a registered listener before the default behaviour.
 */
package com.zennetix.sx.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zennetix.sx.R;
import com.zennetix.sx.sync.SxSyncService;
import com.zennetix.sx.ui.fragment.FileListFragment;

/**
 * Hosts the file list; starting it asks SxSyncService to sync every account.
 */
public class MainActivity extends ActionBarActivity {
    private OnBackPressedListener mOnBackPressedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation: the restored fragment manager already holds the fragment, and a
        // rotation does not request another sync.
        if (savedInstanceState == null) {
            addFragment(this, new FileListFragment());
            startService(new Intent(this, SxSyncService.class).setAction(SxSyncService.SYNC_ACCOUNTS));
        }
    }

    /**
     * Also used by DirectoryPickerActivity; the fragment fills android.R.id.content, the
     * activity's root content view, with no back-stack entry.
     */
    static void addFragment(ActionBarActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .commit();
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes to the parent directory, as back does.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The listener gets the first chance, e.g. to leave a subdirectory; otherwise the activity
        // goes back as usual.
        if (mOnBackPressedListener == null || !mOnBackPressedListener.onBackPressed())
            super.onBackPressed();
    }
}
