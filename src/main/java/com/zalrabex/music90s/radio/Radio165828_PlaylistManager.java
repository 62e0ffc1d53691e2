/*
 * Load, expand and save requests arrive as intents and share one static current playlist. A
 * successful load or expand replaces it, expand builds a larger playlist from it plus resource
 * arrays, and save writes it to a file, so a load or setCurrentPlaylist must come before expand or
 * save. Every step records its outcome through setStatus before broadcasting, and the error and
 * not-loaded broadcasts read that status back. Cancellation comes through onStartCommand on the
 * main thread and reaches the worker through the volatile cancelled, loader and expander fields;
 * onDestroy repeats it unless a save is under way.
 */
package com.zalrabex.music90s.radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * outcome is stored in shared preferences, so other components can read it with getStatus, and is
 * also sent as a local broadcast.
 */
public class Radio165828_PlaylistManager extends IntentService {
   /**
    * The default maximum playlist age is 86400000 ms, that is 24 h (24 × 60 × 60 × 1000), used
    * when a load intent carries no max-age extra.
    */
   private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.zalrabex.music90s.radio.Radio165828.PlaylistManager."; private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.zalrabex.music90s.radio.PlaylistManager."; private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.zalrabex.music90s.radio.Radio165828.PlaylistManager"; private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
   /**
    * Every action and broadcast name starts with the prefix returned by getActionPrefix;
    * STATUS_KEY is the one preferences key under which the status name is stored.
    */
   private static final String ACTION_BASE = PLAYLIST_MANAGER_ACTION_PREFIX + "action."; private static final String ACTION_LOAD = ACTION_BASE + "LOAD"; private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND"; private static final String ACTION_SAVE = ACTION_BASE + "SAVE"; private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL"; private static final String EXTRA_BASE = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra."; private static final String EXTRA_FILE_NAME = EXTRA_BASE + "FILENAME"; private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID"; private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS"; private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID"; private static final String EXTRA_RES_ID = EXTRA_BASE + "FILES_RES_ID"; private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID"; private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID"; private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING"; private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS"; private static final String BROADCAST_BASE = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast."; private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED"; private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED"; private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED"; private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED"; private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR"; private static final String STATUS_KEY = "STATUS";
   /**
    * Static, so it outlives any one service instance; written by a successful load or expand and
    * by setCurrentPlaylist, read by expand, save and getCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Written on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
    * volatile makes the write visible there.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Each request replaces the loader or expander; volatile so onStartCommand and onDestroy see
    * the one in use and can cancel it.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Starts UNKNOWN; broadcasts and onDestroy read this copy rather than the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio165828_PlaylistManager() {
      super("Radio165828_PlaylistManager");
   }

   static Intent createLoadIntent(final Context context, final String fileName) {
      // Max age 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
      // accepted.
      final Intent result = new Intent(ACTION_LOAD, null, context, Radio165828_PlaylistManager.class);
      result.putExtra(EXTRA_FILE_NAME, fileName); result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); return result; }

   /**
    * Returns null when the load is cancelled, failed, stale, missing or unreadable. If it is
    * cancelled, the status is left as it was; if it failed, the status is ERROR_LOADING. Stale
    * example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before the start, the result
    * is STALE. A negative age, meaning a timestamp in the future, is also STALE.
    */
   private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) { Playlist result = null; loader = new Playlist.PlaylistLoader(); PlaylistStatus errorStatus = null;
   // The start time is taken before loading, so the age is measured from when this request began;
   // a cancel without failure leaves errorStatus null and the status untouched.
   if (loader != null) { try { final long loadStartTime = System.currentTimeMillis(); loader.load(this, fileName); if (loader.isCancelled() || loader.hasFailed()) { if (loader.hasFailed()) { errorStatus = PlaylistStatus.ERROR_LOADING; } }
   else { final long playlistAgeMillis = loadStartTime - loader.timestamp; if (maxAgeMillis > 0L && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) { errorStatus = PlaylistStatus.STALE; } else { result = loader.getPlaylist(this);
   // On success the status becomes FRESH and AudioService is told before the playlist is returned.
   // The FileNotFoundException handler must precede the IOException one, since it is a subclass
   // and the reverse order would not compile.
   setStatus(PlaylistStatus.FRESH); AudioService.onPlaylistLoaded(result); } } } catch(final FileNotFoundException e) { errorStatus = PlaylistStatus.NOT_FOUND; } catch(final IOException e) { e.printStackTrace(); errorStatus = PlaylistStatus.ERROR_LOADING; } if(errorStatus != null) { setStatus(errorStatus); } } return result; }

   static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
      // Reads the persisted status, so any component with a context sees it even when the service
      // is not running; an absent key gives UNKNOWN, and the stored text is an enum name written
      // by putStatus, which valueOf maps back.
      PlaylistStatus result = PlaylistStatus.UNKNOWN; final String preferencesName = PLAYLIST_MANAGER_PREFERENCES_NAME; final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(preferencesName, MODE_PRIVATE); if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) { result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())); } return result; }

   /**
    * Broadcast names share this prefix, so a receiver can match them with it.
    */
   public static String getActionPrefix() { return PLAYLIST_MANAGER_ACTION_PREFIX; }

   /**
    * Lets other code supply the playlist that a later expand or save uses without a load.
    */
   static void setCurrentPlaylist(final Playlist playlist) { Radio165828_PlaylistManager.currentPlaylist = playlist; }

   private void savePlaylist(final Playlist playlist, final String saveFileName) {
      PlaylistStatus status = null;
      // A null playlist or a null or empty name skips the file and ends in ERROR_SAVING; otherwise
      // SAVING is persisted before writing, which also keeps onDestroy from cancelling the loader.
      if(playlist == null || saveFileName == null || "".equals(saveFileName)) { status = PlaylistStatus.ERROR_SAVING; } else { setStatus(PlaylistStatus.SAVING); loader = new Playlist.PlaylistLoader(playlist);
         // Success persists SAVED and broadcasts the file name; an IOException leaves
         // ERROR_SAVING, which the check below persists and reports in an error broadcast.
         if(loader == null) { return; } else { try { loader.save(this, saveFileName); status = PlaylistStatus.SAVED; setStatus(status); broadcastPlaylistSaved(saveFileName); } catch(final IOException e) { e.printStackTrace(); status = PlaylistStatus.ERROR_SAVING; } } } if(status != PlaylistStatus.SAVED) { setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(saveFileName, null); } }

   /**
    * Keeps the in-memory field, which broadcasts and onDestroy use, in step with the persisted
    * copy, which getStatus uses.
    */
   private void setStatus(final PlaylistStatus status) { this.status = status; putStatus(STATUS_KEY, status); }

   private void broadcastPlaylistSaved(final String saveFileName) {
      final Intent saveBroadcast = new Intent();
      saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT); saveBroadcast.putExtra(EXTRA_FILE_NAME, saveFileName);
      broadcastManager.sendBroadcast(saveBroadcast); }

   private void putStatus(final String key, final PlaylistStatus status) {
      SharedPreferences sharedPreferences = null;
      sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
      // commit() writes synchronously, so a later getStatus sees the new value.
      if(sharedPreferences != null) { final SharedPreferences.Editor editor = sharedPreferences.edit(); if(editor != null) { editor.putString(key, status.name()); editor.commit(); } } }

   /**
    * Reads the in-memory status, so each caller sets the failure status first; file name and
    * playlist id are added only when not null.
    */
   private void broadcastError(final String fileName, final String playlistId) { final Intent errorBroadcast = new Intent();
      errorBroadcast.setAction(BROADCAST_ERROR);
      errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT); errorBroadcast.putExtra(EXTRA_STATUS, status.name()); if(fileName != null) { errorBroadcast.putExtra(EXTRA_FILE_NAME, fileName); } if(playlistId != null) { errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); } broadcastManager.sendBroadcast(errorBroadcast); }

   static Playlist getCurrentPlaylist() { return currentPlaylist; }

   static boolean isExpanding(final ContextWrapper contextWrapper) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

   /**
    * These checks read the persisted status, so they report whatever the last setStatus wrote,
    * even from a request that has finished or a service that has stopped.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) { final PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

   static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) { final PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

   @Override
   public void onCreate() { super.onCreate(); broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); }

   @Override
   public void onDestroy() {
      // Skipped while saving, so a running save is left alone; otherwise a pending or running
      // loader is marked CANCELLED directly and a pending or running expander is cancelled.
      if(status != PlaylistStatus.SAVING && loader != null) {
         if((loader.isPending()) || loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; } } if(expander != null && ((expander.isPending() || expander.isRunning()))) { expander.cancel(); } super.onDestroy(); }

   @Override
   protected void onHandleIntent(final Intent intent) {
      // Runs on the worker thread, one intent at a time; each branch persists an in-progress
      // status first so the isLoading, isExpanding and isSaving checks see it.
      if(intent != null) { String action = intent.getAction();
         if(ACTION_LOAD.equals(action)) { setStatus(PlaylistStatus.LOADING);
            // Without the extra the limit is 24 h; an intent from createLoadIntent carries 0,
            // which disables it.
            final String fileName = intent.getStringExtra(EXTRA_FILE_NAME); final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            // A null or empty name never reaches loadPlaylist and ends as ERROR_LOADING.
            if(fileName != null && !"".equals(fileName)) { playlist = loadPlaylist(fileName, maxAgeMillis);
               // Cancellation wins over a result: if the cancel flag or the loader's cancelled
               // state is set, the playlist is dropped and CANCELLED_LOADING is reported. The
               // expander checked here is whatever the last expand request left.
               if(cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled()))) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(fileName, null); } else if(playlist != null) {
                  if(playlist != null) {
                     final Intent loadedBroadcast = new Intent();
                     loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     // The loaded playlist becomes current only here; the broadcast carries both
                     // the file name and the playlist id.
                     loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT); currentPlaylist = playlist;
                     loadedBroadcast.putExtra(EXTRA_FILE_NAME, fileName); loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); broadcastManager.sendBroadcast(loadedBroadcast); } } else { final Intent notLoadedBroadcast = new Intent();
                     notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     // The status reflects loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                     notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT); notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name()); notLoadedBroadcast.putExtra(EXTRA_FILE_NAME, fileName); broadcastManager.sendBroadcast(notLoadedBroadcast); } } else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(fileName, null); } } else if(ACTION_EXPAND.equals(action)) { setStatus(PlaylistStatus.EXPANDING);
                     Playlist playlist = null;
                     // Expanding needs a current playlist; without one the request ends as
                     // ERROR_EXPANDING with an error broadcast carrying no id.
                     Playlist defaultPlaylist = Radio165828_PlaylistManager.currentPlaylist; if(defaultPlaylist != null) { final String defaultPlaylistId = defaultPlaylist.id;
                     // Resource ids default to 0 when absent. Saving afterwards needs the flag and
                     // a name other than the empty string; a missing name still passes that test,
                     // and savePlaylist then reports ERROR_SAVING.
                     final int filesResId = intent.getIntExtra(EXTRA_RES_ID, 0); final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); final String saveFileName = intent.getStringExtra(EXTRA_FILE_NAME); final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                     // A cancel received before expansion starts ends the request here with
                     // CANCELLED_EXPANDING.
                     if(cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, defaultPlaylist.id); return; } else if(defaultPlaylist != null) {
                        final Radio165828_PlaylistManager manager = this;
                        final Resources resources = manager.getResources();
                        // The new playlist keeps the current one's id, name, description, image
                        // URL, category and version; the four resource arrays go together to
                        // addTracks.
                        if(resources != null) { expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
                           if(expander != null) {
                              final String[] files = resources.getStringArray(filesResId); final String[] titles = resources.getStringArray(titlesResId); final String[] descriptions = resources.getStringArray(descriptionsResId); final String[] trackTypes = resources.getStringArray(trackTypesResId);
                              expander.description = defaultPlaylist.description;
                              expander.imageUrl = defaultPlaylist.imageUrl;
                              expander.category = defaultPlaylist.category;
                              expander.version = defaultPlaylist.version;
                              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build(); } } }
                     else {
                        playlist = null;
                     }
                     // Checked after build, so a cancel during expansion discards the built
                     // playlist.
                     if(expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylistId); }
                     else if(playlist != null) { setStatus(PlaylistStatus.EXPANDED); AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                           final Intent expandedBroadcast = new Intent();
                           expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT); currentPlaylist = playlist; expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id); broadcastManager.sendBroadcast(expandedBroadcast); } if(saveAfterExpanding) { savePlaylist(playlist, saveFileName);
                        } } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, defaultPlaylistId); } } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); } } else if(ACTION_SAVE.equals(action)) { setStatus(PlaylistStatus.SAVING);
                        // Saves whatever is current; with none, savePlaylist reports ERROR_SAVING.
                        final Playlist playlist = currentPlaylist; final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                        // A cancel intent does nothing here because onStartCommand has already
                        // acted on it.
                        savePlaylist(playlist, fileName); } else if(ACTION_CANCEL.equals(action)) {
      } } }

   /**
    * Runs on the main thread as each intent arrives, before it joins the worker queue, so a cancel
    * reaches the loader and expander while earlier requests are still running; the cancel intent
    * is still passed to super and queued.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if(intent != null) {
         final String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if(expander != null) { expander.cancel(); }
            // Asks the system to stop the service, which leads to onDestroy and its own
            // cancellation checks.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
