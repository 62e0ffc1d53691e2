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
 * Runs load, expand and save one intent at a time on the IntentService worker thread. Cancel is
 * acted on in onStartCommand on the main thread. Each status change is also written to
 * SharedPreferences so other components can read it.
 */
public class Radio207702_PlaylistManager extends IntentService {
	
	/** Name of the SharedPreferences file, also the prefix of the action names. */
	private static final String FILENAME = "com.zalrabex.music90s.radio.Radio207702.PlaylistManager";

	/** Intent action to load a playlist from its file. */
	public static final String ACTION_LOAD = Radio207702_PlaylistManager.getActionPrefix() + "action.LOAD";

	/** Intent action to expand a playlist. */
	public static final String ACTION_EXPAND = Radio207702_PlaylistManager.getActionPrefix() + "action.EXPAND";

	/** Intent action to save the current playlist to its file. */
	public static final String ACTION_SAVE = Radio207702_PlaylistManager.getActionPrefix() + "action.SAVE";

	/** Intent action to cancel the current playlist operation. */
	public static final String ACTION_CANCEL = Radio207702_PlaylistManager.getActionPrefix() + "action.CANCEL";

	/** Broadcast action sent when the current playlist has been loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
			Radio207702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast action sent when the current playlist has been expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			Radio207702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action sent when the current playlist has been saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
			Radio207702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Broadcast action sent when an error occurs while loading, expanding or saving the current playlist. */
	public static final String BROADCAST_ERROR =
			Radio207702_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

	/** Broadcast action sent when a current playlist could not be loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			Radio207702_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Key to identify the maximum age of the playlist file, extra for intent action ACTION_LOAD. */
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Key to identify the filename to load, extra for intent action ACTION_LOAD. */
	public static final String EXTRA_FILENAME =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";

	/** Key to identify the id of the current playlist. */
	public static final String EXTRA_PLAYLIST_ID =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

	/** Key to identify the id of the resource containing AudioItem URLs, extra for ACTION_EXPAND intent action. */
	static final String EXTRA_FILES_RES_ID =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";

	/** Key to identify the id of the resource containing AudioItem titles, extra for ACTION_EXPAND intent action. */
	static final String EXTRA_TITLES_RES_ID =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";

	/** Key to identify the id of the resource containing AudioItem descriptions, extra for ACTION_EXPAND intent action. */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Key to identify the id of the resource containing AudioItem track types, extra for ACTION_EXPAND intent action. */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Constant for the intent extra specifying whether the playlist is to be automatically saved to file after expansion. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Constant for the intent extra specifying the status of the playlist at the time of an error. */
	public static final String EXTRA_STATUS =
			"com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio207702_PlaylistManager.ACTION_LOAD, null, context, Radio207702_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Force a reload.
		return intent;
	}

	public static String getActionPrefix() {
		return Radio207702_PlaylistManager.FILENAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return Radio207702_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored text goes through valueOf, so
	 * renaming a PlaylistStatus constant makes older stored values throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Radio207702_PlaylistManager.FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist current) {
		Radio207702_PlaylistManager.currentPlaylist = current;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced only after a successful load or expand, just before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist; // Note singleton pattern!
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio207702_PlaylistManager() {
		super("Radio207702_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver during a save, so the SAVING check keeps a write
		// from being cut off.
		if ((this.status != PlaylistStatus.SAVING) && // Let a save in progress finish.
				(this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading.
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel(); // Cancel expanding.
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio207702_PlaylistManager.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio207702_PlaylistManager.EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 is computed as an int; it fits below 2^31 and
				// is then widened to long.
				final long maxAgeMillisecs = intent.getLongExtra(Radio207702_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000); // Maximum age defaults to 24 hours if not otherwise specified.
				// A null or empty filename fails at once with ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded during a
					// cancel is dropped.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
							((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (loaded != null) {
						this.broadcastLoaded(loaded, filename);
					} else {
						// EXTRA_STATUS says why: STALE, NOT_FOUND or ERROR_LOADING.
						this.broadcastNotLoaded(filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (Radio207702_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist original = Radio207702_PlaylistManager.currentPlaylist;
				if (original != null) {
					// Kept so the error broadcasts below still carry the id of the playlist being
					// expanded.
					String originalId = original.id;
					Playlist expanded = null;
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, so getStringArray would throw.
					int filesResId = intent.getIntExtra(Radio207702_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Radio207702_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Radio207702_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Radio207702_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio207702_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Radio207702_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, original.id);
						return;
					} else if (original != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before the work starts so that a cancel or
							// onDestroy can reach it.
							this.expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the metadata of the current Playlist.
								this.expander.description = original.description;
								// The references are shared with the original playlist, not
								// copied.
								this.expander.tags = original.tags;
								this.expander.genre = original.genre;
								this.expander.extras = original.extras;
								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over any expanded result.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalId);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist here; currentPlaylist is swapped
						// to the expanded one inside broadcastExpanded.
						AudioService.onPlaylistExpanded(expanded);
						this.broadcastExpanded(expanded);
						// The save runs after the expanded broadcast, and its status replaces
						// EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (Radio207702_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist ends in ERROR_SAVING.
				Playlist playlist = Radio207702_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Radio207702_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (Radio207702_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The cancel intent still arrives here after any work queued before it, and by
				// then it has already taken effect.
				; // Handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Radio207702_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading.
				}
				if (this.expander != null) {
					this.expander.cancel(); // Cancel expanding.
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always carries the status name. The filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(Radio207702_PlaylistManager.BROADCAST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(returnIntent);
	}

	private void broadcastExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent returnIntent = new Intent();
			returnIntent.setAction(Radio207702_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			Radio207702_PlaylistManager.currentPlaylist = expanded;
			returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
			this.broadcastManager.sendBroadcast(returnIntent);
		}
	}

	private void broadcastLoaded(Playlist loaded, String filename) {
		if (loaded != null) {
			Intent returnIntent = new Intent();
			returnIntent.setAction(Radio207702_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so that receivers calling getCurrentPlaylist see the new
			// playlist.
			Radio207702_PlaylistManager.currentPlaylist = loaded;
			returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_FILENAME, filename);
			returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_PLAYLIST_ID, loaded.id);
			this.broadcastManager.sendBroadcast(returnIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(Radio207702_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_STATUS, this.status.name());
		returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(returnIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(Radio207702_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(Radio207702_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(returnIntent);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. The
	 * status field records which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if ((this.loader == null)) {
			return playlist;
		}
		try {
			// Taken before the load, so age is measured from the time of the request.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) { // Use the file only if loading was neither cancelled nor failed.
				long age = (now - this.loader.timestamp);
				// A max age of 0 or less accepts any age. A future timestamp gives a negative age
				// and counts as stale. Example: max 86,400,000 and a file saved 90,000,000 ms ago
				// gives STALE.
				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist); // Pass the fresh playlist to the AudioService.
				} else {
					this.setStatus(PlaylistStatus.STALE);
				}
			} else if (this.loader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(Radio207702_PlaylistManager.FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key,  value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Marks SAVING before replacing the loader, which stops onDestroy from cancelling it. A null
	 * playlist, or a null or empty filename, broadcasts ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field copy is what the broadcasts put into EXTRA_STATUS.
		this.putStatus("STATUS", status); // So that external users can read the current status of the playlist.
	}
}
