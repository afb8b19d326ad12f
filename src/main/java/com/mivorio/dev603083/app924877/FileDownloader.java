/*
 * Downloads one URL per queued intent on the IntentService worker thread, saving it to a file or
 * into a directory, and reports each stage to receivers in the same app through local broadcasts
 * (downloading, progress, downloaded, error, cancelled), each carrying the request's extras. A
 * cancel intent is handled at once in onStartCommand on the main thread. It is matched against the
 * URL and timestamp that onHandleIntent records for the running download, and sets both the
 * service flag and the current listener's flag. The listener hands that flag back to DownloadUtils
 * through onProgress.
 */
package com.mivorio.dev603083.app924877;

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
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * These three fields are written on the worker thread and read on the main thread, or the
     * reverse, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each download, so a cancel reaches only the listener of the download in
     * progress.
     */
    volatile ProgressListener progressListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers the broadcasts only within this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the listener's next onProgress
        // returns true and onHandleIntent reports a cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev603083.app924877.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev603083.app924877.extra.TIMESTAMP", 0L);

                // A stale cancel is ignored: with a cancel timestamp of 100 and a running download
                // stamped 200, match is false. If either timestamp is missing (0), match is true.
                boolean match = !(ts != 0L && timestamp != 0L && ts < timestamp);

                // && binds tighter than ||, so a cancel with no URL stops whatever is running
                // regardless of timestamp. Otherwise the URL must be non-empty, equal the running
                // download's URL and pass the timestamp check.
                if (url == null || (url.length() > 0) && url.equals(fromUri) && match) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents still reach the base class, which queues them; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download progress callback holding a copy of the request intent, so progress broadcasts
     * carry that request's extras. Its cancelled flag is set from the main thread and read on the
     * worker thread.
     */
    private final class ProgressListener implements DownloadUtils.ProgressCallback {
        volatile boolean cancelled;

        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until DownloadUtils calls setTotalBytes.
         */
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * No progress is broadcast once cancelled, and the return value tells the caller a cancel
         * was requested.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never less than 2 MiB nor more than 4 MiB; a 60 MB file
            // gets 3 MB, and an unknown size of 0 gets 2 MiB.
            return Math.min(Math.max((int) (totalBytes * 0.05), 2*1024*1024), 4*1024*1024);
        }
    }

    /**
     * Returns the written file, or the existing one when overwrite is false. Returns null for a
     * null URL or path, or after an IOException that has already been broadcast as an error. When
     * toPath is a directory, a filename guessed from the URL is appended; if none can be guessed,
     * the IllegalArgumentException leaves onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptable, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);

        if (destFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            destFile = new File(destFile, filename);
        }

        // An existing file kept because overwrite is false is returned without any download or
        // DOWNLOADING broadcast; onHandleIntent still reports it as downloaded.
        if (overwrite || !destFile.exists()) {
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio active during the transfer. Being
            // non-reference-counted, one release frees it. A failed acquire is only logged and the
            // download goes ahead.
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wl != null) {
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(fromUri, destFile.getAbsolutePath(), intent);

                // Assigned before the transfer starts, so a cancel arriving mid-download can flag
                // it.
                progressListener = new ProgressListener(fromUri, new Intent(intent));
                DownloadUtils.download(fromUri, destFile, accept, unacceptable, progressListener);
                // The file is returned even after a cancel; onHandleIntent checks the cancelled
                // flag before reporting success.
                return destFile;

            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                // Runs on every exit from the try, whether success, IOException or another
                // exception, so the lock is not left held.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        } else {
            return destFile;
        }

        // Reached only after an IOException.
        return null;
    }

    /**
     * Drops a cancel, which onStartCommand already handled; else records the URL and timestamp
     * first, so a cancel arriving during the download can be matched against them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev603083.app924877.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev603083.app924877.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev603083.app924877.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mivorio.dev603083.app924877.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app924877.extra.OVERWRITE", true);

        // The error broadcast may carry a null FROM_URI when the URL was the missing value.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, accept, unacceptable, overwrite, intent);

        // Checked before the success branch, so a cancelled download is never reported as
        // downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means an error was already broadcast in downloadFile, so nothing more is sent.
        if (downloaded != null) {
            broadcastDownloaded(fromUri, downloaded.getAbsolutePath(), intent);
        }
    }

    /**
     * Each broadcast helper copies the request's extras first and then puts its own values. For
     * example, FROM_URI and TO_PATH override the requested ones, so TO_PATH holds the resolved
     * path such as the directory plus the guessed filename.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * TOTAL_BYTES is 0 if the download has not yet reported a size.
     */
    private void broadcastProgress(String fromURI, long progressBytes, long totalBytes, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromURI);
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        // Broadcasts the Intent to receivers in this app.
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Unlike the others, the cancel broadcast adds only FROM_URI to the copied extras.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev603083.app924877.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev603083.app924877.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(localIntent);
    }
}
