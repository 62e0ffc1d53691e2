/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each start intent. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components read progress through the static
 * getStatus helpers without binding to the service. The latest loaded or expanded playlist lives
 * in a static field shared with callers, and each outcome is announced as a local broadcast. A
 * CANCEL intent is intercepted in onStartCommand on the main thread, where it flags the loader and
 * expander that onHandleIntent is working through.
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

public class Radio77483_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at the start of each load or save (and expandPlaylist replaces the expander), so a
     * cancel from the main thread reaches whichever operation the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance. It is written after a successful load, after an
     * expansion, and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can call it while the service runs or after it has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Builds a LOAD request for filename; its max age of 0 makes loadPlaylist accept a saved file
     * of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent load = new Intent("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.LOAD", null, ctx,
                Radio77483_PlaylistManager.class);
        load.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return load;
    }

    public Radio77483_PlaylistManager() {
        super("Radio77483_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to exist before onHandleIntent
        // runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the writer made by savePlaylist, so it is left
        // running; in any other status a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because queued intents only reach
        // onHandleIntent after the current one finishes, which would be too late to stop it.
        if (intent != null
                && "com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent's CANCEL branch does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the filename is checked, so getStatus reports activity
            // right away.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets 86400000 ms, which is 24 hours.
            final long maxAge = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // A null filename gives an ERROR broadcast with no FILENAME extra, because
            // broadcastError skips null values.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Loading is synchronous, so cancellation can only be seen once it returns; any of the
            // three flags discards the result, and loadedPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so receivers can fetch it through getCurrentPlaylist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null result that was not cancelled gets its own broadcast, separate from the
                // ERROR broadcast.
                Intent broadcast = new Intent();
                broadcast.setAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist.
            Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // All four ids must name string array resources: getStringArray in expandPlaylist
            // throws Resources.NotFoundException for an id such as the default 0.
            int titlesArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            int filesArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
            int descriptionsArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty; a
            // missing filename passes this check, and savePlaylist then reports ERROR_SAVING.
            boolean save = (!"".equals(filename)
                    && intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            // Taken before expanding so that the error broadcasts below can name the playlist.
            String playlistId = playlistToExpand.id;

            Playlist playlist;

            // Checked before the expander is built, so a cancel that has already arrived skips all
            // resource work.
            if (cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else {
                // expandPlaylist takes the files id before the titles id, which is not the order
                // the ids were read above.
                playlist = this.expandPlaylist(playlistToExpand, filesArrayId, titlesArrayId, descriptionsArrayId,
                        trackTypesArrayId);
            }

            // Catches a cancel that onStartCommand delivered to the expander while it was
            // building.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            // A null result here means getResources returned null.
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            } else {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast is
                        // sent, so receivers calling getCurrentPlaylist get the expanded version.
                        loadedPlaylist = playlist;
                        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (save) {
                    this.savePlaylist(playlist, filename);
                }
            }
        } else if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever loadedPlaylist holds at the moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
        } else if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Checks its inputs, writes the playlist through a new PlaylistLoader, and ends in SAVED or
     * ERROR_SAVING with a matching broadcast; its error broadcasts never carry a playlist ID.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // A new PlaylistLoader replaces the loader, so a later cancel targets this write.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // The write runs synchronously on the worker thread, so the status and broadcast that
            // follow reflect its real outcome.
            loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Builds a new playlist with the source's id, name, description, language, category and image
     * URL, plus tracks drawn from four parallel string arrays; it returns null only when
     * getResources returns null.
     */
    private Playlist expandPlaylist(Playlist playlistToExpand,
                                    int filesArrayId,
                                    int titlesArrayId,
                                    int descriptionsArrayId,
                                    int trackTypesArrayId) {
        Resources resources = this.getResources();

        Playlist playlist = null;

        if (resources != null) {
            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

            if (this.expander != null) {
                String[] files = resources.getStringArray(filesArrayId);
                String[] titles = resources.getStringArray(titlesArrayId);
                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                this.expander.description = playlistToExpand.description;
                this.expander.language = playlistToExpand.language;
                this.expander.category = playlistToExpand.category;
                this.expander.imageUrl = playlistToExpand.imageUrl;

                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return playlist;
    }

    /**
     * Reads filename through a fresh loader and returns the playlist, or null with the status set
     * to NOT_FOUND, STALE or ERROR_LOADING (a cancel leaves the status as it was).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from when this request started, not from when the read finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel returns without setting a status, leaving LOADING in place; a failure
                // sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // For example, with the default maxAge of 86400000 and a file stamped 90000000 ms
                // before startTime, the age exceeds the limit and the result is STALE; a timestamp
                // later than startTime gives a negative age, which is also STALE.
                long playlistAge = startTime - loader.timestamp;

                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // This local shadows the static field; onHandleIntent updates the static only
                // after its cancellation check.
                Playlist loadedPlaylist = loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent checks for cancellation and
                // sends its broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);

                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus in other components sees the new value once
        // this returns.
        this.persistStatus("STATUS", this.status);
    }

    /**
     * The preference file name and the key passed in must match what getStatus reads, or other
     * components will see UNKNOWN.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPref = this.getSharedPreferences(
                "com.zalrabex.music90s.radio.Radio77483.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPref == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPref.edit();

        if (editor == null) {
            return;
        }

        // Stored as the enum name so that getStatus can turn it back with valueOf.
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * The STATUS extra comes from the field at send time, so callers set the status before
     * calling; filename and playlistId are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = ctx.getSharedPreferences(
                "com.zalrabex.music90s.radio.Radio77483.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that EXPAND or SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        Radio77483_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Actions and broadcasts share this prefix, but the extra keys use the shorter one without
     * Radio77483.
     */
    public static String getActionPrefix() {
        return "com.zalrabex.music90s.radio.Radio77483.PlaylistManager.";
    }
}
