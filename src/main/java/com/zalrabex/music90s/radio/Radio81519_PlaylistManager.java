/*
 * Runs playlist jobs one at a time on an IntentService worker thread and reports each outcome
 * through local broadcasts. The jobs load a playlist from a file, expand it with tracks from
 * string-array resources, or save it to a file. onHandleIntent dispatches by action. A load fills
 * the static current playlist, and expanding and saving then read and replace it, so a load
 * normally has to come first. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static getStatus helpers can report progress to any component.
 * Cancellation arrives through onStartCommand on the main thread and reaches the running job
 * through volatile fields and the loader and expander objects.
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

public class Radio81519_PlaylistManager extends IntentService
{
	/**
	 * All four actions and the broadcast names are built on this prefix; getActionPrefix exposes
	 * it so callers can match them.
	 */
	private static final String PREFIX = "com.zalrabex.music90s.radio.Radio81519.PlaylistManager.";

	// имя файла SharedPreferences и ключ, под которым хранится статус
	private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio81519.PlaylistManager";
	/**
	 * setStatus stores the enum constant's name under this key and getStatus reads it back with
	 * valueOf, so only names written through status.name() belong here.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD    = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND  = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE    = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL  = PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	public static final String BROADCAST_ERROR      = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME        = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum playlist age for a load. Zero or negative accepts a playlist of any age; when the
	 * extra is absent, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not empty, as the EXPAND branch checks.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS               = EXTRA_PREFIX + "STATUS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int, so it is computed
	 * without overflow before widening to long.
	 */
	public static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	public static String getActionPrefix() {return PREFIX;}
	//-----------------------------------------------------------------------
	// Статические методы
	//-----------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
		{
		// The explicit component makes startService deliver this intent to this service, and the
		// action selects the LOAD branch in onHandleIntent.
		Intent result = new Intent(ACTION_LOAD, null, context, Radio81519_PlaylistManager.class);

			result.putExtra(EXTRA_FILENAME, filename);
			// An age limit of 0 turns off the freshness check in loadPlaylist, so a load started
			// from here accepts a playlist file of any age.
			result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
		}
	//-----------------------------------------------------------------------
	static private Playlist currentPlaylist;
	//-----------------------------------------------------------------------
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread replaces it; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Expander of the latest EXPAND job, cancelled from the main thread in the same way as the
	 * loader.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL intent; the load branch checks it after loading and the expand branch before
	 * expanding, turning the outcome into a CANCELLED status.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy; setStatus
	 * keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the playlist only if the loader finished, was not cancelled and the file is fresh
	 * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, though a
	 * cancelled loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
		{
		Playlist result;
			playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
			{
				try
					{
					// Taken before loading, so the age is measured from the start of the load
					// rather than its end.
					final long currentTimeMillis = System.currentTimeMillis();
					playlistLoader.load(this, fileName);

					if (playlistLoader.isCancelled()) {result = null;}
						else
						if (playlistLoader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING); result = null;}
						else
							{
							// возраст плейлиста относительно момента начала загрузки
							long ageMillisecs = currentTimeMillis - playlistLoader.timestamp;

							// Take maxAgeMillisecs 86,400,000. A file stamped 3,600,000 ms before
							// the start is accepted. One stamped 90,000,000 ms before, or stamped
							// after the start so its age is negative, becomes STALE. With 0 the
							// age is not checked.
							if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)
								{
								result = playlistLoader.getPlaylist(this);
								setStatus(PlaylistStatus.FRESH);

								// AudioService is told about the fresh playlist here, before
								// onHandleIntent makes it current and broadcasts it.
								AudioService.onPlaylistLoaded(result);
								}
								else
								{
								setStatus(PlaylistStatus.STALE);
								result = null;
								}
							}
					}
				catch (FileNotFoundException e)
					{
					// A missing file is reported as NOT_FOUND, apart from other read failures,
					// because FileNotFoundException is caught before its superclass IOException.
					setStatus(PlaylistStatus.NOT_FOUND);
					result = null;
					}
				catch (IOException e)
					{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_LOADING);
					result = null;
					}
			}
			else {result = null;}
		return result;
		}

	/**
	 * Every status change goes through here, so after each call the field and the
	 * SharedPreferences copy hold the same value.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
			// записываем статус в SharedPreferences
			putStatus(PREFS_KEY_STATUS, status);
		}
	private void putStatus(String key, PlaylistStatus status)
		{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString(key, status.name());
				// commit writes to storage before returning, so the new status is persisted before
				// the job goes on.
				editor.commit();
				}
			}
		}
	/**
	 * Reads only the persisted status, so it works from any component and still reports the last
	 * value written after the service has stopped; UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
		{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			{
			if (prefs.contains(PREFS_KEY_STATUS)) {result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));}
			}
		return result;
		}
	/**
	 * True while a load or an expansion is recorded as in progress; like the two helpers below, it
	 * relies only on the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper owner)
		{
		boolean result;
		final PlaylistStatus playlistStatus = getStatus(owner);
			result = playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
		return result;
		}
	static boolean isSavingOrExpanding(ContextWrapper owner)
		{
		boolean result;
		final PlaylistStatus playlistStatus = getStatus(owner);
			result = playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
		return result;
		}
	static boolean isExpanding(ContextWrapper owner)
		{
		boolean result;
		final PlaylistStatus playlistStatus = getStatus(owner);
			result = playlistStatus == PlaylistStatus.EXPANDING;
		return result;
		}

	/**
	 * This static playlist is shared by every instance and caller; a successful load or expansion
	 * replaces it, and EXPAND and SAVE work on it.
	 */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	//-----------------------------------------------------------------------
	public Radio81519_PlaylistManager()
		{
		// The name passed to IntentService names its worker thread.
		super(Radio81519_PlaylistManager.class.getSimpleName());

		}
	//-----------------------------------------------------------------------
	// Implemented Methods
	//-----------------------------------------------------------------------
	@Override
	public void onCreate()
		{
		super.onCreate();

			// Ready before any intent is handled, since onCreate runs before onStartCommand and
			// the worker thread.
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
	//-----------------------------------------------------------------------
	// Destroys an IntentService.  Invoked by the system.
	@Override
	public void onDestroy()
		{
		// While saving, the loader is left alone so the save is not marked cancelled; otherwise a
		// pending or running load is cancelled, and a pending or running expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING)
			{
			if (playlistLoader != null) {if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
			}
		// Останавливаем расширение плейлиста
		if (playlistExpander != null) {if (playlistExpander.isPending() || playlistExpander.isRunning()) {playlistExpander.cancel();}}
		super.onDestroy();
		}
	//-----------------------------------------------------------------------
	// Start a request to perform a job
	//
	// Called by the Service Manager to make a request to run the job.
	// Should not be called directly by the application.
	// @param intent    An Intent describing the service job.
	// @param startId   A unique integer representing this specific request to start.
	// Use with stopSelfResult(int).
	@Override
	public int onStartCommand(Intent intent, int intentFlags, int startId)
		{
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes
		// effect at once even while the worker thread is busy with an earlier job.
		if (intent != null)
			{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				{
				cancelled = true;

				if (playlistLoader != null)
					{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				if (playlistExpander != null) {playlistExpander.cancel();}

				// Asks the service to stop; onDestroy then cancels the loader or expander if still
				// active.
				stopSelf();
				}
			}
		// Every intent, CANCEL included, is still passed to IntentService for queueing;
		// onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, intentFlags, startId);
		}
	//-----------------------------------------------------------------------
	// IntentService Overrides
	//-----------------------------------------------------------------------
	// This method is invoked on the worker thread with a request to process.
	// Only one Intent is processed at a time, but the processing happens on
	// a worker thread that runs independently from other application logic.
	// So, if this code takes a long time, it will hold up other requests to
	// the same IntentService, but it will not hold up anything else.
	// When all requests have been handled, the IntentService stops itself,
	// so you should not call {@link #stopSelf}.
	//
	// @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Each branch sets an in-progress status first, so the static helpers report it for as
		// long as the job runs.
		if (intent != null)
			{
			Intent broadcast;
			final String action = intent.getAction();
			if (action != null)
				{
				if (ACTION_LOAD.equals(action))
					{
					setStatus(PlaylistStatus.LOADING);

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Without the extra the one-day default applies; createLoadIntent always sets
					// 0 instead.
					final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);

					// A null or empty file name ends the load at once with ERROR_LOADING and an
					// error broadcast.
					if (fileName != null && !fileName.equals(""))
						{
						final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

						// Cancellation wins over the result: even a playlist that did load is
						// dropped, and CANCELLED_LOADING goes out as an error broadcast.
						if (cancelled
						 || playlistLoader != null && playlistLoader.isCancelled()
						 || playlistExpander != null && playlistExpander.isCancelled()
							)
							{
							setStatus(PlaylistStatus.CANCELLED_LOADING);

							broadcastError(fileName, null);
							}
							else
							if (playlist != null)
								{
										if (playlist != null)
										{
									(broadcast = new Intent()
											).setAction(BROADCAST_PLAYLIST_LOADED)
											.addCategory(Intent.CATEGORY_DEFAULT);
									// The current playlist is set before the broadcast is sent, so
									// receivers that call getCurrentPlaylist get the new one.
									setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
										}
								}
								else
								{
								(broadcast = new Intent()
										).setAction(BROADCAST_PLAYLIST_NOT_LOADED)
										.addCategory(Intent.CATEGORY_DEFAULT)
										.putExtra(EXTRA_STATUS, status.name());
								// The status extra says why nothing was returned: STALE,
								// NOT_FOUND or ERROR_LOADING.
								broadcast.putExtra(EXTRA_FILENAME, fileName);

								broadcastManager.sendBroadcast(broadcast);
								}
						}
						else
						{
						setStatus(PlaylistStatus.ERROR_LOADING);

						broadcastError(fileName, null);
						}
					}
					else
				if (ACTION_EXPAND.equals(action))
				//-----------------------------------------------------------------------------------------------------------------------
				// Расширяем и загружаем плейлист
				//-----------------------------------------------------------------------------------------------------------------------
				{
				// EXPANDING is set before any check, so isExpanding is true for the whole job,
				// failing cases included.
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from an earlier load or expansion; with none,
				// the job ends with ERROR_EXPANDING and an error broadcast without a file name or
				// id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
					{
					final String id = playlist.id;
					Playlist result = null;
					// Resource ids default to 0 when absent, yet each of the four is passed to
					// getStringArray, so all of them must name string arrays.
					final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is turned off for an empty file name; a null name keeps the extra's
					// value, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before expansion starts ends the job without touching the
					// current playlist.
					if (this.cancelled)
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// выводим уведомление, что расширение плейлиста отменено пользователем
					broadcastError(null, playlist.id);
					return;
					}
					else
					if (playlist != null) {final Resources resources;
					if ((resources = getResources()) != null)
						{
						// The expander takes the current playlist's id and name, and below its
						// description, language, genre and image URL, so the expanded playlist
						// keeps that identity.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
						final String[] files = resources.getStringArray(files_id);
						final String[] titles = resources.getStringArray(titles_id);
						final String[] descriptions = resources.getStringArray(descriptions_id);
						final String[] trackTypes = resources.getStringArray(trackTypes_id);

						playlistExpander.description = playlist.description;

						playlistExpander.language = playlist.language;
						playlistExpander.genre = playlist.genre;
						playlistExpander.imageUrl = playlist.imageUrl;

						result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						}
						}
					// A cancel during the build wins over its result, as in the load branch.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// выводим уведомление, что расширение плейлиста отменено пользователем
					broadcastError(null, id);
					}
					else
					if (result != null)
					{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist before it becomes current and is
					// broadcast.
					AudioService.onPlaylistExpanded(result);
					if (result != null)
					{
					(broadcast = new Intent()
					).setAction(BROADCAST_PLAYLIST_EXPANDED)
					.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(result);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcast);
					}

					// The save runs in this same job, after the EXPANDED broadcast, and moves the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {savePlaylist(result, fileName);}
					}
					else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// выводим уведомление об ошибке расширения плейлиста
					broadcastError(null, id);
					}
					}
					else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// выводим уведомление об ошибке расширения плейлиста
					broadcastError(null, null);
					}
				}
				//-----------------------------------------------------------------------------------------------------------------------
					else if (ACTION_SAVE.equals(action))
					{
					setStatus(PlaylistStatus.SAVING);
					// Saves the current playlist; with no current playlist or no file name,
					// savePlaylist sets and broadcasts ERROR_SAVING.
					savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
					}
					else if (ACTION_CANCEL.equals(action))
					{
					// отмена обрабатывается в onStartCommand()
					}
				}
			}
		}

	/**
	 * Failures and cancels all go out as this one broadcast; its status extra tells receivers
	 * which case it was, and the file name or playlist id is added only when known.
	 */
	private void broadcastError(String fileName, String playlistId)
		{
		final Intent broadcast;
						(broadcast = new Intent()
						).setAction(BROADCAST_ERROR)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {broadcast.putExtra(EXTRA_FILENAME, fileName);}
		if (playlistId != null) {broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);}

		broadcastManager.sendBroadcast(broadcast);
		}
	/**
	 * Sent only after the save returned without an IOException.
	 */
	private void broadcastPlaylistSaved(String fileName)
		{
		final Intent broadcast;
						(broadcast = new Intent()
						).setAction(BROADCAST_PLAYLIST_SAVED)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcast);
		}
	//-----------------------------------------------------------------------
	// Записать плейлист в файл
	//-----------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String fileName)
		{
		// Needs a playlist and a non-empty file name; otherwise ERROR_SAVING is set and broadcast
		// with whatever name was given.
		if (playlist != null && fileName != null && !"".equals(fileName))
			{
					setStatus(PlaylistStatus.SAVING);
					// The loader field is reused for saving; with the status at SAVING, onDestroy
					// leaves this loader running.
					playlistLoader = new Playlist.PlaylistLoader(playlist);
					if (playlistLoader != null)
					{
					try
					{
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(fileName);
					}
					catch (IOException e)
					{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(fileName, null);
					}
					}
			}
			else
			{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName, null);
			}
		}

}
