/*
 * An IntentService that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread, while CANCEL is acted on at once in onStartCommand on the main thread. LOAD reads a file
 * into the static currentPlaylist, and EXPAND fills that playlist with tracks from string-array
 * resources and can then save it, so EXPAND needs a playlist made current by LOAD or
 * setCurrentPlaylist first. Each step sets a status through setStatus, which keeps it in a field
 * and in shared preferences. Results go out as local broadcasts whose extras use the keys declared
 * below.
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
 * Background worker for the LOAD, EXPAND and SAVE actions. Each step's status is also written to
 * shared preferences so that other components can query it through getStatus.
 */
public class Radio77443_PlaylistManager extends IntentService {
	
	/**
	 * Shared preferences file that saveStatus writes and getStatus reads.
	 */
	public static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77443.PlaylistManager";
	/**
	 * Prepended to every action string, both the incoming request actions and the outgoing
	 * broadcast actions.
	 */
	public static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77443.PlaylistManager.";
	
	/**
	 * These broadcast actions are sent only through LocalBroadcastManager, so receivers must
	 * register with it.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Only LOAD's action string and its intent factory are reachable from outside this class.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * The extra keys below use a different prefix from ACTION_PREFIX. They are read from incoming
	 * intents and also written into outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS"; 
	
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * These four ids must name string arrays; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String KEY_STATUS = "STATUS";
	
	// a singleton copy of the current playlist
	private static Playlist currentPlaylist = null;
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used only when a LOAD intent has no
	 * max-age extra.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; 
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL and read by the worker. Nothing in this class clears it,
	 * so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled; 
	/**
	 * Replaced on each load and save, and the expander on each expand, so the main thread can
	 * cancel whichever job is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Radio77443_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio77443_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
		// way is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		// Static and unsynchronized, so every instance of this service shares it while the process
		// lives.
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Service lifecycle
	@Override
	public void onCreate() {
		// broadcastManager is set here, before any intent is handled, because every broadcast
		// method uses it.
		super.onCreate();
		// Setup context-specific objects
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING because savePlaylist reuses the loader field for
		// the write. The expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
			    // Cancel the loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Get the filename
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// max age is stored in milliseconds
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
			Playlist newPlaylist = null;
			
			// An empty or null filename fails at once. broadcastError then leaves out the filename
			// extra when it is null.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist
			newPlaylist = loadPlaylist(filename, maxAgeMs);

			// Cancellation counts if any one of three things holds: the flag, the loader's state,
			// or an expander left cancelled by an earlier EXPAND in this same instance.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (newPlaylist != null) {
					// currentPlaylist changes only on a successful, uncancelled load.
					currentPlaylist = newPlaylist;
					// Broadcast that we loaded a fresh playlist
					if (newPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Broadcast that we could not load a fresh playlist
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// This overwrites whatever status loadPlaylist set, including FRESH.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (currentPlaylist != null) {
			    // Resource ids
			    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    // File name for saving files
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // An empty filename turns saving off. A null filename does not, and savePlaylist
			    // then reports ERROR_SAVING.
			    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    playlistId = currentPlaylist.id;
			    
			    // A CANCEL that arrived before this point stops the work before the expander is
			    // built.
			    if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
			    } else if (currentPlaylist != null) {
			    	
				    // Expand the current playlist
				    Resources resources = getResources();
				    if (resources != null) {
					    // Each expand builds a new expander and copies the playlist's base URL,
					    // artist, genre and track type into it.
					    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					    if (expander != null) {
					    	String[] files = resources.getStringArray(filesResId);
					    	String[] trackNames = resources.getStringArray(titlesResId);
					    	String[] descriptions = resources.getStringArray(descriptionsResId);
					    	String[] trackTypeIds = resources.getStringArray(trackTypesResId);
	
					    	expander.baseUrl = currentPlaylist.baseUrl;
					    	expander.artist = currentPlaylist.artist;
					    	expander.genre = currentPlaylist.genre;
					    	expander.trackType = currentPlaylist.trackType;
					    	expandedPlaylist = expander.addTracks(
														    	files,
														    	trackNames,
														    	descriptions,
														    	trackTypeIds).build();
					    }
				    }
			    }
				    
			    // Check if cancelled
			    if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
			    }

			    
			    if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Notify other app components that we have the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast that we expanded the playlist
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast, so a
						// receiver calling getCurrentPlaylist sees it.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// Saving here moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
			    } else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
			    }
				
			} else {
				// Reached when no playlist is current.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
		}
		// The CANCEL work is done in onStartCommand, so this branch has nothing left to do.
		if (ACTION_CANCEL.equals(action)) {
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even with intents still queued,
				// and onDestroy then cancels once more.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// Loads the playlist from the file; returns null if it is missing, stale or could not be read
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		// Stored in the field so that onDestroy and onStartCommand can cancel this load.
		loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (loader == null) {
			return null;
		}
		try {
			// The clock is read before the load, so time spent reading the file does not add to
			// the age.
			long mtime = System.currentTimeMillis();
			loader.load(this, filename);
	
			// A cancelled load leaves the status at LOADING, and onHandleIntent then sets
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
			    if (!loader.isCancelled()) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			    }
			    return null;
			}
				
			// With maxAgeMs 86,400,000 and a timestamp 90,000,000 ms old, age > maxAgeMs, so the
			// result is STALE. A timestamp in the future makes age negative and is also STALE. A
			// maxAgeMs of 0 or less skips the check.
			long age = mtime - loader.timestamp;
			if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
				// playlist is stale or we cannot determine the age
		    	setStatus(PlaylistStatus.STALE);
		    	return null;
			}
			newPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// This runs before onHandleIntent's cancellation check, so AudioService can receive a
			// playlist that never becomes current.
			AudioService.onPlaylistLoaded(newPlaylist);
		    
		} catch (FileNotFoundException e) {
		    setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this saving loader, and onDestroy leaves it running while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	}

	// Keeps the status in memory and in the shared preferences
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first because broadcastError reads status.name() right after callers
		// set it.
		status = playlistStatus;
		saveStatus(KEY_STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name, which getStatus turns back with valueOf.
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Works from any component's context because it reads only the preferences, never the
		// service instance.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// When nothing has been written yet, this returns UNKNOWN. A stored name that no enum
			// constant matches makes valueOf throw IllegalArgumentException.
			if (prefs.contains(KEY_STATUS)) {
				String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				ps = PlaylistStatus.valueOf(s);
			}
		}	
		return ps;
	}

	/**
	 * The status is the last one written. After a crash it can stay at LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	
}
