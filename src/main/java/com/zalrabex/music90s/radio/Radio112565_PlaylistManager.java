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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, because a queued intent would reach
 * onHandleIntent only after the running one finished.
 */
public class Radio112565_PlaylistManager extends IntentService
{

 /**
  * Static, so the loaded or expanded playlist outlives each service instance and is shared with
  * getCurrentPlaylist callers.
  */
 private static Playlist currentPlaylist;
 /**
  * Volatile because onDestroy and onStartCommand read it on the main thread while the worker
  * writes it; setStatus also persists every change.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 private LocalBroadcastManager broadcastManager;
 /**
  * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
  * instance ends as cancelled.
  */
 private volatile boolean cancelled;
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
 private Playlist loadPlaylist(String paramString, long paramLong)
 {
  playlistLoader = new PlaylistLoader();
  PlaylistLoader localPlaylistLoader = playlistLoader;
  Playlist localPlaylist = null;
  if (localPlaylistLoader != null)
  {
   PlaylistStatus localPlaylistStatus;
   try
   {
    // Taken before loading, so age is measured against the request time. Example: a timestamp
    // 1,000 ms earlier with maxAge 86,400,000 gives age 1,000, which is fresh.
    long l = System.currentTimeMillis();
    playlistLoader.load(this, paramString);
    if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
    {
     long age = l - playlistLoader.timestamp;
     // a file older than the allowed age, or dated in the future, is stale
     if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
     {
      setStatus(PlaylistStatus.STALE);
      return localPlaylist;
     }
     localPlaylist = playlistLoader.getPlaylist(this);
     setStatus(PlaylistStatus.FRESH);
     AudioService.onPlaylistLoaded(localPlaylist);
    }
    else if (playlistLoader.hasFailed())
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
   }
   catch (FileNotFoundException localFileNotFoundException)
   {
    localPlaylistStatus = PlaylistStatus.NOT_FOUND;
   }
   catch (IOException localIOException)
   {
    localIOException.printStackTrace();
    localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
   }
   setStatus(localPlaylistStatus);
  }
  return localPlaylist;
 }

 /**
  * A null or empty name, or an IOException from save, ends in ERROR_SAVING plus an error broadcast
  * carrying the name.
  */
 private void savePlaylist(Playlist paramPlaylist, String paramString)
 {
  if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
  {
   setStatus(PlaylistStatus.SAVING);
   playlistLoader = new PlaylistLoader(paramPlaylist);
   if (playlistLoader == null)
    return;
   try
   {
    playlistLoader.save(this, paramString);
    setStatus(PlaylistStatus.SAVED);
    broadcastPlaylistSaved(paramString);
    return;
   }
   catch (IOException localIOException)
   {
    localIOException.printStackTrace();
   }
  }
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(paramString, null);
 }

