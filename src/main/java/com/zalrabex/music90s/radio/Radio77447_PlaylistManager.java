/*
 * Loads, expands and saves one shared playlist from intents queued to an IntentService, and
 * reports each outcome twice: as a status name persisted in private SharedPreferences and as a
 * LocalBroadcastManager broadcast carrying the filename, playlist id or status. A successful load
 * stores its result in the static currentPlaylist. A later expand reads that playlist as its
 * source and replaces it with the expanded one, and a save writes whatever currentPlaylist holds
 * at that moment. A cancel intent is handled in onStartCommand on the main thread, where it flags
 * the volatile cancelled, loader and expander fields that the worker thread checks after each
 * step.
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
 * Runs LOAD, SAVE and EXPAND one at a time on the IntentService worker thread. Each step writes
 * its status to SharedPreferences, so other components can poll it through getStatus.
 */
public class Radio77447_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance that IntentService creates and stops; LOAD,
	 * EXPAND and SAVE hand the playlist to each other through it, and other code can replace it
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears this once a CANCEL sets it, so each later LOAD or EXPAND
	 * handled by the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	private final static String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.action.CANCEL";

	private final static String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them.
	 */
	private final static String BROADCAST_ACTION_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ACTION_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ACTION_ERROR = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager.broadcast.ERROR";

	private final static String PLAYLIST_STATUS_PREFS_NAME = "com.zalrabex.music90s.radio.Radio77447.PlaylistManager";
	private final static String PLAYLIST_STATUS_KEY = "STATUS";

	/**
	 * The name passed to IntentService names its single worker thread, which is why intents are
	 * handled strictly one after another.
	 */
	public Radio77447_PlaylistManager() {
        super("Radio77447_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets onHandleIntent's default of 24*60*60*1000 = 86,400,000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio77447_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	
    /**
     * Returns a playlist only on the FRESH path; otherwise it returns null, with the status set to
     * NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The time is taken before loading, so the time the load itself takes is not
	    		// counted in the playlist's age.
	    		long currentTime=System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null here. A failed load sets ERROR_LOADING;
				// the caller sets the status for a cancelled one.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before currentTime,
				// ageMillis is 90,000,000 and the playlist is STALE; with maxAgeMillis 0 any
				// timestamp is accepted.
				long ageMillis = currentTime - (loader.timestamp);
				// a positive max age rejects playlists that are too old or dated in the future
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = (loader.getPlaylist(this));
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
	    	catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so any component with a context
     * can poll it while the service runs on another thread or is not running at all; it returns
     * UNKNOWN if no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
    	return result;
    }
    
    public static String getActionPrefix() {
		return PLAYLIST_STATUS_PREFS_NAME + ".";
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		Radio77447_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, as does an
	 * IOException; the early return on success keeps the error path from running after a save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * This keeps the in-memory field and the persisted copy in step. commit() writes
	 * synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores status.name(), which is the form getStatus turns back into the enum with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
    
	/**
	 * Carries the status name current at send time, so callers must call setStatus before this for
	 * receivers to learn which failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers go through getStatus, so they see the last persisted step rather than this
	 * instance's field.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this; onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING so that a save in progress is not marked
		// cancelled, while a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename == null || "".equals(filename))
                {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                }
                else
                {
    				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
    		    	// Cancellation is tested before the null result because a cancelled load also
    		    	// returns null; this order yields CANCELLED_LOADING and an error broadcast
    		    	// instead of PLAYLIST_NOT_LOADED.
    		    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
    		    	} else if (loadedPlaylist == null) {
    		    		Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status here is the one loadPlaylist set, such as NOT_FOUND or STALE,
    					// which tells receivers why nothing was loaded.
    					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(broadcastIntent);
    		    	} else if (loadedPlaylist != null) {
    		    		if (loadedPlaylist != null) {
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// currentPlaylist is assigned before the broadcast, so a receiver can
    						// call getCurrentPlaylist and get the new playlist.
    						currentPlaylist = loadedPlaylist;
    						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
    		    		}
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local variable so the rest of this step uses one source even if
                // setCurrentPlaylist runs from another thread.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
                }
                
    			String playlistId = sourcePlaylist.id;
    			
    			int fileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving needs both the flag and a filename that is not empty; a missing filename
    			// (null) still passes this test, and savePlaylist then reports ERROR_SAVING.
    			boolean saveAfterExpanding = (!("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    			
    			Playlist expandedPlaylist = null;
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, sourcePlaylist.id);
        			return;
    			} else {
    				Resources res = getResources();
    				if (res != null) {
	    				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	                	if (expander != null) {
	                		String[] namesRes = res.getStringArray(fileNames);
	                		String[] titlesRes = res.getStringArray(titles);
	                		String[] descriptionsRes = res.getStringArray(descriptions);
	                		String[] tracksRes = res.getStringArray(trackTypes);
	                		// These four fields are copied from the source to the expander, so
	                		// they carry over into the built playlist.
	                		expander.sourceExpandedTrackId = sourcePlaylist.sourceExpandedTrackId;
	                		expander.sourceExpandedTrackIndex = sourcePlaylist.sourceExpandedTrackIndex;
	                		expander.sourceExpandedTrackDirection = sourcePlaylist.sourceExpandedTrackDirection;
	                		expander.sourceExpandedTrackOffsetSeconds = sourcePlaylist.sourceExpandedTrackOffsetSeconds;
	        				expandedPlaylist = expander.addTracks(namesRes, titlesRes, descriptionsRes, tracksRes).build();
	                	}
    				}
    			}
    			
    			// As with loading, cancellation is tested before the null result so that a
    			// cancelled expand is not reported as ERROR_EXPANDING.
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
    			} else if (expandedPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
    			} else {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService receives the expanded playlist, and this happens before
    				// currentPlaylist is switched to it.
    				AudioService.onPlaylistExpanded(expandedPlaylist);
    	    		if (expandedPlaylist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = expandedPlaylist;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    					broadcastManager.sendBroadcast(broadcastIntent);
    	    		}
    				// The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
    				// then SAVING, then SAVED or ERROR_SAVING.
    				if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFileName);
    				}
    			}
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded or set, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            	;
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader and expander while the worker is
        // still busy with an earlier intent; stopSelf then leads to onDestroy, which cancels
        // again, and the cancel intent still goes to super, where it is queued and later ignored
        // by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
	    			expander.cancel();
            	}
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
}
