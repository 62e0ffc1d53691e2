/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent picks the
 * branch by action, and each branch records progress through setStatus, which keeps the status in
 * a field and in shared preferences so the static getStatus helpers can read it without a service
 * instance. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled on the
 * main thread in onStartCommand by flagging the volatile loader, expander and cancelled fields
 * that the worker checks.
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

public class Radio77453_PlaylistManager extends IntentService{
    /**
     * Action and broadcast names start with this prefix; the extra keys below use another
     * namespace, so the prefix does not cover them.
     */
    private static final String PREFIX = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.";
    /**
     * Names the preferences file that holds the KEY_STATUS entry, written by setStatus and read by
     * the static getStatus.
     */
    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives a single service instance; LOAD and EXPAND set it before
     * broadcasting, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy on the main thread read them to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
     * NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it on the worker
     * thread.
     */
    private volatile boolean cancelled;

    public Radio77453_PlaylistManager() {
        super("Radio77453_PlaylistManager");
    }

    /**
     * Always puts the max-age extra, so the one-day default that onHandleIntent applies to intents
     * without it never takes effect for intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio77453_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        long maxAge = 0L; // 0 disables the age check
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return load;
    }

    // loadPlaylist(): does NOT broadcast any messages -- client should do that on success.
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Storing the loader in the field lets onStartCommand and onDestroy mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // Captured before loading and compared with loader.timestamp below to get the
            // playlist's age.
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel returns null without touching status, so the caller's LOADING stays in
            // place; an error sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;// Canceled or Error loading
            }
            // For example a start of 90,000,000 and a timestamp of 10,000,000 give 80,000,000 ms,
            // under the one-day default of 86,400,000, so the playlist is kept; a timestamp after
            // the start gives a negative age, which counts as stale just like one over maxAge.
            long loadTimeMillis = startTime - loader.timestamp;// time since the loader's timestamp
            if (maxAge > 0 && (loadTimeMillis < 0 || loadTimeMillis > maxAge) ) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Reached only for a successful, uncancelled, fresh-enough load; FRESH is stored
            // before AudioService is told, so a status read during that call already shows FRESH.
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, which receivers
            // of the NOT_LOADED broadcast can tell apart through its status extra.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works from any context even after the service is
     * destroyed; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper  context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Each check reads preferences afresh, so it reflects the last status the worker thread
     * committed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on, in place of
     * one from LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before touching any file; otherwise it writes through a loader wrapping the playlist and
     * broadcasts either SAVED or the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader goes into the same field as a load loader; onDestroy skips cancelling it
        // while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is committed before the broadcast so a receiver that calls getStatus sees it.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs(KEY_STATUS, this.status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread, so the stored status
                // is in place before the next step, usually a broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null and is then left out; the status extra carries the reason, such
     * as ERROR_SAVING or CANCELLED_LOADING, set just before the call.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // include the current status with the error
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker thread is still inside onHandleIntent,
     * for example after a CANCEL calls stopSelf.
     */
    @Override public void onDestroy() {
        // Cancel any pending loading or expanding
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
     * queued before an EXPAND finishes first and sets currentPlaylist for it.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD reads the playlist from the given file
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so even a missing filename passes through
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 86,400,000 fits in an int, so the int product widens to long without overflow;
                // it is used only when the intent has no max-age extra.
                long millisecsPerDay = 24*60*60*1000; // 24hrs*60mins/hr*60secs/min*1000millisecs/sec
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisecsPerDay);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading so a cancel that arrives during load wins over any result,
                // even a loaded playlist.
                boolean cancelOrError = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                if (cancelOrError) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            // EXPAND fills the current playlist from the string-array resources named in the extras.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist once so the whole expansion works on one object even
                // if setCurrentPlaylist runs on another thread meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String id = playlist.id;

                boolean saveAfterExpanding = false;
                // Missing resource ids default to 0, which names no resource, and getStringArray
                // throws Resources.NotFoundException for it, so all four extras must be set.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int namesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still reads the flag, and
                // savePlaylist then answers with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expanded;

                // A flag set by an earlier CANCEL intent stops expansion before any resource is
                // read.
                if (cancelled) {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] filesArray   = res.getStringArray(filesId);
                            String[] namesArray   = res.getStringArray(namesId);
                            String[] descriptionsArray = res.getStringArray(descriptionsId);
                            String[] typesArray   = res.getStringArray(typesId);
                            // Copying these settings lets the expanded playlist keep the source
                            // playlist's base URL, genre, artwork and track type.
                            this.expander.baseUrl = playlist.baseUrl;
                            this.expander.genre = playlist.genre;
                            this.expander.artworkUrl = playlist.artworkUrl;
                            this.expander.trackType = playlist.trackType;
                            expanded = this.expander.addTracks(filesArray, namesArray, descriptionsArray, typesArray).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // notify someone that the operation has finished
                boolean cancelOrError = expander != null && (expander.isCancelled());

                // A cancel that reaches the expander while build runs discards the result, even a
                // non-null one.
                if (cancelOrError) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else if (expanded != null) {
                    // EXPANDED is stored first; a requested save then moves status on to SAVING
                    // and then SAVED or ERROR_SAVING, so a later getStatus shows the save's
                    // outcome.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast and before any save.
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast the expanded playlist
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist before broadcasting means a following SAVE
                        // intent writes the expanded playlist.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            // SAVE writes the current playlist to the given file
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before validation; savePlaylist then stores ERROR_SAVING for a
                // null playlist, for example when no LOAD or setCurrentPlaylist came first.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach a load or
     * expansion that is blocking the worker thread; the CANCEL intent is still queued afterwards
     * and onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The flags are set before stopSelf so work still running on the worker thread
                // sees the cancel.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
