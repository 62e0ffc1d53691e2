/*
 * Loads, expands and saves a playlist on the service's worker thread, one queued intent at a time.
 * A loaded or expanded playlist goes into a static slot read through getCurrentPlaylist, is handed
 * to AudioService, and is announced by a local broadcast. Every status change goes through
 * setStatus, which mirrors it into shared preferences for the static query helpers. Expand and
 * save both work on whatever playlist is already in the static slot, so a load or
 * setCurrentPlaylist must come first. Cancel is acted on in onStartCommand on the main thread, not
 * in the queue.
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
 * IntentService that runs load, expand and save one intent at a time on its worker thread. Each
 * status change is also written to shared preferences, so other components can read it through
 * getStatus without binding.
 */
public class Radio112560_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast action below starts with this prefix, so a receiver can match on
	 * it; the extra keys use a different prefix and do not.
	 */
	private static final String KEY_PREFIX = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.";
	private static final String PREFS = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager";
	/**
	 * Only key written to PREFS; it holds a PlaylistStatus name that getStatus turns back into the
	 * enum with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.zalrabex.music90s.radio.Radio112560.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance and is shared with activities through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Replaced on each load and each save, and cancelled from the main thread by onStartCommand
	 * and onDestroy while the worker may be using it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance and turns any later load or expand into a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio112560_PlaylistManager() {
		super("Radio112560_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, unlike an intent with no age extra,
	 * which gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio112560_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
	 * error. The exception, failed and stale paths set status here; the cancelled path leaves
	 * it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loadErrorStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// Taken before load so that the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean tooOld = false;
					// With maxAgeMillis 86,400,000 and an age of 90,000,000 the playlist is STALE;
					// a negative age, meaning the timestamp is after now, is also STALE.
					long lastModifiedMillisAgo = (now - loader.timestamp);
					if (maxAgeMillis > 0) {
						if (lastModifiedMillisAgo < 0 || lastModifiedMillisAgo > maxAgeMillis) {	// Playlist is too old
							tooOld = true;
						}
					}
					if (!tooOld) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent publishes
						// it through the static slot and the broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}else {
						setStatus(PlaylistStatus.STALE);
					}
				}else if (loader.hasFailed()) {
					setStatus(loadErrorStatus);
				}
				// Success, stale, failed and cancelled results all return here, so the setStatus
				// below runs only after an exception.
				return loadedPlaylist;
			}catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; any other IOException keeps
				// ERROR_LOADING.
				loadErrorStatus = PlaylistStatus.NOT_FOUND;
			}catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(loadErrorStatus);
		}
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return KEY_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so each is delivered only to receivers
		// registered within this app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Reads the preference rather than the instance field, so any component can call it; it
     * returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		final String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);
    	}
		return status;
    }
    
	/**
	 * Each of these helpers re-reads the preference, so the answer reflects the latest status
	 * committed by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onDestroy() {
		// A loader is cancelled by writing its state directly, but not during SAVING, so a save in
		// progress is not interrupted; an expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the age limit is 24*60*60*1000 = 86,400,000 ms, one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back; an expander cancelled by an
					// earlier intent also counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Status is set before broadcastError because that method copies the
						// current status field into the broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio112560_PlaylistManager.setCurrentPlaylist(loadedPlaylist);				// Make playlist available to any activity that is listening
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}else {
					// A null or empty filename never reaches loadPlaylist and is reported as a
					// loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist already in the static slot; with none there
				// the result is ERROR_EXPANDING with neither filename nor id in the broadcast.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename is excluded here; a null filename still sets the
					// flag, and savePlaylist then rejects it with ERROR_SAVING after EXPANDED has
					// been broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any resources are read, so a cancel received earlier stops
					// the work before it starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the id and title and copies the other metadata
							// from the current playlist, then builds a new playlist from the
							// tracks in the four resource string arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String files[] = resources.getStringArray(filesResId);
								final String titles[] = resources.getStringArray(titlesResId);
								final String descriptions[] = resources.getStringArray(descriptionsResId);
								final String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.version = playlist.version;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build takes precedence over a built
					// playlist, which is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);											// Pass the expanded playlist to the audio service
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio112560_PlaylistManager.setCurrentPlaylist(expandedPlaylist);			// Make playlist available to any activity that is listening
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}else if (ACTION_SAVE.equals(action)) {
				// Saves the playlist in the static slot; a missing playlist or a null or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}else if (ACTION_CANCEL.equals(action)) {
				// No op - at this point processing is being cancelled
			}
		}
	}
	
	/**
	 * Reuses the loader field for the save, and because status is SAVING meanwhile onDestroy
	 * leaves that loader alone. Only a successful save returns early; every other path ends with
	 * ERROR_SAVING and an error broadcast naming the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Field and preference are both updated, so the local value and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(KEY_STATUS, status);
	}
	
	// Broadcasts we send
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * The saved broadcast carries the filename only, no status or playlist id.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String name, PlaylistStatus state) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, state.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value immediately.
				editor.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still being handled rather than waiting its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Once the service stops, onDestroy also cancels any loader or expander still pending
			// or running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
