/*
 * Downloads one URL to a file per queued intent and reports each stage through broadcasts that
 * carry the source URI. onHandleIntent reads and checks the extras, then calls downloadFile.
 * downloadFile picks the target file, holds a Wi-Fi lock, and streams the body through
 * HttpDownloader into a fresh DownloadProgressListener, which broadcasts progress and reports the
 * cancel flag back. Afterwards onHandleIntent sends either CANCELLED or DOWNLOADED. A cancel
 * arrives in onStartCommand or onDestroy, which set both the service's and the listener's
 * cancelled flags so the running copy can see them.
 */
package com.E.L.I.lab.dev3939.andapps074;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Intents are handled one at a time on a worker thread, while onStartCommand and onDestroy run on
 * the main thread; sourceUri, listener and the cancelled flags are volatile for that reason.
 */
public class FileDownloader extends IntentService {

    /**
     * URI of the intent being handled; onStartCommand compares a cancel's FROM_URI against it.
     */
    private volatile String sourceUri;
    /**
     * Replaced for each download, so onStartCommand and onDestroy flag the listener of the copy in
     * progress.
     */
    volatile DownloadProgressListener listener;
    /**
     * Read after downloadFile returns to send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when spec or targetPath is null or an IOException occurs;
     * in the IOException case an ERROR broadcast goes out first. If targetPath is a directory, the
     * file name comes from URLUtil.guessFileName on the URL.
     */
    private File downloadFile(String spec, String targetPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
        if (spec == null || targetPath == null) return null;
        File dir = new File(targetPath);
        if (dir.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dir = new File(dir, filename);
        }
        // With overwrite false, an existing file is returned without a network request or a
        // DOWNLOADING broadcast, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwrite && dir.exists()) return dir;
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock can't be acquired, download without it.
                    e.printStackTrace();
                }
            }
            String toPath = dir.getAbsolutePath();
            // DOWNLOADING goes out before connecting, so receivers get it even when the connection
            // then fails.
            broadcastDownloading(spec, toPath);
            // A new listener per download starts with cancelled false, and the volatile field lets
            // a cancel from the main thread reach it.
            listener = new DownloadProgressListener(spec);
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // A null connection skips the copy, but dir is still returned.
            HttpURLConnection connection = HttpDownloader.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type ends in the
                // catch below: ERROR broadcast with this message and a null result.
                if (unacceptableContentTypes != null && HttpDownloader.hasContentType(connection, unacceptableContentTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, dir, listener);
            }
            return dir;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage());
            return null;
        } finally {
            // The isHeld check covers an acquire that threw, and finally runs on both success and
            // failure.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void broadcastDownloading(String sourceUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", sourceUri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastError(String sourceUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", sourceUri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String sourceUri) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", sourceUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Sets both flags so a copy still running sees the cancel through the listener's next
     * onProgress result.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; queued here it carries no download.
        if ("com.E.L.I.lab.dev3939.andapps074.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        sourceUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.E.L.I.lab.dev3939.andapps074.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.extra.OVERWRITE", true);
        // Missing extras produce an ERROR broadcast whose FROM_URI may itself be null.
        if (sourceUri == null || toPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // cancelled is checked before file, so a cancelled run reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if (file != null) {
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", false);
            String path = file.getAbsolutePath();
            Intent i = new Intent();
            i.setAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", sourceUri);
            i.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TO_PATH", path);
            i.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.AUTOPLAY", autoplay);
            sendBroadcast(i);
        }
    }

    /**
     * Runs on the main thread while onHandleIntent may be mid-download, so a cancel here takes
     * effect at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.E.L.I.lab.dev3939.andapps074.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI");
                // A cancel without a URI cancels the current download.
                if (uri == null || uri.length() > 0 && uri.equals(sourceUri)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // If a download is running, onHandleIntent sends a second CANCELLED once
                    // downloadFile returns.
                    broadcastCancelled(sourceUri);
                    // stopSelf ends the service, and onDestroy sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The intent, including a cancel, is still queued for onHandleIntent, which skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * HttpDownloader calls addBytes as data arrives and onProgress to report; the boolean
     * onProgress returns is the cancel flag.
     */
    private final class DownloadProgressListener implements HttpDownloader.DownloadListener {

        /**
         * Running sum from addBytes, sent as the TOTAL_BYTES extra.
         */
        private long downloadedBytes;
        private String uri;
        volatile boolean cancelled;

        DownloadProgressListener(String uri) {
            this.uri = uri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no more PROGRESS broadcasts are sent, and every call returns true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.E.L.I.lab.dev3939.andapps074.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.FROM_URI", uri);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps074.extra.TOTAL_BYTES", downloadedBytes);
                sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            // Two calls of addBytes(4096) give 8192.
            downloadedBytes += bytes;
        }
    }
}
