/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each result as a local broadcast and recording progress as a PlaylistStatus. Each
 * status change goes both to a volatile field and to a private SharedPreferences entry, so static
 * helpers such as getStatus and isLoadingOrExpanding can read it from other components without the
 * service instance. A loaded or expanded playlist is stored in a static field before its broadcast
 * is sent, so receivers can fetch it with getCurrentPlaylist. Cancellation arrives through
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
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

public class Radio81529_PlaylistManager extends IntentService {
	
	/**
	 * Each action and broadcast name is getActionPrefix() plus a suffix, e.g.
	 * "com.zalrabex.music90s.radio.Radio81529.PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String MAX_AGE_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILENAME_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

	static final String STATUS_PREF = "STATUS";
	
	/**
	 * getActionPrefix() without its trailing dot, i.e.
	 * "com.zalrabex.music90s.radio.Radio81529.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	
	/**
	 * Static, so it outlives each service instance; the EXPAND and SAVE actions work on whatever
	 * the last load or expand stored here.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Hold the most recent loader and expander so a cancel request or onDestroy can stop work the
	 * worker thread is doing.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Radio81529_PlaylistManager() {
		super("Radio81529_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops pending or running work when the service goes away; an active expander is always
	 * cancelled, but the loader is left alone during SAVING so a save in progress can finish
	 * writing.
	 */
	@Override
	public void onDestroy() {
		/* the loader is not cancelled while the playlist is being saved */
		if (status != PlaylistStatus.SAVING) { 
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
			
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent takes queued intents one
	 * at a time and would only see it after the current job. The intent is still passed to super
	 * and queued, but onHandleIntent has no branch for it, so it does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch sets its starting status first so isLoadingOrExpanding and similar queries
	 * report the job while it runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
				// An empty or missing filename skips loading and ends in ERROR_LOADING with an
				// ERROR broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// The cancel checks come before the null check because a cancelled load also
					// returns null; without them a cancel would be reported as
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return ;
					}
					// A null result means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING,
					// which broadcastPlaylistNotLoaded forwards.
					if (pl != null)
						broadcastPlaylistLoaded(filename, pl);
					else
						broadcastPlaylistNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist stored by an earlier load or expand; with none, the
				// branch ends in ERROR_EXPANDING with no filename or id in the broadcast.
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String playlistId = pl.id;
					// These extras are resource ids of four string arrays handed to the expander
					// side by side.
					final int filesId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Only an empty filename turns saving off; a missing filename with the flag
					// set still reaches savePlaylist, which reports ERROR_SAVING for it.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && 
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist playlist = null;
					// A cancel that arrived before this point ends the job before any expander is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(pl.id, pl.name);
								if (expander != null) {
									String[] playlistUrls = res.getStringArray(filesId);
									String[] playlistNames = res.getStringArray(titlesId);
									String[] playlistDescriptions = res.getStringArray(descriptionsId);
									String[] playlistTypes = res.getStringArray(trackTypesId);
									expander.title = pl.title;
									expander.icon = pl.icon;
									expander.description = pl.description;
									expander.category = pl.category;
									playlist = expander.addTracks(playlistUrls, playlistNames, playlistDescriptions,
											playlistTypes).build();
								}
							}
						}
					}
					
					// Cancellation during the build wins over any result, so a built playlist is
					// then neither stored nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then broadcastPlaylistExpanded stores
							// the playlist as current; the save, if asked for, runs last, so its
							// SAVING, SAVED or ERROR_SAVING status replaces EXPANDED.
							AudioService.onPlaylistExpanded(playlist);
							
							broadcastPlaylistExpanded(playlist);

							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(getCurrentPlaylist(), filename);
			}
		}
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and reports SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING with an ERROR broadcast when the playlist or filename is missing
	 * or the write throws. The loader goes into the shared field, where onDestroy sees SAVING and
	 * leaves it running.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename))
			setError(null, PlaylistStatus.ERROR_SAVING, filename);
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					setError(e, PlaylistStatus.ERROR_SAVING, filename);
				}
			}
		}
	}

	/**
	 * Field and preference are both updated so in-process reads and getStatus calls agree;
	 * broadcastError and broadcastPlaylistNotLoaded read the field, so setStatus must run before
	 * them.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREF, status);
	}

	private void setError(Throwable e, PlaylistStatus status, String filename) {
		if (e != null)
			e.printStackTrace();
		setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * commit is synchronous, so the stored status is written before the worker goes on to send the
	 * next broadcast.
	 */
	private void putStatus(String preference, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(preference, status.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough, setting FRESH; otherwise
	 * returns null with the status telling why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long loadTimeStamp = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled or failed loads return null. A cancelled one leaves the status at
				// LOADING; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Age runs from the loader's timestamp to the moment loading began. With the
				// one-day default, a timestamp two days old gives 172800000 > 86400000 and STALE;
				// a timestamp later than the start gives a negative age, also STALE. A
				// maxAgeMillis of 0, as createLoadIntent sends, skips the check.
				final long playlistAge = loadTimeStamp - loader.timestamp;
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * setCurrentPlaylist runs before sendBroadcast so a receiver calling getCurrentPlaylist gets
	 * this playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(FILENAME_EXTRA, filename);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		i.putExtra(STATUS_EXTRA, status.name());
		i.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must expect either to be
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			i.putExtra(FILENAME_EXTRA, filename);
		if (playlistId != null)
			i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Prefix for every action and broadcast name and, without its final dot, for the preferences
	 * file name.
	 */
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio81529.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any playlist that loads is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio81529_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until putStatus has stored something; the stored text is an enum name, so
	 * valueOf turns it back into the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the stored status, so they reflect the last job's state from any component
	 * holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
