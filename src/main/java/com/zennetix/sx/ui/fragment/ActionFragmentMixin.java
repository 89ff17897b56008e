/*
 * Base for the file-list fragments: subclasses supply restartLoader and updateTitle, while this
 * class keeps the account list, the current account (remembered in preferences) and a stack of
 * directories whose top is the one shown. A tap on a row pushes a directory, or fetches a file off
 * the main thread and opens it in a viewer; when the viewer returns, a changed local copy is
 * handed to SxUploadService. Context-menu actions star or unstar a row in the provider and enqueue
 * or cancel its download, or delete the entry on the cluster and then its row.
 */
package com.zennetix.sx.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.ListFragmentLayout;
import android.support.v4.content.SupportAsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetix.sx.R;
import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.controller.FileListItemAdapter;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.sync.SxDirectory;
import com.zennetix.sx.sync.SxDownloadService;
import com.zennetix.sx.sync.SxSyncManager;
import com.zennetix.sx.sync.SxUploadService;
import com.zennetix.sx.util.Client;
import com.zennetix.sx.util.FileOps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A file list in a SwipeRefreshLayout, with the accounts, the directory stack and the handling of
 * the rows: a tap enters a directory or opens a file, the row's dots or a long press open its
 * context menu (star, unstar, delete).
 */
public abstract class ActionFragmentMixin extends ListFragment implements View.OnTouchListener {
    static final String[] PROJECTION_ID = {"_id"};
    /**
     * Preference key holding the name of the last chosen account.
     */
    private static final String PREF_ACCOUNT = "account";
    /**
     * Marks the viewer's result in onActivityResult.
     */
    private static final int REQUEST_VIEW = 10011;
    private static final int MENU_STAR = 1;
    private static final int MENU_UNSTAR = 2;
    private static final int MENU_DELETE = 3;

    SharedPreferences mPrefs;
    ContentResolver mContentResolver;
    /**
     * Width in pixels of the touch zone at a row's right edge that opens its context menu; see
     * onTouch.
     */
    int mActionWidth;
    String mSortOrder;
    ActionBar mActionBar;
    TextView mTitle;
    String mAuthority;
    AccountManager mAccountManager;
    FileListItemAdapter mAdapter;
    /**
     * Bottom is the root pushed by gotoRoot, top is the directory shown; it must not be empty when
     * getCurrentDirectory runs.
     */
    Stack<SxDirectory> mDirStack = new Stack<SxDirectory>();
    /**
     * Accounts of the app's type, rebuilt by updateAccounts.
     */
    List<SxAccount> mAccountList = new ArrayList<SxAccount>();
    /**
     * Null when no account exists.
     */
    SxAccount mCurrentAccount;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /** The file opened in a viewer, its row id and its time when it was handed over. */
    private File mOpenFile;
    private String mOpenId;
    private long mOpenTime;

    /**
     * Called by onListItemClick after a push, so the subclass can reload rows for the new top.
     */
    abstract void restartLoader();

