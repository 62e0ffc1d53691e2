/*
 * Runs playlist work off the main thread as an IntentService: each queued intent loads a saved
 * playlist file, expands the current playlist from four string-array resources, or saves it, one
 * intent at a time on the worker thread. Results land in the static currentPlaylist and are
 * announced through LocalBroadcastManager broadcasts carrying a file name, playlist id or status.
 * Every status change is also written to private SharedPreferences, so static helpers such as
 * getStatus can read it from any Context. A cancel intent is handled in onStartCommand on the main
 * thread, before it is queued, so it can reach a running loader or expander. Expand works on
 * whatever an earlier load or setCurrentPlaylist left in currentPlaylist.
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
 * PlaylistManager IntentService. Loads, expands and saves playlists in the
 * background and reports the results through local broadcasts.
 */
public class Radio112558_PlaylistManager extends IntentService
{
/**
 * TAG is both the SharedPreferences file name (PREFS) and the prefix of every action and broadcast
 * name, so renaming it changes the intent contract and where the stored status lives.
 */
private static final String TAG = 
    "com.zalrabex.music90s.radio.Radio112558.PlaylistManager";
private static final String PREFS = TAG;
// Intent extras use a different prefix than actions and broadcasts
private static final String EXTRA_PREFIX = 
    "com.zalrabex.music90s.radio.PlaylistManager";
/**
 * Key inside the PREFS file holding the PlaylistStatus constant name that setStatus writes and
 * getStatus reads.
 */
private static final String STATUS_PREFS = "STATUS";

/**
 * onHandleIntent dispatches on these four actions; CANCEL is also acted on earlier, in
 * onStartCommand.
 */
private static final String ACTION_LOAD = 
    TAG + ".action.LOAD";
private static final String ACTION_SAVE = 
    TAG + ".action.SAVE";
private static final String ACTION_EXPAND = 
    TAG + ".action.EXPAND";
private static final String ACTION_CANCEL  = 
    TAG + ".action.CANCEL";

/**
 * Read with getLongExtra during a load; when the extra is absent the load uses
 * DEFAULT_MAX_AGE_MILLISECS, and a value of 0 or less turns the age check off.
 */
private static final String INTENT_EXTRA_MAX_AGE_MILLISECS  =
    EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
/**
 * Only EXPAND reads this, and it also needs a non-empty FILENAME to save to.
 */
private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = 
    EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
private static final String INTENT_EXTRA_FILENAME = 
    EXTRA_PREFIX + ".extra.FILENAME";
private static final String INTENT_EXTRA_STATUS  =
    EXTRA_PREFIX + ".extra.STATUS";
private static final String INTENT_EXTRA_PLAYLIST_ID = 
    EXTRA_PREFIX + ".extra.PLAYLIST_ID";
/**
 * EXPAND reads the four resource-id extras as string arrays and passes them to addTracks in the
 * order files, titles, descriptions, types.
 */
private static final String INTENT_EXTRA_FILES_RES_ID = 
    EXTRA_PREFIX + ".extra.FILES_RES_ID";
private static final String INTENT_EXTRA_TITLES_RES_ID = 
    EXTRA_PREFIX + ".extra.TITLES_RES_ID";
private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = 
    EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = 
    EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

/**
 * These go out through LocalBroadcastManager, so receivers must register with it; the broadcasts
 * stay inside the app process.
 */
private static final String BROADCAST_PLAYLIST_LOADED = 
    TAG + ".broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED = 
    TAG + ".broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED = 
    TAG + ".broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    TAG + ".broadcast.PLAYLIST_NOT_LOADED";
/**
 * Failures share one action; the STATUS extra says which one, for example ERROR_LOADING,
 * CANCELLED_EXPANDING or ERROR_SAVING.
 */
private static final String BROADCAST_PLAYLIST_ERROR_BASE = 
    TAG + ".broadcast.ERROR";

/**
 * Every action and broadcast name starts with this string; extras do not, because they use
 * EXTRA_PREFIX.
 */
public static String getActionPrefix() { return TAG + "."; }

// One day
private static final long DEFAULT_MAX_AGE_MILLISECS = 
    24L * 60 * 60 * 1000;

// Current playlist, loaded and expanded
private static Playlist currentPlaylist; 
/**
 * Other package code can read the playlist here or seed it through setCurrentPlaylist before
 * sending an EXPAND intent.
 */
static Playlist getCurrentPlaylist() { 
    return currentPlaylist; 
    }
static void setCurrentPlaylist(Playlist p) { 
    currentPlaylist = p; 
}

// Status of the current playlist operation
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

/**
 * The worker thread writes these while onStartCommand and onDestroy cancel them from the main
 * thread. After a save, loader holds the save loader built in savePlaylist.
 */
private volatile Playlist.PlaylistLoader loader; 
private volatile Playlist.PlaylistExpander expander; 
/**
 * Only a CANCEL intent sets this, in onStartCommand; the load and expand branches check it.
 */
private volatile boolean cancelled;
private LocalBroadcastManager broadcastManager;

/**
 * The max age of 0 turns off the age check, so the file is accepted however old it is.
 */
static Intent createLoadIntent(
         Context context, String filename)
{
     Intent i = 
         new Intent(ACTION_LOAD, null, 
                    context, Radio112558_PlaylistManager.class);
     i.putExtra(INTENT_EXTRA_FILENAME, filename); 
     i.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L); 
     return i;
} 

