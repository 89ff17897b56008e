/*
 * Checks what three screens show on a fresh install with no accounts: the main list with its
 * action-bar menus, the directory picker answering a share, and the log-in form. Each test builds
 * its activity through setup, then drains the main looper so that posted work has run before
 * views, menus or dialogs are read.
 */
package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.zennetix.sx.auth.SxAuthActivity;
import com.zennetix.sx.ui.activity.DirectoryPickerActivity;
import com.zennetix.sx.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void mainShowsMenusAndAnEmptyList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idling the main looper runs the work the activity posted, so the options menu and the
        // list are complete before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.accounts_menu));
        Menu overflow = menu.findItem(R.id.overflow_menu).getSubMenu();
        // The overflow submenu must hold exactly these three items, so adding or removing one
        // breaks this count.
        assertEquals(3, overflow.size());
        assertNotNull(overflow.findItem(R.id.add_file));
        assertNotNull(overflow.findItem(R.id.add_account));
        assertNotNull(overflow.findItem(R.id.delete_account));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // With no accounts the list has zero entries yet stays shown.
        assertEquals(0, list.getCount());
        assertTrue(list.isShown());
    }

    @Test
    public void pickerWithoutAccountsSaysSoAndFinishes() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///tmp/x.txt"));
        ActivityController<DirectoryPickerActivity> controller =
                Robolectric.buildActivity(DirectoryPickerActivity.class, send).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With no accounts the picker answers the share with an alert carrying the no_accounts
        // text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.no_accounts),
                shadowOf(dialog).getMessage().toString());
        // Pressing the positive button and then idling must leave the picker finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void authOpensItsForm() {
        SxAuthActivity activity = Robolectric.setupActivity(SxAuthActivity.class);
        assertTrue(activity.findViewById(R.id.uri).isShown());
        assertTrue(activity.findViewById(R.id.token).isShown());
        assertTrue(activity.findViewById(R.id.login).isShown());
    }
}
