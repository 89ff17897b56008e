/*
 * Checks uploads end to end against a cluster folder on disk: adding a file from the main list's
 * menu, and sharing one or more streams into a directory chosen in DirectoryPickerActivity. setUp
 * lays out cluster c with volumes v (Docs/old.txt) and w (sub/x.txt), plus two local files outside
 * both volumes whose file URIs are shared. Each test registers accounts and lets TestSupport run
 * the started sync and upload services until the list shows the expected names. It then reads the
 * volume folders to see what arrived, and checks rejected input through the latest alert's
 * message.
 */
package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.zennetix.sx.sync.SxDirectory;
import com.zennetix.sx.ui.activity.DirectoryPickerActivity;
import com.zennetix.sx.ui.activity.MainActivity;
import com.zennetix.sx.util.Sync;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private File mCluster;
    private Uri mFirst;
    private Uri mSecond;

    @Before
    public void setUp() throws Exception {
        mCluster = TestSupport.newCluster("c", "tok", "v", "w");
        TestSupport.write(new File(mCluster, "v/Docs/old.txt"), "old");
        TestSupport.write(new File(mCluster, "w/sub/x.txt"), "x");
        // The local folder sits beside cluster c under the clusters root, not inside a volume, so
        // the source files never show up in a listing.
        File local = new File(System.getProperty("sx.clusters"), "local");
        mFirst = Uri.fromFile(TestSupport.write(new File(local, "one.txt"), "first file"));
        mSecond = Uri.fromFile(TestSupport.write(new File(local, "two.txt"), "second"));
    }

    private String message() {
        // This reads whichever alert was shown last, so callers idle first to make sure the dialog
        // exists.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void addsAFileFromTheListToTheShownDirectory() throws Exception {
        TestSupport.addAccount("c", "tok", "v");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The volume root lists only Docs, and tapping position 0 opens it.
        TestSupport.expectNames(activity, "[Docs]");
        TestSupport.tap(activity, 0);
        TestSupport.expectNames(activity, "[old.txt]");

        shadowOf(activity).clickMenuItem(R.id.add_file);
        // add_file starts a chooser for a result, and its intent is passed back to receiveResult
        // to deliver the chosen file.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(mFirst));
        // The toast appears at once, while the upload itself waits among the started services that
        // expectNames runs.
        assertEquals(activity.getString(R.string.upload_enqueued), ShadowToast.getTextOfLatestToast());
        TestSupport.expectNames(activity, "[old.txt, one.txt]");
        // The file lands in the shown directory, Docs, under its own name.
        assertEquals("first file", TestSupport.read(new File(mCluster, "v/Docs/one.txt")));

        // A send without a stream, and a name the code rejects, upload nothing.
        shadowOf(activity).clickMenuItem(R.id.add_file);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent(Intent.ACTION_SEND));
        TestSupport.idle();
        // A result that has no data ends in a not_a_file alert.
        assertEquals(activity.getString(R.string.not_a_file), message());
        shadowOf(activity).clickMenuItem(R.id.add_file);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///tmp/..")));
        TestSupport.idle();
        assertEquals("Invalid file name", message());
        String[] files = new File(mCluster, "v/Docs").list();
        Arrays.sort(files);
        // Listing the folder shows that neither rejected result wrote anything.
        assertEquals("[old.txt, one.txt]", Arrays.toString(files));
    }

    @Test
    public void sharesStreamsIntoAChosenDirectory() throws Exception {
        TestSupport.addAccount("c", "tok", "v");
        Account second = TestSupport.addAccount("c", "tok", "w");
        // The directories that the app has synced before.
        Sync.requestSync(Robolectric.setupActivity(MainActivity.class), second, new SxDirectory("/", "0"), true);
        // Running the services carries out the forced root sync of w, so its rows, including sub,
        // exist before the picker opens.
        TestSupport.runStartedServices();

        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(mFirst, mSecond)));
        DirectoryPickerActivity picker = Robolectric.buildActivity(DirectoryPickerActivity.class, send).setup().get();
        TestSupport.expectNames(picker, "[Docs]");
        // The title is the account name at a volume root and changes to the directory name once
        // one is opened.
        assertEquals("sx://c/v", picker.getSupportActionBar().getTitle());
        shadowOf(picker).clickMenuItem(R.id.accounts_menu);
        // Picking the second account in the popup switches the list to w's root, where sub is.
        TestSupport.clickPopupItem(second.name);
        TestSupport.expectNames(picker, "[sub]");
        TestSupport.tap(picker, 0);
        assertEquals("sub", picker.getSupportActionBar().getTitle());

        picker.findViewById(R.id.button_add).performClick();
        // Adding finishes the picker at once, and the uploads happen only when the started
        // services run.
        assertTrue(picker.isFinishing());
        TestSupport.runStartedServices();
        assertEquals("first file", TestSupport.read(new File(mCluster, "w/sub/one.txt")));
        // Both streams land in w/sub under their own names.
        assertEquals("second", TestSupport.read(new File(mCluster, "w/sub/two.txt")));

        // A send that carries its file as data, with no stream, uploads that file.
        picker = Robolectric.buildActivity(DirectoryPickerActivity.class,
                new Intent(Intent.ACTION_SEND).setData(mSecond)).setup().get();
        TestSupport.expectNames(picker, "[Docs]");
        picker.findViewById(R.id.button_add).performClick();
        TestSupport.runStartedServices();
        // No directory was opened, so the file goes to the root of the first account's volume v.
        assertEquals("second", TestSupport.read(new File(mCluster, "v/two.txt")));

        // A rejected name keeps the picker open with the message; a send without a stream is refused.
        send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///tmp/.."));
        picker = Robolectric.buildActivity(DirectoryPickerActivity.class, send).setup().get();
        TestSupport.expectNames(picker, "[Docs]");
        picker.findViewById(R.id.button_add).performClick();
        TestSupport.idle();
        assertEquals("Invalid file name", message());
        // After a rejected name the picker is not finishing, so it stays open.
        assertFalse(picker.isFinishing());
        picker = Robolectric.buildActivity(DirectoryPickerActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
        TestSupport.idle();
        // With neither a stream nor data, the picker shows the not_a_file alert as soon as it is
        // set up.
        assertEquals(picker.getString(R.string.not_a_file), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Confirming that alert is what finishes the picker.
        assertTrue(picker.isFinishing());
    }
}
