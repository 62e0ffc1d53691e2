/*
 * Runs playlist work on a background service thread: loading a file, expanding the current
 * playlist from string-array resources, and saving a playlist to a file. Each request sets a
 * status that is persisted to shared preferences, so other components can read progress through
 * the static getters, and ends with a local broadcast. A static current playlist is shared across
 * service instances and is replaced whenever a load or an expansion succeeds. Cancel requests are
 * caught in onStartCommand on the main thread, and the worker checks them through a volatile flag
 * and the loader or expander state.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 */

public class Radio165831_PlaylistManager extends IntentService {
    /**
     * Prefixes action and broadcast names; extras use their own prefix, so the two sets of keys
     * never collide.
     */
    private static final String PACKAGE_PREFIX = "com.zalrabex.music90s.radio.Radio165831.PlaylistManager.";
    // Extras use a prefix without the "Radio165831." part
    private static final String EXTRA_PACKAGE_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILENAME = EXTRA_PACKAGE_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PACKAGE_PREFIX + "STATUS";
    /**
     * Private, so only createLoadIntent sets it; a LOAD intent built elsewhere falls back to one
     * day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions share the action prefix returned by getActionPrefix, so receivers can
     * filter on it.
     */
    private static final String BROADCAST_PACKAGE_PREFIX = PACKAGE_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX + "ERROR";

    /**
     * Set in onCreate, so every broadcast method depends on the service having been created first.
     */
    private LocalBroadcastManager broadcaster;

    // Shared Preference keys

    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio165831.PlaylistManager";
    /**
     * Single key under PREFS_NAME; setStatus writes it and getStatus reads it.
     */
    private static final String STATUS = "STATUS";

    // Variables

    /** Current playlist; may be null */
    private static Playlist currentPlaylist = null;
    /** Remember that the current operation has been cancelled */
    private volatile boolean cancelled = false;
    /** Current status of preparing a playlist for use.
     * Only changed through setStatus(), which also saves it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Object used for loading or saving playlists; may be null */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    /** Object used for expanding playlists; may be null */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio165831_PlaylistManager() {
        super("Radio165831_PlaylistManager");
    }

    /**
     * @param context the context we are using
     * @param filename the filename we are attempting to load
     * @return new Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio165831_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file
        // counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // Service methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops unfinished work when the service is destroyed, for instance after stopSelf from a
     * cancel request.
     */
    @Override
    public void onDestroy() {
        // Don't stop saving playlist
        if (status != PlaylistStatus.SAVING) {
            // Sets the loader state directly instead of calling a cancel method, matching what
            // onStartCommand does.
            if (playlistStore != null
                    && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so actions never overlap with each
        // other, only with onStartCommand and onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first lets isLoadingOrExpanding report progress while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; a value of 0 or less disables
                // the age check.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a cancel request always
                    // produces CANCELLED_LOADING and an error broadcast, even if a playlist came
                    // back.
                    if ((cancelled)
                            || ((playlistStore != null)
                            && (playlistStore.isCancelled()))
                            || ((playlistExpander != null)
                            && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status is already NOT_FOUND, STALE or ERROR_LOADING, and the
                        // broadcast carries it.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    // A null or empty filename is reported as a loading error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared static once into a local, so a concurrent setCurrentPlaylist
                // cannot switch playlists partway through.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistID = originalPlaylist.id;
                    // Callers must supply all four array ids; each defaults to 0 when its extra is
                    // absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename; a null filename still reaches
                    // savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started returns early, so the checks
                    // below are not reached.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Copies the playlist-level fields so the expanded playlist keeps
                                // them; only the tracks come from the resource arrays.
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.imageName = originalPlaylist.imageName;
                                playlistExpander.category = originalPlaylist.category;
                                playlistExpander.options = originalPlaylist.options;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks wins over any playlist that build() returned.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before the broadcast, which
                        // also replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so receivers see the
                            // expanded playlist first and get a separate saved or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // No current playlist means there is nothing to expand; the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current now; savePlaylist reports an error if it is
                // null.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * cancel takes effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The volatile flag makes the change visible to the worker thread.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Without a start id, stopSelf asks to stop even if intents are still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        // Kept in the field so a cancel request can reach the loader during load().
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before load(), so the time spent reading the file does not count towards
                // the age.
                final long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one
                // sets ERROR_LOADING. The caller decides what to broadcast.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAgeMs of one day (86,400,000 ms), a file stamped 25 hours
                    // ago has an age of 90,000,000 ms and is STALE; a timestamp in the future
                    // gives a negative age and is STALE too.
                    final long age = timeNow - playlistStore.timestamp;
                    if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, and the caller later makes the playlist
                        // current through broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so invalid arguments fall through to the error branch below.
        boolean error = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy checks this saver; its SAVING status keeps
            // onDestroy from cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            error = false;
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        // Covers both invalid input and a failed write, and reports the filename with the
        // ERROR_SAVING status.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Status saving/setting/reading methods

    private void setStatus(PlaylistStatus status) {
        // Updates the field before persisting it, so broadcasts sent afterwards carry the new
        // status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Reads the persisted status, so any component with a context can poll progress without
     * binding to the service; it is UNKNOWN until a status has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusString = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored text must be a constant name, which saveStatus ensures by writing name().
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after setStatus returns sees
     * the new value.
     */
    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    // Broadcasting methods

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist,
                                         String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
        // get the loaded one.
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Tells receivers why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Like the loaded broadcast, replaces the shared playlist before receivers are notified.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the status; the filename and the id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the action prefix, which differs from the prefix used for extras.
     */
    static public String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components install a playlist directly; the next EXPAND or SAVE request uses it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio165831_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
