/*
 * Background service that loads, expands and saves the shared playlist, handling one queued intent
 * at a time and reporting each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array resources
 * on top of the one in the static sharedPlaylist. SAVE writes sharedPlaylist to a file. Every step
 * goes through setStatus, which updates both the status field and private SharedPreferences, so
 * the static getters can read progress without a service instance. A CANCEL intent is caught in
 * onStartCommand before it is queued, and it marks the loader and expander cancelled so the
 * running handler reports a CANCELLED status when it next checks.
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

public class Radio77469_PlaylistManager extends IntentService {
  /**
   * Playlist passed between jobs and to receivers. EXPAND and SAVE read it, and the loaded and
   * expanded broadcasts replace it. Because it is static, it outlives each service instance.
   */
  private static Playlist sharedPlaylist;

  /**
   * Last status set by this instance, and the broadcasts copy its name. It is volatile because
   * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and expander of the current job, kept in fields so onStartCommand and onDestroy can
   * cancel them from the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * Set by a CANCEL intent, and checked after a load and before an expansion.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;


  /***** Static methods *****
   */

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(
      getActionPrefix() + "action.LOAD",
      null,
      context,
      Radio77469_PlaylistManager.class);

    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
    // A zero max age makes loadPlaylist skip the staleness check, so a file of any age is
    // accepted.
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

    return intent;
  }


  // Static getters
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The preferences file is named after the action prefix without its trailing dot. saveStatus
    // uses the same name, so the two must change together.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
      getActionPrefix().substring(0, getActionPrefix().length() - 1),
      Context.MODE_PRIVATE);

    // Returns UNKNOWN if no status has been stored yet.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      status = PlaylistStatus.valueOf(sharedPreferences.getString(
        "STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  public static String getActionPrefix() {
    return "com.zalrabex.music90s.radio.Radio77469.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);

    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }



	/***** Parent class overrides *****
	 */

  public Radio77469_PlaylistManager(){
    super("Radio77469_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone so the file write can finish. In any other status, a
    // running or pending loader is marked CANCELLED.
    if (status != PlaylistStatus.SAVING &&
      playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if(intent != null){
      final String action = intent.getAction();

      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");

        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

        Playlist playlist = null;
        // A null or empty name fails at once with ERROR_LOADING, before any loader is created.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // A CANCEL that arrived during the load overrides whatever loadPlaylist produced, even a
        // loaded playlist.
        if (cancelled ||
          (playlistStore != null && playlistStore.isCancelled()) ||
          (playlistBuilder != null && playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          broadcastPlaylistLoaded(filename, playlist);
        } else {
          // The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastPlaylistNotLoaded(filename);
        }
      }

      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local so a later change to the static field cannot swap the source in
        // the middle of the expansion.
        Playlist srcPlaylist = sharedPlaylist;
        if (srcPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String srcPlaylistId = srcPlaylist.id;

        // The caller must supply all four array resource ids. The arrays reach addTracks in files,
        // titles, descriptions, track types order.
        int filesResId = intent.getIntExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        String filename = intent.getStringExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs a filename. An empty one turns it off, while a null one
        // lets savePlaylist end in ERROR_SAVING.
        boolean saveAfterExpanding = "".equals(filename) ? false :
          intent.getBooleanExtra(
            "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        Playlist playlist = null;

        // A CANCEL received before this point stops the job before any resources are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, srcPlaylist.id);
          return;
        }

        // Expand from the resource arrays
        else if (srcPlaylist != null) {
          Resources resources = this.getResources();
          if (resources != null) {
            // The expander is stored in the field before building so a CANCEL can reach it. Dates,
            // name and description are copied from the source.
            playlistBuilder = new Playlist.PlaylistExpander(
              srcPlaylist.id, srcPlaylist.name);
            if (playlistBuilder != null) {
              String[] filesArray = resources.getStringArray(filesResId);
              String[] titlesArray = resources.getStringArray(titlesResId);
              String[] descriptionsArray = resources.getStringArray(descriptionsResId);
              String[] trackTypesArray = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander builder = playlistBuilder;
              builder.dateCreated = srcPlaylist.dateCreated;
              builder.dateExpired = srcPlaylist.dateExpired;
              builder.name = srcPlaylist.name;
              builder.description = srcPlaylist.description;
              playlist = builder
                .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                .build();
            }
          }
        }

        // An expander cancelled during build overrides its result.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, srcPlaylistId);
          return;
        }

        if (playlist != null) {
          // The status is set before the broadcast, so receivers that call isExpanding already see
          // false.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is handed the expanded playlist, not the source one.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            broadcastPlaylistExpanded(playlist);
          }
          // The save runs on this worker thread after the expanded broadcast, so PLAYLIST_EXPANDED
          // is sent before PLAYLIST_SAVED or the save error.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, srcPlaylistId);
        return;
      }

      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = sharedPlaylist;
        String filename = intent.getStringExtra(
          "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
        // A null sharedPlaylist or a null or empty filename ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(playlist, filename);
      }

      else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // Handled in onStartCommand
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId){
    // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
    // effect while an earlier intent is still being handled.
    if (intent != null) {
      String action = intent.getAction();

      // If cancelling operations
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistStore != null)
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }

        stopSelf();
      }
    }

    // A CANCEL intent is still passed to super, so it reaches onHandleIntent, which does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }



	/***** Class methods *****
	 */

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;


    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null)
      return null;

    try {
      // The clock is read before loading so the time the load takes does not count toward the
      // file's age.
      long currentTimeInMillis = System.currentTimeMillis();

      playlistStore.load(this, filename);
      // On cancel this returns null and leaves the status at LOADING; on abort it sets
      // ERROR_LOADING.
      if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }

      // If the playlist is too old
      long ageInMillis = currentTimeInMillis - playlistStore.timestamp;
      // A max age of zero or less disables this check. With one day allowed, a file stamped two
      // hours ago (age 7,200,000 ms) passes, while one stamped in the future gives a negative age
      // and is STALE.
      if (maxAgeMillis > 0 &&
        (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      // FRESH is set and AudioService notified here. The broadcast and the sharedPlaylist update
      // happen back in onHandleIntent.
      playlist = playlistStore.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException ex) {
      // A missing file is reported as NOT_FOUND rather than as a load error. This catch must stay
      // before the one for its parent IOException.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The loader wraps the playlist and is kept in the field, where onDestroy skips it because
      // the status is SAVING.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null)
        return;

      try {
        playlistStore.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);

        return;
    	} catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    // Reached when the guard fails or save throws.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }



	/***** Private methods *****
	 */

  private void setStatus(PlaylistStatus status) {
    // The field feeds this instance's broadcasts, and the preference lets the static getters read
    // the status from elsewhere.
    this.status = status;
    saveStatus("STATUS", status);
  }


	/***** Broadcast methods *****
	 */

  private void broadcastPlaylistLoaded(String filename, Playlist pl) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The playlist is set before sending so receivers can fetch it with getCurrentPlaylist when the
    // broadcast arrives.
    sharedPlaylist = pl;

    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);

    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", pl.id);

    broadcastManager.sendBroadcast(intent);
  }


  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist pl) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // As with the loaded broadcast, the playlist is published before sending. pl must not be null.
    sharedPlaylist = pl;

    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", pl.id);
    broadcastManager.sendBroadcast(intent);
  }


  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }


  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The status name, set just before each call, tells receivers which step failed. Filename and
    // id are added only when known.
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    broadcastManager.sendBroadcast(intent);
  }


	/***** Status preferences methods *****
	 */

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences sharedPreferences = getSharedPreferences(
      getActionPrefix().substring(0, getActionPrefix().length() - 1),
      Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null) {
        sharedPreferencesEditor.putString(key, value.name());
        // commit writes synchronously on the calling thread, so the stored status is current when
        // setStatus returns.
        sharedPreferencesEditor.commit();
      }
    }
  }




}
