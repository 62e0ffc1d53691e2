/*
 * Runs playlist work as an IntentService whose worker thread handles one intent at a time. LOAD
 * reads a saved file and checks its age, EXPAND builds a new playlist from the current one and
 * four string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, then reports through a
 * LocalBroadcastManager broadcast carrying a filename, playlist ID or status. The static
 * currentPlaylist links the actions, so EXPAND and SAVE need an earlier successful LOAD, EXPAND or
 * setCurrentPlaylist. A CANCEL start is caught on the main thread in onStartCommand.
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

/** Service for loading, saving and expanding playlists
 */
public class Radio165832_PlaylistManager extends IntentService {

	// Current status of the service, also stored under the STATUS SharedPreferences key
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// LocalBroadcastManager for sending the result broadcasts
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives each service instance; a later EXPAND or SAVE start reads
	 * what an earlier LOAD stored.
	 */
	private static Playlist currentPlaylist; // Most recently loaded or expanded playlist

	// Playlist loader, also used for saving
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Volatile for the same reason as playlistLoader: onStartCommand and onDestroy read it on the
	 * main thread while onHandleIntent replaces it on the worker thread, with a fresh expander for
	 * each EXPAND.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander; // Playlist expander
	
	/**
	 * Set on the main thread in onStartCommand while onHandleIntent runs on the worker thread,
	 * hence volatile. It is never cleared, so once set every later intent in this instance ends
	 * cancelled.
	 */
	private volatile boolean cancelled; // True once a cancel action has been received
	
	// Status sent with the error and "not loaded" broadcasts
	public static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	
	// Supported actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Public so other components can start the service with it; it is acted on only in
	 * onStartCommand.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Result broadcast when a playlist is loaded
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Result broadcast when a playlist is saved
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	// Result broadcast when an action fails or is cancelled
	public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	// Result broadcast when the playlist is not loaded
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Result broadcast when the playlist is expanded (and before it is saved)
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// Extra parameters
	public static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"; // Name of the playlist file
	/**
	 * Read with a 24 h default when absent. Zero or a negative value switches off the age check in
	 * loadPlaylist, because only a positive maximum is tested.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Maximum age in milliseconds of a playlist to load
	/**
	 * These four resource IDs are passed unchanged to Resources.getStringArray during EXPAND, and
	 * the arrays go to addTracks in the order files, titles, descriptions, track types.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID"; // R.array ID of files[] array
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID"; // R.array ID of titles[] array
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // R.array ID of descriptions[] array
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // R.array ID of trackTypes[] array
	/**
	 * Defaults to false, and even when it is true an empty-string filename turns the save off.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Whether to save the playlist after expansion
	/**
	 * Sent with the loaded and expanded broadcasts, and with error broadcasts that concern a known
	 * playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID"; // ID of the playlist
	
	// Name of the SharedPreferences file that holds the status
	public static final String PreferenceKey = "com.zalrabex.music90s.radio.Radio165832.PlaylistManager";

	// Creates an intent that loads the playlist from the given file, whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, and the data URI is null because everything
		// travels in extras.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio165832_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist; only a missing extra gets the 24 h default
		// in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // No maximum age
		return intent;
	} 
	
	// Load the playlist. Returns null if the playlist cannot be loaded
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// A fresh loader per call replaces the field, so a cancel from onStartCommand or onDestroy
		// reaches the load now in progress.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader!= null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				long currentUTC = System.currentTimeMillis();
				// Missing or unreadable files surface as the exceptions caught below; otherwise
				// the outcome is read from isCancelled, hasFailed and timestamp.
				playlistLoader.load(this, filename);
				// A cancelled load matches neither branch: the status stays LOADING and null is
				// returned, and onHandleIntent then reports CANCELLED_LOADING through isCancelled.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // Playlist was neither cancelled nor failed
					// Example: saved at T, now T + 25 h, maximum 24 h gives an age of 90000000 ms,
					// which is above 86400000, so the playlist is STALE. A negative age means the
					// saved time lies in the future.
					long ageMilliseconds = currentUTC - playlistLoader.timestamp;
					// A stale playlist is never built, so null is returned and the caller
					// broadcasts "not loaded" with the STALE status.
					if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) // Playlist too old (or invalid)
						setStatus(PlaylistStatus.STALE);
					else { // Playlist not too old
						// Only this path builds a Playlist, so every other outcome returns null.
						playlist = playlistLoader.getPlaylist(this);
						// FRESH is stored, and AudioService is given the playlist, before
						// onHandleIntent checks for cancellation or replaces currentPlaylist.
						setStatus(PlaylistStatus.FRESH);
						
						// Notify that a new playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) { // Loading failed
					// Reached when hasFailed is true without an exception; a load that is neither
					// cancelled nor failed never gets to this test.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) { // Could not find the file
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { // Other I/O error
				e.printStackTrace();
				// The trace is printed and ERROR_LOADING stored, but the method still returns null
				// normally, so the caller sends the not-loaded broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Renaming a PlaylistStatus constant makes a
	 * previously stored name throw IllegalArgumentException in valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { 
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Opens the same private preferences file that writeStatus commits to, so a status written
		// on the worker thread is visible here from any component.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PreferenceKey, MODE_PRIVATE);			
		if ((preferences != null) && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
		return status;
	}
	
	/**
	 * The action constants call this during static initialisation. Changing the prefix changes
	 * every action string, so senders and receivers must change together.
	 */
	public static String getActionPrefix() {
		return "com.zalrabex.music90s.radio.Radio165832.PlaylistManager.";
	}

