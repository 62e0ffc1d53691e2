/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from string-array resources, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in the status field and in SharedPreferences, which the
 * static query methods read, and reports its outcome as a local broadcast. The static
 * currentPlaylist carries results between intents, so EXPAND and SAVE only have something to work
 * on after a fresh LOAD or a setCurrentPlaylist call. CANCEL is caught in onStartCommand on the
 * main thread, which sets the volatile fields that onHandleIntent checks after each step.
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

public class Radio165834_PlaylistManager extends IntentService {
  /**
   * Mirrors the last persisted status; volatile because onDestroy reads it on the main thread
   * while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the most recent load or save loader, and the next field the expander, so onStartCommand
   * and onDestroy can cancel whatever is in flight.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent; onHandleIntent checks it after loading and before expanding.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcaster;
  /**
   * Static, so a playlist loaded by one instance of the service is still there for a later EXPAND
   * or SAVE handled by another instance in the same process.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * The max-age extra is fixed at 0, which loadPlaylist treats as no age limit; without the extra
   * onHandleIntent would use 86400000 ms (24 hours).
   */
  static Intent createLoadIntent(Context context,
                                 String playlistFileBaseName) {
    Intent intent = new Intent(
      context,
      Radio165834_PlaylistManager.class);
    intent.setAction(
      "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.LOAD"
    );
    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
      playlistFileBaseName);
    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
      (long) 0);
    return intent;
  }
  
  /**
   * Returns a playlist only when the file is fresh, otherwise null. A cancelled loader that throws
   * nothing leaves the status at LOADING, as set by the caller; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      PlaylistStatus newStatus = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
        try {
          // The time is taken before load runs, so a slow load does not add to the measured age.
          long now = System.currentTimeMillis();
          loader.load(this, filename);
          if (!loader.isCancelled() && !loader.hasFailed()) {
            long ageMillisecs = now - loader.timestamp;
            // With maxAgeMillisecs 86400000 and a timestamp 3600000 ms before now, the age is
            // 3600000 and the playlist is FRESH; a timestamp in the future gives a negative age
            // and STALE, unless maxAgeMillisecs is 0 or less, which accepts any age.
            if (maxAgeMillisecs <= 0 ||
                ageMillisecs >= 0 &&
                ageMillisecs <= maxAgeMillisecs) {
              playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService hears of the playlist here, before onHandleIntent sets
              // currentPlaylist and sends PLAYLIST_LOADED.
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          } else if (loader.hasFailed()) {
            newStatus = PlaylistStatus.ERROR_LOADING;
          }
        } catch (FileNotFoundException e) {
          newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
          e.printStackTrace();
          newStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (newStatus != null) {
          setStatus(newStatus);
        }
      }
      return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so it works from any component without a service
   * instance; it returns UNKNOWN when no status was stored, and a stored name that is not a
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
      "com.zalrabex.music90s.radio.Radio165834.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Action strings start with this prefix, but extra keys use a different one without the
   * Radio165834 segment, so extras cannot be built from it.
   */
  public static String getActionPrefix() {
      return "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * These checks read the persisted status, so they keep reporting the last stored state even
   * after the service instance is gone.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Both copies change together: the field feeds the STATUS extra of broadcasts, the preference
   * feeds getStatus and the is-helpers.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(
      "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
      filename);
    localBroadcaster.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
      this.getSharedPreferences("com.zalrabex.music90s.radio.Radio165834.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit blocks until the value is written to storage; it runs on the worker thread, since
        // each setStatus caller is reached from onHandleIntent.
        editor.commit(); 
      }
    }  
  }

  /**
   * The STATUS extra is the in-memory status at send time, so each caller sets the failure status
   * first; a null filename or playlistId leaves that extra out.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(
      "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS",
      status.name());
    if (filename != null) {
      intent.putExtra(
        "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
        filename);
    }
    if (playlistId != null) {
      intent.putExtra(
        "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  public Radio165834_PlaylistManager() {
    super("Radio165834_PlaylistManager");
  }

  @Override
  public void onCreate() {
      super.onCreate();
      // Set before any intent is handled; every broadcast in this class goes through it.
      localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader is the one writing the file and is not cancelled; a load in
    // progress is marked cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        } 
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          String action = intent.getAction();
          if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.LOAD".equals(action)) {
              // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
              // load.
              setStatus(PlaylistStatus.LOADING);
              final String filename = intent.getStringExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
              final long maxAgeMillisecs = intent.getLongExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                /*default*/ 86400000L);
              // A null or empty filename skips loading and ends with ERROR_LOADING plus an error
              // broadcast.
              if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins even when a playlist was returned: with any of the three
                // signals set, currentPlaylist keeps its old value and CANCELLED_LOADING is
                // broadcast as an error.
                if (!cancelled &&
                    (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                      if (playlist != null) {
                        Intent onDoneIntent = new Intent();
                        onDoneIntent.setAction(
                          "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        onDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a fresh load replaces currentPlaylist, which later EXPAND and SAVE
                        // intents use.
                        currentPlaylist = playlist;
                        onDoneIntent.putExtra(
                          "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                          filename);
                        onDoneIntent.putExtra(
                          "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                          playlist.id);
                        localBroadcaster.sendBroadcast(onDoneIntent);
                      }
                    } else {
                        Intent onDoneIntent = new Intent();
                        onDoneIntent.setAction(
                          "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        onDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        onDoneIntent.putExtra(
                          "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS",
                          status.name());
                        onDoneIntent.putExtra(
                          "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                          filename);
                        localBroadcaster.sendBroadcast(onDoneIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
              } else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
              }
          } else if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.EXPAND".equals(action)) {
              setStatus(PlaylistStatus.EXPANDING);
              final Playlist playlist = currentPlaylist;
              // Without a current playlist this ends at ERROR_EXPANDING with an error broadcast
              // that carries neither filename nor id.
              if (playlist != null) {
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing; getStringArray then
                // throws Resources.NotFoundException, so callers must pass all four ids.
                int filesResId = 0;
                filesResId = intent.getIntExtra(
                  "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                  0);
                int titlesResId = 0;
                titlesResId = intent.getIntExtra(
                  "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                  0);
                int descriptionsResId = 0;
                descriptionsResId = intent.getIntExtra(
                  "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
                int trackTypesResId = 0;
                trackTypesResId = intent.getIntExtra(
                  "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
                String filename = intent.getStringExtra(
                  "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs the flag and a non-empty filename; a null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                  "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);
                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this point stops the expansion without building
                // anything.
                if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander =
                              new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files =
                                  resources.getStringArray(filesResId);
                                String[] titles =
                                  resources.getStringArray(titlesResId);
                                String[] descriptions =
                                  resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                  resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's id, title, description,
                                // author, artwork and category; only the tracks come from the
                                // resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;
                                expandedPlaylist = expander
                                  .addTracks(files, titles, descriptions, trackTypes)
                                  .build();
                            }
                        }
                    }
                }
                // A cancel during addTracks or build wins over any result, and the error names the
                // source playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        // On success EXPANDED is stored, AudioService is told, currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent, and only then does the optional
                        // save run, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                          Intent onDoneIntent = new Intent();
                          onDoneIntent.setAction(
                            "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                          onDoneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                          currentPlaylist = expandedPlaylist;
                          onDoneIntent.putExtra(
                            "com.zalrabex.music90s.radio.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                          localBroadcaster.sendBroadcast(onDoneIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
              } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
              }
          } else if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.SAVE".equals(action)) {
              // SAVE writes currentPlaylist; savePlaylist sets SAVING again and reports
              // ERROR_SAVING when there is no playlist or no filename.
              setStatus(PlaylistStatus.SAVING);
              final String filename = intent.getStringExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME");
              savePlaylist(currentPlaylist, filename);
          } else if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.CANCEL".equals(action)) {
              // cancelling is handled in onStartCommand
          }
      }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread as soon as the intent arrives, while an earlier
      // intent may still be in onHandleIntent, so cancelling takes effect here; the CANCEL intent
      // is still queued by super and later reaches an empty branch.
      if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which repeats the cancellation for a loader or expander
        // still running or pending.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
}


  /**
   * A new loader wraps the playlist and becomes the loader field, so onDestroy, seeing SAVING,
   * does not cancel it; success returns after SAVED and PLAYLIST_SAVED, while bad arguments or an
   * IOException fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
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
}
