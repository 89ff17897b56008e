/*
 * Robolectric test of browsing in MainActivity against two volumes on one cluster. Each account is
 * synced at start-up. The test then opens folders, goes back with back presses, refreshes after
 * changing files on the cluster, switches accounts from the menu and deletes the current account.
 * Along the way it checks the order of list rows, the title and the up arrow, and finally that
 * back at the root finishes the activity.
 */
package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.zennetix.sx.providers.Contract;
import com.zennetix.sx.ui.activity.MainActivity;
import com.zennetix.sx.ui.fragment.FileListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private File mVolume;
    private Account mFirst;
    private Account mSecond;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Folders v and w of the returned cluster hold the two volumes, one for each account added
        // below.
        File cluster = TestSupport.newCluster("c", "tok", "v", "w");
        mVolume = new File(cluster, "v");
        TestSupport.write(new File(mVolume, "b.txt"), "12345");
        TestSupport.write(new File(mVolume, "A.txt"), "1");
        TestSupport.write(new File(mVolume, "Docs/inner/deep.txt"), "deep");
        TestSupport.write(new File(mVolume, "Docs/x.txt"), "x");
        TestSupport.write(new File(cluster, "w/other.txt"), "other");
        mFirst = TestSupport.addAccount("c", "tok", "v");
        mSecond = TestSupport.addAccount("c", "tok", "w");
    }

    /**
     * The title is shown in the action bar's custom view, not in its normal title.
     */
    private String title() {
        return ((TextView) mActivity.getSupportActionBar().getCustomView().findViewById(R.id.title))
                .getText().toString();
    }

    private boolean upShown() {
        return (mActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void browsesRefreshesSwitchesAndDeletesAccounts() throws Exception {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        // Start-up starts services but does not run them. This runs them, so the account syncs
        // happen before anything is checked.
        TestSupport.runStartedServices();
        // SYNC_ACCOUNTS asked for a sync of every account.
        assertEquals(1, ShadowContentResolver.getStatus(mSecond, Contract.AUTHORITY).syncRequests);

        // Directories come first, then files by name.
        TestSupport.expectNames(mActivity, "[Docs, A.txt, b.txt]");
        List<String> rows = TestSupport.rows(mActivity);
        // A directory row shows no size. A file row shows its size in the humanReadableByteCount
        // format, so one byte is "1 B".
        assertTrue(rows.get(0), rows.get(0).startsWith("Docs | ") && !rows.get(0).contains(" B - "));
        assertTrue(rows.get(1), rows.get(1).startsWith("A.txt | 1 B - "));
        assertTrue(rows.get(2), rows.get(2).startsWith("b.txt | 5 B - "));
        assertEquals("/", title());
        assertFalse(upShown());

        TestSupport.tap(mActivity, 0);
        TestSupport.expectNames(mActivity, "[inner, x.txt]");
        assertEquals("/Docs", title());
        assertTrue(upShown());
        TestSupport.tap(mActivity, 0);
        TestSupport.expectNames(mActivity, "[deep.txt]");
        // Each back press goes up one level, from /Docs/inner to /Docs and then to the root.
        mActivity.onBackPressed();
        TestSupport.idle();
        mActivity.onBackPressed();
        TestSupport.idle();
        TestSupport.expectNames(mActivity, "[Docs, A.txt, b.txt]");
        assertEquals("/", title());

        // A file added and one deleted on the cluster show after a pull to refresh.
        TestSupport.write(new File(mVolume, "c.txt"), "new");
        assertTrue(new File(mVolume, "A.txt").delete());
        FileListFragment fragment = (FileListFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) mActivity.findViewById(R.id.swipe_refresh);
        // Refreshing is switched on first, so the check below proves the refresh turns it off when
        // it finishes.
        swipe.setRefreshing(true);
        fragment.onRefresh();
        TestSupport.expectNames(mActivity, "[Docs, b.txt, c.txt]");
        assertFalse(swipe.isRefreshing());

        // The accounts menu switches to the second account at its root.
        shadowOf(mActivity).clickMenuItem(R.id.accounts_menu);
        TestSupport.idle();
        TestSupport.clickPopupItem(mSecond.name);
        TestSupport.expectNames(mActivity, "[other.txt]");
        assertEquals("/", title());

        // Delete account asks first, then removes the account shown and goes to the other's root.
        shadowOf(mActivity).clickMenuItem(R.id.delete_account);
        TestSupport.idle();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.are_you_sure), shadowOf(sure).getMessage().toString());
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> mActivity.getString(R.string.account_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(mActivity.getString(R.string.account_deleted), ShadowToast.getTextOfLatestToast());
        // Only the second account is deleted, leaving the first one.
        assertEquals(1, android.accounts.AccountManager.get(mActivity).getAccounts().length);
        // The remaining account's root still shows the changes made by the earlier refresh.
        TestSupport.expectNames(mActivity, "[Docs, b.txt, c.txt]");

        // Back at the root leaves the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

}
