/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that carry the
 * request's own extras. onHandleIntent reads the request, downloadFile resolves the target file
 * and holds a Wi-Fi lock while FileFetcher copies the data, and the inner reporter turns fetch
 * callbacks into progress broadcasts. Cancel requests are acted on in onStartCommand on the main
 * thread by setting shared volatile flags that the running download reads. onCreate must set up
 * the broadcast manager before anything is sent.
 */
package com.lorradex.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    ProgressReporter progressReporter;
    /**
     * Written on the main thread by cancel handling and onDestroy and read on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Source URI and request timestamp of the current download; onStartCommand matches incoming
     * cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a successful fetch, or when it already exists and overwrite is
     * false. Returns null when an argument is missing or an IOException occurs; in the IOException
     * case an ERROR broadcast has already gone out.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        WifiManager.WifiLock wifiLock = null;

        File toFile = new File(toPath);
        // When the target is a directory the file name is guessed from the source URI and the file
        // is placed inside it.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // An existing file that is kept sends no DOWNLOADING broadcast, yet onHandleIntent still
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;

        // Hold a Wi-Fi lock while the download runs
        WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be taken is only logged; the download still goes ahead
                    // without it.
                    e.printStackTrace();
                }
            }
            sendDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);
            // Kept in a field so cancel handling and onDestroy can flag the reporter of the
            // running fetch; it gets its own copy of the request intent.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // isHeld keeps the code from releasing a lock whose acquire failed.
            if ((wifiLock != null) && (wifiLock.isHeld()))
                wifiLock.release();
        }

        return toFile;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorradex.acc.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first and the status keys are set afterwards, so FROM_URI and
        // the other status values replace any same-named request extras. The other senders follow
        // the same order.
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.lorradex.acc.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorradex.acc.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.lorradex.acc.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorradex.acc.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorradex.acc.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.lorradex.acc.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorradex.acc.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorradex.acc.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("com.lorradex.acc.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lorradex.acc.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a fetch that is still running see the cancel at its next
        // progress callback.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand.
        if ("com.lorradex.acc.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored before the download starts so a cancel arriving mid-download can be matched. A
        // missing timestamp reads as 0, which turns off the age check.
        fromUri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.lorradex.acc.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lorradex.acc.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lorradex.acc.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lorradex.acc.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.lorradex.acc.extra.OVERWRITE", true);

        if ((fromUri == null) || (toPath == null)) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over success, so a file that finished after the flag was set is
        // reported as CANCELLED. A null result with no cancel sends nothing here, because
        // downloadFile has already reported the error.
        if (cancelled)
            sendCancelled(fromUri, intent);
        else if (downloadedFile != null)
            sendDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.lorradex.acc.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.lorradex.acc.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.lorradex.acc.extra.TIMESTAMP", 0);
                    // Ignore cancel requests that are older than the current download
                    boolean timestampsOk = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
                    // A cancel with no URI stops whatever is running; otherwise the URI must be
                    // non-empty and equal to the current one. Example: if the current timestamp is
                    // 1000, a cancel stamped 900 is ignored, one stamped 1000 or 1200 cancels, and
                    // 0 on either side always passes the check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsOk)) {
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;
                        sendCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel requests still go through the base class, so they are queued and later reach
        // onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileFetcher callbacks to PROGRESS broadcasts, and passes the cancel flag back to the
     * fetch as the return value of onProgress.
     */
    private final class ProgressReporter implements FileFetcher.TransferCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        final public int getChunkSize() {
            // When totalBytes is still 0, or below 40 MiB, the 2 MiB floor applies; a 100 MiB
            // total gives 5 MiB chunks.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% or 2MB block size, whichever is more
        }

        @Override
        final public boolean onProgress(long bytesCopied) {
            // Once cancelled, no further PROGRESS broadcasts are sent, but the flag is still
            // returned to the fetcher.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lorradex.acc.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent);
                broadcastIntent.putExtra("com.lorradex.acc.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lorradex.acc.extra.PROGRESS_BYTES", bytesCopied);
                // TOTAL_BYTES stays 0 until setTotalBytes has been called.
                broadcastIntent.putExtra("com.lorradex.acc.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
