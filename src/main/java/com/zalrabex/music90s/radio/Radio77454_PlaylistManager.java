/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request records a PlaylistStatus through setStatus, which keeps it in a volatile field and
 * also persists it to private shared preferences, so the static getStatus and is… helpers can read
 * it from any context. Loading and expanding store their result in the static currentPlaylist,
 * tell AudioService, and report through local broadcasts; saving writes either currentPlaylist or
 * a freshly expanded playlist. A cancel intent is caught in onStartCommand on the main thread,
 * where it flags the service, the loader and the expander while queued work is still pending.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a separate handler thread.
 */
public class Radio77454_PlaylistManager extends IntentService {
    // Constants
    static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.LOAD";
    /**
     * Expanding needs currentPlaylist already set, by an earlier load or by setCurrentPlaylist,
     * plus four string array resource ids in the extras.
     */
    static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.EXPAND";
    /**
     * Saves whatever currentPlaylist holds to the file named by EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand as soon as it is delivered; by the time onHandleIntent dequeues
     * it, there is nothing left to do.
     */
    static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.action.CANCEL";
    // Broadcasts (local, i.e. intra-process)
    static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without cancellation; EXTRA_STATUS then says
     * why.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS holding the status name at send time, plus the filename or the playlist
     * id when known.
     */
    static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.broadcast.ERROR";
    // Intent extras
    static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    /**
     * A long value. Zero or less turns off the age check, and an intent without it defaults to one
     * day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID"; //resource id of a string array holding the files
    static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID"; //resource id of a string array holding titles of files
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //resource id of a string array holding descriptions of files
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //resource id of a string array holding the types of tracks in "files"
    static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    // Preferences constants
    private static final String SHARED_PREFERENCES_NAME = "com.zalrabex.music90s.radio.Radio77454.PlaylistManager";
    /**
     * Key under which setStatus stores PlaylistStatus.name().
     */
    private static final String PREF_STATUS = "STATUS";
    // Instance fields
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set to true only in onStartCommand; the load and expand paths check it.
     */
    private volatile boolean cancelled;
    // Loader and expander of the current work
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The most recent expander. onStartCommand and onDestroy may cancel it from the main thread
     * while onHandleIntent is still building with it.
     */
    private volatile Playlist.PlaylistExpander builder;
    // Static field holding the current Playlist.
    private static Playlist currentPlaylist;

    public Radio77454_PlaylistManager() {
        super("Radio77454_PlaylistManager");
        // Starts as UNKNOWN in memory only; preferences keep whatever an earlier instance last
        // wrote until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader and expander still at work when we are destroyed
        if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // While the status is SAVING, the loader holds the playlist being written, so it is
            // left alone; otherwise a pending or running load is marked cancelled by setting its
            // state directly.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context c, String filename) {
        // The explicit class targets this service directly. A max age of 0 disables the staleness
        // check in loadPlaylist, so any saved copy is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio77454_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A read that
     * fails without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Each call replaces the shared loader, so onStartCommand and onDestroy can cancel this
        // load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Captured before load(), so the age is measured from when the request started,
                // not from when reading ended.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only build the playlist if loading was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: now 10000, timestamp 4000 and max 5000 give an age of 6000, so
                    // STALE. A negative age, meaning a timestamp ahead of the clock, is also
                    // stale. A stale file returns null without telling AudioService.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent publishes it as
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else if (!loader.isCancelled()) {
                    // A cancelled load sets no status here; onHandleIntent reports
                    // CANCELLED_LOADING once it sees the flags.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND apart from ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exceptions end up here with the result still null.
            setStatus(errorStatus);
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance is
     * alive. A missing key gives UNKNOWN; a stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio77454.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio77454_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once as ERROR_SAVING, so
        // ACTION_SAVE before any playlist is set reports an error.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by one wrapping the playlist; onDestroy leaves it alone because
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        boolean ok = true;
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
        }
        // Success is known only from the absence of an IOException.
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field before preferences, so a following broadcastError, which reads the field,
     * sees the status just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // Stores the enum name, which getStatus turns back into a constant with valueOf.
                editor.putString(name, value.name());
                // commit() writes synchronously, so getStatus() sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failing status first, because the extra carries whatever status holds at
     * that moment.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, not the field, so they answer for whichever instance
     * last wrote it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used only when the extra is missing; createLoadIntent
                // always sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three signals counts: the service-wide flag, the loader just used, or
                    // the latest expander, which may be left over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers calling
                            // getCurrentPlaylist find the new playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        }
                    } else {
                        final Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once; the rest of this branch works on this snapshot even if
                // currentPlaylist changes.
                Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourceId = source.id;
                    // Each resource id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag. A null filename passes this test and then fails
                    // inside savePlaylist as ERROR_SAVING, while an empty one skips saving.
                    final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The id and title come from the source, so the expanded playlist
                            // keeps the same id; the other metadata is copied below.
                            builder = new Playlist.PlaylistExpander(source.id, source.title);
                            if (builder != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                builder.description = source.description;
                                builder.artworkUrl = source.artworkUrl;
                                builder.genre = source.genre;
                                builder.version = source.version;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during building takes priority even
                    // if build() returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Playlist expandedPlaylist = playlist;
                        // AudioService and currentPlaylist both get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (savePlaylist) {
                            // Saving the expanded copy moves the status on from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // With no current playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Cancel requests are handled here so they take effect before queued work runs
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the worker dequeues it, so a
        // cancel reaches the loader or expander that is in flight.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Also stops the service; super.onStartCommand still queues the cancel intent, and
            // onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
