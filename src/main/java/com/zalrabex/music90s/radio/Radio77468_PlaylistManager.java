/*
 * Runs playlist work on an IntentService worker thread, one intent at a time, and reports each
 * outcome through in-process local broadcasts. onHandleIntent dispatches on the intent action.
 * Load reads a file through a PlaylistLoader and checks its age. Expand rebuilds the static
 * current playlist with tracks from string-array resources through a PlaylistExpander. Save writes
 * the current playlist to a file. Every change of state passes through setStatus, which keeps it
 * in a field and in shared preferences, so the static helpers such as isLoading can read it from
 * any component. Cancel requests arrive in onStartCommand and set volatile flags that the worker
 * checks after its long steps.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77468_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances of the service. It is set by setCurrentPlaylist, by a successful
	 * load and by a successful expansion, and read by expand and save; expanding while it is null
	 * ends in ERROR_EXPANDING.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Starts as UNKNOWN for each new instance; its name is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written by onStartCommand and read by the worker thread. Nothing resets it, so once set it
	 * stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save. Volatile because onStartCommand and onDestroy reach it from
	 * outside the worker thread to cancel it.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing filename fails before any loader is created; with a null
				// filename the error broadcast carries no EXTRA_FILENAME.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked even when a playlist came back, so a cancel that lands after the load
				// still overrides the result and the status with CANCELLED_LOADING.
				if (cancelled
						|| (playlistStore != null && playlistStore
								.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						broadcast_load_ok(filename, playlist);
					} else {
						// A null result covers stale, missing, failed or loader-cancelled files;
						// loadPlaylist has already set the matching status, which
						// broadcast_load_not_ok sends.
						broadcast_load_not_ok(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the rest of this branch works on one snapshot
				// even if setCurrentPlaylist runs meanwhile.
				Playlist playlist = currentPlaylist;
				Playlist savePlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Each of the four ids names a string-array resource; a missing extra gives 0.
				int filesId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check, and savePlaylist later rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before any work starts so that onStartCommand and
						// onDestroy can cancel it while the build runs.
						this.playlistExpander = new PlaylistExpander(
								playlist.id, playlist.title);
						if (this.playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesId);
							String[] titles = resources
									.getStringArray(titlesId);
							String[] descriptions = resources
									.getStringArray(descriptionsId);
							String[] trackTypes = resources
									.getStringArray(trackTypesId);
							// The expanded playlist keeps its id and title (passed to the
							// constructor) plus these fields from the current playlist; only the
							// tracks come from the resources.
							playlistExpander.description = playlist.description;
							playlistExpander.language = playlist.language;
							playlistExpander.category = playlist.category;
							playlistExpander.version = playlist.version;
							savePlaylist = playlistExpander.addTracks(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// The playlist is only updated on completion, so all that
					// is left to do here is to report the cancellation.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (savePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					// AudioService is told before the broadcast. broadcast_updated also replaces
					// currentPlaylist, so a later save writes the expanded playlist. An optional
					// save then moves the status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(savePlaylist);
					if (savePlaylist != null) {
						broadcast_updated(null, savePlaylist);
					}
					if (saveAfterExpanding)
						savePlaylist(savePlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/*
	 * Called once for each Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request sets the cancelled flag and stops any running
		// load or expansion before the intent is queued.
		if (intent != null) {
			// Cancel is acted on here rather than in onHandleIntent because a running load or
			// expansion would otherwise block the queue until it finished.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its own cancel method.
					playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Hands every intent, a cancel included, to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * @return the loaded playlist, or null if it is missing, stale or could
	 * not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist deserialisedPlaylist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				// For example, with maxAgeMillisecs 86400000 and a timestamp 25 hours old, the age
				// is 90000000, which exceeds the limit, giving STALE and null. A negative age also
				// counts as stale, and a limit of 0 or less skips the check.
				long playlistAge = now - playlistStore.timestamp;
				if (maxAgeMillisecs > 0
						&& ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// Only reached for a load that finished, was not cancelled, and is fresh
					// enough or has the check turned off.
					deserialisedPlaylist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(deserialisedPlaylist);
				}
			} else if (playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return deserialisedPlaylist;
	}

	/**
	 * Lets other code set the playlist that expand and save work on, without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while saving; onDestroy leaves it running while the status is
			// SAVING.
			playlistStore = new PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcast_save_ok(filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The persisted copy is what readStatus, and so isLoading, isSaving and isExpanding, sees from
	 * other components.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		saveStatus(STATUS, s);
	}

	private void broadcast_load_ok(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcast_load_not_ok(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart by this status name.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcast_save_ok(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcast_updated(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/*
	 * @param filename may be null; only added to the broadcast when set
	 * @param playlistId may be null; only added to the broadcast when set
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status last set, so a receiver can tell a cancellation from an error.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.action.EXPAND";

	public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// The status is also kept in shared preferences so that other
	// components can read it.

	private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77468.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

	public Radio77468_PlaylistManager() {
		super("Radio77468_PlaylistManager");
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress is not cut
		// off; an expander that is pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null &&
					(playlistStore.isPending() || playlistStore.isRunning()))
				playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio77468_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so the file is used whatever its age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	/**
	 * Counts EXPANDING as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as saving too, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously, so readStatus() sees the value at once.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name; saveStatus writes the key only with name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The preferences file name followed by a dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
}
