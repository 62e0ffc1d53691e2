/*
 * Handles playlist requests one at a time as an IntentService. LOAD reads a playlist file through
 * PlaylistLoader, EXPAND rebuilds the current playlist with tracks from string-array resources
 * through PlaylistExpander, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts that carry the filename, the playlist id or the status name. Each step records
 * a PlaylistStatus both in a field and in a private preferences file, so the static queries can
 * answer without a service instance. The static current playlist links requests: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE reads it. A CANCEL is acted on in onStartCommand by
 * flagging the running loader or expander, and onHandleIntent checks those flags after each long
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
import android.text.format.DateUtils;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77479_PlaylistManager extends IntentService {

	/** Custom intent actions */
    private static String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77479.PlaylistManager.";
	/**
	 * Receivers should compare against these constants rather than literal strings, because
	 * actions and extras are built from different prefixes.
	 */
	public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	
	/** Extra tags for custom intents and broadcasts */
	public static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read as a long: zero or below turns off the staleness check in loadPlaylist, and an absent
	 * extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; see the save flag in the EXPAND
	 * branch.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** Custom broadcasts **/
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR  = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
    /**
     * Static, so it outlives a single service instance and is visible through getCurrentPlaylist;
     * it is replaced on every successful LOAD and EXPAND.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * updates these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND branches after their long steps.
     */
    private volatile boolean cancelled;

    /** Keep a reference to the loader and the expander so they can be cancelled if needed */
	private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
	
	/**
	 * Creates an intent that asks this service to load a playlist.
	 * 
	 * @return A new Intent to start this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent: the action selects the branch in onHandleIntent, and the class targets
		// this service.
		Intent serviceIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio77479_PlaylistManager.class);

		serviceIntent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 means the playlist never goes stale
    	serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return serviceIntent;
	}
	
	/**
	 * Lets other components install a playlist, so a later EXPAND or SAVE can work on it without a
	 * LOAD first.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio77479_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last status any instance wrote,
	 * even after that instance has finished.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}
	
	/** Read the current status from a private preferences file shared with other app components */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when the key was never written, for example before any request has been
		// handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.zalrabex.music90s.radio.Radio77479.PlaylistManager",
			    Context.MODE_PRIVATE);
		if(prefs != null) {
			// writeStatus stores value.name(), which valueOf maps back to the same constant.
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
											"STATUS",
											PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The name labels the worker thread that IntentService creates.
	 */
	public Radio77479_PlaylistManager() {
		super("Radio77479_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process, and every result and error in this
		// class goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so only a load is cut short
		// here; a pending or running expander is cancelled either way.
		if(status != PlaylistStatus.SAVING &&
				loader != null &&  (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD
	 * queued before an EXPAND sets currentPlaylist first.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is one day. A file stamped 2 days ago gives an age
				// of 172800000 ms, which is above 86400000, so loadPlaylist reports STALE.
				final long maxAgeMilliseconds = intent.getLongExtra(
											EXTRA_MAX_AGE_MILLISECS,
											DateUtils.DAY_IN_MILLIS);

				// filename must be set
				if(filename == null || "".equals(filename)) {
					// The status is written before broadcastError so that the broadcast carries
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Blocks until the loader finishes; null covers a cancel, a failure, a missing
				// file and a stale file.
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				
				// Did the user cancel?
				if(cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// A cancel can arrive before the load (the cancelled flag) or during it
					// (loader state set in onStartCommand), so both are checked; loadPlaylist
					// leaves the status unchanged on a cancel.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If no playlist was loaded, tell the listeners
				if(playlist == null) {
					// send a not loaded message
					Intent notLoaded = new Intent();
					// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());  // easy access to the status
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);						
					return;
				}
				
				// If the playlist loaded, send a broadcast
				if(playlist != null) {
					Intent loaded = new Intent();		
					loaded.setAction(BROADCAST_PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only after the cancel and null checks, so a cancelled or failed
					// load leaves the previous playlist in place.
					currentPlaylist = playlist;   // set the static active playlist
					loaded.putExtra(EXTRA_FILENAME, filename);
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
				return;
				
			} else if(ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; the local
				// copy stays fixed even if the static field changes meanwhile.
				setStatus(PlaylistStatus.EXPANDING);

				// If no playlist, throw error -- one has to be loaded first
				final Playlist loadedPlaylist = currentPlaylist;
				if(loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				
				// The ids default to 0, and Resources.getStringArray throws NotFoundException for
				// an id that names no string-array, so callers must pass all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int fileDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still makes save true when the extra is set; savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra(
														EXTRA_SAVE_AFTER_EXPANDING,
														false));
				Playlist expandedPlaylist = null;
				
				// Did the user cancel?
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else {
					Resources r = null;
					if(loadedPlaylist != null && (r = getResources()) != null) {
					    // Kept in the field so onStartCommand and onDestroy can cancel it while
					    // addTracks runs.
					    expander = new PlaylistExpander(
					    					loadedPlaylist.id,     // id of the expanded playlist
					    					loadedPlaylist.title);  // title
					    if(expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] fileDescriptions = r.getStringArray(fileDescriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypeResId);
					    	// Copy the album details of the loaded playlist
					    	expander.albumTitle = loadedPlaylist.albumTitle;
					    	expander.albumImage = loadedPlaylist.albumImage;
					    	expander.albumArtist = loadedPlaylist.albumArtist;
					    	expander.albumDescription = loadedPlaylist.albumDescription;
					    	// build() returns the expanded playlist, which carries the loaded id,
					    	// title and album fields.
					    	expandedPlaylist = expander.addTracks(
						    		files,
						    		titles,
						    		fileDescriptions,
						    		trackTypes).build();
					    }
					}
				}
				
				// Did the user cancel?
				if(expander != null && expander.isCancelled()) {
					// A result built after a cancel is discarded; playlistId was captured before
					// expansion so this error can still name the playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(expandedPlaylist != null) {
					// The audio service receives the expanded playlist before listeners hear of it
					// through the broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the expanded playlist to the audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent expandedIntent = new Intent();		
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, SAVE and any later EXPAND work on the expanded playlist.
						currentPlaylist = expandedPlaylist;   // set the static active playlist
						
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// If we should save, do it now
					if(save) {
						// Saving runs in the same request, so SAVED or ERROR_SAVING replaces
						// EXPANDED as the stored status.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames are both rejected; the error broadcast omits the filename when
		// it is null.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader that wraps the playlist does the writing; storing it in the field lets a
			// CANCEL reach it, though onDestroy skips it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				// SAVED is written only after save returns without an IOException.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Loads a playlist from the given file.
	 * Returns null if loading was cancelled or failed, or if the playlist is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Each load gets a new loader in the field, so onStartCommand can set its state to
		// CANCELLED from the main thread.
		loader = new PlaylistLoader();
		// This will be non-null
		if(loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader was cancelled or failed, we return null
				if(loader.isCancelled() || loader.hasFailed()) {
					if(loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// If the loaded playlist is older than the max age milliseconds,
				// it's stale and we return null
				final long createdTimeInterval = currentTime - loader.timestamp;
				if(maxAgeMilliseconds > 0 &&
						(createdTimeInterval < 0 || 
						createdTimeInterval > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Otherwise the loaded playlist is fresh
				final Playlist loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(loadedPlaylist);
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from a read error; both fall
				// through to return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * The field feeds the broadcasts in this instance, and the preferences entry feeds the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.zalrabex.music90s.radio.Radio77479.PlaylistManager", 
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a status query made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field when the broadcast is sent, so callers set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// handle cancel immediately
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
    		// Stopping the service leads to onDestroy, which cancels the loader and expander again
    		// if they are still pending or running.
    		stopSelf();
    	}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
