/*
 * Runs playlist work on one background thread: each start intent asks to load, expand, save or
 * cancel, and results go out as local broadcasts plus calls into AudioService. Loading reads a
 * file through a PlaylistLoader and rejects it by age. Expanding rebuilds the current playlist
 * with tracks from four string-array resources and can then save it. The playlist in use sits in a
 * static field that load and expand set and that expand and save read, and every status change is
 * written to shared preferences so the static getStatus helpers can read it from anywhere. Cancel
 * intents are seen on the main thread in onStartCommand, which flags the running loader or
 * expander while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio112561_PlaylistManager extends IntentService {

    /**
     * Mirrors the value last written by setStatus, and error broadcasts read it to report why a
     * step ended; volatile because onDestroy reads it on the main thread while the worker thread
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read by the worker; nothing here clears it, so
     * any later load or expand this instance handles also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Hold the loader and expander in use so onStartCommand and onDestroy, on the main thread, can
     * reach them while the worker runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; load and expand replace it on success, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * A name for this worker thread. Using this name creates a named actual thread.
     */
    private static final String WORKER_THREAD_NAME = Radio112561_PlaylistManager.class.getSimpleName();

    public Radio112561_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(WORKER_THREAD_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; createLoadIntent passes 0, which
                // turns the age check off.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing name fails before any loader exists, and the error broadcast
				// carries the name only when it is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
                final Playlist playlist = loadPlaylist(filename, maxAgeMs);
                // A cancel may show up as the service flag or as a state set on the loader by
                // onStartCommand; the expander is checked too, because the field may still hold
                // one from an earlier expand.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means loadPlaylist has already recorded why, so only the broadcast
                // remains.
                if (playlist != null) {
					handleLoadSuccess(playlist, filename);
                } else {
					handleLoadError(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is taken now so that error broadcasts after the expander runs still name
                // the playlist.
                final String playlistId = playlistToExpand.id;
                // A missing id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must send
                // all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a missing one (null) passes this test
                // and later fails in savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        // Stored in the field before any work starts, so a cancel arriving on the
                        // main thread can reach it.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander == null) {
                            playlist = null;
                        } else {
                            final String[] allFilenames = res.getStringArray(filesResId);
                            final String[] allTitles = res.getStringArray(titlesResId);
                            final String[] allDescriptions = res.getStringArray(descriptionsResId);
                            final String[] allTrackTypes = res.getStringArray(trackTypesResId);
                            // Track index, position, shuffle and repeat are copied from the
                            // current playlist so the expander has them when build runs.
                            expander.currentTrackIndex = playlistToExpand.currentTrackIndex;
                            expander.trackPositionMs = playlistToExpand.trackPositionMs;
                            expander.shuffle = playlistToExpand.shuffle;
                            expander.repeat = playlistToExpand.repeat;
                            playlist = expander.addTracks(allFilenames, allTitles, allDescriptions, allTrackTypes).build();
                        }
                    }
                }
                // A cancel can arrive while addTracks or build is running; this check throws away
                // a result built during the cancel.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    handleExpandSuccess(playlist, saveAfterExpanding, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and reports its own result; with no current
                // playlist it ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread, so the cancel acts at once instead of waiting
		// behind the intent the worker is handling.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
	    	if (playlistFile != null) {
	    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if (expander != null) {
	    		expander.cancel();
	    	}
            // The cancel intent is still queued by super.onStartCommand below, and onHandleIntent
            // does nothing with it.
            stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader used for saving is left as it is; otherwise a loader or expander still running
    	// or pending is cancelled before the service goes away.
    	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio112561.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions extend the action prefix, and receivers must match these exact strings.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Broadcast extras: STATUS holds a PlaylistStatus name and PLAYLIST_ID holds the playlist's
     * id.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio112561_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored something; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences myPreferences = contextWrapper.getSharedPreferences("com.zalrabex.music90s.radio.Radio112561.PlaylistManager",
                                                                              Context.MODE_PRIVATE);
        if (myPreferences != null && myPreferences.contains("STATUS")) {
            String statusName = myPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read only the stored status, so callers need a context but no service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only if the file loaded, was not cancelled and is young enough;
     * otherwise returns null after recording STALE, NOT_FOUND or ERROR_LOADING, or without a new
     * status when the loader was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        try {
            // The age is measured from when loading started, so a slow read does not make the file
            // look older.
            final long whenLoadStartedMs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                final long ageMs = (whenLoadStartedMs - playlistFile.timestamp);
                // With maxAgeMs 86,400,000, a start at 1,000,000,000 and a timestamp of
                // 999,000,000 give ageMs 1,000,000, so the file is fresh; a timestamp after the
                // start gives a negative age and counts as stale, and maxAgeMs 0 skips the test.
                if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    Playlist playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } else if (playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch(FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Bad input ends in an error broadcast whose filename may itself be null or empty.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field, so onDestroy sees this loader and, while status is SAVING,
        // leaves it alone.
        playlistFile= new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch(IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * EXPANDED is recorded before anyone is told; if a save follows, the status then moves to
	 * SAVING and then SAVED or ERROR_SAVING.
	 */
	private void handleExpandSuccess(final Playlist playlist, final boolean saveAfterExpanding, final String filename) {
		setStatus(PlaylistStatus.EXPANDED);
	    // AudioService and the broadcast both receive the expanded result.
	    AudioService.onPlaylistExpanded(playlist);
        // Besides broadcasting, this stores the result as the static current playlist.
        broadcastPlaylistExpanded(playlist);
		if (saveAfterExpanding) {
			savePlaylist(playlist, filename);
		}
	}

	private void handleLoadError(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status may be STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void handleLoadSuccess(final Playlist playlist, final String filename) {
		final Playlist newPlaylist = (playlist == null ? currentPlaylist : playlist);
		if (newPlaylist != null) {
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The current playlist changes only after a successful load, and before receivers get
		    // the broadcast.
		    currentPlaylist = newPlaylist;
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		    broadcastManager.sendBroadcast(intent);
		}
	}

    /**
     * Keeps the in-memory field and the stored copy in step. getStatus sees only the stored one.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Uses the same preferences file and key that getStatus reads; if they differ, the static
     * status queries stop seeing updates.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences myPreferences = getSharedPreferences("com.zalrabex.music90s.radio.Radio112561.PlaylistManager",
                                                               Context.MODE_PRIVATE);
        if (myPreferences != null) {
            SharedPreferences.Editor ed = myPreferences.edit();
            if (ed != null) {
                ed.putString(name, status.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new value.
                ed.commit();
            }
        }
    }

    /**
     * Sends the status set just before, so receivers learn what kind of failure it was; filename
     * and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before sending, so a receiver that calls getCurrentPlaylist gets the expanded
	    // playlist.
	    currentPlaylist = newPlaylist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	    broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an intent that makes this service load the playlist from the given
     * file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio112561_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
