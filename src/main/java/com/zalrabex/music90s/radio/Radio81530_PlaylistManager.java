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
 * Loads, expands and saves playlists on request and reports the results through local broadcasts.
 * 
 */
public class Radio81530_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcasts use MANAGER_PREFIX, while extra keys use EXTRA_PREFIX. Receivers must
	 * build keys from the matching prefix.
	 */
	private static final String MANAGER_PREFIX = "com.zalrabex.music90s.radio.Radio81530.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager";
	private static final String FILENAME_EXTRA = ".extra.FILENAME";
	private static final String LOAD_ACTION_SUFFIX = ".action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String MAX_AGE_EXTRA = ".extra.MAX_AGE_MILLISECS";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int. It is used
	 * only when a LOAD intent carries no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private static final String SHARED_PREFS_NAME = "com.zalrabex.music90s.radio.Radio81530.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ERROR_BROADCAST_ACTION_SUFFIX = ".broadcast.ERROR";
	private static final String STATUS_EXTRA = ".extra.STATUS";
	private static final String EXPAND_ACTION_SUFFIX = ".action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = ".broadcast.PLAYLIST_EXPANDED";
	private static final String FILES_RES_ID_EXTRA = ".extra.FILES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = ".extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = ".extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_ACTION_SUFFIX = ".action.SAVE";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = ".extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = ".extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = ".broadcast.PLAYLIST_SAVED";
	private static final String TITLES_RES_ID_EXTRA = ".extra.TITLES_RES_ID";
	private static final String CANCEL_ACTION_SUFFIX = ".action.CANCEL";

	/**
	 * Volatile because these fields are written on the worker thread and read from onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
 	
	// static save of the current playlist.
	private static Playlist sharedPlaylist;

	public Radio81530_PlaylistManager() {
		super("Radio81530_PlaylistManager");
	}
	
	/** Returns the playlist shared between the loader/expander and registered for broadcasts */  
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/** Replaces the playlist shared between the loader/expander. */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/** Returns an Intent to start the playlist load action on this instance of PlaylistManager. */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(MANAGER_PREFIX + LOAD_ACTION_SUFFIX, null, c, Radio81530_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + FILENAME_EXTRA, filename);
	    // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	    // onHandleIntent falls back to the one-day default.
	    intent.putExtra(EXTRA_PREFIX + MAX_AGE_EXTRA, 0L);
	    return intent;
	}
	
	/**
	 * Checks the current PlaylistServiceStatus and returns true if the service
	 * is currently expanding the playlist. If the Playlist is already expanded
	 * or hasn't been loaded yet it will return false.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the current PlaylistServiceStatus and returns true if the service
	 * is currently trying to load or expand the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the current PlaylistServiceStatus and returns true if the service
	 * is currently trying to save or expand the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads current status of PlaylistService
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// The stored string must be a PlaylistStatus name. valueOf throws
				// IllegalArgumentException for any other value, such as a renamed constant.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Returns prefix for action and broadcast constants: "com.zalrabex.music90s.radio.Radio81530.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return MANAGER_PREFIX + ".";
	}
	
	@Override
	/** Lifecycle method which initializes the local Broadcast Manager. */
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	/** Lifecycle method. Clean up anything in progress so we're ready for the service to stop. */
	public void onDestroy() {
		// Cancel loading and expanding. This makes sure they aren't waiting for
		// looping operations but doesn't actually cancel the Intent so when the
		// thread that's doing the work finishes after these loops it may still try
		// to push out some broadcasts.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				// Cancel any loading still in progress
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Cancel any expanding still in progress
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	/** Lifecycle method. */
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((MANAGER_PREFIX + LOAD_ACTION_SUFFIX).equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_EXTRA);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

				if ( (filename!=null) && !"".equals(filename) ) {
					Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					
					// see if we were cancelled
					if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) 
							|| (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (result != null) {
							// Fire a successful PLAYLIST_LOADED broadcast.
							broadcastPlaylistLoaded(result, filename);
						}
						else {
							// Fire unsuccessful PLAYLIST_NOT_LOADED broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else {
					// Filename wasn't set so this should be reported.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((MANAGER_PREFIX + EXPAND_ACTION_SUFFIX).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String id;
				// Expanding works on the playlist left by an earlier successful load or expand.
				// Without one, the request fails with ERROR_EXPANDING.
				Playlist input = getCurrentPlaylist();
				Playlist result = null;
				if (input != null) {
					id = input.id;
				}
				else {
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four resource ids must be supplied. 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID_EXTRA, 0);
				int typesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_EXTRA);
				// The extra must be true and the filename not empty. A null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = 
					(!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING_EXTRA, false);

				// Check for cancellation before the expander is created
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				}
				else if (input != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(input.id, input.name);
						if (playlistExpander != null) {
							String filesArray[] = res.getStringArray(filesResId);
							String titlesArray[] = res.getStringArray(titlesResId);
							String descriptionsArray[] = res.getStringArray(descriptionsResId);
							String typesArray[] = res.getStringArray(typesResId);
							// Metadata is copied onto the expander so that the expanded playlist
							// keeps the title, annotation, creator and info of the input.
							playlistExpander.title = input.title;
							playlistExpander.annotation = input.annotation;
							playlistExpander.creator = input.creator;
							playlistExpander.info = input.info;
							result = playlistExpander.addTracks(
									filesArray, titlesArray, descriptionsArray, typesArray).build();
						}
					}
				}
				
				// see if we were cancelled
				if (playlistExpander!=null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else {
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(result);
						// This also replaces the shared playlist with the expanded one, so a later
						// SAVE writes the expanded form.
						broadcastPlaylistExpanded(result);
					}
					else {
						// report error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				}
				
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			else if ((MANAGER_PREFIX + SAVE_ACTION_SUFFIX).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist input = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME_EXTRA);
				savePlaylist(input, filename);
			}
			else if ((MANAGER_PREFIX + CANCEL_ACTION_SUFFIX).equals(action)) {
				// Nothing to do here because cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * This is called every time the service is started. We check if a CANCEL Intent
	 * has been issued and if so stop any looping in the loader/expander.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel any loading and expanding in progress immediately so if they are looping
		// then they will quickly exit.
		if (intent != null) {
			if ((MANAGER_PREFIX + CANCEL_ACTION_SUFFIX).equals(intent.getAction())) {
				// onStartCommand runs on the main thread as soon as the intent arrives, while
				// onHandleIntent works through intents one at a time on the worker thread. Setting
				// the flags here is what reaches a job that is already running.
				cancelled = true;
				if (playlistLoader != null) {
					// Cancel any loading still in progress
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// Cancel any expanding still in progress
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The super call also queues CANCEL for onHandleIntent, which ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long scanStart = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long lastModified = playlistLoader.timestamp;
					// Age is measured from the moment the load began. Example: scanStart
					// 100,000,000 and lastModified 10,000,000 give an age of 90,000,000 ms, which
					// is over the one-day default, so the status becomes STALE. A negative age,
					// from a file time in the future, is also STALE.
					long cachedAge = scanStart - lastModified;
					// The age check runs only when maxAgeMillisecs is positive. createLoadIntent
					// passes 0, so a load built there accepts a file of any age.
					if (maxAgeMillisecs > 0 && (cachedAge < 0 || cachedAge > maxAgeMillisecs)) {
						// No playlist is created, so the caller sends PLAYLIST_NOT_LOADED carrying
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify the audio service about the loaded playlist
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// report error
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// report error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(MANAGER_PREFIX + BROADCAST_PLAYLIST_LOADED_SUFFIX);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Share the loaded playlist with later requests.
			sharedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME_EXTRA, filename);
			broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MANAGER_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + STATUS_EXTRA, status.name());
		broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Status goes both to the field and to shared preferences, so getStatus in other
		// components can see it. commit writes synchronously before returning.
		saveStatus(STATUS_KEY, status);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MANAGER_PREFIX + ERROR_BROADCAST_ACTION_SUFFIX);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the reason sent to receivers, so setStatus must be called before
		// every broadcastError.
		broadcastIntent.putExtra(EXTRA_PREFIX + STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist result) {
		// Send Intent to broadcast successfully expanded playlist.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MANAGER_PREFIX + BROADCAST_PLAYLIST_EXPANDED_SUFFIX);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Share the expanded playlist with later requests.
		sharedPlaylist = result;
		broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID_EXTRA, result.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edits;
		if (prefs != null) {
			edits = prefs.edit();
			if (edits != null) {
				edits.putString(key, status.name());
				edits.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			PlaylistStatus status = PlaylistStatus.SAVING;
			setStatus(status);
			// playlistLoader is replaced by a saver that wraps the playlist. onDestroy leaves it
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			// nothing saved
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		// Send Intent to broadcast successfully saved playlist.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(MANAGER_PREFIX + BROADCAST_PLAYLIST_SAVED_SUFFIX);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
