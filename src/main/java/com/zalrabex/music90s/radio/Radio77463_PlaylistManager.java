/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the IntentService worker thread,
 * and reports each result through local broadcasts and a status saved in private
 * SharedPreferences. Load reads a named file through PlaylistLoader, can reject it as stale, and
 * stores the result in the static currentPlaylist. Expand rebuilds currentPlaylist from four
 * resource string arrays and can save the result. Save writes currentPlaylist. Cancel is handled
 * in onStartCommand on the main thread, so loader, expander and the cancel flag are shared between
 * threads, and the static helpers let other components read the saved status.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio77463_PlaylistManager extends IntentService {

	/**
	 * Extra keys use the separate EXTRA_PREFIX, so senders must build them from the EXTRA_
	 * constants and not from this prefix.
	 */
	public static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77463.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * In loadPlaylist a value of zero or less turns the age check off. If the extra is absent,
	 * onHandleIntent uses one day (24*60*60*1000 = 86,400,000 ms).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell
	 * which kind of failure happened.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Name of the preferences file. getStatus and putStatus must both use this name with the
	 * STATE_STATUS key.
	 */
	static final String STATE_STATUS_PREFIX = "com.zalrabex.music90s.radio.Radio77463.PlaylistManager";
	static final String STATE_STATUS = "STATUS";

	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Sent when a load ends with no playlist and no cancel, with EXTRA_STATUS set to STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Default used when the intent lacks the resource-id extra. Android never assigns 0 as a
	 * resource id, so getStringArray in the expand branch would throw for it.
	 */
	static final int EXTRA_FILES_RES_ID_UNKNOWN = 0;
	static final int EXTRA_TITLES_RES_ID_UNKNOWN = 0;
	/**
	 * Created in onCreate. Every broadcast goes through it, so only receivers registered in this
	 * process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance. Load, expand and setCurrentPlaylist write it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in step with SharedPreferences by setStatus. It is volatile because onDestroy reads it
	 * on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader or expander
	 * the worker has just created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by ACTION_CANCEL, and nothing here resets it. Every later load or expand
	 * handled by this instance therefore reports cancelled.
	 */
	private volatile boolean cancelled;

	public Radio77463_PlaylistManager() {
		super("Radio77463_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77463_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only on a fresh, uncancelled load, and sets FRESH. Otherwise it returns
	 * null with the status at STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if cancelled.
	 * Example: with a max age of 86,400,000 and a file stamped two days earlier, age is
	 * 172,800,000, which exceeds the max, so the result is STALE and null. A timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxage_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, this returns null and the status stays LOADING; a
				// failure without an exception sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxage_millisecs > 0 && (age < 0 || age > maxage_millisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService is told here, before onHandleIntent broadcasts PLAYLIST_LOADED.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					//noinspection ConstantConditions
					AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Reads the saved status instead of the instance field, so any component can call it. A
	 * missing key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared_pref = context.getSharedPreferences(STATE_STATUS_PREFIX, Context.MODE_PRIVATE);
		if (shared_pref != null) {
			if (shared_pref.contains(STATE_STATUS)) {
				String status_name = shared_pref.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(status_name);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a new PlaylistLoader, which replaces the loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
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
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new status
	 * at once.
	 */
	private void setStatus(PlaylistStatus newstatus) {
		status = newstatus;
		putStatus(STATE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences shared_pref = getSharedPreferences(STATE_STATUS_PREFIX, Context.MODE_PRIVATE);
		if (shared_pref != null) {
			SharedPreferences.Editor editor = shared_pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was set just before the call, so every caller sets the failure status
	 * first.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the saved status, not the live field, so they reflect the last value
	 * written by setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call sends a broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running so the file write can finish. The
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			// stop loader unless saving
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so observers see it even when the
				// request fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sends 0.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, max_age);
					// Cancellation wins. If any of the three flags is set, the result is
					// CANCELLED_LOADING even when a playlist came back, and currentPlaylist is not
					// changed.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, and before the
							// broadcast, so receivers calling getCurrentPlaylist see the new
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// currentPlaylist is read once into a local because the static can be replaced
				// while this runs.
				final Playlist compact_playlist = currentPlaylist;
				if (compact_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String compact_playlist_id = compact_playlist.id;
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, EXTRA_FILES_RES_ID_UNKNOWN);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trtypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, EXTRA_TITLES_RES_ID_UNKNOWN);
					final String alt_filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(alt_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded_playlist = null;
					// A cancel that arrived earlier stops the work before any expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compact_playlist.id);
						return;
					} else if (compact_playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(compact_playlist.id, compact_playlist.name);
							if (expander != null) {
								// The four arrays come from the resource ids in the intent. The
								// expander copies the compact playlist's base URL and default
								// settings before addTracks combines the arrays.
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descrs = resources.getStringArray(descrs_res_id);
								final String[] track_types = resources.getStringArray(trtypes_res_id);
								expander.baseUrl = compact_playlist.baseUrl;
								expander.defaultTrackDuration = compact_playlist.defaultTrackDuration;
								expander.defaultTrackTitle = compact_playlist.defaultTrackTitle;
								expander.audioFileSuffix = compact_playlist.audioFileSuffix;
								expanded_playlist = expander.addTracks(files, titles, descrs, track_types).build();
							}
						}
					}
					// A cancel that lands while the playlist is being built discards the result,
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compact_playlist_id);
					} else if (expanded_playlist != null) {
						// AudioService is told before the broadcast and before any save.
						setStatus(PlaylistStatus.EXPANDED);
						//noinspection ConstantConditions
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded_playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs within this same intent, so the status goes from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (save_after_expanding)
							savePlaylist(expanded_playlist, alt_filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, compact_playlist_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or changes the status to
				// ERROR_SAVING on invalid input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
				// cancelling is handled in onStartCommand
				ACTION_CANCEL.equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind queued jobs. stopSelf then leads to onDestroy, and super still
		// queues the cancel intent, which onHandleIntent ignores.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop loader
				if (expander != null)
					expander.cancel(); // stop expander
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		return super.onStartCommand(intent, flags, startId);
	}
}
