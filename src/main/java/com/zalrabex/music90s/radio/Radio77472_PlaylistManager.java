/*
 * Runs playlist load, expand and save commands on a background worker and reports each outcome
 * through local broadcasts and a status kept in shared preferences. Commands arrive as intents
 * whose actions start with getActionPrefix(). onHandleIntent handles them one at a time, while
 * CANCEL is caught earlier in onStartCommand, which flags the running loader or expander. A
 * successful load or expansion replaces the static currentPlaylist and notifies AudioService;
 * expansion builds on that playlist and can be followed by a save. Each status change goes through
 * setStatus, which also writes the preferences so the static queries can read the status from any
 * component.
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
 * An IntentService, so onHandleIntent runs on one worker thread, while onCreate, onStartCommand
 * and onDestroy run on the main thread; the volatile fields below are shared between those
 * threads.
 */
public class Radio77472_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; a successful LOAD or EXPAND writes it,
     * setCurrentPlaylist can replace it, and EXPAND and SAVE read it as their input.
     */
    static private Playlist currentPlaylist = null;


    /////////////
    // Constants

    // Prefix of the intent actions and broadcasts of this service.
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio77472.PlaylistManager.";
    }


    // Private Members

    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so it must be updated before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each load and save and kept in a field so onStartCommand and onDestroy can mark
     * the one in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /////////////
    // Constructors

    public Radio77472_PlaylistManager() {
        super("Radio77472_PlaylistManager");
    }


    /////////////
    // Public Methods

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit LOAD intent for this service; the max age of 0 put here makes
        // loadPlaylist accept a playlist of any age and overrides the one-day default in
        // onHandleIntent.
        Intent intent = new Intent(Radio77472_PlaylistManager.getActionPrefix() + "action.LOAD",
                null, context, Radio77472_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0); // No age limit
        return intent;
    }

    /**
     * Returns the loaded playlist only when the stored copy is young enough; every other path
     * returns null and leaves NOT_FOUND, STALE or ERROR_LOADING as the status, or leaves LOADING
     * when the loader was only cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader= new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age below is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename); // throws FileNotFoundException
                boolean loaderCancelled = loader.isCancelled();
                boolean loaderAborted = loader.hasFailed();
                // Returns null; an aborted load sets ERROR_LOADING. onHandleIntent then reports
                // the cancellation or a not-loaded result.
                if (loaderCancelled || loaderAborted) {
                    if (loaderAborted) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillis 86400000 and a timestamp 1000 ms before now, the age
                // is 1000, which is within the limit, so the playlist is read and marked FRESH; a
                // timestamp later than now gives a negative age and STALE, unless maxAgeMillis is
                // 0 or less, which accepts any age.
                long playlistAgeMillis = now - loader.timestamp;
                if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                    // An IOException from reading the playlist skips the FRESH status and the
                    // AudioService call and ends in ERROR_LOADING below.
                    playlist = loader.getPlaylist(this); // throws IOException

                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the persisted status, so callers see the state of the most recent command even from
     * outside the service; without a stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        PlaylistStatus parsed = null;
        SharedPreferences prefs = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio77472.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum valueOf throws IllegalArgumentException when the stored string does not
                // name a PlaylistStatus constant.
                parsed = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        if (parsed != null) {
            status = parsed;
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new loader wrapping the playlist; SAVED and the saved broadcast follow only
     * a save that did not throw, and every other outcome ends in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;



        // Example: a null playlist or a filename of null or "" skips the save entirely, leaves
        // success false and falls through to ERROR_SAVING, with the filename sent as given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                // Sent after SAVED is stored, so a receiver that reads the status sees the
                // finished save.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then the preferences; broadcasts that follow read the field, and
     * the static queries read the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio77472_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the new status is stored before the caller goes on to
     * broadcast.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.zalrabex.music90s.radio.Radio77472.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio77472_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a LOAD or EXPAND command has started and not yet stored a final status, judged
     * from the persisted value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /////////////
    // Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast in
        // this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left alone so the save can finish; a pending or running
        // load and any running expansion are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled sequentially, so onHandleIntent won't be called while it is already processing a previous command.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio77472_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole command.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");

                // Default maximum age: one day.
                long maxAgeMillis = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An empty or absent filename is rejected with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Loading was cancelled.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio77472_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
                        if (filename != null) {
                            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                        }
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        // Tell the listener we loaded the playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio77472_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((Radio77472_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean success = false;
                Playlist playlist = null;
                String filename = null;
                // Read once into a local so the whole expansion works on one playlist, even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = sourcePlaylist.id;
                    // Each resource id falls back to 0 when the extra is absent, so callers must
                    // supply all four string-array ids.
                    int filesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRdsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                    // Example: a null filename passes the empty-string test, so the save flag
                    // follows SAVE_AFTER_EXPANDING alone, and savePlaylist then rejects the null
                    // name with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this point ends the command right here with
                    // CANCELLED_EXPANDING, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String [] files = res.getStringArray(filesResId);
                                String [] titles = res.getStringArray(titlesResId);
                                String [] descriptionsRds = res.getStringArray(descRdsResId);
                                String [] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playback position, shuffle and repeat settings so the
                                // expanded playlist resumes where the source playlist was.
                                expander.currentTrack = sourcePlaylist.currentTrack;
                                expander.shuffle = sourcePlaylist.shuffle;
                                expander.trackPosition = sourcePlaylist.trackPosition;
                                expander.repeat = sourcePlaylist.repeat;
                                // The four arrays are handed to addTracks in one call, and build
                                // yields the playlist whose non-null result marks success.
                                playlist = expander.addTracks(files, titles, descriptionsRds, trackTypes).build();
                                success = playlist != null;
                            }
                        }
                    }

                    // A cancel that reached the expander during the build takes priority over
                    // success, so no expanded playlist is published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (success) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Tell AudioService that the playlist was expanded.
                            AudioService.onPlaylistExpanded(playlist);

                            // Tell the listeners we expanded the playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(Radio77472_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVED or ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if ((Radio77472_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // Stored again inside savePlaylist; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
            } else if ((Radio77472_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //
                // Cancelling is handled in onStartCommand.
                //
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((Radio77472_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                // Runs on the main thread as soon as CANCEL arrives, without waiting behind a
                // command already in progress on the worker thread.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests that the service stop; onDestroy then cancels any loader or expander
                // that is still pending or running, unless a save is in progress.
                stopSelf();

            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL, which reaches the
        // empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}
