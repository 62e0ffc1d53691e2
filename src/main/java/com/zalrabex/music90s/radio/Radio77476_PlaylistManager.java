/*
 * Runs playlist work off the main thread as an IntentService: each LOAD, EXPAND or SAVE intent is
 * handled in turn on the worker thread, and results go out as local broadcasts carrying the
 * filename, playlist id or status name. Loading reads a file through a Playlist.PlaylistLoader and
 * keeps the result only if it is fresh enough. Expanding builds a new playlist from the shared
 * static current playlist plus four resource string arrays, and may save it afterwards. The latest
 * status is kept both in a field and in shared preferences, so static helpers can query it from
 * other components through any ContextWrapper. A CANCEL intent is acted on in onStartCommand,
 * before queuing, so it can stop the loader or expander already running.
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

public class Radio77476_PlaylistManager extends IntentService {
	private final static String PREFS_NAME											 		= "com.zalrabex.music90s.radio.Radio77476.PlaylistManager";
	private final static String PREF_KEY_STATUS												= "STATUS";

	private final static String PACKAGE 														= "com.zalrabex.music90s.radio.Radio77476.PlaylistManager";
	public final static String ACTION_LOAD_PLAYLIST										= PACKAGE+".action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST									= PACKAGE+".action.EXPAND";
	public final static String ACTION_SAVE_PLAYLIST										= PACKAGE+".action.SAVE";
	public final static String ACTION_CANCEL_LOAD_OR_EXPAND					= PACKAGE+".action.CANCEL";

	public final static String BC_PLAYLIST_LOADED											= PACKAGE+".broadcast.PLAYLIST_LOADED";
	public final static String BC_PLAYLIST_EXPANDED										= PACKAGE+".broadcast.PLAYLIST_EXPANDED";
	public final static String BC_PLAYLIST_SAVED											= PACKAGE+".broadcast.PLAYLIST_SAVED";
	public final static String BC_PLAYLIST_NOT_LOADED									= PACKAGE+".broadcast.PLAYLIST_NOT_LOADED";
	public final static String BC_ERROR																= PACKAGE+".broadcast.ERROR";

	// extras use a prefix without the activity name
	private final static String EXTRA_PREFIX													= "com.zalrabex.music90s.radio.PlaylistManager";
	public final static String EXTRA_PLAYLIST_ID											= EXTRA_PREFIX+".extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME													= EXTRA_PREFIX+".extra.FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING							= EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS																= EXTRA_PREFIX+".extra.STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS						= EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID											= EXTRA_PREFIX+".extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID										= EXTRA_PREFIX+".extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID							= EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID								= EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";

	/**
	 * Process-wide playlist shared by all instances. It is set just before the loaded or expanded
	 * broadcast goes out, so receivers calling getCurrentPlaylist see the new one, and EXPAND and
	 * SAVE read it as their source.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last status set by setStatus, volatile because the worker thread writes it and onDestroy
	 * reads it on the main thread; the static queries read the copy in preferences instead.
	 */
	private volatile PlaylistStatus status															= PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander in use, volatile so onStartCommand and onDestroy on the main thread can
	 * reach the ones the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared here; LOAD checks it after its work and EXPAND
	 * before it.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the age check and
	 * accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent																												= null;
		intent																														= new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio77476_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	public Radio77476_PlaylistManager() {
		super(Radio77476_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast helper uses it without a
		// null check.
		broadcastManager																										= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action																											= null;

		if (intent != null) {
			action																													= intent.getAction();

			if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				cancelled																											= true;

				if (loader != null) {
					loader.state																									= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader writing the file, so it is left alone to
		// let the save finish; otherwise a load is cancelled only if still running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state 																								= Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Sets the status before each step so getStatus reflects work in progress, then reports the
	 * outcome by broadcast; an expand followed by a save can send a second broadcast from
	 * savePlaylist, and an unknown action sends none.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action																											= null,
						filename																			= null;
		Resources res																											= null;
		Playlist playlist																									= null;
		Playlist sourcePlaylist																						= null;
		int filesResId																										= 0,
				titlesResId																										= 0,
				descriptionsResId																							= 0,
				trackTypesResId																								= 0;
		// Used when the intent has no max age extra: 1000*60*60*24 = 86,400,000 ms.
		long maxAgeMillis																								= 1000*60*60*24; // 1 day
		boolean saveAfterExpanding																									= false;

		if (intent != null) {
			action																													= intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				/****************************** LOAD *****************************/
				setStatus(PlaylistStatus.LOADING);

				filename																											= intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis																								= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

				if (filename != null && !"".equals(filename)) {
					// Returns null for stale, missing, failed or cancelled files and records which
					// in status, so the not-loaded broadcast can tell receivers why.
					playlist																											= loadPlaylist(filename, maxAgeMillis);

					// Cancellation wins over a result: even a loaded playlist is dropped and an
					// error with status CANCELLED_LOADING is broadcast instead.
					if (cancelled
						||
						((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// playlist has been loaded
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// no playlist loaded
						broadcastPlaylistNotLoaded(filename);
					}


				} else {
					// A null or empty filename never reaches the loader; the filename extra is
					// omitted from the error only when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				/****************************** EXPAND *****************************/
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a prior load or setCurrentPlaylist; with no current playlist,
				// ERROR_EXPANDING is broadcast with neither filename nor id.
				sourcePlaylist																								= Radio77476_PlaylistManager.currentPlaylist;
				if (sourcePlaylist != null) {
					filesResId 																									= intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
					titlesResId 																									= intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
					descriptionsResId 														= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
					trackTypesResId 															= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
					filename 															= intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only with the extra set and a filename other than empty;
					// savePlaylist still rejects a null filename with ERROR_SAVING.
					saveAfterExpanding																												= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {

						res																												= getResources();
						if (res != null) {
							// The new playlist keeps the source's id, title, description, author,
							// category and artwork; only its tracks come from the four string
							// arrays, each named by a resource id from the intent.
							expander																										= new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								expander.description																					= sourcePlaylist.description;
								expander.author																								= sourcePlaylist.author;
								expander.category																							= sourcePlaylist.category;
								expander.artwork																							= sourcePlaylist.artwork;
								playlist																									= expander.addTracks(
									res.getStringArray(filesResId),
									res.getStringArray(titlesResId),
									res.getStringArray(descriptionsResId),
									res.getStringArray(trackTypesResId)
								).build();
							}
						}
					}

					// The expander may be cancelled from onStartCommand while addTracks runs; its
					// result is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, and the broadcast then replaces
						// currentPlaylist, so a later SAVE writes the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);	
						}

						if (saveAfterExpanding) {
							// save the expanded playlist
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
							/****************************** SAVE *****************************/
						setStatus(PlaylistStatus.SAVING);
				filename																											= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio77476_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				/****************************** CANCEL *****************************/
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh, otherwise null with the reason
	 * left in status: STALE, NOT_FOUND for FileNotFoundException, ERROR_LOADING for another
	 * IOException or a failed loader, and LOADING unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist																										= null;
		long timestamp, now																								= 0l;
		long diff																												= 0l;
		
		loader																														= new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before the load, so time spent loading does not add to the file's age.
				now 																														= System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// this loader was cancelled or failed
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					timestamp																										= loader.timestamp;
					diff																												= (now - timestamp);
					// Example with the default 86,400,000 ms: a file stamped two days ago gives
					// diff 172,800,000, which is larger, so STALE; a timestamp in the future gives
					// diff below 0 and is stale too. A max age of 0 or less skips this check.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						// the playlist in file is stale due to the age of the file
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist																												= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);																			
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
	 * Writes the playlist through a new loader wrapping it and broadcasts SAVED or an error with
	 * ERROR_SAVING; a null playlist or a null or empty filename fails without touching any file.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saving loader and, while status is
			// SAVING, does not cancel it.
			loader																														= new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}			
		}
	}

	/**
	 * Stores the playlist as current before sending, since the broadcast carries only the filename
	 * and id and receivers fetch the playlist through getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent																											= null;
		intent																														= new Intent();
		intent.setAction(BC_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio77476_PlaylistManager.currentPlaylist																			= playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent																											= null;
		intent																														= new Intent();
		intent.setAction(BC_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name, such as STALE or NOT_FOUND from loadPlaylist, tells receivers why
		// nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent																											= null;
		intent																														= new Intent();
		intent.setAction(BC_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Radio77476_PlaylistManager.currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent																											= null;
		intent																														= new Intent();
		intent.setAction(BC_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when given,
	 * so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent																											= null;

		intent																														= new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);						
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * These static queries read the persisted status rather than the field, so they work from any
	 * component without a service instance and still report the last step recorded after the
	 * service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status																								= getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status																								= getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return Radio77476_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio77476_PlaylistManager.currentPlaylist																			= playlist;
	}

	/**
	 * Each change is also written to preferences under STATUS, synchronously through commit, so
	 * getStatus in another component sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status																														= newStatus;
		putStatus(PREF_KEY_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored, otherwise parses the stored enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status																								= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs																						= null;
		
		prefs																														= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status																														= PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs																						= null;
		SharedPreferences.Editor editor																		= null;
		
		prefs																														= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor																													= prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}			
		}
	}

	/**
	 * Common prefix of the action and broadcast names built from PACKAGE; extras use EXTRA_PREFIX
	 * and do not share it.
	 */
	public static String getPrefix() {
		return PACKAGE+".";
	}
}
