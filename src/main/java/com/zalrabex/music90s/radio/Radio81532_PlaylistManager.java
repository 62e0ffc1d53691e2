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
 * PlaylistManager class based on IntentService. Handles loading, expanding and
 * saving Playlist instances, which takes time so the work is best set off on a
 * separate thread.
 *
 * PlaylistManager keeps its current status in SharedPreferences and reports
 * results with local broadcast <i>Intent</i>s, e.g. when the expanded Playlist
 * has been saved.
 */
public class Radio81532_PlaylistManager extends IntentService {

	/**
	 * Base prefix returned by getActionPrefix(). The action, broadcast and extra constants build
	 * their own strings separately, so changing this alone does not rename them.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.zalrabex.music90s.radio.Radio81532.PlaylistManager.";

	// Intent actions for LocalBroadcastReceiver
	private static final String PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio81532.PlaylistManager.broadcast.";
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio81532.PlaylistManager.action.";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";

	/**
	 * Intent action for expanding the current Playlist
	 */
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "EXPAND";

	/**
	 * Intent action for cancelling the current work
	 */
	static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "CANCEL";
	/**
	 * Intent action for loading a Playlist
	 */
	static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	/**
	 * Intent action for saving the current Playlist
	 */
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX
			+ "SAVE";
	/**
	 * Extra with 'data' for use by LISTENER when restoring data from a
	 * broadcast Intent with ACTION_PLAYLIST_LOADED
	 */
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "PLAYLIST_ID";
	/**
	 * extra with 'data' for use by LISTENER when restoring data from a
	 * broadcast Intent
	 */
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "FILENAME";
	/**
	 * Extra with the maximum age in milliseconds of a playlist file to be
	 * loaded
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Extra with 'data' for use by LISTENER when restoring data from a
	 * broadcast Intent
	 */
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "STATUS";
	/**
	 * Extra with boolean 'data' telling us that we should auto-save the
	 * Playlist to the specified file after expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours). It applies only when a load intent carries
	 * no EXTRA_MAX_AGE_MILLISECS extra.
	 */
	private static final int DEFAULT_FILE_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24
																				// hrs
	/**
	 * IDs of the string-array resources used for expanding a Playlist.
	 */
	static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * broadcast action for 'no playlist' message
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * broadcast action for error message
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX
			+ "ERROR";
	/**
	 * broadcast action for 'playlist loaded' message
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	/**
	 * broadcast action for 'playlist saved' message
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	/**
	 * broadcast action for 'playlist expanded' message
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String PREFS_FILE_NAME = "com.zalrabex.music90s.radio.Radio81532.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Static so other components can reach it through getCurrentPlaylist() and setCurrentPlaylist() without a
	 * service instance. It stays set after the service is destroyed, as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by ACTION_CANCEL and never cleared. Once set, every later load or
	 * expand on this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;

	private volatile Playlist.PlaylistLoader loader = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * @return prefix for Intent actions etc. related to PlaylistManager
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Reads status from SharedPreferences, so it works while the service is not running. It
	 * returns UNKNOWN when nothing has been stored. A stored value must be a PlaylistStatus
	 * constant name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			String status = prefs.getString(PREF_STATUS_KEY,
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Constructor for IntentService -- needs to be empty so it will work
	 * correctly.
	 */
	public Radio81532_PlaylistManager() {
		super("Radio81532_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any existing file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio81532_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load and parse a playlist from a file.
	 * 
	 * @param filename
	 *            name of the playlist file
	 * @param maxAge
	 *            maximum age of file in milliseconds - older than this and we
	 *            don't to load it, and return null
	 * @return the parsed playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on cancel, loader failure, stale file, missing file or IO error. Each path
		// except cancel leaves its own status for the broadcast to report.
		Playlist result = null;
		// Kept in the field so a cancel or onDestroy can mark it CANCELLED while load() is
		// running.
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before loading, so the age is measured from the start of the load.
				// Example: with maxAge 86,400,000 and a file modified 25 hours earlier, age
				// is 90,000,000, which is over the limit, so the result is STALE. A negative
				// age (modified in the future) is STALE too.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);

						// Status is FRESH before AudioService is told, so anything it triggers
						// that reads getStatus sees the loaded state.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Save specified Playlist to a file with the specified name.
	 * 
	 * @param playlist
	 *            Playlist to be saved
	 * @param filename
	 *            name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				notifySaved(filename);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set current status for private Playlist, saving it in SharedPrefs if
	 * possible.
	 * 
	 * @param status
	 *            current status to assign to Playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts. The preference serves the static
		// getStatus() queries from other components.
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
	}

	/**
	 * Broadcast a message when the current Playlist has been saved.
	 * 
	 * @param filename
	 *            name of file containing Playlist
	 */
	private void notifySaved(String filename) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_SAVED);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notification);
	}

	/**
	 * Save value of given key and Playlist status in Shared Preferences.
	 * 
	 * @param key
	 *            preference key
	 * @param status
	 *            status to save
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status is readable before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which kind of failure happened.
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notification.putExtra(EXTRA_FILENAME, filename);
		}
		// Clients might want the ID of the playlist to check something if it
		// was being expanded
		if (id != null) {
			notification.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(notification);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except during SAVING, so
		// a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers intents here one at a time on a single worker thread. A new request
	 * waits until the previous one returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_FILE_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a cancel can arrive on the main thread while
					// the load is in progress.
					if (cancelled
							|| ((loader != null && loader.isCancelled())
									|| this.expander != null
									&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Not cancelled but null means stale, not found, an IO error or a failed
						// loader. EXTRA_STATUS tells which.
						if (playlist == null) {
							Intent notification = new Intent();
							notification
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notification
									.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(EXTRA_STATUS, status.name());
							notification.putExtra(EXTRA_FILENAME, filename);
							broadcastManager
									.sendBroadcast(notification);
						} else {
							broadcastLoaded(filename, playlist);
						}
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist() cannot swap the playlist
				// partway through expanding.
				Playlist playlist = currentPlaylist;
				String id = null;
				if (playlist != null) {
					id = playlist.id;
					// All four resource ids default to 0 when absent. Callers must supply real
					// string-array ids, or getStringArray fails.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off auto-save. A missing filename is rejected later
					// by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.name);
							if (expander != null) {
								String[] filenames = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expander is built from only id and name, so the remaining
								// metadata is copied across before expanding.
								expander.author = playlist.author;
								expander.info = playlist.info;
								expander.description = playlist.description;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(
										filenames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// status could have changed to cancelled
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// broadcastExpanded also replaces currentPlaylist with the expanded
							// one.
							broadcastExpanded(expandedPlaylist);
						}
						// Saving comes after the EXPANDED broadcast, so listeners hear EXPANDED
						// before SAVED or a save error.
						if (saveAfterExpanding) {
							// Now to save to a file...
							savePlaylist(expandedPlaylist,
									filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. Cancellation is handled here
		// because onHandleIntent would see it only after the current work returns.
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
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast a message when the current Playlist has been expanded.
	 * 
	 * @param playlist
	 *            the expanded Playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before broadcasting so receivers calling getCurrentPlaylist() get the expanded
		// playlist.
		currentPlaylist = playlist;
		notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(notification);
	}

	/**
	 * Broadcast a message when the current Playlist has been loaded.
	 * 
	 * @param filename
	 *            name of file containing Playlist
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_LOADED);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaced before broadcasting so receivers calling getCurrentPlaylist() get the loaded playlist.
		currentPlaylist = playlist;
		notification.putExtra(EXTRA_FILENAME, filename);
		notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(notification);
	}

}
