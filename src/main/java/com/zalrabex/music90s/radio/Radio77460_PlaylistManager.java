/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist from
 * string-array resources with a PlaylistExpander, and SAVE writes the current playlist through a
 * new loader. The three jobs share the static loadedPlaylist, so EXPAND and SAVE only have input
 * after a successful LOAD, a successful EXPAND or a setCurrentPlaylist call. Each step goes
 * through setStatus, which keeps the volatile field and a shared-preferences copy together, and
 * outcomes go out as local broadcasts carrying, as each case needs, the status name, filename or
 * playlist id. A CANCEL intent is caught in onStartCommand on the main thread, which flags the
 * running loader or expander while the worker is still busy.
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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. It reports
 * results through local broadcasts and writes every status change to shared preferences, where
 * getStatus can read it.
 */
public class Radio77460_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance. EXPAND and SAVE work on whatever a
	 * LOAD, an earlier EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist loadedPlaylist;

    /**
     * Set in onCreate; every broadcast here stays inside the app's process, so receivers must
     * register through LocalBroadcastManager to see them.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * These four are volatile because onStartCommand and onDestroy read or write them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here sets it back to false, so once a CANCEL arrives this instance treats each later
	 * LOAD or EXPAND that reaches the checks as cancelled.
	 */
	private volatile boolean cancelled;
	
    private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77460.PlaylistManager.";
    /**
     * The action prefix without its trailing dot; the status preference file uses this name, and
     * getStatus opens the same one.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	/**
	 * Every broadcast action below starts with this prefix, so receivers can match on it.
	 */
	public static String getActionPrefix() {
	    
	    return ACTION_PREFIX;
	}
	
	private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Used only when a LOAD intent has no max-age extra, giving 86,400,000 ms; createLoadIntent
	 * always puts 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L*60*60*24; // 24 hours
	
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Preference key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * The name is given to IntentService's worker thread.
	 */
	public Radio77460_PlaylistManager() {
        super("Radio77460_PlaylistManager");
    }

	/**
	 * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist skip the
	 * staleness test, so any file that loads is reported FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    
        Intent i = new Intent(ACTION_LOAD, null, context, Radio77460_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return i;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        // While SAVING, the loader field holds the loader savePlaylist is writing with, so it is
        // not marked cancelled here.
        if (status != PlaylistStatus.SAVING) {
            
            if (loader != null
                    && (loader.isRunning()
                            || loader.isPending())) {
                
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Stop an expansion that is still in progress.
        if (expander != null
                && (expander.isRunning()
                        || expander.isPending())) {

            expander.cancel();
        }
        
        super.onDestroy();
    }
	
    @Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
		
		    return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		
		    // LOADING is stored before the filename is checked, so a rejected request still passes
		    // through LOADING before ERROR_LOADING.
		    setStatus(PlaylistStatus.LOADING);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A missing extra gives the 24-hour default; 0 or any negative value turns the age
		    // test off.
		    final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		    
		    if (filename == null || "".equals(filename)) {
		    
		        setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
		        return;
		    }

		    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        // loadPlaylist returns null on cancel without setting a status, so cancellation is
	        // detected here and becomes CANCELLED_LOADING; an expander from an earlier EXPAND that
	        // reports cancelled also ends the load this way.
	        if (cancelled
	                || ((loader != null && loader.isCancelled())
	                        || (expander != null && expander.isCancelled()))) {
	            
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
	            return;
	        }
	        
		    // The NOT_LOADED broadcast carries the status from loadPlaylist: NOT_FOUND, STALE or
		    // ERROR_LOADING.
		    if (playlist == null) {
		    
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
		    }
		    
            if (playlist != null) {
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the intent is passed on, so receivers calling getCurrentPlaylist
                // see this playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // Only the id travels in the broadcast; receivers get the object itself through
                // getCurrentPlaylist.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        
		} else if (ACTION_EXPAND.equals(action)) {

		    // EXPANDING is stored before the source check, so a missing source moves the status
		    // from EXPANDING to ERROR_EXPANDING.
		    setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read the static once, so a concurrent setCurrentPlaylist cannot swap the source
            // mid-expansion.
            Playlist unexpandedCopy = loadedPlaylist;
            if (unexpandedCopy == null) {
                
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = unexpandedCopy.id;
	        // A missing resource-id extra reads as 0; the four ids are looked up as string arrays
	        // further down.
	        int expanderFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int expanderTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int expanderDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int expanderTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // An empty filename turns saving off; a null filename does not, and savePlaylist then
	        // rejects it with ERROR_SAVING and an error broadcast.
	        boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A CANCEL that arrived before the expander was built ends here, with the source
            // playlist's id in the error broadcast.
            if (cancelled) {
                
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (unexpandedCopy == null) {
                
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
                return;
            } else {
		    
	            Resources resources = getResources();
	            if (resources != null) {

	                // The expander starts from the source's id and name, and the four fields
	                // copied below carry its description, author, category and genre into the
	                // built playlist.
	                expander = new Playlist.PlaylistExpander(unexpandedCopy.id, unexpandedCopy.name);
	                if (expander != null) {
	                    
	                    String[] files = resources.getStringArray(expanderFilesResId);
	                    String[] titles = resources.getStringArray(expanderTitlesResId);
	                    String[] descriptions = resources.getStringArray(expanderDescriptionsResId);
	                    String[] types = resources.getStringArray(expanderTrackTypesResId);
	                    expander.description = unexpandedCopy.description;
	                    expander.author = unexpandedCopy.author;
	                    expander.category = unexpandedCopy.category;
	                    expander.genre = unexpandedCopy.genre;
	                    
	                    playlist = expander.addTracks(files, titles, descriptions, types).build();	                
	                }
	            }
            }

            // Checked after build, because a CANCEL handled on the main thread during addTracks or
            // build leaves the expander cancelled; whatever build returned is then discarded.
            if (expander != null && expander.isCancelled()) {
                
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            
	        // The expanded playlist keeps the id of the playlist it was expanded from.
	        if (playlist == null) {
	        
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
	        } else {
	            
	            // EXPANDED is stored before AudioService is told and before the broadcast, so
	            // readers of getStatus already see it.
	            setStatus(PlaylistStatus.EXPANDED);
	            
	            // AudioService receives the expanded result.
	            AudioService.onPlaylistExpanded(playlist);
	            
	            if (playlist != null) {
	                
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Replacing the static means a later SAVE or EXPAND works on the expanded
	                // playlist, not the one read from file.
	                loadedPlaylist = playlist;
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            }
                if (saveAfterExpanding) {
                    
                  // Runs on the same worker thread, so the status moves EXPANDED, SAVING, then
                  // SAVED or ERROR_SAVING before the next queued intent starts.
                  savePlaylist(playlist, filename);
                }
	        }
            
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever loadedPlaylist holds when this intent is handled; with nothing
            // loaded, expanded or set, savePlaylist reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            
            // Cancellation is handled in onStartCommand().
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread as each intent arrives, so a CANCEL can flag a long LOAD or
        // EXPAND that is still running on the worker instead of waiting in the queue behind it.
        if (intent != null) {
            
            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;
                if (loader != null) {
                    
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {

                    expander.cancel();
                }
                // The CANCEL intent is still handed to super below, so it reaches onHandleIntent,
                // which takes no action for it.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns null when the playlist is cancelled, failed, stale, missing or unreadable. The
     * status records which, except on cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
 
        Playlist playlist = null;
        // Stored in the field before loading, so onStartCommand and onDestroy can cancel this load
        // from the main thread.
        loader = new Playlist.PlaylistLoader();
        try {

            if (loader != null) {

                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader != null) {

                    if (loader.isCancelled()
                            || loader.hasFailed()) {
                        // A cancel sets no status here; onHandleIntent turns it into
                        // CANCELLED_LOADING.
                        if (loader.hasFailed()) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        return playlist;
                    }
                }
                
                // With the 24-hour default, a timestamp 25 hours old gives 90,000,000 ms, over
                // 86,400,000, so STALE; a timestamp in the future gives a negative age, also
                // STALE.
                long playlistAge = now - loader.timestamp;
                if (maxAgeMillisecs > 0L
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    
                    setStatus(PlaylistStatus.STALE);
                } else {

                    // Only a playlist that passes the age test is built and handed to
                    // AudioService; a stale one leaves the result null.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
                
        } catch (FileNotFoundException fnfe) {
            
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * commit() writes synchronously on the worker thread, so getStatus elsewhere sees each step.
     */
    private void setStatus(PlaylistStatus newStatus) {
                
        // The field is written first, so broadcastError and the NOT_LOADED broadcast, which read
        // status, carry the new value.
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null playlist or a null or empty filename is rejected before any loader is made, so
        // the loader field keeps its earlier value.
        if (playlist == null || filename == null || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The field is replaced by a loader wrapping the playlist; onDestroy leaves it alone while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            
            return;
        }
            
        try {

           loader.save(this, filename);
           // SAVED is stored and broadcast only after save returns without an IOException.
           setStatus(PlaylistStatus.SAVED);
           broadcastPlaylistSaved(filename);
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus stat) {
        
        // getStatus opens the same name with MODE_PRIVATE, which is how it finds what this writes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {

	           editor.putString(key, stat.name());
	           editor.commit();
	        }
        }
    }
	
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so each caller stores the outcome with setStatus before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Reads the last stored status, so the value outlives the service instance; UNKNOWN comes
        // back when nothing is stored. Enum valueOf throws IllegalArgumentException for text that
        // is not a PlaylistStatus name.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            
            if (settings.contains(STATUS_KEY)) {

                playlistStatus = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return playlistStatus;
    }
    
    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist() {
         
        return loadedPlaylist;
    }

    /**
     * Supplies the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        
        loadedPlaylist = playlist;
    }
    
    /**
     * These helpers read the stored status rather than a service field, so they work from any
     * context even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
