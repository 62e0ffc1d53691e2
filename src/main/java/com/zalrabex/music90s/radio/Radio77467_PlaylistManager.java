/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeps the
 * latest result in the static currentPlaylist, and reports each outcome as a local broadcast.
 * onHandleIntent dispatches the LOAD, EXPAND and SAVE actions: LOAD runs loadPlaylist, EXPAND
 * rebuilds currentPlaylist with tracks from string-array resources, and SAVE and save-after-expand
 * go through savePlaylist. Each step records a PlaylistStatus through setStatus, which also writes
 * it to shared preferences so the static status queries can read it from outside the service.
 * CANCEL is handled in onStartCommand on the main thread, which is why the flags it touches are
 * volatile.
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

public class Radio77467_PlaylistManager extends IntentService
{
	/**
	 * Shared by the static accessors and every action. LOAD and EXPAND replace it and SAVE writes
	 * it out; EXPAND fails with ERROR_EXPANDING while it is null.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it, so setStatus must run before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save. onStartCommand and onDestroy mark it cancelled from the
	 * main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;
	
	public Radio77467_PlaylistManager()
	{
		super("Radio77467_PlaylistManager");
	}
	
	/**
	 * The max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent would default to 86,400,000 ms.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.LOAD", 
			null, context, Radio77467_PlaylistManager.class);
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}
	
	/**
	 * Keeps the new loader in the loader field so a cancel can reach it. Returns a playlist only
	 * when the file's timestamp is recent enough, and otherwise returns null. On success it sets
	 * FRESH and passes the playlist to AudioService.onPlaylistLoaded before onHandleIntent checks
	 * for cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) return null;

		try
		{
			// Sampled before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			final long timeNow = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// On cancel the status is left unchanged here, so it stays at whatever the caller set
			// (LOADING). A loader error sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with a max age of 86,400,000 and a timestamp 7,200,000 ms before timeNow,
			// the age is 7,200,000 and the playlist is accepted. A timestamp later than timeNow
			// gives a negative age, which counts as expired unless the max age is 0 or less.
			final long playlistAge = timeNow - loader.timestamp;
																
			if (maxAgeMillisecs <= 0 ||
				(playlistAge >= 0 && playlistAge <= maxAgeMillisecs))
			{					
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			}
			else /* File has expired. */
			{
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (final FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns the known status of the <code>PlaylistManager</code>.
	 * 
	 * @param contextWrapper used to read the shared preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		/* The default... */
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same preference file and STATUS key that saveStatus writes. A stored string
		// that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.zalrabex.music90s.radio.Radio77467.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
		{
			final String statusString = preferences.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.zalrabex.music90s.radio.Radio77467.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Radio77467_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist through a new loader that wraps it. The status goes SAVING then SAVED
	 * with a PLAYLIST_SAVED broadcast, or goes to ERROR_SAVING with an error broadcast when the
	 * playlist or filename is null or empty, or when the write throws IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (final IOException ioe)
				{
					ioe.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_SAVED");					
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the passed in status value to the application's shared
	 * preferences if it can.
	 * 
	 * @param key the preference key
	 * @param status the status to store
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences("com.zalrabex.music90s.radio.Radio77467.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status field, so callers set the failing status first. The
	 * filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.ERROR");					
		intent.addCategory(Intent.CATEGORY_DEFAULT);
									
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Does the <code>PlaylistManager</code> have a status that makes it seem to be expanding a
	 * <code>Playlist</code>?
	 * 
	 * @param contextWrapper used to read the shared preferences
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// These checks read the stored preference rather than the status field, so they work from
		// a static context whether or not a service instance exists.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Does the <code>PlaylistManager</code> have a status that makes it seem to be loading or
	 *  expanding a <code>Playlist</code>?
	 * 
	 * @param contextWrapper used to read the shared preferences
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio77467_PlaylistManager.getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Does the <code>PlaylistManager</code> have a status that makes it seem to be saving or
	 * expanding a <code>Playlist</code>?
	 * 
	 * @param contextWrapper used to read the shared preferences
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Radio77467_PlaylistManager.getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		/* Don't interrupt a save in progress. */
		if (status != PlaylistStatus.SAVING)
		{
			// A loader that is pending or running is marked CANCELLED; a finished one is left as
			// it is.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workIntent)
	{		
		// Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
		// never overlap; only the CANCEL handling in onStartCommand runs alongside them.
		if (workIntent != null)
		{
			final String action = workIntent.getAction();
			
			if ("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = workIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the max age defaults to 86,400,000 ms, which is 24
				// hours.
				final long maxAgeMillisecs = workIntent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				
				/* If no filename defined then give up. */
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					/*
					 * If a cancel request was received OR if the loader or
					 * the expander was cancelled.
					 */
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						// Cancellation overrides any result, so a playlist that loadPlaylist
						// already passed to AudioService is dropped here and is not stored as
						// currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else /* No cancellation request received or pending. */
					{
						if (playlist == null)
						{
							final Intent intent = new Intent();
							intent.setAction("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");					
							intent.addCategory(Intent.CATEGORY_DEFAULT);
														
							// Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
							
							broadcastManager.sendBroadcast(intent);
						}
						else /* Playlist loaded. */
						{
							final Intent intent = new Intent();
							intent.setAction("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_LOADED");					
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting, so a receiver of PLAYLIST_LOADED finds
							// the new playlist through getCurrentPlaylist. The status stays FRESH,
							// as loadPlaylist set it.
							currentPlaylist = playlist;
							
							intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
							intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(intent);
							
							return;
						}
					}
				}
			}
			else if ("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever currentPlaylist holds at this point. With no
				// playlist, the else branch below reports ERROR_EXPANDING without a playlist ID.
				final Playlist original = currentPlaylist;
				
				String playlistId;
				
				int fileNamesResID;
				int titlesResID;
				int descriptionsResID;
				
				int trackTypesResID;
				
				boolean saveAfterExpanding;
				
				String filename;
				
				Playlist expandedPlaylist = null;
				
				if (original != null)
				{
					playlistId = original.id;
					
					// All four IDs default to 0. They must name string arrays, because
					// getStringArray throws Resources.NotFoundException for an ID it cannot find.
					fileNamesResID = workIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID = workIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID = workIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					
					trackTypesResID = workIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = workIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename does not. With
					// SAVE_AFTER_EXPANDING set, a null filename reaches savePlaylist, which then
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
						&& workIntent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, original.id);

						return;
					}
					else if (original != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{						
							// Kept in the expander field so a CANCEL handled on the main thread
							// can call cancel on it while the tracks are being added.
							expander = new Playlist.PlaylistExpander(original.id, original.title); 
							
							if (expander != null)
							{
								final String[] fileNames = resources.getStringArray(fileNamesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] typeStrings = resources.getStringArray(trackTypesResID);
								
								// The expander is created with the original's ID and title, and
								// also gets its description, author, version and source.
								expander.description = original.description;
								
								expander.author = original.author;
								
								expander.version = original.version;
								
								expander.source = original.source;
								
								final Playlist.PlaylistExpander expanded = 
									expander.addTracks(fileNames, titles, descriptions, typeStrings);
								
								expandedPlaylist = expanded.build();
							}
						}
					}
				}
				else
				{	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				
					return;
				}
				
				/* Check for a cancellation request during expanding. */
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
				
					return;
				}
				
				if (expandedPlaylist != null)
				{
					// EXPANDED is set and AudioService is notified before currentPlaylist is
					// replaced and PLAYLIST_EXPANDED is sent.
					setStatus(PlaylistStatus.EXPANDED);
					
					/* Notify the AudioService. */
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						/* Playlist successfully expanded. */
						final Intent intent = new Intent();
						intent.setAction("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");					
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						
						intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(intent);
					}
					
					if (saveAfterExpanding)
					{
						// Saving moves the stored status from EXPANDED to SAVING and then to SAVED
						// or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					// Reached when no playlist was built, for example when getResources returned
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if ("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored before savePlaylist checks its inputs. A null currentPlaylist
				// or a missing filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.CANCEL".equals(action))
			{
				/* Handled in onStartCommand. */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
		// expansion already running on the worker thread instead of waiting its turn.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.zalrabex.music90s.radio.Radio77467.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf requests a stop, and onDestroy then repeats the cancellation for any
				// loader or expander that is still pending or running.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, so onHandleIntent later receives it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
