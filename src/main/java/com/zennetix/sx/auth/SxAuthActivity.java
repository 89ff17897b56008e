/*
 * Drives the log-in: login reads the form, makes a fresh SXClient and starts LoginTask, with the
 * form hidden behind a progress view. The volume picker then calls volumeSelected, which builds
 * the account name and either asks for a password, starting CheckPasswordTask, or creates the
 * account at once. createAccount registers the account with the AccountManager, turns on automatic
 * sync and closes the screen. While mLoginTask is set a new login is refused, and the task is
 * cancelled when the activity is destroyed.
 */
package com.zennetix.sx.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zennetix.sx.R;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.jni.SXVolume;
import com.zennetix.sx.ui.fragment.SxDialog;

/**
 * The log-in screen: connects to a cluster, lets the user pick a volume and adds the account
 * sx://HOST/VOLUME.
 */
public class SxAuthActivity extends TasksActivityMixin {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    /**
     * Reads a TextView's text trimmed, so stray spaces around the uri, token, address or port are
     * dropped.
     */
    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    void login() {
        // While a task is recorded, further taps on the login button do nothing.
        if (mLoginTask != null)
            return;
        mUri = text(R.id.uri);
        mToken = text(R.id.token);
        mIpAddress = text(R.id.ip_address);
        String port = text(R.id.port);
        // An empty port field gives 0; otherwise the digits are parsed, e.g. "443" gives 443.
        mPort = port.isEmpty() ? 0 : Integer.parseInt(port);
        mSSL = ((CheckBox) findViewById(R.id.ssl)).isChecked();
        try {
            // A client left from an earlier attempt is freed before a new one replaces it.
            if (mClient != null)
                mClient.delete();
            mClient = new SXClient(getFilesDir().getAbsolutePath());
        } catch (SXNativeException e) {
            // The field is cleared so a later login does not free this failed client; the form is
            // still visible because the progress view has not been shown yet.
            mClient = null;
            SxDialog.show(e.getMessage(), getSupportFragmentManager());
            return;
        }
        // The task is recorded before it starts, so a second tap or onDestroy sees it.
        showProgressStatus(true);
        LoginTask task = new LoginTask();
        mLoginTask = task;
        task.execute();
    }

    /** Called with the index of the volume picked in VolumeSelectionDialog. */
    void volumeSelected(int which) {
        SXVolume volume = mVolumes.get(which);
        mAccount = "sx://" + mHost + "/" + volume.getName();
        if (volume.isEncrypted()) {
            askPassword();
        } else {
            // Clearing mPassword keeps a password typed for an earlier encrypted pick from being
            // stored with this account.
            mPassword = null;
            createAccount();
        }
    }

    @Override
    void askPassword() {
        final EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(R.string.volume_password)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed password is checked by CheckPasswordTask, which becomes the
                        // recorded task.
                        mPassword = input.getText().toString();
                        CheckPasswordTask task = new CheckPasswordTask();
                        mLoginTask = task;
                        task.execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel brings the form back; the progress view has been showing since
                        // login.
                        showProgressStatus(false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    void createAccount() {
        Account account = new Account(mAccount, getString(R.string.account_type));
        // The password is kept for an encrypted volume only; Client.loadAccount reads it.
        AccountManager.get(this).addAccountExplicitly(account, mPassword, null);
        // With automatic sync on for the app's authority, the sync framework can sync this account
        // without a manual request.
        ContentResolver.setSyncAutomatically(account, getString(R.string.authority), true);
        finish();
    }

    @Override
    void showProgressStatus(boolean pending) {
        // true shows the spinner and hides the form; false does the reverse.
        findViewById(R.id.login_progress).setVisibility(pending ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_form).setVisibility(pending ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running doInBackground finish, but onPostExecute then never runs on
        // the destroyed activity.
        if (mLoginTask != null)
            mLoginTask.cancel(false);
        super.onDestroy();
    }
}
