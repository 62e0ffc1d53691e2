/*
 * Runs playlist work in the background, one queued intent at a time: loading a saved playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving it,
 * with each outcome reported through local broadcasts. Every step records a PlaylistStatus, both
 * in a field and in a private shared-preferences file, so the static helpers can read progress
 * from any context. A successful load stores the playlist in the static currentPlaylist. EXPAND
 * reads it and replaces it with the expanded playlist, and SAVE writes whatever it holds, so both
 * depend on an earlier successful load. CANCEL is acted on in onStartCommand, before it reaches
 * the queue, by flagging the loader or expander and stopping the service.
 */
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

public class Radio77441_PlaylistManager extends IntentService
{
	public static final String	ACTION_LOAD														= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.LOAD";
	public static final String	ACTION_CANCEL													= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.CANCEL";
	public static final String	ACTION_EXPAND													= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.EXPAND";
	public static final String	ACTION_SAVE														= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.SAVE";
	public static final String	BROADCAST_ERROR													= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.ERROR";
	public static final String	BROADCAST_PLAYLIST_LOADED										= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED									= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED										= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED										= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	EXTRA_MAX_AGE_MILLISECS											= "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILENAME													= "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID												= "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS													= "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	public static final String	EXTRA_FILES_RES_ID												= "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID												= "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID										= "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID										= "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING										= "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. This is the max age a LOAD uses when its intent carries no
	 * max-age extra.
	 */
	static final long			DAY_MILLISECS													= 86400000;

	private static final String	PREF_STATUS														= "STATUS";
	private static final String	PREF_PREFIX														= "com.zalrabex.music90s.radio.Radio77441.PlaylistManager.";

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;

	private LocalBroadcastManager	broadcasts;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. The next three fields are volatile for the same reason.
	 */
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;
	private volatile PlaylistLoader	loader;
	private volatile PlaylistExpander	expander;

	public Radio77441_PlaylistManager()
	{
		super("Radio77441_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio77441_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness test, so a saved file of any age is
		// accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Returns the playlist only when the loader finished uncancelled, did not fail, and is within
	 * maxAge. Otherwise it returns null and sets STALE, ERROR_LOADING or NOT_FOUND. On
	 * cancellation it leaves the status for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		PlaylistStatus errorStatus = null;
		loader = new PlaylistLoader();

		if(loader != null)
		{
			try
			{
				// Taken before load runs, so the age is measured from when loading began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;

					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge, so the result is STALE and null. A timestamp in the
					// future gives a negative age, which is also treated as stale.
					if(maxAge > 0 && (age < 0 || age > maxAge))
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
				else if(!loader.isCancelled())
				{
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch(FileNotFoundException fnf)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException io)
			{
				io.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if(errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN if none was ever written. valueOf throws if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio77441.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the last persisted status. A LOADING or EXPANDING value written by an
	 * instance that ended mid-task stays there until another status replaces it.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		return PREF_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while SAVING, so a save in progress can finish. The expander is
	 * cancelled in every state.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so even an immediate error first passes through
				// LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Also catches a CANCEL that arrived while loadPlaylist was running, since
					// onStartCommand sets these flags from the main thread.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a successful load. A failed or
								// stale load keeps the previous one.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcasts.sendBroadcast(i);
							}
						}
						else
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is whatever loadPlaylist set, so receivers can tell
							// STALE from NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcasts.sendBroadcast(i);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;

				if(unexpanded == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = unexpanded.id;
					// The sender must supply all four ids as string-array resources. A missing
					// extra becomes 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Nothing here clears cancelled, so after a CANCEL every later intent
					// handled by the same instance also ends cancelled.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					}
					else if(unexpanded != null)
					{
						final Resources resources = getResources();

						if(resources != null)
						{
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// addTracks and build run.
							expander = new PlaylistExpander(unexpanded.id, unexpanded.name);

							if(expander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata comes from the loaded playlist. Only the tracks come
								// from the resources.
								expander.url = unexpanded.url;
								expander.title = unexpanded.title;
								expander.description = unexpanded.description;
								expander.genre = unexpanded.genre;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the null test, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// tracks.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcasts.sendBroadcast(i);
						}

						if(saveAfterExpanding)
						{
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Setting SAVING first makes onDestroy leave the save loader running.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives. That lets CANCEL take effect while an
	 * earlier intent is still being handled, instead of waiting its turn in the queue. The CANCEL
	 * intent is still passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is written first, then commit() persists the value synchronously, so getStatus
	 * sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio77441.PlaylistManager", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Failure here broadcasts ERROR_SAVING with the filename, if any, but no playlist id.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later CANCEL or onDestroy acts on this save loader
			// rather than the earlier load loader.
			loader = new PlaylistLoader(playlist);

			if(loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch(IOException io)
			{
				io.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcasts.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS carries the current status name so receivers can tell error and cancellation
	 * kinds apart. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcasts.sendBroadcast(intent);
	}
}
