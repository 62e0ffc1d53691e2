/*
 * Runs playlist loading, expanding and saving one queued intent at a time on a worker thread, and
 * reports each outcome through local broadcasts. LOAD reads a playlist file through PlaylistLoader
 * and keeps it only if its timestamp is within the allowed age. EXPAND adds tracks from four
 * string-array resources to the current playlist through PlaylistExpander and may save the result.
 * SAVE writes the current playlist to a file. The current playlist lives in a static field, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist, and every status change is
 * written to shared preferences so static helpers can read progress from any context.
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

public class Radio77445_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME_PREFIX = Radio77445_PlaylistManager.class.getPackage().getName() + ".";
    private static final String CLASS_NAME = "PlaylistManager";
	private static final String CLASS_NAME_PREFIX = CLASS_NAME + ".";
	/**
	 * For example, ACTION_LOAD becomes
	 * "com.zalrabex.music90s.radio.Radio77445.PlaylistManager.action.LOAD". The extras spell the
	 * package out literally, so they do not follow a package rename.
	 */
	private static final String ACTION_PACKAGE_PREFIX = PACKAGE_NAME_PREFIX + "Radio77445" + ".";
	private static final String ACTION_PACKAGE_SERVICE_PREFIX = ACTION_PACKAGE_PREFIX + CLASS_NAME_PREFIX;
	protected static final String ACTION_LOAD = ACTION_PACKAGE_SERVICE_PREFIX + "action.LOAD";
	protected static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.FILENAME";
	protected static final String EXTRA_MAX_AGE = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
	protected static final String ACTION_BROADCAST_PREFIX = PACKAGE_NAME_PREFIX + "Radio77445" + ".";
	protected static final String ACTION_BROADCAST_SERVICE_PREFIX = ACTION_BROADCAST_PREFIX + CLASS_NAME_PREFIX;
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_SERVICE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_SERVICE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_SERVICE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_SERVICE_PREFIX + "broadcast.PLAYLIST_SAVED";
  	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_SERVICE_PREFIX + "broadcast.ERROR";
  	private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.STATUS";
    private static final String ACTION_SAVE = ACTION_PACKAGE_SERVICE_PREFIX + "action.SAVE";
    protected static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.PLAYLIST_ID";
    private static final String ACTION_EXPAND = ACTION_PACKAGE_SERVICE_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL = ACTION_PACKAGE_SERVICE_PREFIX + "action.CANCEL";
	/**
	 * Mirrors the last value passed to setStatus and is read by broadcastError and onDestroy. It
	 * is volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so a LOAD or EXPAND handled later by the same instance
	 * reports cancellation; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors at the
	 * end of the class.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio77445_PlaylistManager() {
		super(Radio77445_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers need this manager, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file with any saved timestamp is
	 * accepted as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77445_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is the one writing the file (see savePlaylist), so it is not
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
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
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null or empty filename skips loading and ends as ERROR_LOADING with an ERROR
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns, so a load cancelled mid-way reports
					// CANCELLED_LOADING even when a playlist came back. The expander check also
					// catches an expander cancelled during an earlier EXPAND in this instance.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent bIntent = new Intent();
							bIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						// can't load playlist
						final Intent bIntent = new Intent();
						bIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, which lets receivers
						// tell these cases apart.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bIntent);			
						return;
					}
				} else {
					// filename not specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					// currentPlaylist not set
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra yields id 0, which names no resource, so the matching
				// getStringArray call would throw.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and the run ends
				// as ERROR_SAVING instead of EXPANDED.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The id and title go to the constructor, and the fields set below copy
						// the rest of the metadata, so the expanded playlist keeps the identity of
						// the one it replaces.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.language = playlist.language;
							expander.category = playlist.category;
							expander.country = playlist.country;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives while tracks are being added still wins over a built
				// playlist, so no EXPANDED broadcast is sent.
				if (expander != null && expander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// new playlist loaded/expanded
					AudioService.onPlaylistExpanded(newPlaylist);
					// broadcast expanded playlist
					if (newPlaylist != null) {
						final Intent bIntent = new Intent();
						bIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a later SAVE writes the expanded
						// version.
						currentPlaylist = newPlaylist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(bIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
						return;
					}
				} else {
					// can't expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current; if none has been loaded or set,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loaded and is fresh; a stale, missing, failed or cancelled
	 * load returns null with the status left for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			// Shadows the field and only carries the status chosen in a catch block, applied after
			// the try so both exceptions share one exit.
			PlaylistStatus status = null;
			try {
				// Taken before loading so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// Example: maxAge 86400000 with a timestamp two hours old gives age 7200000,
					// which is FRESH. A timestamp in the future gives a negative age, which counts
					// as STALE unless maxAge is 0 or less.
					final long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced by one wrapping this playlist, which is what onDestroy leaves
			// alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Status changes to SAVED and the broadcast is sent only if save throws no
					// IOException.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
	 * expander of the intent being handled. The CANCEL intent is still queued, but onHandleIntent
	 * has no branch for it, so it is ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Marking the loader and expander lets the worker see the cancel once their
				// current step returns, and the checks in onHandleIntent turn that into a
				// CANCELLED status.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the persisted status, so callers need no reference to a running service; with no
	 * stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = getSharedPreferences(context);
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both the in-memory and the persisted copy are updated, so broadcasts and the static
		// helpers agree.
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences();
		if (sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously, so a status read right after setStatus returns
				// already sees the new value.
				spe.commit();
			}
		}
	}
	
	private static SharedPreferences getSharedPreferences(ContextWrapper context) {
		SharedPreferences ret = null;
		// File name is "com.zalrabex.music90s.radio.Radio77445.PlaylistManager". The service and
		// the static helpers must use the same file.
		ret = context.getSharedPreferences(ACTION_PACKAGE_PREFIX + CLASS_NAME, ContextWrapper.MODE_PRIVATE);
		return ret;
	}
	
	private SharedPreferences getSharedPreferences() {
		SharedPreferences ret = null;
		ret = getSharedPreferences(this);
		return ret;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, such as CANCELLED_LOADING or ERROR_EXPANDING, so
		// receivers of the single ERROR action can tell the causes apart.
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bIntent);
	}
	
	/**
	 * Exposes the prefix shared by the LOAD, SAVE, EXPAND and CANCEL actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PACKAGE_SERVICE_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE operate on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio77445_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		return	status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only while an EXPAND is running, per the persisted status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return	status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
}
