/*
 * Static file helpers for the per-row download cache under SxApp.sCacheDir, kept in step with the
 * provider's cached flag. getLocalFile maps a row id to its copy, and forget removes the copy and
 * clears the flag. reclaimSpace calls forget on unstarred rows, least recently checked first,
 * until the requested space is free. Also provides a size formatter, a stream copier and a close
 * that ignores errors.
 */
package com.zennetix.sx.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zennetix.sx.app.SxApp;
import com.zennetix.sx.providers.Contract;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOps {
    /**
     * Picks the largest power of unit that fits. For 1536 with si false: unit 1024, exp 1, prefix
     * "Ki", giving "1.5 KiB". For 999 with si true the result is "999 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * The cached copy of file row id: SxApp.sCacheDir/id/NAME, NAME being the last part of
     * fullpath. With create its folder is made; without, a missing copy throws.
     */
    public static File getLocalFile(String fullpath, String id, boolean create) throws IOException {
        File dir = new File(SxApp.sCacheDir, id);
        // With no slash in fullpath, lastIndexOf gives -1 and the whole string is used as the
        // name.
        File file = new File(dir, fullpath.substring(fullpath.lastIndexOf('/') + 1));
        if (create) {
            // Only the folder is created. The file itself is left for the caller to write.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir);
        } else if (!file.isFile()) {
            throw new IOException("No local copy of " + fullpath);
        }
        return file;
    }

    /** Deletes the cached copy of row id and marks the row as not cached. */
    public static void forget(Context context, String id) {
        File dir = new File(SxApp.sCacheDir, id);
        // listFiles returns null when the folder does not exist. Only direct children are deleted,
        // which matches the flat id/NAME layout.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files)
                file.delete();
        }
        dir.delete();
        ContentValues cv = new ContentValues(1);
        // The row is marked not cached even when no copy was on disk.
        cv.put("cached", Contract.FALSE);
        context.getContentResolver().update(
                Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id), cv, null, null);
    }

    /**
     * Evicts cached copies that are not starred, least recently checked first, until bytes are
     * free in the cache; false when that much space cannot be had.
     */
    public static boolean reclaimSpace(Context context, long bytes) {
        // If there is already enough room, the provider is not queried.
        if (SxApp.sCacheDir.getUsableSpace() >= bytes)
            return true;
        Cursor c = context.getContentResolver().query(Contract.CONTENT_URI_FILE,
                new String[] {"_id"}, "cached=? AND starred=?",
                new String[] {Contract.TRUE, Contract.FALSE}, "lastcheck ASC");
        try {
            while (c.moveToNext()) {
                forget(context, c.getString(0));
                // Space is checked again after every eviction, so no more copies are removed than
                // needed.
                if (SxApp.sCacheDir.getUsableSpace() >= bytes)
                    return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Returns how many bytes were written. Neither stream is closed here.
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            // A failed close is swallowed, so this can run in finally blocks without hiding an
            // earlier exception.
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
