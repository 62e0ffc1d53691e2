/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND builds
 * a larger playlist from string-array resources with Playlist.PlaylistExpander, and SAVE writes
 * the current playlist to a file. Every status change goes through setStatus, which keeps the
 * status in a field and in SharedPreferences, so the static query helpers can read it without a
 * running service. The loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist and setCurrentPlaylist share. Cancellation arrives through onStartCommand on
 * the main thread, which flags the active loader and expander that the worker thread checks
 * afterward.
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

public class Radio77470_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77470.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Maximum accepted playlist age when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60
	 * × 1000 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	
	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_FILE = "com.zalrabex.music90s.radio.Radio77470.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives a service instance, which IntentService stops once its queue
	 * empties, and can be read through getCurrentPlaylist; it is set after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load or save, so it refers to the latest operation; onStartCommand and
	 * onDestroy cancel through it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private LocalBroadcastManager localBroadcastManager;
	
	// expanders
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	public Radio77470_PlaylistManager() {
		// The name passed to super labels the worker thread.
		super("Radio77470_PlaylistManager");
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the age check, so any stored copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77470_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the data is fresh
	 * enough; every other outcome returns null after setting the status that onHandleIntent
	 * reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed one
				// sets ERROR_LOADING.
				if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false ) {
					long age = now - playlistLoader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 7,200,000 ms before
					// now, age is 7,200,000 and the playlist is FRESH; at 90,000,000 it is STALE,
					// as is a timestamp later than now, which gives a negative age.
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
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
		}
		return(playlist);
	}
	
	/**
	 * Reads the persisted status, so it answers even when no service instance exists; a missing
	 * key gives UNKNOWN, and the stored string must be a PlaylistStatus name for valueOf to
	 * succeed.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status);
	}

	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
	 * the playlist in a new loader, writes it, and broadcasts PLAYLIST_SAVED or an error carrying
	 * the status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Because status is SAVING while this loader is current, onDestroy leaves it running.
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
	}
	
	/**
	 * The field feeds the STATUS extra of broadcasts; the preference copy serves getStatus and the
	 * static is... queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new status before any broadcast that
	 * follows.
	 */
	private void saveStatusToPrefs(String tag, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				editor.commit();				
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell failures apart, for example
	 * ERROR_SAVING from CANCELLED_LOADING; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return(status == PlaylistStatus.EXPANDING);	
	}

	/**
	 * EXPANDING counts as busy here and in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent is
		// delivered.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On teardown a load is cancelled but a save in progress is left alone; an expander that
		// is pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so getStatus shows work under way
				// even for an intent that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING through BROADCAST_ERROR rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
					} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy of the static field, so the whole expansion works from one playlist
				// even if setCurrentPlaylist runs meanwhile; the id is kept for error broadcasts.
				final Playlist currentPlaylist = Radio77470_PlaylistManager.currentPlaylist;
				String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					Playlist playlist = null;
					
					// Each id must name a string array; getStringArray throws
					// Resources.NotFoundException for an id that does not resolve, including the
					// default 0 used when the extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename turns saving off; a null one still reads the flag, and
					// savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked before any resources are read, so a CANCEL that arrived while this
					// intent was queued skips the work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {

						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

									// Only id and title go through the constructor; these four
									// fields are copied from the source so the expanded playlist
									// keeps its base URL, format, image and category.
									playlistExpander.baseUrl = currentPlaylist.baseUrl;
									playlistExpander.format = currentPlaylist.format;
									playlistExpander.imageUrl = currentPlaylist.imageUrl;
									playlistExpander.category = currentPlaylist.category;
									
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypeStrings).build();
								}
							}
						}
					} 

					// Checked after build, so a cancel during expansion discards the built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist. The static field
						// is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio77470_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so the persisted status ends as
						// SAVED or ERROR_SAVING instead of EXPANDED.
						if (save) {
							savePlaylist(playlist, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if nothing has been loaded or expanded,
				// savePlaylist gets null and reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The CANCEL intent is still passed to super below, and onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return(super.onStartCommand(intent, flags, startId));
	}
}
