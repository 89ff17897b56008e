/*
 * Downloads one remote file into local storage and marks its provider row as cached, either as a
 * Runnable on the service's pool or through runSync on the sync thread. Every task adds itself to
 * a static synchronized map when it is built and removes itself in runSync's finally block. That
 * map is what isBusy and cancel look up. A task that fetched its own client deletes it on exit,
 * under the same lock that cancel holds.
 */
package com.zennetix.sx.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXError;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.jni.SXUri;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.util.Client;
import com.zennetix.sx.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SxDownloadTask implements Runnable {

    private static final String TAG = SxDownloadTask.class.getSimpleName();
    private static final String[] sProjections = {
            "_id",
            "fullpath",
    };

    /**
     * Account name followed directly by the file id, so account "acct" and id "42" give "acct42".
     */
    private final String mKey;

    private final SXClient mClient;
    private final Context mContext;
    private final Account mAccount;
    private final String mId;

    /**
     * True only when this task got its own client from Client.getClient and must delete it; a
     * client passed in stays owned by the caller.
     */
    private boolean mFreeAtExit;

    // Map of all [active] download tasks; indexed by account name + id
    private static Map<String, SxDownloadTask> sTasks =
            Collections.synchronizedMap(new HashMap<String, SxDownloadTask>());

    public SxDownloadTask(SXClient client, Context context, Account account, String id) {
        mFreeAtExit = false;
        mClient = client;
        mContext = context;
        mAccount = account;
        mId = id;
        mKey = genKey(mAccount, mId);
        sTasks.put(mKey, this);
        Log.i(TAG, "Enqueued " + mAccount.name + " " + mId);
    }

    public SxDownloadTask(Context context, Account account, String id) throws SXNativeException {
        // If getClient throws, the delegated constructor never runs, so nothing is added to the
        // map.
        this(Client.getClient(context, account), context, account, id);
        mFreeAtExit = true;
    }

    public void requestAbort() {
        mClient.requestAbortXfer();
        Log.i(TAG, "Cancelled " + mAccount.name + " " + mId);
    }

    @Override
    public void run() {
        try {
            runSync();
        } catch (SxSyncManager.SxSyncException e) {
            e.printStackTrace();
        }
    }

    public boolean runSync() throws SxSyncManager.SxSyncException {
        boolean ret = false;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, mId);
            ContentResolver cr = mContext.getContentResolver();
            cursor = cr.query(uri, sProjections, null, null, null);

            // A missing row throws, but the finally block still removes the task from the map.
            if (!cursor.moveToFirst()) {
                throw new SxSyncManager.SxSyncException("Invalid file id");
            }

            String fullpath = cursor
                    .getString(cursor.getColumnIndex("fullpath"));

            File downloadedFile;
            try {
                downloadedFile = download(mClient, mAccount, fullpath, mId);
            } catch (SXNativeException e) {
                int errno = mClient.getErrNum();
                // SXE_ECOMM forgets the local copy and deletes the row, then still throws.
                // SXE_ABORT forgets the copy and returns false without throwing, so the sync
                // counts no error. Any other error just throws.
                switch (errno) {
                    case SXError.SXE_ECOMM:
                        FileOps.forget(mContext, mId);
                        cr.delete(uri, null, null);   // Remove from db
                        break;
                    case SXError.SXE_ABORT:
                        Log.i(TAG, "Download aborted: " + fullpath);
                        FileOps.forget(mContext, mId);
                        return ret;
                    default:
                        break;
                }

                throw new SxSyncManager.SxSyncException("Download failed: " +
                                                        mClient.getErrMsg());
            }

            ContentValues cv = new ContentValues(4);
            cv.put("lastcheck", System.currentTimeMillis());
            cv.put("localtime", downloadedFile.lastModified());
            cv.put("cached", Contract.TRUE);

            // Success needs exactly one changed row; zero, as with a row deleted meanwhile,
            // throws.
            if (cr.update(uri, cv, null, null) == 1) {
                ret = true;
            } else {
                throw new SxSyncManager.SxSyncException("Unable to update database entry");
            }

            Log.i(TAG, "Downloaded " + mAccount.name + fullpath);
        } finally {
            if (cursor != null) cursor.close();
            // Under the map's lock, so that cancel never aborts a deleted client
            synchronized (sTasks) {
                if (mFreeAtExit) mClient.delete();
                sTasks.remove(mKey);
            }
        }
        return ret;
    }

    /**
     * Makes the local file readable by everyone, not just the owner, then fetches into it. A
     * failed transfer deletes the partial file and throws the client's message, and IOExceptions
     * are rethrown as SXNativeException, so callers handle only one exception type.
     */
    private static File download(SXClient client, Account account, String fullpath, String id)
            throws SXNativeException {
        try {
            SXUri remote = client.parseUri(account.name + fullpath);
            File local = FileOps.getLocalFile(fullpath, id, true);
            local.setReadable(true, false);
            if (!client.remoteToLocal(remote, local.getAbsolutePath())) {
                local.delete();
                throw new SXNativeException(client.getErrMsg());
            }
            return local;
        } catch (IOException e) {
            throw new SXNativeException(e.getMessage());
        }
    }

    private static String genKey(Account account, String id) {
        return account.name + id;
    }

    public static boolean isBusy(Account account, String id) {
        return sTasks.containsKey(genKey(account, id));
    }

    /**
     * With no registered task, the local copy is forgotten and false is returned; with one, its
     * client is asked to abort. Holding the map lock keeps the client from being deleted between
     * the lookup and the abort.
     */
    public static boolean cancel(Context context, Account account, String id) {
        boolean ret;
        synchronized (sTasks) {
            SxDownloadTask task = sTasks.get(genKey(account, id));
            if (task == null) {
                FileOps.forget(context, id);
                ret = false;
            } else {
                task.requestAbort();
                ret = true;
            }
        }
        return ret;
    }

    public static void cancelAll() {
        // Iterating a synchronizedMap view requires holding the map's lock, which also stops tasks
        // from removing themselves during the loop.
        synchronized (sTasks) {
            for (SxDownloadTask task : sTasks.values()) {
                task.requestAbort();
            }
        }
    }
}
