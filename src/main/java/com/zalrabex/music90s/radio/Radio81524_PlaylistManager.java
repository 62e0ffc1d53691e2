/*
 * Runs playlist load, expand and save requests on the service's worker thread, one queued intent
 * at a time, and reports each outcome both as a local broadcast and as a status name kept in
 * shared preferences. A LOAD reads a playlist file, checks its age and, on success, makes it the
 * static current playlist. Later EXPAND and SAVE requests take that playlist as their input.
 * EXPAND adds tracks from four string-array resources named in the intent, replaces the current
 * playlist with the result, and can save it. CANCEL intents mark the loader and expander
 * cancelled, and the worker checks those marks once a load or expansion returns. Static helpers
 * read the stored status so other components can tell what work is under way.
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
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand runs
 * on the main thread. That is why CANCEL can take effect during a LOAD or EXPAND. Status is also
 * written to shared preferences so other components can read it through getStatus.
 */
public class Radio81524_PlaylistManager extends IntentService
{
    /**
     * Every ACTION_ and BROADCAST_ string below starts with this prefix, which getActionPrefix
     * returns; the EXTRA_ keys use a different stem and do not match it.
     */
    private static final String ACTION_BASE_PLAYLIST_MANAGER = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.";
    private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * broadcastError sends this action for every failure and cancellation, whether from loading,
     * expanding or saving; receivers tell them apart by the STATUS extra.
     */
    private static final String BROADCAST_PLAYLIST_EXPANSION_ERROR = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent applies a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_UPDATING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SP_PLAYLIST_MANAGER_NAME = "com.zalrabex.music90s.radio.Radio81524.PlaylistManager";
    private static final String SP_PLAYLIST_MANAGER_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE read it, and LOAD, EXPAND and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the loader from the latest load or save; volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the value last passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /** Set once a CANCEL request has been received. */
    private volatile boolean cancelled;

    public Radio81524_PlaylistManager()
    {
        super("Radio81524_PlaylistManager");
        // UNKNOWN is set only in memory; shared preferences keep whatever an earlier instance
        // stored until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that asks this service to load the playlist with the given filename.
     *
     * @param context The context.
     * @param filename The filename to be loaded.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component sends the intent to this service only, and the LOAD action
        // selects the load branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio81524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 == never stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_BASE_PLAYLIST_MANAGER;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        // Replaces the playlist that later EXPAND and SAVE requests use, without changing the
        // status or sending a broadcast.
        currentPlaylist = pl;
    }

