/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus that setStatus mirrors into private
 * SharedPreferences, and outcomes are sent through LocalBroadcastManager under the action prefix.
 * onHandleIntent dispatches on the intent action. Loading reads a file through
 * Playlist.PlaylistLoader and may reject it by age; expanding builds a fuller playlist from four
 * string-array resources with Playlist.PlaylistExpander and can chain a save; saving writes the
 * static currentPlaylist, which carries a load or expand result to later requests. Cancel intents
 * are acted on in onStartCommand, which flags the running loader or expander.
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
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a worker thread and broadcasts the results locally.
 */
public class Radio77478_PlaylistManager extends IntentService {
	/**
	 * Prefixes both the service actions and the broadcast actions, so receivers must register for
	 * the full string, for example ACTION_PREFIX plus "broadcast.ERROR"; getActionPrefix exposes
	 * it.
	 */
	private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77478.PlaylistManager.";
	/**
	 * Names the preferences file that holds the single "STATUS" key written by saveStatus.
	 */
	private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77478.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These are suffixes only; every broadcast is sent as ACTION_PREFIX plus one of them, with
	 * CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long: 0 or less turns the age check off, and a missing extra means 86400000 ms,
	 * one day.
	 */
	private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only when the expand intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Every change goes through setStatus, which also persists it, so other components can read
	 * the state with getStatus while no instance is bound.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; successful loads and expands replace it,
	 * setCurrentPlaylist sets it from outside, and save and expand read it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Hold the object of the step in progress so onStartCommand on the main thread and onDestroy
	 * can cancel it; the loader field is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/**
	 * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	public Radio77478_PlaylistManager() {
		super(Radio77478_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast helper uses it, and onCreate runs before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the saver, so it is not marked cancelled; the
		// expander is cancelled either way if it is pending or running.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) this.playlistBuilder.cancel();
		super.onDestroy();
	}

	/*
	 * Handles cancel requests as soon as they arrive, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag the loader or expander while onHandleIntent is
		// still busy with an earlier intent on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistBuilder != null) this.playlistBuilder.cancel();
			// The cancel intent is still passed to super below; when it reaches onHandleIntent
			// nothing is done for it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77478_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	
	/**
	 * @param MaxPlaylistAgeMillisecs of 0 means do not check age of playlist;
	 * @return the loaded playlist or null if the playlist could not be loaded
	 */
	private Playlist loadPlaylist(String fileName, long MaxPlaylistAgeMillisecs) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// The time is taken before loading, so the time spent loading does not count toward
			// the playlist's age.
			long currentTimeMillisec = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// On cancel no status is set here, so the caller's LOADING stays and null is
			// returned. A failure sets ERROR_LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long playlistAgeMillisecs = currentTimeMillisec - playlistLoader.timestamp;
				// Example: a timestamp of 1,000,000 and a current time of 8,200,000 give an age of
				// 7,200,000 ms, inside an 86,400,000 limit, so FRESH; a negative age or any age
				// over the limit gives STALE and a null result.
				if (MaxPlaylistAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= MaxPlaylistAgeMillisecs)) {
					loadedPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sets currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}			

		return loadedPlaylist;
	}


	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN; the stored text must be a PlaylistStatus
		// constant name, as saveStatus writes it, or valueOf throws.
		if (sp != null && sp.contains("STATUS")) {
			loadedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return loadedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio77478_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name fails without touching the loader,
		// reporting ERROR_SAVING through broadcastError.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		 } else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field around the given playlist, so onDestroy sees SAVING and leaves
			// it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}			
		}
	}


	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a following getStatus already sees the new value.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the enum's name under the key for getStatus to read back with valueOf; if the
	 * preferences or editor are null, the status stays only in memory.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences.Editor editor;
		
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp == null) return;
		editor = sp.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		editor.commit();
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell load, expand, save and cancel
		// failures apart; the filename and id extras are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read the persisted status, not the field, so they answer from any component without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to
	 *            {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			String fileName = "";
			if (ACTION_LOAD.equals(action)) {
				Playlist loadedPlaylist = null;
				// LOADING is stored before the filename is checked, so a missing name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				long MaxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				loadedPlaylist = loadPlaylist(fileName, MaxPlaylistAgeMillisecs);
				   
				// A cancel from any of the three sources wins over a loaded playlist, so
				// currentPlaylist is not replaced and CANCELLED_LOADING is broadcast as an error.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (loadedPlaylist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist get the new
					// playlist.
					currentPlaylist = loadedPlaylist;
					newIntent.putExtra(EXTRA_FILENAME, fileName);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}   
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on whatever the last load, expand or setCurrentPlaylist left in
				// the static field.
				Playlist playlist = this.currentPlaylist;
				
				int filesResID;
				int titlesResID;
				int descriptionsResID;
				int trackTypesResID;
				
				Playlist expandedPlaylist = null;
				boolean savingAfterExpanding;
				boolean cancelledExpanding;
				
				setStatus(PlaylistStatus.EXPANDING);

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				// Missing ids default to 0; all four must be real string-array ids, since
				// getStringArray is called on each.
				filesResID = intent.getIntExtra(EXTRA_FILES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_ID, 0);
				descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
				trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					savingAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					savingAfterExpanding = false;
				}
				// a cancel request may still arrive while the playlist is being expanded
				cancelledExpanding = cancelled;
				// A cancel that arrived before this point stops the expand before any resource is
				// read.
				if (cancelledExpanding) {
					expandedPlaylist=null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {

					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistBuilder != null) {

							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID); 
							String[] trackTypes = resources.getStringArray(trackTypesResID); 

							// Metadata is copied from the current playlist so the expanded one
							// keeps it alongside the added tracks.
							playlistBuilder.description = playlist.description;
							playlistBuilder.author = playlist.author;
							playlistBuilder.link = playlist.link;
							playlistBuilder.imageUrl = playlist.imageUrl;
							expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked again because onStartCommand may have cancelled the expander while
				// addTracks or build ran; the earlier check covers only requests made before
				// expansion began.
				cancelledExpanding = ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()));
				if (cancelledExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before the static field and the broadcast
					// are updated.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					// A chained save moves the status on from EXPANDED to SAVING, then SAVED or
					// ERROR_SAVING, and sends its own broadcast.
					if (savingAfterExpanding) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}   
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for bad input; a null
				// currentPlaylist counts as bad input.
				setStatus(PlaylistStatus.SAVING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio77478_PlaylistManager.currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			} 
    	}

	}
}
