/*
 * Turns intents into playlist work. LOAD reads a named file through Playlist.PlaylistLoader and
 * may reject it as stale. EXPAND builds a larger playlist from the static currentPlaylist plus
 * four string-array resources, and SAVE writes currentPlaylist back to a file. Results go out as
 * local broadcasts carrying the filename, playlist id or status name, and a successful load or
 * expand also replaces currentPlaylist and notifies AudioService. The loader, expander and cancel
 * flag are shared between the worker thread and onStartCommand/onDestroy on the main thread, which
 * is why they are volatile.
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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports results through local broadcasts. CANCEL is acted on in onStartCommand. Each status
 * change is also written to shared preferences, so the static isLoadingOrExpanding/isSavingOrExpanding/isExpanding
 * checks can read it without a service instance.
 */
public class Radio77482_PlaylistManager extends IntentService {

	/**
	 * Only handed out by getActionPrefix; the ACTION_ constants spell out the same text plus
	 * "action." rather than building on it, so changing one does not change the other.
	 */
	private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.";

	/**
	 * Preference file holding the single STATUS key, written by setStatus and read by the static
	 * getStatus.
	 */
	private static final String PREF_FILE_NAME = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String BROADCAST_PREFIX = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.broadcast.";

	/**
	 * Sent when LOAD yields a fresh playlist, with the filename and playlist id as extras.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when LOAD ends without a playlist and without a cancel; EXTRA_STATUS then holds STALE,
	 * NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Carries only the new playlist id; the playlist itself is reached through getCurrentPlaylist,
	 * which already returns it when this is sent.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * EXTRA_STATUS on this broadcast is the status field at send time, so every caller sets the
	 * status before calling broadcastError.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/* Extras */ 
	public static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	/** Name of the playlist file. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** If a loaded playlist is older than this value, it is treated as stale. */
	public static final String EXTRA_MAX_AGE_MILLISECS ="com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Whether the playlist is saved after expanding. */ 
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** Status string from PlaylistManager.
	 * {@link PlaylistStatus}  */ 
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** Resource ID for stations to expand into. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** Resource ID for the titles of the stations to expand into. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** Resource ID for the descriptions of the stations to expand into. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** Resource ID for the track types of the stations to expand into. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** ID of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Actions */
	public static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77482.PlaylistManager.action.CANCEL";

	/**
	 * Static so it outlives each service instance; EXPAND and SAVE both read it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last setStatus value; broadcasts and onDestroy read this field, while
	 * the static checks read the preference copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save, so after a SAVE it wraps the saved playlist rather
	 * than the last loaded one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // Set when a cancel request arrives
	private LocalBroadcastManager broadcastManager;

	public Radio77482_PlaylistManager() {
		super("Radio77482_PlaylistManager");

	}

	/**
	 * Static access lets other classes read or replace the playlist that EXPAND and SAVE work
	 * from, whether or not the service is running.
	 */
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;
	} 

	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit intent for this service; the zero max age overrides the one-day default
	 * applied in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio77482_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		/* max age zero = the loaded file is never treated as stale */
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
				
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, because an expand may
	 * finish by saving the result.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. On cancel the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist file.
				long now = System.currentTimeMillis(); 
				loader.load(this, filename);
				if (!loader.isCancelled() &&
						!loader.hasFailed()) { 
					long age = now - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
					// before now is STALE and null is returned; a max age of 0 skips this check,
					// so any age is accepted.
					if (maxAge > 0 &&
							(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// LOADED broadcast and swaps currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} 
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input fails at once with ERROR_SAVING and an error broadcast, before any loader is
		// made.
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set before the loader is swapped, so onDestroy, which skips cancelling while the status
		// is SAVING, leaves this write alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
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
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * The field is updated first, then persisted with commit, which writes synchronously, so a
	 * static check right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefName, PlaylistStatus statusVal) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, statusVal.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// A null playlist sends nothing; otherwise currentPlaylist is replaced before the
		// broadcast, so receivers calling getCurrentPlaylist see the loaded one.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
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
		intent.putExtra(EXTRA_STATUS, status.name()); // cancelled/error loading/saving/expanding
		// Filename and id are added only when present, so receivers must cope with both missing,
		// as in the EXPAND error for a null currentPlaylist.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service as a context, so it is set here, before any onHandleIntent call uses
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before the filename check, so a bad request passes through LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The L suffix keeps the product in long arithmetic: 24 * 3,600,000 = 86,400,000 ms.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(24 * 3600000L)); // Default = 1 Day
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else {
				playlist = loadPlaylist(filename, maxAge);
			}

			// Checked after loading, so a cancel that arrived mid-load wins even when a playlist
			// was read.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(resultIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works from a snapshot, so a setCurrentPlaylist call during expansion does not change
			// the source.
			Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = original.id;
			// A missing extra yields id 0, which getStringArray below cannot resolve and throws
			// Resources.NotFoundException for.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off whatever the flag says; with the flag true, ""
			// gives false, while null gives true and later ends in ERROR_SAVING inside
			// savePlaylist.
			boolean savePlaylist = "".equals(filename) ? false:
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			// Only a cancel that arrived before this point is caught here; one during the build
			// shows up through expander.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if (original != null) {
				final Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(original.id, original.name);
					if (expander != null) {
						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);
						// The expanded playlist keeps the original's id, name, creator, info,
						// annotation and image; only the added tracks come from the resources.
						expander.creator = original.creator;
						expander.info = original.info;
						expander.annotation = original.annotation;
						expander.image = original.image;
						playlist = expander.addTracks(filesArray,
								titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified with the expanded playlist, before currentPlaylist is
				// swapped for it.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				// Saving runs after the EXPANDED broadcast, so listeners hear EXPANDED first and
				// then SAVED or ERROR.
				if (savePlaylist) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE always writes the shared currentPlaylist; a null one ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			 // Handled in onStartCommand.
		}
	}

	/**
	 * A loader in the middle of a save is left alone because the status is SAVING; a running or
	 * pending load is marked cancelled and a running or pending expand is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() ||
						loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() ||
						expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread, so a cancel reaches the loader and expander while onHandleIntent is
	 * still busy with them on the worker thread; super still queues the cancel intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping leads to onDestroy, which repeats the cancellation for any task still
			// running or pending.
			this.stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

}
