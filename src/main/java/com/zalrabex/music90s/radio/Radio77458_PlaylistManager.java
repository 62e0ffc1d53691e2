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
 * A service that loads, expands and saves Playlists.
 */
public class Radio77458_PlaylistManager extends IntentService
{
	// The currently loaded and possibly expanded playlist
	private static Playlist currentPlaylist;

	// Prefix for the extras; it differs from the prefix of the actions
	// and broadcasts
	private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";

	// Extra that indicates the filename to act on.
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	// Extra that indicates the age limit (if any) that can be tolerated for
	// a playlist that is loaded from file.
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	// Extra that indicates the resource ID for the file names in the playlist
	// that is to be expanded
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	
	// Extra that indicates the resource ID for the titles in the playlist
	// that is to be expanded
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";

	// Extra that indicates the resource ID for the descriptions in the
	// playlist that is to be expanded
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	
	// Extra that indicates the resource ID for the track types in the
	// playlist that is to be expanded
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	
	// Extra that indicates whether or not the playlist should be saved
	// after expanding. (boolean)
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	// Action for loading a playlist from file
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	// Action for expanding the playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	// Action for saving the playlist under a file name
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Action that causes the task immediately to stop all work
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Set in onCreate; every broadcast relies on it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Action that indicates that a playlist has been loaded successfully
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Action that indicates that a playlist has NOT been loaded successfully
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Action that indicates that a playlist has been expanded succesfully
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// Action that indicates that a playlist has been saved succesfully
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Action that indicates that an error occurred
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extra that indicates the status of the loading process
	// This extra does not need to be set when loading the playlist
	// PRECONDITION: Only used in the broadcasts
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Extra that indicates the ID for a playlist, to be used by other processes
	// This extra does not need to be set when loading the playlist
	// PRECONDITION: Only used in the broadcasts
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * OWNER is both the shared-preferences file name and, through getActionPrefix(), the prefix of every
	 * action and broadcast. It must stay a compile-time constant: the ACTION_ and BROADCAST_
	 * fields above call getActionPrefix() before this line is reached, which works only because the
	 * constant is inlined. Changing its value orphans the stored status.
	 */
	private static final String OWNER = "com.zalrabex.music90s.radio.Radio77458.PlaylistManager";

	// The playlistStore is being used for either loading or saving
	private volatile Playlist.PlaylistLoader playlistStore;

	// The current status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The expander to use when expanding the playlist
	private volatile Playlist.PlaylistExpander expander;
	
	// The ongoing process has been cancelled
	private volatile boolean cancelled;


	/**
	 * The name is given to the worker thread, which handles intents one at a time in arrival
	 * order.
	 */
	public Radio77458_PlaylistManager() {
		super("Radio77458_PlaylistManager");
	}