    /**
     * Cancels any load or expansion still running when the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // While saving, playlistStore holds the saver created by savePlaylist, so its state is
        // left unchanged here.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null) {
                if (this.playlistStore.isPending()
                || this.playlistStore.isRunning()) {
                    // Cancels by writing the state field directly, the same way onStartCommand
                    // does.
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending()
            || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Performs a save of the given playlist, using the given filename.
     * Updates status before and after, and broadcasts PLAYLIST_SAVED on success.
     * If there is a problem, sets the status to ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the stored loader, so a later CANCEL or onDestroy sees this saver rather
            // than the last loader.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or after an IOException; a null filename is then left out
        // of the error broadcast.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns null when the read is cancelled or failed, when the playlist is stale, or when it is
     * missing or unreadable. A cancelled read sets no status, so status stays LOADING; a failed
     * read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist newPlaylist = null;
        long accessedMillis;
        long playlistAgeMillis;
        // A new loader for each call, kept in the field so a CANCEL on the main thread can mark it
        // while load is still working.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // Taken before the load, so the time the load itself takes is not added to the
                // playlist's age.
                accessedMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // Cancellation and failure are read from the loader's state after load returns,
                // not caught as exceptions.
                if ( this.playlistStore.isCancelled() ||
                     this.playlistStore.hasFailed() ) {
                    if (!this.playlistStore.isCancelled()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: accessed at 1,000,000 with a timestamp of 400,000 gives an age of
                // 600,000, which is fresh under a one-day limit of 86,400,000. A negative age
                // means the timestamp is later than the access time, and is treated as stale.
                playlistAgeMillis = (accessedMillis - this.playlistStore.timestamp);
                if (maxAgeMillis > 0 &&
                    (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return newPlaylist;
                }
                newPlaylist = this.playlistStore.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation and before currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /*
     * Handles LOAD, EXPAND and SAVE requests, updating the status as it goes
     * and broadcasting the result or an error.
     * If the playlist was successfully loaded or expanded, it's set as the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any of these three checks ends the request as CANCELLED_LOADING, even when a
                    // playlist was read. In that case AudioService has already been notified.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (this.playlistStore != null && this.playlistStore.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // An expander left over from an earlier EXPAND in this instance stays in the
                    // field, so its cancelled state also ends this LOAD.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Radio81524_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers whether it was STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                }
                // Reached when the filename extra is missing or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Takes whatever LOAD or setCurrentPlaylist left; if that is null, the request
                // ends below with ERROR_EXPANDING and no filename or id.
                final Playlist  unexpandedPlaylist = Radio81524_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist  expandedPlaylist = null;
                    final String playlistId = unexpandedPlaylist.id; 
                    // A missing extra gives ID 0. getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find, and nothing here
                    // catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test. With the flag set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_UPDATING, false));
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    else if (unexpandedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the tracks are added, so a CANCEL can
                            // reach it during addTracks.
                            this.playlistExpander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the title, genre, description and
                                // artwork of the one it replaces.
                                this.playlistExpander.title = unexpandedPlaylist.title;
                                this.playlistExpander.genre = unexpandedPlaylist.genre;
                                this.playlistExpander.description = unexpandedPlaylist.description;
                                this.playlistExpander.artwork = unexpandedPlaylist.artwork;
                                expandedPlaylist = this.playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion overrides even a non-null
                    // result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Status is EXPANDED before AudioService and the receivers hear of it, so
                        // getStatus agrees with the broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, and is called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio81524_PlaylistManager.currentPlaylist = expandedPlaylist; 
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the broadcast, so the status moves on to SAVING and then
                        // SAVED or ERROR_SAVING after receivers were told EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or moves straight to ERROR_SAVING
                // on invalid input.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Reads the current playlist when this intent's turn comes, after any earlier
                // queued LOAD or EXPAND has replaced it.
                final Playlist playlist = Radio81524_PlaylistManager.currentPlaylist;
                this.savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    /*
     * If called with the CANCEL action, flags the cancellation, tells any running
     * load or expansion to stop, then calls stopSelf. Every intent is then
     * passed through to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class sets the flag back to false, so it stays set for the rest
                // of this instance.
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stops the service once handling ends; onDestroy then cancels any loader or
                // expander still pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Writes the status to shared preferences, where getStatus can find it.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcastError reads it to fill the STATUS extra.
        this.status = status;
        writeStatus(SP_PLAYLIST_MANAGER_KEY_STATUS, this.status);
    }

    private void writeStatus(String keyName, PlaylistStatus status)
    {
        final SharedPreferences prefs = this.getSharedPreferences(SP_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes synchronously on the calling thread, so getStatus sees the new
                // value as soon as this returns; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper cWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cWrapper.getSharedPreferences(SP_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        // If the key was never written, getStatus returns UNKNOWN.
        if (prefs != null && prefs.contains(SP_PLAYLIST_MANAGER_KEY_STATUS)) {
            // Enum valueOf throws IllegalArgumentException for any stored name that is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf( prefs.getString(SP_PLAYLIST_MANAGER_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    private void broadcastSaved(String filename)
    {
        // Build the intent to broadcast the saved status...
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // app's process.
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Build the intent to broadcast the error status...
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_EXPANSION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call tells receivers which operation failed or was
        // cancelled.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        // Add to the error intent whatever information we have.
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cWrapper)
    {
        PlaylistStatus status = Radio81524_PlaylistManager.getStatus(cWrapper);
        // True while a load or expansion is recorded as in progress, according to the last status
        // written to preferences.
        return status == PlaylistStatus.LOADING ||
               status ==  PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cWrapper)
    {
        PlaylistStatus status = Radio81524_PlaylistManager.getStatus(cWrapper);
        // Uses the same stored status, so it can lag behind the service if another component
        // overwrote it.
        return status == PlaylistStatus.SAVING ||
               status ==  PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cWrapper)
    {
        PlaylistStatus status = Radio81524_PlaylistManager.getStatus(cWrapper);
        // Returns false for every status but EXPANDING, UNKNOWN included.
        return status == PlaylistStatus.EXPANDING;
    }
}
