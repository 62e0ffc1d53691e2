/*
 * Handles playlist work as an IntentService. onStartCommand acts on a cancel request at once, and
 * it also passes every intent on to be handled later on the worker thread. Loading reads a file
 * through PlaylistLoader and checks the playlist's age. Expanding rebuilds the current playlist
 * with tracks taken from string-array resources. Saving writes a playlist back through
 * PlaylistLoader. The static currentPlaylist is the shared result: a successful load or expand
 * replaces it before the matching broadcast goes out, and a save request reads it.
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
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is written to SharedPreferences so any component can poll it through getStatus,
 * and each result is sent as a local broadcast.
 */
public class Radio77459_PlaylistManager extends IntentService
{
    /**
     * Receivers build the broadcast action names from this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77459.PlaylistManager.";
    // Extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";
    /**
     * The status is stored in this private preferences file under PREF_STATUS_KEY as an enum
     * constant name.
     */
    private static final String PREF_NAME = "com.zalrabex.music90s.radio.Radio77459.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * onStartCommand writes these volatile fields on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * This field holds the loader of the latest load or save, and playlistBuilder holds the
     * expander of the latest expand, so that cancel and onDestroy can reach the work in progress.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistBuilder;

    // Static instance of the currently-loaded playlist:
    private static Playlist currentPlaylist;

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist pl) {
        currentPlaylist = pl;
    }

	static Intent createLoadIntent (Context context, String filename) {
		// This is an explicit intent to this service with the load action; start it to queue a
		// load.
		Intent service = new Intent(ACTION_LOAD, null, context, Radio77459_PlaylistManager.class);
		service.putExtra(EXTRA_FILENAME, filename);
		service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Treat all playlists as 'fresh'
		return service;
	}

	/**
	 * Tries to load a playlist from the supplied filename, no older than the
	 * maxAge in milliseconds
	 * @param filename
	 * @param maxAge
	 * @return The loaded playlist
	 */
    private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist pl = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the file is read, so the age is measured from when the
				// request began.
				long first = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {
						long age = first - playlistFile.timestamp;
						// Worked example: with maxAge 86,400,000 ms and a file stamped one hour
						// before, age is 3,600,000 and the playlist is FRESH. A stamp in the
						// future gives a negative age and the playlist is STALE. A maxAge of 0 or
						// less skips the check.
						if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
							pl = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told only about a fresh playlist; a stale one is not
							// returned.
							AudioService.onPlaylistLoaded(pl);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when cancelled, failed, stale, missing or unreadable. On cancel, status keeps
		// its previous value.
		return pl;
	}

    /**
     * The status is read from the stored preference, not from the status field, so any context can
     * poll it. With no stored value the result is UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        // Read the current status from SharedPreferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS_KEY)) {
                // Only writeStatus writes this key, and it stores name(), so valueOf gets a
                // constant name back.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Radio77459_PlaylistManager () {
        super("Radio77459_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // The broadcasts in onHandleIntent and the helpers below all use this manager, so it must
        // be set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        Playlist playlist;
        String action, filename, playlistId;
        long maxAge;
        Intent broadcast;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file is read, so isLoadingOrExpanding reports it
                // during the load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 1000*60*60*24 = 86,400,000 ms, which is one day.
                // createLoadIntent always puts 0 here.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation can come from three places: the flag set by onStartCommand, the
                    // state of the loader, or the state of an expander left from an earlier
                    // expand. Any of them turns the result into CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before sendBroadcast, so a
                                // receiver that calls getCurrentPlaylist gets the new one.
                                currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
                        } else {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expand step builds a new playlist from the current playlist's id, name and
                // metadata, plus four string arrays whose resource ids come in the extras (default
                // 0).
                setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				playlistId = null;
				Resources res;
				// The static is copied to a local once, so the whole step works on one playlist
				// even if currentPlaylist is replaced meanwhile.
				Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracksRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; if saving is then asked for,
                    // savePlaylist rejects the null filename with ERROR_SAVING.
                    if (!"".equals(expandedFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrives before the build begins ends the step early, and no
                    // build or save takes place.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
						if (basePlaylist != null) {
							res = getResources();
							if (res != null) {
								playlist = basePlaylist;
                                playlistBuilder = new PlaylistExpander(playlist.id, playlist.name);
								if (playlistBuilder != null) {
									String[] files = res.getStringArray(filesRes);
									String[] titles = res.getStringArray(titlesRes);
									String[] descriptions = res.getStringArray(descsRes);
									String[] trackTypes = res.getStringArray(tracksRes);
									playlistBuilder.description = playlist.description;
                                    playlistBuilder.imageUrl = playlist.imageUrl;
                                    playlistBuilder.author = playlist.author;
                                    playlistBuilder.url = playlist.url;
                                    playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									playlist = null;
								}
							}
                        }
                    }
                    // The expander can be cancelled while addTracks or build runs, so its state is
                    // checked again after the build.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. Listeners of the broadcast
							// get the expanded one through currentPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, as in the load
                                // step.
                                currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
                            // The save runs on the same worker thread after the expanded
                            // broadcast, so the status goes from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, expandedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding needs a playlist that was loaded or set before, so with none the
                    // error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and reports a null currentPlaylist as
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Saves the supplied playlist to the specified filename
	 * 
	 * @param playlist
	 *        The playlist to save
	 * @param filename
	 *        The destination filename
	 */
    private void savePlaylist (Playlist playlist, String filename) {
        // The guard runs before any loader is made, so a bad request sends only an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so onStartCommand's cancel reaches the save.
        // onDestroy leaves it running while the status is SAVING.
        playlistFile = new PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts and the preference feeds getStatus, so both must
	 * change together.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS takes the status field at send time, so each caller sets the error status
	 * first. The filename and id extras are added only when they are not null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus (String key, PlaylistStatus status) {
		// commit() writes at once rather than in the background, so a later getStatus call sees
		// the value.
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
    public void onDestroy () {
        // While saving, the loader is left to run, so a save that has begun can finish when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent does
                // nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
