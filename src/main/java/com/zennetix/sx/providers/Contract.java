/*
 * Names the provider's authority and the uris it answers, plus the strings used for true and false
 * in integer columns and in the notify query parameter.
 */
package com.zennetix.sx.providers;

import android.net.Uri;

public final class Contract {
    public static final String AUTHORITY = "com.zennetix.sx.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /** File rows; append an id for one row. */
    public static final Uri CONTENT_URI_FILE = Uri.withAppendedPath(CONTENT_URI, "file");
    /** Append a directory id ("0" for the root) for the rows whose parent it is. */
    public static final Uri CONTENT_URI_DIR = Uri.withAppendedPath(CONTENT_URI, "dir");
    /** Append an account name to delete its rows whose parent directory row is gone. */
    public static final Uri CONTENT_URI_PRUNE = Uri.withAppendedPath(CONTENT_URI, "prune");
    /** Append an account name for its row in the accounts table. */
    public static final Uri CONTENT_URI_ACCOUNT = Uri.withAppendedPath(CONTENT_URI, "account");

    /**
     * Passed as text in ContentValues and in the notify parameter; SQLite stores "1" and "0" in
     * the INTEGER columns as integers.
     */
    public static final String TRUE = "1";
    public static final String FALSE = "0";

    private Contract() {
    }
}