 static Intent createLoadIntent(Context paramContext, String paramString)
 {
  Intent localIntent = new Intent("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.LOAD", null, paramContext, Radio112565_PlaylistManager.class);
  localIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", paramString);
  // Zero turns off the staleness check, so playlists loaded through this intent are never reported
  // STALE. The one-day default in onHandleIntent applies only when the extra is absent.
  localIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  return localIntent;
 }

 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }

 /**
  * Covers action and broadcast names only; extra keys use the shorter "PlaylistManager.extra."
  * prefix.
  */
 public static String getActionPrefix()
 {
  return "com.zalrabex.music90s.radio.Radio112565.PlaylistManager.";
 }

 /**
  * Reads the persisted value, so other components can query status without binding to the service.
  * valueOf throws IllegalArgumentException if the stored string is not a constant name.
  */
 static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
 {
  PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
  SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zalrabex.music90s.radio.Radio112565.PlaylistManager", 0);
  if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
  {
   localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }
  return localPlaylistStatus;
 }

 static boolean isExpanding(ContextWrapper paramContextWrapper)
 {
  return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
 }

 static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
 {
  PlaylistStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
  return (localPlaylistStatus1 == PlaylistStatus.LOADING) || (localPlaylistStatus1 == PlaylistStatus.EXPANDING);
 }

 static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
 {
  PlaylistStatus localPlaylistStatus1 = getStatus(paramContextWrapper);
  return (localPlaylistStatus1 == PlaylistStatus.SAVING) || (localPlaylistStatus1 == PlaylistStatus.EXPANDING);
 }

 static void setCurrentPlaylist(Playlist paramPlaylist)
 {
  currentPlaylist = paramPlaylist;
 }

 /**
  * Must run before broadcastError, which copies the current status into the STATUS extra.
  */
 private void setStatus(PlaylistStatus paramPlaylistStatus)
 {
  status = paramPlaylistStatus;
  storeStatus("STATUS", paramPlaylistStatus);
 }

 private void broadcastPlaylistSaved(String paramString)
 {
  Intent localIntent = new Intent();
  localIntent.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_SAVED");
  localIntent.addCategory("android.intent.category.DEFAULT");
  localIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", paramString);
  broadcastManager.sendBroadcast(localIntent);
 }

 private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
 {
  SharedPreferences localObject1 = getSharedPreferences("com.zalrabex.music90s.radio.Radio112565.PlaylistManager", 0);
  if (localObject1 != null)
  {
   SharedPreferences.Editor localObject2 = localObject1.edit();
   if (localObject2 != null)
   {
    String str = paramPlaylistStatus.name();
    localObject2.putString(paramString, str);
    // commit writes synchronously, so getStatus can read the new status before the next broadcast
    // goes out.
    localObject2.commit();
   }
  }
 }

 private void broadcastError(String paramString1, String paramString2)
 {
  Intent localIntent = new Intent();
  localIntent.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.ERROR");
  localIntent.addCategory("android.intent.category.DEFAULT");
  localIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
  if (paramString1 != null)
   localIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", paramString1);
  if (paramString2 != null)
   localIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", paramString2);
  broadcastManager.sendBroadcast(localIntent);
 }

 public void onCreate()
 {
  super.onCreate();
  LocalBroadcastManager localLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
  broadcastManager = localLocalBroadcastManager;
 }

 public void onDestroy()
 {
  // A save in progress is left to finish; only a pending or running load is flagged cancelled.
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

 protected void onHandleIntent(Intent paramIntent)
 {
  if (paramIntent != null)
  {
   String str1 = paramIntent.getAction();
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.LOAD".equals(str1))
   {
    // Stored before the filename check, so isLoadingOrExpanding is true for the whole request.
    setStatus(PlaylistStatus.LOADING);
    String str2 = paramIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
    // 86400000 ms is one day.
    long l = paramIntent.getLongExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    if ((str2 != null) && (!"".equals(str2)))
    {
     Playlist localPlaylist1 = loadPlaylist(str2, l);
     // Checked after loading because a CANCEL can arrive on the main thread while load runs.
     if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
     {
      if (localPlaylist1 != null)
      {
       Intent localIntent1 = new Intent();
       localIntent1.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_LOADED");
       localIntent1.addCategory("android.intent.category.DEFAULT");
       // Assigned before broadcasting, so receivers calling getCurrentPlaylist see the new
       // playlist.
       currentPlaylist = localPlaylist1;
       localIntent1.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", str2);
       localIntent1.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
       broadcastManager.sendBroadcast(localIntent1);
      }
      else
      {
       Intent localIntent2 = new Intent();
       localIntent2.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       localIntent2.addCategory("android.intent.category.DEFAULT");
       // Carries STALE, NOT_FOUND or ERROR_LOADING.
       localIntent2.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
       localIntent2.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", str2);
       broadcastManager.sendBroadcast(localIntent2);
      }
      return;
     }
     setStatus(PlaylistStatus.CANCELLED_LOADING);
     broadcastError(str2, null);
     return;
    }
    setStatus(PlaylistStatus.ERROR_LOADING);
    broadcastError(str2, null);
    return;
   }
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.EXPAND".equals(str1))
   {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist localPlaylist3 = currentPlaylist;
    if (localPlaylist3 != null)
    {
     String str3 = localPlaylist3.id;
     boolean l6 = false;
     // A missing resource-id extra stays 0, and getStringArray(0) throws
     // Resources.NotFoundException.
     int i = paramIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
     int j = paramIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
     int k = paramIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
     int l5 = paramIntent.getIntExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
     String str9 = paramIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
     // A null filename passes this test, so the save is still attempted and savePlaylist reports
     // ERROR_SAVING.
     if ((!"".equals(str9)) && (paramIntent.getBooleanExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
     {
      l6 = true;
     }
     Playlist localPlaylist4;
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, localPlaylist3.id);
      return;
     }
     else if (localPlaylist3 != null)
     {
      Resources localResources = getResources();
      if (localResources != null)
      {
       // The expander starts from the current playlist's lists and labels, then receives the four
       // resource arrays in expand.
       playlistExpander = new PlaylistExpander(localPlaylist3.id, localPlaylist3.name);
       if (playlistExpander != null)
       {
        String[] arrayOfString1 = localResources.getStringArray(i);
        String[] arrayOfString2 = localResources.getStringArray(j);
        String[] arrayOfString3 = localResources.getStringArray(k);
        String[] arrayOfString4 = localResources.getStringArray(l5);
        PlaylistExpander localPlaylistExpander3 = playlistExpander;
        localPlaylistExpander3.mainList = localPlaylist3.mainList;
        localPlaylistExpander3.altList = localPlaylist3.altList;
        localPlaylistExpander3.mainLabel = localPlaylist3.mainLabel;
        localPlaylistExpander3.altLabel = localPlaylist3.altLabel;
        localPlaylist4 = localPlaylistExpander3.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
       }
       else
       {
        localPlaylist4 = null;
       }
      }
      else
      {
       localPlaylist4 = null;
      }
     }
     else
     {
      localPlaylist4 = null;
     }
     // Cancellation wins over a result, so a cancelled expansion never replaces currentPlaylist.
     if ((playlistExpander != null) && (playlistExpander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, str3);
      return;
     }
     if (localPlaylist4 != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(localPlaylist4);
      Intent localIntent3 = new Intent();
      localIntent3.setAction("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntent3.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = localPlaylist4;
      localIntent3.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
      broadcastManager.sendBroadcast(localIntent3);
      // Saving after the broadcast leaves the final status SAVED or ERROR_SAVING instead of
      // EXPANDED.
      if (l6)
      {
       savePlaylist(localPlaylist4, str9);
      }
      return;
     }
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, str3);
     return;
    }
    setStatus(PlaylistStatus.ERROR_EXPANDING);
    broadcastError(null, null);
    return;
   }
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.SAVE".equals(str1))
   {
    setStatus(PlaylistStatus.SAVING);
    // With no current playlist, this ends in ERROR_SAVING.
    savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME"));
    return;
   }
   if ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.CANCEL".equals(str1))
   {
    // cancelling is handled in onStartCommand
   }
  }
 }

 public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
 {
  if ((paramIntent != null) && ("com.zalrabex.music90s.radio.Radio112565.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
   // Stops the service even with other intents queued. The CANCEL intent is still passed to super
   // below, and onDestroy cancels anything still pending or running.
   stopSelf();
  }
  return super.onStartCommand(paramIntent, paramInt1, paramInt2);
 }

}
