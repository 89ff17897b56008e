/*
 * Wraps an Android Account; equality, hashing and the shown text all come from the wrapped
 * Account, so two wrappers of one account compare equal inside lists.
 */
package com.zennetix.sx.auth;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;

import com.zennetix.sx.providers.Contract;

/**
 * An SX account, named sx://HOST/VOLUME; its name is its title in menus.
 */
public class SxAccount {
    public final Account account;

    public SxAccount(Account account) {
        this.account = account;
    }

    /** The account's row in the provider, which holds its lastsync stamp. */
    public static Uri getAccountUri(Context context, String name) {
        return Contract.CONTENT_URI_ACCOUNT.buildUpon().appendPath(name).build();
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers are equal when their Accounts are, which lets ActionFragmentMixin compare whole
        // account lists with List.equals.
        return o instanceof SxAccount && account.equals(((SxAccount) o).account);
    }

    @Override
    public int hashCode() {
        return account.hashCode();
    }

    @Override
    public String toString() {
        return account.name;
    }
}
