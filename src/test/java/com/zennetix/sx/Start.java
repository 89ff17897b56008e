/*
 * Prints the main screen instead of asserting on it, so a person can read what a start on the demo
 * cluster looks like. After setup the main looper is drained and every service the activity
 * started is run, so the list holds the finished results before the title, menus and rows are
 * printed. Nothing is checked, so the test fails only if a view, the menu or the cluster setup
 * throws.
 */
package com.zennetix.sx;

import android.accounts.AccountManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetix.sx.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (README): with an account on the demo cluster (stubs/clusters,
 * or the folder that -Dsx.clusters names), MainActivity is created, started and resumed, the
 * services it starts run, and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // An explicit -Dsx.clusters wins, and the default is made absolute so later lookups don't
        // depend on the working directory.
        if (System.getProperty("sx.clusters") == null)
            System.setProperty("sx.clusters", new File("stubs/clusters").getAbsolutePath());
        File token = new File(System.getProperty("sx.clusters"), "demo/token");
        // Without a token file no account is added and an empty screen is printed; trimming keeps
        // a trailing newline in the file out of the token.
        if (token.isFile())
            TestSupport.addAccount("demo", TestSupport.read(token).trim(), "files");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        // Services run after idling because the activity may start them while it is being set up,
        // and each run idles again so its results reach the list.
        TestSupport.runStartedServices();

        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("accounts: " + AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(activity.getString(R.string.account_type)).length);
        View custom = activity.getSupportActionBar().getCustomView();
        System.out.println("title: " + ((TextView) custom.findViewById(R.id.title)).getText());
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        // Top-level items print in brackets, then the overflow submenu's items in parentheses, all
        // on one line.
        for (int i = 0; i < menu.size(); i++)
            items.append(" [").append(menu.getItem(i).getTitle()).append(']');
        Menu overflow = menu.findItem(R.id.overflow_menu).getSubMenu();
        for (int i = 0; i < overflow.size(); i++)
            items.append(" (").append(overflow.getItem(i).getTitle()).append(')');
        System.out.println("action bar:" + items);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        System.out.println("list (" + list.getCount() + " entries):");
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, and a visible star
            // view appends an asterisk to the line.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + "  |  " + ((TextView) row.findViewById(android.R.id.text2)).getText()
                    + (row.findViewById(R.id.star).getVisibility() == View.VISIBLE ? "  *" : ""));
        }
    }
}
