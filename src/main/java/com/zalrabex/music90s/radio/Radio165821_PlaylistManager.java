/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix. Each step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so any component with a
 * ContextWrapper can poll getStatus and its helpers. A successful load fills the static
 * currentPlaylist, EXPAND reads and then replaces it, and SAVE writes it to a file. Each outcome
 * is announced through LocalBroadcastManager with status, filename or playlist id extras. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the service and the active
 * loader or expander and then stops the service.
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
 * An {@link IntentService} that asynchronously manages all the playlist-related tasks: loading, saving, and expanding playlists.<br/>
 *
 * This class also maintains an internal reference to the current playlist, and it provides a set of static mechanisms
 * to share the current playlist among activities and services.
 *
 * After dealing with each request, a local broadcast carrying the status, filename and/or playlist id is sent with the purpose of letting managers,
 * activities and services know of the outcome.<br/>
 */
public class Radio165821_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and outlives a single service run. It is set by a
     * successful LOAD or EXPAND and by setCurrentPlaylist, and is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so any LOAD or EXPAND this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Both task fields publish the running task so the main thread can cancel it, and they keep
     * the last task after it finishes.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Radio165821_PlaylistManager() {
        super("Radio165821_PlaylistManager");
    }

    /**
     * Action and broadcast names are this prefix plus a suffix, such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix(){ return "com.zalrabex.music90s.radio.Radio165821.PlaylistManager."; }

    /**
     * MAX_AGE of 0 turns off the freshness check; without this extra, onHandleIntent would fall
     * back to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, ctx, Radio165821_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        // This long int represents the time span, in milliseconds, representing how old could be a playlist loaded from file and still be considered fresh. A value of zero ignores this check.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
     * saveStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx){
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.zalrabex.music90s.radio.Radio165821.PlaylistManager",Context.MODE_PRIVATE);
        if(null != prefs && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the stored copy, so they reflect the worker's latest commit rather than
     * the in-memory field.
     */
    static boolean isExpanding(ContextWrapper ctx){ return PlaylistStatus.EXPANDING == getStatus(ctx);}

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s);
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);
        return (PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s);
    }

    /**
     * Returns null for stale, missing, unreadable, cancelled or failed loads. On cancel the status
     * is not changed here and stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long expirationLimit) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(null != loader) {
            try {
                // The time is sampled before loading, so elapsed is the file timestamp's age at
                // the start of the request.
                long current_time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long elapsed = current_time - loader.timestamp;
                    // With expirationLimit 86400000 and a timestamp 90000000 ms old, elapsed
                    // exceeds the limit and the result is STALE. A timestamp in the future gives a
                    // negative elapsed, which is also STALE. A limit of 0 or less skips the check.
                    if (!(expirationLimit > 0 && (elapsed < 0 || elapsed > expirationLimit))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }else{  // Loaded playlist is not fresh.
                        setStatus(PlaylistStatus.STALE);
                    }
                }else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (!(null == pl || null == filename || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field, while status is SAVING, keeps onDestroy from
            // marking it cancelled.
            loader = new Playlist.PlaylistLoader(pl);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the in-memory copy and the stored copy, so getStatus matches status.
     */
    private void setStatus(PlaylistStatus s){
        status = s;
        saveStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(Radio165821_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value){
        // The preferences name and the "STATUS" key must match those in getStatus, or polling
        // callers would only ever see UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio165821.PlaylistManager",Context.MODE_PRIVATE);
        if(null != prefs){
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor){
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so getStatus sees the value
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers call setStatus before this. The filename
     * and id extras are added only when they are non-null.
     */
    private void broadcastError(String pl_filename, String pl_id){
        Intent intent = new Intent();
        intent.setAction(Radio165821_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
        if(null != pl_filename) intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", pl_filename);
        if(null != pl_id) intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", pl_id);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; a running or pending load is marked cancelled by
        // setting its state directly.
        if(PlaylistStatus.SAVING != status && null != loader){
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(null != expander){
            if(expander.isRunning() || expander.isPending()) { expander.cancel(); }
        }
        super.onDestroy();
    }

    /**
     * @param intent The FILENAME extra should be provided for loading and saving.<br/>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (null != intent) {
            final String action = intent.getAction();

            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String pcf_filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                final long expiration_ms = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename ends the request with ERROR_LOADING and an error
                // broadcast.
                if(null == pcf_filename || "".equals(pcf_filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pcf_filename, null);
                    return;
                }

                playlist = loadPlaylist(pcf_filename, expiration_ms);

                // The cancel checks run after loading, so a CANCEL that arrives during the load
                // replaces whatever status loadPlaylist set. The expander check sees any expander
                // left by an earlier EXPAND.
                if(!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())){
                    if(null != playlist) {
                        if (null != playlist) {
                            Intent response = new Intent();
                            response.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            response.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", pcf_filename);
                            response.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(response);
                        }
                        return;
                    }else{
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent response = new Intent();
                        response.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", this.status.name());
                        response.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", pcf_filename);
                        broadcaster.sendBroadcast(response);
                        return;
                    }
                }else{
                    // On cancel, loadPlaylist may already have passed the playlist to
                    // AudioService, but currentPlaylist is not updated.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(pcf_filename, null);
                    return;
                }
            } else if((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so later changes to it do not affect this
                // expansion.
                Playlist source_playlist = currentPlaylist;
                String source_playlist_id = null;
                if(null == source_playlist){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }else{
                    source_playlist_id = source_playlist.id;
                }

                // Resource IDs of the string arrays used for expanding
                final int resid_files = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int resid_titles = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int resid_descriptions = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int resid_track_types = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Optional filename to save the expanded playlist to
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // A null filename makes the test true, so a null FILENAME with
                // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which reports ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename)
                        && intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // A CANCEL that arrives before the expander is built stops the request here
                // without touching resources.
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source_playlist_id);
                    return;
                } else if(null!= source_playlist) {
                    Resources res = getResources();
                    if (null != res) {
                        // Publishing the expander in the field lets onStartCommand cancel it while
                        // addTracks runs.
                        expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.name);
                        if (null != expander) {
                            String[] realFilenames = res.getStringArray(resid_files);
                            String[] newTitles = res.getStringArray(resid_titles);
                            String[] newDescriptions = res.getStringArray(resid_descriptions);
                            String[] newTrackTypes = res.getStringArray(resid_track_types);
                            // Copy the resolvers from the source playlist into the expander, and then call the expander method.
                            expander.fileResolver = source_playlist.fileResolver;
                            expander.descriptionResolver = source_playlist.descriptionResolver;
                            expander.titleResolver = source_playlist.titleResolver;
                            expander.trackTypeResolver = source_playlist.trackTypeResolver;
                            // addTracks receives the four arrays in parallel order, and build
                            // produces the expanded playlist.
                            playlist = expander.addTracks(realFilenames, newTitles, newDescriptions, newTrackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards the built playlist, even though one may
                // exist.
                if(null != expander && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source_playlist_id);
                    return;
                }

                if(null != playlist){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced by it.
                    AudioService.onPlaylistExpanded(playlist);
                    if(null != playlist) {
                        Intent response = new Intent();
                        response.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting, so PLAYLIST_EXPANDED receivers can read
                        // the new playlist.
                        currentPlaylist = playlist;
                        response.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(response);
                    }
                    // A save failure here overwrites EXPANDED with ERROR_SAVING as the final
                    // stored status.
                    if(save_after_expanding){
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, source_playlist_id);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again; it saves currentPlaylist, and a null playlist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {}
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is busy instead of waiting behind earlier requests. The CANCEL intent is still passed
     * to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                cancelled = true;
                if(null != loader){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(null != expander){
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
