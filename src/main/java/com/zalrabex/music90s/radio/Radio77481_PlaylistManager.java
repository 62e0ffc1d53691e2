/*
 * An IntentService that loads, expands and saves a playlist one intent at a time on its worker
 * thread. The playlist it produces is kept in the static currentPlaylist, and each result is
 * announced by a local broadcast. Every step also writes its progress status to private
 * SharedPreferences through setStatus, so other components can read it with getStatus and the is…
 * helpers without binding. A load reads a file with PlaylistLoader, rejects it as STALE when it is
 * older than a maximum age, and hands a fresh one to AudioService. An expand builds a new playlist
 * from the current one's metadata plus four string-array resources, and can then save it. A save
 * writes currentPlaylist to a file, while a cancel is caught in onStartCommand on the main thread
 * and sets flags that the worker checks after each step.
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

public class Radio77481_PlaylistManager extends IntentService
{
	/**
	 * Action matched in onHandleIntent to start a load; createLoadIntent builds intents with it.
	 */
	private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77481.PlaylistManager.action.LOAD";
	
	/**
	 * Prefix for the cancel, expand and save actions and for every broadcast action this service
	 * sends; getActionPrefix exposes it so receivers can build matching intent filters.
	 */
	private static final String PREFERENCES_PREFIX = "com.zalrabex.music90s.radio.Radio77481.PlaylistManager.";
	
	/**
	 * Private SharedPreferences file where setStatus persists the status and getStatus reads it
	 * back.
	 */
	private static final String PREFERENCES_NAME = "com.zalrabex.music90s.radio.Radio77481.PlaylistManager";
	
	private static final String CLASSNAME_PREFIX = "com.zalrabex.music90s.radio.";

	public static String getActionPrefix()
	{
		return PREFERENCES_PREFIX;
	}
	
	// Intent actions
	private static final String ACTION_CANCEL = PREFERENCES_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFERENCES_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFERENCES_PREFIX + "action.SAVE";

	// Intent extras
	private static final String EXTRA_PREFIX = CLASSNAME_PREFIX + "PlaylistManager.extra.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Key under which the status is stored, as the enum constant's name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance; expand and
	 * save read it here rather than from an intent extra.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * it is only ever set to true, so every later check by this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Used both for loading and for saving; onDestroy and onStartCommand cancel it by setting its
	 * state field directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Creates the Intent that loads the playlist with the given filename, without an age check
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A max age of 0 makes loadPlaylist skip the staleness test, whereas an intent without the
		// extra gets the one-day default in onHandleIntent.
		Intent i = new Intent(ACTION_LOAD, null, context, Radio77481_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Radio77481_PlaylistManager()
	{
		super("Radio77481_PlaylistManager");
	}
	
	// Attempt to load the playlist.  maxAgeMilliSecs specifies the maximum age of the playlist in milliseconds.
	// If it is zero or less, no check is made.
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		// Returns a playlist only when the load neither failed nor was cancelled and it passed the
		// age test, setting FRESH and telling AudioService; every other path returns null.
		// Example: maxAge 86400000 with a file stamped 90000000 ms earlier gives STALE, and a
		// timestamp in the future (negative age) is STALE too.
		PlaylistStatus statusToSet;
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before reading, so time spent loading the file is not counted in the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = currentTimeMillis - loader.timestamp;
					if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A stale, cancelled or failed load returns null without an exception; for
				// cancelled loads the status is left as the caller set it, a failed one sets
				// ERROR_LOADING.
				return playlist;
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				statusToSet = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				statusToSet = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(statusToSet);
		}

		return playlist;
	}

	// Returns the current playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Sets the given playlist as the current playlist
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	// Return the current playlist status
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// Reads the persisted value rather than the instance field, so it works from any component
		// holding a context; with nothing stored it returns UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// Returns whether the playlist is being loaded or expanded
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// Returns whether the playlist is being saved or expanded
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Returns whether the playlist is being expanded
	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
		// process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Request cancellation of the loader, saver and expander as applicable
		if (status != PlaylistStatus.SAVING)
		{
			// While status is SAVING the loader is doing the save, so it is not marked cancelled;
			// otherwise a pending or running load is.
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before anything else so getStatus callers see LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename fails without creating a loader; when it is null the
				// error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Any cancel flag wins over the result, so a playlist read just before a
					// cancel is discarded and CANCELLED_LOADING overwrites the FRESH status
					// already stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
				 				Intent intentBroadcast = new Intent();
				 				intentBroadcast.setAction(PREFERENCES_PREFIX + "broadcast.PLAYLIST_LOADED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is replaced only on success, so a failed or
								// stale load keeps the previous playlist for later expand or save
								// requests.
								setCurrentPlaylist(playlist);
								intentBroadcast.putExtra(EXTRA_FILENAME, filename);
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		   						broadcaster.sendBroadcast(intentBroadcast);
							}
						}
						else
						{
			 				Intent intentBroadcast = new Intent();
			 				intentBroadcast.setAction(PREFERENCES_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);

	   						broadcaster.sendBroadcast(intentBroadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion copies the current playlist's id, name, description, source, category
				// and flags into a PlaylistExpander, adds the tracks from four string-array
				// resources, and builds a new playlist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist playlistExpanded = null;
					// All four ids are needed: a missing extra reads as 0, and getStringArray
					// throws Resources.NotFoundException for an id that names no resource.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before the work began stops here, reporting
					// CANCELLED_EXPANDING with the current playlist's id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.flags = playlist.flags;
								playlistExpanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during addTracks or build is seen through the expander, and any
					// playlist it built is dropped without replacing currentPlaylist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else
					{
						if (playlistExpanded != null)
						{
							// Order on success: status EXPANDED, AudioService notified,
							// currentPlaylist replaced and broadcast sent, then the optional save,
							// which moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlistExpanded);
							if (playlistExpanded != null)
							{
				 				Intent intentBroadcast = new Intent();
				 				intentBroadcast.setAction(PREFERENCES_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(playlistExpanded);
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

		    					broadcaster.sendBroadcast(intentBroadcast);
							}
							if (saveAfterExpanding)
							{
								// Save the new expanded playlist to the given filename
								savePlaylist(playlistExpanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist.id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; with no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	// Attempt to save the given playlist to the given filename
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Only a successful save returns early; a failed precondition or an IOException falls
		// through to the shared ERROR_SAVING broadcast at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can tell from status SAVING not to cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Broadcast that the playlist was saved to the given filename
	private void broadcastPlaylistSaved(final String filename)
	{
   		Intent intentBroadcast = new Intent();
   		intentBroadcast.setAction(PREFERENCES_PREFIX + "broadcast.PLAYLIST_SAVED");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		intentBroadcast.putExtra(EXTRA_FILENAME, filename);

    	broadcaster.sendBroadcast(intentBroadcast);
	}
	
	// Sets and stores the current status
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS, status);
	}
	
	// Stores the given status under the given key
	private void storeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString(key, status.name());
				// commit() writes synchronously, so the stored status is in place before the
				// worker goes on and another component reading getStatus sees it.
				e.commit();
			}
		}
	}
	
	// Broadcast an error incurred whilst playlist operation in progress
	private void broadcastError(final String filename, final String playlistId)
	{
   		Intent intentBroadcast = new Intent();
   		intentBroadcast.setAction(PREFERENCES_PREFIX + "broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Every error broadcast carries the current status name, which is how receivers tell load,
		// expand, save and cancel failures apart; filename and playlist id are added only when
		// non-null.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intentBroadcast);
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind queued work; the CANCEL intent still reaches onHandleIntent,
		// which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			// Set the state to cancelled
    		if (loader != null)
    		{
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if (expander != null)
    		{
    			expander.cancel();
    		}

    		stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
