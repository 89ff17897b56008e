/*
 * Asks the sync framework for an immediate sync of every account of the app's account type,
 * against the app's provider authority.
 */
package com.zennetix.sx.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.zennetix.sx.R;

public class SxAccountManager {
    /** Requests a sync of every SX account; the sync adapter then refreshes its starred files. */
    public static void syncAccounts(Context context) {
        String authority = context.getString(R.string.authority);
        Account[] accounts = AccountManager.get(context)
                .getAccountsByType(context.getString(R.string.account_type));
        for (Account account : accounts) {
            Bundle extras = new Bundle();
            // SYNC_EXTRAS_MANUAL marks the request as user-initiated, so the framework runs it
            // even when automatic sync is off and ignores any backoff.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, authority, extras);
        }
    }
}
