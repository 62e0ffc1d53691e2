/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoadingOrExpanding can answer without a service instance. The last loaded or expanded playlist
 * is kept in a static field, and EXPAND and SAVE read it as their input. Cancellation arrives
 * through onStartCommand on the main thread, which flags the instance and cancels the active
 * loader or expander while onHandleIntent may still be running.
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

public class Radio77451_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, and every broadcast goes through it, so broadcasts reach only receivers
     * registered in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * getCurrentPlaylist; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Radio77451_PlaylistManager() {
        super("Radio77451_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the freshness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio77451_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader, kept in the field so a cancel can reach it, and
     * returns the playlist only on a fresh load. Every other outcome returns null and leaves the
     * reason in status, except cancellation, which leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return result;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        try {
            // Taken before the load, so the time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
            long age = now - playlistLoader.timestamp;
            // A maxAge of 0 or less disables the check, and a negative age (timestamp after now)
            // counts as stale. Example: a maxAge of 86400000 with timestamp 25 hours back gives an
            // age of 90000000, so the result is STALE.
            if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                result = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears only about fresh playlists; stale or failed loads never reach
                // it.
                AudioService.onPlaylistLoaded(result);
                return result;
            }
            setStatus(PlaylistStatus.STALE);
            return result;
        }
        catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Cancellation returns earlier and leaves the status unchanged; a loader error returns
        // earlier with ERROR_LOADING.
        setStatus(errorStatus);
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty name fails at once with an error broadcast, before any
        // loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onStartCommand and onDestroy see the loader doing the save;
        // onDestroy skips cancelling it while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is still busy with an earlier intent. The intent is still passed on to
        // the queue, where onHandleIntent ignores it.
        if (intent != null) {
            final String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                // Marks the running loader and expander as cancelled, which onHandleIntent checks
                // after loading and after expanding.
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so getStatus already reports it while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the one-day default; createLoadIntent always
                // puts 0, which turns the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked before the null test, so a cancelled load ends as CANCELLED_LOADING with
                // an error broadcast rather than as NOT_LOADED.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Carries the status that loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds on the playlist from the last LOAD or EXPAND. With none, it
                // fails with ERROR_EXPANDING and an error broadcast that has neither filename nor
                // id.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // A missing resource id extra defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off. A missing filename with the flag set
                // still calls savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a CANCEL that arrives during
                        // addTracks can reach it. The new playlist keeps the base playlist's id,
                        // source URL, title, description, image URL and tag.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.sourceUrl);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.title = basePlaylist.title;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.imageUrl = basePlaylist.imageUrl;
                            playlistExpander.tag = basePlaylist.tag;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion throws away the result even
                // when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told, and the expanded broadcast is sent, before the
                    // optional save, so receivers hear of the expansion even if the save then
                    // fails.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last LOAD or EXPAND left in the static field; a null there
                // ends with ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The field feeds this instance's broadcasts; the stored copy lets getStatus answer from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the status name, so receivers can tell which step failed; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences name must match the one in getStatus, or readers find no entry and see
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio77451.PlaylistManager", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call right after sees the new value.
        editor.commit();
    }

    /**
     * Reads the status written by any instance and returns UNKNOWN when nothing has been stored
     * yet. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.zalrabex.music90s.radio.Radio77451.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains(STATUS_KEY))
            return result;
        String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(statusName);
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the stored status, so they report the last step recorded by any instance,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() { return "com.zalrabex.music90s.radio.Radio77451.PlaylistManager."; }

    @Override
    public void onDestroy() {
        // Stop work still in progress, but let a running save finish
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whenever it is pending or running, with no exception for a
        // save in progress.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Built from getActionPrefix, so changing the prefix changes every action and broadcast name that
     * receivers filter on.
     */
    static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Extra keys are literal strings, not built from getActionPrefix, so changing the prefix
     * leaves them unchanged.
     */
    static private final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    /**
     * Key under which setStatus stores the status name inside the preferences file.
     */
    static private final String STATUS_KEY = "STATUS";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86400000 ms, used only when a LOAD intent lacks the max-age
     * extra.
     */
    static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
}