	// Use this to create an intent that loads the playlist from the given
	// file, regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra gets one day instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio77458_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		return;
	}


	/**
	 * A running save is never cancelled here; only loading and expanding work is flagged.
	 */
	@Override
	public void onDestroy() {
		// ----------------
		// Stop loading etc
		// ----------------

		// If saving the playlist to disk, let it complete
		if (this.status == PlaylistStatus.SAVING) {
			;
		}
		else {
			if (this.playlistStore != null) {
	    		if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
			}
		}

		if (this.expander != null) {
    		if (this.expander.isPending() || this.expander.isRunning()) {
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
		
		Resources res;
		
		final String action = intent.getAction();
		
		// LOAD sends NOT_LOADED with the reason in EXTRA_STATUS (NOT_FOUND, STALE or
		// ERROR_LOADING), LOADED with the playlist ID, or ERROR for an empty name or a cancel.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			long ageInMS;

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Defaults to one day
			ageInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			
			// Null and empty names are rejected before any file access. When the name was null,
			// the error broadcast carries no filename extra.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, ageInMS);

			// Set by a CANCEL intent in onStartCommand. Once true it stays true for this service
			// instance, so later loads end here too.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			
			// Report a cancelled loading or expanding process as an error
			if ((this.playlistStore == null)
					|| (this.playlistStore.isCancelled() == false)) {

				// The expander left from an earlier expansion is checked as well, so its
				// cancellation makes this load report CANCELLED_LOADING.
				if ((this.expander == null) || (this.expander.isCancelled() == false)) {
					
					if (playlist == null) {
						// Indicate that the process was NOT completed successfully
						//
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
				
						return;
					}

					if (playlist != null) {
						// Indicate that the process was completed successfully
						//
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist() get the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
		}
		

		// EXPAND works on the playlist from getCurrentPlaylist(), so a LOAD or EXPAND must have succeeded
		// earlier in this process.
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist expandedPlaylist = null;
			final String playlistId;
			final int filesResId;
			final int titlesResId;
			final int descriptionsResId;
			final int trackTypesResId;
			final String filename;
			final boolean doSave;
			
			// If this is an explicit request, the playlist should be set
			final Playlist currentPlaylist = getCurrentPlaylist();
			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlistId = currentPlaylist.id;

			// All four extras must hold string-array resource IDs. 0, the default when an extra is
			// absent, is not a valid resource ID.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still sets doSave when the flag is true; savePlaylist then reports
			// ERROR_SAVING.
			doSave = (("".equals(filename) == false)
					&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false)));
				
			if (this.cancelled) {
				// Nothing gets expanded
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				// -----------------------------
				// Expand the current playlist
				// -----------------------------
				res = this.getResources();
				if (res != null) {
					// Each request creates a new expander that replaces the previous one, so
					// CANCEL and onDestroy reach only the latest.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (this.expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						// Metadata that the expander constructor does not take is copied over, so
						// the expanded playlist keeps it.
						expander.description = currentPlaylist.description;
						expander.category = currentPlaylist.category;
						expander.artwork = currentPlaylist.artwork;
						expander.source = currentPlaylist.source;

						expandedPlaylist = this.expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
								).build();
					}
				}
			}
			
			// Checked after expand() returns, so a cancel that arrives mid-expansion discards the
			// result even when it is non-null.
			if ((this.expander != null) && (this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					// Indicate that the process was completed successfully
					//
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Same order as for LOAD: the expanded playlist replaces the current one
					// before receivers are told.
					setCurrentPlaylist(expandedPlaylist);
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}

				// ----------------------------------------------------
				// Save the expanded playlist to a file on the disk.
				// ----------------------------------------------------

				if (doSave) {
					// Runs after the EXPANDED broadcast, so the save outcome arrives as a separate
					// SAVED or ERROR broadcast.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// savePlaylist reports ERROR_SAVING when there is no current playlist or no filename.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			
			return;
		}
		
		if (ACTION_CANCEL.equals(action)) {
	        return;
		}

	} // onHandleIntent()


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        final String action = intent.getAction();
	
	        // onStartCommand runs on the main thread while onHandleIntent may be busy on the
	        // worker, so CANCEL is handled here to reach running work instead of waiting in the
	        // queue.
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;

	        	// Cancel at the next opportunity
	    		if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}

	    		if (this.expander != null) {
	    			this.expander.cancel();
	    		}
	    		
	    		// The stop is requested without a start ID, so it does not wait for intents still
	    		// queued.
	    		stopSelf();
	        }
        }

        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale; the reason is
	 * left in the status.
	 */
	private Playlist loadPlaylist(String filename, long ageInMS) {
	    Playlist	playlist	= null;
	    
	    this.playlistStore = new Playlist.PlaylistLoader();
	    if (this.playlistStore != null) {
		    try {
				final long	todayInMS;
				long age;

				todayInMS = System.currentTimeMillis();

				// ----------------------------------------------------------------
				// Load the specified playlist file from the disk.
				// -----------------------------------------------------------------

				playlistStore.load(this, filename);

				// -----------------------------------------------------------------
				// Load() may have been cancelled by the user, may have failed or
				// may have succeeded.
				// -----------------------------------------------------------------

				if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
					// If loading was cancelled, the contents are probably not
					// complete.
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					age = todayInMS - playlistStore.timestamp;

					// A max age of 0 or less turns the check off. Example: with a limit of
					// 86400000 ms (one day) and a timestamp 90000000 ms before now, age 90000000
					// exceeds the limit, so the status is STALE. A negative age means a future
					// timestamp and is treated as stale too.
					if ((ageInMS > 0) && ((age < 0) || (age > ageInMS))) {
						// The file is too old to be used
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a playlist that passed the age check is converted and handed to
						// AudioService.
						playlist = playlistStore.getPlaylist(this);
				    
						setStatus(PlaylistStatus.FRESH);
						
						// Signal the audio service so that it can initialize for playing the playlist
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Every path sends exactly one broadcast: SAVED on success, otherwise ERROR with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist,
							String filename) {
		// Save the playlist into the specified file name
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		if ((filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

		    // The saving store replaces the loading one, so a CANCEL during the save flags this
		    // store.
		    this.playlistStore = new Playlist.PlaylistLoader(playlist);
		    if (this.playlistStore != null) {
			    try {
			    	this.playlistStore.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
			    	return;
			    	
			    } catch (IOException e) {
					// Falls through to the error status and broadcast below.
					e.printStackTrace();
			    }
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	// PRECONDITION: Status information is to be written
	// POSTCONDITION: On return, the status has been saved into the shared
	// preferences for this application
	private void setStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts. The preference copy lets other components
		// read the status through getStatus().
		this.status = status;
		putStatus("STATUS", status);
		return;
	}


	// Use this to put the status information into shared preferences
	//
	private void putStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(OWNER, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// The key must match the "STATUS" key read in getStatus().
				editor.putString(key, val.name());
				// commit() writes synchronously, so the stored status is already current when the
				// next broadcast goes out.
				editor.commit();
			}
		}

		return;
	}


	// Use this to broadcast the fact that an error occurred during loading,
	// expanding or saving of the playlist
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status goes with every error so receivers can tell a cancel from a failure. The
		// filename and ID are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
		
		return;
	}

	
	// Use this to broadcast the fact that a playlist has been succesfully
	// saved
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
		
		return;
	}

	
	/**
	 * Called from the static initializers above; this is correct only while OWNER is a constant.
	 */
	public static String getActionPrefix() {
		return OWNER + '.';
	}

	
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		prefs = wrapper.getSharedPreferences(OWNER, Context.MODE_PRIVATE);

		if (prefs != null) {
			// Without a stored value, UNKNOWN is returned. The stored string must be a
			// PlaylistStatus name; setStatus only ever writes those.
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs
						.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
    }


    // Is the specified context wrapper still in the process of expanding the
    // playlist?
	// PRECONDITION: A ContextWrapper is present (Application, Activity, etc)
	// POSTCONDITION: On return, the method indicates whether we
	// are still expanding the selected playlist or if the
	// process is no longer under way.
    static boolean isExpanding(ContextWrapper wrapper) {
    	return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }


    // True while loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);

    	// This is based on the last stored status, not on work running in any service instance.
    	return ((status == PlaylistStatus.LOADING)
    			|| (status == PlaylistStatus.EXPANDING));
    }


	// True while saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus status = getStatus(wrapper);

    	return ((status == PlaylistStatus.SAVING)
    			|| (status == PlaylistStatus.EXPANDING));
    }


	/**
	 * Static, so the playlist outlives each service instance and is shared by every caller in the
	 * process. Each loaded or expanded playlist replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
}
