/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a stored playlist through a
 * Playlist.PlaylistLoader and keeps it in the static currentPlaylist. An expand rebuilds
 * currentPlaylist with tracks from four string-array resources and can then save it. A save writes
 * currentPlaylist to a file. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can check progress through the static helpers, while a cancel
 * intent is acted on in onStartCommand and flags the running loader or expander.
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

public class Radio77475_PlaylistManager extends IntentService
{
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread. It is never reset, so once it is set, later load and expand intents handled by this
     * instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Each load, save and expand replaces the loader or expander held here, so that onStartCommand
     * and onDestroy can reach the one in progress from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;

    /**
     * Static, so it outlives a single service instance and is shared through getCurrentPlaylist
     * and setCurrentPlaylist. A successful load or expand sets it, and expand and save use it as
     * their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Every result goes out through this manager, so broadcasts stay inside the app's own process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio77475_PlaylistManager()
    {
        super("Radio77475_PlaylistManager");
        // Only the field is set here; the stored preference keeps its last value until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is the object writing the file, so it is left running. A load
        // in progress is marked cancelled, and an expansion is cancelled in any status.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind current work. The intent is still passed on, and
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,NUM_MILLISECS_PER_DAY);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING before any loader
                // is created.
                if ((filename != null) && !"".equals(filename))
                    playlist = loadPlaylist(filename,maxAgeMillis);
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // Checked after loading, so a cancel that arrived mid-load wins over any result.
                // The expander test can also match an expander left over from an earlier expand.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                if (playlist != null)
                    broadcastPlaylist(playlist,filename);
                else
                {
                    final Intent resultsIntent = new Intent();
                    resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why no playlist came back, for example STALE or
                    // NOT_FOUND.
                    resultsIntent.putExtra(EXTRA_STATUS,status.name());
                    resultsIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcaster.sendBroadcast(resultsIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a load or setCurrentPlaylist stored; without one
                // there is nothing to expand.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                final String playlistId = unexpandedPlaylist.id;
                // Each id defaults to 0 when absent, and all four arrays are read to build the
                // tracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, but
                // savePlaylist then reports ERROR_SAVING.
                final boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                Playlist playlist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    final Resources res = getResources();
                    if (res == null)
                        playlist = null;
                    else
                    {
                        // The expander is seeded with the unexpanded playlist's id, name,
                        // description, artwork, category and style; only the tracks come from
                        // resources.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,unexpandedPlaylist.name);
                        if (expander != null)
                        {
                            expander.description = unexpandedPlaylist.description;
                            expander.artwork = unexpandedPlaylist.artwork;
                            expander.category = unexpandedPlaylist.category;
                            expander.style = unexpandedPlaylist.style;
                            playlist = expander.addTracks(res.getStringArray(filesResId),
                                                       res.getStringArray(titlesResId),
                                                       res.getStringArray(descriptionsResId),
                                                       res.getStringArray(trackTypesResId)).
                                            build();
                        }
                    }
                }
                // A cancel that arrived during addTracks or build drops the result, even when
                // build returned a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    final Intent resultsIntent = new Intent();
                    resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    resultsIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                    broadcaster.sendBroadcast(resultsIntent);
                    // Saving runs only after the EXPANDED broadcast, so receivers learn of the new
                    // playlist before the SAVING and SAVED statuses.
                    if (save == true)
                        savePlaylist(playlist,filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or filename is reported as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
     * is fresh. Otherwise it returns null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND. A cancelled load leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try
        {
            final long loadStart = System.currentTimeMillis();
            loader.load(this,filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {
                // Age is the current time minus the loader's timestamp. With a one-day limit
                // (86,400,000) and a timestamp 25 hours old, elapsed is 90,000,000, so the
                // playlist is STALE. A negative elapsed, meaning a timestamp in the future, is
                // stale too, and a limit of 0 or less accepts any age.
                final long elapsed = loadStart - loader.timestamp;
                if ((maxAgeMillis > 0) && ((elapsed < 0L) || (elapsed > maxAgeMillis)))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException e)
        {
            // This catch must come before IOException because FileNotFoundException is its
            // subclass, so a missing file is reported as NOT_FOUND rather than as an error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader wrapping the playlist, which replaces the loader field;
     * onDestroy leaves this loader running while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e2)
                {
                    e2.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    /**
     * Keeps the field, which broadcastError reads, and the preference, which getStatus reads for
     * other components, in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PROPERTY_STATUS,status);
    }

    private void broadcastPlaylist(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Storing the playlist here makes it the input for later expand and save intents.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME,filename);
            intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers set the failure status
        // before broadcasting.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String statusName, final PlaylistStatus status)
    {
        // The preferences file is named by TAG, the same file getStatus reads.
        final SharedPreferences preferences = getSharedPreferences(TAG,Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(statusName,status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix()
    {
        return TAG+".";
    }

    /**
     * A max age of 0 turns off the age check, so any stored playlist is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD,null,context,Radio77475_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever saved. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PROPERTY_STATUS))
        {
            final String statusName = preferences.getString(PROPERTY_STATUS,PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * Also serves as the preferences file name and as the prefix of the action and broadcast
     * names.
     */
    static final String TAG = "com.zalrabex.music90s.radio.Radio77475.PlaylistManager";

    static final String ACTION_LOAD = TAG+".action.LOAD";
    static final String ACTION_EXPAND = TAG+".action.EXPAND";
    static final String ACTION_SAVE = TAG+".action.SAVE";
    static final String ACTION_CANCEL = TAG+".action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG+".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = TAG+".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = TAG+".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = TAG+".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = TAG+".broadcast.ERROR";

    public static final String PROPERTY_STATUS = "STATUS";

    /**
     * 3,600,000 ms. The day constant, 86,400,000 ms, is the default max age for a load.
     */
    public static final long NUM_MILLISECS_PER_HOUR = 3600L * 1000L;
    public static final long NUM_MILLISECS_PER_DAY = NUM_MILLISECS_PER_HOUR * 24L;
}
