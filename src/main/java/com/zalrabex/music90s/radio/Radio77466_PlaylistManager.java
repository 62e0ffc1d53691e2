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

/**
 * Background IntentService for interacting with playlists.  Supports:
 * <ul>
 * <li>LOAD - load a playlist from a filename and stores it as the current playlist
 * <li>EXPAND - expands the current playlist with track data from resource arrays
 * <li>SAVE - saves the current playlist
 * <li>CANCEL - cancels any pending operations
 * </ul>
 */
public class Radio77466_PlaylistManager extends IntentService {

    /** Intent action prefix */
    private final static String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77466.PlaylistManager.";

    /** Intent extra prefix */
    private final static String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";

    /** Intent action to load a file into the current playlist */
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Handled in onStartCommand on the calling thread, not in the queue, so it can stop work
     * already running on the worker thread.
     */
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Intent action to expand the current playlist */
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Intent action to save the current playlist in local storage */
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Intent extra for the filename parameter associated with LOAD or SAVE */
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /** Intent extra for the tracks resource id parameter associated with EXPAND */
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /** Intent extra for the titles resource id parameter associated with EXPAND */
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /** Intent extra for the descriptions resource id parameter associated with EXPAND */
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /** Intent extra for the track types resource id parameter associated with EXPAND */
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /** Intent extra for the maximum loader file age in milliseconds */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /** Intent extra for the flag that causes the current playlist to be saved after expanding */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /** Intent extra for the status parameter associated with PLAYLIST_NOT_LOADED and ERROR */
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Broadcast Intent action sent when the playlist is loaded.
     * Any extra information is included in the Intent.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Broadcast Intent action sent when the playlist could not be loaded */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast Intent action sent when the playlist is expanded */
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast Intent action sent when the playlist is saved */
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Broadcast Intent action sent when an error occurs */
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Intent extra in broadcast Intents: the playlist id */
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Number of milliseconds worth of playlist caching - default is one day (24 hours) */
    private final static int DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;

    /** Shared preferences for the status of the current PlaylistManager */
    private final static String PREFERENCES = "com.zalrabex.music90s.radio.Radio77466.PlaylistManager";

    /** Current playlist managed by this instance of PlaylistManager */
    private static Playlist currentPlaylist;

    /**
     * Last status set by this instance. setStatus also writes it to shared preferences, which is
     * where getStatus reads it from.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Used to load and save playlist data */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Used to expand the current playlist */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** Local broadcast manager, used when broadcasting Intents (to activities in the same process) */
    private LocalBroadcastManager broadcastManager;

    /** Indicates if the user has cancelled the current operation */
    private volatile boolean cancelled;

