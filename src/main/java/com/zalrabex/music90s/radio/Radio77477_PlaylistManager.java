/*
 * Runs as an IntentService that handles load, expand and save requests for playlists on its worker
 * thread, one intent at a time, and reports each outcome through local broadcasts. The playlist
 * last loaded or expanded is kept in a static field shared by all three actions: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it out. Every status change goes both into a
 * volatile field and into private shared preferences under the key STATUS, so other components can
 * poll it through the static getStatus helpers. Cancel requests are caught in onStartCommand on
 * the main thread and flag the running loader or expander.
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
 * Loads, expands and saves playlists in the background.
 * 
 */
public class Radio77477_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance for as long as the process keeps the class
     * loaded.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by a CANCEL intent in onStartCommand and read on the worker thread, hence volatile;
     * it is never reset, so it stays true until this service instance is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save; onStartCommand and onDestroy reach it from
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to shared preferences; broadcastError and the not-loaded
     * broadcast report it in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Radio77477_PlaylistManager() {
        super("Radio77477_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without that extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent =
        new Intent(getActionPrefix() + "action.LOAD",
                   null, context, Radio77477_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return(intent);
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, found no file or
     * found stale data; every case except cancellation records its own status, which
     * onHandleIntent then reports.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus result;
        
        // Create a loader
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading starts, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A failed load sets ERROR_LOADING here;
                // the caller checks for cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
                    // 90000000 and the result is STALE with a null playlist; a timestamp later
                    // than now gives a negative age and is also stale. A maxAgeMillis of 0 or less
                    // skips the check.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return(playlist);
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return(playlist);
            } catch (FileNotFoundException fnfe) {
                // Ignore errors if we can't find the file
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, since the try block returns on every other
            // path.
            setStatus(result);
        }
        
        return(playlist);
    }
    /**
     * Retrieve the current playlist state from shared preferences
     */
     static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes, so any component with a context
        // sees the latest status even while the service is not running.
        SharedPreferences prefs = context.getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // The stored string must be an enum constant name as putStatus writes it; valueOf
                // throws IllegalArgumentException for any other text.
                status = PlaylistStatus.valueOf
                         (prefs.getString("STATUS",
                                          PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
     
     /**
      * Prefix for both the request actions handled in onHandleIntent and the broadcast actions
      * sent back; senders and receivers must build names from the same string.
      */
     public static String getActionPrefix () {
         return("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.");
     }
     
     private static String getExtraPrefix () {
         return("com.zalrabex.music90s.radio.PlaylistManager.extra.");
     }
     
     private static String getSharedPreferencesName () {
         return("com.zalrabex.music90s.radio.Radio77477.PlaylistManager");
     }
     
     /**
      * Lets other code replace the playlist that EXPAND and SAVE act on.
      */
     static void setCurrentPlaylist (Playlist playlist) {
         currentPlaylist = playlist;
     }
     
     /**
      * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
      * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
      * with an error broadcast if the write throws IOException.
      */
     private void savePlaylist (Playlist playlist, String filename) {
         if (playlist == null || filename == null || "".equals(filename)) {
             setStatus(PlaylistStatus.ERROR_SAVING);
             broadcastError(filename, null);
             return;
         }
         
         setStatus(PlaylistStatus.SAVING);
         
         // Kept in the loader field so onStartCommand can flag it on cancel; onDestroy leaves it
         // alone while status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader == null)
             return;

         try {
             loader.save(this, filename);
             setStatus(PlaylistStatus.SAVED);
             broadcastPlaylistSaved(filename);
             return;
         } catch (IOException ioe) {
             ioe.printStackTrace();
         }
         
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
     }
     
     /**
      * Every status change goes through here so the field and the stored preference stay in step.
      */
     private void setStatus (PlaylistStatus status) {
         this.status = status;
         putStatus("STATUS", status);
     }
     
     private void broadcastPlaylistSaved (String filename) {
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(getExtraPrefix() + "FILENAME", filename);
         broadcastManager.sendBroadcast(intent);
     }
     
     private void putStatus (String key, PlaylistStatus status) {
         SharedPreferences prefs = getSharedPreferences(getSharedPreferencesName(), MODE_PRIVATE);
         if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor.putString(key, status.name());
                 // commit() writes synchronously before returning, so a getStatus call made right
                 // after sees the new value.
                 editor.commit();
             }
         }
     }
     
     /**
      * The STATUS extra carries the status set just before the call, which tells receivers which
      * step failed; filename and playlist ID are added only when they are not null.
      */
     private void broadcastError (String filename, String playlistID) {
         Intent intent = new Intent();
         intent.setAction(getActionPrefix() + "broadcast.ERROR");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(getExtraPrefix() + "STATUS", status.name());
         if (filename != null)
             intent.putExtra(getExtraPrefix() + "FILENAME", filename);
         if (playlistID != null)
             intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistID);
         broadcastManager.sendBroadcast(intent);
     }
     
     static Playlist getCurrentPlaylist () {
         return(currentPlaylist);
     }
     
     /**
      * These helpers read the stored status rather than the field, so they work from any context
      * without a service instance.
      */
     static boolean isExpanding (ContextWrapper context) {
         return(getStatus(context) == PlaylistStatus.EXPANDING);
     }
     
     static boolean isLoadingOrExpanding (ContextWrapper context) {
         PlaylistStatus status = getStatus(context);
         return(status == PlaylistStatus.LOADING
                ||
                status == PlaylistStatus.EXPANDING);
     }
     
     static boolean isSavingOrExpanding (ContextWrapper context) {
         PlaylistStatus status = getStatus(context);
         return(status == PlaylistStatus.SAVING
                ||
                status == PlaylistStatus.EXPANDING);
     }
     
     @Override
     public void onCreate()
     {
         super.onCreate();
         
         // Must be set before any intent is handled, since every outcome is reported through it.
         broadcastManager = LocalBroadcastManager.getInstance(this);
     }
     
     @Override
     public void onDestroy()
     {
         // A save in progress is not cancelled here; a running or pending load is flagged
         // CANCELLED through the loader's state field, and an expansion through cancel().
         if (status != PlaylistStatus.SAVING) {
             if (loader != null) {
                 if (loader.isRunning() || loader.isPending()) {
                     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }
             }
         }
         
         if (expander != null) {
             if (expander.isRunning() || expander.isPending()) {
                 expander.cancel();
             }
         }
         
         super.onDestroy();
     }
     
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null)
            return;
        
        String filename;
        Playlist playlist = null;
        
        String action = intent.getAction();
        
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            // When the extra is absent the max age defaults to 86400000 ms, one day;
            // createLoadIntent always sets it to 0.
            long maxAge = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS",
                                              86400000L);
            
            if (filename != null &&
                ! "".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, because a cancelled load returns
                // null just like a failed one; the CANCEL flag, the loader state and the expander
                // state all count.
                if (cancelled  ||
                    (loader != null && loader.isCancelled())  ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // A non-null result means FRESH; a null one leaves STALE, NOT_FOUND or ERROR_LOADING
            // from loadPlaylist, which the not-loaded broadcast passes on in STATUS.
            if (playlist != null) {
                // Success
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored here so a later EXPAND or SAVE acts on this playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
                    broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            
            // Otherwise, it's a failure
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(getExtraPrefix() + "STATUS", status.name());
            broadcast.putExtra(getExtraPrefix() + "FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
            
            return;
        }
            
        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on whatever a previous LOAD or setCurrentPlaylist left; with none it
            // fails with ERROR_EXPANDING and no playlist ID.
            playlist = currentPlaylist;
            if (playlist != null) {
                // Captured before expansion so the error broadcasts name the original playlist
                // even after the playlist variable is reassigned.
                String playlistID = playlist.id;
                Resources resources;
                String[] titles = null;
                String[] files = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                boolean save = false;

                // Retrieve the playlist extras
                filesResID =
                intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                titlesResID =
                intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                descriptionsResID =
                intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                trackTypesResID =
                intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                filename =
                intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // A missing filename is null and passes this empty-string test, so save can be set
                // with no filename; savePlaylist then ends with ERROR_SAVING.
                if (! "".equals(filename) &&
                    intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false)
                   )
                    save = true;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's ID and name and takes
                        // its description, image URL, creator and genre, then builds a new
                        // playlist with the tracks from the four arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResID);
                            titles = resources.getStringArray(titlesResID);
                            descriptions = resources.getStringArray(descriptionsResID);
                            trackTypes = resources.getStringArray(trackTypesResID);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.creator = playlist.creator;
                            expander.genre = playlist.genre;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }

                // A cancel that arrives during addTracks or build is caught here, before the
                // result is published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                // On success the status becomes EXPANDED, AudioService gets the new playlist,
                // which then replaces currentPlaylist and is broadcast; a requested save
                // afterwards moves the status on to SAVING and then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    // Success
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which replaces currentPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    // Failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
                
            return;
        }
        
        if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE always writes currentPlaylist; savePlaylist reports ERROR_SAVING if there is
            // none or the filename is missing or empty.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else
        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a load or expansion
     * still running on the worker thread; the CANCEL intent itself is still passed on to the
     * queue.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL")
                .equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service, and onDestroy then repeats the
                // cancellation for any loader or expander still running unless a save is in
                // progress.
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
