/*
 * Keeps one shared current playlist and drives a loader and an expander over it from intents
 * queued to a single worker thread. A LOAD reads a stored playlist, can reject it by age, hands it
 * to AudioService and makes it current. An EXPAND builds a larger playlist from the current one
 * plus four resource string arrays and can then save it, while a SAVE writes the current playlist
 * to a file. CANCEL is acted on in onStartCommand, outside the queue, by flagging whichever loader
 * or expander the fields hold. The status written through updateStatus is what the broadcasts and
 * the static query helpers report.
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
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step writes its status to shared preferences so other components can read it with getStatus(),
 * and each outcome is sent as a local broadcast.
 */
public class Radio81525_PlaylistManager extends IntentService
{
    /**
     * Returned by getActionPrefix(), and every action and broadcast name is built from it, so
     * changing it renames all of them for senders and receivers.
     */
    private static final String ACTION_PREFIX =
            "com.zalrabex.music90s.radio.Radio81525.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Acted on in onStartCommand before the intent reaches the worker queue; onHandleIntent does
     * nothing with it.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Receivers match on the full string, ACTION_PREFIX followed by broadcast. and the event name.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String KEY_FILENAME = EXTRA_PREFIX + "FILENAME"; // file in storage
    private static final String KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Each of these four holds an int resource id of a string array that EXPAND reads and passes
     * to the expander side by side.
     */
    private static final String KEY_FILES_ARRAY_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String KEY_TITLES_ARRAY_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_ARRAY_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_ARRAY_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only followed when the filename extra is not the empty string, see the EXPAND branch.
     */
    private static final String KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read as a long; zero or a negative value turns the age check in loadPlaylist off.
     */
    private static final String KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries the status name in error and not-loaded broadcasts.
     */
    private static final String KEY_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the private preferences file holding the last status; it outlives this service
     * instance, so getStatus() can read it from any component.
     */
    private static final String PREFS_KEY = "com.zalrabex.music90s.radio.Radio81525.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static, so the current playlist survives from one service instance to the next, and a later
     * EXPAND or SAVE works on what an earlier LOAD or EXPAND left.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy flag these while the worker thread is using
     * them.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcaster = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL and never reset on this instance, so it stops every later LOAD or EXPAND
     * until a new instance starts with false.
     */
    private volatile boolean cancelled = false;

