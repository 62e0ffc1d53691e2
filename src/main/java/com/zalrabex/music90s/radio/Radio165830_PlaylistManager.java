/*
 * Runs load, expand and save work for one shared station playlist on the IntentService worker
 * thread, one intent at a time, and reports each outcome as a local broadcast. The static
 * sharedPlaylist is the state other components share with this service. A successful load or
 * expand replaces it just before broadcasting, and a save writes whatever it holds. Each step
 * records a PlaylistStatus twice: in a volatile field that the broadcasts read, and in private
 * SharedPreferences that the static status checks read. Cancel intents are caught in
 * onStartCommand on the main thread, so they can flag the running loader or expander before the
 * queued work finishes.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously running a shared radio 
 * station's Playlist actions loading, expanding and saving.
 * <p>Broadcasts a message when each action ends, whether it succeeds or fails.
 */
public class Radio165830_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast string is the getActionPrefix value plus a suffix; because the
	 * prefix ends in a dot, ACTION_LOAD becomes the prefix followed by "action.LOAD".
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * The playlist file to read or write is used by load and save, and by expand only when saving
	 * after expanding.
	 */
	static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";

	/**
	 * Broadcast actions go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * EXTRA_STATUS holds PlaylistStatus.name(), the enum constant name, on not-loaded and error
	 * broadcasts.
	 */
	static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A max age of 0 or less means loadPlaylist accepts a playlist of any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four resource ids name string arrays read by the expand branch; when an extra is
	 * absent its value is 0.
	 */
	static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The loader, expander, cancelled flag and status fields are written on the worker thread and
	 * read from onStartCommand and onDestroy on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set true only in onStartCommand; it is checked after a load returns and before an expand
	 * starts.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// singleton station playlist
	private static Playlist sharedPlaylist;
	/**
	 * Assigned in onCreate; every broadcast method sends through it.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Creates a new instance.
     */
    public Radio165830_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio165830_PlaylistManager");
    }

	// intents /////////////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename) {
		// Puts a max age of 0L, so a load started from this intent keeps a playlist however old
		// its timestamp is.
		Intent intent = new Intent(Radio165830_PlaylistManager.ACTION_LOAD, null, context, Radio165830_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// status preferences //////////////////////////////////////////////////////

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the same preference file and "STATUS" key that saveStatus writes. A missing key
		// returns UNKNOWN, and valueOf maps the stored name back to the enum.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.zalrabex.music90s.radio.Radio165830.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// shared playlist ////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Replaces the shared playlist directly, with no status change and no broadcast.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from components
	 * that hold no service instance. After a finished expand the stored status is EXPANDED, so
	 * isExpanding returns false.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// life cycle //////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the saving loader that savePlaylist created, so it is
		// left alone; a running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			cancelLoad();
		}
		cancelExpand();
		super.onDestroy();
	}

	private void cancelLoad() {
		// Only a pending or running loader is marked; a finished loader keeps its final state.
		if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
	}

	private void cancelExpand() {
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	}

	// commands ////////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is skipped without touching the status.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request still briefly
				// reports loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio165830_PlaylistManager.EXTRA_FILENAME);
				// With the extra absent, the max age defaults to 86400000 ms, which is one day;
				// createLoadIntent always puts 0.
				final long maxAgeMillisecs = intent.getLongExtra(Radio165830_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					// no filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked first and wins over the result, so a loaded playlist is
				// then not made the shared one.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					// broadcastPlaylistLoaded makes the playlist the shared one, and the status
					// stays FRESH.
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels
					// in EXTRA_STATUS.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand shared playlist
				Playlist playlist = null;
				Playlist sharedPlaylist = Radio165830_PlaylistManager.sharedPlaylist;
				// Expanding works on the shared playlist, so it must have been loaded or set
				// first; if it is absent, the error broadcast carries neither a filename nor an
				// id.
				if (sharedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before any swap so that error broadcasts name the playlist
				// being expanded.
				final String playlistId = sharedPlaylist.id;
				// other expand values
				final int filesResId = intent.getIntExtra(Radio165830_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio165830_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Radio165830_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Radio165830_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				// save after expanding values
				final String filename = intent.getStringExtra(Radio165830_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns saving off whatever the extra says. A null filename with
				// the flag set still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename))
					? false
						: intent.getBooleanExtra(Radio165830_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sharedPlaylist.id);
					return;
				}
				else if ((sharedPlaylist != null) && (getResources() != null)) {
					// The new expander takes the id and name from the constructor; title, image,
					// description and link are copied below; the tracks come from the four arrays
					// passed to addTracks.
					playlistExpander = new Playlist.PlaylistExpander(
							sharedPlaylist.id, sharedPlaylist.name);
					if (playlistExpander != null) {
						// extract String array values
						String[] files = getResources().getStringArray(filesResId);
						String[] titles = getResources().getStringArray(titlesResId);
						String[] descriptions = getResources().getStringArray(descriptionsResId);
						String[] trackTypes = getResources().getStringArray(trackTypesResId);
						// expand playlist
						playlistExpander.title = sharedPlaylist.title;
						playlistExpander.image = sharedPlaylist.image;
						playlistExpander.description = sharedPlaylist.description;
						playlistExpander.link = sharedPlaylist.link;
						playlist = playlistExpander.addTracks(files, 
								titles, descriptions, trackTypes)
								.build();
					}
				}
				// A cancel arriving through onStartCommand during addTracks or build leaves the
				// expander cancelled, and that takes priority even if build returned a playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// EXPANDED is stored before the notifications. If a save follows, the status
					// then moves to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// This passes the expanded playlist, before broadcastPlaylistExpanded swaps it
					// in as the shared playlist.
					AudioService.onPlaylistExpanded(playlist);
					// update the shared Playlist
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					// expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist turns a null shared playlist or a null or empty filename into
				// ERROR_SAVING plus an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist sharedPlaylist = Radio165830_PlaylistManager.sharedPlaylist;
				final String filename = intent.getStringExtra(Radio165830_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a long load or expand that is still running on the worker. The cancel intent is still
		// passed to super, which queues it to the empty branch in onHandleIntent.
		if ((intent != null)
			&& Radio165830_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// cancel current task immediately
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		// A new loader is made for each load and kept in the field so that onStartCommand and
		// onDestroy can flag it.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The current time is taken before loading, so the time spent loading does not
				// count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// only keep the playlist if loading was neither cancelled nor failed
					long age = (now - playlistLoader.timestamp);
					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
						// the playlist is not stale
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(final FileNotFoundException notFound) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, which is why onDestroy skips cancelLoad while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning skips the error path. A null playlist, a null or empty filename,
					// or an IOException all fall through to ERROR_SAVING.
					return;
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// broadcasts //////////////////////////////////////////////////////////////

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Radio165830_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is set before the broadcast goes out, so receivers calling
			// getCurrentPlaylist see the new playlist.
			Radio165830_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(Radio165830_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Radio165830_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}		
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio165830_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whichever status loadPlaylist left in the field.
		intent.putExtra(Radio165830_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Radio165830_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Radio165830_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the shared playlist before the broadcast, as a load does; AudioService has
			// already received the expanded playlist.
			Radio165830_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(Radio165830_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio165830_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio165830_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {			
		Intent intent = new Intent();
		intent.setAction(Radio165830_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes on every error broadcast. The filename and playlist id are added only
		// when they are non-null, so an expand with no shared playlist sends the status alone.
		intent.putExtra(Radio165830_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio165830_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio165830_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds this instance's broadcasts. The preference copy serves the static
		// getStatus callers in other components.
		status = newStatus;
		// store status for later lookup
		saveStatus("STATUS", status);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step runs and
	 * before other components read it.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = this.getSharedPreferences("com.zalrabex.music90s.radio.Radio165830.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		// notice the final dot
		return "com.zalrabex.music90s.radio.Radio165830.PlaylistManager.";
	}

}
