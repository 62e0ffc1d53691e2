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
 * Uses a Playlist.PlaylistLoader and/or Playlist.PlaylistExpander to load and
 * expand playlists in the background.
 */
public class Radio81522_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.zalrabex.music90s.radio.Radio81522";
	private static final String PM_PACKAGE = PACKAGE + ".PlaylistManager";

	/** Prefix of the intent extra keys (without the Radio81522 part). */
	private static final String EXTRA_PACKAGE = "com.zalrabex.music90s.radio.PlaylistManager";

	private static final String LOAD_FILENAME = EXTRA_PACKAGE
			+ ".extra.FILENAME";

	private static final String ACTION_CANCEL = PM_PACKAGE + ".action.CANCEL";
	private static final String ACTION_LOAD = PM_PACKAGE + ".action.LOAD";
	private static final String MAX_PLAYLIST_AGE = EXTRA_PACKAGE
			+ ".extra.MAX_AGE_MILLISECS";

	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent carries no MAX_PLAYLIST_AGE
	 * extra.
	 */
	private static final long MAX_PLAYLIST_AGE_DEFAULT = 86400000L;

	private static final String PM_BROADCAST_PREFIX = PM_PACKAGE
			+ ".broadcast.";

	private static final String ACTION_EXPAND = PM_PACKAGE + ".action.EXPAND";

	private static final String FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";

	private static final String TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";

	private static final String SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = PM_PACKAGE + ".action.SAVE";

	private static final String STATUS = "STATUS";

	private static final String STATUS_EXTRA = EXTRA_PACKAGE + ".extra.STATUS";

	private static final String PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";

	/** Broadcast when a playlist is loaded */
	private static final String PLAYLIST_LOADED = PM_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	/** Broadcast when a playlist is not loaded */
	private static final String PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	/** Broadcast when a playlist is expanded */
	private static final String PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";

	private static final String SERVICE_NAME = "Radio81522_PlaylistManager";

	/**
	 * This is static so the playlist outlives each service instance, which ends once its queue is
	 * empty. Load, expand and setCurrentPlaylist all replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * This flag is never reset. Once a cancel arrives, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a PlaylistManager instance that can load a playlist in the
	 * background.
	 */
	public Radio81522_PlaylistManager() {
		super(SERVICE_NAME);
	}

	/**
	 * Creates an order to load a given playlist.
	 *
	 * @param context  an entity with which the new intent should be associated
	 * @param filename a filename which contains the playlist info
	 * @return an intent that can be used to directly invoke this command
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context,
				Radio81522_PlaylistManager.class);
		result.putExtra(LOAD_FILENAME, filename);
		// Zero means no age limit, so a load started through this intent is never rejected as
		// STALE.
		result.putExtra(MAX_PLAYLIST_AGE, 0L);
		return result;
	}

	/**
	 * Simply loads the given playlist (synchronously).
	 *
	 * @param filename a filename which contains the playlist info
	 * @param maxAge   the maximum age in milliseconds; zero or less means no
	 *                 limit
	 * @return the loaded Playlist, or null if there were errors
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;

		if (loader != null) {
			PlaylistStatus resultStatus;
			try {
				// The time is taken before reading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Fast way to cancel requests
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A negative age means the saved timestamp is in the future, and this counts
					// as stale too. With maxAge 86400000 and a timestamp 25 h old, age 90000000
					// exceeds it, so the status becomes STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before currentPlaylist is replaced in
					// onHandleIntent.
					AudioService.onPlaylistLoaded(result);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			} catch (final FileNotFoundException e) {
				resultStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				resultStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(resultStatus);
		}
		return result;
	}

	/**
	 * Gets the status most recently saved by this service.
	 *
	 * @return a PlaylistStatus value
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PM_PACKAGE,
				Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not an enum constant
			// name.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio81522_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Simply saves the current playlist (synchronously).
	 *
	 * @param playlist the playlist to save to the file system
	 * @param filename a filename that should be used to save the playlist info
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean problems = false;
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
		// broadcast; nothing is written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			problems = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy checks for SAVING so it leaves a save
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					problems = true;
					e.printStackTrace();
				}
			}
		}
		if (problems) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the cached status to the given value and saves it to the
	 * preferences.
	 *
	 * @param status the new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first, so broadcastError, which reads status.name(), reports the new
		// value.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Sends an intent telling receivers the playlist was saved.
	 *
	 * @param filename a filename that was used to save the playlist info
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(LOAD_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the given status to the preferences.
	 *
	 * @param key    the preference key
	 * @param status a PlaylistStatus value
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PM_PACKAGE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so getStatus on another thread sees the value
				// once setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends an intent reporting the given playlist error.
	 *
	 * @param filename       the file that caused the problems, if any.
	 * @param playlistId the unique id of the playlist that caused problems, if
	 *                   any.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(LOAD_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/*
	* (non-Javadoc)
	*
	* @see android.app.Service#onCreate()
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	* (non-Javadoc)
	*
	* @see android.app.Service#onDestroy()
	*/
	@Override
	public void onDestroy() {
		// Only loads are cancelled here; a loader used for a save keeps running while the status
		// is SAVING.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isRunning() || loader.isPending())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	* (non-Javadoc)
	*
	* @see android.app.IntentService#onHandleIntent(android.content.Intent)
	*/
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// briefly true even for an invalid request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(LOAD_FILENAME);
				final long maxAge = intent.getLongExtra(MAX_PLAYLIST_AGE, MAX_PLAYLIST_AGE_DEFAULT);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Quick way to cancel requests
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_EXTRA, status.name());
						broadcast.putExtra(LOAD_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the intent reaches
							// broadcastManager, so receivers reading getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(LOAD_FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken because setCurrentPlaylist may replace the static field
				// from another thread.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// All four resource ids are needed; a missing extra yields 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileTitle = intent.getStringExtra(LOAD_FILENAME);
					// Saving needs both SAVE_AFTER_EXPANDING and a non-empty filename. A null
					// filename passes this check, but savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(fileTitle) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The field is set so onStartCommand and onDestroy can cancel this
							// expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.title = playlist.title;
								currentExpander.genre = playlist.genre;
								currentExpander.description = playlist.description;
								currentExpander.language = playlist.language;
								newPlaylist = currentExpander.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Cancellation wins even if expand() returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(PLAYLIST_ID, newPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(newPlaylist, fileTitle);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(LOAD_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	* (non-Javadoc)
	*
	* @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must act here on the main thread; onHandleIntent would only see it after the
		// current intent finishes. The CANCEL intent is still queued below and does nothing there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service, so onDestroy runs and cancels any
			// loader or expander still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
