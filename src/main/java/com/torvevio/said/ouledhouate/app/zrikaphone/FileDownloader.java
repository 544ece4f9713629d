/*
 * An IntentService that downloads one URL per queued intent into a file on its worker thread and
 * reports each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR).
 * Each broadcast copies the request intent's extras and adds the source URI. onHandleIntent reads
 * the request extras and calls downloadFile, which picks the destination, holds a Wi-Fi lock and
 * hands the transfer to FileDownloadHelper with a ProgressReporter callback. Cancel intents are
 * handled in onStartCommand on the main thread. It matches them against the url and timestamp
 * fields of the running job and sets the volatile cancelled flags that the worker thread reads.
 */
package com.torvevio.said.ouledhouate.app.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    ProgressReporter progressListener;
    /**
     * Timestamp extra of the job in progress, or 0 when the request carried none; compared against
     * a cancel request's timestamp.
     */
    private volatile long timestamp;

    private volatile String url;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when the URL or path is null, or after an IOException, in which case an ERROR
     * broadcast has been sent. A directory path gets a file name guessed from the URL:
     * "/sdcard/Download" with ".../song.mp3" gives "/sdcard/Download/song.mp3".
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if ((url == null) || (toPath == null))
            return null;

        File destinationFile = new File(toPath);
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            // Only IOException is caught below, so this exception propagates out of
            // onHandleIntent.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destinationFile = new File(destinationFile, filename);
        }

        if (overwrite || !destinationFile.exists()) {
            // The lock is not reference counted, so one release frees it no matter how often it
            // was acquired. If acquiring throws UnsupportedOperationException, the error is only
            // logged and the download still runs.
            WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (lock != null) {
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String path = destinationFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                // Sent before the transfer starts, with the resolved absolute destination path.
                broadcastIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Kept in a field so onStartCommand and onDestroy can flag the running transfer as
                // cancelled.
                progressListener = new ProgressReporter(url, new Intent(intent));
                FileDownloadHelper.download(url, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return destinationFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                sendErrorBroadcast(url, ex.getMessage(), intent);
                return null;
            } finally {
                // The lock is released on every exit path, including the error return and any
                // exception thrown by the helper.
                if ((lock != null) && lock.isHeld()) {
                    lock.release();
                }
            }
        }
        // Reached when overwrite is false and the file already exists; the existing file is
        // returned without downloading, so the caller reports it as downloaded.
        return destinationFile;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // A cancel-all request may carry no extras at all.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running sees these flags at its next onProgress call, which then
        // returns true.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no job of its own.
        if ("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields rather than locals so that onStartCommand, on another thread, can match
        // a cancel request to this job.
        this.url = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so without the extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.OVERWRITE", true);
        if ((this.url == null) || (toPath == null)) {
            sendErrorBroadcast(this.url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked first, so a cancel that arrives after the transfer finished
        // still yields CANCELLED instead of DOWNLOADED. A null file with no cancel means the ERROR
        // broadcast was already sent.
        if (this.cancelled) {
            sendCancelledBroadcast(this.url, intent);
        } else if (file != null) {
            String path = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", this.url);
            broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TO_PATH", path);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.action.CANCEL")) {
                    String url = intent.getStringExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TIMESTAMP", 0);
                    // A cancel applies when it has no timestamp, when the running job has none, or
                    // when it is not older than the job. For a job at 1000, a cancel stamped 900
                    // is ignored, while 1000 or 1200 cancels it.
                    boolean mustCancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A cancel without a URL stops whatever is running, whatever its timestamp.
                    // Otherwise the URL must be non-empty and equal to the current job's URL.
                    if (url == null || (url.length() > 0 && url.equals(this.url) && mustCancel)) {
                        this.cancelled = true;
                        if (this.progressListener != null) {
                            this.progressListener.cancelled = true;
                        }
                        // The CANCELLED broadcast names the running job's URL, not the URL in the
                        // cancel request.
                        sendCancelledBroadcast(this.url, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is also passed on, so the service stops once the queue is done;
        // onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The callback FileDownloadHelper drives during a transfer; it learns the total size through
     * setTotalBytes and reports each progress step.
     */
    private final class ProgressReporter implements FileDownloadHelper.Callback {
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size with a floor of 2 MiB. A 100 MB file gets 5 MB; a 10
            // MB file would get 0.5 MB, so it gets 2 MiB. Before setTotalBytes is called,
            // totalBytes is 0, which also gives 2 MiB.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.torvevio.said.ouledhouate.app.zrikaphone.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                if (this.intent != null) {
                    broadcastIntent.putExtras(this.intent.getExtras());
                }
                broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.FROM_URI", this.fromUri);
                broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.torvevio.said.ouledhouate.app.zrikaphone.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The return value tells the helper whether to stop; once cancelled, no further
            // PROGRESS broadcasts are sent.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }
    }
}
