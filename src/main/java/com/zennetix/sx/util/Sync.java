/*
 * Updates the provider's file rows for one directory to match a listing from the cluster. Remote
 * entries are put into a map keyed by path. Each local child row then takes its match out of the
 * map or is deleted, so whatever is left in the map is inserted as new. The directory (or the
 * account, at the root) is stamped with the sync time, which requestSync later compares against
 * SxSyncManager.SYNC_EXPIRE to skip syncs that are still fresh. syncDirectory can recurse into
 * subdirectories, and every level ends with SxSyncManager.postSync.
 */
package com.zennetix.sx.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXDirEntry;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.sync.SxDirectory;
import com.zennetix.sx.sync.SxSyncManager;
import com.zennetix.sx.sync.SxSyncService;

import java.util.HashMap;
import java.util.Map;

/**
 * Brings remote directory listings into the provider's file rows.
 */
public class Sync {
    /**
     * The cursor loop reads these by index: 0 is the id, 1 the fullpath, 2 the remotetime and 3
     * the size.
     */
    private static final String[] sProjection = {"_id", "fullpath", "remotetime", "size", "cached"};

    /** What one sync walks with: its client and account, and where it counts its changes. */
    public static class SXWalk {
        public final SyncResult syncResult;
        public final SXClient client;
        public final Account account;
        public final String authority;

        public SXWalk(SyncResult syncResult, SXClient client, Account account, String authority) {
            this.syncResult = syncResult;
            this.client = client;
            this.account = account;
            this.authority = authority;
        }
    }

    /**
     * Lists dir on the cluster and updates its rows: new entries are inserted, changed files get
     * their remotetime and size with a stale cached copy, and the gone ones are deleted with their
     * copies. Then the directory is stamped and SxSyncManager.postSync prunes orphan rows.
     */
    public static void syncDirectory(Context context, SXWalk walk, SxDirectory dir, boolean recursive)
            throws SXNativeException {
        ContentResolver cr = context.getContentResolver();
        String name = walk.account.name;
        // The trailing slash makes parseUri(name + path) address the directory itself. For the
        // root this becomes name + "/".
        String path = dir.isRootDir() ? "/" : dir.path + "/";
        Map<String, SXDirEntry> remote = new HashMap<String, SXDirEntry>();
        for (SXDirEntry entry : walk.client.listFiles(walk.client.parseUri(name + path), false)) {
            String fullpath = entry.getName();
            // Directory entries end in a slash. Cutting it off makes the key match the row's
            // fullpath column.
            remote.put(entry.isDir() ? fullpath.substring(0, fullpath.length() - 1) : fullpath, entry);
        }

        Cursor c = cr.query(dir.uri, sProjection, "account=?", new String[] {name}, null);
        try {
            while (c.moveToNext()) {
                String id = c.getString(0);
                Uri uri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id);
                // remove both looks up the row's entry and takes it out of the map. After the
                // loop, only entries that have no row yet are left.
                SXDirEntry entry = remote.remove(c.getString(1));
                if (entry == null) {
                    // The cached copy is dropped before the row, so no copy is left without a row.
                    FileOps.forget(context, id);
                    cr.delete(uri, null, null);
                    ++walk.syncResult.stats.numDeletes;
                } else if (c.getLong(2) != entry.getTime() || c.getLong(3) != entry.getSize()) {
                    ContentValues cv = new ContentValues(3);
                    cv.put("remotetime", entry.getTime());
                    cv.put("size", entry.getSize());
                    // A changed file's cached copy counts as expired, so opening it downloads again.
                    cv.put("lastcheck", 0);
                    cr.update(uri, cv, null, null);
                    ++walk.syncResult.stats.numUpdates;
                }
            }
        } finally {
            c.close();
        }

        // Rows inserted here leave cached, starred and lastcheck to the provider's defaults.
        for (Map.Entry<String, SXDirEntry> e : remote.entrySet()) {
            String fullpath = e.getKey();
            SXDirEntry entry = e.getValue();
            ContentValues cv = new ContentValues(8);
            cv.put("account", name);
            cv.put("fullpath", fullpath);
            cv.put("filename", fullpath.substring(fullpath.lastIndexOf('/') + 1));
            cv.put("parent", dir.id);
            cv.put("isdir", entry.isDir() ? Contract.TRUE : Contract.FALSE);
            cv.put("remotetime", entry.getTime());
            cv.put("size", entry.getSize());
            cr.insert(Contract.CONTENT_URI_FILE, cv);
            ++walk.syncResult.stats.numInserts;
        }

        ContentValues stamp = new ContentValues(1);
        // These are the same column and row that requestSync reads: the account's lastsync for the
        // root, and the directory's own lastcheck otherwise.
        if (dir.isRootDir()) {
            stamp.put("lastsync", System.currentTimeMillis());
            cr.update(SxAccount.getAccountUri(context, name), stamp, null, null);
        } else {
            stamp.put("lastcheck", System.currentTimeMillis());
            cr.update(Uri.withAppendedPath(Contract.CONTENT_URI_FILE, dir.id), stamp, null, null);
        }

        if (recursive) {
            // Querying after the inserts means subdirectories added in this pass are walked too. A
            // null projection passes every column to SxDirectory.
            c = cr.query(dir.uri, null, "account=? AND isdir=?", new String[] {name, Contract.TRUE}, null);
            try {
                while (c.moveToNext())
                    syncDirectory(context, walk, new SxDirectory(c), true);
            } finally {
                c.close();
            }
        }
        // This also runs inside each recursive call, so a recursive sync calls postSync once for
        // every directory it visits.
        SxSyncManager.postSync(context, walk.account, walk.client, cr);
    }

    /**
     * Starts SxSyncService on dir; true when it did. Unless forced, a directory synced within
     * SxSyncManager.SYNC_EXPIRE is left as it is.
     */
    public static boolean requestSync(Context context, Account account, SxDirectory dir, boolean force) {
        if (!force) {
            Uri uri;
            String column;
            if (dir.isRootDir()) {
                uri = SxAccount.getAccountUri(context, account.name);
                column = "lastsync";
            } else {
                uri = Uri.withAppendedPath(Contract.CONTENT_URI_FILE, dir.id);
                column = "lastcheck";
            }
            Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
            try {
                // With no row, or a stamp older than SYNC_EXPIRE, the sync goes ahead. A stamp
                // less than SYNC_EXPIRE old makes the method return false.
                if (c.moveToFirst()
                        && System.currentTimeMillis() - c.getLong(0) < SxSyncManager.SYNC_EXPIRE)
                    return false;
            } finally {
                c.close();
            }
        }
        Intent intent = new Intent(context, SxSyncService.class)
                .setAction(SxSyncService.SYNC_DIRECTORY)
                .putExtra("sx.uri", dir.path)
                .putExtra("sx.id", dir.id)
                .putExtra("sx.account", account);
        // startService returns null when the service cannot be found, which gives false here.
        return context.startService(intent) != null;
    }
}