    /**
     * Constructs a new Radio77466_PlaylistManager.
     */
    public Radio77466_PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled on that thread
        // one at a time, in arrival order.
        super("Radio77466_PlaylistManager");
    }

    //=====================================================================

    /**
     * Gets the PlaylistManager action prefix.
     * @return PlaylistManager action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Initializes the Radio77466_PlaylistManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it must be set before onHandleIntent runs.
        // IntentService calls onCreate before handling any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Releases the Radio77466_PlaylistManager.
     */
    @Override
    public void onDestroy() {
        // The loader field also holds the saving loader. It is left alone during SAVING so that
        // destroying the service does not cancel a save in progress.
        if (status != PlaylistStatus.SAVING) {
            // cancel any loader work in progress
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, including during a save that follows an
        // expansion.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles each of the action types with syncronized background execution (until the Intent queue is empty).
     * Handles Intent actions:
     * <ul>
     * <li>LOAD - load a playlist from a filename and stores it as the current playlist
     * <li>EXPAND - expands the current playlist with track data from resource arrays
     * <li>SAVE - saves the current playlist
     * <li>CANCEL - cancels any pending operations
     * </ul>
     * @param intent Intent containing playlist manager action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is set.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING); // tell everyone we are going to try to load a playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // sends 0, which turns off the age check entirely.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty name never reaches the loader. The error broadcast has no
                // filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // try loading a playlist from the given filename
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns. The expander is also
                    // checked because a CANCEL marks both helpers.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                        // get out if the user cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers not found, stale and IO errors. EXTRA_STATUS names the
                    // reason.
                    if (playlist == null) {
                        // broadcast a failure - make sure to include the file that we tried to open
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    // if we got this far, we have just loaded the playlist
                    if (playlist != null) {
                        // now broadcast that the current playlist has been LOADED and changed
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        // also include the filename that was loaded
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            // end ACTION_LOAD

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING); // tell everyone we are going to start expanding the playlist
                // use the current Playlist
                final Playlist playlist = currentPlaylist;
                // Kept outside the branch so error broadcasts after expansion can still carry the
                // id.
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four arrays are required. A missing extra gives id 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null name passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Once set, cancelled is never cleared by this class, so every later request
                    // to this instance is reported as cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist == null) {
                            expandedPlaylist = null;
                        } else {
                            final Resources resources = getResources();
                            if (resources == null) {
                                expandedPlaylist = null;
                            } else {
                                // A new expander is made per request and stored in the field so
                                // onStartCommand and onDestroy can cancel it.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander == null) {
                                    expandedPlaylist = null;
                                } else {
                                    final String[] tracks = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata comes from the current playlist so the expanded one
                                    // keeps it.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.source = playlist.source;

                                    // expand with the tracks from the resource arrays
                                    final Playlist playlistExpanded = playlistExpander.addTracks(
                                            tracks, titles, descriptions, trackTypes).build();
                                    // The copy is what becomes the current playlist and what gets
                                    // saved.
                                    expandedPlaylist = playlistExpanded != null ? playlistExpanded.copy() : null;
                                }
                            }
                        }
                    }

                    // Checked after expand returns. A cancel during expansion discards the result
                    // and leaves the current playlist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // stop here if user has cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            // currentPlaylist is replaced only below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting, as with LOAD.
                                currentPlaylist = expandedPlaylist;
                                // also include the new Playlist ID
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so listeners then see
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // EXPAND needs a current playlist, set by an earlier LOAD or by
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            // end ACTION_EXPAND

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // never gets here, since cancel shuts down the service immediately
            }
        }
    }

    /**
     * Called when we receive a start message. Intercepts CANCEL messages before allowing the default implementation to run.
     * @param intent the Intent that was passed into {@link Context#startService}
     * @param flags 0 or some combination of START_FLAG_REDELIVERY and START_FLAG_RETRY
     * @param startId A unique integer representing this specific request to start
     * @return see {@link Service#START_STICKY}, {@link Service#START_NOT_STICKY}, {@link Service#START_REDELIVER_INTENT}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy. A CANCEL waiting in the queue
        // would only run after the work it is meant to stop.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Still called so IntentService tracks the start id. This also queues the CANCEL intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets a load Intent for the given filename.
     * @param context Context
     * @param filename String min length 1
     * @return Intent to be received by PlaylistManager
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                Radio77466_PlaylistManager.ACTION_LOAD, null, context, Radio77466_PlaylistManager.class);
        intent.putExtra(Radio77466_PlaylistManager.EXTRA_FILENAME, filename);
        // A zero maximum age accepts the stored file however old it is.
        intent.putExtra(Radio77466_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the given filename playlist.  Sets the status.
     * @param filename String
     * @param maxAgeMillis long
     * @return Playlist loaded, or null if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so a CANCEL or onDestroy can mark it cancelled while load runs.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) try {
            // Taken before loading, so time spent reading the file does not count toward its age.
            final long nowMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed()) {
                // get out if cancelled or failed
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: now = 90,000,000 and timestamp = 3,600,000 gives an age of 86,400,000. That
            // is exactly one day, so the default still accepts it. A negative age, from a
            // timestamp ahead of the clock, counts as stale unless maxAgeMillis <= 0.
            final long fileAgeMillis = nowMillis - playlistLoader.timestamp;
            // only use the loaded file if it is "fresh"
            if (maxAgeMillis <= 0l
                    || (fileAgeMillis >= 0l && fileAgeMillis <= maxAgeMillis)) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before it becomes current and before the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                // A stale file yields null. The caller then broadcasts NOT_LOADED with status
                // STALE.
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Sets the status and updates the PlaylistStatus preference.
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted under "STATUS". getStatus and the is... helpers read this same key.
        putStatus("STATUS", status);
    }

    /**
     * Broadcasts the given error, if specified, and the playlist id.
     * @param filename String filename with error, or null
     * @param playlistId String playlist id with error, or null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the given playlist to a file.
     * @param playlist Playlist to save
     * @param filename String file to save into
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING); // tell everyone we are going to start saving the playlist
            // Replaces any loader left from LOAD. onDestroy leaves this one uncancelled while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // notify our receiver that the playlist has been saved
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // assume a save error, when save fails
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Gets the playlist currently being managed.
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the localy cached global current playlist.
     * Note that the status is not affected, and if you are going to have someone use the new playlist,
     * you need to set the playlist status as well.
     * @param playlist Playlist new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // A static field, shared by all instances. It outlives this service for as long as the
        // process runs.
        currentPlaylist = playlist;
    }

    /**
     * Gets the PlaylistStatus of the current PlaylistManager.
     * @param context ContextWrapper
     * @return PlaylistStatus current status, or UNKNOWN if not currently set
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES, MODE_PRIVATE);
        if (preferences != null
                && preferences.contains("STATUS")) {
            final String resultText = preferences.getString("STATUS",	PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name.
            // putStatus only ever writes name().
            result = PlaylistStatus.valueOf(resultText);
        }
        return result;
    }

    /**
     * Gets a boolean indicating if the PlaylistManager is currently EXPANDING a playlist.
     * @param context ContextWrapper
     * @return boolean true if PlaylistManager is currently expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a boolean indicating if the PlaylistManager is currently LOADING or EXPANDING a playlist.
     * @param context ContextWrapper
     * @return boolean true if PlaylistManager is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets a boolean indicating if the PlaylistManager is currently SAVING or EXPANDING a playlist.
     * @param context ContextWrapper
     * @return boolean true if PlaylistManager is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Puts a new status into the Preferences table so anyone can know the current
     * status of the PlaylistManager.
     * @param key String key
     * @param statusValue PlaylistStatus
     */
    private void putStatus(String key, PlaylistStatus statusValue) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // store the status in the preferences
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that the current playlist has been saved.
     * @param filename String filename that has been saved
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
