/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A successful load or expansion
 * becomes the process-wide current playlist, which later expand and save intents take as their
 * input. Expansion builds a new playlist from four string-array resources plus the current
 * playlist's settings, and can save the result afterwards. Every step records a PlaylistStatus in
 * a field and in shared preferences, so other components can poll progress through the static
 * getStatus helpers. CANCEL intents are caught in onStartCommand on the main thread, so they can
 * flag the job that is already running instead of waiting behind it in the queue.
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

public class Radio165829_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives the service instance; written by the loaded and expanded broadcast
	 * helpers and by setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
    private final static String PACKAGE_ONLY = "com.zalrabex.music90s.radio.";
    private final static String ACTION_PREFIX = PACKAGE_ONLY + "Radio165829.PlaylistManager.";

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Spelled out in full, but equal to ACTION_PREFIX plus "broadcast.", so receivers must match
     * these exact constants.
     */
    private static final String BROADCAST_PREFIX = "com.zalrabex.music90s.radio.Radio165829.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Unlike the action prefix, this one has no "Radio165829." segment, so senders must use these
     * constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it between steps of a load or
	 * an expansion.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Radio165829_PlaylistManager() {
		super("Radio165829_PlaylistManager");
	}
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age is above 0, so any saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio165829_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A save replaces the loader field, so while the status is SAVING the write is left to
		// finish; an expansion is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
		 		builder.cancel();
		 	}
		}
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
		final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without the extra, the default is 86,400,000 ms, which is one day.
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
    		Playlist playlist = null;
    		if ((filename == null) || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		} else {
    			playlist = loadPlaylist(filename, maxAge);
    		}
    		// Cancellation wins over a result: even a loaded playlist is reported as
    		// CANCELLED_LOADING and does not become current, although loadPlaylist has already
    		// passed it to AudioService.
    		if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		// A null result covers NOT_FOUND, STALE and ERROR_LOADING; the not-loaded broadcast
    		// carries that status so receivers can tell which happened.
    		if (playlist != null) {
    			broadcastPlaylistLoaded(filename, playlist);
    		} else {
    			broadcastPlaylistNotLoaded(filename);
    		}
    		return;
    	}
    	if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Expansion needs a current playlist from an earlier load or from setCurrentPlaylist;
    		// without one it ends with ERROR_EXPANDING and sends no filename or id.
    		Playlist original = getCurrentPlaylist();
    		String originalId = null;
    		if (original == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    		} else {
        		originalId = original.id;
        		// An absent resource id reads as 0, so callers must supply all four ids.
        		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING
            	// after the expansion has already been published.
            	boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expanded = null;
            	if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, original.id);
        			return;
        		} else if (original != null) {
            		Resources r = getResources();
            		if (r != null) {
                		// The expander reuses the original id and name and copies the observer and
                		// format flags, so the expanded playlist keeps the original's id and
                		// settings.
                		builder = new Playlist.PlaylistExpander(original.id, original.name);
                		if (builder  != null) {
                	    	String[] stations = r.getStringArray(filesResourceId);
                	    	String[] titles = r.getStringArray(titlesResourceId);        
                	    	String[] descriptions = r.getStringArray(descriptionsResourceId);
                	    	String[] types = r.getStringArray(trackTypesResourceId);
                	    	builder.radioChannelListObserver = original.radioChannelListObserver;
                	    	builder.aacPermitted = original.aacPermitted;
                	    	builder.includeTrackList = original.includeTrackList;
                	    	builder.mp3Permitted = original.mp3Permitted;
                	    	expanded = builder.addTracks(stations, titles, descriptions, types).build();
                	    }
            		}
            	}
            	// The cancel check comes after build, so a cancelled expansion is reported as
            	// cancelled and not published, even when build returned a playlist.
            	if ((builder != null) && (builder.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, original.id);
        		} else if (expanded != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService hears of the expansion first, and broadcastPlaylistExpanded
        			// makes the expanded playlist current before the optional save.
        			AudioService.onPlaylistExpanded(expanded);
        			broadcastPlaylistExpanded(expanded);
            		if (save) {
        				savePlaylist(expanded, filename);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, originalId);
        		}
    		}
    		return;
    	}
    	if (ACTION_SAVE.equals(action)) {
    		// Set before the checks in savePlaylist; while SAVING, onDestroy does not cancel the
    		// loader.
    		setStatus(PlaylistStatus.SAVING);
    		Playlist playlist = getCurrentPlaylist();
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, filename);
    		return;
    	}
    	// All cancel work happens in onStartCommand; by the time the queued intent reaches the
    	// worker, nothing is left to do.
    	if (ACTION_CANCEL.equals(action)) {
    		return;
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches a job in
			// progress; the intent still goes to super, which queues it, and onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in status. The time is read
	 * before loading, so age counts from when loading began. Example: with a one-day limit and a
	 * timestamp 30 hours earlier, age is 108,000,000 ms, above 86,400,000, so the status is STALE.
	 * A future timestamp gives a negative age and is stale as well.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist result = null;
		try {
			long now = System.currentTimeMillis();
        	loader.load(this, filename);
			// A cancel without a failure leaves the status at LOADING; the cancel check in
			// onHandleIntent then reports it.
			if (loader.isCancelled() || loader.hasFailed()) {
				// Bail out
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0) {
					if ((age < 0) || (age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
    			result = loader.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

    /**
     * Checks the input, then wraps the playlist in a new loader and writes it. This replaces the
     * loader field that onDestroy and the CANCEL handling look at.
     */
    private void savePlaylist (Playlist playlist, String filename) {
    	if (playlist == null) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	if (filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * The field and the stored copy are always set together; commit writes synchronously, so
     * getStatus sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS_KEY, status);
	}

    private void broadcastPlaylistLoaded(String filename, Playlist loaded) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The playlist becomes current before the broadcast is sent, so receivers that call
    	// getCurrentPlaylist see the new one.
    	setCurrentPlaylist(loaded);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
    	broadcaster.sendBroadcast(intent);
	}
    
    private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
	}
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
   		intent.setAction(BROADCAST_PLAYLIST_SAVED);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		intent.putExtra(EXTRA_FILENAME, filename);
   		broadcaster.sendBroadcast(intent);
   	}
    
    /**
     * The filename and the id are added only when non-null, so receivers must treat both extras as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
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
		broadcaster.sendBroadcast(intent);
	}
    
    private void broadcastPlaylistExpanded(Playlist expanded) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	setCurrentPlaylist(expanded);
    	intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    	broadcaster.sendBroadcast(intent);
	}
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the preferences, not the field, so any component can ask without the service instance;
	 * returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences name must stay the same as the one in storeStatus.
    	SharedPreferences prefs = context.getSharedPreferences(PACKAGE_ONLY + "Radio165829.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS_KEY)) {
        	String statusString = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        	// Stored names must match current PlaylistStatus constants, because valueOf throws
        	// IllegalArgumentException for any other name.
        	status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
	
	private void storeStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PACKAGE_ONLY + "Radio165829.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
		    	editor.putString(key, status.name());
		    	editor.commit();
    		}
    	}
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio165829_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
}