///////////////////////////////////////////////////////////
// PlaylistManager
// Load the saved playlist file. Return the playlist, or null if it couldn't 
// be loaded. If maxAgeMilleSecs is > 0, then only return a playlist
// that was saved no more than that many milleseconds ago. 
///////////////////////////////////////////////////////////
private Playlist loadPlaylist(String fileName, 
                              long maxAgeMilleSecs)
{
    // p stays null unless the read succeeds and is fresh, so a null result covers cancelled,
    // stale, failed and missing files; the status says which one.
    Playlist p = null;
    PlaylistStatus saveStatus;

    loader = new Playlist.PlaylistLoader();

    if (loader != null)
    {
        try
        {
            // now is taken before the read, so time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // When the read is cancelled, this returns null and leaves the status as the caller
            // set it. A failed read sets ERROR_LOADING.
            if (!loader.isCancelled() && 
                !loader.hasFailed())
            {
                boolean loadIt = true;
                if (maxAgeMilleSecs > 0)
                {
                    // With the one-day default, a file saved 25 hours ago is STALE. A
                    // timestamp later than now gives a negative age, which is also STALE.
                    long timeSinceLoadingMilleSecs = now - loader.timestamp; 
                    if (timeSinceLoadingMilleSecs < 0 ||
                        timeSinceLoadingMilleSecs > maxAgeMilleSecs)
                    {
                        loadIt = false;
                    }
                }
                if (loadIt)
                {
                    // AudioService hears of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts.
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // The normal path returns inside the try; the setStatus call below runs only after an
            // exception.
            return p;
        }
        catch (FileNotFoundException e1)
        {
             // FileNotFoundException extends IOException, so it has to be caught first; a missing
             // file gives NOT_FOUND rather than ERROR_LOADING.
             saveStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e1) 
        {
            e1.printStackTrace();
            saveStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(saveStatus);
    }

    return p;
}

/**
 * Reads the stored status, so it works from any Context without a reference to the service and
 * still gives the last value written after the service has stopped. It returns UNKNOWN when
 * nothing is stored, and valueOf throws IllegalArgumentException if the stored text is not a
 * constant name.
 */
static PlaylistStatus getStatus(ContextWrapper context)
{
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
        context.getSharedPreferences(
            PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREFS))
    {
        String status = prefs.getString(
                            STATUS_PREFS, 
                            PlaylistStatus.UNKNOWN.name());
        ret = PlaylistStatus.valueOf(status);
    }
    return ret;
}

///////////////////////////////////////////////////////////
// PlaylistManager
// Return true if the playlist is expanding.
///////////////////////////////////////////////////////////
static boolean isExpanding(ContextWrapper context)
{
    return getStatus(context) == PlaylistStatus.EXPANDING;
}

///////////////////////////////////////////////////////////
// PlaylistManager
// Return true if the playlist is loading or expanding.
///////////////////////////////////////////////////////////
static boolean isLoadingOrExpanding(ContextWrapper context)
{
    PlaylistStatus stat = getStatus(context);
    return stat == PlaylistStatus.LOADING ||
           stat == PlaylistStatus.EXPANDING;
}

///////////////////////////////////////////////////////////
// 
// Return true if the playlist is saving or expanding.
///////////////////////////////////////////////////////////
static boolean isSavingOrExpanding(ContextWrapper context)
{
    PlaylistStatus stat = getStatus(context);
    return stat == PlaylistStatus.SAVING ||
           stat == PlaylistStatus.EXPANDING;
}

@Override
public void onCreate()
{
     super.onCreate();
     // Every broadcast helper uses this instance, so none of them may run before onCreate.
     broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy()
{
    // During a save, loader is the save object from savePlaylist, so it is not marked cancelled; a
    // load is cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING && loader != null && 
       (loader.isRunning() || loader.isPending()))
    {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
        expander.cancel();
    }
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent)
{
    if (intent != null)
    {
        // IntentService delivers intents one at a time on its worker thread, so load, expand and
        // save never overlap here; only onStartCommand runs alongside them.
        final String action = intent.getAction();

        // action load
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports
            // true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra( 
                                  INTENT_EXTRA_FILENAME);
            long intentMaxAge = intent.getLongExtra( 
                INTENT_EXTRA_MAX_AGE_MILLISECS,
                DEFAULT_MAX_AGE_MILLISECS);

            Playlist loadedPlaylist = null;
            // An empty name is still put in the error broadcast as FILENAME; a null name is left
            // out.
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            else
            {
                loadedPlaylist = loadPlaylist(fileName, intentMaxAge);
                // Cancellation wins even if a playlist was read, and currentPlaylist then keeps
                // its old value.
                if (cancelled || 
                    (loader != null && loader.isCancelled()) || 
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, fresh load.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, 
                                                 loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The STATUS extra carries what loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        // action expand
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            String id = null;
            Playlist playlistToExpand = currentPlaylist;
            Playlist expandedPlaylist = null;
            int filesResId = 0;
            int locationsResId = 0;
            int descriptionsResId = 0;
            int typesResId = 0;
            boolean saveAfterExpanding = false;
            String saveAfterExpandingFileName = null;
        
            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            id = playlistToExpand.id; 
            // A missing extra leaves 0, which is not a valid resource id, so getStringArray below
            // throws Resources.NotFoundException; callers must supply all four ids.
            filesResId = intent.getIntExtra(
                INTENT_EXTRA_FILES_RES_ID,
                0);
            locationsResId = intent.getIntExtra(
                INTENT_EXTRA_TITLES_RES_ID,
                0);
            descriptionsResId = intent.getIntExtra(
                INTENT_EXTRA_DESCRIPTIONS_RES_ID,
                0);
            typesResId = intent.getIntExtra(
                INTENT_EXTRA_TRACK_TYPES_RES_ID,
                0);
            saveAfterExpandingFileName = intent.getStringExtra( 
                                  INTENT_EXTRA_FILENAME);
            // Example: with FILENAME absent the name is null, !"".equals(null) is true, so with
            // SAVE_AFTER_EXPANDING true the save runs and savePlaylist reports ERROR_SAVING; only
            // an empty string skips the save without an error.
            saveAfterExpanding = 
                !"".equals(saveAfterExpandingFileName) && 
                intent.getBooleanExtra(
                    INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            // The cancel flag is checked before any resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else if (playlistToExpand != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    expander = new Playlist.PlaylistExpander(
                                   playlistToExpand.id, 
                                   playlistToExpand.name);
                    if (expander != null)
                    {
                        String[] resources = 
                            res.getStringArray(filesResId);
                        String[] resourceNames =
                            res.getStringArray(locationsResId);
                        String[] resourceDescriptions =
                            res.getStringArray(descriptionsResId);
                        String[] resourceTypes =
                            res.getStringArray(typesResId);
                        // The playlist's id and name go into the constructor; these fields copy
                        // the rest of its metadata onto the expanded playlist.
                        expander.title = playlistToExpand.title;
                        expander.author = playlistToExpand.author;
                        expander.description = playlistToExpand.description;
                        expander.info = playlistToExpand.info;
                        expandedPlaylist = expander.addTracks(
                                               resources,
                                               resourceNames,
                                               resourceDescriptions,
                                               resourceTypes).build();
                    }
                }
            }

            // The cancel check comes after build, so a cancel during addTracks or build wins over
            // any playlist they return.
            if (expander != null && 
                expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            }
            else if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
               
                // AudioService receives the playlist before currentPlaylist is replaced and before
                // the EXPANDED broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, 
                                             expandedPlaylist.id); 
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs in the same worker call, so the status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING, and any SAVED broadcast follows the EXPANDED one.
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, 
                                 saveAfterExpandingFileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        // action save
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again, and sets ERROR_SAVING instead if currentPlaylist is
            // null or the name is null or empty.
            setStatus(PlaylistStatus.SAVING);
            String savePlaylistFileName = intent.getStringExtra( 
                                  INTENT_EXTRA_FILENAME);
            savePlaylist(currentPlaylist, savePlaylistFileName);
        }
        // action cancel
        else if (ACTION_CANCEL.equals(action))
        {
            // onStartCommand has already acted on a CANCEL intent by the time it is dequeued here,
            // so nothing is left to do.
            ;
        }
    }
}

