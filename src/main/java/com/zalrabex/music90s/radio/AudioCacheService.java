/*
 * Runs as an Android service that keeps a map of cached audio files for each playlist file, starts
 * downloads into that map, and has the map loaded and saved by separate helper services. Requests
 * arrive as start-command actions or through the PendingLoader methods; the service starts
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and four inner receivers
 * registered in onCreate take their local broadcasts, update the active map and re-announce the
 * results under AudioCache broadcast actions. The active map, currentFilename, the loading and
 * saving filename guards, pendingDownloads and the activeDownloads counter are shared by all of
 * these paths, and activeDownloads decides when the foreground notification ends. onCreate must
 * run before anything that broadcasts, because it sets localBroadcastManager.
 */
package com.zalrabex.music90s.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder over this instance, and started clients send actions to
 * onStartCommand; both reach the same cache state.
 */
public class AudioCacheService extends Service implements PendingLoader {
    /**
     * Static maps keyed by playlist filename, created on the first registerCache call, so
     * getCacheFor returns null until then; a ConcurrentHashMap lets other components read it while
     * this service writes.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every broadcast helper dereferences it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Receives every item status change through changeListener, but only when it is non-null.
     */
    private PendingLoader.CacheStatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename the loader is currently working on; "" means idle, and loadFile uses it to skip a
     * second request for the same file.
     */
    private String loadingFilename;
    /**
     * Filename being saved; "" means idle. Saver results are accepted only when their filename
     * matches it, so stale results are ignored.
     */
    private String savingFilename;
    /**
     * Playlist whose map is held in cache; "" means no playlist has been chosen yet.
     */
    private String currentFilename = "";
    /**
     * Load to run once a save finishes; the saver receiver calls loadFile for it after a saved,
     * cancelled or failed save.
     */
    private String pendingFilename = "";
    /**
     * Set by changeListener and by the loader receiver. Compared with lastSaveTime: a change at
     * 5000 ms and a save at 4000 ms means unsaved changes exist.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of foreground download starts not yet finished; each download call adds one, and each
     * finished, cancelled or failed pending download removes one, clamped at zero.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; kept null rather than empty so isPending can test it
     * cheaply.
     */
    private Set<String> pendingDownloads;

    /**
     * Event listener for the map's own file deletions: a success becomes a DELETED broadcast, a
     * failure an error broadcast naming the path.
     */
    private AudioCacheMap.CacheEventListener cacheListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Initial map with the default capacity; onCreate replaces it only if it is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    /**
     * Each item status change updates lastChangeTime so that hasUnsavedChanges turns true, then
     * rebroadcasts the status and forwards it to the external listener.
     */
    private CacheStatusListener changeListener = (url, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(url, status);
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    };

