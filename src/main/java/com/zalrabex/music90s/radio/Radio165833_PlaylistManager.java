/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * queued intent at a time, while cancellation is handled on the main thread in onStartCommand.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static query methods can read it from other components without a service instance. Results
 * go out as local broadcasts. The shared static currentPlaylist links the actions: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it. Successful loads and expansions are also passed to
 * AudioService.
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

public class Radio165833_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the latest status, which broadcastError and the not-loaded broadcast send
     * by name and onDestroy checks. Fields are volatile because onDestroy and onStartCommand use
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives each service instance. It is the input to EXPAND and SAVE, and a
     * successful LOAD or EXPAND or a call to setCurrentPlaylist sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the most recent load or save, replaced on every call and marked CANCELLED from the
     * main thread by a CANCEL intent or onDestroy.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander of the most recent EXPAND. It stays set after that intent ends, so a later LOAD
     * also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared here, so afterwards a later LOAD in this instance
     * reports CANCELLED_LOADING and a later EXPAND with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Radio165833_PlaylistManager() {
        super("Radio165833_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.LOAD", null, context, Radio165833_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved file loads as
        // fresh. Without this extra, onHandleIntent would default to 86400000 ms, one day.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or its read failed, with a matching
     * status set. A cancelled read also returns null but leaves the status as the caller set it
     * (LOADING). Only a fresh playlist reaches AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before the read, so the time the read takes does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // For a cancelled read, onHandleIntent then sees store.isCancelled() and sets
                // CANCELLED_LOADING.
                if ((this.store.isCancelled()) || (this.store.hasFailed())) {
                    if (this.store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAge 86400000 and a file saved 90000000 ms before now, age
                // exceeds maxAge and the result is STALE. A timestamp later than now gives a
                // negative age, which is also STALE.
                long age = now - this.store.timestamp;
                // A max age of zero or less never makes the saved file stale
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation, so a CANCEL that arrives after the read does not stop this call
                // but still turns the final status into CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and gives
     * UNKNOWN when nothing has been stored yet. valueOf would throw IllegalArgumentException for a
     * string that is no PlaylistStatus name, which setStatus never writes.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.zalrabex.music90s.radio.Radio165833.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * Action and broadcast names in this class begin with this prefix. Extra keys use a different
     * prefix without the Radio165833 segment, so they cannot be built from it.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio165833.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Both failure paths set ERROR_SAVING before broadcastError, which sends the status from the
     * field, and success sets SAVED and sends PLAYLIST_SAVED. A null or empty filename fails
     * before any file access, and when the filename is null the error broadcast carries no
     * filename extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader of any earlier load. While the status is SAVING, onDestroy leaves
        // this store alone, though a CANCEL intent still marks it CANCELLED.
        this.store = new Playlist.PlaylistLoader(playlist);
        if (this.store == null)
            return;
        try {
            this.store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, and the preference write uses commit, which writes synchronously, so
     * getStatus in this process sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        persistStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.zalrabex.music90s.radio.Radio165833.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stores the enum name so getStatus can map it back with valueOf.
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the status first. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, which keeps the last value written, so they report
     * the most recent step rather than whether a worker is running now.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = getStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onCreate runs before any intent
        // is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load loader is marked
        // CANCELLED, and a pending or running expander is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.store != null)) {
            if ((this.store.isPending()) || (this.store.isRunning()))
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename check, so the persisted status says
                // LOADING while the read runs and isLoadingOrExpanding reports true.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked after the read. A CANCEL intent, a cancelled loader or a cancelled
                // expander left from an earlier EXPAND each replace the result, even a FRESH load,
                // with CANCELLED_LOADING.
                if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Intent resultIntent = null;
                if (loadedPlaylist != null) {
                    resultIntent = new Intent();
                    resultIntent.setAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist get this playlist.
                    currentPlaylist = loadedPlaylist;
                    resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                    resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcaster.sendBroadcast(resultIntent);
                } else {
                    resultIntent = new Intent();
                    resultIntent.setAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(resultIntent);
                }
            } else if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a longer playlist from the current one plus tracks from four string-array
                // resources named by the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Intent resultIntent = null;
                Playlist expandedPlaylist = null;
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, which is never a valid resource id, so
                    // callers must supply all four extras or getStringArray throws.
                    int filesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                    // True only when the flag extra is true and the filename is not empty. A null
                    // filename with the flag set still gives true, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) || (!intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
                    // Cancellation is checked once here before building and again afterwards
                    // through the expander, since onStartCommand can cancel at any moment.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // The source's description, author, genre and image URL are copied
                                // onto the expander, along with the id and name passed to its
                                // constructor.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.genre = sourcePlaylist.genre;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during building discards the result even if build returned a
                    // playlist, and the error broadcast names the source id.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The order is status, then AudioService, then currentPlaylist and the
                        // broadcast, and only then the optional save, which moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.SAVE".equals(action)) {
                // The save reads currentPlaylist, so a null playlist or a missing filename fails
                // inside savePlaylist with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued, so a CANCEL
     * reaches a LOAD or EXPAND already running on the worker thread. The cancel intent is still
     * passed to super and later reaches onHandleIntent, which does nothing for it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.zalrabex.music90s.radio.Radio165833.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.store != null)
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf ends the service, and onDestroy then cancels again any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
