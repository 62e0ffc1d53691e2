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
 * An {@link IntentService} subclass for handling loading and saving playlist on
 * a background service thread.
 */
public class Radio165819_PlaylistManager extends IntentService {

	// Actions, broadcasts and preference keys
	private static final String ACTION_BASE = "com.zalrabex.music90s.radio.Radio165819.PlaylistManager.";
	/**
	 * Every action and broadcast name starts with ACTION_BASE. The same prefix without its
	 * trailing dot is the SharedPreferences file name in getStatus and putStatus, so changing it
	 * also changes where the status is stored.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String KEY_STATUS = "STATUS";

	// Extras
	private static final String EXTRA_BASE = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix, separate from ACTION_BASE. Senders and receivers must use these
	 * exact keys.
	 */
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	// Data members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class resets it, so once set it applies to every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/** Supports correct way to cancel a loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** Supports correct way to cancel an expander. */
	private volatile Playlist.PlaylistExpander expander;

	/** The current playlist, shared within the package. */
	private static Playlist currentPlaylist;

	/**
	 * Returns loading playlist intent.
	 * 
	 * @param context
	 * @param filename The filename.
	 */
	/* package */static Intent createLoadIntent(Context context, String filename) {
		// The load action with the class set explicitly, so the intent only reaches this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio165819_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/** Helper method to load a playlist. */
	private Playlist loadPlaylist(String filename, final long eventualMaxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus theStatus = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Set current time before loading.
				long current = System.currentTimeMillis();

				// Load the playlist.
				loader.load(this, filename);
				
				// Return "null" if been cancelled or failed.
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failure sets ERROR_LOADING. The caller reports a cancel; a plain
					// failure is broadcast as NOT_LOADED with that status.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Use the playlist unless it is older than the maximum age.
				long age = current - loader.timestamp;
				// The age uses the time taken before loading. For example, with a 86400000 ms
				// limit, a timestamp 3600000 ms old is fresh and one 90000000 ms old is stale. A
				// negative age counts as stale unless the limit is zero or less.
				if (eventualMaxAgeMilliseconds <= 0 || (age >= 0 && age <= eventualMaxAgeMilliseconds)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told only about fresh playlists. A stale result returns
					// null and is broadcast as NOT_LOADED with status STALE.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// The playlist is stale.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				theStatus = PlaylistStatus.NOT_FOUND;
				// do nothing, there's nothing to read...
			} catch (IOException e) {
				e.printStackTrace();
				theStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Exceptions only record a status here, so a missing file and an I/O error are both
			// reported as a null playlist.
			if (theStatus != null) {
				setStatus(theStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last stored playlist status.
	 */
	/* package */static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Read from preferences so static callers get the last status without a service instance.
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get shared preferences
		SharedPreferences preferences = wrapper.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Constructor.
	 */
	public Radio165819_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio165819_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Get base name for action.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get local broadcast manager instance to broadcast the result
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loader, or expander.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING because savePlaylist reuses the loader field. Cancelling it
			// here would mark the save loader cancelled.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) { // -----------------------------------------------------------
			// Written before the filename check, so a missing filename replaces LOADING with
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			// Read playlist, maximum age (one day by default), and load it.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 86400000 ms is 24 × 60 × 60 × 1000, one day. It applies only when the extra is
			// absent; createLoadIntent always sends 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Report cancellation
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Create an intent to broadcast
			if (playlist != null) {

				// The playlist is loaded, broadcast it.
				Intent broadcastIntent = null;
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist already
					// see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// -------------- Notify the UI ---------------

					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// ------------------------------------
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// -----------------------------------------------------------------------------------------

		} else if (ACTION_EXPAND.equals(action)) { // --------------------------------------------------
			setStatus(PlaylistStatus.EXPANDING);

			// Expand playlist
			final Playlist thePlaylist = getCurrentPlaylist();
			if (thePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = thePlaylist.id;
			// All four array ids must be supplied. The default 0 is not a valid resource id, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves only when the flag is set and the filename is not empty. A null filename
			// passes this test and then fails inside savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, thePlaylist.id);
				return;
			} else if (thePlaylist != null) {
				Resources res = getResources();

				if (res != null) {

					// Create an expander
					expander = new Playlist.PlaylistExpander(thePlaylist.id, thePlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Transfer playlist-scoped properties on the current playlist to
						// the expanded playlist
						expander.settings = thePlaylist.settings;
						expander.options = thePlaylist.options;
						expander.metadata = thePlaylist.metadata;
						expander.extras = thePlaylist.extras;

						// Expand the current playlist
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Report cancellation
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Create an intent to broadcast
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// -----------------------------------------------------------------------------------------

				// Notify the audio service that expanding completes.
				AudioService.onPlaylistExpanded(newPlaylist);

				// The playlist is expanded, broadcast it.
				if (newPlaylist != null) {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the expanded playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					// -------------- Notify the UI ---------------
					broadcastManager.sendBroadcast(broadcastIntent);
					// --------------------------------------------
					// "Write" expanded playlist to cache when specified.
				}

				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			// -----------------------------------------------------------------------------------------

		} else if (ACTION_SAVE.equals(action)) { // ----------------------------------------------------
			// Must be set before the save starts; onDestroy relies on SAVING to leave the loader
			// alone.
			setStatus(PlaylistStatus.SAVING);

			// Save the current playlist.
			// Read filename.
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(getCurrentPlaylist(), filename);
			// -----------------------------------------------------------------------------------------
		}
	}

	/**
	 * Helper method to save a playlist.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// A save needs a playlist and a non-empty filename. Each failure still writes ERROR_SAVING
		// and broadcasts an error.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the shared field, so a cancel intent can reach a running save, while onDestroy
		// skips it during SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			// Do the saving.
			loader.save(this, filename);
			// Status is written before the broadcast so receivers that call getStatus see SAVED.
			setStatus(PlaylistStatus.SAVED);

			// -------------- Notify the UI ---------------
			broadcastPlaylistSaved(filename);
			// --------------------------------------------
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Broadcasts an error with the current status. */
	private void broadcastError(String filename, String playlistId) {
		// Takes the status from the field, so callers must call setStatus before this.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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

	/** Broadcasts a playlist-saved notification. */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Sets a status value */
	private void setStatus(PlaylistStatus value) {
		// The field serves this instance; the preference serves the static readers such as
		// getStatus.
		status = value;
		putStatus(KEY_STATUS, value);
	}

	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit() blocks until written. Every setStatus call runs from the worker thread.
				editor.commit();
			}
		}
	}

	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* package */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* package */static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		// Uses the persisted value, which outlives the service instance.
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/* package */static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* package */static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param flags
	 *            Additional data about this start request.
	 * @param startId
	 *            A unique integer representing this specific request to start.
	 *            Use with stopSelfResult(int).
	 * @return The return value indicates what semantics the system should use
	 *         for the service's current started state. It may be one of the
	 *         constants associated with the {@link #START_CONTINUATION_MASK}
	 *         bits.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stop loading the playlist in the service on cancel intents
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread rather than queued, so a cancel takes effect while
			// another intent is still being processed.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// All done!
				stopSelf();
			}
		}

		// The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL,
		// so it has no further effect there.
		return super.onStartCommand(intent, flags, startId);
	}
}
