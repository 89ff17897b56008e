/*
 * Downloads files for an account in one of two ways: in the background on a static pool of three
 * worker threads, started by intents, or one after another on the sync thread for every starred
 * file. Both paths build SxDownloadTask objects, which add themselves to a shared busy map when
 * constructed. Checking isBusy before creating a task keeps the same file from being fetched twice
 * at once. The pool is rebuilt in onCreate after onDestroy has shut it down and aborted every
 * active task.
 */
package com.zennetix.sx.sync;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zennetix.sx.R;
import com.zennetix.sx.app.SxApp;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.providers.Contract;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SxDownloadService extends Service {

    private static final String TAG = SxDownloadService.class.getSimpleName();

    private static final String EXTRA_ID      = "sx.download.extra_id";
    private static final String EXTRA_ACCOUNT = "sx.download.extra_account";

    private static final int DOWNLOAD_ID = 2;
    private static final int POOL_SIZE = 3;
    private static final String sSelection = "starred=? AND account=?";

    // Made in onCreate, since onDestroy shuts it down
    private static ExecutorService sPool;
    private static final AtomicBoolean isRunning = new AtomicBoolean();
    private static final String[] sProjections = {
            "_id",
            "fullpath",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning.set(true);
        if (sPool == null || sPool.isShutdown()) {
            // Unbounded, so that no download ever runs on the caller's (main) thread
            sPool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 60, TimeUnit.SECONDS,
                                           new LinkedBlockingQueue<Runnable>(),
                                           new ThreadPoolExecutor.CallerRunsPolicy());
        }
    }

    /**
     * The account and file id travel as intent extras, and onStartCommand checks for both before
     * doing anything.
     */
    public static void enqueue(Context context, Account account, String fileId) {
        Intent i = new Intent(context, SxDownloadService.class);
        i.putExtra(EXTRA_ACCOUNT, account);
        i.putExtra(EXTRA_ID, fileId);
        context.startService(i);
    }

    public static boolean cancel(Context context, Account account, String fileId) {
        return SxDownloadTask.cancel(context, account, fileId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret;
        // Being offline, having a shut-down pool, or getting a null intent (possible on restart)
        // all drop the request without asking the system to restart the service.
        if (sPool.isShutdown() || !SxApp.isConnected()) {
            ret = START_NOT_STICKY;
        } else if (intent != null &&
                   intent.hasExtra(EXTRA_ACCOUNT) && intent.hasExtra(EXTRA_ID)) {
            ret = startTransfer(intent);
        } else {
            ret = START_NOT_STICKY;
        }

        return ret;
    }

    private int startTransfer(Intent intent) {
        int ret;
        Account account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        String file_id = intent.getStringExtra(EXTRA_ID);
        if (SxDownloadTask.isBusy(account, file_id)) {
            Log.e(TAG, "Task pending " + account.name + file_id);
            // START_REDELIVER_INTENT asks the system to deliver this intent again if the process
            // dies, and this busy check keeps a redelivered id that is still running from being
            // queued a second time.
            ret = START_NOT_STICKY; // Don't enqueue twice!
        } else {
            try {
                sPool.submit(new SxDownloadTask(this, account, file_id));
            } catch (SXNativeException e) {
                e.printStackTrace();
            }
            ret = START_REDELIVER_INTENT;
        }

        return ret;
    }

    /*
     * Called via onPerformSync().
     * NOTE: we run the downloads sequentially from the same thread.
     */
    public static boolean processPendingTransfers(Context context, SXClient client,
                                                  Account account, SyncResult syncResult) {
        // Returns false if any file raised SxSyncException or the loop threw. An aborted download
        // makes runSync return false, which adds no count and leaves the result true. Example:
        // three starred files, one busy, one downloaded and one failing give numUpdates 1,
        // numIoExceptions 1 and a result of false.
        boolean ret = true;
        Log.i(TAG, "Processing pending transfers");

        NotificationManager nMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The progress bar is indeterminate, and every file reuses one notification id, so only
        // one entry ever shows while its text changes per file.
        builder.setSmallIcon(R.drawable.ic_launcher)
               .setContentIntent(PendingIntent.getService(
                           context, 0, new Intent(context, SxDownloadService.class), 0))
               .setContentTitle(context.getString(R.string.app_name))
               .setProgress(0, 0, true);

        ContentResolver cr = context.getContentResolver();
        String selectionArgs[] = {Contract.TRUE, account.name};
        Cursor cursor = cr.query(Contract.CONTENT_URI_FILE,
                                 sProjections,
                                 sSelection,
                                 selectionArgs,
                                 null);

        try {
            if (cursor.moveToFirst()) {
                final int idx_id = cursor.getColumnIndex("_id");
                final int idx_fullpath = cursor.getColumnIndex("fullpath");

                do {
                    String file_id = cursor.getString(idx_id);
                    if (SxDownloadTask.isBusy(account, file_id)) {
                        Log.i(TAG, "Skipping busy file with id " + file_id);
                        // In a do-while, continue jumps to the moveToNext condition, so the busy
                        // row is passed over rather than retried.
                        continue;
                    }
                    // Drops the first character of the stored path for display only; an empty path
                    // would throw here and end the whole loop through the outer catch.
                    String fileName = cursor.getString(idx_fullpath).substring(1);
                    builder.setContentText(context.getString(R.string.synchronizing_file, fileName));
                    nMgr.notify(DOWNLOAD_ID, builder.build());
                    SxDownloadTask task = new SxDownloadTask(client, context, account, file_id);
                    // No need to spawn a thread: we use this from onPerformSync()
                    try {
                        if (task.runSync()) ++syncResult.stats.numUpdates;
                    } catch (SxSyncManager.SxSyncException e) {
                        ++syncResult.stats.numIoExceptions;
                        ret = false;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ++syncResult.stats.numIoExceptions;
            ret = false;
        } finally {
            // Runs on every path, so the cursor is closed and the progress notification removed
            // even after an error.
            cursor.close();
            nMgr.cancel(DOWNLOAD_ID);
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        isRunning.set(false);
        // Aborts the clients of all registered tasks, including ones on the sync thread. shutdown
        // then stops new submissions but still runs tasks that were already queued.
        SxDownloadTask.cancelAll();
        sPool.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
