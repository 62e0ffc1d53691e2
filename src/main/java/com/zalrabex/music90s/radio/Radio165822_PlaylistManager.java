/*
 * Runs three playlist jobs: LOAD reads a named playlist file, EXPAND builds a larger playlist from
 * four string-array resources on top of the current one, and SAVE writes the current playlist to a
 * file. Results go out three ways: the static sharedPlaylist read through getCurrentPlaylist(),
 * local broadcasts whose actions start with getActionPrefix(), and the status mirrored to
 * preferences by setStatus(). A running job and a CANCEL arriving on another thread share
 * playlistFile, playlistExpander, status and cancelled, which is why those fields are volatile.
 * EXPAND and SAVE work on sharedPlaylist, so a LOAD or setCurrentPlaylist() must come first.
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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand() on the main thread, so it can reach a job already running. Each
 * status change is also written to SharedPreferences, so activities can read it through
 * getStatus().
 */
public class Radio165822_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate(), so it is ready before any intent reaches onHandleIntent().
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Holds the most recent loader; both LOAD and SAVE replace it, and CANCEL or onDestroy() may
     * set its state from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Stays set after an EXPAND finishes, so a later LOAD handled by the same instance also treats
     * its cancelled state as a cancel.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus(); the broadcasts copy its name into their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so activities reach the last loaded or expanded playlist without binding to the
     * service; it outlives any one service instance.
     */
    private static Playlist sharedPlaylist;

    public Radio165822_PlaylistManager() {
        super("Radio165822_PlaylistManager");
    }

    /**
     * A null or empty filename is not rejected here; onHandleIntent() turns it into ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.LOAD", null, context, Radio165822_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        // A max age of 0 disables the staleness check; without the extra onHandleIntent() uses a default of 24 hours
        return intent;
    }

    /**
     * Returns null when loading is cancelled or aborted, the file is stale or missing, or reading
     * fails. All but a cancel set a status; an abort sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	playlistFile = new Playlist.PlaylistLoader();
    	if (null != playlistFile) { 
    		try {
            	// Taken before load(), so the age is measured against the moment reading began.
            	long now = System.currentTimeMillis();
            	playlistFile.load(this, loadFilename);
    			// A failed loader sets ERROR_LOADING here, while a cancelled one leaves the status
    			// for onHandleIntent() to set.
    			if (playlistFile.isCancelled() || playlistFile.hasFailed() ) {
    				if (playlistFile.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return playlist; // Nothing to return when loading was cancelled or aborted
    			}
    			// Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, lastLoadAge is
    			// 90000000, above the limit, so the result is STALE; a timestamp in the future
    			// gives a negative age and is also stale, and maxAgeMillis 0 never marks a file
    			// stale.
    			long lastLoadAge = now - playlistFile.timestamp;
    			boolean stale = (maxAgeMillis > 0 && (lastLoadAge < 0 || lastLoadAge > maxAgeMillis));
                if (stale) {
                	setStatus(PlaylistStatus.STALE);
                	return playlist;
                } else {
                	playlist = playlistFile.getPlaylist(this);
                	setStatus(PlaylistStatus.FRESH);
                	// AudioService is told before onHandleIntent() checks for a cancel, so it can
                	// receive a playlist that then ends as CANCELLED_LOADING.
                	AudioService.onPlaylistLoaded(playlist);
                }
    		} catch (FileNotFoundException ex) {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    /**
     * Works from any ContextWrapper because the preference file name is fixed; returns UNKNOWN
     * when nothing was stored, and valueOf() throws IllegalArgumentException if the stored string
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper serviceOrActivity) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        String name = s.name();
        SharedPreferences prefs = serviceOrActivity.getSharedPreferences("com.zalrabex.music90s.radio.Radio165822.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                name = prefs.getString("STATUS", s.name());
                s = PlaylistStatus.valueOf(name);
            }
        }
        return s;
    }

    /**
     * Matches the start of the action and broadcast names only; the extra keys use a different
     * prefix and cannot be built from this.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.";
    }

    /**
     * Whatever is set here is what the next EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist nowPlaylist) {
        sharedPlaylist = nowPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper serviceOrActivity) {
        return (getStatus(serviceOrActivity) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each check rereads the stored status, so it reflects the last setStatus() of any instance,
     * even one no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper serviceOrActivity) {
        PlaylistStatus nowStatus = getStatus(serviceOrActivity);
        return (nowStatus == PlaylistStatus.LOADING || nowStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper serviceOrActivity) {
        PlaylistStatus nowStatus = getStatus(serviceOrActivity);
        return (nowStatus == PlaylistStatus.SAVING || nowStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write is not marked cancelled; otherwise
        // the loader is cancelled only if it is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String loadFilename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // 86400000L is 24 hours, used only when the intent has no max-age extra.
                // createLoadIntent() passes 0.
                long maxAgeMillis = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (loadFilename != null && !"".equals(loadFilename)) {
                	Playlist nowPlaylist = loadPlaylist(loadFilename, maxAgeMillis);
                	// Any of three sources counts: the CANCEL flag, the loader just used, or an
                	// expander left from an earlier EXPAND.
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                			|| (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFilename, null);
                        return;
                    }
                    // Success path; FRESH was already stored by loadPlaylist(), and the broadcast
                    // carries the filename and playlist id.
                    if (nowPlaylist != null) {
                        if (nowPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is set before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist() get this playlist.
                            sharedPlaylist = nowPlaylist;
                            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", loadFilename);
                            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", nowPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                    	// Reached when loadPlaylist() returned null without a cancel, so the
                    	// STATUS extra tells receivers why.
                    	Intent broadcast = new Intent();
                    	broadcast.setAction("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS holds STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", loadFilename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else {
                    // A null or empty filename fails before any read; a null name is left out of
                    // the error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }
            } else if ("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the shared playlist; when none is set it ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                Playlist nowPlaylist = sharedPlaylist;
                if (nowPlaylist != null) {
                	String playlistId = nowPlaylist.id;
                	Playlist expandedPlaylist = null;
                	// Each resource id defaults to 0 when its extra is missing.
                	int filesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String loadFilename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename does not, so with the
                    // flag set savePlaylist() then ends in ERROR_SAVING.
                    boolean saveAfter = (!"".equals(loadFilename))
                    		&& intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before reading resources, so a CANCEL that came in earlier skips the
                    // build entirely.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nowPlaylist.id);
                        return;
                    }
                    if (nowPlaylist != null) {
                    	Resources res = getResources();
                    	if (res != null) {
                        	// The expanded playlist keeps the current id and name and copies its
                        	// info, options, extras and flags before the four arrays are added as
                        	// tracks.
                        	playlistExpander = new Playlist.PlaylistExpander(nowPlaylist.id, nowPlaylist.name);
                        	if (null != playlistExpander) {
                        		String[] files = res.getStringArray(filesResId);
                        		String[] titles = res.getStringArray(titlesResId);
                        		String[] descrs = res.getStringArray(descrsResId);
                        		String[] types = res.getStringArray(typesResId);
                        		playlistExpander.info = nowPlaylist.info;
                        		playlistExpander.options = nowPlaylist.options;
                        		playlistExpander.extras = nowPlaylist.extras;
                        		playlistExpander.flags = nowPlaylist.flags;
                        		expandedPlaylist = playlistExpander.addTracks(files, titles, descrs, types).build(); 
                        	}
                    	}
                    }
                    // A cancel during the build wins over any result, so a built playlist is
                    // dropped and sharedPlaylist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the status goes EXPANDED, then with saveAfter SAVING and SAVED or
                    // ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist() see the expanded playlist.
                            sharedPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, loadFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// Saves the shared playlist; if none is set, savePlaylist() ends in ERROR_SAVING.
            	savePlaylist(sharedPlaylist, intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to act here because onHandleIntent() runs jobs one after another, so a CANCEL
        // queued there would be seen only after the running job ends.
        if (intent != null && "com.zalrabex.music90s.radio.Radio165822.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistFile != null) {
            	playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, but onHandleIntent() has no branch for it,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename; on success it stores SAVED and sends
     * PLAYLIST_SAVED, otherwise it stores ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist saveablePlaylist, String saveFilename) {
        if (saveablePlaylist != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy() sees this save-side loader while the
            // status is SAVING and does not cancel it.
            playlistFile = new Playlist.PlaylistLoader(saveablePlaylist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * Updates the field used for broadcasts and the stored value read by getStatus(), in that
     * order.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus newStatusEnum) {
        SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio165822.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatusEnum.name());
                // commit() writes synchronously, so getStatus() sees the new value once
                // setStatus() returns.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell which job failed or was cancelled; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalrabex.music90s.radio.Radio165822.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
