/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A load intent reads a
 * playlist file and checks its age, an expand intent builds a full playlist from four string-array
 * resources, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can query progress through the static helpers without holding the service. Results go out as
 * local broadcasts carrying the file name, playlist id or status name, and successful loads and
 * expansions also replace the static currentPlaylist. Cancel intents are acted on in
 * onStartCommand, which flags the service and the active loader or expander while a queued job may
 * still be running.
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
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the results as local broadcasts.
 */
public class Radio77461_PlaylistManager extends IntentService
{

    /**
     * Must stay above PREFS_NAME and the action and broadcast constants that are built from it,
     * because static initializers run in textual order.
     */
    private final static String actionPrefix =
            Radio77461_PlaylistManager.getActionPrefix();
    /**
     * Drops the trailing dot of the action prefix, giving
     * "com.zalrabex.music90s.radio.Radio77461.PlaylistManager" as the preferences file name.
     */
    private final static String PREFS_NAME = actionPrefix.substring(0, actionPrefix.length() - 1);
    /**
     * Preference key for the stored status name; unlike the extras below, it carries no package
     * prefix.
     */
    private final static String STATUS = "STATUS";
    private final static String FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    private final static String MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private final static String STATUS_KEY = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    private final static String SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private final static String TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Broadcast actions share the prefix, so PLAYLIST_LOADED becomes the prefix followed by
     * "broadcast.PLAYLIST_LOADED".
     */
    private final static String PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private final static String ERROR = actionPrefix + "broadcast.ERROR";
    /**
     * Matched in onHandleIntent, and ACTION_CANCEL also in onStartCommand, so senders must use
     * exactly these strings.
     */
    private final static String ACTION_LOAD = actionPrefix + "action.LOAD";
    private final static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private final static String ACTION_SAVE = actionPrefix + "action.SAVE";
    private final static String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    /**
     * Static, so it outlives the service instance, which the system can stop once its queue
     * drains; loads and expansions set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them from the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and not cleared anywhere in this class, so it stays true for every
     * later intent handled by this instance.
     */
    private volatile boolean cancelled;

    public Radio77461_PlaylistManager()
    {
        super("Radio77461_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the age check, so this load accepts a file of any
     * age; the 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String file)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio77461_PlaylistManager.class);
        intent.putExtra(FILENAME, file);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null with the reason left in status. With maxStaleness 86,400,000
     * and a file timestamp 90,000,000 ms before now, staleness exceeds the limit, giving STALE and
     * null. A timestamp in the future gives negative staleness and also counts as stale.
     */
    private Playlist loadPlaylist(final String file, final long maxStaleness)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            long lastModified;
            // Taken before load, so time spent reading the file is not counted in the file's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, file);
            // A cancelled load that did not fail sets no status here and leaves LOADING;
            // onHandleIntent detects the cancellation afterwards.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                lastModified = playlistLoader.timestamp;
                final long staleness = now - lastModified;
                if (maxStaleness > 0L && (staleness < 0 || staleness > maxStaleness)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads, and this happens before
                    // onHandleIntent decides whether to broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                playlist = null;
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component without the service instance;
     * UNKNOWN when nothing was stored yet. valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is stored before the broadcast that
        // usually follows, and a receiver calling getStatus sees it.
        editor.commit();
        return;
    }

