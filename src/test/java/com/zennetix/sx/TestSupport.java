/*
 * Shared helpers for the tests: they lay out cluster folders on disk, register accounts on them,
 * run the services the app starts, and read and click the file list. The sx.clusters system
 * property is the shared state: newCluster points it at a fresh folder, and addCluster and the
 * tests then build under it, so a cluster must exist before accounts or files refer to it.
 * Robolectric only records started services, so runStartedServices hands each queued intent to its
 * service on the test thread. The list helpers call it until the list shows what a test expects.
 */
package com.zennetix.sx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.zennetix.sx.jni.SXClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Cluster folders for the sx stand-in, accounts on them, and the services the app starts. */
public class TestSupport {
    /**
     * The counter is added to the folder name so two calls in the same nanosecond still get
     * distinct folders.
     */
    private static int sClusters;

    /** A new clusters folder (the sx.clusters setting) holding cluster host with these volumes. */
    public static File newCluster(String host, String token, String... volumes) throws IOException {
        // Folders go under target/test-clusters and are not removed here, so each call starts from
        // an empty tree.
        File root = new File("target/test-clusters/" + System.nanoTime() + "-" + sClusters++);
        // Every later helper resolves paths through this property, so the newest cluster folder
        // applies for the rest of the JVM.
        System.setProperty("sx.clusters", root.getAbsolutePath());
        return addCluster(host, token, volumes);
    }

    /** One more cluster in the current clusters folder. */
    public static File addCluster(String host, String token, String... volumes) throws IOException {
        File cluster = new File(System.getProperty("sx.clusters"), host);
        // A cluster is a folder holding its token in a file named token, and each volume is an
        // empty subfolder.
        write(new File(cluster, "token"), token);
        for (String volume : volumes)
            new File(cluster, volume).mkdirs();
        return cluster;
    }

    public static File write(File file, String content) throws IOException {
        // Parent folders are created first so nested paths such as d/e/in.txt can be written in
        // one call, and any existing content is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The account sx://host/volume, as a log-in on the cluster leaves it. */
    public static Account addAccount(String host, String token, String volume) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // initCluster must succeed before the account is registered, and on failure the client's
        // error message is thrown.
        SXClient client = new SXClient(app.getFilesDir().getAbsolutePath());
        if (!client.initCluster("sx://" + host, token, "", 0, true))
            throw new IllegalStateException(client.getErrMsg());
        client.delete();
        Account account = new Account("sx://" + host + "/" + volume, app.getString(R.string.account_type));
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        return account;
    }

    /** Hands each intent that the app started to its service, as Android would, until none is left. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // The loop runs until the queue is empty, so services started by another service are run
        // too, in the order they were started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                runService(intent);
            } catch (Exception e) {
                // Checked exceptions are wrapped so this can be called from the BooleanSupplier in
                // expectNames.
                throw new RuntimeException(e);
            }
        }
    }

    private static void runService(Intent intent) throws Exception {
        // The class comes from the intent's component, so an intent without an explicit component
        // throws a NullPointerException here.
        Class<? extends Service> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(cls, intent).create().get();
        if (service instanceof IntentService) {
            // onHandleIntent is protected, so reflection calls it directly on the test thread,
            // with no worker thread, and the work is done when the call returns.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            // Any other service gets a single onStartCommand with no flags and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
        // Idling afterwards runs whatever the service posted to the main thread.
        idle();
    }

    /** The file list's rows: "name | size - date". */
    public static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh for position i, so rows that would be off screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static String names(Activity activity) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(activity))
            names.add(row.substring(0, row.indexOf(" | ")));
        return names.toString();
    }

    /** Runs the started services until the list shows these names. */
    public static void expectNames(final Activity activity, final String names) throws Exception {
        // Each poll also runs pending services, since a sync may start more of them; if waitFor
        // times out after 10 s, the assert reports the names actually shown.
        waitFor(() -> {
            runStartedServices();
            return names.equals(names(activity));
        });
        assertEquals(names, names(activity));
    }

    public static void tap(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The click gets a freshly built row view and id 0, and idling then runs what the click
        // posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Clicks the item with this title in the popup menu that is shown last. */
    public static void clickPopupItem(String title) {
        // The last window view is taken as the newest popup, and its first ListView in depth-first
        // order holds the menu items.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by String.valueOf of the adapter item, and only the first match is
            // clicked.
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    static <T extends View> T find(View view, Class<T> cls) {
        // The search is depth-first and pre-order, so the view itself is checked before its
        // children, and null is returned when nothing matches.
        if (cls.isInstance(view))
            return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (false after 10 s), for work on other threads. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // done is checked before the deadline, so a condition that already holds returns true
        // without idling; otherwise each pass idles and then sleeps 10 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            idle();
            Thread.sleep(10);
        }
        return true;
    }
}
