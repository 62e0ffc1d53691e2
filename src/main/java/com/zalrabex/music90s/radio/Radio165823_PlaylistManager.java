/*
 * Runs playlist work on a background worker thread: load from a file, expand the current playlist
 * with tracks from string-array resources, save it to a file, or cancel. Each step records its
 * progress through setStatus, which keeps a volatile field and also commits the status name to
 * SharedPreferences, so the static query methods can read it from any context without a service
 * instance. Outcomes go to listeners as local broadcasts carrying the status name, filename and
 * playlist id. The playlist is held in a static field, so an EXPAND or SAVE in a later intent, or
 * a later service instance, works on what the last LOAD or EXPAND produced. CANCEL is acted on in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Radio165823_PlaylistManager extends IntentService
{
    public Radio165823_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio165823_PlaylistManager");
    }

    /**
     * Broadcast actions
     */
    private static final String BROADCAST_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio165823.PlaylistManager.broadcast.";

    /**
     * Outgoing actions have ".broadcast." after the service prefix, so they never match the
     * incoming LOAD/EXPAND/SAVE/CANCEL actions built from getActionPrefix.
     */
    public static final String ACTION_PLAYLIST_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED       = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR                = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Extra data keys
     */
    private static final String EXTRA_DATA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
    public static final String EXTRA_STATUS        = EXTRA_DATA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME      = EXTRA_DATA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID   = EXTRA_DATA_PREFIX + "PLAYLIST_ID";

    /**
     * Local broadcast manager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives each service instance; IntentService may stop between
     * intents, and EXPAND and SAVE read this value. It is null until a load or expand succeeds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and the NOT_LOADED broadcast read this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load, save or expand, so a main-thread cancel reaches whichever object is
     * current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; a new service instance starts with false.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix()
    {
        return "com.zalrabex.music90s.radio.Radio165823.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_PREFS_FILENAME = "com.zalrabex.music90s.radio.Radio165823.PlaylistManager";

    private static final String EXTRA_STATUS_KEY = "STATUS";

    /**
     * Default maximum playlist age when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000
     * ms.
     */
    private static final long MAX_AGE_MILLISECS_DAY = 86400000;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so a getStatus right after this sees the new value.
     */
    private void persistStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        // Each status change is written at once with commit; a null preferences object or editor
        // skips the write, and the status then lives only in the field.
        settings = getSharedPreferences(PLAYLIST_PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null)
        {
            editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated first, so broadcasts from this instance report the new status, and
        // then it is persisted for the static readers.
        status = newStatus;
        persistStatus(EXTRA_STATUS_KEY, newStatus);
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences settings = null;
        // A missing key gives UNKNOWN; stored values come from name(), so valueOf turns them back
        // into the same constant.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        settings = context.getSharedPreferences(PLAYLIST_PREFS_FILENAME, MODE_PRIVATE);
        if (settings != null && settings.contains(EXTRA_STATUS_KEY))
        {
            value = PlaylistStatus.valueOf(settings.getString(EXTRA_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * Creates an Intent to load a Playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio165823_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAgeMillis >
        // 0), so loads started with this intent never end as STALE; only LOAD intents without this
        // extra use the one-day default.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast below has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running loader is cancelled unless a save is in progress
        if (status != PlaylistStatus.SAVING)
        {
            // During a save the loader field holds the saving loader, so it is left alone; an
            // expander is cancelled in every status.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and produces no status change or broadcast.
        if (intent != null)
        {
            final String action = intent.getAction();

            //
            // Load playlist from file
            //
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before reading the file, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",MAX_AGE_MILLISECS_DAY);
                Playlist playlist = null;

                // A null or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast carrying no filename.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillis);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }

                // Checked after the load returns, so a cancel that arrives during loading discards
                // even a built playlist and reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and
                // that status name goes into the NOT_LOADED broadcast.
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        //
                        // Notify any listeners that Playlist was loaded successfully
                        //
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before sending, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            //
            // Expand playlist and, optionally, save it if succesful
            //
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                Resources resources;
                Playlist playlist = null;
                // This local shadows the static field and is read once, so the whole expand works
                // on one playlist.
                Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;

                if (currentPlaylist != null)
                {
                    currentPlaylistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing, so the caller must
                    // supply all four arrays for getStringArray to find them.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename isn't empty; a
                    // null filename passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                    // A cancel received before expansion starts stops it with CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist == null || (resources = getResources()) == null
                    || (expander = new Playlist.PlaylistExpander(currentPlaylist.id,currentPlaylist.title)) == null)
                    {
                        // Do nothing (playlist has already been set to null at this point)
                    }
                    else
                    {
                        // The condition above assigned resources and created a new expander as
                        // side effects, and this branch uses both.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copying these four fields means the expanded playlist keeps the current
                        // playlist's creator, info, annotation and location.
                        expander.creator = currentPlaylist.creator;
                        expander.info = currentPlaylist.info;
                        expander.annotation = currentPlaylist.annotation;
                        expander.location = currentPlaylist.location;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                    // An expander cancelled from the main thread during addTracks or build drops
                    // the result, whatever build returned.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        // EXPANDED is set before AudioService is told and before the broadcast, so
                        // a listener that reads the status sees the new value.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and sets its own SAVING, then
                        // SAVED or ERROR_SAVING, with its own broadcast.
                        if (savePlaylistAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand; the id is still null,
                    // so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            //
            // Save playlist, without attempting to expand it
            //
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; with no current playlist or no filename it ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the Playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Returns a playlist only on the FRESH path; every other path returns null and leaves its
        // reason in the status.
        Playlist playlist = null;
        // The time is taken before loading, so age is measured from the start of the request.
        // Example: a timestamp 172800000 ms old with the 86400000 ms default gives STALE.
        long currentTime = System.currentTimeMillis();
        long loadTime;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND.
                loader.load(this, filename);
                // A loader cancelled during load sets no status here and returns null, and the
                // caller's cancel check then reports CANCELLED_LOADING.
                if (! (loader.isCancelled() || loader.hasFailed()))
                {
                    loadTime = loader.timestamp;
                    long age =  currentTime - loadTime;
                    //
                    // With a positive maximum age, a playlist that is too old or has a
                    // timestamp in the future is reported as stale and not loaded
                    //
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //
                        // Hand the loaded playlist to AudioService
                        //
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Save Playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Needs a playlist and a non-empty filename; any other input, or an IOException, falls
        // through to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            try
            {
                // This loader wraps the playlist for writing and takes the loader field's place,
                // which is why onDestroy skips cancelling it while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;
                else
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast that playlist was successfully saved
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error reporting at the end.
                    return;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts an error message.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The status extra comes from the field, so callers set the failure status with setStatus
        // before calling; filename and id are added only when not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts a Playlist saved message.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        // Sent only after save returns without an exception and SAVED has been set.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // an earlier intent is still being handled on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                //
                // Cancel any running loader or expander and stop the service
                //
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf ends the service once queued work is done; the worker's checks of
                // cancelled and of the loader or expander state stop the intent in progress.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // Optional data keys for EXPAND intent
    //
    public static final String EXTRA_FILES_RES_ID         =EXTRA_DATA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID        =EXTRA_DATA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  =EXTRA_DATA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID   =EXTRA_DATA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_DATA_PREFIX+"SAVE_AFTER_EXPANDING";
}
