/*
 * Runs playlist jobs one at a time on a background worker: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, or saves it to a file.
 * Each job records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, and ends by sending a local broadcast. The static status queries read the
 * preference, so they work without a service instance. The loaded or expanded playlist is kept in
 * a static field that outlives the instance. A cancel intent is handled in onStartCommand, which
 * flags the running loader or expander and stops the service.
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

public class Radio77442_PlaylistManager
  extends IntentService
{
  private static final String ACTION_LOAD = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS";
  /**
   * Used only when a load intent has no max-age extra; 24 h is 86,400,000 ms.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day
  private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77442.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Static, so every instance shares it and it survives the service stopping; the worker thread
   * writes it and other callers read it through getCurrentPlaylist.
   */
  private static Playlist loadedPlaylist = null;

  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Set by a cancel intent and never cleared, so any load or expand job that checks it later in
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Radio77442_PlaylistManager() {
    super("Radio77442_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }

  /**
   * These read the stored status, so they reflect the last job even when no service instance is
   * running.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);  		
	  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);  		
	  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * A zero max age turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio77442_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when a load succeeds and is fresh enough, and then also passes it to
   * AudioService. Otherwise it returns null: with STALE, NOT_FOUND or ERROR_LOADING set, or with
   * the status unchanged if the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	  Playlist playlist = null;
	  fileTask = new Playlist.PlaylistLoader();
	  if (fileTask != null)
	  {
		  try
		  {
			// Read before the load, so the time spent loading is not counted in the file's age.
			long now = System.currentTimeMillis();
			
			fileTask.load(this, filename);
			
			// A cancelled load leaves the status unchanged and returns null; the caller checks for
			// cancellation afterwards. A failed load sets ERROR_LOADING and returns null.
			if (!fileTask.isCancelled() && !fileTask.hasFailed())
			{
			  long age = now - fileTask.timestamp;
			  // With the default maximum of 86,400,000 ms, a file stamped 25 hours earlier has an
			  // age of 90,000,000 and is rejected as STALE. A timestamp later than now gives a
			  // negative age and is also rejected.
			  if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			  {
				  playlist = null;
				  updateStatus(PlaylistStatus.STALE);
				  return playlist;
			  }
			  
			  playlist = fileTask.getPlaylist(this);
			  
			  updateStatus(PlaylistStatus.FRESH);
			  // AudioService hears of the playlist before onHandleIntent sends the loaded
			  // broadcast.
			  AudioService.onPlaylistLoaded(playlist);
			}
			else if (!fileTask.isCancelled())
			{
			  updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		  }
		  catch (FileNotFoundException e)
		  {
	          updateStatus(PlaylistStatus.NOT_FOUND);
			  playlist = null;
		  }		  
		  catch (IOException e)
		  {
			  e.printStackTrace();
			  updateStatus(PlaylistStatus.ERROR_LOADING);
		  }
	  }
	  return playlist;
  }
  
  /**
   * Falls back to UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
    	if (prefs.contains(STATUS_KEY))
    	{
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    }
    return status;
  }

  /**
   * Every action and broadcast name starts with this prefix; the extra keys use a different prefix
   * without Radio77442 and do not.
   */
  public static String getActionPrefix() {
    return "com.zalrabex.music90s.radio.Radio77442.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
  	loadedPlaylist = playlist;
  }

  /**
   * Saves only a non-null playlist to a non-empty filename. Any other input, or an IOException
   * from the writer, ends in ERROR_SAVING and an error broadcast with the filename. Success sets
   * SAVED and broadcasts the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
	  if (playlist != null && filename != null && !"".equals(filename))
	  {
		  updateStatus(PlaylistStatus.SAVING);
		  
		  // A loader wrapping the playlist goes into fileTask; onDestroy leaves it alone while the
		  // status is SAVING.
		  fileTask = new Playlist.PlaylistLoader(playlist);
		  if (fileTask == null)
		  {
			  return;
		  }
		  try {
			fileTask.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		  } catch (IOException e) {
			e.printStackTrace();
		  }
	  }
	  
	  updateStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
  }
  
  /**
   * The field supplies EXTRA_STATUS in broadcasts and the preference supplies getStatus, so both
   * must change together.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
	  status = newStatus;
	  saveStatus(STATUS_KEY, newStatus);	  
  }
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }


private void saveStatus(String key, PlaylistStatus status) {
  SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  if (prefs != null)
  {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null)
    {
      editor.putString(key, status.name());
      // commit writes synchronously, so getStatus sees the new value before any broadcast that
      // follows.
      editor.commit();
    }
  }
}

/**
 * Sends the status field's current value, so callers set it with updateStatus first; the filename
 * and playlist id are added only when they are non-null.
 */
private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
}

@Override
public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);    
}

