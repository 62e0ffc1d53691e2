/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus tracks taken from
 * string-array resources, and SAVE writes the current playlist to a file. Results are shared
 * through the static currentPlaylist, through AudioService callbacks, and through local broadcasts
 * that carry the filename, playlist id or status. Each status change is also committed to a
 * private SharedPreferences file, so other components can poll it with readStatus and its helpers.
 * CANCEL is intercepted on the main thread in onStartCommand and works by flagging the loader or
 * expander that the worker thread is using.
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

public class Radio81527_PlaylistManager extends IntentService
{
    static final String INTENT_PREFIX = "com.zalrabex.music90s.radio.Radio81527.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";

    static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The status preference lives in this file under PREF_STATUS; readStatus and saveStatusPref
     * both open it in MODE_PRIVATE, so writer and readers must keep these two names in step.
     */
    static final String PREFERENCES_FILE = "com.zalrabex.music90s.radio.Radio81527.PlaylistManager";
    static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
    static final String PREF_STATUS = "STATUS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";


    /**
     * Set in onCreate, before any intent is handled, so every send path can use it without a
     * check.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written only through setStatus, which mirrors it to preferences; broadcastError and the
     * NOT_LOADED broadcast read it to tell receivers the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; nothing in this class resets it, so once set it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the task the worker thread is running so that onStartCommand and onDestroy, on the main
     * thread, can flag it cancelled; savePlaylist reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives the service instance and is read by other components through
     * getCurrentPlaylist; LOAD and EXPAND replace it only on success, before broadcasting.
     */
    private static Playlist currentPlaylist;


    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
     * into an enum with valueOf, which accepts only exact PlaylistStatus constant names, the form
     * setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper cWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cWrapper.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
        {
            String pref = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(pref);
        }
        return status;
    }


    /**
     * Like the two helpers below, this reads the persisted status, so the answer reflects the last
     * setStatus call rather than a live check of a running task.
     */
    static boolean isExpanding(ContextWrapper cWrapper)
    {
        return readStatus(cWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper cWrapper)
    {
        PlaylistStatus status = readStatus(cWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper cWrapper)
    {
        PlaylistStatus status = readStatus(cWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }



    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * The name is handed to IntentService for its worker thread.
     */
    public Radio81527_PlaylistManager()
    {
        super("Radio81527_PlaylistManager");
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
        // A save reuses the loader field, so while saving the loader is left alone and a write in
        // progress is not flagged cancelled; an expander is flagged in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() ||
                                   loader.isRunning()))
            {
                // flag the running loader as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() ||
                                 expander.isRunning()))
        {
            // flag the running expander as cancelled
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after
        // a LOAD sees the playlist that LOAD stored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is committed before any check, so callers of isLoadingOrExpanding see it
                // even when the filename is rejected at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Each path through this labeled block ends with one broadcast: ERROR for a cancel
                // or a bad filename, otherwise LOADED or NOT_LOADED.
                loadPlaylist:
                {
                    Playlist playlist = null;
                    if (filename != null && !"".equals(filename))
                    {
                        playlist = this.loadPlaylist(filename, maxAgeMillis);
                        // A cancel that arrives after the file was read still wins: the playlist
                        // is dropped and CANCELLED_LOADING is reported, although loadPlaylist has
                        // already passed it to AudioService.
                        if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled()))
                        {
                            // loading was cancelled
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            break loadPlaylist;
                        }
                    }
                    else
                    {
                        // A null or empty filename fails here without creating a loader.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        break loadPlaylist;
                    }
                    if (playlist != null)
                    {
                        // send local broadcast
                        if (playlist != null)
                        {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            msgIntent.putExtra(EXTRA_FILENAME, filename);
                            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msgIntent);
                        }
                    }
                    else
                    {
                        // playlist not loaded: send (error) broadcast
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason to receivers: STALE, NOT_FOUND or ERROR_LOADING.
                        msgIntent.putExtra(EXTRA_STATUS, status.name());
                        msgIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(msgIntent);
                    }
                }
            }
            else if (Radio81527_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local because setCurrentPlaylist can change the static field
                // from another thread while expanding.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null)
                {
                    final String oldPlaylistId = currPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource: getStringArray throws
                    // Resources.NotFoundException for an unknown id, and 0, the default when an
                    // extra is absent, is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the flag extra to be true; an empty filename disables it
                    // here, and a null filename is left to savePlaylist, which reports
                    // ERROR_SAVING for it.
                    final boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // expanding may have been cancelled before this IntentService had a chance to be kicked off!
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    }
                    else if (currPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The expander copies the id, name and four display fields of the
                            // current playlist, and the four resource arrays are passed side by
                            // side to addTracks.
                            this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.title = currPlaylist.title;
                                this.expander.category = currPlaylist.category;
                                this.expander.description = currPlaylist.description;
                                this.expander.image = currPlaylist.image;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel from onStartCommand during addTracks or
                    // build discards any result and reports CANCELLED_EXPANDING with the old id.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // On success the order is: status EXPANDED, AudioService update,
                            // currentPlaylist swap and broadcast, then an optional save that moves
                            // the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // new AudioItems have been added, tell AudioService
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                // send local broadcast
                                Intent msgIntent = new Intent();
                                msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(msgIntent);
                            }
                            if (saveFile)
                            {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            // expanding failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
                else
                {
                    // expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Radio81527_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever currentPlaylist holds when this intent reaches the worker
                // thread; if it is null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
                ;
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, ahead of the queue, so CANCEL takes effect
     * while an earlier LOAD or EXPAND is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a CANCEL intent stops the running loader and expander
        if (intent != null && Radio81527_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                 // stop loading, set a flag to indicate that this loading thread is cancelled
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
                // stop expanding, set a flag to indicate that this expanding thread is cancelled
                this.expander.cancel();
            }
            // The CANCEL intent is still handed to super below and so queued; onHandleIntent does
            // nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. In each case the status is set beforehand, except for cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // load from file
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The time is taken before the read, so time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // cancelled or failed
                    if (!this.loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long ageMillis = now - this.loader.timestamp;
                // A maxAgeMillis of 0 or less skips the age check. With the one-day default of
                // 86,400,000, a file stamped 90,000,000 ms before now is STALE and no playlist is
                // returned; a timestamp later than now gives a negative age and is also STALE.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                {
                    // playlist too old
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    // Only a fresh file is turned into a Playlist and handed to AudioService.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Success ends with SAVED and BROADCAST_PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException falls through to ERROR_SAVING and BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist for writing and stored in the shared field,
            // which is why onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        // send local broadcast
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msgIntent);
    }


    /**
     * Updates the field and commits the preference on each call, so this instance and readStatus
     * callers see the same value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        this.saveStatusPref(PREF_STATUS, status);
    }


    /**
     * Receivers learn the reason from EXTRA_STATUS, so setStatus must run before this; filename
     * and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // send (error) broadcast
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(msgIntent);
    }


    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast,
     * and a receiver calling readStatus sees the new value.
     */
    private void saveStatusPref(final String prefKey, final PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }


    /**
     * SAVE and EXPAND both act on whatever this holds when they reach the worker thread.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Builds an explicit intent addressed to this service with ACTION_LOAD, to be passed to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // a maximum age of 0 loads the playlist regardless of its age
        Intent intent = new Intent(Radio81527_PlaylistManager.ACTION_LOAD,
                                                  null,
                                                  context,
                                                  Radio81527_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Only actions and broadcast names use this prefix; extra keys are built from EXTRA_PREFIX, a
     * different string, so a prefix match on this value does not cover extras.
     */
    public static String getActionPrefix()
    {
        return INTENT_PREFIX;
    }
}
