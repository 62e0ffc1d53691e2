/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through the
 * static getStatus helpers without holding the service. The static current playlist links the
 * actions: a successful load or expand stores it, and expand and save read it, so expanding needs
 * a prior load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or expander while onHandleIntent is still busy.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77480_PlaylistManager extends IntentService {

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_ACTION = "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.action.";
    private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static so it outlives a service instance, which an IntentService stops once its queue is
     * empty; written by load, expand and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value given to setStatus; the error and not-loaded broadcasts send its
     * name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio77480_PlaylistManager() {
        super("Radio77480_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio77480_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist accept a stored playlist of any age; without this
        // extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and it is fresh enough, and only then hands
     * it to AudioService; every other outcome returns null, with the status telling why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            // Taking the time before the read means the read's own duration doesn't count toward
            // the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled read returns null without setting a status, so the status stays
            // LOADING; a failed read sets ERROR_LOADING.
            if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
            // For example, a playlist stored two hours ago gives an age of 7,200,000, which passes
            // a one-day max of 86,400,000 and is FRESH; a timestamp in the future gives a negative
            // age, which is STALE unless maxAge is zero or less.
            long age = now - playlistLoader.timestamp;
            // a max age of zero or less accepts a playlist of any age
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else setStatus(PlaylistStatus.STALE);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and across service restarts; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio77480.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio77480.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING; otherwise the
     * status goes SAVING then SAVED, or ERROR_SAVING when the write throws. The saver is kept in
     * playlistLoader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Both copies change together: the field feeds broadcasts from this instance, and the
     * preference feeds the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences("com.zalrabex.music90s.radio.Radio77480.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call right after sees the new value;
        // blocking is acceptable because setStatus is only reached from onHandleIntent on the
        // worker thread.
        editor.commit();
    }

    /**
     * Callers pass null for whichever of filename or playlistId doesn't apply, and nulls are left
     * out of the intent instead of being sent as null extras.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reflects the last persisted step of whichever instance ran most recently, not necessarily a
     * running one.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onStartCommand or onHandleIntent, and both
        // send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled on destroy, so a write in progress can finish; a
        // pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sets zero.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename is rejected before any read, with ERROR_LOADING and an
            // error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any cancel seen after the read wins over its result, even a successful one, and
            // becomes CANCELLED_LOADING; these flags are set from onStartCommand on the main
            // thread.
            if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist that keeps the current playlist's id, name and
            // metadata and adds tracks from four string-array resources.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // The four resource ids name parallel arrays of URLs, titles, descriptions and track
            // types that addTracks combines.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables the follow-up save; a null one does not, and savePlaylist
            // then ends in ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // cancelled is only ever set to true, by a cancel intent, so every later request
            // handled by this instance is refused here.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources res = getResources();
                if (res == null) {
                } else {
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.name);
                    if (playlistExpander != null) {
                        String[] urls = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;
                        playlistExpander.language = currentPlaylist.language;
                        playlist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrived while tracks were being added discards whatever build
            // returned.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before receivers get the broadcast.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio77480_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // On this path the status moves through EXPANDED and SAVING to SAVED or
                // ERROR_SAVING, and a successful save sends PLAYLIST_SAVED after
                // PLAYLIST_EXPANDED.
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself; with no current playlist it ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still working; other actions simply go to the queue.
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);
        cancelled = true;
        if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        // The cancel intent is still queued by super, and onHandleIntent treats it as a no-op.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
