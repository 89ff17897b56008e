/*
 * Shows the files and directories of the selected account's current directory through a
 * CursorLoader that queries the top of a directory stack, and keeps that view in step with
 * background syncs. Navigation, account switching and account removal each end by resetting or
 * popping the stack, updating the title and restarting the loader. After each load it requests a
 * sync of the shown directory. A local broadcast receiver, registered only between onResume and
 * onPause, turns SYNC_STARTED and SYNC_FINISHED for the current account into progress and refresh
 * state. Swipe-to-refresh also requests a sync, and the overflow menu picks files to upload and
 * switches, adds or removes accounts.
 */
package com.zennetix.sx.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetix.sx.R;
import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.auth.SxAuthActivity;
import com.zennetix.sx.controller.FileListItemAdapter;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.sync.SxDirectory;
import com.zennetix.sx.sync.SxDownloadService;
import com.zennetix.sx.sync.SxSyncManager;
import com.zennetix.sx.sync.SxSyncService;
import com.zennetix.sx.sync.SxUploadService;
import com.zennetix.sx.ui.activity.MainActivity;
import com.zennetix.sx.ui.activity.OnBackPressedListener;
import com.zennetix.sx.util.Sync;

public class FileListFragment extends ActionFragmentMixin
                              implements LoaderManager.LoaderCallbacks<Cursor>,
                                         OnBackPressedListener,
                                         AccountManagerCallback<Boolean>,
                                         SwipeRefreshLayout.OnRefreshListener {
    /**
     * Broadcasts reach this receiver only while it is registered, from onResume until onPause.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Account account = intent.getParcelableExtra(SxSyncService.EXTRA_ACCOUNT);

            // A safety check
            // We set the listShown to true here, just to hide the progress wheel and make sure we always see the list.
            if(mCurrentAccount == null || !account.equals(mCurrentAccount.account)) {
                setRefreshing(false);
                setListShown(true);
                return;
            }

            String action = intent.getAction();
            if (SxSyncService.SYNC_STARTED.equals(action)) {
                // The progress wheel replaces the list only when nothing is shown yet, so existing
                // entries stay visible during a sync.
                if(mAdapter.isEmpty())
                    setListShown(false);
            } else if (SxSyncService.SYNC_FINISHED.equals(action)) {
                // Notifying the shown directory's URI makes the CursorLoader, which observes its
                // cursor, reload with the synced rows.
                getActivity().getContentResolver().notifyChange(mDirStack.peek().uri, null);
                setRefreshing(false);
                setListShown(true);
            }
        }
    };

    /**
     * Toggles the indeterminate progress indicator of the host; the host must be an
     * ActionBarActivity.
     */
    public void setSupportProgressBarVisibility(boolean visible) {
        ActionBarActivity mainActivity = (ActionBarActivity) getActivity();
        mainActivity.setSupportProgressBarIndeterminateVisibility(visible);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        mPrefs = activity.getSharedPreferences(activity.getPackageName(),
                                               Context.MODE_PRIVATE);
        mContentResolver = activity.getContentResolver();

        mActionWidth = getResources().getDimensionPixelSize(R.dimen.action_width);
        // Directories first, then names in case-insensitive ascending order; onCreateLoader passes
        // this as the sort order.
        mSortOrder = "isdir DESC, filename COLLATE NOCASE ASC";

        /* Set up options menu */
        setHasOptionsMenu(true);

        /* Add the context menu */
        registerForContextMenu(getListView());

        /* set up the custom action bar */
        mActionBar = activity.getSupportActionBar();
        mActionBar.setCustomView(R.layout.action_bar_top);
        mActionBar.setDisplayShowCustomEnabled(true);
        // updateTitle writes the current path into this TextView of the custom action bar view.
        mTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.title);

        /* Load accounts */
        mAuthority = getString(R.string.authority);
        mAccountManager = AccountManager.get(activity);
        gotoRoot();
        mAdapter = new FileListItemAdapter(
                activity,
                R.layout.folder_item,
                null,
                0,
                true);
        setListAdapter(mAdapter);
        getListView().setOnTouchListener(this);

        /* SwipeRefreshLayout */
        setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // A pull-down gesture calls onRefresh.
        setOnRefreshListener(this);
    }

    @Override
    public void onDestroyView() {
        /* Stop the download service when the user moves away from
           this view */
        Context context = getActivity();
        context.stopService(new Intent(context, SxDownloadService.class));

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        if(mCurrentAccount != null) {
            // Passes true here, while onLoadFinished passes false. When requestSync returns false
            // the indicator is turned off at once; otherwise it stays on until mReceiver sees
            // SYNC_FINISHED for this account. Without an account there is nothing to sync, so the
            // indicator is simply cleared.
            if (!Sync.requestSync(getActivity(), mCurrentAccount.account, getCurrentDirectory(), true))
                setRefreshing(false);
        }
        else
            setRefreshing(false);
    }

    @Override
    void restartLoader() {
        // Loader id 0 is the only loader here. Restarting reruns onCreateLoader with the current
        // stack and account.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and loader are refreshed only when updateAccounts returns true.
        if(updateAccounts()) {
            updateTitle();
            restartLoader();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(SxSyncService.SYNC_STARTED);
        filter.addAction(SxSyncService.SYNC_FINISHED);
        // Paired with the unregister in onPause, so broadcasts sent while paused are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).setOnBackPressedListener(null);
        super.onDetach();
    }

    @Override
    public boolean onBackPressed() {
        // At the root, false leaves the press to the host.
        if(mDirStack.size() < 2) {
            return false;
        }
        // Clears the refresh indicator before leaving the current directory.
        setRefreshing(false);
        mDirStack.pop();
        updateTitle();
        restartLoader();
        return true;
    }

    @Override
    void updateTitle() {
        // With no accounts the title text is left unchanged, but the up arrow still follows stack
        // depth.
        if(!mAccountList.isEmpty()) {
            mTitle.setText(mDirStack.peek().path);
        }
        mActionBar.setDisplayHomeAsUpEnabled(mDirStack.size() > 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null when the menu has no R.id.overflow_menu item, so that item must
        // already exist when this runs.
        inflater.inflate(R.menu.folder, menu.findItem(R.id.overflow_menu)
                                            .getSubMenu());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.add_file:
                if(mCurrentAccount != null) {
                    // Any MIME type may be picked. The result comes back to onActivityResult under
                    // request code 10010, which is checked there.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    startActivityForResult(
                            Intent.createChooser(intent, null), 10010);
                }
                handled = true;
                break;
            case R.id.accounts_menu:
                if (mCurrentAccount != null) {
                    Activity activity = getActivity();
                    PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.accounts_menu));
                    final Menu pop = menu.getMenu();
                    // Popup item ids are list indexes: with three accounts the ids are 0, 1 and 2,
                    // and the click listener uses the id to index mAccountList.
                    int id = 0;
                    for (SxAccount account : mAccountList) {
                        pop.add(Menu.NONE, id, id, account.toString());
                        ++id;
                    }

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            SxAccount account = mAccountList.get(itemId);
                            // Picking the account already selected does nothing and keeps the
                            // current path.
                            if (!account.equals(mCurrentAccount)) {
                                setCurrentAccount(account);
                                gotoRoot();
                                updateTitle();
                                restartLoader();
                            }
                            return true;
                        }
                    });
                    menu.show();
                }
                handled = true;
                break;
            case R.id.add_account:
                startActivity(new Intent(getActivity(), SxAuthActivity.class));
                handled = true;
                break;
            case R.id.delete_account:
                if(mCurrentAccount != null) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.are_you_sure)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // removeAccount reports back to run() on this fragment; with a
                                    // null handler, AccountManager delivers the callback on the
                                    // main thread.
                                    mAccountManager.removeAccount(mCurrentAccount.account, FileListFragment.this, null);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void run(AccountManagerFuture<Boolean> future) {
        try {
            // getResult throws if the removal was canceled or failed. Both a thrown exception and
            // a false result fall through to the error dialog.
            if (future.getResult()) {
                Toast.makeText(getActivity(), R.string.account_deleted, Toast.LENGTH_LONG).show();
                // After removal, the account list is reloaded and the view returns to the root of
                // whichever account is then current.
                updateAccounts();
                gotoRoot();
                updateTitle();
                restartLoader();
                return;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        SxDialog.show(R.string.error_deleting_account, getFragmentManager());
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        // Only a successful result for the add_file request is handled.
        if (reqCode == 10010 && resCode == Activity.RESULT_OK) {
            if(!SxUploadService.isGoodIntent(data))
                SxDialog.show(getString(R.string.not_a_file), getFragmentManager());
            else {
                try {
                    if(mCurrentAccount != null) {
                        // The picked content is uploaded into the directory currently shown. Sync
                        // errors surface as a dialog.
                        SxUploadService.requestUpload(getActivity(),
                                mCurrentAccount.account,
                                getCurrentDirectory(),
                                data);
                    }
                } catch (SxSyncManager.SxSyncException exc) {
                    SxDialog.show(exc.getMessage(), getFragmentManager());
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        String[] selectionArgs;

        // Without an account, the selection "0" is a SQL WHERE clause that matches no rows, so the
        // list stays empty.
        if(mCurrentAccount == null) {
            selection = "0";
            selectionArgs = null;
        } else {
            selection = "account=?";
            selectionArgs = new String[] {mCurrentAccount.account.name};
        }
        SxDirectory current = mDirStack.peek();
        return new CursorLoader(getActivity(), current.uri, null,
                selection, selectionArgs, mSortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        String id = getCurrentDirectory().id;
        boolean isempty = data.getCount() == 0;
        // An empty result for any directory other than the one with id "0" triggers a lookup of
        // that directory by id. If a sync removed it, the lookup finds no row, the view resets to
        // the root, and this load's cursor is never shown because the restart replaces it.
        if (isempty && !"0".equals(id)) {
            // The current directory may have been removed; fall back to the root
            Uri uri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id);
            Cursor c = mContentResolver.query(uri, PROJECTION_ID,
                    null, null, null);
            try {
                if (!c.moveToFirst()) {
                    gotoRoot();
                    updateTitle();
                    restartLoader();
                    return;
                }
            } finally {
                c.close();
            }
        }
        mAdapter.swapCursor(data);

        if(mCurrentAccount != null) {
            // Every finished load with an account requests a sync of the shown directory. If
            // requestSync returns true and the directory is empty, the list gives way to the
            // progress wheel until mReceiver sees SYNC_FINISHED.
            if (Sync.requestSync(getActivity(), mCurrentAccount.account,
                    getCurrentDirectory(), false) && isempty) {
                setListShown(false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so it no longer uses the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }
}
