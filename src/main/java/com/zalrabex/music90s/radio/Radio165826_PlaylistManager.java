/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix. A load reads a file through Playlist.PlaylistLoader and keeps the result in the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus string-array
 * resources, and can then save it; a save writes currentPlaylist out. Every status change goes
 * through setStatus, which also commits it to shared preferences so the static is... checks can
 * read it. A cancel is caught in onStartCommand on the main thread, so it reaches a job already
 * running.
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

public class Radio165826_PlaylistManager extends IntentService {
	/**
	 * Shared by all service instances. Load and expand replace it, setCurrentPlaylist sets it from
	 * outside, and expand and save read it; while it is null, expand and save fail.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist reuses this field for its writing loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared in the shown code, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

//=== Start - Broadcast actions =================================================
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio165826.PlaylistManager.";
	}

	private static String getExpandAction() { return getActionPrefix() + "action.EXPAND"; }

	private static String getLoadAction() { return getActionPrefix() + "action.LOAD"; }

	private static String getSaveAction() { return getActionPrefix() + "action.SAVE"; }

	private static String getCancelAction() { return getActionPrefix() + "action.CANCEL"; }

	private static String getLoadedBroadcastAction() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }

	private static String getNotLoadedBroadcastAction() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }

	private static String getExpandedBroadcastAction() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }

	private static String getSavedBroadcastAction() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }

	private static String getErrorBroadcastAction() { return getActionPrefix() + "broadcast.ERROR"; }

	// Extras use a different prefix than the actions
	private static String getFilesResIdExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID"; }

	private static String getTitlesResIdExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID"; }

	private static String getDescriptionsResIdExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }

	private static String getTrackTypesResIdExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }

	private static String getSaveAfterExpandingExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }

	private static String getMaxAgeExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS"; }

	private static String getFilenameExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"; }

	private static String getPlaylistIdExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID"; }

	private static String getStatusExtra() { return "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS"; }

	/**
	 * Sets max age 0, which makes loadPlaylist skip the freshness check; an intent without this
	 * extra falls back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getLoadAction(), null, context, Radio165826_PlaylistManager.class);
		intent.putExtra(getFilenameExtra(), filename);
		intent.putExtra(getMaxAgeExtra(), 0L);
		return intent;
	}
//=== End - Broadcast actions ===================================================

	public Radio165826_PlaylistManager() {
		super("Radio165826_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone so a save in progress is not cut off; an expander
		// that is pending or running is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flags set here
			// reach a load or expand already running on the worker thread; super still queues the
			// cancel intent, and onHandleIntent does nothing with it.
			if (getCancelAction().equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// In case it's still loading
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					// In case it's still expanding
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (getLoadAction().equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(getFilenameExtra());
				// Example: with the default 86400000 and a file timestamp two days old,
				// loadPlaylist returns null with status STALE.
				final long maxAge = intent.getLongExtra(getMaxAgeExtra(), 86400000L);
				// A missing or empty name fails before any loader is created; for null the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null on cancel, failure, missing file or stale data, and leaves status
				// to tell which one happened.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Was this task cancelled while loading?
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Status stays FRESH from loadPlaylist; the broadcast carries only the filename
				// and playlist id, and the playlist itself is reachable through the static
				// currentPlaylist set here.
				if (playlist != null) {
					// Broadcast the loaded playlist
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getLoadedBroadcastAction());
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(getFilenameExtra(), filename);
						currentPlaylist = playlist;
						broadcast.putExtra(getPlaylistIdExtra(), playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				}
				// Reached only when loading ended without a playlist and without a cancel.
				Intent broadcast = new Intent();
				broadcast.setAction(getNotLoadedBroadcastAction());
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist left in status: NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra(getStatusExtra(), status.name());
				broadcast.putExtra(getFilenameExtra(), filename);
				broadcaster.sendBroadcast(broadcast);
			} else if (getExpandAction().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a local copy, so a setCurrentPlaylist call during the expand does not
				// change which playlist is expanded.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandingPlaylistId = null;
				if( expandingPlaylist != null ) expandingPlaylistId = expandingPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent, and all four arrays are
				// read from resources below.
				int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
				int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
				int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
				int trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);
				String filename = intent.getStringExtra(getFilenameExtra());
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so the flag can still be set, and savePlaylist
				// then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					if (intent.getBooleanExtra(getSaveAfterExpandingExtra(), false)) {
						saveAfterExpanding = true;
					}
				}

				Playlist playlistToSave = null;
				// Was this task cancelled before expanding?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylistId);
					return;
				} else if (expandingPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and name and copies
						// its options, settings, flags and extras; addTracks adds the resource
						// tracks and build returns the new playlist.
						playlistExpander =
							new Playlist.PlaylistExpander(
								expandingPlaylist.id, expandingPlaylist.name
							);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.options = expandingPlaylist.options;
							playlistExpander.settings = expandingPlaylist.settings;
							playlistExpander.flags = expandingPlaylist.flags;
							playlistExpander.extras = expandingPlaylist.extras;
							playlistToSave = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during addTracks is seen here, after the build, and the
				// built playlist is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandingPlaylistId);
				} else {
					// Order matters: status becomes EXPANDED, AudioService gets the playlist,
					// currentPlaylist is replaced and broadcast, and only then does the optional
					// save run, moving status on to SAVED or ERROR_SAVING.
					if (playlistToSave != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist with the added tracks.
						AudioService.onPlaylistExpanded(playlistToSave);

						// Broadcast the expanded playlist
						if (playlistToSave != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getExpandedBroadcastAction());
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistToSave;
							broadcast.putExtra(getPlaylistIdExtra(), playlistToSave.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlistToSave, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
						return;
					}
				}
			} else if (getSaveAction().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, which can be
				// the result of an earlier load or expand in the queue.
				savePlaylist(currentPlaylist, intent.getStringExtra(getFilenameExtra()));
			} else if (getCancelAction().equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Replaces playlistLoader so that a cancel can reach this load; returns the playlist only when
	 * it loaded and is fresh enough.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns without changing status, and onHandleIntent then turns
				// the LOADING status into CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - playlistLoader.timestamp;
				// A maxAge of 0 or less turns the check off; a negative age, meaning a timestamp
				// later than now, also counts as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the loaded broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING, before any loader is
	 * created.
	 */
	private void savePlaylist(Playlist theCurrentPlaylist, String filename) {
		if (theCurrentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The saving loader replaces playlistLoader, so a later cancel intent marks this writer
		// cancelled too; onDestroy leaves it alone while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(theCurrentPlaylist);

		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, filename);
			// On success the saved broadcast carries only the filename; on IOException control
			// falls through to the error broadcast below.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

//=== Start - Status persistence methods ========================================
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the same preferences file and key that setStatus writes, so any component with a
		// context can see the service's last status; a missing key gives UNKNOWN.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zalrabex.music90s.radio.Radio165826.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return PlaylistStatus.UNKNOWN;
	}

	private void setStatus(PlaylistStatus status) {
		// Updates the field and the stored value together; commit writes at once, so the stored
		// status is current before any broadcast that follows.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.zalrabex.music90s.radio.Radio165826.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
//=== End - Status persistence methods ==========================================

//=== Start - Broadcast methods =========================================
	private void broadcastError(String filename, String id) {
		// The status extra is the current status name, which the caller has just set; the filename
		// and playlist id are added only when they are non-null.
		Intent broadcast = new Intent();
		broadcast.setAction(Radio165826_PlaylistManager.getErrorBroadcastAction());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio165826_PlaylistManager.getStatusExtra(), status.name());
		if (filename != null) broadcast.putExtra(Radio165826_PlaylistManager.getFilenameExtra(), filename);
		if (id != null) broadcast.putExtra(Radio165826_PlaylistManager.getPlaylistIdExtra(), id);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio165826_PlaylistManager.getSavedBroadcastAction());
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio165826_PlaylistManager.getFilenameExtra(), filename);
		broadcaster.sendBroadcast(broadcast);
	}
//=== End - Broadcast methods ===========================================

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance and
	 * shows whatever setStatus last stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
