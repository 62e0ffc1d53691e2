/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a playlist file and checks its age. An EXPAND intent builds a larger playlist from the current
 * one plus string-array resources. A SAVE intent writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static query
 * methods can read it from any context, and results go out as local broadcasts while the loaded or
 * expanded playlist is kept in a static field shared with callers.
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

/**
 * A service for managing playlists in the background.
 */
public class Radio85951_PlaylistManager extends IntentService
{
	/**
	 * Request actions handled one at a time in onHandleIntent; CANCEL is acted on earlier, in
	 * onStartCommand, on the main thread.
	 */
	private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.action.CANCEL";
    /**
     * Actions of the local broadcasts this service sends to report its results.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys; the four resource-id extras name the string arrays that EXPAND feeds to
	 * the expander.
	 */
	private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";

	/** Maximum default age of locally-stored playlist before considered "stale" */
	private static final long MAX_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED broadcast send its name, so it must be set before they
     * run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared-preferences file that holds the persisted status under the key STATUS.
	 */
	private static String PREFS_NAME = "com.zalrabex.music90s.radio.Radio85951.PlaylistManager";
	public static String getActionPrefix() { return PREFS_NAME + "."; }

    /**
     * Static so it outlives each service instance; EXPAND and SAVE work from it, and LOAD and
     * EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is used however old its file is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio85951_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
    static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Checks if the playlist manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks if the playlist manager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gets the playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Reads the status persisted by saveStatus rather than the instance field, so callers
        // without a reference to the running service can query it; with no stored value it reports
        // UNKNOWN. The stored text is written as status.name(), which valueOf maps back.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

	public Radio85951_PlaylistManager()
	{
		super("Radio85951_PlaylistManager");
	}

    /**
     * Loads a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;

		// This stays UNKNOWN on the normal paths so the check below does not overwrite FRESH or
		// STALE. Only the catch blocks and a failed loader change it. A loader that reports
		// cancelled without throwing leaves the status as it was.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		try
		{
			// Taken before the load, so age is measured from the start of the request, not from
			// when reading finished.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
            {
				long playlistLastModified = loader.timestamp;
				// Example: with maxAgeMillisecs of 86,400,000 (one day), a file stamped 90,000,000
				// ms before now is STALE, and so is one stamped in the future, giving a negative
				// age; with maxAgeMillisecs 0 neither case is tested.
				long age = now - playlistLastModified;
				// If a max age was specified and this playlist is too old then bail out
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (!loader.isCancelled())
			{
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException extends IOException, so its catch must stay before the
			// IOException one for a missing file to map to NOT_FOUND.
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}

		if (status != PlaylistStatus.UNKNOWN)
			setStatus(status);

        return playlist;
    }

    /**
     * Saves the given playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or a null or empty filename ends the save with ERROR_SAVING and an
        // error broadcast, which then carries no filename extra if it was null.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            return;
        }

		setStatus(PlaylistStatus.SAVING);

        // Stored in the field so onDestroy can see it; while status is SAVING, onDestroy leaves
        // this loader alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}

        try
        {
            loader.save(this, filename);
			// SAVED is committed before broadcasting, so the persisted status is already final
			// when receivers hear of the save.
			setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
    }

	/**
	 * Sets the current status of the playlist manager to the given value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field serves broadcasts from this instance; the preferences copy serves the static
		// getStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts a playlist saved event.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Saves the playlist manager's status.
     */
    private void saveStatus(String statusKey, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

	/**
	 * Broadcasts an error event.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field tells receivers which failure this was, for example
        // CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        
		// Every broadcast method uses this, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
		// A save in progress is not interrupted when the service is destroyed, but a pending or
		// running load is; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker thread, so
		// cancellation flags the running loader and expander directly instead of waiting in the
		// queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles intents sent to the service.
	 */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        	return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
			// LOADING is persisted first so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 86,400,000 ms (24 * 60 * 60 * 1000, one
            // day); createLoadIntent always sends 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISECS);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancel sources turns the outcome into CANCELLED_LOADING, even if a
			// playlist was read.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null)
			{
				if (loadedPlaylist != null)
				{
					Intent intnt = new Intent();
					intnt.setAction(ACTION_PLAYLIST_LOADED);
					intnt.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the base for later EXPAND and SAVE intents.
					currentPlaylist = loadedPlaylist;
					intnt.putExtra(EXTRA_FILENAME, filename);
					intnt.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					broadcastManager.sendBroadcast(intnt);
				}
			}
			else
			{
				Intent intnt = new Intent();
				intnt.setAction(ACTION_PLAYLIST_NOT_LOADED);
				intnt.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING after a failure.
				intnt.putExtra(EXTRA_STATUS, status.name());
				intnt.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intnt);
			}
        }
		else if (ACTION_EXPAND.equals(action))
		{
			// EXPANDING makes isExpanding, isLoadingOrExpanding and isSavingOrExpanding all report
			// true.
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on whatever playlist LOAD, EXPAND or setCurrentPlaylist last
			// stored; with none it fails with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;

            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is true and the filename is not empty; a null
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The expander keeps the base playlist's id and name and copies its
					// description, artwork, category and options, then receives the four string
					// arrays through addTracks before build produces the new playlist.
					playlistExpander = new Playlist.PlaylistExpander(playlistId, playlist.name);
					if (playlistExpander != null)
					{
						String files[] = resources.getStringArray(filesId);
						String titles[] = resources.getStringArray(titlesId);
						String descriptions[] = resources.getStringArray(descriptionsId);
						String trackTypes[] = resources.getStringArray(trackTypesId);
						playlistExpander.description = playlist.description;
						playlistExpander.artwork = playlist.artwork;
						playlistExpander.category = playlist.category;
						playlistExpander.options = playlist.options;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives during addTracks or build is reported instead of the result,
			// even when build returned a playlist.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

            if (expandedPlaylist != null)
            {
				// EXPANDED is set before AudioService is told and before the optional save, which
				// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, which also goes to currentPlaylist
                // and to the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					Intent intnt = new Intent();
					intnt.setAction(ACTION_PLAYLIST_EXPANDED);
					intnt.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					intnt.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(intnt);
				}

                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else
            {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
            }
		}
        else if (ACTION_SAVE.equals(action))
        {
			// Set here as well as in savePlaylist, so a null playlist or filename still passes
			// through SAVING before ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
        	// Cancel handled directly in onStartCommand()
        }
    }
}
