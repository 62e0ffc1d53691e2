/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread. Requests arrive as intents whose action is PACKAGE_PREFIX plus an Action constant, and
 * results leave as local broadcasts whose action is PACKAGE_PREFIX plus a BroadcastAction
 * constant. Every status change goes through setStatus, which stores it in a volatile field and in
 * private shared preferences, so other components can read it through getStatus and the is...
 * helpers. The loaded or expanded playlist sits in a static field that EXPAND and SAVE read, so
 * they need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main
 * thread, where it flags the current loader and expander and stops the service.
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

public class Radio77444_PlaylistManager extends IntentService {
	public Radio77444_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio77444_PlaylistManager");
	}

	/**
	 * Suffixes only: receivers must filter on PACKAGE_PREFIX plus the constant, for example
	 * PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED", which getActionPrefix makes available.
	 */
	public static final class BroadcastAction {
		public static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
		public static final String ERROR = "broadcast.ERROR";
	}
	
	/**
	 * Suffixes only: onHandleIntent and onStartCommand compare against PACKAGE_PREFIX plus the
	 * constant, so an intent whose action is just "action.LOAD" matches no branch.
	 */
	public static final class Action {
		public static final String LOAD = "action.LOAD";
		public static final String SAVE = "action.SAVE";
		public static final String EXPAND = "action.EXPAND";
		public static final String CANCEL = "action.CANCEL";
	}

	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Private, so only createLoadIntent sets it, and always to 0. An intent without it gets
	 * MAX_AGE_MILLISECS_DEFAULT in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// One day
	private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;
	
	/**
	 * Unlike PREFERENCES_NAME, this ends in a dot so that a suffix such as "action.LOAD" can be
	 * appended directly.
	 */
	private static final String PACKAGE_PREFIX = "com.zalrabex.music90s.radio.Radio77444.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.zalrabex.music90s.radio.Radio77444.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty. A later EXPAND or SAVE reads it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only a CANCEL intent sets this, and nothing resets it, so any further LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value's name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The max age is put as the long 0L, so getLongExtra reads it instead of falling back to the
	 * default. Zero makes loadPlaylist skip the age check, so a saved file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				PACKAGE_PREFIX + Action.LOAD,
				null ,
				context,
				Radio77444_PlaylistManager.class);
		intent.putExtra(Radio77444_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio77444_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable. It also returns null when the
	 * loader reports cancelled or failed without throwing; a failure sets ERROR_LOADING, and after
	 * a cancel the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before load runs, so a CANCEL arriving on the main thread can mark
		// it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return null;
		
		Playlist receivedPlaylist = null;
		
		try {
			// Taken before the load, so age is measured from when loading started.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillisecs = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a file saved 90,000,000 ms ago, the age
				// exceeds the limit and the result is STALE. A timestamp in the future gives a
				// negative age, which is also STALE. A maxAge of 0 or less skips the check.
				if (maxAgeMillisecs > 0)
					if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				
				receivedPlaylist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist before the caller sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(receivedPlaylist);
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This must come before the IOException catch because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return receivedPlaylist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// saveStatus only ever writes enum names, so valueOf can parse whatever is stored.
			// With no key present, the result is UNKNOWN.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}
	
	/**
	 * Replaces the playlist that the next EXPAND or SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio77444_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist, gives ERROR_SAVING. A null filename means the
		// error broadcast has no EXTRA_FILENAME.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field with status SAVING, which makes onDestroy leave this loader
		// uncancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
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
	
	/**
	 * The field is set first because broadcastError reads it. Callers therefore call this before
	 * broadcasting an error.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_PREFIX + BroadcastAction.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
				this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable on the worker thread, and means
				// getStatus elsewhere sees the value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_PREFIX + BroadcastAction.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so it is whatever setStatus last stored.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any onHandleIntent runs. Every broadcast from this service goes through
		// it and stays inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone. A pending or running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null)
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		}
		
		if (expander != null)
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if ((PACKAGE_PREFIX + Action.LOAD).equals(action)) {
			// Stored first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Cancellation from any source replaces whatever status loadPlaylist set, and a
			// playlist read before the cancel is not published.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			
			// The extra carries whatever status loadPlaylist left, including ERROR_LOADING when
			// the loader failed without throwing.
			if (playlist == null) {
				Intent playlistNotReceivedIntent = new Intent();
				playlistNotReceivedIntent.setAction(
						PACKAGE_PREFIX + BroadcastAction.PLAYLIST_NOT_LOADED);
				playlistNotReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotReceivedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotReceivedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(playlistNotReceivedIntent);
				
				return;
			}
			
			if (playlist != null) {
				Intent playlistReceivedIntent = new Intent();
				playlistReceivedIntent.setAction(
						PACKAGE_PREFIX + BroadcastAction.PLAYLIST_LOADED);
				playlistReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Published before the broadcast, so receivers calling getCurrentPlaylist get this
				// playlist.
				loadedPlaylist = playlist;
				playlistReceivedIntent.putExtra(EXTRA_FILENAME, filename);
				// Only the id travels in the intent. Receivers get the playlist itself from
				// getCurrentPlaylist.
				playlistReceivedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(playlistReceivedIntent);
			}
			
			return;
		}
		
		if ((PACKAGE_PREFIX + Action.EXPAND).equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = loadedPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			String playlistId = playlist.id;
			
			// All four IDs must be supplied. A missing one defaults to 0, which is not a valid
			// resource ID, so getStringArray would throw Resources.NotFoundException.
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			
			// Only an empty filename forces false. A null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = 
					"".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			// Checked before any resources are read, so a CANCEL that arrived earlier skips the
			// build entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				
				return;
			} else if (playlist != null) {
				Resources res = this.getResources();
				if (res != null) {
					expander =
							new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.title = playlist.title;
						expander.creator = playlist.creator; 
						expander.annotation = playlist.annotation;
						expander.info = playlist.info;

						// addTracks takes files, titles, descriptions and track types in that
						// order, which differs from the order the arrays are fetched.
						expandedPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes).build();
					}	
				}
			}
			
			// Checked after build, so a cancel during the build wins even when a playlist was
			// produced.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
				
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. loadedPlaylist is replaced by the
				// expanded one just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent playlistReceivedIntent = new Intent(); 
					playlistReceivedIntent.setAction(
							PACKAGE_PREFIX + BroadcastAction.PLAYLIST_EXPANDED);
					playlistReceivedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					playlistReceivedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(playlistReceivedIntent);
				}
				
				// Save playlist to file system
				
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
		}
		
		if ((PACKAGE_PREFIX + Action.SAVE).equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when loadedPlaylist is null or the
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}
		
		if ((PACKAGE_PREFIX + Action.CANCEL).equals(action)) {
			// Cancellation is handled in onStartCommand
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ((PACKAGE_PREFIX + Action.CANCEL).equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stopping triggers onDestroy, which cancels any pending or running expander, and
				// the loader unless the status is SAVING.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
