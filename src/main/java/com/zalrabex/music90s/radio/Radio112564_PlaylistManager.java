/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from string-array resources around the
 * current one, and a save intent writes the current playlist to a file. Results go out as local
 * broadcasts. Each status change is also committed to shared preferences, so other components can
 * query progress through the static getStatus helpers without a bound service. The loaded or
 * expanded playlist lives in a static field that later expand and save intents read, so a load or
 * setCurrentPlaylist call must come first. Cancel intents are acted on in onStartCommand before
 * they are queued.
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

public class Radio112564_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set on this instance; it mirrors the STATUS preference and is the value that
	 * error and not-loaded broadcasts report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue drains.
	 */
	private static Playlist currentPlaylist;

	static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio112564.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 

	/**
	 * Reads the status that setStatus committed to the same preferences file, so it reflects the
	 * last run even when no service is alive; it returns UNKNOWN when nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio112564.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
	   		String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	   		status = PlaylistStatus.valueOf(statusValue);
		}
	
		return status;
	
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, which applies only to positive
	 * ages; the 24-hour default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio112564_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}

	public Radio112564_PlaylistManager() {
		super("Radio112564_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		// The loader is left alone while saving, because savePlaylist reuses the loader field and
		// marking it cancelled would affect the save; an expander is cancelled whenever it is
		// pending or running.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction(); 
			if (ACTION_LOAD.equals(action)) {
				
				// Stored before the filename check so isLoadingOrExpanding reports true as soon as
				// the work starts.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any cancellation flag outranks the result, so a playlist loaded in time is still
				// dropped with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					
				}
					
				if (playlist != null) {
					
					if (playlist != null) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist already see the new playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					
				} else {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
				}
				
			
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the whole expansion works on one playlist even if
				// setCurrentPlaylist replaces the static meanwhile.
				final Playlist currentPlaylist = Radio112564_PlaylistManager.currentPlaylist; 
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = currentPlaylist.id;
				
				Playlist expandedPlaylist = null;
				
				// Absent ids default to 0, and all four ids go straight to getStringArray, so the
				// caller must supply every one of them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off here; a null filename still passes, and
				// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander carries over the id, title, creator, image, info and
						// location of the current playlist and then appends the four resource
						// arrays as tracks.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.creator = currentPlaylist.creator;
							playlistExpander.image = currentPlaylist.image;
							playlistExpander.info = currentPlaylist.info;
							playlistExpander.location = currentPlaylist.location;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Catches a cancel that arrived while the tracks were being built, through the
				// expander's own flag set by onStartCommand or onDestroy.
				if ((expander != null) && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
					
				}
					
				if (expandedPlaylist != null) {
					
					// EXPANDED is set before any save; savePlaylist then moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded playlist. The static is
					// replaced with the expanded one just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						Radio112564_PlaylistManager.currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			
			} else if (ACTION_SAVE.equals(action)) {
				
				// Set here as well so the status reads SAVING even when savePlaylist rejects its
				// arguments and goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
				
			
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancelling is handled in onStartCommand.
				
			}
			
		}

	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy; the queued cancel intent itself does nothing
        // later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true; 
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	
        	// Asks the system to stop the service; onDestroy then repeats the cancellation of the
        	// loader and expander.
        	stopSelf();
        	
        }
                    		
        return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Updates the field and the committed preference together, so getStatus called elsewhere sees
	 * the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", this.status);
	}

	/**
	 * Leaves its outcome in status: FRESH with a playlist returned, otherwise STALE, NOT_FOUND or
	 * ERROR_LOADING with null; a loader cancelled without failing leaves LOADING and also returns
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long currentMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long ageMillis = currentMillis - loader.timestamp;
				// With a max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is stale; a
				// timestamp in the future gives a negative age and is stale too; a max age of 0
				// skips the check.
				if ((maxAgeMillisecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it and
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		
		// The status comes from the instance field, so callers set the error status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio112564.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is why getStatus reads the new value right
				// away.
				editor.commit();
			}
		}
	}
	
	/**
	 * The loader field is replaced by one wrapping the playlist, so onDestroy and cancel act on
	 * this save; only a successful save returns early, and every other path ends in ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio112564_PlaylistManager.currentPlaylist = playlist;
	}

}
