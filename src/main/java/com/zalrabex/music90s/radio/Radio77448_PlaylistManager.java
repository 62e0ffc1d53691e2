/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in SharedPreferences, so other components can query it through the static helpers
 * without binding. The static loadedPlaylist links the steps: a successful LOAD or EXPAND sets it,
 * and EXPAND and SAVE read it, so they need a playlist loaded first or set through
 * setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread, so it can reach a
 * request that the worker is still handling.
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

public class Radio77448_PlaylistManager extends IntentService
{
  public Radio77448_PlaylistManager()
  {
    super("Radio77448_PlaylistManager");
  }

  private static final String PREFIX = "com.zalrabex.music90s.radio.Radio77448.PlaylistManager.";
  /**
   * SharedPreferences file that holds only the persisted status under STATUS_KEY.
   */
  private static final String PREFS_NAME = "com.zalrabex.music90s.radio.Radio77448.PlaylistManager";
  // Extras use a shorter prefix than actions and broadcasts
  private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.";
  private static final String STATUS_KEY = "STATUS";

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  public static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Static, so the playlist outlives each service instance, which stops once its queue is empty;
   * later EXPAND and SAVE requests rely on this.
   */
  private static Playlist loadedPlaylist;
  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }
  static void setCurrentPlaylist(Playlist playlist) {
    Radio77448_PlaylistManager.loadedPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  /**
   * commit() writes synchronously, so a getStatus call made right after this returns sees the new
   * value.
   */
  private void putStatus(String key, PlaylistStatus status) {
    // Both null checks only skip the write; the status field has already been set by setStatus.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status was ever stored. valueOf needs the stored string to be a
   * constant name, which putStatus always writes with name().
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(STATUS_KEY)) {
        String statusName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        returnStatus = PlaylistStatus.valueOf(statusName);
      }
    }
    return returnStatus;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save also runs through playlistFile, so while the status is SAVING the loader is not
    // marked cancelled and the write can finish.
    if (status != PlaylistStatus.SAVING &&
        playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while an earlier request is still running on the worker.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still passed to super, so it is queued and later reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * These three helpers read the persisted status, so they show the last state written even after
   * the service has stopped, for example FRESH after a finished load.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio77448_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a LOAD started from this intent
    // never reports STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is missing, the default is one day: 1000*60*60*24 = 86,400,000 ms.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a cancelled load is reported as
          // CANCELLED_LOADING even if it returned a playlist.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            broadcastLoaded(filename, playlist);
          } else {
            // The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // The static is copied into a local once, so the whole expansion works on the same source
        // playlist.
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          Playlist playlist = null;
          final String playlistId = sourcePlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving after expansion even when the flag is set.
          final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (playlistExpander != null) {
                final String[] filenames = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                // The expander copies the source's version, source, description and artwork, so
                // the expanded playlist keeps its metadata.
                playlistExpander.version = sourcePlaylist.version;
                playlistExpander.source = sourcePlaylist.source;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.artwork = sourcePlaylist.artwork;
                playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
              }
            }
          }
          // Cancellation is checked before the null result, so a cancelled expansion reports
          // CANCELLED_EXPANDING, not ERROR_EXPANDING.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // This is called with the expanded playlist, before loadedPlaylist is replaced by it.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending, so receivers that call getCurrentPlaylist already see the
              // expanded playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              // The save starts only after the EXPANDED broadcast, so receivers get the expansion
              // before any save result.
              savePlaylist(playlist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, or sets ERROR_SAVING if no playlist is loaded or the
        // filename is null or empty.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // See onStartCommand
      }
    }
  }

  /**
   * The status extra is read from the field, so callers must call setStatus first for the
   * broadcast to carry the matching error state.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Returns a playlist only when the read succeeds and the file is fresh enough; otherwise it
   * returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile != null) {
      try {
        // Taken before load, so age is measured from when the request started, not from when the
        // read ended.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        // A cancelled read returns null and leaves the status unchanged; a failed one sets
        // ERROR_LOADING.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = now - playlistFile.timestamp;
          // With a max age of 86,400,000 and a file timestamp two days old, age is 172,800,000, so
          // the status is STALE and null is returned. A timestamp in the future gives a negative
          // age, which is also STALE.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before broadcastLoaded runs, so at this point loadedPlaylist
            // still holds the earlier playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!playlistFile.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fileNotFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioError) {
        ioError.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Reusing playlistFile for the save is why onDestroy checks for SAVING before cancelling the
      // loader.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (IOException ioError) {
          ioError.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * The field feeds this instance's broadcasts, and the persisted copy feeds the static queries
   * from other components.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(STATUS_KEY, status);
  }

  private void broadcastLoaded(String filename, Playlist playlist) {
    if (playlist != null) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers that call getCurrentPlaylist see the playlist that was
      // just loaded.
      loadedPlaylist = playlist;
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastSaved(String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
