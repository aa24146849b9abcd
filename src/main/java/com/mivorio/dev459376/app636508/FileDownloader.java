/*
 * Downloads one URL per queued intent into a file, running each job on the IntentService worker
 * thread and reporting through broadcasts: downloading, progress, then downloaded, cancelled or
 * error. Cancel intents are handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker and the progress listener read. onProgress returns that flag to its
 * caller. The shared fromUri field lets a cancel that carries a URI target only the download
 * currently running. A Wi-Fi lock is held while a transfer runs and is released in a finally
 * block.
 */
package com.mivorio.dev459376.app636508;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    static final String INTENT_ACTION_PREFIX = "com.mivorio.dev459376.app636508.FileDownloader.";

    static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app636508.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app636508.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app636508.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app636508.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app636508.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app636508.extra.TOTAL_BYTES";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev459376.app636508.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app636508.extra.OVERWRITE";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app636508.extra.ERROR_MESSAGE";
    public static final String BROADCAST_PROGRESS = INTENT_ACTION_PREFIX + "broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = INTENT_ACTION_PREFIX + "broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = INTENT_ACTION_PREFIX + "broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = INTENT_ACTION_PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile. Nothing resets it, so once set it stays set for later intents handled by
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * Set by onHandleIntent for each job and compared in onStartCommand, so a cancel carrying a
     * URI affects only the matching download.
     */
    private volatile String fromUri;
    /**
     * Replaced with a new instance at the start of each transfer. onStartCommand and onDestroy
     * flag it so that an in-flight transfer sees the cancel.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel reaches the queue only so that the service stops when its work is done.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Absent extras default to overwriting the target and, further down, to no autoplay.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters));
            return;
        }
        File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancelled is checked first, so a cancelled job reports cancelled even if a file came
        // back. A null file here means an error broadcast has already gone out.
        if (cancelled)
            broadcastCancelled(this.fromUri);
        else if (file != null) {
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            broadcastDownloaded(this.fromUri, file.getAbsolutePath(), autoPlay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel with no URI stops whatever is running. One with a URI stops it only if
                // that URI is non-empty and equals fromUri. For example, while a.mp3 downloads, a
                // cancel naming b.mp3 falls through untouched.
                if (uri != null && !(uri.length() > 0 && uri.equals(fromUri)))
                    return super.onStartCommand(intent, flags, startId);
                cancelled = true;
                if (progressReporter != null)
                    progressReporter.cancelled = true;
                // The cancel is broadcast right away rather than waiting for the worker, which
                // also broadcasts cancelled when downloadFile returns.
                broadcastCancelled(fromUri);
                // stopSelf() without a start id stops the service regardless of queued intents,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks any running transfer cancelled, so the progress listener stops broadcasting and
        // reports true.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;
        File saveTo = new File(toPath);
        if (saveTo.isDirectory()) {
            // A directory destination gets a file name guessed from the source URL.
            String saveToFileName = URLUtil.guessFileName(fromUri, null, null);
            // This is thrown outside the try below, so no error broadcast is sent for it.
            if (saveToFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            saveTo = new File(saveTo, saveToFileName);
        }
        // With overwrite false and an existing file, nothing is fetched and the existing path is
        // returned, so the caller reports it as downloaded.
        if (overwrite || !saveTo.exists()) {
            WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it no matter
                    // how often acquire ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        // A failed acquire is only logged, and the download continues without the
                        // lock.
                        e.printStackTrace();
                    }
                }
                String toAbsolutePath = saveTo.getAbsolutePath();
                broadcastDownloading(fromUri, toAbsolutePath);
                // A fresh reporter per transfer restarts the byte count at zero.
                progressReporter = new ProgressReporter(fromUri);
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection conn = NetworkUtils.getUrlConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (conn != null) {
                    // Rejection throws FileNotFoundException, an IOException, so it lands in the
                    // catch below and is broadcast as an error with that message.
                    if (unacceptableMimeTypes != null && NetworkUtils.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    NetworkUtils.saveToFile(conn, saveTo, progressReporter);
                }
            }
            catch (IOException e) {
                // Any I/O failure ends the job with an error broadcast and a null result.
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                return null;
            }
            finally {
                // Checking isHeld covers the case where acquire threw.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return saveTo;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        // Every broadcast here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must also
        // list that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Receives transfer callbacks. onBytesRead adds each chunk to a running total, and onProgress
     * broadcasts progress unless cancelled, returning the cancelled flag to its caller.
     */
    private final class ProgressReporter implements NetworkUtils.ProgressListener {

        private long bytesDone;
        private String fromUri;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }
        @Override
        public final void onBytesRead(long bytesRead) {
            // For example, two reads of 4096 bytes leave bytesDone at 8192, which goes out as
            // EXTRA_TOTAL_BYTES beside the progress value passed in.
            bytesDone += bytesRead;
        }
        @Override
        public final boolean onProgress(long progress) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                intent.putExtra(EXTRA_TOTAL_BYTES, bytesDone);
                sendBroadcast(intent);
            }
            // Once cancelled, no more progress broadcasts go out and every call returns true.
            return cancelled;
        }
    }
}
