/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file through
 * PlaylistLoader, EXPAND appends tracks from four string-array resources through PlaylistExpander,
 * and SAVE writes the current playlist back to a file. Every status change goes through setStatus,
 * which also stores the status name in SharedPreferences so the static is...() checks can read it
 * without a service instance. Each outcome is reported by a local broadcast, and AudioService is
 * told about loaded and expanded playlists. The result is kept in a static field that EXPAND and
 * SAVE read, so it must be set first by LOAD or setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, flags the running loader or expander, and stops the service.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrabex.music90s.radio.Playlist.PlaylistExpander;
import com.zalrabex.music90s.radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio112565_PlaylistManager extends IntentService
{

 /**
  * Static, so it outlives one service run. It is replaced only by a successful LOAD or EXPAND, or
  * by setCurrentPlaylist.
  */
 private static Playlist currentPlaylist;
 /**
  * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
  * main thread.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 private LocalBroadcastManager broadcastManager;
 /**
  * Set only by a CANCEL intent and never cleared in this class.
  */
 private volatile boolean cancelled;
 /**
  * Reassigned by every load and save, so onDestroy and onStartCommand always see the loader most
  * recently started.
  */
 private volatile PlaylistLoader playlistLoader;
 private volatile PlaylistExpander playlistExpander;

 public Radio112565_PlaylistManager()
 {
  super("Radio112565_PlaylistManager");
 }

 /**
  * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled or
  * failed; a cancel leaves the status unchanged. A maxAge of zero or less turns off the age
  * check.
  */
 private Playlist loadPlaylist(String filename, long maxAge)
 {
  // The loader is stored in the field before load() runs, so a CANCEL arriving on the main thread
  // can flag this same loader while it works.
  playlistLoader = new PlaylistLoader();
  Playlist playlist = null;
  if (playlistLoader != null)
  {
   PlaylistStatus newStatus;
   try
   {
    // The time is taken before loading. Example: maxAge 86400000 (one day) with a file timestamp
    // two days before now gives age 172800000, which is greater than maxAge, so the result is
    // STALE.
    long now = System.currentTimeMillis();
    playlistLoader.load(this, filename);
    if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
    {
     long age = now - playlistLoader.timestamp;
     // a file older than the allowed age, or dated in the future, is stale
     if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
     {
      setStatus(PlaylistStatus.STALE);
      return playlist;
     }
     playlist = playlistLoader.getPlaylist(this);
     setStatus(PlaylistStatus.FRESH);
     // AudioService is notified here, before onHandleIntent sends PLAYLIST_LOADED.
     AudioService.onPlaylistLoaded(playlist);
    }
    else if (playlistLoader.hasFailed())
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
   }
   catch (FileNotFoundException e)
   {
    // This is caught before IOException because it is a subclass; a missing file maps to NOT_FOUND
    // rather than ERROR_LOADING.
    newStatus = PlaylistStatus.NOT_FOUND;
   }
   catch (IOException e)
   {
    e.printStackTrace();
    newStatus = PlaylistStatus.ERROR_LOADING;
   }
   setStatus(newStatus);
  }
  return playlist;
 }

 /**
  * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
  * or a write error all end in ERROR_SAVING and an error broadcast, whose filename may be null.
  */
 private void savePlaylist(Playlist playlist, String filename)
 {
  if ((playlist != null) && (filename != null) && (!"".equals(filename)))
  {
   setStatus(PlaylistStatus.SAVING);
   // The saving loader replaces the field. onDestroy skips cancelling it while the status is
   // SAVING.
   playlistLoader = new PlaylistLoader(playlist);
   if (playlistLoader == null)
    return;
   try
   {
    playlistLoader.save(this, filename);
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(filename);
    return;
   }
   catch (IOException e)
   {
    e.printStackTrace();
   }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
 }

 /**
  * MAX_AGE is set to 0, which turns off the staleness check in loadPlaylist; without this extra,
  * onHandleIntent would default to one day.
  */
 static Intent createLoadIntent(Context context, String filename)
 {
  Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.LOAD", null, context, Radio112565_PlaylistManager.class);
  intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
  intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return intent;
 }

 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }

 public static String getActionPrefix()
 {
  return "com.zalrabex.music90s.radio.Radio112565.PlaylistManager.";
 }

 /**
  * Reads the stored status rather than the instance field, so it works from any context. It gives
  * UNKNOWN when nothing has been stored yet.
  */
 static PlaylistStatus getStatus(ContextWrapper ctx)
 {
  PlaylistStatus s = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = ctx.getSharedPreferences("com.zalrabex.music90s.radio.Radio112565.PlaylistManager", MODE_PRIVATE);
  if ((prefs != null) && (prefs.contains("STATUS")))
  {
   s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  return s;
 }

 static boolean isExpanding(ContextWrapper ctx)
 {
  return getStatus(ctx) == PlaylistStatus.EXPANDING;
 }

 static boolean isLoadingOrExpanding(ContextWrapper ctx)
 {
  PlaylistStatus s = getStatus(ctx);
  return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
 }

 static boolean isSavingOrExpanding(ContextWrapper ctx)
 {
  PlaylistStatus s = getStatus(ctx);
  return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
 }

 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }

 /**
  * Keeps the field, which broadcasts use, and the stored copy, which the static checks read, in
  * step.
  */
 private void setStatus(PlaylistStatus s)
 {
  status = s;
  storeStatus("STATUS", s);
 }

 private void broadcastPlaylistSaved(String filename)
 {
  Intent intent = new Intent();
  intent.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_SAVED");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
  broadcastManager.sendBroadcast(intent);
 }

 private void storeStatus(String key, PlaylistStatus s)
 {
  SharedPreferences prefs = getSharedPreferences("com.zalrabex.music90s.radio.Radio112565.PlaylistManager", MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString(key, s.name());
    // commit() writes synchronously, so getStatus sees the new value before any broadcast that
    // follows.
    editor.commit();
   }
  }
 }

 /**
  * The STATUS extra is taken from the current field, so callers call setStatus before this.
  */
 private void broadcastError(String filename, String playlistId)
 {
  Intent intent = new Intent();
  intent.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.ERROR");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
  if (filename != null)
   intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
  if (playlistId != null)
   intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  broadcastManager.sendBroadcast(intent);
 }

 public void onCreate()
 {
  super.onCreate();
  // The broadcast methods rely on this manager, so they work only after onCreate has run.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 public void onDestroy()
 {
  // An active save is left to finish; only a pending or running load is marked cancelled, through
  // its state field.
  if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
  {
   playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
  }
  if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
  {
   playlistExpander.cancel();
  }
  super.onDestroy();
 }

 /**
  * IntentService delivers queued intents here one at a time, so LOAD, EXPAND and SAVE never
  * overlap within one instance.
  */
 protected void onHandleIntent(Intent intent)
 {
  if (intent != null)
  {
   String action = intent.getAction();
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.LOAD".equals(action))
   {
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
    // One day is the default when the extra is missing; createLoadIntent always sends 0.
    long maxAge = intent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    if ((filename != null) && (!"".equals(filename)))
    {
     Playlist playlist = loadPlaylist(filename, maxAge);
     // If any of the three cancel flags is set, a loaded playlist is discarded and
     // CANCELLED_LOADING is reported instead.
     if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
     {
      if (playlist != null)
      {
       Intent broadcast = new Intent();
       broadcast.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_LOADED");
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       // The shared playlist changes only on success, so a failed load keeps the previous
       // playlist.
       currentPlaylist = playlist;
       broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
       broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
       broadcastManager.sendBroadcast(broadcast);
      }
      else
      {
       Intent broadcast = new Intent();
       broadcast.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       // Carries STALE, NOT_FOUND or ERROR_LOADING.
       broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
       broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
       broadcastManager.sendBroadcast(broadcast);
      }
      return;
     }
     setStatus(PlaylistStatus.CANCELLED_LOADING);
     broadcastError(filename, null);
     return;
    }
    // Reached when the filename extra is null or empty.
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(filename, null);
    return;
   }
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.EXPAND".equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    // Reads the shared playlist once, so the rest of the expansion works on a single value.
    Playlist playlist = currentPlaylist;
    if (playlist != null)
    {
     String playlistId = playlist.id;
     boolean saveAfterExpanding = false;
     // Each of the four ids must name a string-array resource; they are read through
     // getStringArray below.
     int filesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
     int titlesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
     int descriptionsResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
     int trackTypesResId = intent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
     String filename = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
     // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
     if ((!"".equals(filename)) && (intent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
     {
      saveAfterExpanding = true;
     }
     Playlist expandedPlaylist;
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
      return;
     }
     else if (playlist != null)
     {
      Resources res = getResources();
      if (res != null)
      {
       // The expander is stored in the field before building, so CANCEL can reach it. It takes the
       // main and alternate lists and labels from the current playlist, then the resource tracks
       // are added.
       playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
       if (playlistExpander != null)
       {
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        PlaylistExpander expander = playlistExpander;
        expander.mainList = playlist.mainList;
        expander.altList = playlist.altList;
        expander.mainLabel = playlist.mainLabel;
        expander.altLabel = playlist.altLabel;
        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
       }
       else
       {
        expandedPlaylist = null;
       }
      }
      else
      {
       expandedPlaylist = null;
      }
     }
     else
     {
      expandedPlaylist = null;
     }
     // Cancellation is checked after the build as well, so a playlist built while a cancel arrived
     // is discarded.
     if ((playlistExpander != null) && (playlistExpander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
      return;
     }
     if (expandedPlaylist != null)
     {
      // The order is: status EXPANDED, AudioService notified, shared playlist replaced, broadcast
      // sent. The optional save then moves the status on to SAVING and then to SAVED or
      // ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent broadcast = new Intent();
      broadcast.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = expandedPlaylist;
      broadcast.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      broadcastManager.sendBroadcast(broadcast);
      if (saveAfterExpanding)
      {
       savePlaylist(expandedPlaylist, filename);
      }
      return;
     }
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, playlistId);
     return;
    }
    // Reached when there is no current playlist to expand.
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
   }
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.SAVE".equals(action))
   {
    setStatus(PlaylistStatus.SAVING);
    // Saves whatever playlist is current. A null playlist is reported as ERROR_SAVING by
    // savePlaylist.
    savePlaylist(currentPlaylist, intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
    return;
   }
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.CANCEL".equals(action))
   {
    // cancelling is handled in onStartCommand
   }
  }
 }

 /**
  * This runs on the main thread before the intent is queued, so CANCEL takes effect while an
  * earlier intent is still being handled. The CANCEL intent itself is still passed on and reaches
  * onHandleIntent, which does nothing with it.
  */
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  if ((intent != null) && ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.CANCEL".equals(intent.getAction())))
  {
   cancelled = true;
   if (playlistLoader != null)
   {
    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
   }
   if (playlistExpander != null)
   {
    playlistExpander.cancel();
   }
   stopSelf();
  }
  return super.onStartCommand(intent, flags, startId);
 }

}
