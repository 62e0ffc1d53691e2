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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand() on the main thread, so it can reach a job that is already running.
 */
public class Radio77474_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced only after a successful load or expand. It is set before the matching broadcast, so
	 * receivers calling getSharedPlaylist() see the new list.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * These three are volatile because the worker thread writes them while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// True once a CANCEL action has been received.
	private volatile boolean cancelled;
	
	/**
	 Public constructor Radio77474_PlaylistManager() initiates the superclass IntentService with the parameter which names the worker thread.
	*/
	public Radio77474_PlaylistManager() {
		super("Radio77474_PlaylistManager");
	}
	
	/**
	 Static method getActionPrefix() returns the action prefix used to identify PlaylistManager-related intents.
	*/
	public static String getActionPrefix() {
		// Both action and broadcast names use this prefix. Extra keys have their own fixed prefix,
		// so changing this string does not rename them.
		return "com.zalrabex.music90s.radio.Radio77474.PlaylistManager.";
	}
	
	/**
	 Static method getSharedPlaylist() returns the Playlist instance that is shared by the package, i.e., the
	 current track list. Since it's static and gets updated in the background, a new playlist may appear any time.
	 
	 @return Playlist the Playlist instance that the app uses.
	*/
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 Static method setSharedPlaylist() sets the Playlist instance that is shared by the package, i.e., the
	 current track list.
	*/
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 Static method createLoadIntent() creates a new intent to load the specified filename with no age check.
	 
	 @param Context context - the context for the intent.
	 
	 @param String filename - the file name.
	 
	 @return Intent - the new intent.
	*/
	static Intent createLoadIntent(Context context, String filename) {
		// The action name must match the checks in onHandleIntent() and onStartCommand().
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
			null, context, Radio77474_PlaylistManager.class);
		
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		// An explicit 0 turns off the age check; without this extra, onHandleIntent() would apply
		// its one-day default.
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 Method loadPlaylist() loads the specified file name into a new Playlist instance and hands it to the AudioService.
	 
	 @param String filename - name of the file to load
	 
	 @param long maxAgeMillisecs - files older than the specified age will not get loaded; 0 means any age of file is OK
	 
	 @return Playlist - a new Playlist instance loaded from the specified file; or null on error, or if the file isn't
	 found, or if the file is too old and the maximum age parameter is not zero.
	*/
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted as file age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms before
					// now, age 90000000 exceeds the limit and the file is STALE. A future
					// timestamp gives a negative age.
					long age = now - loader.timestamp;
					
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {	// A negative age counts as too old as well.
						setStatus(PlaylistStatus.STALE);
						
						return null;	// File is too old => fail.
					}
					
					// A cancelled load skips this block and leaves the status at LOADING; a failed
					// one sets ERROR_LOADING below. AudioService is told here, before
					// onHandleIntent() stores the playlist and broadcasts.
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException f) {
				// This catch must come before IOException; FileNotFoundException is a subclass and
				// would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 Method onCreate() initializes the local broadcast manager.
	*/
	@Override public void onCreate() {
		super.onCreate();	// Call the superclass.
		
		broadcastManager = LocalBroadcastManager.getInstance(this);	// Get the local broadcast manager instance.
	}
	
	/**
	 Overrides the method onDestroy() from android.app.Service to cancel the running work before exit.
	*/
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {	// Never abort while saving!
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// The cancel flags are set before super.onDestroy() stops the worker looper.
		super.onDestroy();
	}
	
	// @see: android.app.IntentService for details how the system queues the intents to the worker thread.
	/**
	 Overrides the onHandleIntent() method expected by the IntentService superclass to handle the incoming intents.
	*/
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Load the file specified by the intent's filename extra set by the caller.
				String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
				// Missing extra defaults to one day: 24 * 60 * 60 * 1000 = 86400000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				
				// broadcastError() leaves out the FILENAME extra when the name is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after loading, so a CANCEL that arrives mid-load wins over a loaded
				// playlist. The playlist is then neither stored nor announced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				// If playlist loaded OK, store it in the sharedPlaylist
				// static variable and broadcast a PLAYLIST_LOADED
				// message with the file name and the playlist id.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						sharedPlaylist = playlist;
						
						broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {	// Playlist failed to load: broadcast a PLAYLIST_NOT_LOADED message.
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Verify that there is an original sparse playlist to expand.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read the static once so the id and fields used below come from the same
				// playlist, even if another job replaces it.
				Playlist outlinePlaylist = sharedPlaylist;
				String outlinePlaylistId = outlinePlaylist != null ? outlinePlaylist.id : null;
				
				if (outlinePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
					return;
				}
				
				// All four resource ids are expected in the intent; a missing one reads as 0.
				int filesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
				// An empty name turns saving off. A null name keeps the flag, and savePlaylist()
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename)
					? false
					: intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, outlinePlaylist != null ? outlinePlaylist.id : null);
					
					return;
				}
				else if (outlinePlaylist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(outlinePlaylist.id, outlinePlaylist.name);
						
						if (expander != null) {
							// Read the track arrays from the resource ids given in the intent.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copy the outline's metadata so the expanded playlist keeps it.
							expander.description = outlinePlaylist.description;
							expander.category = outlinePlaylist.category;
							expander.author = outlinePlaylist.author;
							expander.version = outlinePlaylist.version;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand() returns, so cancellation is reported with the outline's
				// id even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null,
						outlinePlaylistId);
					
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						sharedPlaylist = playlist;
						
						broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {	// Playlist failed to expand: broadcast an ERROR message.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null,
						outlinePlaylistId);
					
					return;
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Verify that there is a playlist to save and the file name is specified.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is shared at this moment; if it is null, savePlaylist()
				// reports ERROR_SAVING.
				Playlist playlistToSave = sharedPlaylist;
				String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
					
				savePlaylist(playlistToSave, filename);
			}
			// CANCEL is handled in onStartCommand().
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * Needs a playlist and a non-empty name. Ends in SAVED with PLAYLIST_SAVED, or in ERROR_SAVING
	 * with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		
		// Set here too because EXPAND calls this directly; onDestroy() reads SAVING to avoid
		// cancelling a write.
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loading loader, so CANCEL and onDestroy() act on the save from here on.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
			
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save() threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
		return;
	}
	
	/**
	 Method onStartCommand() gets called on each new starting intent to service the calls that don't need to go
	 to the worker thread. Overrides Service's onStartCommand() to handle the CANCEL action.
	 
	 @param Intent intent - the new intent received by the service.
	 
	 @param int flags - the start flags.
	 
	 @param int startId - ID of the call/start.
	 
	 @return int - the result of the superclass's onStartCommand().
	*/
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Set on the main thread; the worker reads it through the volatile field after its
				// current step.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The superclass queues the intent, CANCEL included, for onHandleIntent() on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 Static method readStatus() returns the most recently saved status of the playlist load/expand/save operation.
	 The status is kept in the SharedPreferences.
	 
	 @requires context != null
	 
	 @return PlaylistStatus
	*/
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Get the previous playlist status stored with the context.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The preferences name must match the one in saveStatus().
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio77474.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// valueOf() accepts only names of existing constants. saveStatus() writes name(), so
			// renaming a constant breaks reading values stored before the rename.
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 Static method isLoadingOrExpanding() returns true if the playlist manager is loading or expanding.
	 
	 @requires context != null
	*/
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Get the previous playlist status stored with the context.
		PlaylistStatus status = readStatus(context);
		
		// Reads the persisted value, so it reports the last status written, even one left by a
		// service that has since stopped.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 Static method isSavingOrExpanding() returns true if the playlist manager is saving or expanding.
	 
	 @requires context != null
	*/
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Get the previous playlist status stored with the context.
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 Static method isExpanding() returns true if the playlist is currently being expanded.
	 
	 @requires context != null
	*/
	static boolean isExpanding(ContextWrapper context) {
		// Get the previous playlist status stored with the context.
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 Method setStatus() keeps the given PlaylistStatus and also saves it to persistent storage.
	 
	 @requires status != null
	 
	 @param PlaylistStatus status - the new status 
	*/
	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of broadcasts; the stored copy serves the static
		// readers.
		this.status = status;
		
		saveStatus("STATUS", status);
	}
	
	/**
	 Method saveStatus() saves the status to the SharedPreferences for future access by the queried instances.
	*/
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio77474.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				
				// commit() writes before returning, so a readStatus() made right after this sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS always reflects the last setStatus() call, so callers set the status first. FILENAME
	 * and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Local broadcast, delivered only to receivers registered in this app's process.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
