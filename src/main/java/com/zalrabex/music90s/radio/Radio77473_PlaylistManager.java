/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus in
 * a field and also in private shared preferences, so the static readStatus helpers can report
 * progress to other components. The last loaded or expanded playlist is held in a static field,
 * and EXPAND and SAVE work on that playlist, so a LOAD or a setLastPlaylist call has to come
 * first. CANCEL takes effect in onStartCommand on the main thread. It sets flags that the worker
 * checks after a load or expand, and then stops the service.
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

public class Radio77473_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of
	 * getLastPlaylist and setLastPlaylist in the same process.
	 */
	static private Playlist                lastPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader   loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Mirrors the last setStatus call; broadcastError reads it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean        cancelled;

	/**
	 * Base for the action names, the broadcast names and the shared preferences file that holds
	 * the status.
	 */
	private static final String          PREFIX = "com.zalrabex.music90s.radio.Radio77473.PlaylistManager";

	private LocalBroadcastManager   broadcastManager;


	public Radio77473_PlaylistManager()
	{
		super("Radio77473_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent for this service that carries the filename and a max age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result =
			new Intent(Radio77473_PlaylistManager.PREFIX + ".action." + "LOAD", null, context, Radio77473_PlaylistManager.class);
		
		result.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		
		// Zero takes the "any age" branch in loadPlaylist, so a stored playlist is accepted
		// however old it is. The one-day default in onHandleIntent applies only when this extra is
		// absent.
		long maxAgeMillis =
			0;
		
		result.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		return result;
	}


	// Returns null when the stored playlist is older than maxAgeMillis (a value <= 0 accepts any age).
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the load, so age is measured from when loading started.
				final long currentTimeMillis = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				
				// A cancelled or failed load throws nothing, so the result stays null. A cancel
				// leaves the status at LOADING; a failure sets ERROR_LOADING.
				if ((this.loader.isCancelled() == false) && (this.loader.hasFailed() == false))
				{
					// Example: with a timestamp 1,000 ms before the start and a max age of
					// 86,400,000, age is 1,000 and the playlist is FRESH. A timestamp in the
					// future gives a negative age, which counts as STALE unless maxAgeMillis <= 0.
					final long age = currentTimeMillis - this.loader.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						result = this.loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation or sends any broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}


	/**
	 * Reads the status that saveStatus wrote, or UNKNOWN when none has been stored yet. valueOf
	 * expects one of the enum names that saveStatus stores.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}


	/**
	 * Callers can build this service's ".action." and ".broadcast." names by appending to this
	 * prefix.
	 */
	public static String getActionPrefix()
	{
		return PREFIX + ".";
	}

	static void setLastPlaylist(final Playlist playlist)
	{
		lastPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * and an error broadcast. A successful save returns early after the SAVED broadcast, and an
	 * IOException reaches the same error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}


	/**
	 * Keeps the field and the stored copy in step, so readStatus from another component sees each
	 * change.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus("STATUS", status);
	}


	private void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Radio77473_PlaylistManager.PREFIX + ".broadcast." + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		
		this.broadcastManager.sendBroadcast(intent);
	}


	/**
	 * commit writes synchronously on this thread, so the value is stored before the next step
	 * runs.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The STATUS extra comes from the current field, so callers set the failure status before
	 * calling this. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio77473_PlaylistManager.PREFIX + ".broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
		{
			intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent);
	}


	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}


	/**
	 * These helpers read the stored status, not the field, so they work without a reference to the
	 * running service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * The broadcast manager must exist before onHandleIntent runs, because every branch there
	 * sends through it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so a save in progress is not cut short. Loads are
		// cancelled by setting the loader state directly.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if ((this.loader.isRunning()) || (this.loader.isPending()))
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null)
		{
			if ((this.expander.isRunning()) || (this.expander.isPending()))
			{
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * Runs on the IntentService worker thread and handles queued intents one after another,
	 * choosing a branch by action name.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (("" + Radio77473_PlaylistManager.PREFIX + ".action." + "LOAD").equals(action))
			{
				// Set before the filename check, so even an intent without a filename records
				// LOADING before it records ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
					intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
				// The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds =
					intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);

				if ((filename != null) && ("".equals(filename) == false))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is only seen after loadPlaylist returns, through the service
					// flag, the loader state or the expander state.
					if ((this.cancelled == false) && ((this.loader == null) || (!this.loader.isCancelled()))
						&& ((this.expander == null) || (!this.expander.isCancelled())))
					{
						if (result != null)
						{
							if (result != null)
							{
								final Intent broadcastToSend = new Intent();
								broadcastToSend.setAction(
									Radio77473_PlaylistManager.PREFIX + ".broadcast." + "PLAYLIST_LOADED");
								broadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored statically so that later EXPAND and SAVE intents work on
								// this playlist.
								Radio77473_PlaylistManager.setLastPlaylist(result);
								
								broadcastToSend.putExtra(
									"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
								broadcastToSend.putExtra(
									"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
									result.id);
								
								this.broadcastManager.sendBroadcast(broadcastToSend);
							}
						}
						else
						{
							final Intent broadcastToSend = new Intent();
							broadcastToSend.setAction(
								Radio77473_PlaylistManager.PREFIX + ".broadcast." + "PLAYLIST_NOT_LOADED");
							broadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);

							// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastToSend.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS",
								this.status.name());
							broadcastToSend.putExtra(
								"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
							
							this.broadcastManager.sendBroadcast(broadcastToSend);
						}
					}
					else
					{
						// A cancelled load ends as CANCELLED_LOADING and is reported as an error,
						// even if a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename ends here without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (("" + Radio77473_PlaylistManager.PREFIX + ".action." + "EXPAND").equals(action))
			{
				// Expands the last stored playlist with tracks from four string-array resources
				// whose ids arrive as intent extras. Callers must supply all four ids.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Radio77473_PlaylistManager.getLastPlaylist();
				if (playlist != null)
				{
					Playlist playlistExpanded = null;
					
					// Captured here so the error broadcasts below can name the playlist.
					final String playlistId = playlist.id;
					if (this.cancelled == false)
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								final int filesResId =
									intent.getIntExtra(
										"com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
								final int titlesResId =
									intent.getIntExtra(
										"com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
								final int descriptionsResId =
									intent
										.getIntExtra(
											"com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
								final int trackTypesResId =
									intent.getIntExtra(
										"com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
								
								// The expander copies id and title from the stored playlist; the
								// other metadata is copied field by field below.
								this.expander =
									new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (this.expander != null)
								{
									final String[] files =
										resources.getStringArray(filesResId);
									final String[] titles =
										resources.getStringArray(titlesResId);
									final String[] descriptions =
										resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
									
									this.expander.description =  playlist.description;
									this.expander.imageUrl = playlist.imageUrl;
									this.expander.genre =  playlist.genre;
									this.expander.websiteUrl =   playlist.websiteUrl;
									
									// The four arrays are passed to addTracks in matching order.
									playlistExpanded =
										this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						
						return;
					}
					
					// Checked after addTracks returns, so a cancel during expansion ends as
					// CANCELLED_EXPANDING rather than EXPANDED.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistExpanded);
						
						if (playlistExpanded != null)
						{
							final Intent broadcastToSend = new Intent();
							broadcastToSend.setAction(
								Radio77473_PlaylistManager.PREFIX + ".broadcast." + "PLAYLIST_EXPANDED");
							broadcastToSend.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the stored one, so a later SAVE
							// writes the expanded version.
							Radio77473_PlaylistManager.setLastPlaylist(playlistExpanded);
							
							broadcastToSend.putExtra(
								"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
								playlistExpanded.id);
							
							this.broadcastManager.sendBroadcast(broadcastToSend);
						}
						
						final String saveFilename =
							intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
						// Only an empty filename blocks the save. A missing (null) filename passes
						// this check, and savePlaylist then reports ERROR_SAVING.
						final boolean saveAfterExpanding =
							("".equals(saveFilename) == false)
								&& intent.getBooleanExtra(
									"com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (saveAfterExpanding)
						{
							savePlaylist(playlistExpanded, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Reached when nothing has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (("" + Radio77473_PlaylistManager.PREFIX + ".action." + "SAVE").equals(action))
			{
				// Saves whatever playlist is currently stored statically, under the filename from
				// the intent.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = Radio77473_PlaylistManager.getLastPlaylist();
				final String filename =
					intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if (("" + Radio77473_PlaylistManager.PREFIX + ".action." + "CANCEL").equals(action))
			{}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
	 * a load or expand while the worker is busy.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (("" + Radio77473_PlaylistManager.PREFIX + ".action." + "CANCEL").equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
