/*
 * Keeps a local cache of remote files in step with the server through the app's content provider.
 * getOrDownloadFile reads a file row and serves the cached copy when it is fresh or the device is
 * offline; otherwise it frees space, loads the account into the client and downloads. syncToRemote
 * and uploadFile push a local file with an SXClient, list the remote path to read its timestamp,
 * and then update or insert the row. postSync prunes directory rows after a sync.
 */
package com.zennetix.sx.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zennetix.sx.R;
import com.zennetix.sx.app.SxApp;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXDirEntry;
import com.zennetix.sx.jni.SXDirEntryVec;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.jni.SXUri;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.util.Client;
import com.zennetix.sx.util.FileOps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SxSyncManager {
    private static final String TAG = SxSyncManager.class.getSimpleName();

    /**
     * Cache freshness window in milliseconds: a cached file checked less than 20 seconds ago is
     * served without contacting the server.
     */
    public static final long SYNC_EXPIRE = 20 * 1000;

    /**
     * Columns that getOrDownloadFile reads; each is looked up by name with getColumnIndex, so
     * their order here does not matter.
     */
    private static final String sProjection[] = {
        "_id",
        "isdir",
        "lastcheck",
        "fullpath",
        "size",
        "cached"
    };

    /**
     * The one checked error type for sync operations; native and IO failures are wrapped as the
     * cause, and other failures carry a message, some taken from string resources.
     */
    public static class SxSyncException extends Exception {
        private static final long serialVersionUID = 1L;

        public SxSyncException(String message) {
            super(message);
        }

        public SxSyncException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Asks the provider to delete through the account's prune URI, and returns true when the
     * reported delete count is zero or more.
     */
    private static boolean pruneDirectories(SXClient sx, Account account, ContentResolver cr) {
        Uri uri = Contract.CONTENT_URI_PRUNE
                .buildUpon()
                .appendPath(account.name)
                .build();
        return (cr.delete(uri, null, null) >= 0);
    }

    /**
     * Runs after a sync pass: it prunes the account's directory rows and returns false whatever
     * the prune result.
     */
    public static boolean postSync(Context context, Account account, SXClient sx, ContentResolver cr) {
        pruneDirectories(sx, account, cr);
        return false;
    }

    /**
     * Returns the local copy of file row id, downloading it first when needed; a null return means
     * the download task reported failure. The cursor is closed on every path through finally.
     */
    public static File getOrDownloadFile(Context context, Account account, String id, SXClient sx) throws SxSyncException {
        Uri uri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id)
                .buildUpon()
                .appendQueryParameter("notify", Contract.TRUE)
                .build();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, sProjection, null, null, null);
        File localFile;
        try {
            // An empty cursor means no row has this id.
            if (!cursor.moveToFirst()) {
                throw new SxSyncException("Invalid file id");
            }
            if (cursor.getInt(cursor.getColumnIndex("isdir")) != 0) {
                throw new SxSyncException("Not a file");
            }
            String fullpath = cursor.getString(cursor.getColumnIndex("fullpath"));
            long now = System.currentTimeMillis();
            long last_check = cursor.getLong(cursor.getColumnIndex("lastcheck"));
            boolean cached = cursor.getLong(cursor.getColumnIndex("cached")) != 0;
            boolean expired = (now - last_check > SYNC_EXPIRE);
            boolean connected = SxApp.isConnected();
            // The cached copy is used when offline, or when online but within SYNC_EXPIRE.
            // Example: a lastcheck 5000 ms ago gives expired false, so the local file is returned
            // with no network call; 30000 ms ago while connected falls through to a fresh
            // download.
            if (cached && (!connected || !expired)) {
                try {
                    localFile = FileOps.getLocalFile(fullpath, id, false);
                    return localFile;
                } catch (IOException e) {
                    Log.e(TAG, "Local file not found");
                    e.printStackTrace();
                    //expected to fall through to download
                }
            }
            if (!connected) {
                throw new SxSyncException(context.getString(R.string.no_data_connection));
            }
            // See if we have enough space left
            long size = cursor.getLong(cursor.getColumnIndex("size"));
            // Space for the file's recorded size is reclaimed before downloading; if that fails,
            // the call aborts with a user-visible message.
            if (!FileOps.reclaimSpace(context, size)) {
                throw new SxSyncException(context.getString(R.string.not_enough_space));
            }
            //either the file is not in cache, or it's expired and connected - let's update
            try {
                // Loads the account into the caller's client before the download task uses it.
                Client.loadAccount(context, sx, account);
            } catch (SXNativeException e) {
                throw new SxSyncException(e);
            }
            SxDownloadTask dt = new SxDownloadTask(sx, context, account, id);
            // runSync runs the download on this thread; the local path is resolved again only on
            // success, when the file is expected to exist.
            if (!dt.runSync()) {
                localFile = null;
            } else {
                try {
                    localFile = FileOps.getLocalFile(fullpath, id, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new SxSyncException(e);
                }
            }
        } finally {
            cursor.close();
        }
        return localFile;
    }

    /**
     * Uploads the locally modified copy of file row id to the same path on the server and records
     * fresh timestamps on the row. Any exception inside the try, including the SxSyncException
     * raised there, is rethrown as the cause of a new SxSyncException.
     */
    public static void syncToRemote(Context context, Account account, String id) throws SxSyncException {
        ContentResolver cr = context.getContentResolver();
        SXClient sx = null;
        Uri fileUri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id);
        Cursor c = cr.query(fileUri, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new SxSyncException("Invalid file id");
            }
            String fullpath = c.getString(c.getColumnIndex("fullpath"));
            File localfile = FileOps.getLocalFile(fullpath, id, false);
            // A client is created for each call and deleted in finally once it has been obtained.
            sx = Client.getClient(context, account);

            // The remote URI is the account name followed by the row's fullpath, which begins with
            // a slash when built by uploadFile.
            SXUri remoteUri = sx.parseUri(account.name + fullpath);

            //upload file and get timestamps
            if (!sx.localToRemote(localfile.getAbsolutePath(), remoteUri)) {
                throw new SxSyncException(sx.getErrMsg());
            }
            // Listing the exact uploaded path must yield one entry. Its time becomes remotetime,
            // and lastcheck is set to now, so the next read treats the cache as fresh for
            // SYNC_EXPIRE.
            SXDirEntryVec contents = sx.listFiles(remoteUri, false);
            if (contents.size() != 1) {
                throw new SxSyncException("The server does not have the uploaded file");
            }
            SXDirEntry info = contents.get(0);
            ContentValues cv = new ContentValues(3);
            cv.put("lastcheck", new Date().getTime());
            cv.put("remotetime", info.getTime());
            cv.put("localtime", localfile.lastModified());
            cr.update(fileUri, cv, null, null);
        } catch (Exception e) {
            throw new SxSyncException(e);
        } finally {
            c.close();
            if (sx != null) {
                sx.delete();
            }
        }
    }

    /**
     * Stores the stream as a new file in dir. It copies the stream to a temp file, uploads that
     * file, inserts a provider row, then renames the temp file to the cached path for the new row
     * id. Each failure throws SxSyncException, and the temp file is deleted after a failed copy,
     * upload, insert or rename.
     */
    public static void uploadFile(Context context, Account account, SxDirectory dir, String filename, InputStream is)
            throws SxSyncException {

        ContentResolver cr = context.getContentResolver();
        // A null filename skips this check. Otherwise, names that are empty, contain a slash, or
        // are . or .. are rejected, so the path below stays one level under dir.
        if (filename != null && (filename.isEmpty() || filename.indexOf('/') >= 0
                || ".".equals(filename) || "..".equals(filename))) {
            throw new SxSyncException("Invalid file name");
        }
        // The root contributes no prefix: report.pdf in the root becomes /report.pdf, and in a
        // directory with path /docs it becomes /docs/report.pdf.
        String fullpath = (dir.isRootDir() ? "" : dir.path) + "/" + filename;

        //copy the stream to a temporary file
        BufferedOutputStream out = null;
        File sxtemp;
        try {
            sxtemp = File.createTempFile("sxupload", "tmp", SxApp.sCacheDir);
            // The temp file is made readable by all users, not only the owner.
            sxtemp.setReadable(true, false);
        } catch (IOException e) {
            throw new SxSyncException(e);
        }
        int size = 0;
        try {
            out = new BufferedOutputStream(new FileOutputStream(sxtemp));
            // size is the byte count returned by the copy and is stored in the row later.
            size = FileOps.copy(is, out);
        } catch (IOException e) {
            sxtemp.delete();
            throw new SxSyncException(e);
        } finally {
            FileOps.closeQuietly(out);
        }
        { //upload file and get timestamps
            SXClient sx = null;
            SXDirEntry info = null;
            try {
                sx = Client.getClient(context, account);
                SXUri uploadUri = sx.parseUri(account.name + fullpath);

                if (!sx.localToRemote(sxtemp.getAbsolutePath(), uploadUri)) {
                    throw new SxSyncException(sx.getErrMsg());
                }
                SXDirEntryVec contents = sx.listFiles(uploadUri, false);
                // Exactly one listing entry is required; it supplies remotetime for the new row.
                if (contents.size() != 1) {
                    throw new SxSyncException("The server does not have the uploaded file");
                }
                info = contents.get(0);
            } catch (SXNativeException e) {
                throw new SxSyncException(e);
            } finally {
                if (sx != null) {
                    sx.delete();
                }
                // A failed upload leaves no temp copy behind.
                if (info == null) {
                    sxtemp.delete();
                }
            }
            ContentValues cv = new ContentValues(10);
            cv.put("account", account.name);
            cv.put("fullpath", fullpath);
            cv.put("filename", filename);
            cv.put("parent", dir.id);
            cv.put("isdir", Contract.FALSE);
            cv.put("cached", Contract.TRUE);
            // A lastcheck of 0 makes the row count as expired at once: now minus 0 exceeds 20000
            // ms, so a connected read downloads again rather than trusting this copy.
            cv.put("lastcheck", 0);
            cv.put("remotetime", info.getTime());
            cv.put("localtime", sxtemp.lastModified());
            cv.put("size", size);
            Uri insertURI = Contract.CONTENT_URI_FILE
                    .buildUpon()
                    .appendQueryParameter("notify", Contract.TRUE)
                    .build();
            // The inserted row's URI ends with its new id, which is used below to name the cached
            // file.
            Uri entry = cr.insert(insertURI, cv);
            if (entry == null) {
                sxtemp.delete();
                throw new SxSyncException("Unable insert filename entry in the database");
            }
            try {
                //use the local canonical file for storage
                File cached = FileOps.getLocalFile(fullpath, entry.getLastPathSegment(), true);
                // The temp copy is moved into place rather than copied a second time; on failure
                // the temp file is removed.
                if (!sxtemp.renameTo(cached)) {
                    sxtemp.delete();
                    throw new SxSyncException("Unable to rename local file");
                }
            } catch (IOException e) {
                throw new SxSyncException(e);
            }
        }
    }
}
