/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, one queued intent at a time on the IntentService worker thread. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll progress through getStatus and the is* helpers, and results go out as local
 * broadcasts. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so those two need an earlier successful LOAD or a setCurrentPlaylist call. CANCEL
 * is acted on in onStartCommand on the main thread rather than waiting in the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on separate handler threads.
 */
public class Radio112566_PlaylistManager extends IntentService {
    /**
     * 24 * 3,600,000 ms = 86,400,000 ms; this age limit applies only when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000L;  //24hrs

    // Key of the status in SharedPreferences
    private static final String KEY_STATUS = "STATUS";

    /**
     * Serves both loading and saving and is replaced on each load or save; it is volatile because
     * onStartCommand and onDestroy run on the main thread and cancel it while the worker thread is
     * using it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /**
     * Created afresh for each EXPAND; the main thread may cancel it while addTracks or build runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared across intents and with
     * callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    public Radio112566_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio112566_PlaylistManager");
    }

    /**
     * Shared prefix for actions and broadcasts. Being a method, it can be called from the static
     * initializers below.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio112566.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last persisted status, so it works from any component without binding; returns
     * UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must be the same preference file name that saveStatus writes to.
        final SharedPreferences prefs = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio112566.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                final String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Builds a LOAD intent with max age 0, which loadPlaylist treats as no age limit, so any
     * existing file counts as fresh; the caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent in = new Intent(Radio112566_PlaylistManager.ACTION_LOAD, null, context, Radio112566_PlaylistManager.class);
        in.putExtra(Radio112566_PlaylistManager.EXTRA_FILENAME, fileName);
        in.putExtra(Radio112566_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return in;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so a status stays in effect until the next setStatus
     * call overwrites it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, ACTION_LOAD is getActionPrefix() followed by "action.LOAD".
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions and broadcasts. Receivers must use
     * these constants, not getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long value; 0 or less disables the age check, and when it is absent the 24-hour default
     * applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name(), e.g. "NOT_FOUND".
     */
    public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance to send broadcast inside the app
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load, but not when status is SAVING, so a save already under way
        // is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts so isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A missing or empty name skips loading and goes straight to ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    // Returns a playlist only when loadPlaylist reached FRESH; otherwise it
                    // returns null and status holds the reason.
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Treats the run as cancelled if the CANCEL flag, the loader or an expander
                    // left from an earlier EXPAND in this instance reports cancellation.
                    if (!cancelled
                        && (playlistStorage == null || !playlistStorage.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success and before the
                                // broadcast, so receivers calling getCurrentPlaylist see the new
                                // playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status sent here is normally STALE, NOT_FOUND or ERROR_LOADING,
                            // as set by loadPlaylist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // A playlist already loaded is dropped, and currentPlaylist keeps its
                        // previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied to a local so a concurrent setCurrentPlaylist cannot
                // change the playlist partway through expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // A missing extra gives id 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must supply
                    // all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean saveAfter = false;
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns off the save. A null name still lets saveAfter be
                    // true, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    // Checked before any resources are read; the early return leaves
                    // CANCELLED_EXPANDING as the final status.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and name here, and the lines below copy the
                            // remaining metadata from the current playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                playlistExpander.description = playlist.description;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.image = playlist.image;
                                playlistExpander.station = playlist.station;

                                // The four arrays are passed together, so the tracks come from all
                                // four resources.
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during addTracks or build wins over any result, so a built
                    // playlist is thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one only after
                            // AudioService has been notified.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast; savePlaylist then moves the persisted
                        // status on to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever LOAD or EXPAND last published; a null playlist gives
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is new enough;
     * in every other case it returns null with status set to STALE, ERROR_LOADING or NOT_FOUND, or
     * with status still LOADING after a cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                Playlist playlist = null;

                // Age is measured from the moment the load starts. Example: start 100,000,000 and
                // timestamp 90,000,000 give an age of 10,000,000, which is within 86,400,000, so
                // the playlist is FRESH.
                long start = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // When the load was cancelled, status is not touched here and stays LOADING; the
                // caller reports the cancellation.
                if (!playlistStorage.isCancelled()) {
                    if (!playlistStorage.hasFailed()) {
                        long lastModified = playlistStorage.timestamp;
                        long age = start - lastModified;
                        // A negative age, meaning a timestamp later than start, counts as STALE
                        // unless the limit is 0 or less.
                        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                            playlist = playlistStorage.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist before the LOADED broadcast is
                            // sent.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return playlist;

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Saves through a fresh loader that wraps the playlist, then broadcasts either SAVED or an
     * error that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader used for loading, so a later CANCEL marks the save's loader.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (playlistStorage == null) {
            return;
        }
        try {
            playlistStorage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates both the field and the persisted copy, so in-process readers and getStatus agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Remember status with SharedPreferences
        saveStatus(KEY_STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread because a queued CANCEL would reach
        // onHandleIntent only after the current work finished. The intent is still passed to
        // super, which queues it, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel any in-progress transfer operations
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stop this service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Persists the status in SharedPreferences
    private void saveStatus(String key, PlaylistStatus statusCode) {
        SharedPreferences prefs = this.getSharedPreferences(
            "com.zalrabex.music90s.radio.Radio112566.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusCode.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // Broadcasts an error with the current status
    private void broadcastError(String fileName, String playlistId) {
        // The status name is always included; file name and playlist id are added only when
        // non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
