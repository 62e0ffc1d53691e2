/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage's status is written to private shared preferences, so the static queries can read it
 * without an instance. Results go out as local broadcasts. A loaded or expanded playlist is kept
 * in a static field, and receivers get only its filename and id, then call getCurrentPlaylist.
 * Cancel requests are caught in onStartCommand on the main thread, which sets the volatile cancel
 * flag and cancels the active loader or expander while onHandleIntent may still be busy with an
 * earlier request.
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

public class Radio165824_PlaylistManager extends IntentService {

    /**
     * Preference key under which setStatus stores the status enum's name; getStatus reads it back
     * through valueOf.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /** shared preferences file holding the status */
    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio165824.PlaylistManager";

    /** Playlist Manager actions */
    private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio165824.PlaylistManager.";

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is also checked earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** local broadcast actions */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; NOT_LOADED
     * and ERROR also carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** extras use a prefix of their own */
    private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";

    /** status extra key */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /** playlist filename extra key */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /** playlist id extra key */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /** maximum playlist age extra key */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Files resource ID extra key */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Track title resource ID extra key */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Track description resource ID extra key */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Track types resource ID extra key */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** save after expanding extra key */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status set by this instance and put into outgoing broadcasts; setStatus also persists
     * it for the static queries.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work; volatile so each thread sees the other's writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it lasts across intents and service instances; written by load, expand and
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request on the main thread; checked after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio165824_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio165824_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once the service has a context; every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the loading if it's in progress
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // stop the expanding if it's in progress
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // catch cancellation requests
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread before the intent is queued, so a cancel reaches a load
            // or expand already in progress; the CANCEL intent is still queued and does nothing in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // stop the loading if it's in progress
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // stop the expanding if it's in progress
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }

        // IntentService queues the intent for onHandleIntent on the worker thread and returns its
        // redelivery mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Get an intent to load the playlist.
     *
     * @param context
     *            context
     * @param filename
     *            filename of playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio165824_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        int maxAgeDays = 0;
        // Worked example: maxAgeDays is 0, so maxAgeMillis is 0, which loadPlaylist treats as no
        // age limit; 2 days would give 2*24*60*60*1000 = 172800000 ms. The long cast keeps large
        // day counts from overflowing int.
        long maxAgeMillis = ((long) maxAgeDays) * 24 * 60 * 60 * (long)1000;
        // The extra is always set here, so the one-day default in onHandleIntent applies only to
        // LOAD intents that lack it.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);

        return intent;
    }

    /**
     * Read a playlist from a file.
     *
     * @param filename filename of file to read
     * @param maxAgeMillis maximum age of the file, 0 or less for no limit
     * @return A playlist, or null if an error occurred or the file is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field before loading starts, so the main thread can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from when loading began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // set up the result
                if (!loader.isCancelled() && !loader.hasFailed()) {

                	// Example: with a timestamp 90000 ms before now and a limit of 60000, age
                	// 90000 exceeds the limit and gives STALE. A negative age, from a timestamp in
                	// the future, is also stale unless there is no limit.
                	long age = now - loader.timestamp;

                	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))  {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                    	// Only a fresh playlist is built and handed to AudioService; a stale one
                    	// yields null.
                    	AudioService.onPlaylistLoaded(result);
                	}
                	else {
						setStatus(PlaylistStatus.STALE);
                	}
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // null for a stale, missing, failed or cancelled load; the status set above tells these
        // apart.
        return result;
    }

    /**
     * Read the playlist manager's status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no request has written the key yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_KEY_STATUS)) {
            	String name = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no enum
                // constant.
                result = PlaylistStatus.valueOf(name);
            }
        }

        return result;
    }

    /** Get the prefix shared by the actions and broadcasts. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the playlist that EXPAND and SAVE work on without running a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio165824_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save a playlist.
     *
     * @param playlist The playlist to save
     * @param filename The filename to use for the saved playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected like null. The status is set before broadcastError because
        // that broadcast carries the current status.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
        	setStatus(PlaylistStatus.SAVING);
            // Stored in the field while SAVING, so onDestroy leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is recorded only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                	ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Set the playlist manager status and save it for sharing across class instances */
    private void setStatus(PlaylistStatus status) {
    	// The field feeds broadcasts from this instance, and the preference feeds getStatus for
    	// any caller.
    	this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /** Save a status under the given key. */
    private void saveStatus(String prefkey, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(prefkey, status.name());
                // commit() writes synchronously and blocks until the value is stored, which is
                // acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /** Broadcast an error together with the current status */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent rather than added as a null extra.
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    /** Broadcast that the playlist has been saved. */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Get the most recently loaded or expanded playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Is an expansion in progress? */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Is a load or expansion in progress? */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        // Read from preferences, so it reflects the last status written by any instance.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /** Is a save or expansion in progress */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default is one day and applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any one of the three cancellation signals gives CANCELLED_LOADING, even if a
                    // playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	                    if (playlist != null) {
	                        if (playlist != null) {
	                            Intent broadcast = new Intent();
	                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                            // the playlist itself is shared through the static field, not the intent
	                            this.currentPlaylist = playlist;
	                            broadcast.putExtra(EXTRA_FILENAME, filename);
	                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcastManager.sendBroadcast(broadcast);
	                        }
	                    } else {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
	                        // which tells receivers why no playlist was loaded.
	                        broadcast.putExtra(EXTRA_STATUS, status.name());
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from a prior load or setCurrentPlaylist; without one
                // it ends in ERROR_EXPANDING with no id.
                Playlist contractedPlaylist = Radio165824_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                
                if (contractedPlaylist != null) {
	                String playlistId = contractedPlaylist.id;
    	            // All four resource ids must be supplied, because 0 is not a valid resource id
    	            // and getStringArray throws on it.
    	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	            // Saving after expanding needs the flag plus a non-empty filename. A null
    	            // filename passes this test, since !"".equals(null) is true, and savePlaylist
    	            // then reports ERROR_SAVING.
    	            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
	                // A cancel that arrived before expansion began ends the request here, before
	                // anything is built.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, contractedPlaylist.id);
	                    return;
	                } else if (contractedPlaylist != null) {
	                    final Resources res = getResources();
	                    if (res != null) {
	                        // Kept in the field before building, so a cancel from the main thread
	                        // can reach it.
	                        expander = new Playlist.PlaylistExpander(contractedPlaylist.id, contractedPlaylist.name);
		                    if (expander != null) {
	    	                    final String[] trackFilenames = res.getStringArray(filesResId);
	        	                final String[] trackTitles = res.getStringArray(titlesResId);
	            	            final String[] trackDescriptions = res.getStringArray(descriptionsResId);
	                	        final String[] trackTypes = res.getStringArray(trackTypesResId);
	                    	    // Copies the playlist-level fields so the expanded playlist keeps
	                    	    // the contracted one's URLs and genre.
	                    	    expander.baseUrl = contractedPlaylist.baseUrl;
	                        	expander.genreId = contractedPlaylist.genreId;
	                        	expander.genreName = contractedPlaylist.genreName;
	                        	expander.streamUrl = contractedPlaylist.streamUrl;
	                        	expandedPlaylist = expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
		                    }
	                    }
	                }
	                // Cancellation is checked before success, so a playlist built while a cancel
	                // arrived is dropped and reported as CANCELLED_EXPANDING.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // hand the playlist over to the service
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                    if (expandedPlaylist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // the playlist itself is shared through the static field, not the intent
	                        this.currentPlaylist = expandedPlaylist;
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                    // The save runs after the EXPANDED broadcast and moves the status to
	                    // SAVING, then to SAVED or ERROR_SAVING.
	                    if (saveAfter) {
	                        savePlaylist(expandedPlaylist, filename);
	                    }
	                } else {
	                    // Reached when resources or the expander were unavailable or build
	                    // returned null.
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	                }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently in the static field; savePlaylist sets
                // SAVING again and rejects a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Radio165824_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// do nothing, this is handled by onStartCommand()
            }
        }
    }
}