    /**
     * Keeps the in-memory copy, used by sendErrorBroadcast and onDestroy, and the persisted copy,
     * used by getStatus, in step.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS, status);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Compares only the last stored status; after an expand ends with EXPANDED or ERROR_EXPANDING,
     * both this and isExpanding return false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix()
    {
        return "com.zalrabex.music90s.radio.Radio77461.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any in-progress tasks, except for saving playlists.
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while saving, so a write in progress is not cut off; the
            // expander below is cancelled whatever the status.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no
                // MAX_AGE_MILLISECS extra.
                long maxStaleness = 24 * 60 * 60 * 1000L;
                maxStaleness = intent.getLongExtra(MAX_AGE_MILLISECS, maxStaleness);
                // A null or empty name ends with ERROR_LOADING; for a null name the error
                // broadcast carries no file extra.
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }
                playlist = loadPlaylist(file, maxStaleness);
                // Checked after loading because a cancel can arrive mid-load. It wins over a
                // loaded playlist, so that playlist is neither broadcast nor made current,
                // although loadPlaylist may already have passed it to AudioService.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                } else if (playlist != null) {
                    broadcastLoadedPlaylist(playlist, file);
                } else {
                    // Stale, missing and unreadable files all end here, and the status in the
                    // broadcast tells them apart.
                    broadcastNotLoadedPlaylist(file);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist unexpanded = null;
                Playlist expanded = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String file = null;
                boolean saveAfter = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever an earlier load or expand left as current; this
                // intent loads nothing itself.
                unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                filesResID = intent.getIntExtra(FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                file = intent.getStringExtra(FILENAME);
                // The flag is read whenever the name is not the empty string, including a null
                // name, which savePlaylist then rejects with ERROR_SAVING.
                if (!"".equals(file)) {
                    saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                }
                // Captured before building so the cancel and error broadcasts below can name the
                // playlist.
                String id = unexpanded.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpanded.id);
                    return;
                } else if (unexpanded == null) {
                    expanded = null;
                } else {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        expanded = null;
                    } else {
                        // Id and name go to the constructor; the other metadata is copied below,
                        // so the expanded playlist keeps all of it.
                        this.playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (this.playlistExpander == null) {
                            expanded = null;
                        } else {
                            // Each id must name an existing string-array resource; getStringArray
                            // throws Resources.NotFoundException otherwise, including for the 0
                            // default.
                            String[] filesURLs = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
                            playlistExpander.description = unexpanded.description;
                            playlistExpander.imageUrl = unexpanded.imageUrl;
                            playlistExpander.category = unexpanded.category;
                            playlistExpander.style = unexpanded.style;
                            expanded = playlistExpander.addTracks(filesURLs, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This uses the expander's own flag, not the cancelled field, so a cancel that
                // arrives during the build discards the result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                } else if (expanded != null) {
                    // On success the order is status, AudioService, then the broadcast that also
                    // makes this playlist current, then the optional save to the same file.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpandedPlaylist(expanded);
                    if (saveAfter) {
                        savePlaylist(expanded, file);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file = intent.getStringExtra(FILENAME);
                // Saves whatever is current; savePlaylist sets SAVING again after checking its
                // inputs.
                savePlaylist(currentPlaylist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do: cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * job the worker is still running. The cancel intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio77461_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Null or empty inputs give ERROR_SAVING and an error broadcast. Otherwise the playlist is
     * wrapped in a loader that writes it, and the result is SAVED with PLAYLIST_SAVED or, on
     * IOException, ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String file)
    {
        if (playlist == null ||
                file == null ||
                "".equals(file)
                ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(file, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field, so onDestroy finds status SAVING and does not cancel it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, file);
            setStatus(PlaylistStatus.SAVED);
            broadcastSavedPlaylist(file);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(file, null);
        }
    }

    private void broadcastLoadedPlaylist(final Playlist playlist, final String file)
    {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The broadcast carries only the file and id; the playlist itself is reached through
            // getCurrentPlaylist, so it is made current before sending.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(FILENAME, file);
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpandedPlaylist(final Playlist playlist)
    {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status name tells receivers which step failed, for example CANCELLED_EXPANDING or
     * ERROR_SAVING; file and id are added only when known.
     */
    private void sendErrorBroadcast(final String file, final String id)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        if (file != null) {
            broadcastIntent.putExtra(FILENAME, file);
        }
        if (id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSavedPlaylist(final String file)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoadedPlaylist(final String file)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, and a cancelled
        // load that left LOADING behind.
        broadcastIntent.putExtra(STATUS_KEY, status.name());
        broadcastIntent.putExtra(FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