@Override
public void onDestroy() {
    // During a save the loader is not touched, so destroying the service does not mark the save as
    // cancelled; a pending or running load or expansion is cancelled.
    if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
    {
    	fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
    {
    	expandTask.cancel();
    }
    super.onDestroy();
}


@Override
protected void onHandleIntent(Intent intent) {
  if (intent != null) {
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is set before the filename is checked, so isLoadingOrExpanding is already true at
      // that point.
      updateStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing extra falls back to one day, but createLoadIntent always sends 0.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      
      if (filename == null || "".equals(filename))
      {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Checked after the load returns. A cancel that arrived meanwhile overrides the outcome,
      // even a successful load, with CANCELLED_LOADING, and the playlist is dropped.
      if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
      {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }  

      if (playlist == null)
      {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status is STALE, NOT_FOUND or ERROR_LOADING here.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
      }
      
      if (playlist != null)
      {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before broadcasting so receivers calling getCurrentPlaylist get the new
          // playlist.
          loadedPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;          
      }
    } else if (ACTION_EXPAND.equals(action)) {
      updateStatus(PlaylistStatus.EXPANDING);      
      // Expansion works on the playlist already in loadedPlaylist, so an earlier load or expansion
      // in this process must have stored one.
      Playlist shortPlaylist = loadedPlaylist;
      if (shortPlaylist == null)
      {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist playlist = null;
      String playlistId = shortPlaylist.id;      	
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A save follows only when the flag is set and the filename is not empty. A missing filename
      // passes this test, and savePlaylist then records ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
      if (cancelled)
      {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, shortPlaylist.id);
        return;
      }
      else if ((shortPlaylist != null))
      {
        Resources res = getResources();
        if (res != null)
        {
          // The expander takes the id and title of the current playlist and copies its base URL,
          // audiocast name, listener source and logo URL. The four resource arrays supply the
          // tracks added before build.
          expandTask = new Playlist.PlaylistExpander(shortPlaylist.id, shortPlaylist.title);
          if (expandTask != null)
          {
            final String[] files = res.getStringArray(filesResId);
            final String[] titles = res.getStringArray(titlesResId);
            final String[] descriptions = res.getStringArray(descriptionsResId);
            final String[] trackTypes = res.getStringArray(trackTypesResId);
            expandTask.baseUrl = shortPlaylist.baseUrl;
            expandTask.audiocastName = shortPlaylist.audiocastName;
            expandTask.listenerSource = shortPlaylist.listenerSource;
            expandTask.logoUrl = shortPlaylist.logoUrl;
            playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      
      // A cancel that arrives during expansion discards the built playlist and reports the old
      // playlist id.
      if (expandTask != null && expandTask.isCancelled())
      {
        playlist = null;
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      if (playlist != null)
      {
        // AudioService is told first, then loadedPlaylist is replaced before the broadcast. A
        // requested save runs last, so its SAVING and SAVED statuses follow EXPANDED.
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
                  
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filename);              
        }
        return;          
      }
      updateStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever loadedPlaylist holds; with nothing loaded, savePlaylist records
      // ERROR_SAVING.
      updateStatus(PlaylistStatus.SAVING);      
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      Playlist playlist = loadedPlaylist;
      savePlaylist(playlist, filename);
      return;
    } else if (ACTION_CANCEL.equals(action)) {
        // cancellation managed in onStartCommand()
        return;
    }
  }  
}
/**
 * Runs on the main thread before the intent is queued, so a cancel takes effect while an earlier
 * job is still running. The cancel intent is still passed on and does nothing in onHandleIntent;
 * every other intent goes straight to the queue.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (fileTask != null)
        {
      	  fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null)
        {
      	  expandTask.cancel();
        }
          stopSelf();
          return super.onStartCommand(intent, flags, startId);
      }
    }
    return super.onStartCommand(intent, flags, startId);
}

}
