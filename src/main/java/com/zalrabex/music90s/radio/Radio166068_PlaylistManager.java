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
 * Runs queued intents one at a time on a worker thread. The status is also written to preferences
 * so the static is* checks can read it from any context.
 */
public class Radio166068_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share getActionPrefix(), but extras use their own literal prefix, so
	 * changing one does not move the other.
	 */
	private static final String ACTION = getActionPrefix() +"action.";
	// Load playlist from file
	private static final String ACTION_LOAD = ACTION +"LOAD";
	// Add songs to the tracks in a playlist
	private static final String ACTION_EXPAND = ACTION +"EXPAND";
	// Save playlist to file
	private static final String ACTION_SAVE = ACTION +"SAVE";
	// Cancel load/save/expand
	private static final String ACTION_CANCEL = ACTION +"CANCEL";
	// Extras use a prefix without the radio folder
	private static final String EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA +"PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA +"FILENAME";
	/**
	 * Zero or negative disables the age check. See the default in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA +"MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA +"STATUS";
	// Used by ACTION_EXPAND for expanding the playlist
	private static final String EXTRA_FILES_RES_ID = EXTRA +"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA +"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA +"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA +"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA +"SAVE_AFTER_EXPANDING";
	// Broadcasts sent after loading, expanding, saving or on errors
	private static final String BROADCAST = getActionPrefix() +"broadcast.";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST +"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST +"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST +"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST +"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST +"ERROR";
	// Store information about the status of the Radio166068_PlaylistManager i.e. LOADING, SAVED, etc.
	private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio166068.PlaylistManager";
	// Keep status in a field so it can be broadcast as part of an error
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String KEY_STATUS = "STATUS";

	// Provides access to the current playlist
	private static Playlist currentPlaylist;
	// References to the current loader and expander so they can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// In case this is canceled
	private volatile boolean cancelled;
	// Sends local broadcasts with the results
	private LocalBroadcastManager broadcastManager;


	// Create a new intent for loading a playlist from a file
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio166068_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled, or when the loader
	 * reported an error. On cancel the status is left unchanged; a loader error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		// Try to parse the playlist if it loaded correctly
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long currTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms
					// earlier is STALE. A timestamp in the future gives a negative age and is
					// STALE too.
					long age = currTime - loader.timestamp;
					// Only a positive max age is checked
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// Update the status
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notify AudioService that the playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	// Read the status field from preferences in case it was changed by an ongoing intent
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	// Prefix of the actions and broadcasts
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio166068.PlaylistManager.";
	}
	//
	static void setCurrentPlaylist(Playlist playlist) {
		Radio166068_PlaylistManager.currentPlaylist = playlist;
	}
	// Save the playlist to the given file and broadcast the result
	private void savePlaylist(Playlist playlist, String filename) {
		// Check both playlist and filename aren't null or empty
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Update the status
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel arriving now targets the saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			// Save the playlist file
			try {
				loader.save(this, filename);
				// Update the status
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;// Saved successfully so exit method
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we reached here it means the filename is not valid or couldn't save above
		// so update the status and broadcast an error without an id
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here, and then the broadcast carries no filename.
		broadcastError(filename, null);
	}
	// Call this any time the status of the Radio166068_PlaylistManager is changed
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it right after.
		status = newStatus;
		// Save the status for later
		saveStatus(KEY_STATUS, newStatus);
	}
	// Broadcast a successful save
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	// Save the value of an enum to preferences
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so getStatus sees the new value once this returns.
				// It runs on the worker thread.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is always the status set just before, since every caller calls setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Extras are optional
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	// Provides access to the one global copy of the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	// Check whether the PlaylistManager is expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	// Find out if loading or expanding is in progress
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	// Check whether the PlaylistManager is busy saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	// Public constructor
	public Radio166068_PlaylistManager() {
		super("Radio166068_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must exist before any intent is handled, since every result goes out through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	// Cancel unfinished work when stopping
	@Override
	public void onDestroy() {
		// Cancel a running loader unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Setting the state directly is how this class cancels a loader, as in onStartCommand.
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
				// The default applies only when the extra is absent: 1000*60*60*24 = 86,400,000
				// ms, one day. createLoadIntent always sends 0L.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// Load the playlist from a file and parse the contents
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancel and send an error if it was cancelled while loading or expanding
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A cancel gives CANCELLED_LOADING even if a playlist was parsed, and
						// currentPlaylist is not replaced.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Send broadcast not loaded with the current status
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// No filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send the broadcast with an error and status
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once so the whole expansion works on one playlist even if it
				// is replaced meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					// Only need the id to pass onto the listeners at the end
					final String playlistId = current.id;
					// Missing extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be sent.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					//
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Metadata is copied so the expanded playlist keeps the current
								// one's details.
								expander.description = current.description;
								expander.imageUri = current.imageUri;
								expander.author = current.author;
								expander.category = current.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building wins over a built playlist.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the player the playlist has been expanded
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							// Saving in the same intent moves the status from EXPANDED to SAVING,
							// then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id or filename to report.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when there is no
				// current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	// Cancel requests are handled right away instead of waiting in the queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a cancel reaches work already
		// running in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never cleared in this class, so later loads and expands in this service instance
				// report as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued. CANCEL does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
