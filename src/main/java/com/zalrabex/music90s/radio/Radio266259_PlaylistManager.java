/*
 * Handles playlist work sent as intents. LOAD reads a playlist file and publishes it as the
 * current playlist. EXPAND builds a larger playlist from the current one plus string-array
 * resources, and can save it afterwards. SAVE writes the current playlist to a file. Each branch
 * sets an in-progress PlaylistStatus through setStatus and ends with a local broadcast naming the
 * outcome. The result is kept in a static field that other classes reach through
 * getCurrentPlaylist, and a CANCEL intent is acted on in onStartCommand by marking the running
 * loader or expander as cancelled.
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
 * IntentService handling one intent at a time on a worker thread. The fields below are volatile
 * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
 * worker. Status is also kept in shared preferences so other components can read it through
 * getStatus.
 */
public class Radio266259_PlaylistManager extends IntentService
{     
    /**
     * Set by loadPlaylist and savePlaylist for the operation in progress; onStartCommand and
     * onDestroy read it from the main thread to cancel a load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only in the EXPAND branch of onHandleIntent; the cancel paths in onStartCommand and
     * onDestroy call cancel on it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * and onDestroy reads it so it does not stop a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it survives after the service is destroyed and stays reachable from other classes
     * through getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    public Radio266259_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super("Radio266259_PlaylistManager");
    }
    
    /**
     * Builds the explicit LOAD intent for startService, so onHandleIntent receives the file name
     * and a max age that skips the age check.
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.LOAD", null, context, Radio266259_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 loads the playlist from the file whatever its age
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough, else null. With a max age of
     * 86400000 and a playlist created 3600000 ms earlier, the age lies in range and the status is
     * FRESH. An age above 86400000, or a negative age from a timestamp in the future, gives STALE.
     * A max age of 0 or less skips the check.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // UNKNOWN means no error; any other value is written by the final setStatus.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
        {            
            return playlist;
        }
        
        try
        {
            // Taken before load, so time spent reading the file does not count toward the
            // playlist's age.
            long nowInstant = System.currentTimeMillis();
            this.loader.load(this, playlistFileName);
            // On cancel no status is set here; it stays LOADING and the caller reports the
            // cancel. A failure without a cancel gives ERROR_LOADING.
            if (!(this.loader.isCancelled() || this.loader.hasFailed()))
            {
                long playlistInstant = this.loader.timestamp;
                long millisecondsSincePlaylistCreated = nowInstant - playlistInstant;
                if (maxAgeMilliSecs <= 0 || millisecondsSincePlaylistCreated >= 0
                    && millisecondsSincePlaylistCreated <= maxAgeMilliSecs)
                {
                    playlist = this.loader.getPlaylist(this);                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService gets the playlist before onHandleIntent stores it as current
                    // and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // A stale playlist is not returned, so the caller sends PLAYLIST_NOT_LOADED
                    // with status STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (!this.loader.isCancelled())
            {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // with the order reversed the code would not compile.
            errorStatus = PlaylistStatus.NOT_FOUND; 
        }
        catch (IOException e)
        {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        
        if (errorStatus != PlaylistStatus.UNKNOWN)
        {
            setStatus(errorStatus);
        }
        
        return playlist;
    }

    
    /**
     * Reads what saveStatus stored, so any component can ask without a reference to the service.
     * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // This file name must match the one in saveStatus.
        SharedPreferences settings = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio266259.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);        
        }
        return status;
    }

    
    /**
     * Action and broadcast strings start with this prefix. Extra keys use
     * "com.zalrabex.music90s.radio.PlaylistManager.extra." and do not.
     */
    public static String getActionPrefix()
    {
        return "com.zalrabex.music90s.radio.Radio266259.PlaylistManager.";
    }


