/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) as a local broadcast that carries the
 * request's extras. onStartCommand runs on the main thread and handles ACTION_CANCEL at once: it
 * either flags the running download or stores the cancel in queuedCancels for a URI still waiting,
 * which onHandleIntent checks when that URI's turn comes. Both methods write the shared fromUri,
 * timestamp and cancelled fields under this lock. The flag is copied into ProgressReporter, whose
 * onProgress return value hands it to DownloadUtil.saveToFile while the file is written under a
 * WiFi lock.
 */
package com.mivorio.app400450.sixty.radio;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL =
            "com.mivorio.app400450.sixty.radio.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING =
            "com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED =
            "com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR =
            "com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCELLED =
            "com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_PROGRESS =
            "com.mivorio.app400450.sixty.radio.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.app400450.sixty.radio.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.app400450.sixty.radio.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.app400450.sixty.radio.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.app400450.sixty.radio.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.app400450.sixty.radio.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.app400450.sixty.radio.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.app400450.sixty.radio.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.app400450.sixty.radio.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.app400450.sixty.radio.extra.TIMESTAMP";

    /**
     * Set on the main thread by onStartCommand or onDestroy and read on the worker thread, hence
     * volatile. It is reset at the start of each request in onHandleIntent, so a cancel aimed at a
     * finished download does not carry over.
     */
    private volatile boolean cancelled;

    /**
     * URI and timestamp of the request being handled. They keep the last request's values until
     * the next request starts, and a timestamp of 0 means none was given, which disables the age
     * checks.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Cancels for downloads still queued: URI to the cancel's timestamp. Guarded by this.
     */
    private final Map<String, Long> queuedCancels = new HashMap<>();
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag directly so that its
     * next onProgress call returns true.
     */
    ProgressReporter reporter;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send helper uses this manager, so it must be set before any request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so that its next onProgress call returns true.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; it is queued only so the service stops once the
        // queue is empty.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        synchronized (this) {
            // Written under the same lock as onStartCommand, which compares incoming cancels
            // against these values.
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            // A download cancelled while it was queued is reported as cancelled without starting,
            // unless the cancel is older than the request, as for a running download.
            final Long cancelTimestamp = fromUri == null ? null : queuedCancels.remove(fromUri);
            // Example: a queued cancel stamped 100 for a request stamped 150 leaves cancelled
            // false, and the download runs; a cancel stamped 200, or either stamp 0, cancels it.
            cancelled = cancelTimestamp != null
                    && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so without this extra an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A request that is already cancelled skips downloadFile entirely and gets only the
        // CANCELLED broadcast.
        final File toFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
        } else if (toFile != null) {
            sendDownloadedBroadcast(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String thatFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long thatTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // The age check needs both stamps to be non-zero, so an unstamped cancel, or a
                // cancel against an unstamped download, stays eligible.
                boolean cancel = true;
                    // A cancel request older than the running download does not apply to it.
                    if (thatTimestamp != 0 && timestamp != 0) {
                        if (thatTimestamp < timestamp) {
                            cancel = false;
                        }
                    }
                    // A cancel without FROM_URI applies to whatever is running; one with an empty
                    // URI is ignored, and one with a different URI is kept for that queued download.
                    if (thatFromUri != null && thatFromUri.length() > 0 && !thatFromUri.equals(fromUri))
                        queuedCancels.put(thatFromUri, thatTimestamp);
                    // Example: with "a" running, a cancel for "b" is stored and returns here, and
                    // so does a cancel for "a" stamped older than the running request. Only a
                    // matching or URI-less cancel that is not older reaches the flags below, and
                    // every path still calls super, so the cancel intent is queued.
                    if (!cancel || (thatFromUri != null && (thatFromUri.length() == 0
                            || !thatFromUri.equals(fromUri)))) return super
                            .onStartCommand(
                                    intent, flags, startId);
                // Both flags are set so that a cancel landing before downloadFile creates the
                // reporter is still seen, because the reporter copies this flag when it is
                // created.
                cancelled = true;
                if (reporter != null) reporter.cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent requestIntent) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            final String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) throw new IllegalArgumentException(getString(R.string
                    .unable_to_determine_filename));
            toFile = new File(toFile, name);
        }
        // When overwrite is false an existing file is returned as is, so onHandleIntent reports it
        // as DOWNLOADED with no DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && toFile.exists()) return toFile;
        final WifiManager wifi =
                (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock =
                wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendDownloadingBroadcast(fromUri, toFile, requestIntent);
            // Built from its own copy of the request intent, whose extras go into each PROGRESS
            // broadcast.
            reporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            // A cancel that came after the download began but before the reporter existed.
            reporter.cancelled = cancelled;
            final ProgressReporter currentReporter = reporter;
            if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
            final HttpURLConnection connection =
                    DownloadUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A response whose content type is in the list is rejected as a
                // FileNotFoundException, which is an IOException, so it reaches the ERROR
                // broadcast below.
                if (unacceptableMimeTypes != null
                        && DownloadUtil.hasContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtil.saveToFile(connection, toFile, currentReporter);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes EXTRA_ERROR_MESSAGE, and the method then returns null.
            sendErrorBroadcast(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Runs after both success and failure, so the lock is released either way.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    private void sendDownloadingBroadcast(String fromUri, File toFile, Intent requestIntent) {
        final String toPath = toFile.getAbsolutePath();
        final Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first so that the FROM_URI and TO_PATH put after them take
        // precedence. For a directory target, TO_PATH is the resolved file including the guessed
        // name.
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for missing parameters and for any IOException during the download.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a download cancelled either while queued or while running.
     */
    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by ProgressReporter for each report that arrives before a cancel, carrying the total
     * given to setTotalBytes.
     */
    private void sendProgressBroadcast(String fromUri, long progress, long total, Intent
            requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listener handed to DownloadUtil.saveToFile. It stores the total size, derives the progress
     * chunk size from it and returns the cancelled flag from onProgress.
     */
    final class ProgressReporter implements DownloadUtil.DownloadListener {
        private String fromUri;
        private Intent requestIntent;
        boolean cancelled;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // 5% of the total size, but never less than 2 MiB.
        @Override
        public final int getChunkSize() {
            double d = totalBytes;
            Double.isNaN(d);
            // Example: a total of 104857600 bytes gives 5242880; a total of 10485760 gives 524288,
            // which is raised to 2097152; an unset total of 0 also gives 2097152.
            return Math.max((int) (d * 0.05d), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // Returns true once cancelled, and from then on sends no more PROGRESS broadcasts.
            return cancelled;
        }
    }
}
