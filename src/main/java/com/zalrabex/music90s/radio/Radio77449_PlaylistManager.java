/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by load, expand,
 * save and cancel actions. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences, so the static status helpers can be queried from any Context without
 * a service instance. Results go out as local broadcasts. The static lastPlaylist holds the
 * current playlist; load and expand broadcasts replace it, and expand and save read it. Cancel is
 * acted on in onStartCommand on the main thread, so it reaches a loader or expander while a queued
 * intent is still running.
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

public class Radio77449_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio77449.PlaylistManager.";
  static final String ACTION_PREFIX_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_PREFIX_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_PREFIX_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_PREFIX_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * ACTION_PREFIX without its trailing dot; saveStatus and getStatus both use it as the
   * preferences file name, so they must agree on it.
   */
  private static final String PREFERENCES_PREFIX = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
  private static final String PREFERENCE_STATUS = "STATUS";
  /**
   * Static, so it outlives the service instance; it is written on the worker thread by the load
   * and expand broadcasts and by setCurrentPlaylist.
   */
  private static Playlist lastPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * The next three fields are volatile because onStartCommand and onDestroy touch them on the main
   * thread while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; the broadcast methods put its name in
   * EXTRA_STATUS, and onDestroy reads it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio77449_PlaylistManager() {
    super("Radio77449_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_PREFIX_LOAD, null, context, Radio77449_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 means loadPlaylist never reports STALE for this intent; without the extra,
    // onHandleIntent would apply a one-day limit instead.
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }

  /**
   * Returns null if the file is stale, missing or unreadable, or if the read was cancelled or
   * failed. A cancel leaves the status as LOADING; a reported failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in the field so a cancel can mark this loader CANCELLED while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Age is measured from before the read, e.g. timeBefore 200000 and timestamp 100000 give
        // age 100000, which passes a one-day limit of 86400000; a timestamp after timeBefore gives
        // a negative age and counts as stale.
        long timeBefore = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            long age = timeBefore - loader.timestamp;
            // A non-positive maximum age means the playlist never goes stale
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before the caller broadcasts it and sets
            // lastPlaylist.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }

  /**
   * These checks read the persisted status, so they reflect the last setStatus of any instance of
   * this service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (ACTION_PREFIX_CANCEL.equals(intent.getAction())) {
        // Cancel immediately
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which cancels any loader or expander still running or
        // pending.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // The loader field is also used for saving; while status is SAVING it is left alone so the
    // write is not cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isRunning() || loader.isPending()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
      if (ACTION_PREFIX_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist playlist = null;
        // Defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          // No file specified
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // First we load it synchronously
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Any of three cancel sources turns the outcome into CANCELLED_LOADING; the expander
          // field survives between intents, so one cancelled by an earlier expand also counts
          // here.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            // Make loaded playlist the 'current' playlist
            if (playlist != null) {
              broadcastPlaylistLoaded(filename, playlist);
            } else {
              // Receivers read EXTRA_STATUS to tell STALE, NOT_FOUND and ERROR_LOADING apart.
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_PREFIX_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Use current playlist
        Playlist currentPlaylist = getCurrentPlaylist();
        String lastPlaylistId = null;
        // Resource ids stay 0 when their extras are absent, and all four arrays are read from them
        // below, so callers must supply every id.
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean saveAfterExpanding = false;
        if (currentPlaylist != null) {
          lastPlaylistId = currentPlaylist.id;
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that arrived before expansion starts ends the intent here without building
          // anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is stored in the field before building so a cancel can reach it.
              expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copying these four values makes the expanded playlist keep the current
                // playlist's configuration; id and name come through the constructor.
                expander.settings = currentPlaylist.settings;
                expander.flags = currentPlaylist.flags;
                expander.mode = currentPlaylist.mode;
                expander.sortOrder = currentPlaylist.sortOrder;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expander reports
          // CANCELLED_EXPANDING even if build returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, lastPlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first; the broadcast then makes this playlist current.
            AudioService.onPlaylistExpanded(playlist);
            // Make expanded playlist the 'current' playlist
            if (playlist != null) {
              broadcastPlaylistExpanded(playlist);
            }
            if (saveAfterExpanding) {
              // Saves the expanded playlist directly, even though lastPlaylist now refers to it as
              // well.
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, lastPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_PREFIX_SAVE.equals(action)) {
        // Set before savePlaylist so a cancel that arrives meanwhile does not stop the loader in
        // onDestroy.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_PREFIX_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * Fails with ERROR_SAVING and an error broadcast when there is no playlist or the filename is
   * null or empty.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // A loader wrapping the playlist replaces the field, so onDestroy sees the saving loader,
      // not the last loading one.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Every state change goes through here so the field and the stored preference stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREFERENCE_STATUS, status);
  }

  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // lastPlaylist is set before sending, so a receiver that calls getCurrentPlaylist gets this
    // playlist.
    lastPlaylist = playlist;
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read after setStatus has run in loadPlaylist, so it names the reason the
    // playlist was not loaded.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending so a receiver that calls getCurrentPlaylist gets the expanded playlist.
    lastPlaylist = playlist;
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * EXTRA_STATUS is always included; filename and playlist id are added only when known, so
   * receivers must handle their absence.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call right after setStatus sees the new
        // value.
        editor.commit();
      }
    }
  }
}
