/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a volatile field and in private preferences,
 * and results are reported through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and checks its age; if the playlist is accepted it becomes the shared
 * static current playlist. An expand takes that current playlist, adds tracks from four
 * string-array resources through Playlist.PlaylistExpander, and can then save the result, while a
 * save writes the current playlist. A cancel intent acts at once on the main thread in
 * onStartCommand, and the worker checks the cancel flags after each step returns.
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
public class Radio77440_PlaylistManager extends IntentService {

    // Radio77440.PlaylistManager.action.X
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77440.PlaylistManager.";
    /**
     * Request actions. Each intent carrying one is queued and dispatched in onHandleIntent, but
     * CANCEL also takes effect at once in onStartCommand.
     */
    private static final String ACTION_LOAD =               PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =             PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =               PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =             PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    // Radio77440.PlaylistManager.broadcast.X
    private static final String BROADCAST_ACTION_PREFIX =   PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    /**
     * Result actions, sent only through LocalBroadcastManager so they reach receivers in this
     * app's process; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    // PlaylistManager.extra.X
    private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
    /**
     * Extra keys use a different prefix from the actions. The public keys are the ones callers and
     * receivers read, while the resource-id and save-flag extras are read only by the expand
     * branch.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =    EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =       EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME =             EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS =               EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =          EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Status is mirrored into this preferences file so other components can read it through
     * getStatus after this service has stopped.
     */
    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77440.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared across components through the static accessors. It is replaced by a successful load
     * or expansion and is the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the latest status. Broadcasts report its name, and onDestroy reads it to
     * leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    private static SharedPreferences getPrefs(ContextWrapper ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN if none has been stored yet. The stored
     * text must be a PlaylistStatus constant name, since valueOf rejects any other.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String stringValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(stringValue);
        }
        return s;
    }

    /**
     * Every status change goes through here so that the field and the preferences stay in step.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        putStatus(PREF_STATUS, s);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * it, and a receiver calling getStatus sees that status.
     */
    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences prefs = getPrefs(this);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent for action Load with the given file name, accepting
     * the saved playlist whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist. An intent without this
        // extra gets the 24-hour default in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77440_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Radio77440_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio77440_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Radio77440_PlaylistManager() {
        super("Radio77440_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be inside load or expand; onHandleIntent
        // checks the flags set here once that step returns. The intent still goes to super, so it
        // is queued and later reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which cancels again any loader or expander that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // a running load is cancelled, a running save is left alone
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            boolean busy = playlistFile.isPending() || playlistFile.isRunning();
            if (busy) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            boolean busy = playlistExpander.isPending() || playlistExpander.isRunning();
            if (busy) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean error;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING holds while the file is read; loadPlaylist replaces it with FRESH, STALE,
            // NOT_FOUND or ERROR_LOADING, or leaves it for a cancel.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over any result, so a playlist returned just
                // before the cancel is not broadcast as loaded and the status becomes
                // CANCELLED_LOADING.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist here means not found, stale or I/O error. If the loader
                    // reports failure, the status is ERROR_LOADING when it is broadcast.
                    if (playlist != null) {
                        broadcastPlaylist(filename, true, playlist);
                    } else {
                        broadcastPlaylist(filename, false, playlist);
                    }
                }
                // Because of this return, the error branch below is reached only for a null or
                // empty filename.
                return;
            } else {
                error = true;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (error) {
                broadcastError(filename, null);
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier load or expansion. With none, the
            // request ends in ERROR_EXPANDING and the broadcast carries neither filename nor id.
            final Playlist playlist = getCurrentPlaylist();
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns off save-after-expanding. A null one leaves the flag as
                // sent, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and name and copies
                        // its description, category, author and cover image, so only the tracks
                        // differ. The four arrays go to addTracks in matching order.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;
                            playlistExpander.coverImage = playlist.coverImage;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrived during the build is caught here and reported with the
                // source playlist's id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    if (expandedPlaylist != null) {
                        // Steps run in this order: the status becomes EXPANDED, AudioService
                        // receives the playlist, the broadcast makes it current, and only then is
                        // it saved. A save failure therefore leaves ERROR_SAVING after an
                        // expansion that succeeded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it is after expansion.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                return;
            } else {
                error = true;
                setStatus(PlaylistStatus.ERROR_EXPANDING);
            }
            if (error) {
                broadcastError(null, null);
            }
        } else
        if (ACTION_SAVE.equals(action)) {
            // Saves whatever the current playlist is; a null playlist or a missing filename ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else
        if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns null when the file is stale, not found, failed, cancelled or unreadable; the status
     * field records which of these applied, except for cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before load, so the time spent reading the file does not count
                // toward its age.
                long lastUsed = System.currentTimeMillis();
                    playlistFile.load(this, filename);
                    // A cancelled load returns null without changing the status, leaving LOADING
                    // for onHandleIntent to replace with CANCELLED_LOADING.
                    if (playlistFile.isCancelled() || playlistFile.hasFailed() == true) {
                        if (!playlistFile.isCancelled()) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        return playlist;
                    }
                    // Example with the default max age of 86,400,000 ms: a file stamped 10 hours
                    // before the read is 36,000,000 ms old and loads as FRESH. One stamped 25
                    // hours before is STALE, and so is a timestamp in the future, which gives a
                    // negative age.
                    long ageInMillisecs = lastUsed - playlistFile.timestamp;
                    if (maxAge > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        // Only an accepted playlist is passed to AudioService; broadcastPlaylist
                        // later makes it the current playlist.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again because an expand-then-save arrives here with EXPANDED. This status
        // keeps onDestroy from cancelling the save loader.
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing and replaces any loader kept from a load.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }
        // Reached only after save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * isFound true with a non-null playlist sends PLAYLIST_LOADED and makes the playlist current.
     * isFound false sends PLAYLIST_NOT_LOADED with the status name, which is NOT_FOUND, STALE or
     * ERROR_LOADING.
     */
    private void broadcastPlaylist(String filename, boolean isFound, Playlist playlist) {
        if (isFound) {
            if (playlist != null) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is set before sending, so a receiver that calls
                // getCurrentPlaylist in response sees the new one.
                setCurrentPlaylist(playlist);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, this.status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
       }
    }

    /**
     * Receivers learn the cause from the status name; filename and id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than the field, so other components can call
     * them while the service is not running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        boolean ret = false;
        PlaylistStatus s = getStatus(ctx);
        if (s == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }


    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        boolean ret = false;
        PlaylistStatus s = getStatus(ctx);
        if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        boolean ret = false;
        PlaylistStatus s = getStatus(ctx);
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

}
