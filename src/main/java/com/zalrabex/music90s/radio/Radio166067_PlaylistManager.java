/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist carries results between actions, so
 * EXPAND and SAVE act on whatever a successful LOAD or EXPAND, or setCurrentPlaylist, left there.
 * Each status change goes through setStatus, which updates an instance field and a private
 * SharedPreferences entry read by the static status queries. Outcomes go out as local broadcasts,
 * and CANCEL is acted on in onStartCommand on the main thread so it can reach work already
 * running.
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

public class Radio166067_PlaylistManager extends IntentService {
    /**
     * Shared by all instances of the service. It is replaced after an uncancelled successful LOAD,
     * after a successful EXPAND, or through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing here clears it, so once a CANCEL arrives it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which the framework calls before any intent reaches onStartCommand or
     * onHandleIntent; every broadcast helper depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by each load or save, so a CANCEL or onDestroy acts on whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by EXPAND and kept afterwards; the cancellation check after a LOAD also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last setStatus value for this instance; broadcastError reports it, and onDestroy
     * reads it so that a running save is left alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio166067_PlaylistManager() {
        super("Radio166067_PlaylistManager");
    }

    /**
     * Creates an intent that, when used to start this service, will cause it
     * to load the specified playlist file.
     * 
     * @param context
     *            The context used to build the intent
     * @param filename
     *            The playlist file to load
     * @return The configured Intent to use to start this service
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Built from the same prefix, so the action matches the LOAD string that onHandleIntent
        // compares against.
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio166067_PlaylistManager.class);
        result.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
        // extra, onHandleIntent would default to one day.
        result.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or too old, or the
     * read was cancelled, with the matching status already set. On success it also hands the
     * playlist to AudioService; storing it in currentPlaylist is left to onHandleIntent after its
     * cancellation check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so the time the read takes does not count toward the
                // file's age.
                long nowMSecs = System.currentTimeMillis();
                this.loader.load(this, filename);

                // If the header read was cancelled or reported an error, the result stays null. A
                // cancelled read leaves the status as the caller set it (LOADING); an error sets
                // ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long ageMSecs = nowMSecs - this.loader.timestamp;
                    // A non-positive maxAgeMSecs disables the check; otherwise the timestamp must
                    // not lie in the future. Example: timestamp 1,000 and now 90,000 give an age
                    // of 89,000, which is accepted with a max of 100,000 but is STALE with a max
                    // of 60,000.
                    if (maxAgeMSecs <= 0 || (ageMSecs >= 0 && ageMSecs <= maxAgeMSecs)) {
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it works from any context in the app without a service
     * instance, and gives UNKNOWN when nothing has been stored yet. Stored values come from
     * PlaylistStatus.name(), which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper serviceWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used in putStatus.
        String key = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager";
        SharedPreferences preferences = serviceWrapper.getSharedPreferences(key, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }

        return result;
    }

    /**
     * Gets a unique String prefix that you can use to obtain actions that can
     * (will) be dispatched or handled by this service.
     * 
     * @return A unique string that can be used to obtain action names that will
     *         be handled by this service.
     */
    public static String getActionPrefix() {
        // onHandleIntent and onStartCommand spell out their action strings in full with this
        // prefix, so changing it means changing them too.
        return "com.zalrabex.music90s.radio.Radio166067.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio166067_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast. Only a completed save returns early, with SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filenameToSave) {
        if (playlist != null) {
            if (filenameToSave != null && !"".equals(filenameToSave)) {
                setStatus(PlaylistStatus.SAVING);
                // Stored in the shared field so a CANCEL in onStartCommand can reach it; onDestroy
                // leaves it alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;
                try {
                    this.loader.save(this, filenameToSave);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filenameToSave);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    /**
     * The field serves this instance (broadcastError, onDestroy), and the preferences copy serves
     * the static queries.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filenameToSave) {
        String action = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_SAVED";
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filenameToSave);

        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private void putStatus(String statusKey, PlaylistStatus statusValue) {
        String key = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager";
        SharedPreferences preferences = this.getSharedPreferences(key, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so a getStatus call made right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current status field, so setStatus must be called before this
     * to report the right cause. The filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filenameToSave, String playlistId) {
        String action = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.ERROR";
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filenameToSave != null)
            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filenameToSave);
        if (playlistId != null)
            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        localBroadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Goes through getStatus like the other queries, so it reflects the last status any instance
     * stored, not this instance's field.
     */
    static boolean isExpanding(ContextWrapper serviceWrapper) {
        return getStatus(serviceWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper serviceWrapper) {
        PlaylistStatus status = getStatus(serviceWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceWrapper) {
        PlaylistStatus status = getStatus(serviceWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped during SAVING so a save in progress can finish; an
        // expander is cancelled whenever it is still pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning())
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning())
                this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            String action = workIntent.getAction();

            if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day);
                // createLoadIntent passes 0 for no limit.
                long maxAgeMSecs = workIntent.getLongExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);

                    // Any of three signals counts as a cancel: the flag from CANCEL, the loader's
                    // state, or the state of an expander left from an earlier EXPAND on this
                    // instance. A cancelled load ends at CANCELLED_LOADING even if loadPlaylist
                    // already returned a playlist, and currentPlaylist is then not replaced.
                    if (!this.cancelled && !(loader != null && loader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
                        // Load was not cancelled
                        if (playlist != null) {
                            if (playlist != null) {
                                String broadcastAction = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_LOADED";
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(broadcastAction);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;

                                resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                                resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);

                                localBroadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            String broadcastAction = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(broadcastAction);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);

                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Load was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs currentPlaylist to have been set by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; otherwise it ends at ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistID = playlist.id;

                    // The four IDs default to 0 when absent. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID it cannot resolve, so callers must
                    // supply all four.
                    int filesResID = workIntent.getIntExtra(
                            "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = workIntent.getIntExtra(
                            "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = workIntent.getIntExtra(
                            "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = workIntent.getIntExtra(
                            "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filenameToSave = workIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename still passes this test when
                    // the flag is set; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filenameToSave)
                            && workIntent.getBooleanExtra(
                                    "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before any resource is read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL in onStartCommand can cancel it while
                            // addTracks and build run.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                Playlist.PlaylistExpander expander = this.expander;
                                // The expander gets the source id and name from its constructor,
                                // and the remaining header fields are copied from the source
                                // playlist before the tracks are added.
                                expander.title = playlist.title;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards expandedPlaylist
                    // and leaves currentPlaylist unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before AudioService or any receiver hears of the
                        // result.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, and is called before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            String broadcastAction = "com.zalrabex.music90s.radio.Radio166067.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(broadcastAction);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save runs on the expanded playlist and moves the status on to SAVING
                        // and then to SAVED or ERROR_SAVING, so the stored EXPANDED does not last.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filenameToSave);
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set even when savePlaylist will reject the inputs, in which case it
                // turns to ERROR_SAVING at once.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filenameToSave = workIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filenameToSave);
            } else if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio166067.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // When the service stops, onDestroy cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, CANCEL included, and
        // onHandleIntent does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
