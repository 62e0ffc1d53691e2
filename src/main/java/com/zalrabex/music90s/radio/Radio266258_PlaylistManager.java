/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Callers build intents from the action and
 * extra constants, watch progress through the static status checks, and share the resulting
 * playlist through the static current playlist. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so any context can read the status after the service is gone.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the loader and
 * expander that the worker thread may be running. Loading passes the playlist to AudioService and
 * makes it current; expanding builds a new playlist from the current one plus string-array
 * resources, replaces it, and may save it to a file.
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

public class Radio266258_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is set after a successful load or expand
     * and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    static final String broadcastPrefix = "com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.";
    static final String actionPrefix = "com.zalrabex.music90s.radio.Radio266258.PlaylistManager.action.";
    static final String extraPrefix = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
    static final String preferencesName = "com.zalrabex.music90s.radio.Radio266258.PlaylistManager";
    static final String actionLoad = actionPrefix + "LOAD";
    static final String actionExpand = actionPrefix + "EXPAND";
    static final String actionSave = actionPrefix + "SAVE";
    static final String actionCancel = actionPrefix + "CANCEL";
    static final String broadcastLoaded = broadcastPrefix + "PLAYLIST_LOADED";
    static final String broadcastNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    static final String broadcastExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    static final String broadcastError = broadcastPrefix + "ERROR";
    static final String broadcastSaved = broadcastPrefix + "PLAYLIST_SAVED";
    static final String extraFilename = extraPrefix + "FILENAME";
    static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
    static final String extraStatus = extraPrefix + "STATUS";
    /**
     * Maximum age of a loaded file in milliseconds. Zero or less turns the age check off; see
     * loadPlaylist.
     */
    static final String extraMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
    static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
    static final String extraTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    /**
     * Only honoured when the expand intent's filename extra is not an empty string.
     */
    static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";

    static final String PREFIX = "com.zalrabex.music90s.radio.Radio266258.PlaylistManager.";
    static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and change these on the main thread while
     * onHandleIntent runs on the worker thread. The loader field is reused for saving, so it may
     * hold either job.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return PREFIX;
    }

    public Radio266258_PlaylistManager() {
        super("Radio266258_PlaylistManager");
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * A max age of 0 disables the staleness check, so any readable file is accepted. Without this
     * extra, onHandleIntent would fall back to 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(actionLoad, null, context, Radio266258_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * whether or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds the status extra of broadcasts and the preference feeds getStatus, so both
     * are always updated together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS)) {
            currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    private void saveStatusPreference(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // on the worker thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. Only a pending or running load through the same loader
        // is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Expansion is stopped whenever the service is destroyed, whatever the status.
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                // A missing extra means a 24-hour limit (86400000 ms). createLoadIntent always
                // supplies 0, which turns the limit off.
                final long minAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING. When the filename is
                // null, the error broadcast carries no filename extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, minAgeMillisecs);
                    // Cancellation wins over a result. Even a loaded playlist is discarded and
                    // CANCELLED_LOADING is reported if the cancel flag or either helper's
                    // cancelled state is set.
                    if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            setCurrentPlaylist(playlist);
                            broadcastLoaded(filename, playlist.id);
                        } else {
                            // With no playlist, the status extra carries whatever loadPlaylist
                            // left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                            // tell why.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(broadcastNotLoaded);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(extraStatus, status.name());
                            notLoadedIntent.putExtra(extraFilename, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // Resource ids default to 0 when the extra is absent. All four arrays are
                    // looked up by these ids below.
                    final int filesResId = intent.getIntExtra(extraFilesResId, 0);
                    final int typesResId = intent.getIntExtra(extraTypesResId, 0);
                    final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    final String mergeFilename = intent.getStringExtra(extraFilename);
                    // An empty merge filename forces saving off. A null one leaves the boolean
                    // extra in charge, and savePlaylist then reports ERROR_SAVING for the null
                    // filename.
                    final boolean saveAfterExpanding = "".equals(mergeFilename) ? false : intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before expansion starts stops the request here, before
                    // anything is built.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources res = this.getResources();
                        if(res != null) {
                            // The new playlist keeps the current id and name and copies mode,
                            // source, format and options. It then gets the four resource arrays as
                            // tracks, passed in the order files, titles, descriptions, types.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                expander.mode = currentPlaylist.mode;
                                expander.source = currentPlaylist.source;
                                expander.format = currentPlaylist.format;
                                expander.options = currentPlaylist.options;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types)
                                    .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Checked after build, so a cancel received during expansion discards the
                    // built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is told first; then the new playlist becomes current and
                        // the expanded broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                            final Intent completedIntent = new Intent();
                            completedIntent.setAction(broadcastExpanded);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            completedIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                        // Saving runs within the same intent, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, mergeFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Expanding needs a loaded current playlist. Without one, the error broadcast
                    // has neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(extraFilename);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    /**
     * Wraps the playlist in a loader and writes it to filename. ok stays false only if save throws
     * IOException, which then yields ERROR_SAVING and an error broadcast; other exceptions are not
     * caught here.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field so a cancel can reach it. onDestroy leaves it alone while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                boolean ok = false;
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                if(!ok) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough. Otherwise it returns null, and the status shows why.
     */
    private Playlist loadPlaylist(final String filenameToLoad, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // The time is taken before loading, so the age reflects when the request began,
                // not how long the read took.
                final long systemTimeMillisecsAtCall = System.currentTimeMillis();
                playlistFile.load(this, filenameToLoad);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long ageMillisecs = systemTimeMillisecsAtCall - playlistFile.timestamp;
                    // Example: with a limit of 86400000 and a file stamped 172800000 ms before the
                    // call, the age of 172800000 exceeds the limit, giving STALE and null. A
                    // timestamp later than the call gives a negative age and is also stale. A
                    // limit of 0 skips both tests.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND); 
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }                          
        }
        return playlist;
    }
    
    /**
     * The status extra takes the current field value, so callers set the error status first. The
     * filename and id extras are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(broadcastError);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extraStatus, status.name());
        if(filename != null) {
            errorIntent.putExtra(extraFilename, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    private void broadcastLoaded(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastLoaded);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraFilename, filename);
        broadcastIntent.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastSaved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancel = false;
        if(intent != null) {
            final String action = intent.getAction();
            if(actionCancel.equals(action)) {
                cancel = true;
            }
        }

        if(cancel) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
