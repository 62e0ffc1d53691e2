/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a file through PlaylistLoader,
 * checks its age and hands the parsed playlist to AudioService. EXPAND builds a larger playlist
 * from four string-array resources with PlaylistExpander. SAVE writes the current playlist back to
 * a file. The static currentPlaylist carries the result of one request to the next, so EXPAND and
 * SAVE act on whatever the last LOAD or EXPAND produced. Every status change is also written to
 * shared preferences, so static helpers can query progress without a service instance, and CANCEL
 * is acted on in onStartCommand before the queue reaches it.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled on a single background thread in arrival order, so a queued request waits
 * until the one before it finishes; only onStartCommand sees an intent as soon as it arrives.
 */
public class Radio81520_PlaylistManager extends IntentService
{

	/**
	 * Returned by getActionPrefix; every ACTION_ constant below begins with this string.
	 */
	private static final String	ACTIONS_PREFIX				= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.";

	private static final String	ACTION_LOAD					= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND				= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE					= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL				= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers registered inside
	 * this app's process get them.
	 */
	private static final String	ACTION_PLAYLIST_SAVED		= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String	ACTION_ERROR				= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.ERROR";
	private static final String	ACTION_PLAYLIST_LOADED		= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String	ACTION_PLAYLIST_NOT_LOADED	= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String	ACTION_PLAYLIST_EXPANDED	= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String	EXTRA_FILENAME				= "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent falls back to DEFAULT_PLAYLIST_MAX_AGE.
	 */
	private static final String	EXTRA_MAX_AGE_MS			= "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS				= "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_PLAYLIST_ID			= "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID			= "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID			= "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file that holds the last status; the static query methods read it,
	 * so the status outlives this service instance.
	 */
	private static final String	SHARED_PREFS_KEY			= "com.zalrabex.music90s.radio.Radio81520.PlaylistManager";
	private static final String	SP_KEY_STATUS				= "STATUS";

	private static final long	DEFAULT_PLAYLIST_MAX_AGE	= DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it survives between intents and service instances; LOAD, EXPAND and
	 * setCurrentPlaylist write it, while EXPAND and SAVE read it.
	 */
	private static Playlist		currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never reset, so once set it affects every later intent this instance handles.
	 */
	private volatile boolean	cancelled;

	private LocalBroadcastManager	broadcastManager;

	/**
	 * In-memory copy of the last status. getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus	status						= PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save and each expand; onDestroy and onStartCommand cancel whichever
	 * one is current.
	 */
	private volatile PlaylistLoader		loader;
	private volatile PlaylistExpander	expander;

	public Radio81520_PlaylistManager()
	{
		super("Radio81520_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of zero, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(
				Radio81520_PlaylistManager.ACTION_LOAD, null, context,
				Radio81520_PlaylistManager.class);
		intent.putExtra(Radio81520_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Reads and parses the file and sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING;
	 * only a FRESH result is returned and passed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMS)
	{
		Playlist p = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so time spent loading is not counted in the playlist's
				// age.
				long now = System.currentTimeMillis();

				// Load playlist from filesystem.
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMS = now - loader.timestamp;
					// Example: a file stamped two hours ago gives ageMS 7,200,000, which is within
					// the one-day default of 86,400,000, so it is FRESH. A stamp later than now
					// gives a negative age and is STALE unless maxAgeMS is zero or less.
					if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS))

