/*
 * Runs playlist load, expand and save jobs on a background worker and reports each outcome through
 * local broadcasts. Every job records its progress with setStatus, which keeps the status in a
 * field and also commits it to shared preferences, so the static getStatus helpers can read it
 * without a service instance. A successful LOAD stores the playlist in the static currentPlaylist.
 * EXPAND reads it and replaces it with an expanded copy, and SAVE writes it out, so a load or a
 * setCurrentPlaylist call must come first. CANCEL is caught on the main thread in onStartCommand,
 * which flags the running loader or expander through volatile fields.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio77455_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.action.CANCEL";
	
	/**
	 * Prefix shared by the five broadcast actions below; receivers have to register for the full
	 * names built from it.
	 */
	private static final String ACTION_BROADCAST = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.broadcast.";
	
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST  + "PLAYLIST_SAVED";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST  + "PLAYLIST_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST  + "PLAYLIST_EXPANDED";
	
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST  + "ERROR";
	
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST  + "PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Set in onCreate before any intent is handled, so the broadcast helpers can use it; local
	 * broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The loader, expander and cancelled are volatile because onStartCommand and onDestroy write
	 * them on the main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistExpander expander;
	
	/**
	 * In-memory copy of the status; setStatus keeps it equal to the value under STATUS in
	 * PREFERENCE_FILE.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives one service instance and is shared by LOAD, EXPAND and SAVE and by
	 * callers of the accessors below.
	 */
	private static Playlist currentPlaylist;

	public Radio77455_PlaylistManager() {
		super("Radio77455_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
	 * maxAgeMillis > 0. Without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio77455_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    long maxAge = 0;
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
	    return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When the
	 * loader reports cancel without throwing, the status is left as it was; a reported failure
	 * becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;

	    loader = new PlaylistLoader();
	    
	    if (loader != null) {

	        try {
	            long loadStartTime = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
		            // Worked example: load start 10,000 and file timestamp 4,000 give 6,000, which
		            // is stale for a max age of 5,000. A timestamp of 12,000 gives -2,000, which
		            // is also stale.
		            long loadDiffMillis = loadStartTime - loader.timestamp;
		            // With a positive max age, files that are too old or dated in the future are stale
		            if (maxAgeMillis > 0 && (loadDiffMillis < 0 || loadDiffMillis > maxAgeMillis)) {
	            		setStatus(PlaylistStatus.STALE);
	            		return playlist;
		            }
		            playlist = loader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
		            // AudioService is told about the playlist here, before onHandleIntent sends
		            // PLAYLIST_LOADED.
		            AudioService.onPlaylistLoaded(playlist);
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }

	        } 
	        catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }

	    }

	    return playlist;

	}

	/**
	 * Reads the persisted status rather than a live field, and returns UNKNOWN when the key was
	 * never written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
	    if (sp == null) return status;
	    if (sp.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	/**
	 * Both the action strings and the broadcast strings above start with this value.
	 */
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio77455.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStatus(cw);
	    return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks use the persisted status, so they answer from whatever setStatus last
	 * committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStatus(cw);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStatus(cw);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onDestroy() {


	    // A save in progress is not cancelled on destroy. Only a loader that is pending or running
	    // while the status is not SAVING gets marked CANCELLED.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	    	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    }

	    if (expander != null && (expander.isPending() || expander.isRunning())) {


	        expander.cancel();
	    }
	    
	    super.onDestroy();
	}

	/**
	 * Field and preferences are written together, and commit writes the preferences synchronously,
	 * so a getStatus call right after this one sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		 this.status = status;
		 saveStatus(STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);

	    broadcaster.sendBroadcast(intent);
	   }
  
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
	 	SharedPreferences sp = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
	    if (sp != null) {
	        SharedPreferences.Editor spe = sp.edit();
	        if (spe != null) {
	    			spe.putString(key, playlistStatus.name());
	                spe.commit();
	        }
	    }
	}
	
    private void broadcastError(String filename, String playlistId) {
	        Intent intent = new Intent();
	        intent.setAction(ACTION_BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The current status goes into the broadcast, so callers must call setStatus before
	        // broadcastError for the receiver to see the reason.
	        intent.putExtra(EXTRA_STATUS, status.name());
	        if (filename != null) {
	            intent.putExtra(EXTRA_FILENAME, filename);
	        }
	        if (playlistId != null) {
	            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }
   		 	broadcaster.sendBroadcast(intent);
    } 
    
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	

	private void savePlaylist(Playlist playlist, String filename) {

	    // A null playlist, such as SAVE before any load, or a missing or empty filename ends as
	    // ERROR_SAVING with an error broadcast and no file written.
	    if (playlist == null || filename == null || "".equals(filename)) {


	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	        return;

	    }

    	setStatus(PlaylistStatus.SAVING);
	    
	    // The loader is replaced by one that wraps the playlist being saved; onDestroy sees the
	    // status SAVING and leaves it running.
	    loader = new PlaylistLoader(playlist);

	    if (loader != null) {

	        try {
		            loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            broadcastSaved(filename);
	            }
	            catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
	    }
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
		// This runs on the main thread as each intent arrives, so CANCEL takes effect while an
		// earlier intent is still in onHandleIntent.
		String action = intent != null ? intent.getAction() : null;
	    
	    if (intent != null) {
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
		    	}
		        if (expander != null) {
		            expander.cancel();
		        }
		        stopSelf();
		    }
	    }
	    // The cancel intent is still handed to the superclass; if it reaches onHandleIntent, that
	    // branch does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcaster = LocalBroadcastManager.getInstance(this);
		}

	@Override
	protected void onHandleIntent(Intent intent) {
	   		// Intents are handled here one at a time, in arrival order, on the worker thread.
	   		if (intent == null)
	   				return;

	   		final String action = intent.getAction();
	   		
			if (ACTION_LOAD.equals(action)) {
	   			this.setStatus(PlaylistStatus.LOADING);
	   			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // The one-day default applies only when the extra is absent; intents from
			    // createLoadIntent always carry 0.
			    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
			    if (filename == null || "".equals(filename)) {
			    	this.setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
			        return;
			    }
			    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			    // Any of the three cancel signals overrides what loadPlaylist returned, and the
			    // status becomes CANCELLED_LOADING.
			    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
			        if (playlist != null) {
			            if (playlist != null) { 
			                Intent broadcast = new Intent();
			                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			                Radio77455_PlaylistManager.setCurrentPlaylist(playlist);
			                broadcast.putExtra(EXTRA_FILENAME, filename);
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcaster.sendBroadcast(broadcast);
			            }
			        }
			        else {
			            Intent broadcast = new Intent();
			            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
			            // ERROR_LOADING, so receivers can tell why nothing was loaded.
			            broadcast.putExtra(EXTRA_STATUS, this.status.name());
			            broadcast.putExtra(EXTRA_FILENAME, filename);
			            broadcaster.sendBroadcast(broadcast);
			        }
			    }
			    else {
		            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
			    }
			} else if (ACTION_EXPAND.equals(action)) {
			    	this.setStatus(PlaylistStatus.EXPANDING);

			    	// EXPAND works on the playlist stored by an earlier load or
			    	// setCurrentPlaylist; without one, it ends as ERROR_EXPANDING.
			    	Playlist playlist = Radio77455_PlaylistManager.getCurrentPlaylist();
			    	if (playlist == null) {
			    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, null);
			    		return;
			    	}
			    	String playlistId = playlist.id;

		            // All four ids must name string-array resources, because getStringArray is
		            // called on each one without a check.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename turns saving off. A null filename gets past this test, and
		            // savePlaylist then sets ERROR_SAVING and broadcasts an error.
		            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            Playlist expanded = null;
		            // Once a CANCEL has arrived, cancelled stays set for this service instance, so
		            // the expand is refused before any work starts.
		            if (cancelled) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
		            	return;
		            }
		            else {
		                Resources resources = this.getResources();
		                if (resources != null) {
		                	// The expander gets the id and name here; the description, category,
		                	// genre and language are copied onto it before the tracks are added
		                	// and the playlist is built.
		                	this.expander = new PlaylistExpander(playlist.id, playlist.name);
		                	if (this.expander != null) {
		                		String[] files = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descriptionsResId);
		                		String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		PlaylistExpander currentExpander = this.expander;
		                		currentExpander.description = playlist.description;
		                		currentExpander.category = playlist.category;
		                		currentExpander.genre = playlist.genre;
		                		currentExpander.language = playlist.language;
		                		expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		                }
		            }
		    	    // A cancel that arrives during the build is caught here, after the fact; any
		    	    // result it produced is thrown away.
		    	    if (expander != null && expander.isCancelled()) {
		    	        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	        broadcastError(null, playlistId);
		    	        return;
		    	    }
		    	                
		    	    if (expanded != null) {
		    	    	
		        		this.setStatus(PlaylistStatus.EXPANDED);
		        		AudioService.onPlaylistExpanded(expanded);
		        		
		        	    if (expanded != null) {
		    	        		Intent broadcast = new Intent();
				                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
				                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				                // The expanded playlist becomes the current one, so a later SAVE
				                // writes the expanded version.
				                Radio77455_PlaylistManager.setCurrentPlaylist(expanded);
				                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				                broadcaster.sendBroadcast(broadcast);
	}
		        	    	if (saveAfterExpanding) {
		        	    		// Saving runs in this same job after the EXPANDED broadcast, so
		        	    		// receivers get EXPANDED first and then SAVED or ERROR.
		        	    		savePlaylist(expanded, filename);
		        	    	}
		        	    }
		        	    else {
		        	    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	    	broadcastError(null, playlistId);
		        	    }
	        	    
			   		
	   		}
	   		else if (ACTION_SAVE.equals(action)) {
	    	    // SAVING is set before the playlist is read; savePlaylist sets it again once its
	    	    // inputs pass the checks.
	    	    this.setStatus(PlaylistStatus.SAVING);
			   	Playlist playlist = Radio77455_PlaylistManager.getCurrentPlaylist();
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(playlist, filename);
			   	}
			   	else if (ACTION_CANCEL .equals(action)) {
			   		// Cancellation is handled in onStartCommand
			   	}
			
	}
	
    
    /**
     * Used both by the instance write in saveStatus and by the static read in getStatus, so the
     * two must stay the same file and key.
     */
    private static final String PREFERENCE_FILE = "com.zalrabex.music90s.radio.Radio77455.PlaylistManager"; 
    private static final String STATUS = "STATUS";
    

}