	// Sets the current playlist
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		// Lets a caller supply the playlist that the next EXPAND or SAVE intent works on,
		// overwriting whatever a LOAD stored.
		currentPlaylist = newCurrentPlaylist;
	}

	// Saves a playlist to the file with the specified name
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, writes nothing and reports ERROR_SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// The filename, which may be null, goes into the error broadcast, and no playlist ID
			// is attached on this path.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, so onStartCommand can mark this saving loader cancelled;
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist); // Loader that writes the given playlist
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is stored only when save returns without an IOException, and the saved
					// broadcast follows it.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) { // I/O error while writing the file
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}			
		}
	}

	// Update STATUS and write it to the SharedPreferences
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy. The stored copy lets the static is* checks
		// work without a service instance. Always set the status before calling broadcastError.
		this.status = status;
		writeStatus("STATUS", status);
	}

	// Broadcast messages

	// Broadcast message to indicate that the playlist has been saved
	private void broadcastPlaylistSaved(String filename) {
		// Carries only the filename, not the playlist ID.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio165832_PlaylistManager.EXTRA_FILENAME, filename);	
		
		broadcastManager.sendBroadcast(intent);
	}
	
	// Writes a status to the given SharedPreferences key
	private void writeStatus(String key, PlaylistStatus value) {
		// MODE_PRIVATE keeps the file to this app, and getStatus opens the same name with the same
		// mode.
		SharedPreferences preferences = getSharedPreferences(PreferenceKey, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null) {									
				// Stored as the constant's name, which getStatus turns back into a constant with
				// valueOf.
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the next step
				// runs.
				editor.commit();
			}
		}
	}

	// Broadcasts the current (error) status
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist ID are optional and a null one is simply left out, so receivers
		// must handle either extra being absent.
		if (filename != null)
			intent.putExtra(Radio165832_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(Radio165832_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}

	// Returns the most recently loaded or expanded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

		
	// Returns true if there is currently an expansion on progress
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so it can be called from any component with a context.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true if there is currently a load or expansion on progress
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Each call reads SharedPreferences afresh, so the answer reflects the last status any
		// service instance committed, even after that instance has stopped.
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Returns true if there is currently a save or expansion on progress
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	// Life cycle: creation of service
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, which the broadcast helpers rely on, since they
		// use it without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// Stops any in-progress loading or expanding
	@Override
	public void onDestroy() {
		// Stop loading, if in progress but not when saving
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// Stop expanding, if in progress
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			// The expander is cancelled whether or not a save is under way, unlike the loader.
			playlistExpander.cancel();
		}
		
		// IntentService's onDestroy stops the worker thread's looper, so the cancel flags are set
		// before it runs.
		super.onDestroy(); 
	}

	// IntentService

	public Radio165832_PlaylistManager() { // Must be public or the service won't run
		// IntentService uses this name for its worker thread.
		super("Radio165832_PlaylistManager");
	}
	
	// Handles the LOAD, EXPAND and SAVE actions
	@Override
	protected void onHandleIntent(Intent mainIntent) {
		if (mainIntent != null) { // Should always be the case
			// IntentService calls this once per queued intent, in order, on one worker thread, so
			// LOAD, EXPAND and SAVE never overlap within an instance.
			String action = mainIntent.getAction();
			
			if (ACTION_LOAD.equals(action)) { // Load the playlist from a file
			
				// Set before the filename is checked, so isLoadingOrExpanding reports true from
				// here on.
				setStatus(PlaylistStatus.LOADING);
				
				// Extract playlist parameters
				final String filename = mainIntent.getStringExtra(EXTRA_FILENAME); // The playlist file name being loaded
				// 86400000 ms is 24 × 60 × 60 × 1000; createLoadIntent always sends 0, so this
				// default applies only to intents without the extra.
				long maxAgeMilliseconds = mainIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Maximum allowed age for a saved playlist (millisecs). Default is 24h
				
				// Load only if the filename has been specified
				if ((filename == null) || ("".equals(filename))) { 
					// For example, a missing filename stores ERROR_LOADING and broadcasts an error
					// with no filename extra, since broadcastError leaves nulls out.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Returns null for STALE, NOT_FOUND, ERROR_LOADING or a cancelled load, and the
				// status field records which of these occurred.
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds); // Load the basic playlist
				
				// Cancellation is checked before the result, so a playlist that finished loading
				// just before a cancel is discarded.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || // Cancelled while loading
						((playlistExpander != null) && playlistExpander.isCancelled())) { // Or while expanding
					// The status goes straight from LOADING to CANCELLED_LOADING, and
					// currentPlaylist keeps its old value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null) { // Let's notify the activity (if any).
					Intent intentLoaded = new Intent();
					intentLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced only on success; a stale, missing or failed file leaves the
					// previous playlist in place.
					currentPlaylist = newPlaylist; // Saves the loaded playlist
					intentLoaded.putExtra(EXTRA_FILENAME, filename);
					// Receivers get the playlist object itself through getCurrentPlaylist, which
					// was updated just above.
					intentLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

					broadcastManager.sendBroadcast(intentLoaded);
				}
				else { // Notify caller that no playlist has been loaded
					final String UNLOADED_PLAYLIST_ACTION = ACTION_BROADCAST_PLAYLIST_NOT_LOADED; // The playlist was not loaded
					
					Intent intentUnloaded = new Intent();
					intentUnloaded.setAction(UNLOADED_PLAYLIST_ACTION);
					intentUnloaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The reason for the failure is STALE, NOT_FOUND or ERROR_LOADING.
					intentUnloaded.putExtra(EXTRA_STATUS, status.name());
					intentUnloaded.putExtra(EXTRA_FILENAME, filename); 
					
					broadcastManager.sendBroadcast(intentUnloaded);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) { // Expand the current playlist
				// Set first, so isExpanding is already true while the checks below run.
				setStatus(PlaylistStatus.EXPANDING); // We start expanding
				// Local snapshot, because the static field can be replaced through
				// setCurrentPlaylist while the expansion runs.
				final Playlist playlistToExpand = currentPlaylist;
				// An EXPAND with no current playlist stores ERROR_EXPANDING and sends an error
				// with neither a filename nor an ID.
				if (playlistToExpand == null) { // Nothing has been loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured now, so the error broadcasts after expansion name the source playlist.
				String playlistID = playlistToExpand.id;
				
				// Extract expansion parameters
				final int filesResID = mainIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = mainIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = mainIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = mainIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = mainIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && mainIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				// The cancelled flag is checked only here, before any resources are read; a cancel
				// arriving later reaches the expander through cancel() instead.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); // We terminate the expansion			
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// Only id and name go to the constructor. The four header fields below are
						// copied by hand, and every other header field keeps the expander's own
						// value.
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
					        String[] files = resources.getStringArray(filesResID); 
					        String[] titles = resources.getStringArray(titlesResID);
					        String[] descriptions = resources.getStringArray(descriptionsResID);
					        String[] trackTypes = resources.getStringArray(trackTypesResID);
					        // Copy default playlist values
					        playlistExpander.title = playlistToExpand.title;
					        playlistExpander.description = playlistToExpand.description;
					        playlistExpander.imageUrl = playlistToExpand.imageUrl;
					        playlistExpander.broadcaster = playlistToExpand.broadcaster;
					        
							// addTracks takes the four arrays and returns an object whose build
							// produces the expanded Playlist; newPlaylist stays null when
							// resources is null.
							newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build(); // Expand the playlist from the resource arrays
						}
					}
				}
				// Checked before success, so a cancelled expansion is reported as cancelled even
				// if build returned a playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) { // A cancellation occurred during expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (newPlaylist != null) { // The currently-loaded playlist was successfully expanded
					// EXPANDED is broadcast first; a following save then moves the status on to
					// SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before currentPlaylist is replaced and before the
					// EXPANDED broadcast is sent.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						final String NEW_PLAYLIST_ID = newPlaylist.id;
						Intent intentSucceeded = new Intent();
						intentSucceeded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						intentSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the expanded playlist.
						currentPlaylist = newPlaylist; // Saves the expanded playlist
						intentSucceeded.putExtra(EXTRA_PLAYLIST_ID, NEW_PLAYLIST_ID);
						broadcastManager.sendBroadcast(intentSucceeded);
					}
					
					// Should the expanded playlist be saved?
						
					if (saveAfterExpanding) // OK, let's save it
						savePlaylist(newPlaylist, filename);
				}
				else { // Playlist could not be expanded
					// Reached when resources is null, or when build returns null without a
					// cancellation.
					setStatus(PlaylistStatus.ERROR_EXPANDING); // We terminate the expansion			
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) { // Save the current playlist
				// savePlaylist sets SAVING again. A null current playlist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = mainIntent.getStringExtra(EXTRA_FILENAME);
				// Uses whatever currentPlaylist holds at this moment, from an earlier LOAD, EXPAND
				// or setCurrentPlaylist; an empty filename also ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename); 							
			}
		}
	}
	
	// Used to obtain a cancellation signal
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while onHandleIntent is still busy.
			if (ACTION_CANCEL.equals(action)) {// User has cancelled a loading or expansion. Shut down the service immediately
				// Setting the flag first means an EXPAND not yet past its check stops there, and a
				// running LOAD ends as CANCELLED_LOADING.
				cancelled = true;
				// Marks whichever loader the worker created last, a saving loader included.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancels the loading
				if (playlistExpander != null)
					playlistExpander.cancel(); // Cancels the expansion
				
				// Stopping triggers onDestroy, which also cancels any loader or expander still
				// running.
				stopSelf();
			}
		}	

		// The CANCEL intent is still queued; onHandleIntent matches none of its actions, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId); 
	}
	
}