					{
						// Parse playlist into a playlist object.
						p = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);
					}
					else setStatus(PlaylistStatus.STALE);

				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch (FileNotFoundException e2)
			{ // Target playlist doesn't exist in filesystem.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		// Null when the playlist was stale, missing, unreadable, cancelled or failed. A cancelled
		// read leaves the status at LOADING; a failed one sets ERROR_LOADING.
		return (p);
	}

	/**
	 * Reads status value from shared preferences.
	 * 
	 * @return Status stored in SP_KEY_STATUS.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returned unchanged when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = context
				.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			String statusStr = null;
			if (sharedPref.contains(SP_KEY_STATUS) == true)
			{
				statusStr = sharedPref.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// The stored string comes from status.name() in putStatus, so valueOf maps it back
				// to the same constant.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}

		return (status);
	}

	public static String getActionPrefix()
	{
		return (ACTIONS_PREFIX);
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	private void savePlaylist(final Playlist playlist,
			final String filename)
	{
		boolean completed = false;

		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING branch
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{

			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			// Attempt to save playlist to filesystem.
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				completed = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached both on bad arguments and on an IOException; the error broadcast carries the
		// filename, which may be null.
		if (!completed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}

	}

	/**
	 * Keeps the field and the preferences copy in step. broadcastError reads the field, so callers
	 * set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(SP_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPref = getSharedPreferences(
				SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus elsewhere sees the value once
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Uses the status set just before this call, so the kind of error reported depends on the
		// caller having called setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	/**
	 * These helpers read the persisted status, so any component with a context can call them, even
	 * when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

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
		// Skipped while SAVING, so a save in progress is not marked cancelled; a running or
		// pending load is.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (Radio81520_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Set before any checks, so isLoadingOrExpanding reports true from here until a
				// result status replaces it.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Radio81520_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(Radio81520_PlaylistManager.EXTRA_MAX_AGE_MS,
						Radio81520_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE);
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was parsed. A cancelled expander left
					// from an earlier request also counts here.
					if (cancelled || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{
							// Keep loaded playlist for later expanding and saving.
							Radio81520_PlaylistManager.currentPlaylist = p;

							Intent notifyIntent = new Intent();

							notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else
					// p == null
					{
						Intent notifyIntent = new Intent();

						notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
						notifyIntent.putExtra(EXTRA_STATUS, status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notifyIntent);
					}
				}
				else
				// Missing filename.
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Radio81520_PlaylistManager.ACTION_EXPAND.equals(action))
			{

				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call from another thread during
				// expansion does not change which playlist is expanded.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					Playlist p = null;
					String originalPlaylistId = playlist.id;
					// Each ID names a string-array resource that is read further down.
					int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// save is true only when the extra asks for it and the filename is not the
					// empty string.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Catches a CANCEL that arrived before this intent ran; the return skips the
					// rest and leaves currentPlaylist unchanged.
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
							String[] files, titles, descriptions;

							// The expander keeps the original id and name, and the four fields
							// copied next carry over the rest of the metadata.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								files = resources.getStringArray(filesArrayID);
								titles = resources.getStringArray(titlesArrayID);
								descriptions = resources.getStringArray(descriptionsArrayID);
								String[] trackTypes = resources.getStringArray(trackTypesArrayID);

								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.artwork = playlist.artwork;

								// If getResources returns null, p stays null and the code falls
								// through to ERROR_EXPANDING below.
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}


					// As in LOAD, cancellation takes priority over a playlist that was built.
					if (this.expander != null && this.expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, originalPlaylistId);
					}
					else if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Passes the expanded playlist. currentPlaylist switches to p below.
						AudioService.onPlaylistExpanded(p);

						if (p != null)
						{
							Intent notifyIntent = new Intent();

							notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep expanded playlist for later saving.
							Radio81520_PlaylistManager.currentPlaylist = p;

							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

							broadcastManager.sendBroadcast(notifyIntent);
						}

						// Runs on the same worker thread after EXPANDED is broadcast, so the
						// status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							// Save expanded playlist to file.
							savePlaylist(p, filename);
					}
					else
					// Error expanding playlist.
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, originalPlaylistId);
					}
				}
				else
				// No playlist to expand.
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (Radio81520_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself; a null currentPlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Radio81520_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			}
			else if (Radio81520_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		if (intent != null)
		{
			String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, while onHandleIntent may
			// still be busy with an earlier request.
			if (Radio81520_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Cancel any running load or expand and stop the service.
				cancelled = true;

				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null)
					expander.cancel();

				// Stopping the service leads to onDestroy, which cancels a running loader again
				// unless the status is SAVING.
				stopSelf();
			}
		}

		// Queues every intent for onHandleIntent, including CANCEL, which does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
