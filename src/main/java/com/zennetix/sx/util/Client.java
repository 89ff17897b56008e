/*
 * Gives the sync and UI code an SXClient set up for one account's cluster and volume. Any client
 * that fails to load is freed before the error is passed on.
 */
package com.zennetix.sx.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXNativeException;

public class Client {
    /** A new client on the app's files dir, loaded for the account; the caller deletes it. */
    public static SXClient getClient(Context context, Account account) throws SXNativeException {
        SXClient client = new SXClient(context.getFilesDir().getAbsolutePath());
        try {
            loadAccount(context, client, account);
        } catch (SXNativeException e) {
            // The caller never receives this client, so it is deleted here before the error is
            // rethrown.
            client.delete();
            throw e;
        }
        return client;
    }

    /**
     * Loads the cluster settings that the log-in saved and selects the account's volume, with its
     * password when the volume is encrypted.
     */
    public static void loadAccount(Context context, SXClient client, Account account)
            throws SXNativeException {
        // The account name is the volume's URI, which parseUri reads. A false result is turned
        // into an exception carrying the client's own error text.
        if (!client.loadAndUpdate(client.parseUri(account.name)))
            throw new SXNativeException(client.getErrMsg());
        String password = AccountManager.get(context).getPassword(account);
        // An account without a stored password leaves the client as it was loaded.
        if (password != null)
            client.setPassword(password, false);
    }
}
