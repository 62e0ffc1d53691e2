/*
 * Runs a radio playlist screen: it builds or loads a station playlist, shows it in a RecyclerView,
 * and drives playback through a bound AudioService by starting it with play, pause, stop, previous
 * and next intents. Loading, saving and expanding the playlist happen in
 * Radio165824_PlaylistManager as started service calls, and the results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list, hands it to the audio
 * service and refreshes the adapter. AudioServiceReceiver turns player broadcasts into updates of
 * the title, time text, seek bar and play/pause buttons, but only while the service is playing
 * this activity's list. The service binding and all three receivers are set up in onStart and
 * released in onStop. The track context menu leads to a track info dialog, sharing, or setting a
 * track as ringtone, notification or alarm sound, which first passes a write-settings check and a
 * storage permission request before SetRingtoneService is started.
 */
package com.zalrabex.music90s.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons and as the track click and context menu
 * listener that PlaylistAdapter calls with a playlist index.
 */
public class Radio165824 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
   * progress dialog's preparation is what starts a track info fetch.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Context menu groups.
  private static final int RINGTONE_MENU = 1;
  /**
   * The group id picks the action in onContextItemSelected, while the menu item id carries the
   * playlist index. onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6; the other groups
   * are handled in the nested switch of onContextItemSelected.
   */
  private static final int NOTIFICATION_SOUND_MENU = 2;
  private static final int ALARM_SOUND_MENU = 3;
  private static final int SHARE_MENU = 4;
  private static final int TRACK_INFO_MENU = 6;
  private static final int DOWNLOAD_PLAY_MENU = 11;
  private static final int DOWNLOAD_MENU = 12;
  private static final int CANCEL_DOWNLOAD_MENU = 13;
  private static final int PLAY_LOCAL_MENU = 14;
  private static final int PLAY_ALL_MENU = 15;
  private static final int PAUSE_PLAYBACK_MENU = 16;
  private static final int STOP_PLAYBACK_MENU = 17;
  private static final int DELETE_DOWNLOADED_MENU = 18;
  private static final int DELETE_DOWNLOAD_MENU = 19;

  // Permission request codes for the ringtone types.
  private static final int RINGTONE_TYPE_RINGTONE = 1;
  /**
   * These values are used three ways: as pendingRequestCode, as the request code passed to
   * requestPermissions, and as the switch key that onRequestPermissionsResult maps back to a
   * RingtoneManager type. They are not RingtoneManager values themselves: RINGTONE_TYPE_ALARM is 3
   * here but is mapped to RingtoneManager.TYPE_ALARM, which is 4.
   */
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  private static final int RINGTONE_TYPE_ALARM = 3;

  private static boolean enabled = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
   * about the "material" case.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is saved in the instance state and put back on screen in
   * onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
   * string to decide whether to blank the title.
   */
  private String statusText;
  /**
   * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until
   * binding completes, so each use is guarded by a null check or runs after isPlayingPlaylist,
   * which returns false when it is null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Filled only by cacheConnection. Where it is null, the download and delete menu actions fall
   * back to starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Cancelled and dropped in onStop so a background pass over the playlist does not outlive the
   * visible activity.
   */
  private PlaylistCacheTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; read from the live ScrollView in onSaveInstanceState
   * and reapplied in onPrepareDialog after the dialog is rebuilt.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the dialog's contents. They are saved and restored with the instance
   * state, so a recreated activity can refill the dialog without fetching again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. Non-null means a fetch is under way; it is saved as
   * "GettingTrackInfo" and makes onCreate treat track info as pending.
   */
  AudioItem pendingItem;
  /**
   * The running fetch, kept so cancelling the progress dialog or destroying the activity can call
   * cancel(true) on it.
   */
  TrackInfoTask currentTask;
  /**
   * Compared with a stream item's uri in isNewTrackInfoHtml; a match skips the network fetch for
   * live streams. Being volatile, a write from another thread is seen by the UI thread that reads
   * it.
   */
  volatile String lastBad7TrackInfoHtml;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
   * start the refresh progress once refreshMenuItem is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; only an expandable playlist needs
   * it.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be open; the dialog's OK and cancel listeners
   * clear it, and it is saved so a recreated activity knows the dialog was showing.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PendingLoader infoLoader;
  private SeekBar seekBar;
  private TextView timeCurrentText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 until onCreate picks the default station index; used for the station name in share text.
   */
  int stationId = -1;
  /**
   * Together with pendingItemId this holds a ringtone request across the write-settings screen or
   * the permission prompt; -1 in either means no request is waiting.
   */
  private int pendingRequestCode = -1;
  private int pendingItemId = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * One Toast is created and reused, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  /**
   * Starting value only; applyThemeColor, which onCreate calls with -1, overwrites both colors.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  /**
   * True from bindService until the connection is made, so onStart does not bind a second time
   * while a connection is still pending.
   */
  private boolean serviceBinding = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blinker tick to alternate the time text between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is being constructed, so it posts to the main thread; track info
   * results are shown through it.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent, or -1. It is played once when both the playlist and the
   * service are available, then reset to -1.
   */
  private int autoPlayTrack = -1;

  @Override
  public String[] getParentClassNamesArray() {
    // Parent class names come from a string array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Sets up the controls, list and playlist source. Whether the playlist is loaded from a saved
   * JSON file, built directly from resource arrays, or left to a manager call already running
   * decides how the list first appears.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // True when the track info dialog was showing or a fetch was under way before recreation; it
    // makes the playlist load with a maximum age of 0 instead of a day.
    boolean trackInfoPending;

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio165824_activity_title);

    // The controls come from a ViewStub replaced by the radio_controls layout. With NO_ID as the
    // inflated id, the inflated root keeps the id given in its own layout.
    ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.radio_controls);
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Each button gets this activity as its click listener only if the inflated layout contains
    // it; the same lazy lookup is repeated in updatePlayButtons.
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    if (this.stopButton == null) {
      this.stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }

    // The list must exist in audio_main; later code calls recyclerView.getAdapter() without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (this.stationId == -1) {
      this.stationId = StationNames.getDefaultIndex(this);
    }

    // Restores the dialog texts, the fetch in progress, the title text and the refresh flags;
    // managed dialogs come back by themselves and are prepared again from these fields.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBad7TrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means a fetch was cut off by recreation; it counts as pending track
      // info even when the dialog flag is false.
      if (pendingItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    final Intent fIntent = getIntent();
    // Launch extras are read only on first creation, so a rotation does not replay the auto-play
    // request.
    if (fIntent != null && savedInstanceState == null) {
      autoPlayTrack = fIntent.getIntExtra("AutoPlayTrack", -1);
      fIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is not already busy, an expandable playlist is loaded from its JSON file
    // with a maximum age of DAY_IN_MILLIS (86,400,000 ms), or 0 when track info is pending. A
    // fixed playlist is built right here from the four resource arrays and shown at once.
    if (!Radio165824_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio165824_track_types, R.array.Radio165824_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        if (!this.showingTrackInfo && !trackInfoPending) {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
        else {
          loadPlaylist(0);
        }
      }
      else {
        // This branch is synchronous: the playlist exists before refreshAdapter, so the list shows
        // without waiting for any broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165824/radio_playlist_406541_432666_165824";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio165824_track_files, R.array.Radio165824_track_titles, R.array.Radio165824_track_descriptions, R.array.Radio165824_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        this.playlist = resourceExpander.build();
        refreshAdapter();
      }
    }
    else {
      // The manager is already working and its result will arrive as a broadcast. The expandable
      // flag is recomputed only on first creation, because on recreation it was restored from the
      // saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio165824_track_types, R.array.Radio165824_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the refresh progress again for an expansion still running, for example after a
      // rotation.
      if (Radio165824_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // With -1, applyThemeColor takes its color from the toolbar theme until onToolbarSwatchReady
    // supplies a real one.
    applyThemeColor(-1);
  }

  /** Analytics event name for this activity type. */
  private static String getEventName() {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to read Radio165824_playlist.json if it is no older than the given
   * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
   * receiver call expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.action.LOAD", null, this, Radio165824_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165824_playlist.json");
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

    startService(intent);
  }

  /**
   * The list itself goes through the manager's static setCurrentPlaylist, not through the intent;
   * the intent carries only the file name, so the static must be set before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.action.SAVE", null, this, Radio165824_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165824_playlist.json");
    Radio165824_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Builds a playlist template with the path and modes, but no tracks are added here, and passes
   * the four resource array ids for the manager to read. SAVE_AFTER_EXPANDING has the manager
   * write the JSON file too. The refresh progress then stays on until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    // Uses the application context for the intent's component, the same way the download intents
    // in onContextItemSelected do.
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165824_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio165824/radio_playlist_406541_432666_165824";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio165824_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165824_track_files);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165824_track_titles);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165824_track_descriptions);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165824_track_types);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165824_playlist.json");
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  private SharedPreferences getAudioPreferences() {
    // Shuffle and repeat choices are written to this shared file under PLAYLIST_MODE and
    // REPEAT_MODE.
    return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Precedence is: this activity's playlist, then the audio service's mode, then SEQUENTIAL when
   * neither exists. For example, before any list loads and before binding, the result is
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Passes the possibly null playlist straight to Playlist.repeatModeOf.
    return Playlist.repeatModeOf(playlist);
  }

  /**
   * The activity's playlist and the service's playlist may be different objects, so both are
   * updated; the mode name is then committed synchronously to the preferences. A null or empty
   * message skips the toast, which the menu handlers rely on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setShuffleMode, except the service gets the mode through its setRepeatMode
   * rather than through its playlist.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    // Null or empty messages show nothing.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Reads the player type, binds to AudioService (starting it if needed) with player type 3, and
   * registers the three local receivers. Each step is guarded so a second onStart without an
   * onStop in between does not bind or register twice.
   */
  @Override
  public void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Receivers are created only when null; onStop unregisters them and sets them back to null,
    // which lets the next onStart register fresh ones.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
      }
    }

    // Returns at once until the service is bound and playing this list; onServiceConnected calls
    // it again.
    updatePlaybackUi();
  }

  /**
   * Builds the managed dialogs. The inflated track info view is kept in trackInfoView because
   * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int buttonId) {
                    // Clearing the flag keeps a later onSaveInstanceState from marking the dialog
                    // as still open.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch with cancel(true), clears pendingItem so
        // nothing is saved as pending, and removes the dialog so the next showDialog builds and
        // prepares a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Fills the track info dialog from the trackInfo fields, or starts a fetch when the progress
   * dialog is about to show. It runs again each time a managed dialog is shown or restored.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView viewText;

    if (id == DIALOG_TRACK_INFO) {
      // Nothing is filled unless the dialog is meant to be open and its view exists.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title falls back to the track_has_no_title string, so the title line
          // is never blank.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          }
          else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional section follows one rule: a non-empty value shows the heading, the divider
        // line and the text; null or empty hides all three with GONE so no gap is left. Album,
        // year, shoutcast and description repeat this.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        viewText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (viewText != null) {
            viewText.setText(trackInfoYear);
            viewText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (viewText != null) {
            viewText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        viewText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast
                != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (viewText != null) {
            viewText.setText(trackInfoShoutcast
            );
            viewText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (viewText != null) {
            viewText.setVisibility(View.GONE);
          }
        }

        // Description.
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        viewText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (viewText != null) {
            viewText.setText(trackInfoDescription);
            viewText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new text is laid out; scrolling at once
            // would be clamped to the old height. It is applied only when there is a description.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }

          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (viewText != null) {
            viewText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Starts the fetch for pendingItem along one of three routes: live stream metadata, embedded
      // file metadata from an asset, or stream info over HTTP. Each route sets currentTask first
      // so cancel and onDestroy can stop it.
      final AudioItem item = pendingItem;
      if (item != null) {

        // For a live stream, a uri equal to lastBad7TrackInfoHtml skips the network fetch and
        // shows empty info at once. setStreamInfo then sets the shoutcast text to "", so the
        // dialog shows only the title and description.
        if (item.type.isLiveStream()) {
          if (isNewTrackInfoHtml(item.uri)) {
            pendingItem = item;
            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio165824$15(this, item));
            currentTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
          else {
            showTrackInfo(item, TrackInfo2.empty());
          }
          // Returns here so a live stream never reaches the asset or HTTP route below.
          return;
        }

        pendingItem = item;
        // Every path clears currentTask and pendingItem when it ends. A later onSaveInstanceState
        // then stores no fetch, and a recreated activity does not reopen the progress dialog.
        // Asset paths are relative to the playlist folder. Folder "songs" with url "a.mp3" opens
        // "songs/a.mp3"; a null or empty folder opens the url as it stands.
        if (item.isAsset()) {
          MetadataLoader assetTask = new MetadataLoader(new Radio165824$16(this, item));
          currentTask = assetTask;
          try {
            String filename = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              filename = folder + "/" + filename;
            }
            // A missing asset makes openFd throw an IOException, which is handled below by
            // clearing the fetch state so no stale fetch is saved.
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
          }
          catch (IOException e) {
            e.printStackTrace();
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Radio165824$17(this, item));
            }
          }
          return;
        }

        // Any item that is neither a live stream nor an asset is fetched over HTTP from its uri.
        StreamInfoTask httpTask = new StreamInfoTask(new Radio165824$16(this, item));
        currentTask = httpTask;
        httpTask.execute(new String[] { item.uri });
      }
      else {
        if (handler != null) {
          handler.post(new Radio165824$18(this));
        }
      }
    }
  }

  /** Shows the track info dialog for a stream, using the given stream metadata. */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setStreamInfo(item, trackResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewTrackInfoHtml(item.uri);
        }
      });
    }
  }

  /**
   * These static helpers let other code reach this activity's private state through an explicit
   * instance.
   */
  static void showLiveTrackInfo(Radio165824 radio, AudioItem item, TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio165824 radio) {
    radio.currentTask = null;
  }

  static void clearPendingTrackInfoItem(Radio165824 radio) {
    radio.pendingItem = null;
  }

  static void resetTrackInfoScroll(Radio165824 radio) {
    radio.trackInfoScrollY = 0;
  }

  /**
   * Turns stream metadata into the dialog fields. Only a non-null result that is not the
   * TrackInfo2.empty() instance (compared by identity) adds details. For example, title "Station"
   * with song "Song A" becomes "Station", two line separators, then "Song A"; a status of 0 picks
   * the offline string. Artist, album and year are set to "" so those sections hide.
   */
  private void setStreamInfo(AudioItem item, TrackInfo2 trackResult) {
    String shoutcast;
    if (trackResult != null && trackResult != TrackInfo2.empty()) {
      String nl = System.getProperty("line.separator");
      trackInfoTitle = trackResult.getSongTitle().length() > 0 ? item.title + nl + nl + trackResult.getSongTitle() : item.title;
      shoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + nl + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
              + nl + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
              + nl + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
              + nl + getString(R.string.metadata_bitrate, trackResult.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * On returning to the activity, an expandable playlist is refreshed: if the manager's last
   * status was EXPANDED it expands again; if SAVED it reloads the file with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio165824_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The share item is forced into the toolbar with an icon, or removed. The refresh item is kept
   * only when needRefreshAction is set, and its progress starts now if showRefreshAction ran
   * before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      // Keeping the item in refreshMenuItem lets showRefreshAction and hideRefreshAction expand
      // and collapse its action view later.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the toolbar menu. The shuffle cases change the mode but leave handled false, so those
   * items also go to super.onOptionsItemSelected; the repeat cases count as handled only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    boolean handled = false;

    switch (id) {
      case R.id.refresh:
        // Saves the scroll position first so refreshAdapter can scroll back to it once the
        // expanded list arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        // This screen always answers this item with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.share:
        String listeningTo = "";

        // Share text is built in this order: the service's now-playing text (skipping the no_track
        // placeholder), plus the current item's URL when it is shareable. Without a track, the
        // list's current item is used. As a last resort, the station name for stationId is
        // used.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += currentItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = describeNowPlaying(playlist.getCurrentItem());
          }
        }

        // Falls back to the station name for stationId when the steps above produced no text, for
        // example when the service is inactive and the playlist has no current index.
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.stop:
        // Stopping goes through the service's own stop action sent as a started-service intent.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }

    if (handled) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Routes the control buttons. Play hands this playlist to the service and asks it to play the
   * current index, or 0 with no playlist.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // When the service is playing this list, the service moves to the previous track. Otherwise
      // only the list's own cursor moves and the adapter redraws the highlight, without playing
      // anything.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on each pause means the stored scroll position and track are current even if the
    // process is killed afterwards.
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * pendingItem is stored only when a fetch is under way, so onCreate can tell an interrupted
   * fetch apart. The dialog scroll offset is read from the live view only while the dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBad7TrackInfoHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * True for a non-null string that differs from lastBad7TrackInfoHtml. When nothing is stored
   * yet, any non-null uri counts as new; a null uri never does.
   */
  private boolean isNewTrackInfoHtml(String html) {
    return html != null && !html.equals(lastBad7TrackInfoHtml);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, cancels the
   * cache pass, unbinds the player, and unregisters all three receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio165824_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached title and seek bar makes the next use look them up again; the pending
    // progress callbacks are removed from the time text, and the refresh progress is collapsed.
    trackTitleText = null;
    if (timeCurrentText != null) {
      timeCurrentText.removeCallbacks(progressUpdater);
    }
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // A fetch still running is cancelled so its result is not delivered to a destroyed activity.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Request code 50 is the one requestWriteSettingsPermission uses for the system settings screen.
   * If writing settings is now allowed and a request is waiting, the ringtone step resumes; if
   * not, the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemId != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingItemId);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public final void onTrackClick(int itemId) {
    // Negative positions are ignored.
    if (itemId < 0) {
      return;
    }
    playTrack(itemId);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
   * player state name and current index, in this activity's own preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);

          // Save track index and state to be used in initial UI.

          if (playlist
                  != null) {
            editor.putString("playerState", playlist
                    .playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls back to the row stored by saveListPosition, or to the top when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int firstVisible = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }
  }

  /**
   * Creates the adapter on first use and swaps the playlist in afterwards, then restores the
   * scroll position and applies any pending auto-play. Without a bound service the auto-play
   * request is kept for onServiceConnected.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165824));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      // Auto-play starts only if the service is stopped, or paused on a different list. For
      // example, with autoPlayTrack 2 and a stopped service, track 2 plays; if the service is
      // paused on this same list, nothing plays but the request is still cleared.
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
      }
      else {
        // Neither request is pending, so autoPlayPending is already false.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Builds the context menu for the row at index id; invalid indexes get no menu. The ringtone
   * entry also needs telephony, so Wi-Fi-only devices do not offer it.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int id) {
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem item = playlist.getItem(id);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_MENU, id, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isTelephonyActive()) {
        menu.add(RINGTONE_MENU, id, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundEnabled) {
        menu.add(NOTIFICATION_SOUND_MENU, id, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
        menu.add(ALARM_SOUND_MENU, id, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(SHARE_MENU, id, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Menu item ids carry the playlist index and group ids pick the action; id -1 is not one of this
   * screen's items and goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    RecyclerView.Adapter adapter;

    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    switch (groupId) {
      case RINGTONE_MENU:
        // Every sound type checks the write-settings permission first; when missing, the user is
        // sent to the settings screen and onActivityResult resumes the same request.
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONE_TYPE_RINGTONE, id);
          }
          else {
            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, id);
          }
        }
        break;

      case NOTIFICATION_SOUND_MENU:
        if (this.notificationSoundEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION, id);
          }
          else {
            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, id);
          }
        }
        break;

      case ALARM_SOUND_MENU:
        if (this.alarmSoundEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(RINGTONE_TYPE_ALARM, id);
          }
          else {
            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, id);
          }
        }
        break;

      case SHARE_MENU:
        if (this.shareEnabled) {
          intent = null;

          if (playlist != null) {
            // Shares one chosen track through describeNowPlaying; a missing playlist or item only
            // produces an error toast.
            AudioItem selectedItem = playlist.getItem(id);
            String listeningTo;
            if (selectedItem != null) {
              listeningTo = describeNowPlaying(selectedItem);

              if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, StationNames.getName(this, stationId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case TRACK_INFO_MENU:
        if (playlist != null) {
          AudioItem track = playlist.getItem(id);
          if (track != null) {
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            pendingItem = track;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      // The remaining groups are never added by onCreateTrackContextMenu; any group not listed
      // falls through to the base class.
      default:
        switch (groupId) {
          case PLAY_LOCAL_MENU:
          case PLAY_ALL_MENU:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;

          case PAUSE_PLAYBACK_MENU:
            if (audioService != null && playlist != null) {
              boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

              // Pause and stop act only when the service is playing this list and the chosen row
              // is its current track.
              if (isSameList && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;

          case STOP_PLAYBACK_MENU:
            if (audioService != null && playlist != null) {
              boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

              if (isSameList && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
            break;

          // For the current track, playback is stopped before its cached size is set to 0, and the
          // list is redrawn even when no cache service is bound. For other tracks the redraw
          // happens only if the cache service made the change.
          case DELETE_DOWNLOADED_MENU:
            if (audioService != null && playlist != null) {
              boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
              boolean isCurrentTrack = false;
              if (isSameList && playlist.isCurrentIndex(id)) {
                isCurrentTrack = true;
              }

              boolean refresh = false;
              if (isCurrentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
              }

              if (isCurrentTrack) {
                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(id), 0);
                }
                refresh = true;
              }
              else {
                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(id), 0);
                  refresh = true;
                }
              }
              if (refresh) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }

            }
            break;

          case DOWNLOAD_MENU:
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);
              // Only downloadable items that are not live streams are queued; the cache service is
              // called directly when bound, otherwise started with a DOWNLOAD intent with autoplay
              // off.
              if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.downloadFile(selectedItem.uri);
                }
                else {
                  intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
            break;
          case DELETE_DOWNLOAD_MENU:
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);
              if (selectedItem != null) {

                if (cacheService != null) {
                  cacheService.deleteCachedFile(selectedItem.uri);
                }
                else {
                  intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                  startService(intent);
                }
              }
            }
            break;
          case CANCEL_DOWNLOAD_MENU:
            if (playlist != null && cacheService != null) {
              AudioItem selectedItem = playlist.getItem(id);
              if (selectedItem != null) {

                cacheService.cancelDownload(selectedItem.uri);
              }
            }
            break;
          // Downloads the track and asks the cache service to fire a prepared play intent when it
          // is done. Each PendingIntent gets its own IdGenerator request code, because with flags
          // 0 and an equal intent Android would hand back an earlier PendingIntent still holding
          // its old extras.
          case DOWNLOAD_PLAY_MENU:
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(id);
              if (selectedItem != null) {
                if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                  break;
                }

                int nextId = IdGenerator.nextId();
                Playlist currentPlaylist = playlist;
                String title = selectedItem.title;

                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165824_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                }
                // A load intent for the playlist file is wrapped as a PendingIntent and put into
                // the play intent next to the playlist id and the manager's action prefix.
                Intent loadIntent = Radio165824_PlaylistManager.createLoadIntent(this, "Radio165824_playlist.json");
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent autoplayPendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);

                if (autoplayPendingIntent != null) {
                  if (cacheService != null) {
                    cacheService.download(selectedItem.uri, false, true, autoplayPendingIntent);
                  }
                  else {
                    intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                }
                else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);

        }

        break;
    }

    return true;
  }

  /**
   * Sets the current index first, then reads the item back through the adapter; a null item ends
   * here without playing. The play intent is also used to bind when no binding exists yet.
   */
  private void playTrack(int item) {
    if (playlist != null) {
      playlist.setCurrentIndex(item);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem trackItem = null;
    if (adapter != null) {
      trackItem = (AudioItem) adapter.getItem(item);
    }

    if (trackItem == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", item);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text from the
      // service again.
      trackTitleText = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  /** Makes the given playlist the audio service's playlist, keeping the current track where possible. */
  private void applyLoadedPlaylist(Playlist newPlaylist) {
    // Both receivers set the field to newPlaylist before calling this, so the matches check
    // below compares the service's list with the incoming one. When the service holds a list that
    // is not isSameAs the new one, this returns without touching the service, and the service
    // keeps playing its own list. When the service has no playlist yet, the new one is handed over
    // with no index carried across.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the service's track when the lists are the same. If the service's index is -1 or
          // points at a different item than it is playing, the playing item is searched in the new
          // list by item and then by uri. For example, playing uri X at old index 3 and found at
          // index 5 in the new list, the new list's current index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state, so its rows show the same state as
        // the player.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Unwraps the binder to reach the service. If the service already holds a non-empty list that is
   * the same as this one, the activity adopts the service's instance so both share one current
   * index; otherwise the service is given this activity's list.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder boundService) {
      audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSameAs(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // Runs an auto-play request that arrived before the service was bound, then clears it.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder boundService) {
      // After binding, the cache service is pointed at its shared cache file and preloads this
      // playlist's cache file.
      cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Radio165824_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      infoLoader = null;
    }
  };

  /**
   * True only when both exist and the service's playlist is the same as this one; most playback UI
   * updates depend on it.
   */
  private boolean isPlayingPlaylist() {
    if (audioService == null || playlist == null) {
      return false;
    }

    return playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Stores the text even when the title view is missing, so it can still be saved and restored.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleText == null) {
      trackTitleText = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(text);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentText != null) {
      timeCurrentText.setText(text);
    }
  }

  /**
   * Resets the seek bar and the time text to the start.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Updates the seek bar and time text from the service and schedules itself again every 1000 ms
   * while the service is playing; once playback stops it does not reschedule. A position of -1 is
   * shown as "0:00". It posts on the seek bar when one is known, otherwise on the time text.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int time;

      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        time = audioService.getPosition();
        if (time != -1) {
          seekBar.setProgress(time);
          setTimeText(TimeFormatter.format(time));
        }
        else {
          seekBar.setProgress(time);
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        time = audioService.getPosition();
        if (time != -1) {
          setTimeText(TimeFormatter.format(time));
        }
        else {
          setTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          timeCurrentText.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * If the menu is not built yet, startProgressWhenReady records the request so
   * onCreateOptionsMenu can start the progress later.
   */
  private void showRefreshAction() {
    boolean startWhenReady;
    startWhenReady = false;

    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    else {
      startWhenReady = true;
    }
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Collapsing also clears the deferred request, so a later menu rebuild does not restart the
   * progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Playing counts only when the service is playing this list; then pause is shown and play
   * hidden, otherwise the reverse.
   */
  private void updatePlayButtons(boolean playing) {
    if (playing && isPlayingPlaylist()) {
      playing = true;
    }
    else {
      playing = false;
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      }
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Blinks the playback position text, while playback is paused. */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentText != null) {
        timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Ends the blinking and leaves the time text visible; it does nothing while the time view is
   * unknown.
   */
  private void stopBlinking() {
    if (blinker != null && timeCurrentText != null) {
      blinker.stop();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Brings the title, time and buttons in line with the service; it does nothing unless the
   * service plays this list. The title is fetched only when no title view is cached, and a playing
   * service restarts the one-second progress updater, removing any queued copy first so only one
   * runs.
   */
  private void updatePlaybackUi() {
    if (audioService == null || !isPlayingPlaylist()) {
      return;
    }

    if (audioService.isActive()) {
      if (trackTitleText == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      // Update playback position display.
      int seekPosition = audioService.getPosition();
      if (seekPosition != -1) {
        setTimeText(TimeFormatter.format(seekPosition));
      }
      else {
        setTimeText("0:00");
      }

      // Start progress updater if playing.
      if (audioService.isPlaying() && timeCurrentText != null) {
        timeCurrentText.removeCallbacks(progressUpdater);
        timeCurrentText.postDelayed(progressUpdater, 1000);
      }
    }
    else {
      setTimeText("0:00");
    }

    updatePlayButtons(audioService.isPlaying());
  }

  /** Brings the cache states of the playlist items up to date with the cache and the player. */
  final class PlaylistCacheTask extends AsyncTask {
    Radio165824 radio;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean fileChanged = false;

      if (radio.playlist != null && radio.cacheService != null) {
        boolean connected = NetworkState.isConnected();
        boolean unmetered = NetworkState.isDownloadAllowed();
        AudioItem current;
        String uri;
        CacheItem item;
        CacheItem.CacheState state;
        boolean cached;
        boolean isCurrentItem;

        // If there is an audio service bound, we are potentially playing a playlist.
        if (radio.audioService != null) {
          boolean playingThis = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          if (playingThis) {
            current = radio.audioService.getCurrentItem();
          }
          else {
            current = AudioItem.empty();
          }

          int size = radio.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem != null) {
              uri = audioItem.uri;
              isCurrentItem = audioItem.isSameAs(current);

              if (radio.cacheService.hasItem(uri)) {
                item = radio.cacheService.getCacheItem(uri);

                // An entry flagged cached keeps the flag only if the device is connected and its
                // file exists; otherwise the flag is cleared.
                if (item.cached) {
                  // If file doesn't exist, clear the flag.
                  cached = false;
                  if (connected && radio.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    if (new File(radio.cacheService.getFilePath(item.fileName)).exists()) {
                      cached = true;
                    }
                  }
                  if (!cached) {
                    radio.cacheService.setItemFlag(uri, false);
                    fileChanged = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // If file still exists, update the "cached" flag; otherwise reset the status.
                  cached = false;
                  if (connected && radio.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    if (new File(radio.cacheService.getFilePath(item.fileName)).exists()) {
                      cached = true;
                    }
                  }
                  if (cached) {
                    radio.cacheService.setItemFlag(uri, true);
                  }
                  else {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  fileChanged = true;
                }

                state = item.state;
                // On an unmetered network, queued items that are downloadable and not live streams
                // are handed to the cache service to download.
                if (unmetered && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                      radio.cacheService.downloadFile(audioItem.uri);
                    }
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!playingThis || !isCurrentItem)) {
                  radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  fileChanged = true;
                }
              }

              // The current item is marked STREAMING or PLAYING while playing, or PAUSED while
              // paused.
              if (playingThis && isCurrentItem) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    fileChanged = true;
                  }
                  else {
                    radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    fileChanged = true;
                  }
                }
                else if (radio.audioService.isPaused()) {
                  radio.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  fileChanged = true;
                }
              }
            }
          }

        }
        else {
          String itemUri;
          int size = radio.playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem != null) {
              itemUri = audioItem.uri;

              if (radio.cacheService.hasItem(itemUri)) {
                item = radio.cacheService.getCacheItem(itemUri);

                if (item.cached) {
                  // If file doesn't exist, clear the flag.
                  cached = false;
                  if (connected && radio.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    if (new File(radio.cacheService.getFilePath(item.fileName)).exists()) {
                      cached = true;
                    }
                  }
                  if (!cached) {
                    radio.cacheService.setItemFlag(itemUri, false);
                    fileChanged = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // If file still exists, update the "cached" flag; otherwise reset the status.
                  cached = false;
                  if (connected && radio.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                    if (new File(radio.cacheService.getFilePath(item.fileName)).exists()) {
                      cached = true;
                    }
                  }
                  if (cached) {
                    radio.cacheService.setItemFlag(itemUri, true);
                  }
                  else {
                    radio.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  fileChanged = true;
                }
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService service = radio.cacheService;
      }

      return fileChanged;
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Redraws the list only when the pass changed something and was not cancelled.
     */
    @Override
    protected void onPostExecute(Object value) {
      Boolean fileChanged = (Boolean)value;
      if (!isCancelled() && fileChanged && radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Builds the "listening to" text for sharing an audio item.
   *
   * @param item The audio item to describe.
   * @return The text to share.
   */
  private String describeNowPlaying(AudioItem item) {
    String description = "";

    if (item != null) {
      String songTitle = item.title;

      if (songTitle != null && songTitle.length() > 0) {
        String songAlbum = item.album;
        String songArtist = item.artist;
        String songYear = item.year;

        boolean hasAlbum = songAlbum != null && songAlbum.length() > 0;
        boolean hasArtist = songArtist != null && songArtist.length() > 0;
        boolean hasYear = songYear != null && songYear.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          songTitle += " (";
          if (hasAlbum) {
            songTitle += songAlbum;
            if (hasArtist) {
              songTitle += ", " + songArtist;
            }
            if (hasYear) {
              songTitle += ", " + songYear;
            }
          }
          else if (hasArtist) {
            songTitle += songArtist;
            if (hasYear) {
              songTitle += ", " + songYear;
            }
          }
          else if (hasYear) {
            songTitle += songYear;
          }
          songTitle += ")";
        }

        if (item.isRemote()) {
          if (songTitle.length() > 0) {
            songTitle += " ";
          }
          songTitle += item.uri;
        }
        description = songTitle;
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * Handles responses from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Check if the app can write settings (currently only needed on Android 6.0 or higher).
   * @return True if we can write settings, false if not.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  /** Check if the telephony features on the device are available. True if available. */
  private boolean isTelephonyActive() {
    boolean active = true;

    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    // The phone type will be PHONE_TYPE_NONE if no telephony (Wifi only).
    if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      active = false;
    }

    return active;
  }

  /**
   * Records the request, then checks storage permission. Without it, a rationale dialog or a plain
   * request follows, and the request code is the ringtone type, so onRequestPermissionsResult can
   * map it back. With permission, the type is mapped to RingtoneManager's value (3 becomes
   * TYPE_ALARM, which is 4) and the request is cleared.
   */
  private void setRingtoneWithPermission(int ringtoneType, int menuId) {
    pendingRequestCode = ringtoneType;
    pendingItemId = menuId;
    boolean permitted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

    if (!permitted) {
      boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (shouldShowExplanation) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingItemId = -1;
          }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int buttonId) {
            switch (buttonId) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingRequestCode holds the ringtone type set at the top, so the permission
                // result comes back under that code.
                ActivityCompat.requestPermissions(Radio165824.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingItemId = -1;
                break;
            }
          }
        };
        showMessageDialog(message, clickListener, cancelListener);
      }
      else {
        // No explanation needed, just request permission.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      }
    }
    else {
      // Already permitted, so set the ringtone/sound.
      switch (ringtoneType) {
        case RINGTONE_TYPE_RINGTONE:
          setAsRingtoneType(menuId, RingtoneManager.TYPE_RINGTONE);
          break;
        case RINGTONE_TYPE_NOTIFICATION:
          setAsRingtoneType(menuId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case RINGTONE_TYPE_ALARM:
          setAsRingtoneType(menuId, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingItemId = -1;
    }
  }

  /** Asks the user to allow writing system settings, then opens the system settings screen. */
  private void requestWriteSettingsPermission(int ringtoneType, int menuId) {
    pendingRequestCode = ringtoneType;
    pendingItemId = menuId;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int buttonId) {
        switch (buttonId) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingItemId = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingItemId = -1;
      }
    };
    showMessageDialog(message, clickListener, cancelListener);
  }

  /** Show a message dialog that uses the given listeners for its buttons and for cancelling. */
  private void showMessageDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * Set selected track as the device ringtone or as per specified type.
   *
   * @param menuId The position of the track in the playlist.
   * @param ringtoneType The ringtone type from RingtoneManager; 1 = ringtone, 2 = notification sound, 4 = alarm.
   */
  private void setAsRingtoneType(int menuId, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem selectedItem = null;
    if (playlist.isValidIndex(menuId)) {
      selectedItem = playlist.getItem(menuId);
    }

    if (selectedItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (selectedItem.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!isTelephonyActive() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

    ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
    ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

    startService(ringtoneIntent);
  }

  /**
   * Get the translated label for a RingtoneManager ringtone type.
   *
   * @param ringtoneType The ringtone type from RingtoneManager; 1 = ringtone, 2 = notification sound, 4 = alarm.
   * @return A string with the appropriate translated label.
   * @throws IllegalArgumentException if the ringtone type is not valid.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int labelId = 0;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(labelId);
  }

  /** Return true if the external storage (SD card) is mounted. */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Grant results arrive under the ringtone type used as request code. An empty or denied result
   * sets nothing, and the pending request is cleared in every case, including codes passed to the
   * base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_TYPE_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted. Set the ringtone.
          setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case RINGTONE_TYPE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted. Set the notification sound.
          setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case RINGTONE_TYPE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted. Set the alarm sound.
          setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingItemId = -1;
  }

  /**
   * Turns player broadcasts into screen updates, but only while the service is playing this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Receives audio service broadcasts and handles them. Broadcasts are of type:
     *   STATE_CHANGED
     *   NOW_PLAYING_TEXT_CHANGED
     *   POSITION_CHANGED
     *   TRACK_CHANGED
     *   ERROR
     *
     * @param context A Context of the application package implementing this class.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      int seekPosition;
      String errorMessage;

      if (!isPlayingPlaylist()) {
        // Ignore messages when we aren't playing the playlist.
        return;
      }

      if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
        intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
        // valueOf requires the STATE extra to name a PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayButtons(true);
            stopBlinking();

            // Set progress parameters to 0
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;
          // Stopping resets the progress and buttons and blanks the title, unless the title
          // already shows the no_track text.
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Every state change redraws the list so the rows show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
        // The time text is updated even when no seek bar is known.
        if (seekBar != null) {
          seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
        // Error messages from the player replace the title; a null message leaves it unchanged.
        errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Receiver for updates from the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receiver for playlist manager broadcasts.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Playlist loadedPlaylist;
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;

      String action = intent.getAction();
      boolean isSameList = true;

      if ("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced. It is false whenever audioService is
        // null, so the unguarded audioService calls below run only with a bound service.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
          isSameList = false;
        }

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        loadedPlaylist = Radio165824_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // The repeat and shuffle modes read with the list are replaced by the current playlist's
          // repeat mode and this activity's default shuffle mode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyLoadedPlaylist(playlist);

          refreshAdapter();

          // Make sure the file is written so the same playlist is not loaded again.
          savePlaylist();

          if (isSameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The manager saves after expanding, so unlike LOADED this branch does not call
        // savePlaylist, and it ends by collapsing the refresh progress.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
          isSameList = false;
        }

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();

        loadedPlaylist = Radio165824_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          applyLoadedPlaylist(playlist);

          refreshAdapter();

          if (isSameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      }
      else if ("com.zalrabex.music90s.radio.Radio165824.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING hides the refresh progress; valueOf requires the STATUS extra to
        // name a PlaylistStatus constant.
        String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }

    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio165824_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * A primary color of -1 leaves the control bar's background unchanged; the accent color is
   * passed to applyThemeColor either way.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      this.toolbarColor = primaryColor;

      LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(accentColor);
  }

  /**
   * A color of -1 means none was supplied, so the toolbar theme's text color is used. That color
   * then tints the play, pause and stop buttons and colors the title and time text.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else {
      primaryColor = color;
    }

    accentColor = primaryColor;

    int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }
}
