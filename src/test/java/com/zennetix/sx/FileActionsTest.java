/*
 * Robolectric tests of per-file actions on a volume holding a.txt, b.txt and c.txt, driven through
 * MainActivity's list. Helpers open a file into the viewer intent, pick items from a row's context
 * menu, read a row's id, cached and starred columns, and read the upload notification. The tests
 * cover pushing an edited copy back to the cluster, starring to cache and unstarring to forget,
 * download service queueing and cancelling, the sync adapter refreshing starred files, delete,
 * eviction when space runs short, offline opening, and how errors are reported.
 */
package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.sync.SxDownloadService;
import com.zennetix.sx.sync.SxDownloadTask;
import com.zennetix.sx.sync.SxSyncService;
import com.zennetix.sx.ui.activity.MainActivity;
import com.zennetix.sx.util.FileOps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    private File mVolume;
    private Account mAccount;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mVolume = new File(TestSupport.newCluster("c", "tok", "v"), "v");
        TestSupport.write(new File(mVolume, "a.txt"), "alpha");
        TestSupport.write(new File(mVolume, "b.txt"), "bravo");
        TestSupport.write(new File(mVolume, "c.txt"), "charlie");
        mAccount = TestSupport.addAccount("c", "tok", "v");
        mActivity = Robolectric.setupActivity(MainActivity.class);
        // Waits until the first listing has loaded, so row positions 0 to 2 are a.txt, b.txt and
        // c.txt in every test.
        TestSupport.expectNames(mActivity, "[a.txt, b.txt, c.txt]");
    }

    /** Taps the file at position and returns the copy handed to the viewer. */
    private Intent mView;

    private File open(int position) throws Exception {
        TestSupport.tap(mActivity, position);
        ShadowActivity shadow = shadowOf(mActivity);
        // The viewer is started for a result. Keeping its intent in mView lets the tests hand that
        // result back later with receiveResult.
        assertTrue(TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null));
        mView = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, mView.getAction());
        return new File(mView.getData().getPath());
    }

    /** Taps the row's dots and picks the context menu's item. */
    private void menu(int position, int title) {
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // getChildAt counts only visible children, so the list position is shifted by the first
        // visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        // A touch-up two pixels from the list's right edge, at the row's vertical middle, lands on
        // the row's menu dots.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                list.getWidth() - 2, row.getTop() + row.getHeight() / 2f, 0));
        TestSupport.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (mActivity.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                TestSupport.idle();
                return;
            }
        }
        // Reached only when no item in the menu has the wanted title.
        throw new AssertionError("no menu item " + mActivity.getString(title));
    }

    /** The row's {_id, cached, starred} by file name. */
    private String[] row(String name) {
        Cursor c = mActivity.getContentResolver().query(Contract.CONTENT_URI_FILE,
                new String[] {"_id", "cached", "starred"}, "filename=?", new String[] {name}, null);
        // Returns null when no row has that name, which is how a deletion is detected.
        String[] row = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        return row;
    }

    private String uploadNotification() {
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 holds the upload notification. null means nothing was posted under it.
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void opensAFileAndPushesBackTheEditedCopy() throws Exception {
        File copy = open(1);
        assertEquals("bravo", TestSupport.read(copy));
        TestSupport.write(copy, "bravo, edited");
        // Moves the copy's modification time 5 s ahead of its current value after the edit.
        copy.setLastModified(copy.lastModified() + 5000);
        // Returning RESULT_CANCELED shows that the edited copy is uploaded whatever result code
        // the viewer gives.
        shadowOf(mActivity).receiveResult(mView, Activity.RESULT_CANCELED, null);
        TestSupport.runStartedServices();
        assertEquals("bravo, edited", TestSupport.read(new File(mVolume, "b.txt")));
        // A successful upload leaves nothing under id 1.
        assertEquals(null, uploadNotification());
    }

    @Test
    public void starCachesAndUnstarForgets() throws Exception {
        // Positions 0 and 2 are a.txt and c.txt, so b.txt stays unstarred.
        menu(0, R.string.star);
        menu(2, R.string.star);
        TestSupport.runStartedServices();
        // Index 1 is the cached column. It turns to "1" only once each download has finished.
        assertTrue(TestSupport.waitFor(() -> "1".equals(row("a.txt")[1]) && "1".equals(row("c.txt")[1])));
        assertEquals("1", row("a.txt")[2]);
        TestSupport.expectNames(mActivity, "[a.txt, b.txt, c.txt]");
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.star).getVisibility());

        menu(0, R.string.unstar);
        assertEquals("0", row("a.txt")[1]);
        assertEquals("0", row("a.txt")[2]);
        // The row's id names its cache folder, and unstarring removes that folder.
        assertFalse(new File(mActivity.getCacheDir(), row("a.txt")[0]).exists());
        // Unstarring a.txt leaves c.txt's copy cached.
        assertEquals("1", row("c.txt")[1]);
    }

    @Test
    public void downloadServiceSkipsABusyFileAndStartsAgainAfterDestroy() throws Exception {
        // A second request for a file that is downloading leaves that download running.
        String id = row("c.txt")[0];
        // The task is built before the service runs, so the queued request and this task both
        // cover row id.
        SxDownloadTask task = new SxDownloadTask(mActivity, mAccount, id);
        SxDownloadService.enqueue(mActivity, mAccount, id);
        TestSupport.runStartedServices();
        assertTrue(task.runSync());

        // Once destroyed, a new start of the service still downloads.
        Robolectric.buildService(SxDownloadService.class).create().destroy();
        menu(0, R.string.star);
        TestSupport.runStartedServices();
        assertTrue(TestSupport.waitFor(() -> "1".equals(row("a.txt")[1])));
    }

    @Test
    public void syncAdapterRefreshesStarredFiles() throws Exception {
        ContentValues star = new ContentValues();
        star.put("starred", Contract.TRUE);
        // A null selection stars every file row, so all three are due for a refresh.
        mActivity.getContentResolver().update(Contract.CONTENT_URI_FILE, star, null, null);
        TestSupport.write(new File(mVolume, "a.txt"), "alpha, changed");
        assertTrue(new File(mVolume, "c.txt").delete());

        // The system's SyncManager starts the adapter that SxSyncService's binder hands out.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A one-element array lets the anonymous callback pass the result back to the test thread.
        final SyncResult[] result = new SyncResult[1];
        SxSyncService service = Robolectric.buildService(SxSyncService.class).create().get();
        // This binds the service and calls startSync through the ISyncAdapter interface, the same
        // way the system's sync manager would.
        android.content.ISyncAdapter.Stub.asInterface(service.onBind(new Intent()))
                .startSync(new android.content.ISyncContext.Stub() {
                    public void sendHeartbeat() {
                    }

                    public void onFinished(SyncResult syncResult) {
                        result[0] = syncResult;
                    }
                }, Contract.AUTHORITY, mAccount, new Bundle());
        assertTrue(TestSupport.waitFor(() -> result[0] != null));

        // The refreshed copy is at cacheDir/id/a.txt, the same layout that FileOps.getLocalFile
        // uses.
        assertEquals("alpha, changed", TestSupport.read(
                new File(new File(mActivity.getCacheDir(), row("a.txt")[0]), "a.txt")));
        // b.txt did not change on the cluster, but being starred it is still cached.
        assertEquals("1", row("b.txt")[1]);
        // c.txt was deleted on the cluster, so its row is gone.
        assertEquals(null, row("c.txt"));
        Cursor c = mActivity.getContentResolver().query(
                SxAccount.getAccountUri(mActivity, mAccount.name), new String[] {"lastsync"}, null, null, null);
        // The root sync stamps the account's lastsync. It must be within the last 10 s.
        assertTrue(c.moveToFirst() && System.currentTimeMillis() - c.getLong(0) < 10000);
        c.close();
    }

    @Test
    public void deleteRemovesTheFileFromClusterAndList() throws Exception {
        menu(1, R.string.delete);
        TestSupport.expectNames(mActivity, "[a.txt, c.txt]");
        // The file is also gone from the cluster, not just from the list.
        assertFalse(new File(mVolume, "b.txt").exists());
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void openingFailsOfflineOrWithoutRoom() throws Exception {
        // Too little room: unstarred copies are evicted first, starred ones stay.
        ContentValues cv = new ContentValues();
        cv.put("cached", Contract.TRUE);
        File[] copies = new File[3];
        for (int i = 0; i < 3; i++) {
            String name = "abc".charAt(i) + ".txt";
            // Creates each file's cache folder and writes a copy there, so all three start out
            // cached.
            copies[i] = TestSupport.write(FileOps.getLocalFile("/" + name, row(name)[0], true), name);
            cv.put("starred", i == 2 ? Contract.TRUE : Contract.FALSE);
            // b.txt's size of Long.MAX_VALUE can never fit, so opening it has to fail after every
            // unstarred copy has been evicted. c.txt is starred and is skipped.
            cv.put("size", i == 1 ? Long.MAX_VALUE : 1);
            // b.txt's lastcheck of 0 sorts it first for eviction. a.txt and c.txt get the current
            // time.
            cv.put("lastcheck", i == 1 ? 0 : System.currentTimeMillis());
            mActivity.getContentResolver().update(
                    Uri.withAppendedPath(Contract.CONTENT_URI_FILE, row(name)[0]), cv, null, null);
        }
        TestSupport.tap(mActivity, 1);
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(mActivity.getString(R.string.not_enough_space), dialogMessage());
        assertFalse(copies[0].exists());
        assertTrue(copies[2].exists());

        // Offline, a cached copy still opens; an uncached file cannot.
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Position 2 is c.txt, whose starred copy survived the eviction, so it opens without a
        // connection.
        assertEquals("c.txt", open(2).getName());
        // a.txt's copy was evicted above, so opening it would need a download.
        TestSupport.tap(mActivity, 0);
        // The earlier space dialog is still the latest one, so the test waits for a dialog with a
        // different message.
        assertTrue(TestSupport.waitFor(() -> !dialogMessage().equals(mActivity.getString(R.string.not_enough_space))));
        assertEquals(mActivity.getString(R.string.no_data_connection), dialogMessage());
    }

    @Test
    public void transferFailuresAreReported() throws Exception {
        // Deleting a file that is gone from the cluster shows the client's message.
        assertTrue(new File(mVolume, "a.txt").delete());
        menu(0, R.string.delete);
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The message is the client's own error text, shown as it is.
        assertEquals("No such file: a.txt", dialogMessage());

        // A push-back that the cluster refuses leaves the upload_error notification.
        File copy = open(1);
        copy.setLastModified(copy.lastModified() + 5000);
        // Replacing the cluster's token file makes the cluster refuse the account's requests from
        // now on.
        TestSupport.write(new File(mVolume.getParentFile(), "token"), "changed");
        shadowOf(mActivity).receiveResult(mView, Activity.RESULT_CANCELED, null);
        TestSupport.runStartedServices();
        assertEquals(mActivity.getString(R.string.upload_error), uploadNotification());
        // The refused upload leaves the remote file unchanged.
        assertEquals("bravo", TestSupport.read(new File(mVolume, "b.txt")));

        // Unstarring aborts a pending download: it fails and leaves no copy.
        TestSupport.write(new File(mVolume.getParentFile(), "token"), "tok");
        String id = row("c.txt")[0];
        SxDownloadTask task = new SxDownloadTask(mActivity, mAccount, id);
        // true means a pending download was found and cancelled.
        assertTrue(SxDownloadService.cancel(mActivity, mAccount, id));
        assertFalse(task.runSync());
        assertFalse(SxDownloadTask.isBusy(mAccount, id));
        assertEquals("0", row("c.txt")[1]);
        // The failed download must not leave a cache folder for the row.
        assertFalse(new File(mActivity.getCacheDir(), id).exists());
    }
}
