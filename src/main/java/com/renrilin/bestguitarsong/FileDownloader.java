/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * step as a local broadcast. onHandleIntent reads the request extras, and downloadFile resolves
 * the target file, holds a Wi-Fi lock and hands the transfer to Downloads.download with a
 * DownloadProgressListener. The broadcast helpers then send DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED. Cancel requests are judged on the main thread in onStartCommand against the
 * running task's volatile sourceUri and timestamp, and set the cancelled flags that the listener
 * and onHandleIntent read.
 */
package com.renrilin.bestguitarsong;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {

    //region: Constants
    public static final String ACTION_CANCEL = "com.renrilin.bestguitarsong.FileDownloader.action.CANCEL";

    /**
     * Actions of the outgoing local broadcasts; each one carries every extra of the intent it
     * answers, plus EXTRA_FROM_URI.
     */
    public static final String BROADCAST_CANCELLED             = "com.renrilin.bestguitarsong.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED            = "com.renrilin.bestguitarsong.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING           = "com.renrilin.bestguitarsong.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS              = "com.renrilin.bestguitarsong.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR                 = "com.renrilin.bestguitarsong.FileDownloader.broadcast.ERROR";

    /**
     * Keys shared by request intents and outgoing broadcasts; a broadcast re-puts FROM_URI,
     * TO_PATH, PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE over any copied request value.
     */
    public static final String EXTRA_ACCEPT_HEADER             = "com.renrilin.bestguitarsong.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES   = "com.renrilin.bestguitarsong.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE             = "com.renrilin.bestguitarsong.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI                  = "com.renrilin.bestguitarsong.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE                 = "com.renrilin.bestguitarsong.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES            = "com.renrilin.bestguitarsong.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP                 = "com.renrilin.bestguitarsong.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH                   = "com.renrilin.bestguitarsong.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES               = "com.renrilin.bestguitarsong.extra.TOTAL_BYTES";
    //endregion

    //region: Member Variables
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy, on the main thread, can raise the running
     * download's cancel flag.
     */
    DownloadProgressListener listener;
    /**
     * Written by the worker in onHandleIntent and read by onStartCommand on the main thread, hence
     * volatile; a cancel naming another URI is ignored.
     */
    private volatile String sourceUri;
    /**
     * Zero means the request gave no timestamp, which turns off the stale-cancel check in
     * onStartCommand.
     */
    private volatile long timestamp;

    /**
     * Set in onCreate, which runs before onStartCommand and onHandleIntent, so every broadcast
     * helper can rely on it.
     */
    LocalBroadcastManager broadcastManager;
    //endregion

    //region: Inner Classes
    private final class DownloadProgressListener implements Downloads.ProgressListener {

        /**
         * Package-private so the outer service can set it directly; onProgress reports it back to
         * its caller.
         */
        boolean cancelled;
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, so earlier buffer sizes and progress broadcasts
         * use 0.
         */
        private long totalBytes;
        /**
         * A copy of the request intent whose extras are repeated in every PROGRESS broadcast.
         */
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: a 100 MiB file gives 5 MiB, a 10
            // MiB file gives 0.5 MiB and so 2 MiB. The double-to-int cast clamps very large totals
            // to Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, and the true return tells the caller about
            // the cancel.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
    //endregion

    public FileDownloader() {
        // The name is given to the IntentService worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null on null arguments or an IOException. The IOException case
     * has already broadcast ERROR when it returns null.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        // Validate parameters
        if (fromUri == null) {
            return null;
        }
        if (toPath == null) {
            return null;
        }

        // Declare result variable
        File localFile;

        // Is toPath a file or a folder?
        localFile = new File(toPath);
        // For a folder, the file name is guessed from the URI and appended, so the broadcasts
        // carry the full file path.
        if (localFile.isDirectory()) {

            // toPath is a folder.
            // Try to guess the filename from the URI
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);

            // Do we have a filename?
            if (guessedFilename == null) {
                // A failed guess is thrown rather than broadcast, so no ERROR broadcast is sent
                // for it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            localFile = new File(localFile, guessedFilename);
        }

        // If file exists and we're not overwriting, move on
        if (!overwrite && localFile.exists()) {
            // No download and no DOWNLOADING broadcast here; onHandleIntent still reports this
            // existing file as DOWNLOADED unless cancelled.
            return localFile;
        }

        // Hold a wifi lock while we download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // Not reference-counted, so the single release in finally frees the lock however many
            // acquires it saw.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // Without the lock the download still goes ahead; finally then finds nothing held
                // and skips the release.
                e.printStackTrace();
            }
        }

        // Download the file
        try {

            // Download file
            toPath = localFile.getAbsolutePath();
            // toPath was just replaced by the resolved absolute path, so a request naming a folder
            // gets the full file path in DOWNLOADING.
            broadcastDownloading(fromUri, toPath, intent);
            // The listener is stored before the download starts, so a cancel arriving mid-transfer
            // reaches it through the field.
            listener = new DownloadProgressListener(fromUri, new Intent(intent));
            Downloads.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, listener);

        } catch (IOException e) {

            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;

        } finally {

            // Runs on success, on IOException and on any runtime exception, so the lock never
            // outlives the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

        }

        // Return result
        return localFile;
    }

    /**
     * Like every broadcast helper, it copies the request extras first and then puts its own keys,
     * so those keys win over request values with the same key.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcast.putExtras(extras);
            }
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String error, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcast.putExtras(extras);
            }
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, error);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A request with EXTRA_TO_PATH "/music", say, comes back with EXTRA_TO_PATH overwritten by the
     * resolved file path.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcast.putExtras(extras);
            }
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcast.putExtras(extras);
            }
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends byte counts, not percentages; receivers divide progressBytes by totalBytes, which may
     * be 0 before the size is known.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                broadcast.putExtras(extras);
            }
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes an in-flight download see the cancel on its next progress call
        // and makes onHandleIntent broadcast CANCELLED.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel request was acted on, or passed over, in onStartCommand; here it does nothing.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Retrieve parameters
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as "no timestamp".
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Validate required parameters
        if ((sourceUri == null) || (toPath == null)) {
            // The ERROR broadcast still copies the request extras, so a receiver can tell which
            // request failed.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Execute task
        File localFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Broadcast result
        if (cancelled) {
            // A cancel accepted in onStartCommand has already broadcast CANCELLED, so receivers
            // may get it twice for one task.
            broadcastCancelled(sourceUri, intent);
        } else {

            // Null here means an IOException that was already broadcast as ERROR, so nothing more
            // is sent.
            if (localFile != null) {
                broadcastDownloaded(sourceUri, localFile.getAbsolutePath(), intent);
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel is judged at once rather than waiting in the queue
        // behind the download it targets.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {

                // We're going to cancel this task. Validate the URI, if any, and the timestamp (if any) of the request
                String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);

                // Example: task timestamp 200, cancel timestamp 100. With a URI equal to sourceUri
                // it stays refused as stale; with no URI at all the next check sets it back to
                // true.
                boolean cancel = true;

                // If both timestamps are set, ignore requests older than this task
                if ((cancelTimestamp != 0) && (timestamp != 0) && (cancelTimestamp < timestamp)) {
                    cancel = false;
                }

                // Without a URI, cancel this task unconditionally. Otherwise it must match this task's URI
                if (fromUri == null) {
                    // A missing URI overrides the timestamp check, so a URI-less cancel always
                    // stops the current task.
                    cancel = true;
                } else if ((fromUri.length() == 0) || !fromUri.equals(sourceUri)) {
                    cancel = false;
                }

                if (cancel) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    // The cancel intent's extras are sent, but with EXTRA_FROM_URI set to the
                    // running task's URI.
                    broadcastCancelled(sourceUri, intent);
                    // Leads to onDestroy, which sets the same cancel flags again.
                    stopSelf();
                }
            }
        }

        // A cancel intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
