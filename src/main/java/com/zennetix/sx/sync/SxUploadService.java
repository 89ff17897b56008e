/*
 * Uploads files to the account's storage from a foreground IntentService that shows a single
 * notification. Callers use requestUpload, which validates names and normalizes the share intent
 * on the calling thread, or requestSync, which asks for a modified cached file to be pushed back.
 * onHandleIntent starts the foreground notification, then routes by the id extra: an id means
 * syncToRemote, and otherwise each stream is uploaded in turn through SxSyncManager. The
 * notification ends in a done or error state.
 */
package com.zennetix.sx.sync;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zennetix.sx.R;
import com.zennetix.sx.ui.activity.MainActivity;

import java.util.ArrayList;

public class SxUploadService extends IntentService {
    private static final String TAG = SxUploadService.class.getSimpleName();

    private static final String PARAM_ACCOUNT = "account";
    private static final String PARAM_DIRECTORY = "directory";
    private static final String PARAM_FILENAMES = "filenames";
    private static final String PARAM_ID = "id";

    /**
     * One notification id is shared by the foreground notification and every status update, so
     * each update replaces the one before it.
     */
    private static final int UPLOAD_ID = 1;

    private NotificationManager mNotifyMgr;

    public SxUploadService() {
        super(SxUploadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * On success, stopForeground(true) removes the notification; on failure, it is posted again as
     * a dismissable error carrying the exception message.
     */
    private void syncToRemote(NotificationCompat.Builder builder, Account account, String id) {
        builder.setContentText(getString(R.string.synchronizing_modified_file));
        mNotifyMgr.notify(UPLOAD_ID, builder.build());
        try {
            SxSyncManager.syncToRemote(this, account, id);
            stopForeground(true);
        } catch (Exception e) {
            stopForeground(true);
            builder.setContentTitle(getString(R.string.upload_error))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(e.getMessage()))
                    .setProgress(0, 0, false)
                    .setAutoCancel(true)
                    .setOngoing(false);
            mNotifyMgr.notify(UPLOAD_ID, builder.build());
        }
    }

    /**
     * filenames and the EXTRA_STREAM uris are parallel lists built by requestUpload. Files are
     * uploaded in order, and the first exception stops the loop, so later files are not uploaded
     * and the error message is shown.
     */
    private void uploadFile(NotificationCompat.Builder builder, Account account, Intent intent) {
        try {
            SxDirectory directory = intent.getParcelableExtra(PARAM_DIRECTORY);
            String filenames[] = intent.getStringArrayExtra(PARAM_FILENAMES);
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            int count = uris.size();
            for (int i = 0; i < count; ++i) {
                builder.setContentText(getString(R.string.upload_status, filenames[i]));
                mNotifyMgr.notify(UPLOAD_ID, builder.build());
                SxSyncManager.uploadFile(this, account, directory, filenames[i], getContentResolver().openInputStream(uris.get(i)));
            }
            builder.setContentTitle(getString(R.string.upload_done))
                   .setContentText(null);
        } catch (Exception e) {
            builder.setContentTitle(getString(R.string.upload_error))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(e.getMessage()));
        } finally {
            // stopForeground(true) drops the ongoing notification, then the same id is posted
            // again as a plain auto-cancel status, so the result stays visible after the service
            // stops.
            stopForeground(true);
            builder.setProgress(0, 0, false)
                   .setAutoCancel(true)
                   .setOngoing(false);
            mNotifyMgr.notify(UPLOAD_ID, builder.build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The notification starts as ongoing with an indeterminate bar, and tapping it opens
        // MainActivity.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0))
                .setContentTitle(getString(R.string.uploading))
                .setProgress(0, 0, true)
                .setOngoing(true);
        Account account = intent.getParcelableExtra(PARAM_ACCOUNT);
        String id = intent.getStringExtra(PARAM_ID);
        startForeground(UPLOAD_ID, builder.build());
        // requestSync sets the id, which selects the modified-file path here.
        if (id != null) {
            syncToRemote(builder, account, id);
        } else {
            uploadFile(builder, account, intent);
        }
    }

    /**
     * Derives the name to store for uri and returns it, possibly null. For content URIs the
     * provider's DISPLAY_NAME replaces the last path segment when that column exists; any other
     * scheme keeps the segment.
     */
    public static String validateFilename(Context context, Account account, SxDirectory dir, Uri uri)
            throws SxSyncManager.SxSyncException {
        ContentResolver cr = context.getContentResolver();
        String scheme = uri.getScheme();
        String filename = uri.getLastPathSegment();
        if ("content".equals(scheme)) {
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int idx_filename = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    //the column may be missing
                    if (idx_filename != -1) {
                        filename = cursor.getString(idx_filename);
                    }
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Content provider denied the content?");
                // A provider that refuses the query becomes a user-facing SxSyncException.
                throw new SxSyncManager.SxSyncException(context.getString(R.string.content_provider_denied));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (filename != null) {
            // Only the part after the last slash is kept: a/b/photo.jpg gives photo.jpg, and for a
            // name with no slash lastIndexOf returns -1, so substring(0) keeps the whole name.
            filename = filename.substring(filename.lastIndexOf('/') + 1);
            if (filename.isEmpty() || ".".equals(filename) || "..".equals(filename)) {
                throw new SxSyncManager.SxSyncException("Invalid file name");
            }
        }
        return filename;
    }

    /**
     * Rejects share intents that carry nothing to upload: SEND_MULTIPLE without EXTRA_STREAM, or
     * SEND with neither EXTRA_STREAM nor data. Every other action, including ones that are not
     * shares, returns true.
     */
    public static boolean isGoodIntent(Intent intent) {
        final String action = intent.getAction();
        //multiple stream or stream at all
        if ((Intent.ACTION_SEND_MULTIPLE.equals(action) && !intent.hasExtra(Intent.EXTRA_STREAM))
                || //single stream
                (Intent.ACTION_SEND.equals(action) && !intent.hasExtra(Intent.EXTRA_STREAM) && intent.getData() == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Queues a re-upload of cached file row id; the id extra routes onHandleIntent to
     * syncToRemote.
     */
    public static void requestSync(Context context, Account account, SxDirectory directory, String id) {
        Intent intent = new Intent(context, SxUploadService.class);
        intent.putExtra(PARAM_ACCOUNT, account);
        intent.putExtra(PARAM_DIRECTORY, directory);
        intent.putExtra(PARAM_ID, id);
        context.startService(intent);
    }

    /**
     * Validates every name before starting the service, so one bad name throws here and nothing is
     * queued. The caller's intent is reused: extras are added to it and its target is set to this
     * service.
     */
    public static void requestUpload(Context context, Account account, SxDirectory directory, Intent intent)
            throws SxSyncManager.SxSyncException {
        final String action = intent.getAction();
        String filenames[];
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            int count = uris.size();
            filenames = new String[count];
            for (int i = 0; i < count; i++) {
                filenames[i] = validateFilename(context, account, directory, uris.get(i));
            }
        } else {
            Uri uri;
            // A single SEND prefers its EXTRA_STREAM; otherwise the intent's data URI is used.
            if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } else {
                uri = intent.getData();
            }
            filenames = new String[] { validateFilename(context, account, directory, uri) };
            ArrayList<Uri> uris = new ArrayList<Uri>(1);
            uris.add(uri);
            // Wrapping the single URI in a list under EXTRA_STREAM lets the service's uploadFile
            // read both cases as a list.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        intent.putExtra(PARAM_ACCOUNT, account);
        intent.putExtra(PARAM_DIRECTORY, directory);
        intent.putExtra(PARAM_FILENAMES, filenames);
        intent.setClass(context, SxUploadService.class);
        context.startService(intent);
        // The toast confirms only that the upload was queued, not that it finished.
        Toast.makeText(context, R.string.upload_enqueued, Toast.LENGTH_SHORT).show();
    }
}
