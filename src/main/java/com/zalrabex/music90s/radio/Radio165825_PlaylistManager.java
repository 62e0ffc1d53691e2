package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread so it can reach work already in progress. Every status
 * change is written to preferences so other components can read it through the static helpers.
 */
public class Radio165825_PlaylistManager extends IntentService
{
	// intent actions and extras
	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Actions and broadcasts share this prefix. The extras use their own keys, so changing it
	 * leaves extra names as they are.
	 */
	public final static String PLAYLIST_MANAGER_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio165825.PlaylistManager.";
	public final static String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

	public final static String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	public final static String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

	// name of the preferences file holding the status
	private final static String PREFS_NAME = "com.zalrabex.music90s.radio.Radio165825.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	// current status of this service
	private volatile PlaylistStatus status;

	// optional to cancel the current processing
	private volatile boolean cancelled;

	// the current playlist - shared between activities and services
	private static Playlist currentPlaylist;

	// the current loader - if processing a LOAD
	private volatile PlaylistLoader loader = null;

	// the current expander - if processing an EXPAND
	private volatile PlaylistExpander expander = null;

	public Radio165825_PlaylistManager()
	{
		super("Radio165825_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the playlist is used
	 * however old it is. Intents without this extra get 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String strFilename)
	{
		Intent msgIntent = new Intent(Radio165825_PlaylistManager.ACTION_LOAD, null, context, Radio165825_PlaylistManager.class);

		msgIntent.putExtra(Radio165825_PlaylistManager.EXTRA_FILENAME, strFilename);
		msgIntent.putExtra(Radio165825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return msgIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, throws or is too old, and the status then
	 * tells which. Only a fresh result is handed to AudioService.
	 */
	private Playlist loadPlaylist(String strFilename, long lMaxAge)
	{
		Playlist playlist = null;

		// create the loader for this thread
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// get age
				long lNow = System.currentTimeMillis();

				// load the playlist
				loader.load(this, strFilename);

				if ((loader.isCancelled()) || (loader.hasFailed()))
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// see how old the loaded list is
				long lAge = lNow - loader.timestamp; // the timestamp is in the Loader
				// Checked only when lMaxAge is positive. A negative age, meaning a stamp later
				// than now, also counts as stale. Example: lMaxAge 86400000 with a stamp 90000000
				// ms old gives STALE and a null result.
				if ((lMaxAge > 0) && ((lAge < 0) || (lAge > lMaxAge))) // too old
				{
					// cannot return it - will be null
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

                    // save static list
                    AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read from preferences rather than the field, so callers need no service instance. valueOf
	 * throws on a stored name that is no longer a PlaylistStatus constant, so renaming constants
	 * breaks values already saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get status from preferences file
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String strFilename)
	{
		// Null or empty input ends in ERROR_SAVING plus an error broadcast, and nothing is
		// written.
		if ((playlist == null) || (strFilename == null) || ("".equals(strFilename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFilename, null);
		}
		else
		{
			// SAVING must be set before save() starts. onDestroy skips cancelling the loader in
			// this state so a save in progress is not cut off.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, strFilename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(strFilename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(strFilename, null);
			}
		}
	}

	/**
	 * Every change also goes to preferences so the static getStatus and is... helpers see it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void saveStatus(String strKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(strKey, status.name());
				// commit writes synchronously, so the value is stored before the caller's next
				// step, such as a broadcast, runs.
				edit.commit();
			}
		}
	}

	private void broadcastError(String strFilename, String strId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers set the failure status first and broadcast after.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (strFilename != null)
		{
			intent.putExtra(Radio165825_PlaylistManager.EXTRA_FILENAME, strFilename);
		}
		if (strId != null)
		{
			intent.putExtra(Radio165825_PlaylistManager.EXTRA_PLAYLIST_ID, strId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String strFilename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, strFilename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// convenience function
	static boolean isExpanding(ContextWrapper context)
	{
		boolean bExpanding = false;
		PlaylistStatus status = Radio165825_PlaylistManager.getStatus(context);

		if (status == PlaylistStatus.EXPANDING)
		{
			bExpanding = true;
		}

		return bExpanding;
	}

	// convenience function
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean bIsActive = false;
		PlaylistStatus status = Radio165825_PlaylistManager.getStatus(context);

		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			bIsActive = true;
		}

		return bIsActive;
	}

	// convenience function
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean bIsActive = false;
		PlaylistStatus status = Radio165825_PlaylistManager.getStatus(context);

		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			bIsActive = true;
		}

		return bIsActive;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); // 用于和本app的其它组建发信息，一般是Activity相关的
	}

	@Override
	public void onDestroy()
	{
		// gently stop the loader and expander if they are still active
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			// load a playlist by filename
			String strFilename = intent.getStringExtra(Radio165825_PlaylistManager.EXTRA_FILENAME);

			// see how old the playlist is - regeneate it if older than this (by default, 24 hours)
			long lMaxAge = intent.getLongExtra(Radio165825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if ((strFilename == null) || ("".equals(strFilename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(strFilename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(strFilename, lMaxAge);
				// Checked after loading because CANCEL can arrive through onStartCommand while
				// load() runs.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(strFilename, null);
				}
				else if (playlist != null)
				{
					// save current playlist so we can access it in future, including saving/expanding
					if (playlist != null)
					{
						// need to use broadcastManager otherwise the activity may not be running and context still open
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist; // Playlist里的item的url等不变的地方啥的，就存成全局静态变量用吧
						intentBroadcast.putExtra(EXTRA_FILENAME, strFilename);
						intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
				else
				{
					// notify the UI of an error
					// need to use broadcastManager otherwise the activity may not be running
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded, for example STALE when the file was
					// older than the max age.
					intentBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentBroadcast.putExtra(EXTRA_FILENAME, strFilename);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// save a playlist by filename (uses last loaded playlist)
			Playlist playlist = getCurrentPlaylist();
			String strFilename = intent.getStringExtra(Radio165825_PlaylistManager.EXTRA_FILENAME);

			savePlaylist(playlist, strFilename);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// expand the current playlist into a new playlist object and optionally save it
			Playlist playlistPrev = getCurrentPlaylist();

			if (playlistPrev == null)
			{
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Kept for the error broadcasts sent after expansion.
			String strPrevId = playlistPrev.id;
			Playlist playlist = null;

			// the list of files and titles to add
			int nResIdFiles = intent.getIntExtra(Radio165825_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int nResIdTitles = intent.getIntExtra(Radio165825_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int nResIdDescriptions = intent.getIntExtra(Radio165825_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int nResIdTrackTypes = intent.getIntExtra(Radio165825_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

			// filename is blank if not to be saved
			String strFilename = intent.getStringExtra(Radio165825_PlaylistManager.EXTRA_FILENAME);
			boolean bSaveAfterExpanding = intent.getBooleanExtra(Radio165825_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			// An empty filename disables saving. A null filename with the flag set reaches
			// savePlaylist and ends in ERROR_SAVING.
			if ("".equals(strFilename))
			{
				bSaveAfterExpanding = false;
			}

			// expand the playlist
			if (this.cancelled)
			{
				// expanding was cancelled, do not process it further
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistPrev.id);
				return;
			}
			else if (playlistPrev != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					expander = new PlaylistExpander(playlistPrev.id, playlistPrev.title);

					if (expander != null)
					{
						String[] arrayFiles = res.getStringArray(nResIdFiles);
						String[] arrayTitles = res.getStringArray(nResIdTitles);
						String[] arrayDescriptions = res.getStringArray(nResIdDescriptions);
						String[] arrayTrackTypes = res.getStringArray(nResIdTrackTypes);
						expander.fallbackArtUrl = playlistPrev.fallbackArtUrl;
						expander.fallbackTitle = playlistPrev.fallbackTitle;
						expander.fallbackArtist = playlistPrev.fallbackArtist;
						expander.fallbackDescription = playlistPrev.fallbackDescription;
						playlist = expander.addTracks(arrayFiles, arrayTitles, arrayDescriptions, arrayTrackTypes).build();
					}
				}
			}

			// Cancellation during addTracks wins, so any playlist built is discarded and never
			// published.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, strPrevId);
				return;
			}

			// at this point, the new list exists, so publish it and save it if requested
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// tell the AudioService
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null)
				{
					// notify the UI, which has a new playlist
					// need to use broadcastManager otherwise the activity may not be running and still intended to be open
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so a later SAVE works on the expanded
					// list.
					currentPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}

				// Saving comes after publishing, so the status moves on from EXPANDED to SAVING
				// and then SAVED or ERROR_SAVING.
				if (bSaveAfterExpanding)
				{
					this.savePlaylist(playlist, strFilename);
				}
			}
			else
			{
				// notify the UI
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, strPrevId);
			}
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// the cancel action gets acted upon in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts while onHandleIntent is
	 * still busy with earlier work. When the queued CANCEL later reaches onHandleIntent, it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// flag checked by the worker thread in onHandleIntent
				cancelled = true;
				
				// gentle stop the current background loader
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// cancel the current expander
				if (expander != null)
				{
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
