/*
 * Loads, expands and saves the process-wide current playlist on an IntentService worker thread,
 * recording each step as a status in private shared preferences and reporting outcomes through
 * local broadcasts. onHandleIntent dispatches on the action: a load reads a file through
 * Playlist.PlaylistLoader and checks its age, an expand builds a new playlist from the current one
 * plus string-array resources and may save it, and a save writes the current playlist. Cancel
 * intents are acted on in onStartCommand on the main thread. It sets a flag and cancels the loader
 * or expander held in volatile fields, which the worker checks afterwards. Loaded and expanded
 * playlists are passed to AudioService and become the current playlist, and static helpers let
 * other code read that playlist and the stored status.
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

public class Radio77446_PlaylistManager extends IntentService {
	public Radio77446_PlaylistManager() {
		super("Radio77446_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit, so a load started this way
	 * accepts the saved file however old it is; DEFAULT_MAX_AGE_MILLISECS applies only to load
	 * intents that omit the extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77446_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. A cancelled load
	 * sets no status here, so the status stays LOADING; a failed load sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status = null;

		// Kept in the volatile field rather than a local so onStartCommand and onDestroy, on the
		// main thread, can mark this loader cancelled while load runs here.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Load the playlist
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The playlist was loaded. Check whether it's older than the maximum acceptable age 
					long ageMillis = now - playlistLoader.timestamp;
					// Example: with the one-day default of 86,400,000 ms, a file stamped one hour
					// ago (age 3,600,000) is used, while one stamped two days ago, or stamped in
					// the future (negative age), becomes STALE; a max age of zero or less skips
					// the check.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						
						// AudioService gets the playlist here, before onHandleIntent broadcasts it
						// and makes it the current playlist.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {						
						// Too old, don't use it
						status = PlaylistStatus.STALE;
					}
				} else if (!playlistLoader.isCancelled()) {
					status = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			
			if (status != null) {
				setStatus(status);
			}
		}
		
		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; when either is missing, or the write
	 * throws, control falls through to ERROR_SAVING and an error broadcast, while success returns
	 * early after SAVED and a saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	
			// Stored in the shared field as well; onDestroy leaves the loader alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
	
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Static, so the playlist is shared by every caller in the process; it changes only through
	 * setCurrentPlaylist, which the loaded and expanded broadcasts call.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These status checks read the value stored in shared preferences, not the field, so any
	 * component with a context can query them whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper sends through this manager, so it must be set before
		// onHandleIntent runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread; the loader is marked cancelled only when no save is in
		// progress, while the expander is cancelled whatever the status.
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
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, where intents are handled one after another rather than
		// concurrently.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so status readers see the load
				// as started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A load counts as cancelled if the flag from onStartCommand is set, the loader
				// was marked cancelled, or the last expander was cancelled; only otherwise is the
				// result broadcast, with a null playlist reported as not loaded.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					// Send a broadcast indicating whether the playlist was loaded
					if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Expansion starts from the static current playlist; without one, control skips to
				// the ERROR_EXPANDING broadcast at the end, with neither filename nor id.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded here; savePlaylist itself rejects a null
					// filename with ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that arrived earlier
					// stops the expansion without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Published to the field before the arrays are read, so a cancel from
							// onStartCommand can reach it during addTracks and build.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The built playlist keeps the current playlist's id, name, title,
								// URLs and sort; only its tracks come from the four resource
								// arrays.
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.url = currentPlaylist.url;
								playlistExpander.baseUrl = currentPlaylist.baseUrl;
								playlistExpander.sort = currentPlaylist.sort;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Once the expander is cancelled, the result is neither announced nor saved,
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Order on success: store EXPANDED, hand the playlist to AudioService,
					// broadcast it (which also makes it current), then save it if asked.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING again only when its inputs pass, and otherwise
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Carries the current status name so receivers can tell CANCELLED_LOADING, ERROR_SAVING and
	 * the other failures apart; filename and playlist id are added only when non-null.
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

	/**
	 * The playlist becomes current before the broadcast goes out, so a receiver calling
	 * getCurrentPlaylist sees it.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private LocalBroadcastManager localBroadcastManager;
	
	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet; valueOf expects the stored string
	 * to be an enum name, as putStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio77446.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the new status is visible to getStatus as soon as this
	 * returns.
	 */
	private void putStatus(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio77446.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio77446_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Keeps the field, used for broadcast extras and onDestroy, in step with the stored copy read
	 * by the static checks.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, status);
	}

	private final static String PREFIX = "com.zalrabex.music90s.radio.Radio77446.PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private final static String PREF_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the product fits in an int before widening to
	 * long.
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read on the worker; nothing in this class resets it, so once set
	 * it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each load or save; volatile so the main thread cancels the latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
}
