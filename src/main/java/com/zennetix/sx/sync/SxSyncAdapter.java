/*
 * Runs account syncs: it creates a native client, downloads all pending starred files through
 * SxDownloadService on the sync thread, and then records the sync time on the account row. The
 * client sits in a static field so that onSyncCanceled, called on another thread, can abort the
 * current transfer. Both sides hold the class lock, so the abort never reaches a deleted client.
 */
package com.zennetix.sx.sync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zennetix.sx.auth.SxAccount;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.util.Client;

public class SxSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = SxSyncAdapter.class.getSimpleName();
    private static SXClient sClient;

    public SxSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @TargetApi(11)
    public SxSyncAdapter(Context context, boolean autoInitialize, boolean parallelSyncs) {
        super(context, autoInitialize, parallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient providerClient, SyncResult syncResult) {
        Log.i(TAG, "onPerformSync: " + account.name);
        Context context = getContext();
        Uri uri = SxAccount.getAccountUri(getContext(), account.name);

        try {
            sClient = Client.getClient(context, account);
            SxDownloadService.processPendingTransfers(getContext(), sClient, account, syncResult);

        } catch (SXNativeException e) {
            e.printStackTrace();
            ++syncResult.stats.numIoExceptions;
        } finally {
            // The client is deleted and cleared even when getClient or the downloads failed, so a
            // later cancel sees null.
            synchronized (SxSyncAdapter.class) {
                if (sClient != null) {
                    sClient.delete();
                    sClient = null;
                }
            }
            // lastsync is written after every attempt, whether or not it succeeded.
            ContentValues cv = new ContentValues(1);
            cv.put("lastsync", System.currentTimeMillis());
            getContext().getContentResolver().update(uri, cv, null, null);
        }
    }

    @Override
    public void onSyncCanceled() {
        synchronized (SxSyncAdapter.class) {
            if (sClient != null) {
                // Only the transfer in progress is asked to abort; nothing here stops the loop in
                // processPendingTransfers.
                sClient.requestAbortXfer();
            }
        }
    }
}
