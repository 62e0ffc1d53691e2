/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, one queued
 * intent at a time, and reports each result as a local broadcast. Each task records its progress
 * through setStatus, which writes both a volatile field and private SharedPreferences, so static
 * helpers such as getStatus and isLoadingOrExpanding can read it through any ContextWrapper
 * without a service instance. A successful load or expansion is kept in the static
 * currentPlaylist, and later EXPAND and SAVE intents work on that value, so they need an earlier
 * load or a setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread. There
 * it flags the running loader or expander and stops the service.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio266256_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; CANCEL is also caught earlier in onStartCommand so it
     * does not wait behind the running task.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_ACTIVE_TASKS = "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions and broadcasts (no Radio266256 segment),
     * so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * every name starts with getActionPrefix().
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_TASK_ERROR =
            "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.ERROR";

    /**
     * Private preferences file holding the status under STATUS_KEY, which outlives each service
     * instance.
     */
    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio266256.PlaylistManager";

    /**
     * Static so it survives the service stopping between intents; a later EXPAND or SAVE sees what
     * an earlier LOAD or EXPAND stored.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Only set to true, by CANCEL; since stopSelf follows, a fresh instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio266256_PlaylistManager() {
        super("Radio266256_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN; the preferences keep the last instance's
        // value until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared prefix of the action and broadcast names, not of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an EXPAND intent with EXTRA_SAVE_AFTER_EXPANDING saves
     * right after expanding in the same task.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller seed the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
               Radio266256_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // loadPlaylist treats any max age of 0 or less as no limit; an intent without this extra
        // would get the one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // no age limit
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, because every branch of onHandleIntent and its
        // helpers broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, when loader is the one savePlaylist created to write the playlist,
        // so a save is not flagged as a cancelled load.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            // interrupt playlist loading
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            // interrupt playlist expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Set before the filename check so readers see LOADING for the whole task,
                // including the error path.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent lacks
                // EXTRA_MAX_AGE_MILLISECS.
                final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
                final long maxPlaylistAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);

                if ((filename == null) || ("".equals(filename))) {
                    // (required parameter)

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcastError leaves out a null filename, so the error broadcast then
                    // carries only the status.
                    broadcastError(filename, null);

                } else {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

                    // Any of the three cancel flags wins over a loaded playlist, so
                    // currentPlaylist is only replaced when none is set, even though loadPlaylist
                    // may already have set FRESH and told AudioService.
                    if (cancelled ||
                        ((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist; the status stays the
                                // FRESH set by loadPlaylist.
                                currentPlaylist = playlist;

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }

                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }

                    }

                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot taken before expanding; playlistId is kept because the expansion result
                // may be null by the time an error is reported.
                playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Missing id extras default to 0, which is never a valid resource id, so
                    // getStringArray then throws Resources.NotFoundException out of
                    // onHandleIntent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String optionalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean autoSavePlaylist = false;

                    // A missing filename (null) passes the first test because "".equals(null) is
                    // false; savePlaylist then rejects it and reports ERROR_SAVING.
                    if ((!"".equals(optionalFilename)) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        autoSavePlaylist = true;
                    }

                    // Covers a CANCEL that arrived before this intent ran: it reports and returns
                    // without building an expander or touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else {
                        // expandPlaylist reads the static currentPlaylist itself, not the local
                        // snapshot.
                        playlist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (playlist != null) {
                            // EXPANDED is set and AudioService is told before the broadcast and
                            // before currentPlaylist is replaced.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }

                            // The save runs in the same task, so status moves EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING, and an EXPANDED broadcast
                            // precedes the SAVED or error one.
                            if (autoSavePlaylist) {
                                savePlaylist(playlist, optionalFilename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist: the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a null or empty filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);

            }
            else if (ACTION_CANCEL_ACTIVE_TASKS.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // onStartCommand runs on the main thread for every intent, so CANCEL acts at once instead
        // of after the task now running on the worker.
        if ((intent != null) && (ACTION_CANCEL_ACTIVE_TASKS.equals(intent.getAction()))) {

            cancelled = true;

            if (loader != null) {
                // interrupt playlist loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // cancel active tasks
            }

            if (expander != null) {
                // interrupt playlist expansion
                expander.cancel();
            }

            // stopSelf leads to onDestroy, whose super call quits the worker looper, so intents
            // queued behind the current one are dropped; the CANCEL intent itself is still passed
            // to super below.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The age is measured from the moment before loading: with a one-day limit (86,400,000 ms) and
     * loader.timestamp 90,000,000 ms before the start, the age exceeds the limit, so the status is
     * STALE and null is returned. A negative age, meaning a timestamp after the start, is also
     * STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null with status still LOADING; onHandleIntent then
                // sees loader.isCancelled() and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // (not interrupted or error)

                    final long playlistAgeMillisecs =
                            startTimeMillisecs - loader.timestamp;

                    if ((maxPlaylistAgeMillisecs <= 0) ||
                        ((playlistAgeMillisecs >= 0) &&
                                (playlistAgeMillisecs <= maxPlaylistAgeMillisecs))) {

                        // Only here does a load produce a playlist, and FRESH plus the
                        // AudioService notice happen before the caller's cancel check.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);    // playlist age
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);    // playlist file doesn't exist
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Builds a new Playlist from currentPlaylist's id, name, title, author, description and image
     * plus tracks from four string-array resources; returns null when there is no current playlist
     * or no Resources.
     */
    private Playlist expandPlaylist(final int filesResId, final int titlesResId,
                                    final int descriptionsResId, final int trackTypesResId) {

        Playlist result = null;
        final Resources resources = getResources();

        if ((currentPlaylist != null) && (resources != null)) {

            // Stored in the field before any work so onStartCommand and onDestroy can cancel it
            // mid-expansion.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

            if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);                    // TODO: error handling
                final String[] titles = resources.getStringArray(titlesResId);                  // (same)
                final String[] descriptions = resources.getStringArray(descriptionsResId);      // (same)
                final String[] trackTypes = resources.getStringArray(trackTypesResId);          // (same)

                expander.title = currentPlaylist.title;
                expander.author = currentPlaylist.author;
                expander.description = currentPlaylist.description;
                expander.image = currentPlaylist.image;

                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    /**
     * The parameter shadows the static field, so the playlist passed in is what gets written.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String filename) {
        boolean saved = false;

        if ((currentPlaylist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load's loader in the field, so a later cancel or onDestroy sees this
            // save loader instead.
            loader = new Playlist.PlaylistLoader(currentPlaylist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;

                // Broadcast only after save returns without an IOException and SAVED is stored.
                broadcastPlaylistSaved(filename);

            } catch (final IOException ioe) {
                ioe.printStackTrace();
                saved = false;
            }
        }

        // Covers both invalid arguments and a failed write; filename is only added to the error
        // broadcast when non-null.
        if (!saved) {
            // playlist not loaded or filename null, or
            // IOException when persisting the playlist

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field must be updated before any broadcastError call, because broadcastError puts
     * this.status into EXTRA_STATUS.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is on
                // disk before the task continues.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent taskErrorIntent = new Intent();
        taskErrorIntent.setAction(BROADCAST_TASK_ERROR);
        taskErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is always included; filename and playlist id are only added when non-null, so
        // receivers must handle either missing.
        taskErrorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            taskErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            taskErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(taskErrorIntent);
    }

}
