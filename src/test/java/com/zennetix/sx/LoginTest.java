/*
 * Robolectric tests of SxAuthActivity logging in to a test cluster whose volumes are "plain" and
 * "vault". The vault's password is stored in vault.key. A login lists the volumes. Choosing plain
 * creates the account at once, while vault first asks for its password and asks again after a
 * wrong one. The encrypted test also checks that Client.getClient opens the vault with the
 * password kept on the account. Failed logins must show their message, bring back the form and add
 * no account.
 */
package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.zennetix.sx.auth.SxAuthActivity;
import com.zennetix.sx.jni.SXClient;
import com.zennetix.sx.jni.SXError;
import com.zennetix.sx.util.Client;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private SxAuthActivity mActivity;
    private AccountManager mAccounts;

    @Before
    public void setUp() throws Exception {
        File cluster = TestSupport.newCluster("c1", "tok", "plain", "vault");
        TestSupport.write(new File(cluster, "vault.key"), "secret");
        TestSupport.write(new File(cluster, "vault/a.txt"), "hidden");
        // A second cluster that has no volumes, used for the no_volumes case.
        TestSupport.addCluster("empty", "tok2");
        mActivity = Robolectric.setupActivity(SxAuthActivity.class);
        mAccounts = AccountManager.get(mActivity);
    }

    /** Fills the form, logs in and returns the dialog that the log-in ends with. */
    private AlertDialog login(String uri, String token) throws Exception {
        ((TextView) mActivity.findViewById(R.id.uri)).setText(uri);
        ((TextView) mActivity.findViewById(R.id.token)).setText(token);
        return clickAndWait(mActivity.findViewById(R.id.login));
    }

    private AlertDialog clickAndWait(android.view.View button) throws Exception {
        // The latest dialog is recorded before the click, so the wait ends only when a new dialog
        // has appeared.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private android.view.View enterPassword(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
        // Returns the button without clicking it, so the caller decides whether to wait for
        // another dialog.
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private Account[] accounts() {
        return mAccounts.getAccountsByType(mActivity.getString(R.string.account_type));
    }

    @Test
    public void plainVolumeMakesTheAccount() throws Exception {
        AlertDialog volumes = login("sx://c1", "tok");
        // Both volumes are listed. Item 0 is plain and item 1 is vault.
        assertEquals(2, volumes.getListView().getCount());
        shadowOf(volumes).clickOnItem(0);
        TestSupport.idle();
        assertEquals("sx://c1/plain", accounts()[0].name);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void encryptedVolumeAsksItsPasswordUntilRight() throws Exception {
        shadowOf(login("sx://c1", "tok")).clickOnItem(1);
        TestSupport.idle();
        AlertDialog again = clickAndWait(enterPassword(ShadowAlertDialog.getLatestAlertDialog(), "wrong"));
        // A wrong password brings up another password dialog and adds no account.
        assertTrue(again.findViewById(android.R.id.edit) != null);
        assertEquals(0, accounts().length);
        enterPassword(again, "secret").performClick();
        assertTrue(TestSupport.waitFor(() -> accounts().length == 1));
        Account account = accounts()[0];
        assertEquals("sx://c1/vault", account.name);
        assertTrue(mActivity.isFinishing());

        // The kept password opens the volume for the sync code.
        SXClient client = Client.getClient(mActivity, account);
        File copy = new File(mActivity.getCacheDir(), "a.txt");
        assertTrue(client.remoteToLocal(client.parseUri(account.name + "/a.txt"), copy.getPath()));
        assertEquals("hidden", TestSupport.read(copy));
        // With a wrong stored password, a new client fails the download with SXE_ECRYPT.
        mAccounts.setPassword(account, "wrong");
        client = Client.getClient(mActivity, account);
        assertFalse(client.remoteToLocal(client.parseUri(account.name + "/a.txt"), copy.getPath()));
        assertEquals(SXError.SXE_ECRYPT, client.getErrNum());
    }

    @Test
    public void failedLoginsShowWhyAndAddNothing() throws Exception {
        // Each case is a URI, a token and the message that the log-in dialog must show.
        String[][] cases = {
                {"sx://c1", "bad", "Invalid credentials"},
                {"sx://nowhere", "tok", "Cannot connect to cluster nowhere"},
                {"sx://empty", "tok2", mActivity.getString(R.string.no_volumes)},
                {"http://c1", "tok", "Invalid SX URI: http://c1"},
        };
        for (String[] c : cases) {
            AlertDialog dialog = login(c[0], c[1]);
            // The URI is used as the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
            TestSupport.idle();
            // After the dialog is dismissed the form is shown again, ready for the next case.
            assertTrue(mActivity.findViewById(R.id.login_form).isShown());
        }
        assertEquals(0, accounts().length);
        assertFalse(mActivity.isFinishing());
    }
}
