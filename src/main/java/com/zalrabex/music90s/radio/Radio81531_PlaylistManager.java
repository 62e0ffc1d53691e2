/*
 * Runs playlist work in the background for the radio screen: loading it from a file, expanding it
 * into a full track list from resources, and saving it. Requests are handled one at a time on the
 * IntentService worker thread. Each phase is recorded as a PlaylistStatus, both in a field and in
 * shared preferences, so the static getStatus helpers can poll it from other components. Loaded
 * and expanded results go into the static currentPlaylist, which EXPAND and SAVE then use, and
 * outcomes are sent as local broadcasts. CANCEL runs on the main thread in onStartCommand and
 * flags the running loader or expander.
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

public class Radio81531_PlaylistManager extends IntentService {
	
	public static final String PREFERENCES_BASENAME = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager";
	private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.action.CANCEL";
	private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio81531.PlaylistManager.broadcast.ERROR";
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE read it, so a LOAD or
	 * setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL request and checked by LOAD and EXPAND once their work returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * creates an intent for a LOAD operation without a maximum age
	 * @param fileName the file name to load the playlist from
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio81531_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 makes loadPlaylist accept a file of any age. If an intent has no age
		// extra, onHandleIntent uses 86400000 ms, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	/**
	 * loads the current Playlist, if the playlist is 
	 * new enough.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
	    store = new Playlist.PlaylistLoader();
		
		if (store == null) return null;
		
		PlaylistStatus fileStatus = null;
			
		Playlist loaded = null;
		
		try {
			
			// The time is taken before reading, so the time spent reading the file doesn't count
			// toward its age.
			long now = System.currentTimeMillis();
			store.load(this, fileName);
			
			if (!store.isCancelled() && !store.hasFailed()) {
				
				long fileAge = now - store.timestamp;
				
				// For example, with maxAgeMillis 86400000 and a file stamped 3600000 ms before
				// now, fileAge is 3600000 and the file is accepted. A timestamp later than now
				// gives a negative age, which is treated as STALE.
				if (maxAgeMillis <= 0 || (fileAge >= 0l && fileAge <= maxAgeMillis)) {
				    
				    loaded = store.getPlaylist(this);
				    setStatus(PlaylistStatus.FRESH);
				    
				    AudioService.onPlaylistLoaded(loaded);
				    
				} else {
					
					fileStatus = PlaylistStatus.STALE;
				}
			} else if (!store.isCancelled()) {
				fileStatus = PlaylistStatus.ERROR_LOADING;
			}
			
		} catch (FileNotFoundException fnfe) {
			fileStatus = PlaylistStatus.NOT_FOUND;
	    } catch (IOException io) {
			io.printStackTrace();
			fileStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// A cancelled read leaves fileStatus null, so the status stays LOADING and null is
		// returned.
		if (fileStatus != null) 
		    setStatus(fileStatus);
		
		return loaded;
	}
	/**
	 * Reads the status from the preferences (synchronously)
	 * @param context context used to access the SharedPreferences
	 * @return the stored status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_BASENAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// so only enum names may be written under "STATUS".
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	public static String getActionPrefix() {
		// This name has a trailing dot, so it is not the file name that getStatus and
		// saveStatusPreference open.
		return Radio81531_PlaylistManager.PREFERENCES_BASENAME + ".";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// Nothing is written for a missing playlist or a null or empty file name. The caller gets
		// ERROR_SAVING and an error broadcast instead.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistLoader(playlist);
		
		if (store == null) return;
		
		try {
			
			store.save(this, fileName);
			
			// SAVED is set only when save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			
		} catch (IOException io) {
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	/**
	 * Call this before any broadcastError or NOT_LOADED broadcast, because those copy the status
	 * field into EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		// commit() writes synchronously, so getStatus in another component sees the new value
		// once this returns.
		saveStatusPreference("STATUS", status);
	}
	private void broadcastPlaylistSaved(String fileName) {
		
		Intent
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}
	private void saveStatusPreference(String preference, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_BASENAME, MODE_PRIVATE);
		
		if (prefs == null) return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if (editor != null) {
			
			editor.putString(preference, status.name());
			editor.commit();
		}
	}
	private void broadcastError(String fileName, String playlistId) {
		
		Intent
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is never null here, since the constructor starts it at UNKNOWN and every
		// setStatus call passes a constant.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	/**
	 * These checks read the stored preference, not the status field, so any component can call
	 * them without a service instance. They report the last committed phase even after the service
	 * has stopped.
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
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Radio81531_PlaylistManager() {
		super("Radio81531_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		
		// A load still running when the service is destroyed is marked cancelled so it stops
		// early. A running expander is cancelled the same way.
		if (status != PlaylistStatus.SAVING && //don't cancel while saving
				store != null && (store.isPending() || store.isRunning())){
	
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (builder != null && (builder.isPending() || builder.isRunning()))
		    builder.cancel();
	
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
			
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is committed first, so isLoadingOrExpanding returns true for the whole read.
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if (fileName == null || "".equals(fileName)) {
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				
				return;
			}
			
			Playlist loadedPl = loadPlaylist(fileName, maxAgeMillis);
			
			// A load ends as CANCELLED_LOADING if any of these holds: the cancel flag is set, the
			// loader is cancelled, or an expander left in the field is cancelled. The error
			// broadcast then carries that status.
			if (cancelled || (store != null && store.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				
				return;
			}
			
			if (loadedPl != null) {
				
				if (loadedPl != null) {
					
					Intent 
					bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = loadedPl;
					
					bIntent.putExtra(EXTRA_FILENAME, fileName);
					bIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPl.id);
					
					broadcastManager.sendBroadcast(bIntent);
				}
				
				return;
			}
			
			Intent
			bIntent = new Intent();
			bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			bIntent.putExtra(EXTRA_STATUS, status.name());
			bIntent.putExtra(EXTRA_FILENAME, fileName);
			
			broadcastManager.sendBroadcast(bIntent);
			
		} else if (ACTION_EXPAND.equals(action)) {
		    
		    setStatus(PlaylistStatus.EXPANDING);
		    
		    // EXPAND works on whatever currentPlaylist holds, which is usually the one a previous
		    // LOAD stored.
		    Playlist compressedPl = currentPlaylist;
		    Playlist expandedPl = null;
		    
		    if (compressedPl == null) {
		        
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
		        
		        return;
		    }
		    
            String compressedId = compressedPl.id;
                String fileName = null;
                
                // Each of these four ids must name a string-array resource, because each is passed
                // to getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                boolean saveAfterExpanding = false;
        
        // The save flag is read only when the file name is not empty. A missing name (null) still
        // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        if (!"".equals((fileName = intent.getStringExtra(EXTRA_FILENAME)))) 
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        if (cancelled) {
            
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPl.id);
            
            return;
        } else if (compressedPl != null) {
            
            Resources res = getResources();
                    
                    if (res != null) {
                        
                        builder = new Playlist.PlaylistExpander(compressedPl.id, compressedPl.name);
                        
                        if (builder != null) {
                            
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // The playback position, modes and creation time are copied, so the
                            // expanded playlist resumes where the compressed one was.
                            builder.currentTrack = compressedPl.currentTrack;
                            builder.shuffleMode = compressedPl.shuffleMode;
                            builder.repeatMode = compressedPl.repeatMode;
                            builder.created = compressedPl.created;
                            
                            expandedPl = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
		    
		    // This catches a cancel that arrived during addTracks or build.
		    if (builder != null && builder.isCancelled()) {
		        
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        broadcastError(null, compressedId);
		        
		        return;
		    }
		    
		    if (expandedPl != null) {
                
		        // EXPANDED is committed and AudioService is told before the broadcast. A save that
		        // follows moves the status on to SAVING and then to SAVED or ERROR_SAVING.
		        setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPl);
                
                if (expandedPl != null) {
                    
                    Intent 
                    bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    currentPlaylist = expandedPl;
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                    broadcastManager.sendBroadcast(bIntent);
                }
                
                if (saveAfterExpanding) savePlaylist(expandedPl, fileName);
                
                return;
            }
		    
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, compressedId);
			
		} else if (ACTION_SAVE.equals(action)) {
			
			// If currentPlaylist is null, savePlaylist at once replaces SAVING with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier request. This lets a cancel take effect at once instead of waiting in the queue.
		// The CANCEL intent is still passed to super, and its branch in onHandleIntent does
		// nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (store != null) {
				
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (builder != null) builder.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
