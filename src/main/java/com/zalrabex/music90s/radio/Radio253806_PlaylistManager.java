/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a playlist through
 * Playlist.PlaylistLoader and rejects it when it is older than the requested max age. Expand
 * builds a new playlist from the current one plus four string-array resources through
 * Playlist.PlaylistExpander, and can then save it. The static current playlist passes data between
 * requests, so expand and save act on whatever the last successful load or expand published. Every
 * status change is mirrored into shared preferences for polling, and a cancel intent is acted on
 * at once on the main thread by flagging the running loader or expander.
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

public class Radio253806_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance, which IntentService stops when its queue
	 * empties. It is written by successful load and expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	public Radio253806_PlaylistManager() {
		super("Radio253806_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {		
			if (Radio253806_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.fileStore != null) {
					this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call still queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled here, so a save in progress can finish
		// when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.fileStore != null) {
			if (this.fileStore.isRunning() || this.fileStore.isPending()) {
				this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (Radio253806_PlaylistManager.ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Radio253806_PlaylistManager.EXTRA_FILENAME);
			// Without the extra, the max age defaults to 86,400,000 ms (1000 * 60 * 60 * 24),
			// which is one day.
			long maxAgeMillisecs = intent.getLongExtra(Radio253806_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24));
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the load returns, because a cancel can arrive on the
			// main thread while loading. It takes precedence over the result, so even a loaded
			// playlist is not published.
			if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			if (playlist != null){
				Intent broadcast = new Intent();
				broadcast.setAction(Radio253806_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast goes out, so receivers that
				// call getCurrentPlaylist see the new one.
				Radio253806_PlaylistManager.setCurrentPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcaster.sendBroadcast(broadcast);
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(Radio253806_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);						
			}
			return;
		}
		if (Radio253806_PlaylistManager.ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = Radio253806_PlaylistManager.getCurrentPlaylist();
			Playlist newPlaylist = null;
			String playlistId = null;
			String saveFilename = null;
			boolean saveAfterExpanding = false;
			if (playlist != null) {
				// All four ids must name string-array resources. The default 0 names none, and
				// getStringArray would then throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Radio253806_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Radio253806_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Radio253806_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Radio253806_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(Radio253806_PlaylistManager.EXTRA_FILENAME);
				// A null filename also passes this check; savePlaylist then reports ERROR_SAVING
				// for it.
				if (!"".equals(saveFilename)) {
					saveAfterExpanding = intent.getBooleanExtra(Radio253806_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				playlistId = playlist.id;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.options = playlist.options;
							this.expander.extras = playlist.extras;
							this.expander.flags = playlist.flags;
							this.expander.settings = playlist.settings;
							newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand while addTracks runs, so a
				// built playlist is discarded in that case.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
			}
			if (newPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Radio253806_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// As with loading, the new playlist is published before the broadcast. The
					// optional save runs only after the expanded broadcast, and it sends its own
					// saved or error broadcast.
					Radio253806_PlaylistManager.setCurrentPlaylist(newPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcaster.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					this.savePlaylist(newPlaylist, saveFilename);
				}
				return;
			}
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, playlistId);
			return;
		}
		if (Radio253806_PlaylistManager.ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expand published. If there is none, the
			// result is ERROR_SAVING.
			this.savePlaylist(Radio253806_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Radio253806_PlaylistManager.EXTRA_FILENAME));
			return;			
		}
		// Cancel was already handled in onStartCommand; this queued copy only needs to be
		// consumed.
		if (Radio253806_PlaylistManager.ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// Status is set to SAVING again because the expand path arrives here with status EXPANDED.
		// This also lets onDestroy leave the loader alone while the save runs.
		this.setStatus(PlaylistStatus.SAVING);
		this.fileStore = new Playlist.PlaylistLoader(playlist);
		if (this.fileStore == null) {
			return;
		}
		try {
			this.fileStore.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
		return;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is stored in a field so onStartCommand and onDestroy can mark it cancelled
		// during load.
		this.fileStore = new Playlist.PlaylistLoader();
		if (this.fileStore == null) {
			return playlist;
		}
		
		try {
			// The current time is taken before loading, so the time spent reading the file does
			// not count toward the playlist's age.
			long timestamp = System.currentTimeMillis();
			this.fileStore.load(this, filename);
			// A cancelled load that did not fail returns null without setting a status.
			// onHandleIntent then sees the loader is cancelled and reports CANCELLED_LOADING.
			if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) {
				if (this.fileStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: now = 100,000 and file timestamp = 20,000 give an age of 80,000 ms, well
			// within the one-day default. A file timestamp later than now gives a negative age and
			// counts as stale.
			long ageMillisecs = timestamp - this.fileStore.timestamp;
			// A max age of zero or less accepts a playlist of any age
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = this.fileStore.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is told only about a playlist that passed the age check.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fileNotFound) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The status is kept in memory and also written to shared preferences, so getStatus works
	 * from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(Radio253806_PlaylistManager.KEY_STATUS, status);		
	}
		
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio253806_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);		
	}
	
	/**
	 * The status name is always included, so receivers can map it back with
	 * PlaylistStatus.valueOf. The filename and id extras are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio253806_PlaylistManager.ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously. The status is stored on disk before the worker goes on to
	 * broadcast, so getStatus read by a receiver returns the new value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(Radio253806_PlaylistManager.PLAYLIST_MANAGER_PREFERENCE_KEY, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		editor.commit();
	}
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while the
	 * main thread reads and writes them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	/**
	 * This names the preference file that both saveStatus and getStatus open.
	 */
	public static final String PLAYLIST_MANAGER_PREFERENCE_KEY = "com.zalrabex.music90s.radio.Radio253806.PlaylistManager";
	
	public static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio253806.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Radio253806_PlaylistManager.ACTION_LOAD, null, context, Radio253806_PlaylistManager.class);
		intent.putExtra(Radio253806_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check. Loads started through this helper therefore
		// accept a playlist of any age, while intents without the extra get the one-day default.
		intent.putExtra(Radio253806_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		Radio253806_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio253806_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. Stored values are written by saveStatus with
	 * name(), so valueOf maps them back to the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Radio253806_PlaylistManager.PLAYLIST_MANAGER_PREFERENCE_KEY, ContextWrapper.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(Radio253806_PlaylistManager.KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(Radio253806_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
