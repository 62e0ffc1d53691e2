/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each step
 * both as a status name stored in private SharedPreferences and as local broadcasts. LOAD, EXPAND
 * and SAVE intents are queued and handled one at a time in onHandleIntent, which records the new
 * status before passing the work to a handleAction method. CANCEL is caught earlier, in
 * onStartCommand on the main thread, where it flags the running loader or expander through
 * volatile fields. The static currentPlaylist is shared state: a successful load or expansion
 * replaces it and hands it to AudioService, and EXPAND and SAVE use whatever it holds when they
 * run.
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

public class Radio112563_PlaylistManager extends IntentService {
    // 1 day
    private static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio112563.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance for as long as the process lives, and callers
     * read and replace it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Both fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy to cancel work, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set only by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last setStatus value; the error and not-loaded broadcasts read their
     * STATUS extra from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Radio112563_PlaylistManager() {
        super("Radio112563_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistLoader holds the loader that is writing the file, so it is left
        // alone; otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() == true || playlistLoader.isRunning() == true) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() == true || playlistExpander.isRunning() == true) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * A max age of 0 makes loadPlaylist skip the freshness check, so a playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.LOAD", null,
                context, Radio112563_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so any component can
     * call them, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored value is always an enum name written by
     * putStatus, which Enum.valueOf parses back; a string that is not a constant name would make
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.zalrabex.music90s.radio.Radio112563.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it waits in the queue behind
     * running work, so CANCEL can interrupt a load or expansion in progress. The intent is still
     * passed to super, so CANCEL later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread. The status is set before any work starts, so
     * isLoadingOrExpanding and isSavingOrExpanding report the job while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_MAX_AGE_MILLISECS);
                handleActionLoad(filename, maxAgeMillisecs);
            } else if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final int resFilesId = intent.getIntExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int resTitlesId = intent.getIntExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int resDescriptionsId = intent.getIntExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int resTrackTypesId = intent.getIntExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent
                        .getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // A null filename passes this test because "".equals(null) is false. With the flag
                // set, savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent
                        .getBooleanExtra(
                                "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                // Reads the shared playlist once, so a later setCurrentPlaylist does not change
                // the source during this expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    handleActionExpand(playlist, resFilesId, resTitlesId,
                            resDescriptionsId, resTrackTypesId, filename, saveAfterExpanding);
                } else {
                    // With no current playlist, EXPAND reports ERROR_EXPANDING in an error
                    // broadcast that carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                handleActionSave(filename);
            } else if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends FRESH; otherwise it returns null and the status
     * says why. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an age
     * above the limit, so the status is STALE and the result is null. A timestamp in the future
     * gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // Stored in the field before load starts, so a CANCEL arriving during the load can reach
        // it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time the load itself takes does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; a failed one
                // sets ERROR_LOADING.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        long age = now - playlistLoader.timestamp;
                        // A max age of zero or less turns the age check off.
                        if (maxAgeMillisecs > 0) {
                            if (age >= 0 && age <= maxAgeMillisecs) {
                                // Loading
                                loadedPlaylist = playlistLoader.getPlaylist(this);

                                setStatus(PlaylistStatus.FRESH);
                                AudioService.onPlaylistLoaded(loadedPlaylist);
                            } else {
                                // Too old
                                setStatus(PlaylistStatus.STALE);
                            }
                        } else {
                            loadedPlaylist = playlistLoader.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Keeps the field and the persisted value equal. The write is synchronous and happens on the
     * calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                    currentPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void handleActionLoad(String filename, long maxAgeMillisecs) {
        // A null or empty filename is rejected before any loader is created.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist loadedPlaylist = null;

        loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

        // Checked after the load returns. A cancellation reports CANCELLED_LOADING and leaves
        // currentPlaylist unchanged, even if the load had already succeeded and told AudioService.
        if (cancelled == true || (playlistLoader != null && playlistLoader.isCancelled())) {
            // Loading cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlistExpander != null && playlistExpander.isCancelled()) {
            // Expand cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else {
            // The STATUS extra tells receivers which case this is: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (loadedPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
    }

    /**
     * Builds a new playlist with the source's id and name. It copies the source's index, shuffle,
     * position and repeat settings onto the expander, then adds the four resource string arrays.
     */
    private void handleActionExpand(Playlist playlist, int resFilesId, int resTitlesId,
            int resDescriptionsId, int resTrackTypesId, String filename,
            boolean saveAfterExpanding) {
        Playlist expandedPlaylist = null;

        // If the service was already cancelled, it reports CANCELLED_EXPANDING without reading any
        // resources.
        if (cancelled == true) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else {
            if (playlist != null) {
                final Resources res = this.getResources();
                if (res != null) {
                    // Stored in the field before addTracks so CANCEL can reach it while tracks are
                    // added.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(resFilesId);
                        final String[] titles = res.getStringArray(resTitlesId);
                        final String[] descriptions = res.getStringArray(resDescriptionsId);
                        final String[] trackTypes = res.getStringArray(resTrackTypesId);

                        playlistExpander.currentIndex = playlist.currentIndex;
                        playlistExpander.shuffle = playlist.shuffle;
                        playlistExpander.currentPosition = playlist.currentPosition;
                        playlistExpander.repeat = playlist.repeat;

                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
        }

        // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
        // when build returned a playlist.
        if (playlistExpander != null && playlistExpander.isCancelled() == true) {
            // Expand cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (expandedPlaylist != null) {
            // The order is: EXPANDED, then AudioService, then replacing currentPlaylist and
            // broadcasting, then an optional save that moves the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist.id);
        }
    }

    /**
     * Saves whatever currentPlaylist holds at the moment the SAVE intent is handled.
     */
    private void handleActionSave(String filename) {
        savePlaylist(currentPlaylist, filename);
    }

    /**
     * Success returns early after SAVED and the PLAYLIST_SAVED broadcast. A null playlist, a null
     * or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast with the
     * filename. The save loader goes into playlistLoader, which is why onDestroy checks for
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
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
     * Uses the same preferences file as getStatus and stores the enum name, so getStatus can parse
     * it back.
     */
    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.zalrabex.music90s.radio.Radio112563.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so a getStatus right after sees the new value.
                editor.commit();
            }
        }
    }
}
