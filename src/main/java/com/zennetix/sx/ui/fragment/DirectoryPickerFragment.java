/*
 * Lets the user pick a destination folder on one of the device's accounts of the app's account
 * type, then hands the host activity's launching intent to the upload service for that folder. A
 * stack of SxDirectory entries holds the navigation path with the root at the bottom. List clicks
 * push onto it, back and up pop it, and switching account resets it to the root. Each of these
 * changes is followed by updateTitle and a restart of one CursorLoader, whose query reads the top
 * of the stack and the current account. While attached, the fragment is the host
 * DirectoryPickerActivity's back-press listener.
 */
package com.zennetix.sx.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.ListFragmentLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zennetix.sx.R;
import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.controller.FileListItemAdapter;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.sync.SxDirectory;
import com.zennetix.sx.sync.SxSyncManager;
import com.zennetix.sx.sync.SxUploadService;
import com.zennetix.sx.ui.activity.DirectoryPickerActivity;
import com.zennetix.sx.ui.activity.OnBackPressedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DirectoryPickerFragment extends ListFragment implements
        OnBackPressedListener, PopupMenu.OnMenuItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Loader id shared by initLoader and restartLoader, so each restart replaces the same loader
     * instead of adding another.
     */
    private static final int PICKER_LOADER = 1;

    private FileListItemAdapter mAdapter;
    /**
     * Navigation path: the bottom entry is the root pushed by gotoRoot, and the top is the
     * directory being listed and the upload target. Every peek here assumes the stack is not
     * empty.
     */
    private Stack<SxDirectory> mDirStack;

    private ActionBar mActionBar;

    /**
     * Accounts keyed by name, alongside a list in AccountManager order whose indexes double as the
     * popup menu item ids.
     */
    private Map<String,SxAccount> mAccountMap = new HashMap<>();
    private List<SxAccount> mAccountList = new ArrayList<>();
    private SxAccount mCurrentAccount;

    public DirectoryPickerFragment() {
        super();
        mDirStack = new Stack<SxDirectory>();
    }

    /**
     * The cast requires the host to be a DirectoryPickerActivity. Registering lets the host offer
     * back presses to this fragment first.
     */
    @Override
    public void onAttach(Activity activity) {
        ((DirectoryPickerActivity) activity).setOnBackPressedListener(this);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        ((DirectoryPickerActivity) getActivity()).setOnBackPressedListener(null);
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        final AccountManager manager = AccountManager.get(activity);

        /* Load accounts */
        final Account[] accounts = manager.getAccountsByType(getString(R.string.account_type));
        for (final Account account : accounts) {
            SxAccount sx = new SxAccount(account);
            mAccountMap.put(account.name, sx);
            mAccountList.add(sx);
        }

        // With no accounts a dialog is shown and the activity finishes. The return skips the
        // action bar, adapter and loader setup, so mAdapter and mCurrentAccount stay null in that
        // case.
        if(mAccountList.isEmpty()) {
            SxDialog.show(R.string.no_accounts, getFragmentManager())
                    .andFinish();
            return;
        }

        // The first account is the initial selection.
        mCurrentAccount = mAccountList.get(0);
        mActionBar = activity.getSupportActionBar();
        mAdapter = new FileListItemAdapter(
                activity,
                R.layout.folder_item,
                null,
                0,
                false);
        setListAdapter(mAdapter);
        setHasOptionsMenu(true);
        // gotoRoot must run after mCurrentAccount and mActionBar are set, because updateTitle
        // reads both. It must also run before initLoader, because onCreateLoader peeks the stack.
        gotoRoot();

        getLoaderManager().initLoader(PICKER_LOADER, null, this);
    }

    void restartLoader() {
        getLoaderManager().restartLoader(PICKER_LOADER, null, this);
    }

    void updateTitle() {
        // At the root the title is the account name. Deeper, it is the last path segment:
        // "/docs/work" gives "work", and a path with no slash is shown whole because lastIndexOf
        // returns -1 and substring starts at 0.
        if(mDirStack.size() < 2)
            mActionBar.setTitle(mCurrentAccount.toString());
        else {
            String fullpath = mDirStack.peek().path;
            mActionBar.setTitle(fullpath.substring(fullpath.lastIndexOf('/') + 1));
        }
        mActionBar.setDisplayHomeAsUpEnabled(mDirStack.size() > 1);
    }

    private void gotoRoot() {
        mDirStack.clear();
        mDirStack.push(new SxDirectory("/", "0"));
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.directory_picker, container, false);
        ListFragmentLayout.setupIds(v);

        View btn = v.findViewById(R.id.button_add);
        // The add button confirms the pick; see onClick(View).
        btn.setOnClickListener(this);
        btn.requestFocus();

        btn = v.findViewById(R.id.button_cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SxDirectory info;
        // The adapter item is its cursor moved to that row, so the SxDirectory is built from the
        // row before the loader swaps the cursor.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        info = new SxDirectory(cursor);

        mDirStack.push(info);
        mActionBar.setDisplayHomeAsUpEnabled(!mDirStack.isEmpty());
        // Scrolls to the top so the newly opened directory does not start at the previous scroll
        // offset.
        getListView().setSelectionFromTop(0,0);
        updateTitle();
        restartLoader();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.picker, menu);
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        try {
            // Uploads whatever the activity was started with into the directory on top of the
            // stack, under the current account, then closes the picker. On SxSyncException the
            // message is shown and the picker stays open.
            SxUploadService.requestUpload(getActivity(), mCurrentAccount.account, mDirStack.peek(),
                intent);
            activity.finish();
        } catch(SxSyncManager.SxSyncException exc) {
            SxDialog.show(exc.getMessage(), getFragmentManager());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Activity activity = getActivity();
        switch (item.getItemId()) {
            case R.id.accounts_menu:
                PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.accounts_menu));
                final Menu pop = menu.getMenu();
                // Popup item ids are list indexes: with three accounts the items get ids 0, 1 and
                // 2, and onMenuItemClick uses the id to index mAccountList.
                int id = 0;
                for (SxAccount account : mAccountList) {
                    pop.add(Menu.NONE, id, id, account.toString());
                    ++id;
                }

                menu.setOnMenuItemClickListener(this);
                menu.show();
                handled = true;
                break;
            case android.R.id.home:
                // Up behaves like back, popping one level.
                handled = onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Switching account returns to the root, because the old path belongs to the other
        // account.
        mCurrentAccount = mAccountList.get(item.getItemId());
        gotoRoot();
        restartLoader();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // At the root, false leaves the press to the host's own handling.
        if(mDirStack.size() < 2) {
            return false;
        }
        mDirStack.pop();
        updateTitle();
        restartLoader();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Lists only directories of the current account under the directory on top of the stack,
        // ordered by full path.
        String selection = "isdir=? AND account=?";
        String[] selectionArgs = {Contract.TRUE, mCurrentAccount.account.name};
        String orderBy = "fullpath";
        SxDirectory current = mDirStack.peek();
        return new CursorLoader(getActivity(), current.uri, null,
                selection, selectionArgs, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