    /**
     * Capacity handed to every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The counter goes up before startForeground, so the receivers' decrements line up with each
     * call; the notification id is shared with the progress updates.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null cache removes the entry and a null or empty filename is ignored. The map is created
     * lazily on the first valid call.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map is registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheFor(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores a persistent "notfound_" flag for the filename in the service's private preferences;
     * preload reads it and skips any file flagged this way. apply() writes the flag
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when that filename is already being saved. The map is registered under the
     * filename before the saver starts, so it can be found by that name, and savingFilename is set
     * first so that the saver's result broadcast is accepted.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
                this.savingFilename = filename;
                // startForegroundService expects the started service to call startForeground soon
                // after on Android 8.0 and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the notification channel and the active map, then registers the four receivers;
        // each receiver is registered only when its field is still null.
        super.onCreate();

        //get a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Kept for the progress updates posted by the downloader receiver.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //create notification channel (Android >= 8.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one passed to the notification builder;
            // the channel has low importance, no badge, lights or vibration, and is hidden on the
            // lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map when it is missing or is the shared EMPTY instance, so item updates
        // always reach a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // Without this listener, status changes would not set lastChangeTime and so would never
        // trigger a save.
        cache.listener = changeListener;

        //filter to capture messages from the FileDownloader
        if (downloaderReceiver == null) {
            // Covers all five FileDownloader events; the receiver decides per action and by
            // playlist which ones to handle.
            IntentFilter receiverFilter = new IntentFilter("com.zalrabex.music90s.radio.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.zalrabex.music90s.radio.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.zalrabex.music90s.radio.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }

        //filter to capture messages from the cache saver
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // Clears any leftover saving name so that the first save after creation is not
                // skipped as a duplicate.
                savingFilename = "";
            }
        }

        //filter to capture messages from the cache loader
        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                // Clears any leftover loading name so that the first loadFile call is not skipped
                // as a duplicate.
                loadingFilename = "";
            }
        }

        //filter to capture messages from the cache updater
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which updates downloads that belong to playlists other
            // than the current one.
            IntentFilter receiverFilter = new IntentFilter("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before the final save, so this service does not handle the
        // result of that save.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache and currentFilename are still set, because it saves that map under
        // that name.
        saveIfChanged();

        if (cache != null) {
            // Detaching both listeners stops a map that is still held in the static registry from
            // calling back into this destroyed service.
            cache.listener = null;
            cache.eventListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //handle start commands sent by other components
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches by action name. An unknown action falls through, and each path returns
        // START_NOT_STICKY, so the system does not restart the service after killing it.
        String action = intent.getAction();
        if (action.equals("com.zalrabex.music90s.radio.AudioCache.action.START")) {
            //do nothing
        } else if (action.equals("com.zalrabex.music90s.radio.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to the current playlist, if one is
            // set.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zalrabex.music90s.radio.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name, so the request does nothing when there is neither an
            // extra nor a current playlist.
            loadFile(filename);
        } else if (action.equals("com.zalrabex.music90s.radio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
            // Optional intent that is sent after the file arrives, when AUTOPLAY is also true.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.zalrabex.music90s.radio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    //switch cache to a different playlist
    private void switchCache(String filename, boolean save) {
        // A registered map is reused; otherwise a new empty map is registered and its file is
        // loaded, and the loader's LOADED result later calls this method again, finds the
        // registered map and merges into it.
        AudioCacheMap cache = getCacheFor(filename);
        if (cache == null) {
            //cache not in memory: create an empty one and load the requested file
            this.cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            this.cache.listener = changeListener;
            // Registered under the new name before loading, so the later LOADED result finds this
            // map instead of creating another one.
            registerCache(filename, this.cache);
            loadFile(filename);
        } else {
            cache.eventListener = cacheListener;
            cache.listener = changeListener;
            //copy cache entries from the old cache
            if (save && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // Set on both paths, so receivers check later results against the new playlist.
        currentFilename = filename;
    }

    //start the loader service for a cache file
    final void loadFile(String filename) {
        //only load non-empty filenames which are not already loading
        if (filename == null || filename.length() == 0) {
            // A null or empty name means nothing to load.
            return;
        }
        // The same file is already being loaded; the running loader's result will cover this
        // request.
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
        // Set before the service starts, so its result broadcast is matched even if it arrives
        // quickly.
        loadingFilename = filename;
        startService(intent);
        //clear pending filename if it matches the one being loaded
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    private boolean hasUnsavedChanges() {
        // Both times are in milliseconds; a change in the same millisecond as the save reads as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves the active map under currentFilename; startSaving ignores an empty name.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    //broadcast a status change event
    private void broadcastStatusChange(String url, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, for example "DOWNLOADING".
        intent.putExtra("com.zalrabex.music90s.radio.extra.STATUS", status.name());
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    //broadcast a "loaded" event
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //broadcast a "saved" event
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //broadcast a "cancelled" event
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //broadcast an error event
    final void broadcastError() {
        // Carries an empty FILE extra and no message, so listeners only learn that something
        // failed.
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        // Uses the same ERROR action as broadcastError, but adds a readable message and names the
        // file it concerns.
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);

    }

    //broadcast a "downloading" event
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCache(String filename) {
        // Always saves the active map, whatever filename it is saved under.
        startSaving(filename, cache);
    }

    final boolean isPending(String url) {
        // Null-safe on both sides, because pendingDownloads is null whenever no downloads are in
        // flight.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            // Created on demand; it is set back to null again when the last entry is removed.
            // Adding a URL that is already present has no effect.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused, so text and progress set for one notification carry over to
            // the next until they are overwritten; download resets the text to "".
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //broadcast receiver which interacts with the AudioCacheSaver class
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only on the filename being saved, then clears savingFilename and
            // runs any deferred load.
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //AudioCacheSaver has saved the map: broadcast a "saved" event
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //AudioCacheSaver has cancelled the save task: broadcast a "cancelled" event
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //AudioCacheSaver has failed to save the cache: broadcast an "error" event
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    //broadcast receiver which interacts with the AudioCacheLoader class
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and FILE_NOT_FOUND come in two forms: the normal load, and the
            // merge-and-delete load started by preload, which is told apart by the
            // MERGE_AND_DELETE extra.
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //cache loaded: broadcast a "loaded" event
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                // Set only by preload: the loaded file is merged into the active map, then its
                // file and registry entry are discarded.
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.MERGE_AND_DELETE", false);
                boolean processed = false;
                if (mergeAndDelete) {
                    // Merging the current playlist into itself is skipped.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        // The merge goes ahead only when the loaded map has been registered under
                        // the preloaded name.
                        AudioCacheMap map = getCacheFor(filename);
                        if (map != null) {
                            if (map != null) {
                                map.eventListener = cacheListener;
                                map.listener = changeListener;
                                //copy cache entries from the old cache
                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                registerCache(currentFilename, cache);
                            }

                            // The preloaded map file lives in the app's private files directory;
                            // it is deleted in the background, and the result of the delete is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String pathName = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask((success) -> {
                                });
                                task.execute(pathName);
                            }
                            // Flagged as not found so preload never requests this merged-away file
                            // again.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                // Removes the map's registration under the old name, leaving it
                                // registered only under currentFilename.
                                cacheMaps.remove(filename);
                            }
                            processed = true;
                        }
                    }
                    if (processed) {
                        // Marks the merged map as changed so that it is saved under the current
                        // playlist later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                    }
                } else {
                    // A normal load is applied only if its playlist is still current; a load for a
                    // playlist the user has switched away from is dropped here.
                    if (filename.equals(currentFilename)) {
                        // With save=true, entries gathered in the active map before the load
                        // finished are merged into the loaded map, so they are not lost.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marks the merged map as changed, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //AudioCacheLoader has cancelled the load task: broadcast a "cancelled" event
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                // Only the running load can be cancelled; other cancel results are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.MERGE_AND_DELETE", false);
                // A missing preload file is flagged and otherwise ignored; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                //AudioCacheLoader has not found the cache: broadcast an "error" event
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //AudioCacheLoader has failed to load the cache: broadcast an "error" event
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.MERGE_AND_DELETE", false);
                // Preload failures are silent; only a failure of the running normal load clears it
                // and broadcasts an error.
                if (filename != null && !mergeAndDelete && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    @Override
    public final void setItemSize(String url, int size) {
        // Item setters go straight to the active map and do nothing once onDestroy has cleared it.
        if (cache != null) {
            cache.setSize(url, size);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String url, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(url, size, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setItemFlag(String url, boolean cached) {
        if (cache != null) {
            cache.setFlag(url, cached);
        }
    }

    //load another cache file and merge it into the current one
    @Override
    public final void preload(String filename) {
        // Reads the persistent not-found flag, then starts a merge-and-delete load unless the file
        // is flagged or is the current playlist. For example, preload("b") while "a" is current,
        // with no flag for "b", starts the loader for "b".
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FILENAME", filename);
                intent.putExtra("com.zalrabex.music90s.radio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void setCurrentFile(String filename) {
        // Same name: nothing changes. No current name yet: the new map absorbs the entries
        // gathered so far. Otherwise the outgoing map is registered and saved under its name, then
        // the switch is made without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when cache is null; switchCache then registers a new map or reuses a
            // registered one.
            switchCache(filename, false);
        }
    }

    @Override
    public final boolean downloadFile(String url) {
        // Plain download: no overwrite, no autoplay.
        return download(url, false, false, null);

    }

    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        //already downloading this file
        if (isPending(url)) {
            return true;
        }
        if (cache == null || url == null || url.length() == 0) {
            return false;
        }
        //if already in map: return success
        if (!overwrite && cache.isCached(url)) {
            String filename = cache.getFilePath(url);
            File file = new File(filename);
            if (file.exists()) {
                // The file is already on disk, so the item is set to READY and ALREADY_IN_CACHE is
                // broadcast.
                cache.setStatus(url, CacheItem.CacheState.READY);
                broadcastAlreadyCached(url, filename);
                return true;
            }
        }
        //additional network checks: abort if no connection
        if (!NetworkState.isAvailable()) {
            return false;
        }
        //create notification, push to foreground
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        //mark item as queued
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        //build intent and download path
        new File(cache.getDirectory()).mkdirs();
        // The temp path is recorded on the item, while TO_PATH gives the downloader the final file
        // path.
        String filename = cache.createTempPath(url);
        cache.setTempPath(url, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", url);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.zalrabex.music90s.radio.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", autoplay);
        // Tags the download with its playlist, so the receiver can tell whether the result belongs
        // to the active map or has to go to AudioCacheUpdater.
        intent.putExtra("com.zalrabex.music90s.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.zalrabex.music90s.radio.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.zalrabex.music90s.radio.extra.OVERWRITE", false);//since we already checked
        // A response of type text/html is rejected, so an HTML page is never stored as audio.
        ArrayList<String> notGood = new ArrayList<>();
        notGood.add("text/html");
        intent.putStringArrayListExtra("com.zalrabex.music90s.radio.extra.UNACCEPTABLE_MIME_TYPES", notGood);

        startService(intent);
        // Marked pending only after the downloader has been started; its DOWNLOADING broadcast
        // adds the URL again, which has no effect.
        addPendingDownload(url);
        return true;
    }

    @Override
    public final void cancelDownload(String url) {
        // Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a
        // FileDownloader CANCELLED broadcast, which updates the status and the counters.
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.zalrabex.music90s.radio.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", url);
                intent.putExtra("com.zalrabex.music90s.radio.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(String url) {
        // Returns true for any cached item, even if the delete later fails; the outcome is
        // reported through a DELETED or ERROR broadcast.
        if (cache != null && url != null && url.length() > 0) {
            if (cache.isCached(url)) {
                String filename = cache.getFilePath(url);
                if (filename != null && filename.length() > 0) {
                    File file = new File(filename);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask((success) -> {
                            if (success) {
                                cache.setFlag(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                broadcastDeleted(url, filename);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                            }
                        });
                        task.execute(filename);
                    } else {
                        cache.setFlag(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String url) {
        // With no active map, an empty item is returned instead of null.
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    @Override
    public final String getFilePath(String url) {
        // The path getters return "" when no active map exists.
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getTempFilePath(String url) {
        if (cache != null) {
            return cache.getTempPath(url);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    //broadcast receiver which interacts with FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for another playlist are still applied when the active map happens to contain
            // the URL; currentPlaylist says whether the download was tagged with the active
            // playlist.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zalrabex.music90s.radio.extra.AUDIO_CACHE_FILENAME");
            boolean currentPlaylist = filename != null && filename.equals(currentFilename);
            if ("com.zalrabex.music90s.radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //file download started
                String from = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 && (currentPlaylist || cache.contains(from))) {
                    String to = intent.getStringExtra("com.zalrabex.music90s.radio.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    // Marks the URL as pending again, so its later result decrements the counter.
                    addPendingDownload(from);
                    broadcastDownloading(from, to);
                }
            }
            if ("com.zalrabex.music90s.radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //file download finished
                String from = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }
                // The status is updated and DOWNLOADED is broadcast for the active map or a URL it
                // contains; the foreground bookkeeping only runs for pending or current-playlist
                // downloads.
                if (currentPlaylist || cache.contains(from)) {
                    String to = intent.getStringExtra("com.zalrabex.music90s.radio.extra.TO_PATH");
                    cache.setFlag(from, true);
                    cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                    // Plays the file when the request asked for autoplay; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Read before the URL is removed below, because the removal makes isPending
                    // false.
                    boolean hasPending = currentPlaylist || isPending(from);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, to);
                    // When the last active download ends, the map is saved if it changed, and
                    // stopForeground(true) removes the notification.
                    if (hasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another playlist is handed to AudioCacheUpdater with
                // every original extra plus KEY and PATH, so that the other playlist's stored map
                // is marked. This runs even when the active map also contains the URL.
                if (!currentPlaylist) {
                    String to = intent.getStringExtra("com.zalrabex.music90s.radio.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 && from != null && from.length() > 0 && to != null && to.length() > 0) {
                        Intent updater = new Intent("com.zalrabex.music90s.radio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updater.putExtras(intent.getExtras());
                        }
                        updater.putExtra("com.zalrabex.music90s.radio.extra.AUDIO_CACHE_FILENAME", filename);
                        updater.putExtra("com.zalrabex.music90s.radio.extra.KEY", from);
                        updater.putExtra("com.zalrabex.music90s.radio.extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }
            if ("com.zalrabex.music90s.radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                //file download in progress
                String from = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
                // Example: TO_PATH "/files/cache/song.mp3" gives "song.mp3"; a backslash is tried
                // only when there is no slash, and with neither the full path is shown.
                if (from != null && from.length() > 0 && (currentPlaylist || cache.contains(from))) {
                    long progress = intent.getLongExtra("com.zalrabex.music90s.radio.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalrabex.music90s.radio.extra.TOTAL_BYTES", 0);
                    //extract filename from path
                    String fullName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.TO_PATH");
                    String shortName = "";
                    if (fullName != null) {
                        shortName = fullName;
                        int index = fullName.lastIndexOf('/');
                        if (index < 0) {
                            index = fullName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            shortName = fullName.substring(index + 1);
                        }
                    }
                    // Casting to int keeps the byte counts as they are only while they fit in an
                    // int; posting with the foreground notification's id replaces that
                    // notification in place.
                    Notification notification = getNotificationBuilder().setContentText(shortName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.zalrabex.music90s.radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                //file download cancelled
                String from = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 && (currentPlaylist || cache.contains(from))) {
                    // The item is marked CANCELLED; the pending entry and counter are released
                    // only for current-playlist or pending downloads.
                    cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                    if (currentPlaylist || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.zalrabex.music90s.radio.FileDownloader.broadcast.ERROR".equals(action)) {
                //file download error
                String from = intent.getStringExtra("com.zalrabex.music90s.radio.extra.FROM_URI");
                if (from != null && from.length() > 0 && (currentPlaylist || cache.contains(from))) {
                    // The item is set to ERROR. A downloader message is rebroadcast as the FILE
                    // extra of an ERROR broadcast; without a message, a plain error is broadcast.
                    cache.setStatus(from, CacheItem.CacheState.ERROR);
                    //additional error message
                    String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zalrabex.music90s.radio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zalrabex.music90s.radio.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentPlaylist || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same release as for completion: when the counter reaches zero, the map
                        // is saved if it changed and the service leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //broadcast receiver which interacts with AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater has stored a download in another playlist's map; DOWNLOADED is broadcast
            // either way, and the pending and counter release happens only if the URL is still
            // pending.
            if ("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.zalrabex.music90s.radio.extra.KEY");
                if (url == null || url.length() == 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.zalrabex.music90s.radio.extra.PATH");
                // The extras were copied from the downloader's intent, so the autoplay request
                // arrives here too.
                if (intent.getBooleanExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }
                if (isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, toPath);
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                //playlist update cancelled
                String url = intent.getStringExtra("com.zalrabex.music90s.radio.extra.KEY");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zalrabex.music90s.radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //error updating playlist
                String url = intent.getStringExtra("com.zalrabex.music90s.radio.extra.KEY");
                if (url == null || url.length() == 0) {
                    return;
                }
                if (isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
