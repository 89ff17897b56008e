/*
 * Hosts the app's sync adapter for the system and, as an IntentService, runs requested directory
 * syncs and account syncs on its worker thread. handleSync walks one directory for an account,
 * sends local SYNC_STARTED and SYNC_FINISHED broadcasts around the work, and stamps the account
 * row's lastsync time when done. The adapter is a single static instance shared by every service
 * instance.
 */
package com.zennetix.sx.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zennetix.sx.R;
import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.auth.SxAccountManager;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.util.Client;
import com.zennetix.sx.util.Sync;

public class SxSyncService extends IntentService {
    private static final String TAG = SxSyncService.class.getSimpleName();

    /**
     * These are the actions handled by onHandleIntent and the broadcast actions sent around a
     * directory sync; EXTRA_ACCOUNT carries the Account in those broadcasts.
     */
    public static final String SYNC_DIRECTORY = "com.zennetix.sx.sxsyncservice.sync_directory";
    public static final String SYNC_ACCOUNTS = "com.zennetix.sx.sxsyncservice.sync_accounts";
    public static final String SYNC_FINISHED = "com.zennetix.sx.sxsyncservice.sync_finished";
    public static final String SYNC_STARTED = "com.zennetix.sx.sxsyncservice.sync_started";

    public static final String EXTRA_ACCOUNT = "com.zennetix.sx.sync_account";

    private LocalBroadcastManager mBM;
    private ContentResolver mContentResolver;

    // Storage for an instance of the sync adapter
    private static SxSyncAdapter sSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();

    public SxSyncService() {
        super(SxSyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock guards lazy creation, so concurrent onCreate calls construct the shared adapter
        // only once.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SxSyncAdapter(getApplicationContext(), true);
            }
        }
        mBM = LocalBroadcastManager.getInstance(this);
        mContentResolver = getContentResolver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the sync adapter's binder instead of the IntentService default, while
        // started intents still go to onHandleIntent.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    /**
     * Reads the start URI, row id and account from the sx.* extras; the account extra must be
     * present because its name is used at once.
     */
    private void handleSync(Intent intent) {
        Log.i(TAG, "handleSync");
        String authority = getString(R.string.authority);
        String uri = intent.getStringExtra("sx.uri");
        String id = intent.getStringExtra("sx.id");
        Account account = intent.getParcelableExtra("sx.account");

        Uri accountUri = SxAccount.getAccountUri(this, account.name);
        // The SyncResult is filled by the walk but lives only for this call.
        SyncResult sr = new SyncResult();
        SXClient cli = null;
        try {
            mBM.sendBroadcast(new Intent(SYNC_STARTED).putExtra(EXTRA_ACCOUNT, account));
            Log.i(TAG, "Syncing account " + account);
            cli = Client.getClient(this, account);
            SxDirectory startingDir = new SxDirectory(uri, id);
            Sync.SXWalk walk = new Sync.SXWalk(sr, cli, account, authority);
            Sync.syncDirectory(this, walk, startingDir, false);
        } catch (SXNativeException e) {
            e.printStackTrace();
            // Returning after a native failure still runs finally, so listeners still get
            // SYNC_FINISHED and lastsync is updated even when the walk failed.
            return;
        } finally {
            if (cli != null) {
                cli.delete();
            }
            ContentValues cv = new ContentValues();
            cv.put("lastsync", System.currentTimeMillis());
            mContentResolver.update(accountUri, cv, null, null);
            mBM.sendBroadcast(new Intent(SYNC_FINISHED).putExtra(EXTRA_ACCOUNT, account));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing or unknown action is ignored.
            if (SYNC_DIRECTORY.equals(action)) {
                handleSync(intent);
            } else if (SYNC_ACCOUNTS.equals(action)) {
                SxAccountManager.syncAccounts(this);
            }
        }
    }
}