    public Radio81525_PlaylistManager()
    {
        // The name labels the IntentService worker thread.
        super("Radio81525_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * The age limit of 0 makes loadPlaylist skip the age check, so a playlist loaded by this
     * intent is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio81525_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        // Must be a long literal: getLongExtra would not read an int and would fall back to its
        // one-day default.
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /*****************************
     /* helper methods
     /****************************/

    /**
     * Loads stored playlist
     *
     * @param filename       stored playlist filename
     * @param maxAgeMillisec for how long a cached playlist is valid, an older one is
     *                       reported as stale and not loaded; a zero value means
     *                       no age check is performed
     * @return A playlist, if loading is successful, or null if failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
    {
        Playlist playlist = null;
        // Held in the field so onDestroy or a CANCEL can mark this loader cancelled while load()
        // runs.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            // Stays UNKNOWN on success, on a stale result and on cancel, so the check at the end
            // writes a status only for errors.
            PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
            try {
                // Taken before loading, so the age is measured from the start of this request.
                long timeStarted = System.currentTimeMillis();
                playlist = null;

                storage.load(this, filename);

                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: started at 1,000,000 and saved at 900,000 gives 100,000 ms, fresh
                    // under a limit of 86,400,000; a save timestamp after the start gives a
                    // negative age and counts as stale.
                    long fromSave = timeStarted - storage.timestamp;
                    if (maxAgeMillisec > 0) {
                        // check if cached data is newer than maxAgeMillisec
                        if ((fromSave < 0) || (fromSave > maxAgeMillisec)) {
                            // A stale result returns null, which onHandleIntent reports as
                            // PLAYLIST_NOT_LOADED carrying status STALE.
                            updateStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = storage.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            // set playlist to the ready player
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        // no age check if maxAgeMillisec is not positive
                        playlist = storage.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // set playlist to the ready player
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!storage.isCancelled()) {
                    // A cancelled load writes no status here; onHandleIntent sees the loader
                    // cancelled and reports CANCELLED_LOADING.
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file also ends with a null result, reported as not loaded with status
                // NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != PlaylistStatus.UNKNOWN)
                updateStatus(errorStatus);

        }
        // Null when stale, missing, failed or cancelled; a non-null result has already gone to
        // AudioService but becomes current only in onHandleIntent.
        return playlist;
    }

    /**
     * Reads the persisted name, so it reflects the last step written by any instance; UNKNOWN when
     * nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException ends as ERROR_SAVING with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean failed = true;
        if (playlist != null && (filename != null && !"".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing storage lets onDestroy see this saving loader; the SAVING status written
            // just above stops onDestroy from cancelling it.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                // Cleared only once save() returns without throwing.
                failed = false;
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (failed) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory copy, which is used in broadcasts, and the persisted copy, which
     * getStatus() uses. Each broadcastError() call comes after one of these so it carries the
     * right status.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(STATUS, status);
    }

    /**
     * Returns what LOAD, EXPAND or setCurrentPlaylist last stored, or null before any of them.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * This and the two helpers below read the persisted status, so they answer for whatever
     * instance last wrote it.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Either extra is left out when null, so receivers must test for it: LOAD and SAVE errors
     * carry only the filename, EXPAND errors only the playlist id or nothing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, status.name());
        if (filename != null)
            intent.putExtra(KEY_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /****************************
     /* Activity/service events
     *****************************/
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Retrieve a local broadcast manager to broadcast intents to the activity
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, while a pending or running load is cancelled by
        // setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander, unlike the loader, is stopped through its own cancel() method.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
        // within this service.
        if (intent != null) {
            Intent broadcast;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // Written before the filename check, so isLoadingOrExpanding() is true from the
                // moment this load starts.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(KEY_FILENAME);
                // by default cached playlist data older than a day is stale
                final long maxAgeMillisec = intent.getLongExtra(KEY_MAX_AGE_MILLISECS,
                        86400000L);
                boolean success = false;

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Any one of these is reported as CANCELLED_LOADING: a cancel request, the
                    // loader reporting cancelled, or an expander left from an earlier EXPAND on
                    // this instance reporting cancelled.
                    if ((!this.cancelled) && ((storage == null) ||
                            (!storage.isCancelled())) && ((expander == null) ||
                            (!expander.isCancelled())))
                        success = true;
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails as ERROR_LOADING without creating a loader.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (success) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successfully loaded playlist replaces the current one; a stale or
                        // failed load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(KEY_FILENAME, filename);
                        broadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist last set, for example STALE when the
                        // stored copy was too old.
                        broadcast.putExtra(KEY_STATUS, status.name());
                        broadcast.putExtra(KEY_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // With no current playlist this branch fails at once with ERROR_EXPANDING and an
                // error broadcast with no extras.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so the playlist expanded and the id reported in error broadcasts stay
                // the same throughout this branch.
                Playlist origPlaylist = currentPlaylist;
                String playlistId = null;
                if (origPlaylist != null) {
                    playlistId = origPlaylist.id;
                    // A missing id extra gives 0, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(KEY_FILES_ARRAY_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_ARRAY_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_ARRAY_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_ARRAY_ID, 0);
                    final String filename = intent.getStringExtra(KEY_FILENAME);
                    // Example: an empty filename with the flag true gives false, so nothing is
                    // saved; a null filename follows the flag and then ends in savePlaylist as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (origPlaylist != null && res != null) {
                            // Held in the field so a CANCEL or onDestroy can stop it while
                            // addTracks and build run.
                            expander = new Playlist.PlaylistExpander(origPlaylist.id,
                                    origPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // copy the playlist properties to the expander
                                expander.basePath = origPlaylist.basePath;
                                expander.baseUrl = origPlaylist.baseUrl;
                                expander.description = origPlaylist.description;
                                expander.referer = origPlaylist.referer;
                                // build() returns the expanded playlist, which is checked below
                                // for cancel first and null second.
                                playlist = expander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        // Cancelled before any work began: the error broadcast carries only the
                        // playlist id.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    }

                    // Checked before the null test, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even when build() returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio side gets the new playlist before it becomes current and
                        // before the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so the final persisted status is SAVED or
                    // ERROR_SAVING rather than EXPANDED.
                    if (saveAfterExpanding) {
                        // save expanded playlist to filesystem
                        savePlaylist(playlist, filename);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist; a null current playlist
                // ends as ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(KEY_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs when the intent is delivered, before it joins the worker queue, so a CANCEL can
        // reach a load or expansion the worker thread is in the middle of.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is stopped by setting its state and the expander through cancel();
                // the flag also blocks any later LOAD or EXPAND on this instance.
                if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which again cancels a running or pending loader or
                // expander.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on, so a CANCEL also reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
