/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * routing each by the intent action built from getActionPrefix. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so the static getStatus helpers can report
 * progress to other components without a service instance. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE read, so those need a prior LOAD or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand and reach the worker through
 * volatile fields.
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

/*
 * Loads, expands and saves playlists on the IntentService worker thread.
 * Results and errors are reported through local broadcasts, the last status is kept in SharedPreferences.
 */
public class Radio81518_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every result and error intent goes through it, so delivery stays inside the
	 * app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the persisted STATUS value; broadcastError and the PLAYLIST_NOT_LOADED intent read
	 * it, so status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written from onStartCommand on the main thread and read on the worker; volatile makes the
	 * write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader of the current load or save, kept so onStartCommand and onDestroy can mark it
	 * CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander of the current EXPAND request, cancelled from onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Shared by all instances; LOAD and EXPAND replace it on success, while EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	public Radio81518_PlaylistManager() {
		super("Radio81518_PlaylistManager");
	}

	/**
	 * The prefix plus action.LOAD, action.EXPAND, action.SAVE or action.CANCEL gives the actions
	 * onHandleIntent compares; prefix plus action.LOAD equals the action set in createLoadIntent.
	 */
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio81518.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted value, so callers see the last state written by setStatus even with no
	 * running service; returns UNKNOWN when no STATUS key exists, and a stored string must be an
	 * exact PlaylistStatus name for valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio81518.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio81518_PlaylistManager.currentPlaylist = playlist;
	}
		
	/**
	 * Like the other status helpers, this reads SharedPreferences on each call rather than the
	 * service field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	/*
	 * Intents for service
	 */		
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// The action equals getActionPrefix plus action.LOAD, so onHandleIntent routes it to the
		// load branch.
		Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.action.LOAD", null, context, Radio81518_PlaylistManager.class);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFilename);
		
		// A max age of 0 turns the staleness check in loadPlaylist off, because that check only
		// applies to values above zero; the 24-hour default in onHandleIntent is used only when
		// this extra is absent.
		long maxAgeMillisecs = 0;
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		return intent;
	}
	
	/**
	 * The field is updated before it is persisted, so broadcasts sent right after see the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.zalrabex.music90s.radio.Radio81518.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor speed = sp.edit();
			if (null != speed) {
				speed.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				speed.commit(); 
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// without creating a loader.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// The playlist is wrapped in a loader stored in the loader field, which onDestroy leaves
		// alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) return;
	
		try {
			// Success sets SAVED before PLAYLIST_SAVED is sent; an IOException instead gives
			// ERROR_SAVING and an error broadcast carrying the filename.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist, or null on cancel, failure, staleness or a missing file, setting
	 * status to FRESH, ERROR_LOADING, STALE or NOT_FOUND; a cancel leaves status for
	 * onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {	
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null == loader) return playlist;
				
		try {
			// Taken before load so the age is measured against the start of loading.
			long loadTimestamp = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			
			// Nothing to return if loading was cancelled or did not succeed; a failure sets
			// ERROR_LOADING
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// Example: a start of 1,000,000 ms and a stored timestamp of 900,000 give age 100,000,
			// below an 86,400,000 limit, so the playlist is FRESH; a stored timestamp after the
			// start gives a negative age and counts as STALE.
			long ageMillis = loadTimestamp - loader.timestamp;
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist; 
			}
						
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores currentPlaylist and broadcasts the
			// result.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {		
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel is seen here while the worker is
		// still busy with an earlier intent; if it were only queued, it would run after that work
		// ended.
		if (null != intent && (Radio81518_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != expander) expander.cancel();
			
			stopSelf();
		}
		// The cancel intent is still queued, and the CANCEL branch of onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not marked cancelled, since the loader field then belongs to
		// savePlaylist; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader && ( loader.isRunning() || loader.isPending() ) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		final String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// Status becomes LOADING before the filename is checked, so getStatus reports it for
			// the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
			
			final long defaultMaxAgeMillisecs = 86400000; // 24 hours in milliseconds
			// Intents from createLoadIntent carry 0 here, which disables the age check; senders
			// without the extra get 24 hours.
			final long maxAgeMillisecs = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAgeMillisecs);
			
			if (null == playlistFilename || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
				
			final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				
			// Cancellation wins over the result: even a non-null playlist is dropped if the flag,
			// loader or expander was cancelled meanwhile.
			if(cancelled || (null != loader && loader.isCancelled()) || (null != this.expander && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			} else if (null == playlist) {
				// The status carried here tells receivers why nothing was loaded, such as STALE,
				// NOT_FOUND or ERROR_LOADING from loadPlaylist.
				Intent finishedIntent = new Intent();
				finishedIntent.setAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				finishedIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
				finishedIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFilename);
								
				broadcastManager.sendBroadcast(finishedIntent);
			} else if (null != playlist) {
				Radio81518_PlaylistManager.currentPlaylist = playlist;
				
				Intent finishedIntent = new Intent();
				finishedIntent.setAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_LOADED");
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				finishedIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFilename);
				finishedIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				
				broadcastManager.sendBroadcast(finishedIntent);
			}
						
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) { // Expand the playlist
			setStatus(PlaylistStatus.EXPANDING);
			
			// The local copy keeps the id and metadata stable while the static field is replaced
			// further down.
			final Playlist currentPlaylist = Radio81518_PlaylistManager.currentPlaylist;
			if (null == currentPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = currentPlaylist.id;
			// Each id names a string array resource; the four arrays are passed together to
			// addTracks.
			final int filesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descrsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
						
			// An empty filename turns the save off; otherwise the extra decides, and a null
			// filename reaching savePlaylist ends in ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist = null;
			
			// A cancel that arrived before expansion started ends the request here.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (null != resources) {
					// The expander is seeded with the current playlist's id, name, description,
					// author, category and genre.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (null != expander) {
						expander.description = currentPlaylist.description;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						expander.genre = currentPlaylist.genre;
						
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descrsResId);
						String[] trackTypes = resources.getStringArray(typesResId);
						
						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after build so a cancel during addTracks or build reports
			// CANCELLED_EXPANDING instead of a result.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				if (null != playlist) {
					Radio81518_PlaylistManager.currentPlaylist = playlist;
					
					Intent finishedIntent = new Intent();
					finishedIntent.setAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					finishedIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(finishedIntent);
				}
				// When saving follows, PLAYLIST_EXPANDED has already been sent and status moves
				// from EXPANDED to SAVING.
				if (saveAfterExpanding) {
					// savePlaylist sets status and broadcasts
					savePlaylist(playlist, filename);
					return;
				}
			}
				
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) { // Saves the current playlist
			// savePlaylist reads the static currentPlaylist, so a save needs a prior successful
			// LOAD, EXPAND or setCurrentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
			savePlaylist(Radio81518_PlaylistManager.currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) { // Loading or expanding a playlist has been cancelled
			// Cancellation is handled in onStartCommand
		}

	}

	/**
	 * Carries the current status name; filename and playlist id are added only when non-null, so
	 * receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) errorIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId) errorIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		savedIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(savedIntent);
	}
}
