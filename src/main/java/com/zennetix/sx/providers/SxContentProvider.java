/*
 * Backs the files and accounts tables with one SQLite database and maps each Contract uri to a
 * table and a selection. For uris that carry an id or name, the last path segment is bound as the
 * first argument ahead of the caller's own, through where and args. Every cursor watches the whole
 * authority, while writes notify only when the uri carries notify=1, so callers choose which
 * changes reload lists. Unmatched uris throw IllegalArgumentException.
 */
package com.zennetix.sx.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The file rows of every account and the accounts' sync stamps, as Contract describes them.
 */
public class SxContentProvider extends ContentProvider {
    private static final String FILES = "files";
    private static final String ACCOUNTS = "accounts";

    private static final int FILE = 1;
    private static final int FILE_ID = 2;
    private static final int DIR_ID = 3;
    private static final int PRUNE = 4;
    private static final int ACCOUNT = 5;

    /**
     * Maps a uri to one of the codes above; # matches digits only, * any single segment.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(Contract.AUTHORITY, "file", FILE);
        sMatcher.addURI(Contract.AUTHORITY, "file/#", FILE_ID);
        sMatcher.addURI(Contract.AUTHORITY, "dir/#", DIR_ID);
        sMatcher.addURI(Contract.AUTHORITY, "prune/*", PRUNE);
        sMatcher.addURI(Contract.AUTHORITY, "account/*", ACCOUNT);
    }

    /**
     * onCreate runs only when sx.db does not exist yet, at version 1.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "sx.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per remote entry; parent holds the _id of the directory row, 0 for entries
            // at the root, and the numeric columns default to 0.
            db.execSQL("CREATE TABLE " + FILES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account TEXT NOT NULL, fullpath TEXT NOT NULL, filename TEXT,"
                    + " parent INTEGER NOT NULL, isdir INTEGER DEFAULT 0, cached INTEGER DEFAULT 0,"
                    + " starred INTEGER DEFAULT 0, lastcheck INTEGER DEFAULT 0,"
                    + " remotetime INTEGER DEFAULT 0, localtime INTEGER DEFAULT 0,"
                    + " size INTEGER DEFAULT 0)");
            // name is unique, so each account has at most one lastsync row.
            db.execSQL("CREATE TABLE " + ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " name TEXT UNIQUE NOT NULL, lastsync INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, on the first get*Database call.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Adds "column=?" for the uri's last segment to the caller's selection. */
    private static String where(String column, String selection) {
        // E.g. column _id with selection starred=1 gives _id=? AND (starred=1); the parentheses
        // keep an OR in the caller's selection from escaping the id test.
        return TextUtils.isEmpty(selection) ? column + "=?" : column + "=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        // The uri's last segment always comes first, matching the ? that where puts first; e.g.
        // file/7 with {"1"} gives {"7", "1"}.
        String[] ret = {uri.getLastPathSegment()};
        if (selectionArgs == null)
            return ret;
        String[] all = new String[selectionArgs.length + 1];
        all[0] = ret[0];
        System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    private void notify(Uri uri) {
        // Only notify=1 triggers notifyChange; a uri without the parameter changes data silently.
        if (Contract.TRUE.equals(uri.getQueryParameter("notify")))
            getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c;
        switch (sMatcher.match(uri)) {
            case FILE:
                c = db.query(FILES, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FILE_ID:
                c = db.query(FILES, projection, where("_id", selection), args(uri, selectionArgs),
                        null, null, sortOrder);
                break;
            // dir/<id> lists the rows whose parent is that id; dir/0 matches root entries of every
            // account unless the caller's selection narrows it.
            case DIR_ID:
                c = db.query(FILES, projection, where("parent", selection), args(uri, selectionArgs),
                        null, null, sortOrder);
                break;
            case ACCOUNT:
                c = db.query(ACCOUNTS, projection, where("name", selection), args(uri, selectionArgs),
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Any change under the authority reloads the loaders' cursors.
        c.setNotificationUri(getContext().getContentResolver(), Contract.CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the plain file uri inserts; an id, dir, prune or account uri throws.
        if (sMatcher.match(uri) != FILE)
            throw new IllegalArgumentException("Unknown uri " + uri);
        long id = mHelper.getWritableDatabase().insert(FILES, null, values);
        // insert returns -1 on failure, e.g. when a NOT NULL column is missing; then null is
        // returned and nothing is notified.
        if (id < 0)
            return null;
        notify(uri);
        // The new row's uri, file/<id>, ready for single-row updates and deletes.
        return ContentUris.withAppendedId(Contract.CONTENT_URI_FILE, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sMatcher.match(uri)) {
            case FILE:
                count = db.delete(FILES, selection, selectionArgs);
                break;
            case FILE_ID:
                count = db.delete(FILES, where("_id", selection), args(uri, selectionArgs));
                break;
            case PRUNE:
                // Each pass removes the children of rows removed by the one before.
                count = 0;
                int pruned;
                do {
                    // E.g. after directory row 5 is deleted, pass one removes its child 9, pass
                    // two removes 9's children, and a pass that removes nothing ends the loop;
                    // count is the total of all passes.
                    pruned = db.delete(FILES, "account=? AND parent<>0 AND parent NOT IN"
                            + " (SELECT _id FROM " + FILES + ")", args(uri, null));
                    count += pruned;
                } while (pruned > 0);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Notification follows the caller's notify parameter and fires once, after all prune
        // passes.
        notify(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sMatcher.match(uri)) {
            case FILE:
                count = db.update(FILES, values, selection, selectionArgs);
                break;
            case FILE_ID:
                count = db.update(FILES, values, where("_id", selection), args(uri, selectionArgs));
                break;
            case ACCOUNT:
                // The account's row is made on its first update.
                count = db.update(ACCOUNTS, values, "name=?", args(uri, null));
                if (count == 0) {
                    // A copy, so adding the name leaves the caller's values unchanged.
                    ContentValues row = new ContentValues(values);
                    row.put("name", uri.getLastPathSegment());
                    // A failed insert (-1) reports 0 rows changed.
                    count = db.insert(ACCOUNTS, null, row) < 0 ? 0 : 1;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        notify(uri);
        return count;
    }
}
