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
 * A service that manages loading, expanding and saving playlists.
 * It uses PlaylistLoader and PlaylistExpander to do the real work.
 */
public class Radio112559_PlaylistManager extends IntentService
{
	// The current playlist. The static method getCurrentPlaylist is provided
	// as a way to access this.
	private static Playlist currentPlaylist = null;
	
	// Reads and writes playlist files.
	private volatile Playlist.PlaylistLoader playlistFile = null;
	
	// Handles expanding the items in a Playlist object.
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Reports the status of this service (loading, expanding or saving a playlist).
	// The same value is also stored in the preferences, where getStatus reads it.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate, so it is ready before any intent is handled or any broadcast is sent.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * IntentService runs onHandleIntent on one worker thread, one intent at a time; the name given
	 * here is used for that thread.
	 */
	public Radio112559_PlaylistManager ()
	{
		super("Radio112559_PlaylistManager");
	}

	/**
	 * Method to create an Intent to load a playlist with this service.
	 * @param context the context in which the broadcast is executed
	 * @param filename the filename of the playlist to load
	 * @return the Intent to load a playlist with this service
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		// Every action and broadcast name is built from getActionPrefix, but the extra keys use a
		// different, fixed prefix.
		Intent intent = new Intent (
				getActionPrefix () + "action.LOAD", // action
				null, // Uri with data used for finding the target
				context, // target context for this intent
				Radio112559_PlaylistManager.class // class of intent target (this class)
			);
		
		// Pass the playlist filename.
		intent.putExtra (
				"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				filename
			);
		
		// A maximum age of 0 accepts the playlist regardless of its age.
		intent.putExtra (
				"com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l
			);
		return intent;
	}

	/**
	 * Load a playlist by instantiating a PlaylistLoader with the passed-in
	 * filename.
	 * @param filename the filename of the playlist to load
	 * @param desiredAgeMillisecs the maximum number of milliseconds that
	 * the playlist can be cached before it is considered stale; 0 or less
	 * accepts any age
	 * @return the loaded playlist, or null if there was an error, the playlist
	 * was stale or loading was cancelled
	 */
	private Playlist loadPlaylist (String filename, long desiredAgeMillisecs)
	{
		// If the loader reports cancellation or failure, this returns null. A cancellation leaves
		// the status as the caller set it; a failure sets ERROR_LOADING.
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader ();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so the measured age leaves out the time spent
				// loading.
				long currentTimeMillis = System.currentTimeMillis ();
				playlistFile.load (this, filename);
				if (playlistFile.isCancelled () || playlistFile.hasFailed ())
				{
					if (playlistFile.hasFailed ())
						setStatus (PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// For example, a file modified 1000 ms before the request gives an age of 1000.
				// With the default limit of 86400000 ms, it is fresh.
				long cacheAgeMillisecs = currentTimeMillis - playlistFile.timestamp;
				// A negative age (a modification time in the future) counts as stale unless the
				// limit is 0 or less.
				if (
						desiredAgeMillisecs <= 0 ||
						(
							(cacheAgeMillisecs >= 0) &&
							(cacheAgeMillisecs <= desiredAgeMillisecs)
						)
					)
				{
					result = playlistFile.getPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded (result);
				}
				else
				{
					setStatus (PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the status of the playlist service.
	 * @param context the caller's context
	 * @return the status of the playlist service
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		// Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored
		// text is not a constant name, which setStatus never writes.
		String statusName = PlaylistStatus.UNKNOWN.name ();
		String prefName = "com.zalrabex.music90s.radio.Radio112559.PlaylistManager";
		SharedPreferences pref = context.getSharedPreferences (prefName, MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains ("STATUS"))
			{
				statusName = pref.getString ("STATUS", statusName);
			}
		}
		return PlaylistStatus.valueOf (statusName);
	}

	/**
	 * Return the playlist prefix for use in actions and broadcasts.
	 * @return the playlist prefix: "com.zalrabex.music90s.radio.Radio112559.PlaylistManager."
	 */
	public static String getActionPrefix ()
	{
		// Changing this renames every action and broadcast, but not the extra keys.
		return "com.zalrabex.music90s.radio.Radio112559.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}

	/**
	 * @param context the caller's context
	 * @return true if the playlist is being loaded
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context the caller's context
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context the caller's context
	 * @return true if the playlist is being saved
	 */
	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		PlaylistStatus status = getStatus (context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	/**
	 * Cancel any loading or expanding that is still in progress.
	 */
	@Override
	public void onDestroy ()
	{
		// If we are destroyed while working, we assume that our work will
		// be cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
		{
			if (playlistFile.isRunning () || playlistFile.isPending ())
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning () || expander.isPending ()))
		{
			expander.cancel ();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if (
					(getActionPrefix () + "action.LOAD").equals (action)
				)
			{
				handleLoadIntent (intent);
			}
			else if (
					(getActionPrefix () + "action.EXPAND").equals (action)
				)
			{
				// Read the shared playlist once, so a later change to currentPlaylist does not
				// affect this job.
				final Playlist playlist = currentPlaylist;
				handleExpandIntent (intent, playlist);
			}
			else if (
					(getActionPrefix () + "action.SAVE").equals (action)
				)
			{
				handleSaveIntent (intent);
			}
		}
	}

	/**
	 * Handle an intent to load a playlist file.
	 * @param intent the intent to load a playlist file
	 */
	private void handleLoadIntent (Intent intent)
	{
		setStatus (PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
		// 86400000 ms is 24 hours. createLoadIntent always sends 0, which accepts any age.
		final long desiredAgeMillisecs = intent.getLongExtra (
					"com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
		if (filename == null || "".equals (filename))
		{
			setStatus (PlaylistStatus.ERROR_LOADING);
			broadcastError (filename, null);
			return;
		}
		Playlist playlist = loadPlaylist (filename, desiredAgeMillisecs);
		// Checked after loading, so a cancel that arrives during the load reports
		// CANCELLED_LOADING even when a playlist came back.
		if (
				cancelled ||
				(playlistFile != null && playlistFile.isCancelled ()) ||
				(expander != null && expander.isCancelled ())
			)
		{
			setStatus (PlaylistStatus.CANCELLED_LOADING);
			broadcastError (filename, null);
			return;
		}
		if (playlist != null)
		{
			// Don't expand the playlist here. Just broadcast a completion message.
			if (playlist != null)
			{
				// Send an intent to say that the loading is done.
				Intent broadcastIntent = new Intent ();
				broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra (
						"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
						filename
					);
				broadcastIntent.putExtra (
						"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id
					);
				broadcaster.sendBroadcast (broadcastIntent);
			}
		}
		else
		{
			// Send an intent to say that the playlist was not loaded.
			Intent broadcastIntent = new Intent ();
			broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
			// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra (
					"com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS",
					status.name ()
				);
			broadcastIntent.putExtra (
					"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
					filename
				);
			broadcaster.sendBroadcast (broadcastIntent);
		}
		return;
	}

	/**
	 * Handle an expand intent.
	 * @param intent the intent to expand a playlist
	 * @param playlist the playlist that is to be expanded
	 */
	private void handleExpandIntent (
				Intent intent,
				Playlist playlist
			)
	{
		setStatus (PlaylistStatus.EXPANDING);
		String filename = null;
		String playlistId;
		if (playlist == null)
		{
			setStatus (PlaylistStatus.ERROR_EXPANDING);
			broadcastError (null, null);
			return;
		}
		playlistId = playlist.id;
		// Each of the four resource ids defaults to 0. Resources.getStringArray throws for an id
		// that does not exist, so callers must supply all four.
		final int filesId = intent.getIntExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
		final int titlesId = intent.getIntExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
		final int descriptionsId = intent.getIntExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		final int trackTypesId = intent.getIntExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		filename = intent.getStringExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
		// "".equals(null) is false, so a missing filename can still request a save. savePlaylist
		// then rejects it with ERROR_SAVING.
		final boolean savePlaylistAfterExpanding = (!"".equals (filename)) && intent.getBooleanExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		Playlist finishedPlaylist;
		if (cancelled)
		{
			finishedPlaylist = null;
			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError (null, playlistId);
			return;
		}
		else if (playlist == null)
		{
			finishedPlaylist = null;
		}
		else
		{
			// Expand the playlist from the resource arrays.
			Resources res = getResources ();
			if (res == null)
			{
				finishedPlaylist = null;
			}
			else
			{
				expander = new Playlist.PlaylistExpander (
						playlist.id,
						playlist.title
					);
				if (expander != null)
				{
					String[] files = res.getStringArray (filesId);
					String[] titles = res.getStringArray (titlesId);
					String[] descriptions = res.getStringArray (descriptionsId);
					String[] trackTypes = res.getStringArray (trackTypesId);
					// Copy some attributes of the playlist to the expander.
					expander.description = playlist.description;
					expander.location = playlist.location;
					expander.author = playlist.author;
					expander.image = playlist.image;
					finishedPlaylist = expander.addTracks (
							files,
							titles,
							descriptions,
							trackTypes
						)
						.build ();
				}
				else
				{
					finishedPlaylist = null;
				}
			}
		}
		// Set the status to cancelled even if the playlist was expanded,
		// in case the cancel was only detected when the expander was returning.
		if (
				(expander != null) &&
				expander.isCancelled ()
			)
		{
			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError (null, playlistId);
			return;
		}
		if (finishedPlaylist != null)
		{
			setStatus (PlaylistStatus.EXPANDED);
			if (playlist != null)
			{
				AudioService.onPlaylistExpanded (finishedPlaylist);
			}
			if (finishedPlaylist != null)
			{
				// Send an intent to say that the expanding is done.
				Intent broadcastIntent = new Intent ();
				broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before receivers are told.
				currentPlaylist = finishedPlaylist;
				broadcastIntent.putExtra (
						"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
						finishedPlaylist.id
					);
				broadcaster.sendBroadcast (broadcastIntent);
			}
			if (savePlaylistAfterExpanding)
			{
				// Saving sets the status back to SAVING, so onDestroy will not cancel the write.
				savePlaylist (finishedPlaylist, filename);
			}
		}
		else
		{
			setStatus (PlaylistStatus.ERROR_EXPANDING);
			broadcastError (null, playlistId);
		}
		return;
	}
	
	/**
	 * Handle an intent to save the current playlist.
	 * @param intent the intent that specifies a new filename to use
	 * for saving the current playlist
	 */
	private void handleSaveIntent (Intent intent)
	{
		setStatus (PlaylistStatus.SAVING);
		// Saves whatever playlist is current when this intent is handled, which may be an expanded
		// one.
		final Playlist playlist = currentPlaylist;
		final String filename = intent.getStringExtra ("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
		savePlaylist (playlist, filename);
	}

	/**
	 * Save a playlist file for offline use.
	 * @param playlist the playlist to save
	 * @param filename the filename to which we should save it
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (
				(playlist == null) ||
				(filename == null) ||
				"".equals (filename)
			)
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
		// Set again because this is also reached from an expand, where the status is EXPANDED at
		// this point.
		setStatus (PlaylistStatus.SAVING);
		// Create a PlaylistLoader instance holding the playlist to write.
		playlistFile = new Playlist.PlaylistLoader (playlist);
		if (playlistFile == null)
		{
			return;
		}
		try
		{
			// Ask PlaylistLoader to write the playlist using the filename passed-in.
			playlistFile.save (this, filename);
			// Set status on success
			setStatus (PlaylistStatus.SAVED);
			broadcastSaved (filename);
		}
		catch (IOException e)
		{
			// Set status on failure
			e.printStackTrace ();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}
	
	/**
	 * Set the status of the service. Can be read from outside the service.
	 * @param status the new status
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		// The status is mirrored in preferences so that getStatus can see it from other
		// components without binding to this service.
		putStatus ("STATUS", status);
	}

	/**
	 * Put a status in the preferences for use outside of this service.
	 * @param name the name of the status
	 * @param status the status value that may be read later
	 */
	private void putStatus (String name, PlaylistStatus status)
	{
		String prefName = "com.zalrabex.music90s.radio.Radio112559.PlaylistManager";
		SharedPreferences pref = getSharedPreferences (prefName, MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit ();
			if (editor != null)
			{
				editor.putString (name, status.name ());
				// commit writes synchronously on the worker thread, so a getStatus call made
				// after this returns sees the new value.
				editor.commit ();
			}
		}
	}

	/**
	 * Send a broadcast message to report that loading, expanding or saving
	 * a playlist failed or was cancelled.
	 * @param filename the filename of the playlist, or null
	 * @param id the id of the playlist, or null
	 */
	private void broadcastError (String filename, String id)
	{
		// Send an intent with the current status.
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (getActionPrefix () + "broadcast.ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		// Reports the current field, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra (
				"com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS",
				status.name ()
			);
		// Null filename or id values are left out, so receivers must treat these extras as
		// optional.
		if (filename != null)
		{
			broadcastIntent.putExtra (
					"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
					filename
				);
		}
		if (id != null)
		{
			broadcastIntent.putExtra (
					"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
					id
				);
		}
		broadcaster.sendBroadcast (broadcastIntent);
	}

	/**
	 * Send a broadcast message to report that a playlist has been saved.
	 * @param filename the filename of the saved playlist
	 */
	private void broadcastSaved (String filename)
	{
		// Send an intent to say that the saving is done.
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (getActionPrefix () + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (
				"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
				filename
			);
		broadcaster.sendBroadcast (broadcastIntent);
	}

	/**
	 * Handles the cancel action immediately, before it is queued.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued. A CANCEL therefore reaches the job
		// that is running, rather than waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction ();
			if (
					(getActionPrefix () + "action.CANCEL").equals (action)
				)
			{
				// Cancel any work in progress and stop the service.
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel ();
				}
				stopSelf ();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it because it matches no
		// handled action.
		return super.onStartCommand (intent, flags, startId);
	}

}
