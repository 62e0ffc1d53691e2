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
 * Run as an IntentService, loads, expands and saves playlists in the background.
 * Sends local broadcasts to notify other components of the results.
 */
public class Radio81523_PlaylistManager extends IntentService {
    /**
     * The same preferences file is used by getStatus and putStatus, so the persisted status is
     * readable through the static helpers without a running service.
     */
    private static final String PART_OF_PREFS_FILE_NAME =
            "com.zalrabex.music90s.radio.Radio81523.PlaylistManager";

    /**
     * Actions and broadcasts share this prefix, but the extra names below use the shorter
     * "radio.PlaylistManager.extra." prefix and cannot be built from it.
     */
    private static final String PART_OF_ACTION =
            "com.zalrabex.music90s.radio.Radio81523.PlaylistManager.";

    /** Action sent via Intent to invoke the starting of background loading. */
    private static final String ACTION_LOAD = PART_OF_ACTION + "action.LOAD";
    /** Action sent via Intent to invoke the starting of background expanding. */
    private static final String ACTION_EXPAND = PART_OF_ACTION + "action.EXPAND";
    /** Action sent via Intent to invoke the starting of background saving. */
    private static final String ACTION_SAVE = PART_OF_ACTION + "action.SAVE";
    /** Action sent via Intent to invoke the cancelling of background operations. */
    private static final String ACTION_CANCEL = PART_OF_ACTION + "action.CANCEL";

    /** Broadcast action for successfully loaded play lists. */
    private static final String BROADCAST_PLAYLIST_LOADED = PART_OF_ACTION +
            "broadcast.PLAYLIST_LOADED";
    /** Broadcast action for playlists that failed to load. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PART_OF_ACTION +
            "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action for successfully expanded playlists. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PART_OF_ACTION +
            "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action for successfully saved playlists. */
    private static final String BROADCAST_PLAYLIST_SAVED = PART_OF_ACTION +
            "broadcast.PLAYLIST_SAVED";
    /** Broadcast action for errors. */
    private static final String BROADCAST_ERROR = PART_OF_ACTION + "broadcast.ERROR";

    /**
     * Intent extra name containing the name of the file of the playlist which is to be
     * loaded or saved.
     */
    private static final String EXTRA_FILENAME =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    /**
     * Intent extra name containing the maximum age of a file to be loaded, in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Intent extra name containing the id of the playlist concerned.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Intent extra name containing the resource id for the file names to be used to expand the
     * current playlist.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Intent extra name containing the resource id for the titles to be used to expand the
     * current playlist.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra name containing the resource id for the descriptions to be used to expand the
     * current playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra name containing the resource id for the track types to be used to expand the
     * current playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra name containing the playlist status, the name of a {@link PlaylistStatus}
     * value.
     */
    private static final String EXTRA_STATUS =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    /**
     * Intent extra name containing a boolean flag indicating whether an expanded play list has to
     * be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance and is shared by LOAD, EXPAND and
     * SAVE intents and by the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio81523_PlaylistManager() {
        // IntentService uses this name for its worker thread; intents are handled one at a time on
        // it.
        super("Radio81523_PlaylistManager");
    }

    /**
     * Factory method for creating an Intent to start loading of a playlist.
     * @param c context
     * @param fileName name of the file that contains the playlist to be loaded
     * @return the created Intent
     */
    static Intent createLoadIntent(Context c, String fileName) {
        // A max age of 0 turns off the staleness check, so a playlist loaded through this intent
        // is never rejected for its age.
        Intent loadIntent = new Intent(ACTION_LOAD, null, c, Radio81523_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playList = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading is not counted in
                // the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // A timestamp in the future also counts as stale. With the default limit of
                    // 86,400,000 ms, an age of 90,000,000 ms is stale, and 0 or less disables the
                    // check.
                    boolean stale = (maxAgeMillisecs > 0) && ((ageMillisecs < 0) ||
                            (ageMillisecs > maxAgeMillisecs));
                    if (!stale) {
                        // Null is returned when the playlist is stale, cancelled, failed, missing
                        // or unreadable. A cancelled read sets no status here.
                        playList = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playList);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playList;
    }

    /**
     * The stored text must be the name of a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PART_OF_PREFS_FILE_NAME,
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return PART_OF_ACTION;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio81523_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name skips the write and falls through to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from reaching the error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is both held in memory and written to preferences, because the static is*
        // helpers read only the preferences. commit writes before returning, so a reader sees the
        // new value at once.
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, since every category of an
        // intent has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PART_OF_PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whichever one was set last, so callers set the error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well as expanding.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so stopping the service does not mark a write
        // in progress as cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, used only when the extra is absent.
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playList = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any cancel flag takes precedence, so a playlist that was read anyway is
                    // discarded and never becomes the current one.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playList != null) {
                        if (playList != null) {
                            Intent anotherIntent = new Intent();
                            anotherIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            anotherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio81523_PlaylistManager.currentPlaylist = playList;
                            anotherIntent.putExtra(EXTRA_FILENAME, fileName);
                            anotherIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                            broadcastManager.sendBroadcast(anotherIntent);
                        }
                    } else {
                        Intent anotherIntent = new Intent();
                        anotherIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        anotherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        anotherIntent.putExtra(EXTRA_STATUS, status.name());
                        anotherIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(anotherIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied to a local, so the whole expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist currentPlaylist = Radio81523_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is not empty, so the save flag still holds and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expander.category = currentPlaylist.category;
                                expander.tag = currentPlaylist.tag;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancelled expansion never
                    // replaces the current playlist even when it finished.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static field is
                        // switched to it only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent anotherIntent = new Intent();
                            anotherIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            anotherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio81523_PlaylistManager.currentPlaylist = expandedPlaylist;
                            anotherIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(anotherIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers may see EXPANDED
                        // before SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // An IntentService processes one intent at a time, so this status stays until
                // savePlaylist sets SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio81523_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Stopping happens via onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Cancelling here
        // takes effect while earlier work is still running, instead of waiting in the queue behind
        // it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so every later LOAD or EXPAND in this service instance
            // reports cancelled.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
