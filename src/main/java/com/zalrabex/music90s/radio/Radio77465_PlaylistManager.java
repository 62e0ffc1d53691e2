/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus
 * in a volatile field and in shared preferences, so other components can read it through the
 * static getStatus helpers. The static current playlist links the requests: a load sets it, an
 * expand reads it and replaces it with the expanded copy, and a save writes it to a file. An
 * expand or save with no current playlist ends in an error status. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the running request checks after its
 * work returns.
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
 * An {@link IntentService} subclass for loading, expanding and saving the
 * Playlist.
 */
public class Radio77465_PlaylistManager extends IntentService {

	/**
	 * These four action strings, and the broadcast actions below, all start with the text returned
	 * by getActionPrefix.
	 */
	private static final String ACTION_SAVE =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = 
		"com.zalrabex.music90s.radio.Radio77465.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The extra keys use a different prefix, without Radio77465, so getActionPrefix does not match
	 * them.
	 */
	private static final String EXTRA_FILENAME =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String TAG = "Radio77465_PlaylistManager";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic (below 2,147,483,647)
	 * before it is widened to long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Preference file and key where setStatus stores the status name that the static getStatus
	 * reads back.
	 */
	private static final String PREFS = "com.zalrabex.music90s.radio.Radio77465.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives a service instance: an IntentService stops once its queue drains, and
	 * a later instance's expand or save still sees what an earlier load stored.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, and every broadcast path uses it, so nothing may broadcast before onCreate
	 * has run.
	 */
	private LocalBroadcastManager broadcaster;
	
    public Radio77465_PlaylistManager() {
        super(TAG);
    }

