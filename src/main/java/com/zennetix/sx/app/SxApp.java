/*
 * Stores the application object and its cache directory in static fields when the process starts,
 * so static helpers such as the connectivity check can reach a Context without one being passed
 * in.
 */
package com.zennetix.sx.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class SxApp extends Application {
    /** Holds the uploads' temp files and the cached copies of remote files. */
    public static File sCacheDir;

    private static SxApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sCacheDir = getCacheDir();
    }

    /**
     * Works only after onCreate has set sInstance; false when there is no active network at all,
     * or when it is not connected.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)
                sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
