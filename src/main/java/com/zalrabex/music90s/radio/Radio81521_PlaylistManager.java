/*
 * Runs playlist loading, expanding and saving as background work, one intent at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Each step
 * records its PlaylistStatus both in the volatile status field and in a private SharedPreferences
 * file, which the static getStatus helpers read back from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on, so either
 * needs a prior successful LOAD or a setCurrentPlaylist call. A CANCEL intent is handled on the
 * main thread in onStartCommand, flagging the running loader or expander so onHandleIntent reports
 * a cancellation.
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

public class Radio81521_PlaylistManager extends IntentService
{
    /**
     * Replaced by loadPlaylist and savePlaylist on the worker thread; volatile because
     * onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent and never reset, so later LOAD and EXPAND intents handled by the same
     * service instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance that loaded it and can be read through
     * getCurrentPlaylist from elsewhere in the app.
     */
    static private Playlist currentPlaylist;

    public Radio81521_PlaylistManager() { super("Radio81521_PlaylistManager"); }


    /**
     * Action and broadcast names are built from this prefix; the literal action strings compared
     * in onStartCommand and onHandleIntent equal this prefix plus "action.CANCEL", "action.LOAD",
     * "action.EXPAND" or "action.SAVE".
     */
    public static String getActionPrefix() { return "com.zalrabex.music90s.radio.Radio81521.PlaylistManager."; }


    static Intent createLoadIntent(Context context, String filename) {
        // Construct an Intent tying it to the Radio81521_PlaylistManager service
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio81521_PlaylistManager.class);
        // Add extras to the bundle
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a saved playlist of any age is
        // accepted; without this extra onHandleIntent would apply a 24-hour default.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns UNKNOWN until saveStatus has stored a value; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.zalrabex.music90s.radio.Radio81521.PlaylistManager", Context.MODE_PRIVATE);

        if ((sp != null) && (sp.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist pl)
    {
        currentPlaylist = pl;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a reference to the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While saving, the loader wraps the playlist being written, so it is left to finish;
        // otherwise a pending or running load is marked cancelled before the service goes away.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // The CANCEL intent is still passed to super below and queued, but onHandleIntent has
            // no branch for it, so it does nothing there.
            if (("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onHandleIntent would only see the cancel request after the running work,
                // so stop the service here.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast carrying the filename, if any.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is replaced, so a concurrent onDestroy sees SAVING and
        // does not cancel this loader.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader (playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this,filename);
            // SAVED is stored before the broadcast so a receiver calling getStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private Playlist loadPlaylist (String filename, long max_age) {
        Playlist playlist = null;
        // This local shadows the status field; the field changes only through setStatus calls
        // below.
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before reading the file, so the age is measured from the start of
            // the load.
            long current_time = System.currentTimeMillis();
            loader.load(this,filename);
            // A cancelled load returns null without writing a new status; a failed one sets
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
               if (!loader.isCancelled()) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }

            /* calculate the age of this playlist in milliseconds
			   — determine whether it's too old using the input argument */
            long age = current_time - loader.timestamp;
            if (max_age > 0) {
                if ((age < 0L) || (age > max_age)) {
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                    return playlist;
                }
            }
            playlist = loader.getPlaylist(this);
            status = PlaylistStatus.FRESH;
            setStatus(status);
            // AudioService hears of the playlist before onHandleIntent publishes it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND without a stack trace; other I/O errors are
            // printed and reported as ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);

        return playlist;
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.LOAD").equals(action)) {
            // LOADING is stored before any checks, so getStatus reports it for the whole load.
            setStatus(PlaylistStatus.LOADING);
            // Extract the filename from the Intent’s extras
            String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
            // The 24-hour default is 86400000 ms and applies only when the extra is absent;
            // createLoadIntent always sets it to 0.
            long max_age = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 24 hrs

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, max_age);

            // Cancelled while loading: report the cancellation instead of a result.
            // onStartCommand sets the cancelled flag when a cancel intent arrives.
            if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Success: broadcast the loaded playlist
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is updated before the broadcast so receivers that call
                // getCurrentPlaylist see the new list.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // Failed to load playlist: tell the listeners
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is the field value last set by loadPlaylist, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The list is read once so a setCurrentPlaylist call from another thread cannot swap
            // it mid-expansion.
            Playlist oldList = currentPlaylist;
            if (oldList == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                Playlist newList = null;
                String playlistId = oldList.id;
                // Extract the data from the Intent’s extras
                int f_res_id = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int t_res_id = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int d_res_id = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int r_res_id = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // With a null filename !"".equals(null) is true, so the flag follows the boolean
                // extra alone; savePlaylist then rejects the null name with ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename)
                        && intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldList.id);
                    return;
                } else if (oldList != null) {
                    Resources resources =  getResources();
                    if (resources != null) {
                        // The expander keeps the old list's id and copies its name, source,
                        // description and settings, so the new list replaces the old one under the
                        // same id.
                        expander = new Playlist.PlaylistExpander (
                                oldList.id, oldList.name
                        );
                        if (expander != null) {
                            String[] files = resources.getStringArray(f_res_id);
                            String[] titles = resources.getStringArray(t_res_id);
                            String[] descs = resources.getStringArray(d_res_id);
                            String[] types = resources.getStringArray(r_res_id);
                            expander.name = oldList.name;
                            expander.source = oldList.source;
                            expander.description = oldList.description;
                            expander.settings = oldList.settings;

                            newList = expander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
                // Checked after build so a cancel that arrived during addTracks discards the new
                // list and leaves currentPlaylist unchanged.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the new list, before currentPlaylist switches to
                    // it.
                    AudioService.onPlaylistExpanded(newList);
                    if (newList != null) {
                        // Success: broadcast the expanded playlist
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newList;
                        broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", newList.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // If we also need to save the playlist
                    if (save_after_expanding) {
                        // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING, after the expanded broadcast has already gone out.
                        savePlaylist(newList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (("com.zalrabex.music90s.radio.Radio81521.PlaylistManager.action.SAVE").equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; with no current playlist
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
        }
    }


    private void setStatus(PlaylistStatus s) {
        status = s;
        // save the status away in a sharedpreferences file so it's visible to the UI thread
        saveStatus("STATUS", status);
    }


    private void saveStatus(String tag, PlaylistStatus value) {
        SharedPreferences sp = Radio81521_PlaylistManager.this.getSharedPreferences("com.zalrabex.music90s.radio.Radio81521.PlaylistManager", Context.MODE_PRIVATE);

        if (sp == null) {
            return;
        }
        SharedPreferences.Editor e = sp.edit();

        if (e == null) {
            return;
        }
        e.putString(tag, value.name());
        // commit writes synchronously on the worker thread, so the stored status is in place
        // before any broadcast that follows it.
        e.commit();
    }


    /**
     * Every error broadcast carries the current status name, which is how receivers tell apart
     * load, expand, save and cancellation failures; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sent only after a successful save.
     */
    private void broadcastPlaylistSaved (String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
