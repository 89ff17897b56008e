/*
 * Represents a remote directory by its full path and row id, with a content URI made by appending
 * the id to the directory table URI. Instances come from a cursor row or a Parcel. The URI is
 * never parcelled and is always rebuilt from the id, so writing and reading only need to agree on
 * the order path, then id.
 */
package com.zennetix.sx.sync;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.zennetix.sx.app.SxApp;
import com.zennetix.sx.providers.Contract;

public class SxDirectory implements Parcelable {

    public static final String EXTRA_DIRECTORY = "directory";

    public static final Parcelable.Creator<SxDirectory> CREATOR = new Parcelable.Creator<SxDirectory>() {
        public SxDirectory createFromParcel(Parcel in) {
            return new SxDirectory(in);
        }

        public SxDirectory[] newArray(int size) {
            return new SxDirectory[size];
        }
    };

    public String path;
    public String id;
    public Uri uri;

    public SxDirectory(String path, String id) {
        this.path = path;
        this.id   = id;
        uri       = Uri.withAppendedPath(Contract.CONTENT_URI_DIR, id);
    }

    /**
     * Reads the cursor's current row, so the caller must position it first, and both columns must
     * be in its projection.
     */
    public SxDirectory(Cursor cursor) {
        this(
            cursor.getString(cursor.getColumnIndex("fullpath")),
            cursor.getString(cursor.getColumnIndex("_id"))
        );
    }

    public SxDirectory(Parcel in) {
        path        = in.readString();
        id          = in.readString();
        uri         = Uri.withAppendedPath(Contract.CONTENT_URI_DIR, id);
    }

    /**
     * Online, this returns true without any query; offline, it is true only if the local provider
     * still has a row for this directory.
     */
    public boolean isAccessible(ContentResolver cr) {
        boolean ret;
        if (SxApp.isConnected()) {
            ret = true; // Assume directory exists if we are connected
        } else {
            Cursor c = cr.query(uri, null, null, null, null);
            try {
                ret = c.moveToFirst(); // true if cursor not empty
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /**
     * True only for the id string "0"; a null id gives false rather than throwing.
     */
    public boolean isRootDir() {
        return "0".equals(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(id);
    }
}