    abstract void updateTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_list, container, false);
        // Must run on the inflated root before it is returned, so ListFragment finds its list,
        // progress and empty views under its own ids.
        ListFragmentLayout.setupIds(v);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        return v;
    }

    /**
     * These three pass straight to the SwipeRefreshLayout and work only after onCreateView has
     * found it.
     */
    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void setColorSchemeResources(int... colors) {
        mSwipeRefreshLayout.setColorSchemeResources(colors);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    void gotoRoot() {
        mDirStack.clear();
        // The root has id "0", the parent value of root entries in the provider, and path "/".
        mDirStack.push(new SxDirectory("/", "0"));
    }

    SxDirectory getCurrentDirectory() {
        // Throws EmptyStackException on an empty stack, so gotoRoot must have run first.
        return mDirStack.peek();
    }

    void setCurrentAccount(SxAccount account) {
        mCurrentAccount = account;
        // Saved under PREF_ACCOUNT; a null account removes the stored name, and apply writes in
        // the background.
        mPrefs.edit().putString(PREF_ACCOUNT, account == null ? null : account.account.name).apply();
    }

    /**
     * Reloads the accounts; the current one stays (or the one last used, else the first). When it
     * changes the list goes to the root. True when the accounts or the current one changed.
     */
    boolean updateAccounts() {
        List<SxAccount> accounts = new ArrayList<SxAccount>();
        for (Account account : mAccountManager.getAccountsByType(getString(R.string.account_type)))
            accounts.add(new SxAccount(account));
        // List.equals compares in order through SxAccount.equals, so an added, removed or
        // reordered account counts as a change.
        boolean changed = !accounts.equals(mAccountList);
        mAccountList = accounts;

        String last = mPrefs.getString(PREF_ACCOUNT, null);
        // The first account is the default; the loop below replaces it with the one named in
        // preferences, if that one still exists.
        SxAccount current = accounts.isEmpty() ? null : accounts.get(0);
        for (SxAccount account : accounts) {
            if (account.account.name.equals(last))
                current = account;
        }
        // A switch happens from null to an account, from an account to null, or between two
        // accounts; e.g. when the remembered account was removed, the first account becomes
        // current and the list returns to the root.
        if (current == null ? mCurrentAccount != null : !current.equals(mCurrentAccount)) {
            setCurrentAccount(current);
            gotoRoot();
            changed = true;
        }
        return changed;
    }

    private Cursor rowAt(int position) {
        return (Cursor) mAdapter.getItem(position);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A tap on a row's dots, within mActionWidth of its right edge, opens its context menu.
        if (event.getAction() != MotionEvent.ACTION_UP || event.getX() < v.getWidth() - mActionWidth)
            return false;
        ListView list = getListView();
        int position = list.pointToPosition((int) event.getX(), (int) event.getY());
        // A lift over empty space below the rows hits no position and is left to the list.
        if (position == ListView.INVALID_POSITION)
            return false;
        // The list drops this gesture, so it neither clicks the row nor long-presses it.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        list.onTouchEvent(cancel);
        cancel.recycle();
        // getChildAt takes an index among visible children, so the first visible position is
        // subtracted; e.g. position 12 with 10 first visible is child 2.
        return list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = rowAt(position);
        // Rows with isdir 0 are files; every other row is a directory.
        if (c.getInt(c.getColumnIndex("isdir")) == 0) {
            openFile(c.getString(c.getColumnIndex("_id")));
            return;
        }
        SxDirectory dir = new SxDirectory(c);
        // A directory that SxDirectory reports as not accessible is not entered; a toast reports
        // no data connection instead.
        if (!dir.isAccessible(mContentResolver)) {
            Toast.makeText(getActivity(), R.string.no_data_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner stops, the directory is pushed, the list scrolls to the top, and only then
        // are the title and loader refreshed for the new top.
        setRefreshing(false);
        mDirStack.push(dir);
        getListView().setSelectionFromTop(0, 0);
        updateTitle();
        restartLoader();
    }

    /** Gets the file's local copy off the main thread and hands it to a viewer. */
    private void openFile(final String id) {
        // The application context and the account are captured now, so the background work keeps
        // no reference to the activity and is unaffected if mCurrentAccount changes meanwhile.
        final Context context = getActivity().getApplicationContext();
        final Account account = mCurrentAccount.account;
        new SupportAsyncTask<Void, Void, File>() {
            private String mError;

            @Override
            protected File doInBackground(Void... params) {
                SXClient client = null;
                try {
                    // A client of its own, freed in finally whatever the outcome.
                    client = new SXClient(context.getFilesDir().getAbsolutePath());
                    return SxSyncManager.getOrDownloadFile(context, account, id, client);
                } catch (Exception e) {
                    // Any failure becomes a message; a null file with no message later shows the
                    // no-connection text.
                    mError = e.getMessage();
                    return null;
                } finally {
                    if (client != null)
                        client.delete();
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // The fragment may have been detached while the task ran; then nothing is shown or
                // started.
                if (!isAdded())
                    return;
                if (file == null) {
                    SxDialog.show(mError != null ? mError : getString(R.string.no_data_connection),
                            getFragmentManager());
                    return;
                }
                mOpenFile = file;
                mOpenId = id;
                // The modification time at hand-over is the baseline onActivityResult compares
                // against.
                mOpenTime = file.lastModified();
                String name = file.getName();
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(file), type != null ? type : "*/*");
                startActivityForResult(intent, REQUEST_VIEW);
            }
        }.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy that the viewer changed goes back to the cluster.
        if (requestCode == REQUEST_VIEW && mOpenFile != null) {
            // Only a changed modification time leads to an upload, whatever resultCode the viewer
            // returned; the file is then cleared so a later result does not repeat it.
            if (mOpenFile.lastModified() != mOpenTime)
                SxUploadService.requestSync(getActivity(), mCurrentAccount.account,
                        getCurrentDirectory(), mOpenId);
            mOpenFile = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built for the row under the menu; only files get a star or unstar item, while
        // directories offer delete alone.
        Cursor c = rowAt(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(c.getString(c.getColumnIndex("filename")));
        if (c.getInt(c.getColumnIndex("isdir")) == 0) {
            if (c.getInt(c.getColumnIndex("starred")) == 0)
                menu.add(Menu.NONE, MENU_STAR, Menu.NONE, R.string.star);
            else
                menu.add(Menu.NONE, MENU_UNSTAR, Menu.NONE, R.string.unstar);
        }
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menus whose info is not from a list row are left to other handlers.
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo))
            return false;
        Cursor c = rowAt(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        String id = c.getString(c.getColumnIndex("_id"));
        Account account = mCurrentAccount.account;
        // notify=1 makes the provider notify after the update or delete; that uri sits under
        // CONTENT_URI, which every cursor watches, so the lists reload.
        Uri uri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id).buildUpon()
                .appendQueryParameter("notify", Contract.TRUE).build();
        switch (item.getItemId()) {
            case MENU_STAR:
            case MENU_UNSTAR:
                boolean star = item.getItemId() == MENU_STAR;
                ContentValues cv = new ContentValues(1);
                // The row is written first, so the list shows the new star at once; then
                // SxDownloadService.enqueue or cancel is called for the same id.
                cv.put("starred", star ? Contract.TRUE : Contract.FALSE);
                mContentResolver.update(uri, cv, null, null);
                if (star)
                    SxDownloadService.enqueue(getActivity(), account, id);
                else
                    SxDownloadService.cancel(getActivity(), account, id);
                return true;
            case MENU_DELETE:
                // Path and isdir are read from the cursor now and passed to the task as values.
                deleteFile(account, id, c.getString(c.getColumnIndex("fullpath")),
                        c.getInt(c.getColumnIndex("isdir")) != 0, uri);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /** Deletes the file, or the directory with all it holds, on the cluster, then its row. */
    private void deleteFile(final Account account, final String id, final String fullpath,
                            final boolean isdir, final Uri uri) {
        // The application context is captured so the background work keeps no reference to the
        // activity.
        final Context context = getActivity().getApplicationContext();
        new SupportAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                SXClient client = null;
                try {
                    client = Client.getClient(context, account);
                    if (!client.deleteFile(client.parseUri(account.name + fullpath), isdir, false))
                        return client.getErrMsg();
                } catch (Exception e) {
                    return e.getMessage();
                } finally {
                    if (client != null)
                        client.delete();
                }
                // Reached only when the remote delete succeeded; then FileOps.forget runs for the
                // id and only this row is deleted, so a directory's child rows stay until a
                // prune/<account> delete removes them.
                FileOps.forget(context, id);
                context.getContentResolver().delete(uri, null, null);
                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                // An error is shown only while the fragment is attached; success shows nothing.
                if (error != null && isAdded())
                    SxDialog.show(error, getFragmentManager());
            }
        }.execute();
    }
}