///////////////////////////////////////////////////////////
// PlaylistManager
// When the any of the playlist actions to proess a playlist are 
// cancelled, then setthe cancelled flag which will cause any 
// currently processing files to be cancelled.
///////////////////////////////////////////////////////////
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
     // This runs on the main thread even while the worker is busy, which is how a cancel reaches a
     // running load or expand; stopSelf then asks the service to stop, leading to onDestroy.
     if (intent != null)
     {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
         }
     }
     // The super call still queues the intent, so CANCEL also reaches onHandleIntent.
     return super.onStartCommand(intent, flags, startId);
}

/**
 * Needs a non-null playlist and a non-empty name; anything else gives ERROR_SAVING and an error
 * broadcast. It replaces loader with a save loader, which onDestroy leaves alone while the status
 * is SAVING.
 */
private void savePlaylist(Playlist playlistToSave, String fileName)
{
    if (playlistToSave != null && 
        fileName != null && !"".equals(fileName))
    {
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null)
        {
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            }
            catch (IOException e1) 
            {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
    else
    {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}

/**
 * Every status change goes through here, so the field and the stored preference hold the same
 * value.
 */
private void setStatus(PlaylistStatus s)
{
    status = s;
    saveStatus(STATUS_PREFS, status); 
}

private void saveStatus(String prefName, PlaylistStatus stat)
{
    // Put status into shared preferences so it can be read 
    // through getStatus
    SharedPreferences prefs = 
        getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
    {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
            editor.putString(prefName, stat.name());
            // commit writes synchronously and returns after the value is stored, so a getStatus
            // right after this sees the new status; this runs on the worker thread.
            editor.commit();
        }
    }
}

private void broadcastSaved(String savedFileName)
{                 
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, savedFileName); 
    broadcastManager.sendBroadcast(broadcastIntent);
}

/**
 * The STATUS extra comes from the status field, so each caller sets the status before calling
 * this.
 */
private void broadcastError(String errorFileName, String errorPlaylistId)
{                 
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR_BASE);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
    if (errorFileName != null)
    {
        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, errorFileName); 
    }
    if (errorPlaylistId != null)
    {
        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, errorPlaylistId); 
    }
    broadcastManager.sendBroadcast(broadcastIntent);
}

public Radio112558_PlaylistManager()
{
    // IntentService uses this name for its worker thread.
    super("Radio112558_PlaylistManager");
}

}
