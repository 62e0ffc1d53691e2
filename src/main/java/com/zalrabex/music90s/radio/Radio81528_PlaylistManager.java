/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while a
 * cancel acts at once in onStartCommand: it flags the active loader or expander and stops the
 * service. A load reads a file through Playlist.PlaylistLoader, rejects data older than the max
 * age, and hands the result to AudioService. An expand builds a playlist from the static current
 * playlist plus four string-array resources, and can then chain into a save. Every status change
 * is committed to shared preferences for the static checks. Outcomes go out as local broadcasts,
 * and the loaded and expanded broadcasts also replace the current playlist.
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
 * IntentService, so LOAD, EXPAND and SAVE intents run one at a time on a worker thread. Each
 * step's status is persisted to shared preferences so the static getStatus/isLoadingOrExpanding/isSavingOrExpanding
 * checks work from any context, and results go out as local broadcasts.
 */
public class Radio81528_PlaylistManager extends IntentService {
    // Actions the IntentService can perform
    private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.SAVE";
    /**
     * Handled in onStartCommand instead of onHandleIntent, so it takes effect while an earlier
     * request is still running on the worker thread.
     */
    private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.CANCEL";

    /**
     * Sent through localBroadcastManager, so only receivers registered with LocalBroadcastManager
     * in this app get them; like the actions, these names start with getActionPrefix().
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.ERROR";
    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The extra keys use a shorter prefix than the actions, so getActionPrefix() does not cover
     * them.
     */
    private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist; EXPAND and SAVE read it, and the loaded and expanded broadcasts replace
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the stored value, and
     * broadcastError and broadcastPlaylistNotLoaded send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio81528.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
     * the loader or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by onStartCommand on a cancel; the worker reads it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;


    public Radio81528_PlaylistManager() {
        // IntentService takes this name for its worker thread.
        super(Radio81528_PlaylistManager.class.getSimpleName());
    }


    // Call when a new playlist file should be loaded
    static Intent createLoadIntent(Context fromContext, String filename) {
        Intent startIntent = new Intent(ACTION_LOAD, null, fromContext, Radio81528_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);

        return startIntent;
    }





    /**
     * Returns null when the data is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. On cancel no status is set here, so the status stays LOADING; a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on stale, missing, failed or cancelled loads; the caller tells these cases
        // apart by the status.
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Don't use the file if its data is too old
                long now = System.currentTimeMillis();
                // Because now was read before this call, time spent loading is not added to the
                // data's age.
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = now - playlistLoader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // an age of 90000000, which is over the limit, so STALE; a timestamp in the
                    // future gives a negative age and is also STALE; maxAgeMillis 0 skips both
                    // checks.
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {

                        newPlaylist  = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }






    private Playlist expandPlaylist(
            Playlist aPlaylist, Resources res, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId
            ) {
        // A cancel that arrived before expansion started is reported here, and onHandleIntent
        // returns when it sees CANCELLED_EXPANDING, so the error is not broadcast twice.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, aPlaylist.id);
            return null;
        } else if (aPlaylist != null && res != null) {
            // The expander starts from the source playlist's id and name and takes over its info,
            // options, tracks and extras; addTracks is then given the four resource arrays before
            // build().
            playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
            if (playlistExpander != null) {
                // Each array is read by its own resource id; intent extras that are absent arrive
                // here as id 0.
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                Playlist.PlaylistExpander expander = playlistExpander;
                expander.info = aPlaylist.info;
                expander.options = aPlaylist.options;
                expander.tracks = aPlaylist.tracks;
                expander.extras = aPlaylist.extras;
                return expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return null;
    }

    /**
     * Reads the committed value rather than an instance field, so it works with no service running
     * and returns UNKNOWN when nothing is stored; the stored text always comes from name(), so
     * valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The ACTION_ and BROADCAST_ names start with this string; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Radio81528_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * with an error broadcast; an IOException from save ends the same way, while success returns
     * before that path.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if (aPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so a cancel and onDestroy can reach it; onDestroy leaves
            // it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException fne) {
                    fne.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored value stay equal; callers
     * that broadcast an error must call this first, because broadcastError sends the current
     * status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker moves on, and
     * getStatus from another context sees it.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either one to
     * be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(statusIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks read the stored status, so they reflect the last setStatus call by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every broadcast helper needs it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running load is marked cancelled, but not while SAVING, so a save that uses
        // the same loader field is not marked.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An active expander is asked to stop in the same way a cancel intent does.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
   }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String dataFileUrl = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, one day; createLoadIntent
                // always sets 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist newPlaylist = null;
                // A null or empty filename never reaches the loader; it ends in ERROR_LOADING with
                // an error broadcast for that filename.
                if (dataFileUrl != null && !"".equals(dataFileUrl)) {
                    newPlaylist = loadPlaylist(dataFileUrl, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(dataFileUrl, null);
                    return;
                }

                // A cancel from the flag, the loader or the expander turns the result into
                // CANCELLED_LOADING even if a playlist was read, so no LOADED broadcast is sent
                // and the current playlist is not replaced.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if (newPlaylist != null) {
                        broadcastPlaylistLoaded(dataFileUrl, newPlaylist);
                    } else {
                        broadcastPlaylistNotLoaded(dataFileUrl);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(dataFileUrl, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the static current playlist, so a load or
                // setCurrentPlaylist has to come first; without one it ends in ERROR_EXPANDING
                // with no id.
                final Playlist aPlaylist = Radio81528_PlaylistManager.currentPlaylist;

                if (aPlaylist != null) {
                    final String playlistId = aPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistToFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savePlaylistToFile)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Resources res = getResources();

                    Playlist newPlaylist = expandPlaylist(
                            aPlaylist, res, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                    // A cancel seen by expandPlaylist before it started is already reported.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        return;
                    }
                    // An expander cancelled during addTracks or build, by onStartCommand or
                    // onDestroy, is reported here instead of as a result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // On success AudioService is told first, then EXPANDED is broadcast (which
                        // replaces the current playlist), then the optional save moves the status
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(newPlaylist);

                        broadcastPlaylistExpanded(newPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, savePlaylistToFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }



            } else if (ACTION_SAVE.equals(action)) {
                // SAVE stores whatever playlist is current at that moment, loaded or expanded; a
                // null current playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Radio81528_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing -- handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels arrive here on the main thread instead of waiting in the IntentService queue
        // behind the running request; the worker checks the flag and the loader and expander
        // states.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The cancel intent is still passed to super, so it is queued and later ignored by
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the static playlist here means later EXPAND and SAVE requests work on the
            // expanded version.
            Radio81528_PlaylistManager.currentPlaylist = newPlaylist;

            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            localBroadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void broadcastPlaylistLoaded(String loadedPlaylistFilename, Playlist newPlaylist) {

        if (newPlaylist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The loaded playlist becomes current only here, so a cancelled load leaves the
            // previous one in place.
            Radio81528_PlaylistManager.currentPlaylist = newPlaylist;

            statusIntent.putExtra(EXTRA_FILENAME, loadedPlaylistFilename);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

            localBroadcastManager.sendBroadcast(statusIntent);
        }
    }
    /**
     * The attempted filename is sent even though nothing was loaded, so receivers can tell which
     * request failed.
     */
    private void broadcastPlaylistNotLoaded(String attemptedPlaylistFilename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        statusIntent.putExtra(EXTRA_FILENAME, attemptedPlaylistFilename);

        localBroadcastManager.sendBroadcast(statusIntent);
    }
}
