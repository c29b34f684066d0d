/*
 * Downloads one URL per queued intent on the IntentService worker thread into a file or directory.
 * It reports each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED), each carrying the triggering intent's extras plus the source URI. onHandleIntent
 * reads the extras and calls downloadFile, which resolves the target, holds a Wi-Fi lock and hands
 * the transfer to HttpDownloader with a ProgressReporter. Cancel intents are handled in
 * onStartCommand on the main thread, which sets the volatile cancelled flags that the worker and
 * the reporter read. The fromUri and timestamp fields let a cancel request match the download in
 * progress.
 */
package com.dralalix.lagudjremixpalingviral;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;


public class FileDownloader extends IntentService {

    /* * * * Intent Actions * * * */
    private static final String ACTION_CANCEL = "com.dralalix.lagudjremixpalingviral.FileDownloader.action.CANCEL";

    /* * * * Intent Broadcast Actions * * * */
    public static final String BROADCAST_DOWNLOADING = "com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.dralalix.lagudjremixpalingviral.FileDownloader.broadcast.CANCELLED";

    /* * * * Intent Extra Parameters * * * */
    private static final String EXTRA_FROM_URI = "com.dralalix.lagudjremixpalingviral.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dralalix.lagudjremixpalingviral.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dralalix.lagudjremixpalingviral.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dralalix.lagudjremixpalingviral.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.dralalix.lagudjremixpalingviral.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.dralalix.lagudjremixpalingviral.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.dralalix.lagudjremixpalingviral.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dralalix.lagudjremixpalingviral.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.dralalix.lagudjremixpalingviral.extra.ERROR_MESSAGE";

    /**
     * Sends the local status broadcasts
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by onHandleIntent for the current download and read by onStartCommand on another thread
     * to decide whether a cancel request applies, hence volatile.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Set by a matching cancel request or by onDestroy; onHandleIntent checks it after
     * downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;

    /**
     * Reporter of the download in progress, kept so the cancel paths can flag it and make its next
     * onProgress call return true.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process, so receivers must register with the
        // same LocalBroadcastManager instance.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live reporter so a transfer still running on the worker
        // thread is told to stop at its next progress callback.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String theFromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // A cancel request older than the current download is ignored
                long newTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean newerOrPreExtra = true;
                // A zero on either side means no timestamp, so the check is skipped and the cancel
                // applies; e.g. with a current value of 2000, a cancel stamped 1500 is ignored,
                // while one stamped 2500 or 0 proceeds.
                if (newTimestamp != 0 && timestamp != 0)
                    if (newTimestamp < timestamp)
                        newerOrPreExtra = false;

                // A cancel with no FROM_URI stops whatever is running, and an empty one never
                // matches; otherwise it must name the current URI and pass the timestamp check.
                if (theFromUri == null || (theFromUri.length() > 0 && theFromUri.equals(fromUri) && newerOrPreExtra)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    // Reports the running download's URI, from the field, together with the cancel
                    // intent's extras.
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The base class still queues every intent for onHandleIntent, cancel intents included,
        // which onHandleIntent skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand, so the worker ignores them here.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields before the transfer starts so a cancel arriving meanwhile can be
        // compared against them.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing target is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Invalid parameters? Exit immediately
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns the target on success or when an existing file is kept, and null after an
        // IOException, for which downloadFile has already sent ERROR; any other exception escapes
        // this method.
        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result so that a download stopped by cancellation reports CANCELLED
        // even if a file object came back.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (toFile != null) {
            String absolutePath = toFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    private File downloadFile(String theFromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent broadcastExtrasIntent) {
        File toFile = null;
        if (theFromUri == null || toPath == null)
            return toFile;

        toFile = new File(toPath);

        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(theFromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // Keep an existing file unless overwriting was requested
        if (overwrite == false && toFile.exists())
            return toFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps the Wi-Fi radio active while the transfer runs and is released in the
        // finally block.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it regardless of
                // what happened before.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    uoe.printStackTrace();
                }
            }
            String absolutePath = toFile.getAbsolutePath();

            // Tell listeners that the download is starting
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (broadcastExtrasIntent != null)
                intent.putExtras(broadcastExtrasIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, theFromUri);
            intent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(intent);

            // A fresh reporter per download, built from a copy of the request intent so its extras
            // go into every PROGRESS broadcast.
            progressReporter = new ProgressReporter(theFromUri, new Intent(broadcastExtrasIntent));
            HttpDownloader.download(theFromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(theFromUri, e.getMessage(), broadcastExtrasIntent);
        } finally {
            // isHeld guards against releasing a lock whose acquire failed or was never reached.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /**
     * The given intent's extras come first, then FROM_URI overrides any copy among them; sendError
     * follows the same order.
     */
    private void sendCancelled(String fromUri, Intent broadcastExtrasIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastExtrasIntent != null)
            intent.putExtras(broadcastExtrasIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent broadcastExtrasIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastExtrasIntent != null)
            intent.putExtras(broadcastExtrasIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null when the exception carried none.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts download progress and tells the downloader when to stop
    final class ProgressReporter implements HttpDownloader.ProgressListener {

        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, so earlier PROGRESS broadcasts report a total of
         * 0.
         */
        private long totalBytes;
        private Intent intent;

        /**
         * Set from the main-thread cancel paths and read on the worker thread, hence volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent broadcastExtrasIntent) {
            this.fromUri = fromUri;
            this.intent = broadcastExtrasIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no broadcast is sent, but the flag is still returned on every call.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // E.g. a 100 MB total gives 5242880 bytes; a 10 MB total gives 524288, which loses to
            // 2097152; an unknown total of 0 gives 2 MB. The int cast drops the fraction.
            return Math.max((int) (0.05d * totalBytes), (1024 * 1024) * 2);
        }
    }
}
