/*
 * IntentService that loads, expands and saves a playlist on its worker thread, stores each status
 * change in shared preferences and reports results as local broadcasts. A load reads a file
 * through Playlist.PlaylistLoader, checks its age, and on success replaces the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus tracks from four
 * string-array resources, and can then save it. A save writes currentPlaylist to a file. CANCEL
 * intents are handled in onStartCommand, which sets a volatile flag and cancels the active loader
 * or expander so the running work can see it. Static helpers read the stored status, so other
 * components can check progress.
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

public class Radio85952_PlaylistManager extends IntentService
{
  /**
   * Kept in fields and volatile because the worker thread creates them while onStartCommand and
   * onDestroy, on the main thread, read and cancel them.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so the last loaded, expanded or externally set playlist outlives each service
   * instance; EXPAND and SAVE act on it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only on a CANCEL intent in onStartCommand and never cleared, so every later check in this
   * instance sees it.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status passed to setStatus; broadcasts read it for their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Radio85952_PlaylistManager()
  {
    super("Radio85952_PlaylistManager");
  }
  
  /** Makes an intent to load a playlist from the given file name */
  static Intent createLoadIntent(Context context,
                                 String playlistFileName)
  {
    // A max age of 0 turns off the staleness check in loadPlaylist (maxAgeMillisecs <= 0), whereas
    // a LOAD intent without this extra gets 86400000 ms, one day, in onHandleIntent.
    Intent i = new Intent("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.LOAD",
                          null, context, Radio85952_PlaylistManager.class);
    
    i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", playlistFileName);
    i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
              (long) 0);
    return i;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
   * loader leaves status unchanged, so it stays LOADING; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName,
                                long maxAgeMillisecs)
  {
    // A new loader for each load, kept in the field so a CANCEL or onDestroy can mark it cancelled
    // while it is loading.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // Taken before load, so the age is measured from when loading began.
        final long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if (!playlistLoader.isCancelled()
          && !playlistLoader.hasFailed())
        {
          // Example: a timestamp 1000 ms before the start time with a max age of 86400000 gives
          // age 1000 and passes; a timestamp in the future gives a negative age and fails unless
          // the max age is 0 or less.
          long playlistAge = currentTimeMillis - playlistLoader.timestamp;
          boolean playlistOkay = (maxAgeMillisecs <= 0)
                  || (playlistAge >= 0
                      && playlistAge <= maxAgeMillisecs);
          if (!playlistOkay)
          {
            // The null returned below leaves STALE stored, and onHandleIntent then sends
            // PLAYLIST_NOT_LOADED carrying that status.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            final Playlist playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return(playlist);
          }
        }
        else if (!playlistLoader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return(null);
  }
  
  /**
   * Reads the persisted status, so callers need no running service. It reads the same file that
   * putStatus writes. valueOf throws if the stored string is not a PlaylistStatus
   * name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Must match the file name in putStatus. getActionPrefix ends with a dot, so it cannot be used in
    // its place.
    final String PREFIX = "com.zalrabex.music90s.radio.Radio85952.PlaylistManager";
    final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // With no stored STATUS key, as before any setStatus call, UNKNOWN is returned.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
    {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return(playlistStatus);
  }
  
  /**
   * Action and broadcast strings such as action.LOAD or broadcast.PLAYLIST_SAVED are this prefix
   * followed by their own suffix.
   */
  public static String getActionPrefix()
  {
    return "com.zalrabex.music90s.radio.Radio85952.PlaylistManager.";
  }
  
  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, or a null or empty file name, sets ERROR_SAVING and sends ERROR at once.
   * Otherwise a new loader wraps the playlist and writes it. An IOException skips the success
   * return and falls through to the same error path.
   */
  private void savePlaylist(final Playlist playlist,
                            String fileName)
  {
    if (playlist == null ||
        fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    
    // Set before the loader field is replaced, so onDestroy, which leaves the loader alone while
    // the status is SAVING, never sees the saving loader under another status.
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null)
      return;
    try
    {
      playlistLoader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileName);
      return;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Updates the field first and then stores the value with commit, which writes synchronously, so
   * getStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    final Intent intent = new Intent();
    intent.setAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The file name must stay equal to the one in getStatus, which reads what this writes; the
   * stored value is the enum name, which getStatus turns back into a constant with valueOf.
   */
  private void putStatus(String statusKey,
                         PlaylistStatus playlistStatus)
  {
    final String PREFIX = "com.zalrabex.music90s.radio.Radio85952.PlaylistManager";
    final SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null)
      {
        sharedPreferencesEditor.putString(statusKey, playlistStatus.name());
        sharedPreferencesEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the status field, so every caller sets the status before calling
   * this; a null file name or id is left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    final Intent resultIntent = new Intent();
    resultIntent.setAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.ERROR");
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(resultIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return(currentPlaylist);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    boolean isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
    return(isExpanding);
  }
  
  /**
   * This helper and isSavingOrExpanding both count EXPANDING, so during an expand both return
   * true.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    boolean isLoading = (playlistStatus == PlaylistStatus.LOADING
                        || playlistStatus == PlaylistStatus.EXPANDING);
    return(isLoading);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    boolean isLoading = (playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING);
    return(isLoading);
  }
  
  /**
   * The broadcast manager must exist before any result is sent; onCreate runs before
   * onStartCommand and onHandleIntent.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is marked cancelled only when it is pending or running and the status is not
    // SAVING; the expander is cancelled whenever it is pending or running.
    if (status != PlaylistStatus.SAVING
       && playlistLoader != null
       && (playlistLoader.isPending()
          || playlistLoader.isRunning()))
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (playlistExpander != null
       && (playlistExpander.isPending()
           || playlistExpander.isRunning()))
      playlistExpander.cancel();
    super.onDestroy();
  }
  
  /**
   * Runs on the IntentService worker thread, one intent at a time in arrival order.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.LOAD".equals(action))
      {
        Playlist playlist = null;
        // Set before the file name is checked, so isLoadingOrExpanding returns true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
        final long maxAgeMillisecs = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          playlist = loadPlaylist(fileName, maxAgeMillisecs);
          // Checked after loading and overrides the result: even a loaded playlist is dropped, and
          // the LOADING status left by a cancelled loader becomes CANCELLED_LOADING.
          if (cancelled
             || (playlistLoader != null && playlistLoader.isCancelled())
             || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            if (playlist != null)
            {
              final Intent resultIntent = new Intent();
              if (playlist != null)
              {
                resultIntent.setAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only after a successful load.
                currentPlaylist = playlist;
                resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", fileName);
                resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(resultIntent);
              }
            }
            else
            {
              final Intent resultIntent = new Intent();
              resultIntent.setAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING.
              resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
              resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", fileName);
              broadcastManager.sendBroadcast(resultIntent);
            }
          }
        }
      }
      else if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.EXPAND".equals(action))
      {
        Playlist playlist = null;
        setStatus(PlaylistStatus.EXPANDING);
        int filesArrayId = 0;
        int titlesArrayId = 0;
        int descriptionsArrayId = 0;
        int trackTypesArrayId = 0;
        String fileName = null;
        boolean saveAfterExpanding = false;
        // An expand works on the current playlist, so a LOAD or setCurrentPlaylist must come
        // first; without one the result is ERROR_EXPANDING and the broadcast has no id.
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = oldPlaylist.id;
        // The caller must supply all four string-array resource ids, since each array is read with
        // getStringArray.
        filesArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
        titlesArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
        descriptionsArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        trackTypesArrayId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        fileName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
        // An empty file name turns saving off; a null name still reads the flag, and savePlaylist
        // then reports ERROR_SAVING.
        saveAfterExpanding = ("".equals(fileName)
                             ? false
                             : intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        }
        else
        {
          if (oldPlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the old playlist's id and name and takes its settings,
              // attributes, options and metadata before the tracks are added and build is called.
              this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if (this.playlistExpander != null)
              {
                final String[] files = resources.getStringArray(filesArrayId);
                final String[] titles = resources.getStringArray(titlesArrayId);
                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                playlistExpander.settings = oldPlaylist.settings;
                playlistExpander.attributes = oldPlaylist.attributes;
                playlistExpander.options = oldPlaylist.options;
                playlistExpander.metadata = oldPlaylist.metadata;
                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        
        // Checked after building, so a cancel that arrives during the build still gives
        // CANCELLED_EXPANDING.
        if (this.playlistExpander != null
           && this.playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before currentPlaylist is replaced and before the
          // PLAYLIST_EXPANDED broadcast.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null)
          {
            final Intent resultIntent = new Intent();
            resultIntent.setAction("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            resultIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(resultIntent);
          }
          
          // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  /**
   * Runs on the main thread before super queues the intent, so a CANCEL takes effect while the
   * worker is still busy with an earlier intent; the CANCEL intent is still queued, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.zalrabex.music90s.radio.Radio85952.PlaylistManager.action.CANCEL".equals(action))
      {
        // Set first so that a load or expand whose loader or expander does not exist yet still
        // ends as cancelled.
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
}
