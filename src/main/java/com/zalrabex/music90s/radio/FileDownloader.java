/*
 * An IntentService that downloads one URL per queued intent to a file or directory path and
 * reports each stage as a local broadcast: downloading, progress, downloaded, cancelled or error.
 * Each broadcast carries the request intent's extras plus its own. onHandleIntent reads the extras
 * and stores the source URI and timestamp in volatile fields. downloadFile then resolves the
 * target file, holds a Wi-Fi lock and streams the data through HttpHelper with a
 * BroadcastProgressListener. Cancel intents are matched against those fields in onStartCommand on
 * the main thread, which sets flags that the worker thread checks; onDestroy sets the same flags.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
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

public class FileDownloader extends IntentService {
    public static final String BROADCAST_DOWNLOADING = "com.zalrabex.music90s.radio.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED  = "com.zalrabex.music90s.radio.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS    = "com.zalrabex.music90s.radio.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED   = "com.zalrabex.music90s.radio.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR       = "com.zalrabex.music90s.radio.FileDownloader.broadcast.ERROR";

    /**
     * Request extras; FROM_URI and TO_PATH are also set on outgoing broadcasts, after the copied
     * request extras.
     */
    public static final String EXTRA_FROM_URI = "com.zalrabex.music90s.radio.extra.FROM_URI";
    public static final String EXTRA_TO_PATH  = "com.zalrabex.music90s.radio.extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE      = "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE";
    public static final String EXTRA_TOTAL_BYTES        = "com.zalrabex.music90s.radio.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES     = "com.zalrabex.music90s.radio.extra.PROGRESS_BYTES";
    /**
     * Read from request and cancel intents to tell an older cancel from one meant for the current
     * download; 0 means not given.
     */
    public static final String EXTRA_TIMESTAMP          = "com.zalrabex.music90s.radio.extra.TIMESTAMP";

    /**
     * Optional request extras: an Accept header passed to HttpHelper, content types that turn the
     * response into an error, and whether an existing file is replaced (default true).
     */
    public static final String EXTRA_ACCEPT_HEADER         = "com.zalrabex.music90s.radio.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalrabex.music90s.radio.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE             = "com.zalrabex.music90s.radio.extra.OVERWRITE";

    /**
     * Intents with this action are acted on in onStartCommand and ignored when they later reach
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.FileDownloader.action.CANCEL";

    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download and kept in a field so onStartCommand and onDestroy can flag the
     * running transfer.
     */
    BroadcastProgressListener progressListener;

    /**
     * Written on the main thread and read on the worker thread; isCancelled is never cleared once
     * set.
     */
    private volatile boolean isCancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is off. Returns
     * null for null arguments or after an IOException, once the error broadcast has been sent. An
     * IllegalArgumentException for an unguessable name propagates to the caller.
     */
    private File downloadFile(final String spec, final String toPath, String extraAcceptHeader,
                              Collection<String> extraUnacceptableMimeTypes, boolean extraOverwrite, Intent originalIntent) {
        if (spec == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);

        // A directory target gets a name guessed from the URL, e.g. a spec ending in /songs/a.mp3
        // writes to dir/a.mp3.
        if (toFile.isDirectory()) {
            String guessedFileName = URLUtil.guessFileName(spec, null, null);

            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, guessedFileName);
        }

        // An existing file is returned without a lock or a downloading broadcast, and
        // onHandleIntent then reports it as downloaded.
        if (!extraOverwrite && toFile.exists()) {
            return toFile;
        }

        // keep wifi awake while downloading
        final WifiManager wm           = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wl  = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wl != null) {
                // Not reference counted, so the single release in finally frees it. If acquire
                // throws, the error is logged and the download goes on without the lock.
                wl.setReferenceCounted(false);

                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String absoluteToPath = toFile.getAbsolutePath();

            {
                // The request extras are copied first so the URI and absolute path put afterwards
                // win over any same-key extras.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, spec);
                intent.putExtra(EXTRA_TO_PATH, absoluteToPath);
                localBroadcastManager.sendBroadcast(intent);
            }

            progressListener = new BroadcastProgressListener(spec, new Intent(originalIntent));

            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // A null connection skips the transfer but still returns toFile.
            HttpURLConnection connection = HttpHelper.openConnection(spec, extraAcceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type becomes a FileNotFoundException, an IOException, so it
                // takes the error-broadcast path below.
                if (extraUnacceptableMimeTypes != null && HttpHelper.hasContentType(connection, extraUnacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // The listener's progress return value tells HttpHelper whether the download has
                // been cancelled.
                HttpHelper.downloadToFile(connection, toFile, progressListener);
            }

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(spec, e.getMessage(), originalIntent);
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return null;
    }

    /**
     * Called by onStartCommand with the cancel intent and by onHandleIntent with the request
     * intent, so one cancelled download can produce both broadcasts.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * message may be null when the IOException had none.
     */
    private void sendErrorBroadcast(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both so a transfer still running sees true from its next progress call.
        this.isCancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are fully handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        // Stored in fields so a cancel arriving on the main thread can be matched to this
        // download.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Invalid requests get an error broadcast with the request's extras, and nothing is
        // downloaded.
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File toFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after downloadFile returns, so a cancel wins over whatever file was produced,
        // even a complete one.
        if (isCancelled) {
            sendCancelledBroadcast(this.fromUri, intent);
            return;
        }

        // A null file here means downloadFile already broadcast an error, so nothing more is sent.
        if (toFile != null) {
            {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, this.fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel is stale only when both timestamps are nonzero and it is older. E.g.
                // with a current value of 200, a cancel stamped 100 is ignored, while 300 or 0 is
                // accepted.
                boolean isValid = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                // A cancel with no URI stops whatever is running. Otherwise it must name the
                // current URI exactly and not be stale; an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValid)) {
                    this.isCancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    sendCancelledBroadcast(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, still goes to super, which queues it for onHandleIntent;
        // that is why onHandleIntent returns early on ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    final class BroadcastProgressListener implements HttpHelper.ProgressListener {
        /**
         * Set by onStartCommand and onDestroy; progress returns it to stop the transfer.
         */
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // E.g. 100 MB total gives 5 MB. A 10 MB total gives 0.5 MB, raised to the 2 MB floor,
            // and so does a total still at 0.
            int bufferSize = (int) (totalBytes * 0.05);   // 5% of total size so we do at most 20 broadcasts

            if (bufferSize < 2 * 1024 * 1024) {
                bufferSize = 2 * 1024 * 1024;  // minimum 2MB
            }

            return bufferSize;
        }

        @Override
        public final boolean progress(long bytes) {
            // Once cancelled, no more progress broadcasts go out and true is returned.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
