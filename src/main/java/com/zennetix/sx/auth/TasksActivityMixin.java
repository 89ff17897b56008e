package com.zennetix.sx.auth;

import android.support.v4.app.DialogFragment;
import android.support.v4.content.SupportAsyncTask;
import android.support.v7.app.ActionBarActivity;

import com.zennetix.sx.R;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXNativeException;
import com.zennetix.sx.jni.SXUri;
import com.zennetix.sx.jni.SXVolume;
import com.zennetix.sx.jni.SXVolumeVec;
import com.zennetix.sx.ui.fragment.SxDialog;

/**
 * Activity mixin that provides interaction with the SXClient
 */
public abstract class TasksActivityMixin extends ActionBarActivity {
    /**
     * Cluster URI as entered; LoginTask replaces it with the normalized form, which keeps only the
     * host.
     */
    String mUri;
    String mHost;
    String mAccount;
    boolean mSSL;
    String mIpAddress;
    int mPort;
    String mToken;
    String mPassword;
    SXClient mClient;
    SXVolumeVec mVolumes;
    /**
     * Task currently running, if any; it is set outside these tasks and set to null by each task's
     * onPostExecute.
     */
    SupportAsyncTask<?, ?, ?> mLoginTask;

    /**
     * Normalizes the cluster URI and initializes the cluster. On success, the available volumes are listed and a
     * volume selection dialog is shown; otherwise an error is reported.
     */
    class LoginTask extends SupportAsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled())
                return false;

            try {
                /* Normalize the URL as a sanity check */
                SXUri uri = mClient.parseUri(mUri);
                mHost = uri.getHost();
                mUri = "sx://" + mHost;
            } catch (SXNativeException e) {
                return false;
            }

            // Failure here comes back as false, and onPostExecute then reads the reason from
            // getErrMsg.
            return mClient.initCluster(mUri, mToken, mIpAddress, mPort, mSSL);
        }

        private void onLoginFailed(String msg) {

            SxDialog.show(msg, getSupportFragmentManager());
            showProgressStatus(false);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the isFinishing check, so a finishing activity does not keep a stale
            // task reference.
            mLoginTask = null;

            if (isFinishing())
                return;

            if (!success) {
                final String errmsg = mClient != null ? mClient.getErrMsg() : getString(R.string.init_error);
                onLoginFailed(errmsg);
            } else {
                try {
                    final SXUri uri = mClient.parseUri(mUri);
                    mVolumes = mClient.listVolumes(uri);
                    if (mVolumes.isEmpty()) {
                        onLoginFailed(getString(R.string.no_volumes));
                        return;
                    }
                    // Copies the volume names, in vector order, into the array the selection
                    // dialog takes.
                    String[] volumes = new String[mVolumes.size()];
                    int i = 0;
                    for (SXVolume volume : mVolumes) {
                        volumes[i++] = volume.getName();
                    }
                    DialogFragment newFragment = VolumeSelectionDialog.newInstance(volumes);
                    newFragment.show(getSupportFragmentManager(), null);

                } catch (SXNativeException e) {
                    onLoginFailed(e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the account configuration and validates it with a user-provided password.
     */
    class CheckPasswordTask extends SupportAsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... param) {
            SXUri uri;
            try {
                if (isCancelled())
                    return false;
                uri = mClient.parseUri(mAccount);
            } catch (SXNativeException e1) {
                e1.printStackTrace();
                return false;
            }
            // The && skips checkPassword when loading the account configuration fails; both
            // failures end in askPassword.
            return mClient.loadAndUpdate(uri) && mClient.checkPassword(mPassword);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isFinishing()) {
                if (result) {
                    createAccount();
                } else {
                    askPassword();
                }
            }
            mLoginTask = null;
        }
    }

    abstract void createAccount();

    abstract void showProgressStatus(boolean pending);

    abstract void askPassword();
}
