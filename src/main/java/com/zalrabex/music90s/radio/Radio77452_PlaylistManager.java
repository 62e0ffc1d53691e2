/*
 * Runs playlist load, save and expand requests on an IntentService worker thread, one queued
 * intent at a time, and reports each outcome twice: as a PlaylistStatus persisted in shared
 * preferences and as a local broadcast. The static currentPlaylist carries data between requests.
 * A load sets it, a save writes it to a file, and an expand replaces it with a larger playlist
 * built from string-array resources. So SAVE and EXPAND act on nothing until a load or
 * setCurrentPlaylist has run. Cancel requests arrive in onStartCommand on the main thread and set
 * volatile flags that the worker thread checks after loading or expanding.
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
 * a service on a separate handler thread.
 */
public class Radio77452_PlaylistManager extends IntentService {

    /**
     * Status lives in this preferences file under PREFS_STATUS, so activities can read it through
     * getStatus without holding a reference to the service.
     */
    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77452.PlaylistManager";
    /**
     * Returned by getActionPrefix: the preferences file name followed by a dot.
     */
    private static final String PREFS_PREFIX = PREFS_NAME + ".";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Request actions are matched with equals, both in onHandleIntent and in onStartCommand.
     */
    private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77452.PlaylistManager.action.";

    // Actions
    private static final String ACTION_LOAD               = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE               = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND             = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL             = ACTION_PREFIX + "CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PREFIX  = "com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX               = "com.zalrabex.music90s.radio.PlaylistManager.extra.";

    /**
     * Extra keys are shared by request and broadcast intents; for example, EXTRA_FILENAME is read
     * from a LOAD request and put back on PLAYLIST_LOADED.
     */
    private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only when the request's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Holds a PlaylistStatus name() so receivers can turn it back with valueOf.
     */
    private static final String EXTRA_STATUS        = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource ids of string arrays used by EXPAND; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, well within int range; used when a LOAD intent
     * has no max-age extra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so the playlist outlives each service instance, since IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy set its state from the main
     * thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true only by an ACTION_CANCEL request in onStartCommand.
     */
    private volatile boolean cancelled;

    public Radio77452_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio77452_PlaylistManager");
    }

    /**
     * Builds an intent for this service that loads the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component class means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Putting 0L keeps the extra a long, which getLongExtra needs; a zero max age makes
        // loadPlaylist accept any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. For missing,
     * stale, failed and unreadable files the status records which case it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
                // now is taken before the load, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp 1,000 ms before now gives age 1,000, which is accepted
                    // under the one-day default; a timestamp in the future gives a negative age,
                    // which is rejected unless maxAgeMillis <= 0.
                    long age = now - loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
                ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
    }

    /**
     * Reads the persisted status; a missing key gives UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper playerActivity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = playerActivity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * Lets callers set the playlist that later SAVE and EXPAND requests act on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio77452_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, skips the write and reports ERROR_SAVING with
        // whatever filename was given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing the saving loader in the field lets onDestroy see it; while status is
            // SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls getStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy for broadcasts and commits the persisted copy synchronously.
     * Readers using getStatus see the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Receivers must match both the action and the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously; storing name() is what lets getStatus parse the
                // value back with valueOf.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so each caller sets the failure status first; for example,
        // CANCELLED_LOADING reaches receivers as its name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper playerActivity) {
        PlaylistStatus status = getStatus(playerActivity);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read from preferences, so these helpers work from any component holding a Context, without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper playerActivity) {
        PlaylistStatus status = getStatus(playerActivity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper playerActivity) {
        PlaylistStatus status = getStatus(playerActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned here, before any onHandleIntent call, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; a running or pending
        // load is marked cancelled, and a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals counts here: the service flag, the loader's
                    // state, or the expander's state; any of them turns the result into
                    // CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent notificationIntent = new Intent();
                                notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                notificationIntent.putExtra(EXTRA_FILENAME, filename);
                                notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(notificationIntent);
                            }
                        } else {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            notificationIntent.putExtra(EXTRA_STATUS, status.name());
                            notificationIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notificationIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; for an invalid filename it then turns it into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this request working on one playlist even if
				// setCurrentPlaylist is called during the expansion.
				Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still reads the flag, because "".equals(null) is false;
                    // savePlaylist then rejects the null and reports ERROR_SAVING. An empty
                    // filename forces the flag to false.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false) : false;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    // Each of the four ids must name a string-array resource;
                                    // otherwise getStringArray throws Resources.NotFoundException,
                                    // for example for the default 0.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copying the metadata means the expanded playlist keeps the
                                    // original description, artwork, genre and language.
                                    expander.description = playlist.description;
                                    expander.artwork = playlist.artwork;
                                    expander.genre = playlist.genre;
                                    expander.language = playlist.language;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Cancelling before the work starts returns early, so neither AudioService
                        // nor PLAYLIST_EXPANDED is reached.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // A cancellation during addTracks or build wins, even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is persisted before AudioService and the receivers are told.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later SAVE writes it.
                            currentPlaylist = expandedPlaylist;
                            notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notificationIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs in the same request, so the status goes EXPANDED, then SAVING,
                            // then SAVED or ERROR_SAVING, and PLAYLIST_EXPANDED is broadcast
                            // before PLAYLIST_SAVED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded or set before this EXPAND request.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks for the service to stop even with intents still queued; onDestroy
                // then runs its own cancel checks.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, so CANCEL intents reach it too and fall
        // through there without effect.
        return super.onStartCommand(intent, flags, startId);
    }

}
