/*
 * Turns load, expand and save requests into PlaylistStatus changes and local broadcasts that
 * report each outcome. onHandleIntent dispatches on the action to loadPlaylist, the inline
 * expansion or savePlaylist, and updates the status before broadcasting so that broadcasts
 * carrying EXTRA_STATUS report the step just finished. Loaded and expanded playlists are kept in
 * the static currentPlaylist, which later expand and save intents read. Cancel intents are caught
 * in onStartCommand on the main thread, which raises the cancel flag and cancels the active loader
 * or expander; the worker thread checks those flags once the current step returns.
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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each step's status is persisted in SharedPreferences so other components can query it through
 * getStatus without binding.
 */
public class Radio77471_PlaylistManager extends IntentService {
	/**
	 * Returned by getActionPrefix; the action and broadcast names below are built from their own
	 * prefixes.
	 */
	private static final String NAME_PREFIX = "com.zalrabex.music90s.radio.Radio77471.PlaylistManager.";
	/**
	 * storeStatus and getStatus must use this same preferences name, or getStatus would always
	 * fall back to UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77471.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PLAYLIST_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77471.PlaylistManager.action.";
	private static final String ACTION_BROADCAST_PREFIX = "com.zalrabex.music90s.radio.Radio77471.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	/**
	 * onHandleIntent handles LOAD, EXPAND and SAVE, while CANCEL is acted on in onStartCommand
	 * before it is queued.
	 */
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PLAYLIST_ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PLAYLIST_ACTION_PREFIX + "CANCEL";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * The expand step reads these four ids with a default of 0, which is not a valid resource id,
	 * so all four must be supplied for getStringArray to succeed.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A value of 0 or less turns the age check in loadPlaylist off; a load intent without this
	 * extra uses MAX_PLAYLIST_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private volatile PlaylistStatus status; // current status, also sent with error broadcasts
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; setCurrentPlaylist
	 * and getCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The expander, loader and cancel fields are volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile boolean cancel;
	public static final long MAX_PLAYLIST_AGE_MILLISECS = 24l * 60l * 60l * 1000l; // 1 day

	public Radio77471_PlaylistManager() {
		super("Radio77471_PlaylistManager");
		// Only the field is set here; the stored copy keeps whatever value the last instance
		// wrote.
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	/**
	 * The intent names this class explicitly, and the max age of 0 skips the stale check.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(Radio77471_PlaylistManager.ACTION_LOAD_PLAYLIST, null, ctx, Radio77471_PlaylistManager.class);
		loadIntent.putExtra(Radio77471_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Radio77471_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // always load and don't worry about age
		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored string always comes from
	 * PlaylistStatus.name() in storeStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void storeStatus(String k, PlaylistStatus v) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(k, v.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field is what broadcasts send; the stored copy is what getStatus sees.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the LocalBroadcastManager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver created in savePlaylist, so it is left alone while
		// the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			// only cancel if we're not saving
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			// cancel
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For example, with no extra this is 86400000 ms, so a file saved 25 hours ago
				// comes back STALE.
				long maxAge = intent.getLongExtra(Radio77471_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				// This fails before any loader is created; broadcastError leaves out the filename
				// extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and the
				// not-loaded broadcast below passes that status on.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation wins over any result, so a playlist that loaded just before a
				// cancel is still reported as CANCELLED_LOADING.
				if (cancel || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else {
					// Let's tell our peeps that the loading has failed!
					Intent intentToBroadcast = new Intent();
					intentToBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
					// Broadcasts the Intent to notify peeps it wasn't loaded
					broadcastManager.sendBroadcast(intentToBroadcast);
				}
				return;
			}
			if (ACTION_CANCEL.equals(action)) // cancelling is handled in onStartCommand
				return;
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a successful load or a setCurrentPlaylist
				// call must come first.
				Playlist sourcePlaylist = Radio77471_PlaylistManager.currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. If the flag is set, savePlaylist then rejects
				// the null name with ERROR_SAVING and sends an error broadcast instead of SAVED.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// The cancel flag is checked before any resources are read, so a cancel that
				// arrived while an earlier intent was running stops the expansion early.
				if (cancel) {
					// cancelled before expanding started
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is kept in a field so that onStartCommand or onDestroy can
						// cancel it while addTracks runs.
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// These fields are copied from the source so the built playlist keeps
							// its description, creation time, version and update time.
							expander.description = sourcePlaylist.description;
							expander.created = sourcePlaylist.created;
							expander.version = sourcePlaylist.version;
							expander.updated = sourcePlaylist.updated;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander is reported as cancelled even if build() returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist; currentPlaylist becomes the expanded
					// one in the broadcast below. The save that follows sends its own SAVED or
					// error broadcast.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
				// the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Both the save action and expand-with-save use this method. It replaces the loader field with
	 * a saver built from the playlist.
	 */
	private void savePlaylist(Playlist playlistToSave, final String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlistToSave);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					// Only IOException is caught. The status becomes ERROR_SAVING and the error
					// broadcast carries the filename.
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus first; each call in this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast we encountered an error
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ACTION_PLAYLIST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the Intent
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		// Let's tell our peeps that the expanding has finished!
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// Broadcasts the Intent to notify peeps it's expanded
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		// Let's tell our peeps that the saving has finished!
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ACTION_PLAYLIST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		// Broadcasts the Intent to notify peeps it's saved
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		// Let's tell our peeps that the loading has finished!
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(ACTION_PLAYLIST_LOADED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
		intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		// Broadcasts the Intent to notify peeps it's loaded
		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled, and the
	 * status tells these cases apart. AudioService is notified only on a fresh load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the timestamp lies in the future. That case is treated
					// as stale too, but only when a max age is set.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					{
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker thread is busy. The intent is still passed to super, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// After stopSelf, onDestroy also cancels any loader or expander that is still running
			// or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets a caller provide the playlist that later expand or save intents work on without loading
	 * a file first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