    /**
     * Replaces the shared playlist; onHandleIntent calls it after a successful LOAD or EXPAND.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty file name, skips the write and goes straight to
     * ERROR_SAVING plus an ERROR broadcast. Otherwise a success sends PLAYLIST_SAVED and an
     * IOException gives ERROR_SAVING and ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        String playlistId = null;

        if (playlist == null || fileName == null || "".equals(fileName))
        {
            errorStatus = PlaylistStatus.ERROR_SAVING;
        }
        else
        {
            // While the status is SAVING, onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);

            // Create a loader passing the playlist to save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast, so receivers that call getStatus already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_SAVING;
            }
        }
        
        if (errorStatus != PlaylistStatus.UNKNOWN)
        {
            setStatus(errorStatus);
            broadcastError(fileName, playlistId);
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        // Save the status as a field of the service object
        this.status = status;

        // Save the status also in a shared preference so it can be read without accessing the IntentService
        saveStatus("STATUS", status);
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process.
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", fileName);
        
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until the value is written. This stays off the main thread because every
     * setStatus call comes from onHandleIntent. The preference file name must match the one in
     * getStatus.
     */
    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences statusSettings = getSharedPreferences("com.zalrabex.music90s.radio.Radio266259.PlaylistManager", MODE_PRIVATE);
        if (statusSettings != null)
        {
            SharedPreferences.Editor statusEditor = statusSettings.edit();
            if (statusEditor != null)
            {
                statusEditor.putString(statusKey, status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so receivers can tell a cancel, a missing file and
     * a failure apart. The file name and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }


    /**
     * Tells if the playlist status is PlaylistStatus.EXPANDING
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Like isExpanding, these read the stored status and not the service field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created once per instance, before any intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    private LocalBroadcastManager localBroadcastManager;
    
    
    @Override
    public void onDestroy()
    {
        // Stop a load still in progress, but never interrupt a save
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Intents run one at a time, in arrival order, so a SAVE queued after an EXPAND writes the
     * expanded playlist. Each branch sets its in-progress status first, so getStatus reports it
     * while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        
        if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.LOAD".equals(action))
        {    
            setStatus(PlaylistStatus.LOADING);

            final String playlistFileName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            // A LOAD sent without a max age gets 86400000 ms; createLoadIntent sends 0 instead.
            final long maxAgeMilliSecs = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            Playlist loadedPlaylist = null;
            if (playlistFileName != null && !"".equals(playlistFileName))
            {
                loadedPlaylist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
                // Checked before the null result because a cancelled load also returns null; this
                // way it reports CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
                else if (loadedPlaylist == null)
                {                  
                    // The status extra is whatever loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                    broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFileName);
                    
                    localBroadcastManager.sendBroadcast(broadcast);
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist get this one.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                        // Store the loaded playlist in the current playlist static field
                        setCurrentPlaylist(loadedPlaylist);
                        
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFileName);
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else
            {
                // A null or empty file name fails without touching any file.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
            }
        }
        else if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            Playlist fromPlaylist = getCurrentPlaylist();
            
            if (fromPlaylist != null)
            {
                String playlistId = fromPlaylist.id;
                int playlistFilesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTracksTypesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFileName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // An empty name turns saving off. A missing name (null) still lets the flag
                // through, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(playlistFileName) ? false : intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                // A CANCEL that arrived by now stops the expansion before any resources are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fromPlaylist.id);
                    return;
                }
                else if (fromPlaylist != null)
                {
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // Built from the current playlist's id and name.
                        this.expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                        if (this.expander != null)
                        {
                            final String[] files = resources.getStringArray(playlistFilesResId);
                            final String[] titles = resources.getStringArray(playlistTitlesResId);
                            final String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
                            final String[] trackTypes = resources.getStringArray(playlistTracksTypesResId);
                                    
                            // Carry the data of the current playlist over to the expanded one
                            this.expander.collectionMetadata = fromPlaylist.collectionMetadata;
                            this.expander.tracks = fromPlaylist.tracks;
                            this.expander.playtimes = fromPlaylist.playtimes;
                            this.expander.trackDetails = fromPlaylist.trackDetails;
                            
                            final Playlist expandedTempPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            // The result of build is copied. A null result stays null and is
                            // reported as ERROR_EXPANDING below.
                            expandedPlaylist = expandedTempPlaylist != null ? expandedTempPlaylist.copy() : null;
                        }
                    }
                }
                
                // A cancel outranks a built playlist, so a cancelled expansion is never published.
                if (this.expander != null && this.expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // Receives the expanded playlist, and is called before the current playlist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null)
                    {
                        // PLAYLIST_EXPANDED carries only the id; receivers get the playlist itself
                        // through getCurrentPlaylist, which is set just before the send.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    
                        // Store the expanded playlist in the current playlist static field
                        setCurrentPlaylist(expandedPlaylist);
                        
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding)
                    {
                        // Runs after the broadcast and moves the status on to SAVING, then to
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // EXPAND needs a current playlist from an earlier LOAD or EXPAND.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
        
            final String playlistFileName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            savePlaylist(getCurrentPlaylist(), playlistFileName);
        }
        else if ("com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.CANCEL".equals(action))
        {
             // Cancelling is handled in onStartCommand()
             ;
        }
    }

    
    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL reaches
     * a load or expansion still running on the worker and does not wait behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {          
        if (intent != null && "com.zalrabex.music90s.radio.Radio266259.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
    
            // stopSelf with no start id stops the service even if other intents are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