    /**
     * Factory method to make the Intent for loading a playlist with this service.
     * A max age of 0 means that the stored playlist never goes stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final long DEFAULT_MAX_AGE = 0L;

    	final Intent intent = new Intent(ACTION_LOAD, null, context, Radio77465_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

    	return intent;
    }

    /**
     * Returns null unless the file loads, is not cancelled or failed, and is young enough. If the
     * loader is cancelled, the status is left at LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Age is measured from just before the load. Example: maxAgeInMillis 86,400,000
				// and a file stamped 2 hours earlier give age 7,200,000, which is in range, so the
				// result is FRESH. A timestamp later than now gives a negative age, which is STALE
				// unless maxAgeInMillis is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}

    /**
     * Reads only the stored preference, so it returns the last status any instance wrote, even
     * after the service is destroyed, and UNKNOWN if none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if(settings != null && settings.contains(PREF_STATUS)) {
			String statusName = 
				settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Stored names come from writeStatus through name(), so they match constant names
			// exactly.
			pstatus = PlaylistStatus.valueOf(statusName);
		}
		return pstatus;
	} // getStatus

    public static String getActionPrefix() {
    	return "com.zalrabex.music90s.radio.Radio77465.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three helpers go through getStatus, so callers need only a context, not a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	} // onCreate
	
	@Override
	public void onDestroy() {
		// savePlaylist also stores its loader in this field, so while saving the loader is not
		// marked cancelled and the save is left to finish.
		if(status != PlaylistStatus.SAVING && loader != null) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	} // onDestroy
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is written before any check, so readers see it even when the filename
            	// check fails on the next lines.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default of ONE_DAY applies only when the extra is absent. createLoadIntent
            	// always sets 0.
            	final long maxAgeInMillis = 
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
            	// A null or empty filename ends in ERROR_LOADING; broadcastError leaves out the
            	// filename extra when it is null.
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError( filename, null );
            		return;
            	}
                final Playlist playlist = 
                		loadPlaylist(filename, maxAgeInMillis);
                // Cancellation takes precedence over a result, so a playlist that did load is
                // still reported as CANCELLED_LOADING. The cancelled flag is only ever set to
                // true, and an expander left over from an earlier expand in this instance is
                // checked here too.
                if(cancelled || 
            		(loader != null && loader.isCancelled()) || 
            		(expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError( filename, null );
            	} else if(playlist != null) {
            		if (playlist != null) {
            			// Notify listeners.
            			final Intent notify = new Intent();
            			notify.setAction(BROADCAST_PLAYLIST_LOADED);
            			notify.addCategory(Intent.CATEGORY_DEFAULT);
            			// The loaded playlist becomes the input for later EXPAND and SAVE
            			// requests.
            			setCurrentPlaylist(playlist);
            			notify.putExtra(EXTRA_FILENAME, filename);
            			notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcaster.sendBroadcast(notify);
            		}
            	} else {
            		final Intent notify = new Intent();
            		notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		notify.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status here is STALE, NOT_FOUND or ERROR_LOADING.
            		notify.putExtra(EXTRA_STATUS, status.name());
            		notify.putExtra(EXTRA_FILENAME, filename);
            		broadcaster.sendBroadcast(notify);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = getCurrentPlaylist();
            	// Expanding needs a current playlist from an earlier load or from
            	// setCurrentPlaylist; without one the error broadcast carries neither a filename
            	// nor an id.
            	if(playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	Playlist expanded = null;
            	// Each resource id defaults to 0 when its extra is absent; callers supply all four
            	// string-array ids.
            	final int filesResId = 
            			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = 
            			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = 
            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId =
            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = 
            			intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test. With the flag set, savePlaylist(expanded,
            	// null) then ends in ERROR_SAVING and an error broadcast.
            	final boolean saveAfterExpanding = 
            			!"".equals(filename) &&
            				intent.getBooleanExtra(
            					EXTRA_SAVE_AFTER_EXPANDING, false);
            	if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if(playlist != null) {
            		final Resources res = getResources();
            		if(res != null) {
            			// The expander copies the current playlist's id, title, description,
            			// genre, author and creation value, then adds the tracks from the four
            			// resource arrays.
            			expander = new PlaylistExpander(playlist.id, playlist.title);
            			if(expander != null) {
            				String[] files = res.getStringArray(filesResId);
            				String[] titles = res.getStringArray(titlesResId);
            				String[] descriptions = 
            						res.getStringArray(descriptionsResId);
            				String[] trackTypes = 
            						res.getStringArray(trackTypesResId);
            				expander.description = playlist.description;
            				expander.genre = playlist.genre;
            				expander.author = playlist.author;
            				expander.created = playlist.created;
            				expanded = 
            						expander.addTracks(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// A cancel from onStartCommand or onDestroy during addTracks or build takes
            	// precedence over any built result.
            	if(expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            	} else if(expanded != null) {
            		// Order: EXPANDED is stored, AudioService is told, the current playlist is
            		// replaced and broadcast, and then the optional save moves the status to
            		// SAVING and then to SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(expanded);
            		if (expanded != null) {
            			// Notify listeners.
            			final Intent notify = new Intent();
            			notify.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			notify.addCategory(Intent.CATEGORY_DEFAULT);
            			setCurrentPlaylist(expanded);
            			notify.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            			broadcaster.sendBroadcast(notify);
            		}
            		if(saveAfterExpanding) {
            			savePlaylist(expanded, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; if there is none, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final Playlist playlist = getCurrentPlaylist();
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    } // onHandleIntent

	/**
	 * Replaces loader with one that wraps the playlist, which is why onDestroy checks for SAVING.
	 * On success it broadcasts the save and returns early. Rejected input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept in both the field and the preferences, so getStatus in other components
	 * sees every change.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		writeStatus(PREF_STATUS, value);
	} // setStatus

	private void broadcastPlaylistSaved(String filename) {
		// Notify listeners.
		final Intent notify = new Intent();
		notify.setAction(BROADCAST_PLAYLIST_SAVED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(notify);
	} // broadcastPlaylistSaved

	/**
	 * commit writes synchronously, so the new status is stored before setStatus returns and
	 * getStatus elsewhere sees it at once.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	} // writeStatus

	/**
	 * Carries the current status name, so receivers can tell the failing step, such as
	 * ERROR_LOADING versus CANCELLED_LOADING, from this one broadcast action.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify listeners.
		final Intent notify = new Intent();
		notify.setAction(BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			notify.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(notify);
	} // broadcastError

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent then does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
	
} // Radio77465_PlaylistManager
