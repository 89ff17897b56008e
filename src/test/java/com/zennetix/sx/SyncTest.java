package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.sync.SxDirectory;
import com.zennetix.sx.sync.SxSyncManager;
import com.zennetix.sx.util.FileOps;
import com.zennetix.sx.util.Sync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The root is addressed with id "0", while subdirectories need their row's _id, which dir()
     * looks up.
     */
    private static final SxDirectory ROOT = new SxDirectory("/", "0");
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    private File mVolume;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        // newCluster returns the cluster folder, and the volume is its subfolder v, whose files
        // are what a sync lists.
        mVolume = new File(TestSupport.newCluster("c", "tok", "v"), "v");
        TestSupport.write(new File(mVolume, "f1.txt"), "one");
        TestSupport.write(new File(mVolume, "f2.txt"), "two");
        TestSupport.write(new File(mVolume, "d/e/in.txt"), "in");
        mAccount = TestSupport.addAccount("c", "tok", "v");
    }

    /** The account's rows by fullpath: {_id, size, remotetime, lastcheck, cached}. */
    private Map<String, long[]> rows() {
        Map<String, long[]> rows = new HashMap<String, long[]>();
        Cursor c = mResolver.query(Contract.CONTENT_URI_FILE,
                new String[] {"fullpath", "_id", "size", "remotetime", "lastcheck", "cached"},
                "account=?", new String[] {mAccount.name}, null);
        while (c.moveToNext())
            rows.put(c.getString(0), new long[] {c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getLong(5)});
        c.close();
        return rows;
    }

    private SxDirectory dir(String fullpath) {
        // A path with no row yet throws a NullPointerException here, so its parent must have been
        // synced first.
        return new SxDirectory(fullpath, String.valueOf(rows().get(fullpath)[0]));
    }

    private void sync(SxDirectory dir) {
        // The request is forced so the expiry can't skip it, and the assert fails if it is
        // refused.
        assertTrue(Sync.requestSync(mContext, mAccount, dir, true));
        TestSupport.runStartedServices();
    }

    /** Gives row path a cached copy, fresh now. */
    private File cache(String path) throws Exception {
        String id = String.valueOf(rows().get(path)[0]);
        // The copy is written where FileOps.getLocalFile places the cached file for this path and
        // id.
        File copy = TestSupport.write(FileOps.getLocalFile(path, id, true), "copy");
        ContentValues cv = new ContentValues();
        cv.put("cached", Contract.TRUE);
        cv.put("lastcheck", System.currentTimeMillis());
        mResolver.update(Uri.withAppendedPath(Contract.CONTENT_URI_FILE, id), cv, null, null);
        return copy;
    }

    @Test
    public void syncInsertsUpdatesDeletesAndPrunes() throws Exception {
        sync(ROOT);
        sync(dir("/d"));
        sync(dir("/d/e"));
        // Each sync covers one level, so three are needed; afterwards the rows are /f1.txt,
        // /f2.txt, /d, /d/e and /d/e/in.txt.
        assertEquals(5, rows().size());
        File copy1 = cache("/f1.txt");
        File copy2 = cache("/f2.txt");

        TestSupport.write(new File(mVolume, "f1.txt"), "one, longer");
        // setLastModified takes milliseconds, and the check below expects a remotetime of
        // 1000000000, the same instant in seconds.
        new File(mVolume, "f1.txt").setLastModified(1000000000000L);
        assertTrue(new File(mVolume, "f2.txt").delete());
        assertTrue(new File(mVolume, "d/e/in.txt").delete() && new File(mVolume, "d/e").delete()
                && new File(mVolume, "d").delete());
        TestSupport.write(new File(mVolume, "f3.txt"), "three");
        // This one root sync must update f1.txt, insert f3.txt, delete f2.txt and drop /d together
        // with everything under it.
        sync(ROOT);

        Map<String, long[]> rows = rows();
        // Only /f1.txt and /f3.txt remain, and the key set is printed if the count differs.
        assertEquals(rows.keySet().toString(), 2, rows.size());
        long[] f1 = rows.get("/f1.txt");
        // 11 is the byte length of "one, longer".
        assertEquals(11, f1[1]);
        assertEquals(1000000000L, f1[2]);
        // The changed file's copy stays, but stale: the next open downloads it again.
        assertEquals(0, f1[3]);
        assertEquals(1, f1[4]);
        assertTrue(copy1.exists());
        // The deleted file's cached copy is removed along with its row.
        assertFalse(copy2.exists());
        // 5 is the byte length of "three".
        assertEquals(5, rows.get("/f3.txt")[1]);
    }

    @Test
    public void unforcedRequestsWaitForTheExpiry() throws Exception {
        // The first unforced root request runs, and the same request right after is refused
        // because the root was just synced.
        assertTrue(Sync.requestSync(mContext, mAccount, ROOT, false));
        TestSupport.runStartedServices();
        assertFalse(Sync.requestSync(mContext, mAccount, ROOT, false));
        SxDirectory d = dir("/d");
        // A directory other than the root still gets its first unforced sync, even right after the
        // root's.
        assertTrue(Sync.requestSync(mContext, mAccount, d, false));
        TestSupport.runStartedServices();
        assertFalse(Sync.requestSync(mContext, mAccount, d, false));

        ContentValues old = new ContentValues();
        // Backdating lastsync on the account row to one millisecond past SYNC_EXPIRE makes the
        // unforced root request run again.
        old.put("lastsync", System.currentTimeMillis() - SxSyncManager.SYNC_EXPIRE - 1);
        mResolver.update(SxAccount.getAccountUri(mContext, mAccount.name), old, null, null);
        assertTrue(Sync.requestSync(mContext, mAccount, ROOT, false));
    }
}
