/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static getStatus helpers can read it
 * from any context. Results go out as local broadcasts, and the static currentPlaylist carries a
 * loaded or expanded playlist into later EXPAND and SAVE intents. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

/**
 * A service to load, save, and expand playlists in the background.
 */
public class Radio207703_PlaylistManager extends IntentService {

    /**
     * These are volatile because onHandleIntent assigns them on the worker thread while
     * onStartCommand and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; it is checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * This is the in-memory copy of the last status; broadcastError and the NOT_LOADED broadcast
     * put its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // The most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // Intent actions and extras for each action/broadcast type
    private final static String ACTION_LOAD =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.LOAD";
    private final static String ACTION_SAVE =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.SAVE";
    private final static String ACTION_EXPAND =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.EXPAND";
    private final static String ACTION_CANCEL =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.broadcast.ERROR";
    private final static String EXTRA_FILENAME =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_PLAYLIST_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The ACTION_ and BROADCAST_ strings begin with this prefix, but the EXTRA_ strings do not.
     */
    private static final String KEY_PREFIX =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.zalrabex.music90s.radio.Radio207703.PlaylistManager";
    private static final String KEY_STATUS =
            "STATUS";

    public Radio207703_PlaylistManager() {
        // Names the IntentService worker thread.
        super("Radio207703_PlaylistManager");
    }

    public static String getActionPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Creates an intent to load a playlist.
     * @param context The calling context.
     * @param filename The filename of the playlist to load.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio207703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a playlist of any age; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they work without a service
     * instance and reflect the last status that any instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Load a previously-saved playlist.
     * @param filename The name of the file describing the playlist.
     * @param maxAge  The maximum age of a playlist to load in milliseconds.  If a playlist is older
     *                than this then the status becomes STALE.  0 or less means no limit.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Stays null when the playlist is stale, missing, failed or cancelled; the status set here
        // tells the caller which.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request. Example:
                // with maxAge 86400000 and a timestamp 90000000 ms before now, the age exceeds
                // maxAge, so the status is STALE and null is returned. A timestamp in the future
                // gives a negative age, which is also treated as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail sets no status here; onHandleIntent detects
                // it through loader.isCancelled().
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is updated first, then the preference used by the static getters.
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made right after this already
                // sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN. Stored values come from name() in saveStatus, so valueOf
        // maps them back to the same constant.
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, "UNKNOWN"));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but not while saving, because savePlaylist also uses
        // the loader field and its write should finish.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Load a playlist file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms = 24 × 60 × 60 × 1000) when the extra is
                // absent; createLoadIntent always sets 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading as a CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                        (loader !=null && loader.isCancelled()) ||
                        ((expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        // Notify registered receivers that a playlist has been loaded.

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                        // Notify that the attempt to load the playlist has failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand a playlist
                final Playlist currentPlaylist =
                        Radio207703_PlaylistManager.currentPlaylist;
                // Expansion needs a playlist from an earlier load, expansion or setCurrentPlaylist
                // call.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = currentPlaylist.id;
                // Each array id defaults to 0, which is not a valid resource id, so callers must
                // supply all four.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;
                // A CANCEL that arrived before this point ends the request before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                 currentPlaylist.title);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Copies the current playlist's metadata, so the expanded playlist
                            // keeps the same id, title, description, category, source and options.
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.source = currentPlaylist.source;
                            expander.options = currentPlaylist.options;
                            // Tracks come from the four parallel arrays, and the built playlist
                            // becomes the result.
                            playlist =
                                    expander.addTracks(
                                            files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during building overrides any playlist
                // that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before receivers get the broadcast.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify registered receivers that the expanded playlist is available.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio207703_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving comes after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to a file
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; a null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Wraps the playlist in a new loader to write it. Storing it in the loader field while the
     * status is SAVING is what makes onDestroy leave it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Set again here because the expand path arrives with the status EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status field, so callers set the status first. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells receivers which file was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
