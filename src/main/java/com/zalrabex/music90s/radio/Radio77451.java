/*
 * Shows a bundled radio playlist, plays it through a bound AudioService and mirrors the playback
 * state in the list, the transport buttons and the track title. onCreate either builds the
 * playlist directly from resource arrays or asks the Radio77451_PlaylistManager service to load
 * it; that answer arrives later as a local broadcast handled by PlaylistManagerReceiver. onStart
 * binds the audio service and registers the broadcast receivers, and onStop undoes both and saves
 * the playlist. The playlist and audioService fields are shared by every path, and a requested
 * auto-play track is consumed by whichever of onServiceConnected or refreshPlaylistView first sees
 * both of them. Track info, ringtone setting, downloads and sharing are reached through the
 * per-track context menu and several dialogs.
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

public class Radio77451 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Name handed to the cache service's setCurrentFile as soon as cacheServiceConnection connects.
   */
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  /**
   * Single playlist file name that the LOAD, SAVE and EXPAND intents and createLoadIntent all
   * share, so a saved playlist is found again by the next load.
   */
  private static final String PLAYLIST_FILENAME = "Radio77451_playlist.json";

  /**
   * Group ids for the per-track context menu: onCreateTrackContextMenu passes the action as the
   * group id and the track position as the item id, and onContextItemSelected switches on the
   * group. The values must stay distinct from each other.
   */
  private static final int CONTEXT_MENU_HEADER = 6;
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATIONSOUND = 2;
  private static final int CONTEXT_MENU_ALARMSOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_DOWNLOAD = 11;
  private static final int CONTEXT_MENU_ENQUEUE = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_NOW = 14;
  private static final int CONTEXT_MENU_PLAY_AS_PODCAST = 15;
  private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
  private static final int CONTEXT_MENU_STOP_TRACK = 17;
  private static final int CONTEXT_MENU_DISMISS_FILE = 18;
  private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

  /**
   * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the progress dialog
   * starts the metadata query and the info dialog shows its result.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int TRACK_INFO_DIALOG_PROGRESS = 3;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate so the track-info dialog,
   * its fields, its scroll offset and the refresh state survive recreation.
   */
  private static final String TRACK_INFO_DIALOG_SHOWING = "ShowingTrackInfo";
  private static final String TRACK_INFO_CURRENT_QUERY = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String TRACK_START_PROGRESS = "StartProgressWhenActionReady";
  private static final String TRACK_NEED_REFRESH = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String TITLE_TEXT = "StatusText";

  /**
   * Codes 1 to 3 name the kind of sound to set; they are also used as the request code for
   * requestPermissions, so onRequestPermissionsResult can switch on them. Code 50 is the
   * startActivityForResult code for the system write-settings screen.
   */
  private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
  private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
  private static final int REQUEST_ALARM_PERMISSIONS = 3;
  private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

  /**
   * Static, so shared by every instance of this activity.
   */
  private static boolean enabled = true;
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  private String statusText;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean audioCacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private PrecacheTask precacheTask;

  /**
   * -1 until onCreate fills in the default station index; the station name is the share text
   * fallback when no track text can be built.
   */
  int stationId = -1;
  /**
   * The pending ringtone request and its track position survive the trip to the system settings
   * screen or the permission prompt; -1 in either means nothing is pending, and every cancel or
   * finish path resets both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int textColor = 0xDfffffff;
  private int toolbarTextColor = 0xDfffffff;

  /**
   * bindRequested blocks a second bindService between the call and onServiceConnected; audioBound
   * is set only once connected. onStop clears both after unbinding.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareOption = true;
  private boolean timeVisible = false;

  private final Handler handler = new Handler();

  private int lastRotation = -1;

  /**
   * Dialog content inflated in onCreateDialog and filled in onPrepareDialog; the trackInfo strings
   * below are what it displays and are saved across recreation.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata query is in progress; non-null means the progress dialog should be
   * showing, so onCreate restores it as showing.
   */
  AudioItem gettingTrackInfo;
  TrackInfoTask trackInfoTask;
  /**
   * Compared against an item's uri by isNewBadHtml to decide whether a live-stream query is
   * started; saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  private boolean playlistIsExpandable;
  /**
   * autoPlayTrack holds a track position from the launching intent, -1 for none; autoPlayPending
   * asks for track 0. Both are consumed once a playlist and a service are available.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private boolean resumingFromRetain;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu starts it then.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PendingLoader playlistLoader;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private ServiceConnection playlistServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder only carries a reference to the service, so the result can be null; every later
      // use checks audioService for null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioBound = true;
      updatePlaybackUi();
      // A service already paused on this playlist starts the blinking elapsed time straight away,
      // as the Paused broadcast would have done.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // If the service already holds a non-empty playlist that is the same as this one, the screen
      // adopts the service's object so both share the current index and state; if the service
      // holds none or an empty one, it gets ours. A different non-empty service playlist is left
      // untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An explicit track from the intent wins and returns early so the pending request for
        // track 0 is dropped with it.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      audioBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Same binder pattern as the audio connection; the cache service is told which cache file to
      // use and to preload the screen's own cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      audioCacheBound = true;
      audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
      audioCacheService.preload("Radio77451_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      // Dropping the loader here means nothing keeps using it once the cache service is gone.
      playlistLoader = null;
    }
  };

  // Toggles the elapsed-time view on and off while playback is paused.
  private BlinkController progressBlinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      // Each run flips timeVisible, so successive calls from the blinker alternate the view
      // between visible and invisible; a null view leaves the flag unchanged.
      if (timeCurrentView != null) {
        if (timeVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Reposts itself every 1000 ms while the service reports playing and stops rescheduling once it
   * is not; it posts on the seek bar when one exists, otherwise on the time view.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position;
          position = audioService.getPosition();
          // The service reports -1 when it has no position; the text then reads 0:00 instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int position;
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }

        }
      }
    }
  };

  @Override
  public void onClick(View view) {
    if (view == null) return;

    final int viewId = view.getId();

    // Play hands the screen's playlist to the service first, then asks it to start at the
    // playlist's current index, or 0 when there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

        startService(serviceIntent);
        final String eventName = getEventName();
        final String eventType = getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getPauseAction(),
          null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent serviceIntent = new Intent(audioService.getStopAction(),
          null, this, audioService.getClass());
        startService(serviceIntent);
      }
    } else if (viewId == R.id.prev) {
      // When the service is playing this playlist, previous and next go to the service; otherwise
      // only the local cursor moves and the list redraws to show the new current track.
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getPreviousAction(),
          null, this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent serviceIntent = new Intent(audioService.getNextAction(),
          null, this, audioService.getClass());
        startService(serviceIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (viewId == R.id.indicator_shuffle) {
      // Shuffle toggles between the two modes and shows a toast naming the new mode.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
      final Playlist.RepeatMode startingMode = Playlist.repeatModeOf(playlist);
      switch (startingMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        default:
          break;
      }
    }
  }

  /**
   * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
   * the title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Moves the playlist cursor, then plays only if the adapter is installed, returns an item for
   * that position, and a service is bound; otherwise the cursor move is the only effect.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter;
    adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, not the playlist, so nothing plays before
    // refreshPlaylistView has installed an adapter.
    AudioItem item = adapter != null ?
      (AudioItem) adapter.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
        startService(intent);

        // updatePlaybackUi refreshes the title only while trackTitleView is null, so clearing it
        // makes the new track's now-playing text replace the old one.
        trackTitleView = null;
        // When not yet bound, the play intent is also used to bind; onServiceConnected then runs
        // updatePlaybackUi.
        if (!audioBound) {
          bindRequested = true;
          bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Pause shows and play hides only when the argument is true and the service is playing this
   * playlist; for example updatePlayButtons(true) while another playlist plays still shows play.
   */
  private void updatePlayButtons(boolean displayingTrackInfo) {
    final boolean trackLoaded = displayingTrackInfo && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (trackLoaded) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (trackLoaded) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions come from rows that have no track and are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_HEADER, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires isNonPhoneDevice, the same check setRingtoneFromTrack
      // makes before setting a ringtone.
      if (ringtoneEnabled && isNonPhoneDevice()) {
        menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATIONSOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_ALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio77451_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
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
   * Asks the playlist manager to load the saved playlist if it is no older than maxAgeMillis; the
   * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.action.LOAD", null,
      this, Radio77451_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Publishes an empty playlist shell through the manager's static setter, then asks the manager
   * to fill it from the resource arrays and save it; the refresh spinner started here is stopped
   * by the EXPANDED broadcast or by an ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio77451_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    // Path, modes and ownerClassName match the ones built in onCreate.
    playlistBuilder.path = "Radio77451" + "/radio_playlist_406541_432666_77451";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();
    Radio77451_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77451_track_files);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77451_track_titles);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77451_track_descriptions);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77451_track_types);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgressUpdates();
  }

  /**
   * The SAVE intent carries only the file name, so the playlist to write is set as the manager's
   * current playlist before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.action.SAVE", null,
      this, Radio77451_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio77451_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void refreshPlaylistView() {
    // Without a recycler view nothing is shown and any auto-play request stays pending.
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once and then only given the new playlist, so list scroll state and
    // row views are kept across reloads.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77451));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Auto-play runs only with both a playlist and a service. It plays when the service is
    // stopped, or when it is paused on a different playlist; && binds tighter than ||, so a
    // service paused on this same playlist is left alone.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        // The explicit track is consumed even when nothing was played, so a reload cannot start it
        // a second time.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Shared across audio screens and holds PLAYLIST_MODE and REPEAT_MODE; the list position goes to
   * this activity's own getPreferences() instead.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Scrolls back to the first fully visible row saved by saveListPosition, or row 0 when nothing
   * was saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
   * stored as 0. The player state and current track are saved with it, and commit writes
   * synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void stopBlinking() {
    if (progressBlinker != null && timeCurrentView != null) {
      progressBlinker.stop();
      // The blinker may stop on its invisible phase, so the time view is forced visible.
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no per-app write-settings grant, so the check passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  // Shows the refresh action's progress, or remembers to do so once the menu exists.
  private void startProgressUpdates() {
    boolean pending;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Clearing the flag keeps a later onCreateOptionsMenu from restarting the spinner.
   */
  private void stopProgressUpdates() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Does nothing unless the service is playing this playlist; an inactive service shows 0:00, and
   * the buttons follow isPlaying.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          // Removing the pending updater before posting keeps repeated calls from running several
          // one-second loops at once.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Only when the service's playlist differs from the screen's but is the same as the new
        // one is the current track carried over: the service's own index is kept when it points at
        // the item being played, otherwise the new playlist is searched by item, then by uri.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // Returning here leaves the service's different playlist in place and skips
            // setPlaylist.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 (item not found or no current item) leaves the new playlist's own
          // cursor unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      // Reached also when the service has no playlist, so the new one is handed over in that case
      // too.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * False without a bound cache service or with a null or empty name; otherwise the file is
   * checked on disk at the service's path.
   */
  private boolean isCachedFilePresent(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
      && new File(audioCacheService.getFilePath(filename)).exists();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
      boolean canWrite;
      canWrite = canWriteSettings();
      if (canWrite) {
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    final Intent intent;
    boolean showingInfo;

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio77451_activity_title);

    // The controls layout is inflated into the stub before the buttons are looked up, since the
    // play, pause and stop views live in it.
    ViewStub viewStub = findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // findViewById here is not null-checked, so the layout must contain the recycler view.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex(this);
    }

    showingInfo = false;
    // Restores the track-info state; a saved pending query counts as showing info so the load
    // below skips the age limit.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_SHOWING);
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = savedInstanceState.getParcelable(TRACK_INFO_CURRENT_QUERY);
      if (gettingTrackInfo != null) {
        showingInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(TITLE_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(TRACK_START_PROGRESS);
      needRefreshAction = savedInstanceState.getBoolean(TRACK_NEED_REFRESH);
      playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    intent = getIntent();
    // Auto-play extras are read only on a fresh start, so recreation after rotation does not play
    // the track again.
    if (intent != null && savedInstanceState == null) {
      // Get the requested track (if any)
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded through it, and any other
    // playlist is built here from the resource arrays and shown at once.
    if (!Radio77451_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(this,
        R.array.Radio77451_track_types, R.array.Radio77451_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // Normal starts accept a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms old;
        // while track info is being restored the limit is 0.
        loadPlaylist(!showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L);
      } else {
        Playlist.PlaylistExpander playlistBuilder;
        playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio77451" + "/radio_playlist_406541_432666_77451";
        playlistBuilder = playlistBuilder.addTracks(this,
          R.array.Radio77451_track_files, R.array.Radio77451_track_titles,
          R.array.Radio77451_track_descriptions, R.array.Radio77451_track_types);
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        playlist = playlistBuilder.build();

        refreshPlaylistView();
      }
    } else {
      // The manager is already busy, so only the refresh flags are restored; its broadcast will
      // deliver the playlist, and an expansion in progress keeps the spinner running.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this,
          R.array.Radio77451_track_types, R.array.Radio77451_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      if (Radio77451_PlaylistManager.isExpanding(this)) {
        startProgressUpdates();
      }
    }

    // Let the volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager;
    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display;
    display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyColorTheme take the text color from the toolbar theme.
    applyColorTheme(-1);

  }

  /**
   * A color of -1 means derive from the toolbar theme; with no theme textColor keeps its previous
   * value. toolbarTextColor becomes the theme's accent color, falling back to textColor.
   */
  private void applyColorTheme(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        textColor = color;
      }
    } else {
      textColor = color;
    }
    toolbarTextColor = textColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Builds the share text from the item's metadata. Example: title "Song", no album, artist "A",
   * year "1995" gives "Song (A, 1995)", and a remote item adds a space and its uri. An item
   * without a title falls back to its uri.
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        title = item.title;
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else {
            // Must be haveYear
            title += year;
          }
          title += ")";
        }
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          title = item.uri;
        }
      }
    }

    // Whatever was built, including an empty string, is wrapped in the listening_to format string.
    return getString(R.string.listening_to, title);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG:
        LayoutInflater layoutInflater;
        layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Both closing the dialog and cancelling it clear the flag, so onSaveInstanceState
              // stops restoring the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case TRACK_INFO_DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog aborts the query and removes the dialog, so the next
            // showDialog builds a fresh one and onPrepareDialog starts a new query.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(TRACK_INFO_DIALOG_PROGRESS);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuItem shareItem;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareOption) {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before the menu existed is started now that refreshMenuItem is set.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startProgressUpdates();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean visible;
    visible = super.onCreateOptionsMenu(inflater, menu, false);
    return visible;
  }

  private void requestWriteSettingsPermission(final int requestType,
                                              final int selectedTrack) {
    pendingPermissionRequest = requestType;
    pendingPermissionTrack = selectedTrack;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent;
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
              // After this, we will end up in requestRingtonePermission() if user returns to app.
              break;
            default:
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
      });
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean isNonPhoneDevice() {
    // True when the telephony service is unavailable or the device has a phone radio.
    TelephonyManager telephonyManager;
    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private String ringtoneTypeName(final int ringtoneType) {
    final int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      // Only the three RingtoneManager types are accepted; anything else throws.
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid position, not a live
   * stream, and for ringtones isNonPhoneDevice; each failure shows its own toast, and success
   * hands item, folder and type to SetRingtoneService.
   */
  private void setRingtoneFromTrack(final int selectedTrack,
                                    final int ringtoneType) {
    final AudioItem item;

    if (isExternalStorageMounted()) {
      if (playlist != null) {
        if (playlist.isValidIndex(selectedTrack)) {
          item = playlist.getItem(selectedTrack);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream,
                ringtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else if (!isNonPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          } else {
            // The service reports back through RINGTONE_SET or ERROR broadcasts received by
            // SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          ringtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener yesNoListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, yesNoListener)
      .setNegativeButton(android.R.string.cancel, yesNoListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Stores the request, then either runs it now if storage write is granted, explains and asks, or
   * asks directly; the outcome arrives in onRequestPermissionsResult.
   */
  private void requestRingtonePermission(int requestType,
                                         int requestTrack) {
    boolean write;
    pendingPermissionRequest = requestType;
    pendingPermissionTrack = requestTrack;
    write = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    if (!write) {
      // The prompt after the explanation uses the stored request type as its request code, which
      // matches the REQUEST_* constant passed in.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before requesting it.
        String message;
        message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio77451.this, new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  break;
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
            }
          });
      } else {

        // No explanation needed, we can request the permission.
        String [] permission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permission, requestType);
      }
    } else {
      // We already have permission so we can write
      switch (requestType) {
        // With the grant already held, the request runs at once and the pending state is cleared
        // here instead of in onRequestPermissionsResult.
        case REQUEST_RINGTONE_PERMISSIONS:
          setRingtoneFromTrack(requestTrack, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSIONS:
          setRingtoneFromTrack(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSIONS:
          setRingtoneFromTrack(requestTrack, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    AudioItem audioItem;
    Playlist playlistRef;
    boolean backgroundThread;
    Intent intent;
    Intent serviceIntent;

    int position = menuItem.getItemId();
    boolean handled;

    // Id -1 carries no track position, so the item is left to the base class.
    if (position == -1) {
      handled = super.onContextItemSelected(menuItem);
    } else {
      handled = true;
      switch (menuItem.getGroupId()) {
        case CONTEXT_MENU_HEADER:
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              gettingTrackInfo = audioItem;
              // Showing the progress dialog makes onPrepareDialog start the metadata query for
              // gettingTrackInfo.
              showDialog(TRACK_INFO_DIALOG_PROGRESS);
            }
          }
          break;
        case CONTEXT_MENU_RINGTONE:
          if (ringtoneEnabled) {
            // Without write-settings access the request first goes through the settings screen,
            // then on return continues as a storage permission request.
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_RINGTONE_PERMISSIONS, position);
            } else {
              requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, position);
            }
          }
          break;
        case CONTEXT_MENU_NOTIFICATIONSOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
            } else {
              requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
            }
          }
          break;
        case CONTEXT_MENU_ALARMSOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(REQUEST_ALARM_PERMISSIONS, position);
            } else {
              requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, position);
            }
          }
          break;
        case CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            if (playlist != null) {
              audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                // An empty text falls back to the station name.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Only downloadable, non-live items are fetched. The play intent is wrapped in a
        // PendingIntent handed to the cache service with the download, together with a
        // PendingIntent for the manager's load intent.
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null
              && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              int requestId;
              // Each PendingIntent gets its own request code from IdGenerator, since intents that
              // differ only in extras would otherwise match an existing PendingIntent.
              requestId = IdGenerator.nextId();
              Intent playIntent;
              playlistRef = playlist;
              final String title = audioItem.title;
              playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                null, this, AudioService.class);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
              if (playlistRef != null) {
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistRef.id);
              }
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77451_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
              }
              Intent loadIntent =
                Radio77451_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent autoplayIntent;
              autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service is called directly; otherwise the same request goes as a
                // DOWNLOAD intent with the autoplay extras.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                  Intent requestIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  requestIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                  requestIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                  requestIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(requestIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case CONTEXT_MENU_ENQUEUE:
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null
              && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Enqueue downloads without autoplay, through the bound service or a DOWNLOAD intent
              // with AUTOPLAY false.
              if (audioCacheService == null) {
                serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                startService(serviceIntent);
              } else {
                audioCacheService.downloadFile(audioItem.uri);
              }
            }
          }
          break;
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case CONTEXT_MENU_PLAY_NOW:
        case CONTEXT_MENU_PLAY_AS_PODCAST:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case CONTEXT_MENU_PAUSE_TRACK:
          // Pause and stop apply only when this position is the current track of the playlist the
          // service is playing.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            serviceIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case CONTEXT_MENU_STOP_TRACK:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            serviceIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case CONTEXT_MENU_DISMISS_FILE:
          if (audioService != null && playlist != null) {
            backgroundThread = false;
            // Dismissing the playing track stops playback first; in both cases the cache entry's
            // size is reset to 0 and the list is redrawn.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(position), 0);
              }
              backgroundThread = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(position), 0);
              backgroundThread = true;
            }
            if (backgroundThread) {
              RecyclerView.Adapter adapter;
              adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case CONTEXT_MENU_DELETE_FROM_CACHE:
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Deletion goes straight to the bound cache service, or as a DELETE intent when it
              // is not bound.
              if (audioCacheService == null) {
                serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                startService(serviceIntent);
              } else {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(menuItem);
          break;
      }
    }
    return handled;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding so restoreListPosition can scroll back once
        // the expanded playlist is shown.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.isActive()) {
          String serviceText = audioService.getNowPlayingText();
          // Service text equal to the no_track placeholder is skipped; a remote current item
          // appends its uri.
          if (serviceText != null && serviceText.length() > 0
            && !serviceText.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, serviceText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without an active service, the playlist's current item supplies the text.
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = nowPlaying.length() == 0
          ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : nowPlaying;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    resumingFromRetain = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A missing or empty title shows the track_has_no_title string instead.
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
        } else {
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
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
        } else {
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
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the restored offset can be
              // reached.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == TRACK_INFO_DIALOG_PROGRESS) {
      final AudioItem item = gettingTrackInfo;
      if (item != null) {
        // A live stream whose uri differs from lastBadHtml gets a StreamInfoTask2 query; one
        // matching it, or a null uri, gets the empty info at once.
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            gettingTrackInfo = item;
            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio77451$15(this, item));
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        gettingTrackInfo = item;
        // Assets are read from an AssetFileDescriptor. Example: folder "music" and uri "a.mp3"
        // open "music/a.mp3"; an empty or null folder opens "a.mp3".
        if (item.isAsset()) {
          MetadataLoader assetTask = new MetadataLoader(new Radio77451$16(this, item));
          trackInfoTask = assetTask;
          try {
            String url = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            // On a failed open the pending query is cleared and the follow-up is posted to the
            // handler rather than run during dialog preparation.
            e.printStackTrace();
            trackInfoTask = null;
            gettingTrackInfo = null;
            if (handler != null) {
              handler.post(new Radio77451$17(this, item));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets are queried by uri with StreamInfoTask.
        StreamInfoTask fileTask = new StreamInfoTask(new Radio77451$16(this, item));
        trackInfoTask = fileTask;
        fileTask.execute(new String[]{item.uri});
        return;
      }
      // No item to query, so the progress dialog is closed and a toast shown on the next loop
      // pass instead of from inside onPrepareDialog.
      if (handler != null) {
        handler.post(new Radio77451$18(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_RINGTONE_PERMISSIONS:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSIONS:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSIONS:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistIsExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio77451_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    resumingFromRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfo != null) {
      outState.putParcelable(TRACK_INFO_CURRENT_QUERY, gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean(TRACK_INFO_DIALOG_SHOWING, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(TRACK_START_PROGRESS, startProgressWhenReady);
    outState.putBoolean(TRACK_NEED_REFRESH, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
    outState.putString(TITLE_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
        AudioService.class);
      intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null; onStop unregisters and nulls it,
    // so start and stop stay paired.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistIsExpandable && !Radio77451_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (precacheTask != null) {
      precacheTask.cancel(true);
      precacheTask = null;
    }
    if (audioBound) {
      unbindService(playlistServiceConnection);
      audioBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping cached views makes the next start look them up again.
    trackTitleView = null;
    seekBar = null;
    stopProgressUpdates();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The mode comes from the screen's playlist, then the service, then defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode;
    mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Sets the mode on both the screen's and the service's playlist objects, so it holds whichever
   * one is playing, then stores it in the shared audio preferences; the menu passes a null
   * message, so no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    final Playlist audioServicePlaylist;

    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioServicePlaylist !=  null) {
      audioServicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences;
    preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor;
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service is updated through its setter; a null or empty message shows no toast, as in
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences;
    preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor;
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * False for null, and for a value equal to lastBadHtml.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Fills the info fields from an item and the stream result; the empty result is recognised by
   * identity with TrackInfo2.empty().
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 result) {
    String shoutCastInfo;
    if (result != null && result != TrackInfo2.empty()) {
      final String lineSeparator = System.getProperty("line.separator");

      // With a song title the dialog title becomes the item title, two line separators, then the
      // song title, e.g. "Hits", blank line, "Song X".
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // Builds the status line from status (0 gives offline), then current and unique listeners,
      // peak, max and bitrate, one per line.
      shoutCastInfo =
        getString(result.status != 0 ? R.string.metadata_status_online :
          R.string.metadata_status_offline) + lineSeparator +
          getString(R.string.metadata_current_listeners,
            result.currentListeners, result.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, result.bitrate);

    } else {
      trackInfoTitle = item.title;
      shoutCastInfo = "";
    }

    trackInfoShoutcast = shoutCastInfo;
    // Artist, album and year are cleared so onPrepareDialog hides those sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Static entry points taking the activity, for code holding only an activity reference;
   * showLiveTrackInfo forwards to the private showTrackInfo.
   */
  static void showLiveTrackInfo(Radio77451 radio, AudioItem item, TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio77451 radio) {
    radio.trackInfoTask = null;
  }

  static void clearPendingTrackInfoItem(Radio77451 radio) {
    radio.gettingTrackInfo = null;
  }

  static void resetTrackInfoScroll(Radio77451 radio) {
    radio.trackInfoScrollY = 0;
  }

  /**
   * Clears the query state at once, then posts the dialog swap to the handler so it runs on the
   * main thread even when called from a query callback.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      // The progress dialog is removed before the info dialog is shown, and the scroll offset is
      // reset to the top for the new content.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_DIALOG_PROGRESS);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * One Toast is reused, so each new message replaces the text of the current one instead of
   * queuing another.
   */
  private void showToast(String message) {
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles the playlist manager's results: loaded and expanded playlists replace the screen's,
     * a missing saved playlist triggers an expansion, and an expansion error stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service is updated only when it is bound and holds either no playlist or the same
        // one; note that && binds tighter than ||.
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        // Modes are read from the old playlist before it is replaced, so a loaded playlist keeps
        // the user's repeat and shuffle choices.
        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio77451_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // A loaded playlist keeps the current repeat mode, takes the screen's shuffle mode, then is
          // saved back to the playlist file.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: sync with the service before the view redraws, then save the merged
          // playlist back to its file.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was usable, so it is rebuilt from the resources.
        expandPlaylist();
        return;
      }
      if ("com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio77451_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager had no playlist to hand back.
        stopProgressUpdates();
        return;
      }
      if (!"com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.zalrabex.music90s.radio.Radio77451.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws for a status string that names no PlaylistStatus constant.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              stopProgressUpdates();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Ignores every broadcast unless the service is playing this playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
        intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
        // Preparing shows the new title and resets progress; Stopped resets progress and blanks
        // the title; Playing restarts the progress loop; Paused starts blinking. Every state then
        // redraws the list.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            // The no_track placeholder is left as it is; any other title is blanked on stop.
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
        // Rows show per-track playback state, so the whole list is redrawn after any state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      // A stopped service blanks the text unless the title is already the no_track placeholder;
      // empty text shows no_track.
      if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // Only ERROR changes the title here, and only when it carries a message.
      if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
        && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files and the player.
  final class PrecacheTask extends AsyncTask {
    /**
     * The activity whose playlist and services the task reads.
     */
    Radio77451 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // storageAvailable comes from NetworkState.isConnected(); cached files count as present
        // only while it is true.
        boolean storageAvailable = NetworkState.isConnected();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // With another playlist playing, the current item is AudioItem.empty(), so no row of
          // this playlist counts as current.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A cached entry whose file is gone loses its flag; a DOWNLOADED entry is flagged
                // cached if its file exists, otherwise reset to NONE.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued entries start downloading only when downloads are allowed and the item is
                // downloadable and not live; a PLAYING or STREAMING entry that is not the current
                // item becomes STOPPED.
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                  && (!isCurrentPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused; any other state skips the update.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(url, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the cached flags and DOWNLOADED entries are checked
          // against the files, as in the branch above.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // An entry already consistent with its file is skipped and does not set changed.
                if (cacheItem.cached) {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
