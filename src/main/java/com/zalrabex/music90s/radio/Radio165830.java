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

/**
 * Serves as its own click listener for the player buttons and as the track-click and context-menu
 * listener passed to its PlaylistAdapter in refreshList, so list rows call back into onTrackClick
 * and onCreateTrackContextMenu.
 */
public class Radio165830 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Index of the station whose name is the fallback share text; -1 means not chosen yet, and
   * onCreate replaces it with StationNames.getDefaultIndex before anything reads it.
   */
  int stationId = -1;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * instance state and compared with the no_track string to decide whether a stopped player blanks
   * the title.
   */
  private String statusText;

  /**
   * The ringtone action group (1, 2 or 3) and track position waiting for a permission outcome; -1
   * means nothing is pending. They survive the rationale dialog, the system write-settings screen
   * and the permission callback, and every outcome path resets both to -1.
   */
  private int pendingPermissionType = -1;
  /**
   * Track position for the pending ringtone action; read by onRequestPermissionsResult and
   * onActivityResult, and reset together with pendingPermissionType.
   */
  private int pendingPermissionTrack = -1;

  /**
   * These request codes equal the context-menu groups and the type argument of
   * requestRingtonePermission, which passes that type straight through as the permission request
   * code, so onRequestPermissionsResult can map a code of 1, 2 or 3 back to the ringtone,
   * notification or alarm type.
   */
  private static final int REQUEST_READ_WRITE_STORAGE = 1;
  private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_WRITE_ALARM_SOUND = 3;
  /**
   * Request code used when opening the system write-settings screen; onActivityResult matches it
   * to resume the ringtone flow.
   */
  private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

  /**
   * True when the resource track lists call for a loaded or expanded playlist; it decides whether
   * onStop saves the playlist and onRestart reloads or re-expands it, and it is restored from
   * instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList call plays track 0 if the player is
   * idle, then clears the flag so the start happens once.
   */
  private boolean autoPlayPending;

  /**
   * Set when the activity hands over a retained non-configuration instance and cleared again in
   * onPause.
   */
  private boolean retainedInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private AudioService audioService;

  private PlayerType playerType = PlayerType.STREAM;

  private AudioServiceReceiver audioReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * One Toast reused by showToast so a new message replaces the text of the previous one instead
   * of queuing another toast.
   */
  private Toast toast = null;

  private ImageButton playButton, pauseButton, stopButton;

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * True while the track-info dialog (dialog 2) is meant to be open; the dialog's OK and cancel
   * handlers clear it, and it is saved so a recreated activity shows the dialog again.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState and reapplied
   * in onPrepareDialog after layout.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track-info dialog sections; an empty or null value hides that section's
   * heading, line and text in onPrepareDialog.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
  String trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched; it is parcelled into instance state so a recreated activity
   * can restart the fetch, and the cancel handler and playTrackInfo clear it.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri that isNewHtml refuses to fetch again; volatile so a write made on one thread is seen by
   * readers on another.
   */
  volatile String lastBadHtml;

  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives; onStart checks both so it does not bind twice while a connection is still pending.
   */
  private boolean serviceBound, serviceBinding = false;

  /**
   * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether groups
   * 1 to 4 act when chosen; ringtone, notification and alarm start disabled and share enabled.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Bound cache service, reached through cacheServiceConnection; actions that need it fall back to
   * starting AudioCacheService with an intent when this is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Static helper shared by all instances, used by isParentReachable.
   */
  private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  /**
   * Tint for the player controls and the color derived from it; both start as the same default and
   * are recomputed by applyToolbarTheme.
   */
  private int textColor = 0xdfffffff, accentColor = 0xdfffffff;

  private static boolean restoreEnabled = true;

  private int toolbarColor;

  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The playlist shown in the list; it may be replaced by a loaded or expanded playlist, or by the
   * service's own instance when both describe the same list.
   */
  private Playlist playlist;
  private PendingLoader playlistLoader;
  private CacheSyncTask cacheTask;

  /**
   * The refresh item from the options menu, or null when that menu has no refresh action;
   * showRefreshAction and hideRefreshAction expand and collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * needRefreshAction decides whether the options menu keeps its refresh item;
   * progressStartPending records a request to show refresh progress made before the menu existed,
   * which onCreateOptionsMenu then applies.
   */
  private boolean needRefreshAction, progressStartPending;

  /**
   * Keys for the instance-state bundle; AUTO_PLAY_TRACK is instead read as an extra from the
   * launch intent in onCreate.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Returns the shuffle mode from the first source available: the local playlist, then the
   * service, else SEQUENTIAL. Before any playlist exists and while the service is bound, the
   * service's mode is used, so a freshly built playlist inherits the mode the player already has.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * On connection it stores the service, refreshes the player UI and restarts the blinking time if
   * this playlist is paused, then reconciles playlists: a service with no or an empty playlist
   * receives ours, and a service already holding the same list keeps its instance, which the
   * activity and adapter adopt so they show the service's current index and state.
   */
  private ServiceConnection playerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service whose get() can yield null, which is why the
      // following code checks audioService again before using it.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

      serviceBound = true;
      updatePlayerUi();
      // A paused player of this playlist needs the blinking time restored, because the Paused
      // broadcast that normally starts it may have arrived before this activity was listening.
      if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // An empty service playlist is replaced and auto-play is switched off, so handing over the
        // list does not start playback by itself.
        if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(currentPlaylist)) {
          // Sharing one Playlist object with the service means index and state changes the service
          // makes appear in the list without copying.
          playlist = currentPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
          }
        }

        // A track requested by the launch intent plays once the service is ready; the fields are
        // reset so a later connection does not replay it. If the playlist is still null here,
        // refreshList performs the same step after the playlist arrives.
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
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects, it is stored, told which data file to use, and asked to
   * preload this screen's own cache file.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Radio165830_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping playlistLoader on disconnect means a new cache connection starts with no loader
      // from the old one.
      playlistLoader = null;
    }
  };

  /**
   * Each tick toggles the elapsed-time view between shown and hidden, making it blink while
   * paused. timeBlinkVisible starts false, so the first tick hides the view and the next shows it
   * again. It is started on Paused and stopped on Preparing, Playing and Stopped, which also force
   * the view visible.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility((timeBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
          timeBlinkVisible = !timeBlinkVisible;
        }
      }});

  private boolean timeBlinkVisible = false;


  /**
   * Created on the thread that builds the activity, the main thread, so callbacks posted to it
   * from background work can touch views and dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  /**
   * Track position requested through the AUTO_PLAY_TRACK launch extra; -1 means none, and it is
   * reset to -1 once acted on.
   */
  private int autoPlayTrack = -1;

  /**
   * Does nothing unless the bound service is playing this playlist. An active player gets its
   * position shown (a position of -1 shows 0:00) and, while playing, a progress update one second
   * later; an inactive one shows 0:00. The play/pause buttons are updated last in both cases.
   */
  private void updatePlayerUi() {
    if ((audioService != null) &&
        isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        // The title is written only when no title view is cached yet; playTrack and onStop null
        // the cached view, so the first update after those refreshes the title and setTrackTitle
        // caches the view again.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        setCurrentTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Removing any queued updater first keeps repeated calls from running several
            // one-second update chains side by side.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Builds "title (album, artist, year)" from the parts that are present. For title "Song", no
   * album, artist "Band" and year "1995" the text is "Song (Band, 1995)". A remote item then gets
   * a space and its uri appended. Without a title the uri alone is used, and a null item gives an
   * empty string. The result is always passed through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String s = "";

    if (item != null) {
      String title = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;

      // The title must be non-empty for album, artist or year to appear; a track with only an
      // artist falls to the uri branch.
      if ((title != null) && (title.length() > 0)) {
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        if (hasAlbum || hasArtist || hasYear) {
          s = title + " (";
          if (hasAlbum) {
            s += album;
            if (hasArtist) {
              s += ", " + artist;
            }
            if (hasYear) {
              s += ", " + year;
            }
          }
          else if (hasArtist) {
            s += artist;
            if (hasYear) {
              s += ", " + year;
            }
          }
          else if (hasYear) {
            s += year;
          }
          s += ")";
        }
        else {
          s = title;
        }

        // Only remote items have their uri appended, so shared text carries a link for streams but
        // not for local files.
        if (item.isRemote()) {
          if (s.length() > 0) {
            s += " ";
          }
          s += item.uri;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0)) {
        s = item.uri;
      }
    }

    return getString(R.string.listening_to, s);
  }

  /**
   * Lowercases the activity type and adds a suffix, giving "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist, so another screen's
   * playback never changes these controls. It handles state, position, now-playing text and error
   * broadcasts; TRACK_CHANGED is registered but falls through the last condition.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
        intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the exact name of a PlaybackState constant, since Enum.valueOf
        // throws on a null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // Preparing shows the pause button early and resets the seek bar and time to zero so the
          // new track starts from a clean display.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) &&
                (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            // The seek bar reference is cleared in onStop, so it is looked up again here before
            // being reset.
            if (null == seekBar) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            updatePlayPauseButtons(false);

            if ((blinkTimer != null) &&
                (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already shows the no_track text, so that
            // message stays visible.
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) &&
                (currentTimeView != null)) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused shows the play button and starts the blinking time; the other states stop the
          // blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          default:
            break;
        }

        // Each state change redraws every row so per-row play indicators follow the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
        // The same position drives the seek bar and the time text; without a seek bar only the
        // text is updated.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String name = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no_track string. A real text is blanked while the
        // service is stopped and the title is not already no_track, so a stopped player does not
        // show a stale song name.
        if ((name != null) && (name.length() != 0)) {
          if ((audioService != null) &&
              (audioService.getState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null) &&
              !statusText.equals(getString(R.string.no_track))) {
            name = "";
          }
        }
        else {
          name = getString(R.string.no_track);
        }
        setTrackTitle(name);

      }
      else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) &&
          "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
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

  /**
   * LOADED adopts the loaded playlist, keeps the current repeat and shuffle modes, hands it to the
   * service, refreshes the list and saves it. NOT_LOADED starts an expansion. EXPANDED adopts the
   * expanded playlist without saving here, since expansion is requested with save-after-expanding,
   * and hides the refresh progress. An ERROR with status ERROR_EXPANDING also hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isActive = false;

      if ("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, because it compares the service's list
        // with the old local one; a service with no playlist also counts, so it receives the new
        // list.
        isActive = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSameAs(playlist));
        // The current repeat mode is kept on every load, and shuffle comes from getPlaylistMode.
        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // The manager exposes its result through a static getter; a null result leaves the current
        // playlist and UI untouched.
        Playlist loadedPlaylist = Radio165830_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylist(playlist);

          refreshList();
          // Saving right after a load writes back the modes just applied.
          savePlaylist();

          if (isActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlayerUi();
          // A service paused on this playlist gets the blinking time restored after the swap.
          if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Playlist was not loaded, proceed to expanding it
        expandPlaylist();
      }
      else if ("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // As for a load, the service keeps playing its own list unless it has none or holds the
        // same one.
        isActive = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
            audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist expandedPlaylist = Radio165830_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylist(playlist);

          refreshList();

          if (isActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Progress is hidden even when the expanded playlist is null, so the refresh spinner does
        // not stay on.
        hideRefreshAction();
      }
      else if (!"com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
          "com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus constant name; only ERROR_EXPANDING changes
        // anything.
        String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
        if (stateName != null) {
          PlaylistStatus state = PlaylistStatus.valueOf(stateName);

          switch (state) {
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

  // Hands the given playlist to the audio service, keeping the service's current track and state
  private void attachPlaylist(Playlist newPlaylist) {
    // Both callers assign the field before calling, so playlist and newPlaylist are the same
    // object here. If the service holds a list that does not match and is not the same list
    // either, the method returns and leaves the service alone. Otherwise the service's current
    // track is carried over: the old index is used when it still points at the service's current
    // item, else that item is searched in the new list by item and then by uri. Example: the item
    // at index 4 moved to index 6, so indexOf returns 6 and the new list is set to 6.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            // Returning here keeps this screen from taking over playback of an unrelated playlist.
            return;
          }
          int position = currentPlaylist.getCurrentIndex();
          // An index of -1, or one pointing at a different item than the service is playing, means
          // the index cannot be trusted and the item must be found by identity.
          if ((position == -1) ||
              !AudioItem.areSame(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              position = newPlaylist.indexOf(item);
              if (position == -1) {
                position = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              position = -1;
            }
          }
          // A position of -1 from a failed search leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(position)) {
            newPlaylist.setCurrentIndex(position);
          }
        }
        // The player state is copied so rows of the new list show playing or paused correctly.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Records the pending action, then either acts at once if storage writing is already granted, or
   * asks for the permission using the type as request code, first through an explanation dialog
   * when the system suggests one. Declining or cancelling the dialog clears the pending values; a
   * granted request resumes in onRequestPermissionsResult.
   */
  private void requestRingtonePermission(int type, int track) {
    pendingPermissionType = type;
    pendingPermissionTrack = track;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio165830.this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingPermissionType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
              }
            });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {
              Manifest.permission.WRITE_EXTERNAL_STORAGE
            },
            type);

        // Result of the request is handled in the permission callback
      }
    }
    else {
      // Maps the menu group to a RingtoneManager type: 1 is ringtone, 2 notification sound, 3
      // alarm; other values do nothing but still clear the pending state.
      switch (type) {
        case 1:
          setRingtone(track, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(track, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the maximum allowed
   * age in milliseconds; PlaylistManagerReceiver handles the outcomes it registers for.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.action.LOAD", null, this,
        Radio165830_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165830_playlist.json");
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Static entry points that let helper classes reach this activity's track-info state: showing
   * fetched info, clearing the task, clearing the pending item and resetting the scroll offset.
   */
  static void showLiveTrackInfo(Radio165830 radio, AudioItem item, TrackInfo2 info) {
    radio.playTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio165830 radio) {
    radio.trackInfoTask = null;
  }

  static void clearPendingTrackInfoItem(Radio165830 radio) {
    radio.pendingTrackItem = null;
  }

  static void resetTrackInfoScroll(Radio165830 radio) {
    radio.trackInfoScrollY = 0;
  }

  /**
   * Clears the fetch state, then posts the work to the main-thread handler because fetch callbacks
   * may arrive on other threads. It removes the progress dialog, fills the dialog texts and shows
   * the track-info dialog. With info, the title becomes the item title, two line separators and
   * the song title, for example "Station", blank line, "Tune"; without info only the item title
   * and description are kept.
   */
  private void playTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          // The comparison with TrackInfo2.empty() is by reference, so any object other than the
          // one that call returns counts as real info.
          if ((info != null) && (info != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");

            // A blank song title leaves just the item title instead of a title followed by two
            // empty lines.
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Joins listener status, current and unique listeners, peak, maximum and bitrate, one
            // per line, for the stream statistics section.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                getString(R.string.metadata_bitrate, info.bitrate);

            // Live info carries no artist, album or year, so those sections are emptied and
            // hidden.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
          }

          // Resetting the offset makes each new info dialog open at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }});
    }
  }

  /**
   * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, so the
   * caller shows empty info instead of fetching.
   */
  private boolean isNewHtml(String url) {
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
   * different object, then stores the mode name under PLAYLIST_MODE in the player preferences with
   * a synchronous commit. A toast appears only for a non-empty message.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    if (audioService != null) {
      Playlist p = audioService.getPlaylist();
      if (p != null) {
        p.shuffleMode = mode;
      }
    }
    SharedPreferences advancedPrefs = getPlayerPreferences();
    if (advancedPrefs != null) {
      SharedPreferences.Editor advancedPrefsEditor = advancedPrefs.edit();
      if (advancedPrefsEditor != null) {
        advancedPrefsEditor.putString("PLAYLIST_MODE", mode.name());
        advancedPrefsEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode through the service and to the local playlist, then stores its name
   * under REPEAT_MODE in the player preferences. Callers from the options menu pass null, so no
   * toast is shown there.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences advancedPrefs = getPlayerPreferences();
    if (advancedPrefs != null) {
      SharedPreferences.Editor advancedPrefsEditor = advancedPrefs.edit();
      if (advancedPrefsEditor != null) {
        advancedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
        advancedPrefsEditor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A device with no telephony service is treated as having a phone; only PHONE_TYPE_NONE counts
   * as unavailable, which hides the ringtone entry and refuses to set a ringtone.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    return (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * The same click listener serves both buttons, so it must tell them apart through the which
   * argument.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog dialog = new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, listener).
        setNegativeButton(android.R.string.cancel, listener).
        setOnCancelListener(cancelListener).create();

    dialog.show();
  }

  /**
   * Records the pending action and asks the user to allow system-settings changes; OK opens the
   * system write-settings screen for this app's package, whose return is handled in
   * onActivityResult with REQUEST_SYSTEM_WRITE_SETTINGS. Cancel, Back or any other button clears
   * the pending state.
   */
  private void requestWriteSettingsPermission(final int type, final int track) {
    pendingPermissionType = type;
    pendingPermissionTrack = track;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  /**
   * Below API 23 the app needs no runtime approval to write system settings, so the check passes.
   */
  private boolean canWriteSettings() {
    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
  }

  /**
   * Null or empty messages are ignored; the single toast is created on first use.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The value 0xffffffff makes the method take the text color from the toolbar theme; any other
   * value is used directly. The accent is then derived from that theme with the text color as
   * fallback, and the text color tints the play, pause and stop icons and colors the title and
   * time text.
   */
  private void applyToolbarTheme(int toolbarRsrc) {
    if (toolbarRsrc == (int) 0xffffffff) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      // Without a toolbar theme the sentinel leaves textColor at its previous value.
      if (toolbarTheme != 0) {
        toolbarRsrc = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        textColor = toolbarRsrc;
      }
    }
    else {
      textColor = toolbarRsrc;
    }
    accentColor = textColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
          textColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(textColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and a
   * phone for the ringtone type; the first failing check shows a toast. Otherwise
   * SetRingtoneService is started with the item, playlist folder and type. A track position of -1
   * fails the index check and shows the could-not-get-item message.
   */
  private void setRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used here are accepted; anything else throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String name;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return name;
  }

  /**
   * Looks the time view up on first use and after onStop; nothing happens when the layout has no
   * such view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Shows the service position once and reschedules itself one second later while the service is
   * playing, so the chain stops by itself on pause or stop. It uses the seek bar when there is
   * one, otherwise only the time text; a position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }};

  /**
   * statusText is set before the view lookup so saved state and later comparisons see the text
   * even when no title view exists.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Brings cache entries in line with the playlist in the background and returns whether any entry
   * changed, so onPostExecute redraws the list only when needed. With a service it also mirrors
   * the current item's playback state and starts queued downloads; without one it only checks
   * cached flags against the files on disk.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Radio165830 radio;

    @Override
    protected Boolean doInBackground(Object[] params) {
      boolean changed = false;
      if ((radio.playlist != null) && (radio.audioCacheService != null)) {
        boolean connectedToWifi = NetworkState.isConnected();
        boolean cacheEnabled = NetworkState.isDownloadAllowed();
        if (radio.audioService != null) {
          boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          // When another playlist is playing, the empty item is the comparison target, so no item
          // of this list counts as current.
          AudioItem currentAudioItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

          int numItems = radio.playlist.size();

          changed = false;
          // The loop checks isCancelled on each pass, so cancelling in onStop ends it between
          // items.
          for (int i = 0; !isCancelled() && (i < numItems); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
              String audioUrl = item.uri;
              boolean isCurrentItem = item.isSameAs(currentAudioItem);

              if (radio.audioCacheService.hasItem(audioUrl)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioUrl);

                // A cached flag survives only while connected and when its file name is set and
                // the file exists; otherwise the flag is cleared.
                if (cacheItem.cached) {
                  if (!connectedToWifi || (radio.audioCacheService == null) ||
                      (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) ||
                      !new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                    radio.audioCacheService.setItemFlag(audioUrl, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (connectedToWifi && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                    radio.audioCacheService.setItemFlag(audioUrl, true);
                  }
                  else {
                    radio.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading when downloads are allowed, and only for
                // downloadable items that are not live streams.
                if (cacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                    (!isPlaylistPlaying || !isCurrentItem)) {
                  radio.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's status follows the player: STREAMING or PLAYING while playing,
              // PAUSED when paused; in any other state continue skips marking a change.
              if (isPlaylistPlaying && isCurrentItem) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    radio.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                }
                else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else {
          int numItems = radio.playlist.size();

          changed = false;
          for (int i = 0; !isCancelled() && (i < numItems); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
              String audioUrl = item.uri;
              if (radio.audioCacheService.hasItem(audioUrl)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(audioUrl);

                // Without a service, a valid cached entry, or one that is neither cached nor
                // DOWNLOADED, is skipped and not counted as a change.
                if (cacheItem.cached) {
                  if (!connectedToWifi || (radio.audioCacheService == null) ||
                      (cacheItem.fileName == null) || (cacheItem.fileName.length() <= 0) ||
                      !new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                    radio.audioCacheService.setItemFlag(audioUrl, false);
                  }
                  else {
                    continue;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (connectedToWifi && (radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                      new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                    radio.audioCacheService.setItemFlag(audioUrl, true);
                  }
                  else {
                    radio.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }

                changed = true;
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService cacheService = radio.audioCacheService;
      }

      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled task or one with no changes leaves the list alone.
      if (!isCancelled() && changed && (radio.recyclerView != null)) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio165830_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * On return from the write-settings screen, granted access resumes the pending ringtone action
   * at the storage-permission step; refused access clears it. Other request codes go straight to
   * the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
          requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons: play hands the playlist to the service and starts the current
   * track, pause and stop send the matching actions, and previous and next move playback or, when
   * another list is playing, only the local index. Shuffle toggles and repeat cycles through its
   * modes.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // The playlist is given to the service before the play intent so the track index refers
          // to this list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Without a playlist the index is 0.
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
          intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEventName();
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
        // When this list is not the one playing, only the local index moves and the rows are
        // redrawn, so the next play starts from there.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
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
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else {
          if (playlist != null) {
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
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);

        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * The group id selects the action and the item id carries the track position, because
   * onCreateTrackContextMenu adds every entry as menu.add(group, position, ...). Any code that adds entries
   * for this handler must keep that pairing. An id of -1 goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected (MenuItem item) {
    int id = item.getItemId();

    if (id != -1) {
      int group = item.getGroupId();
      Intent intent = null;

      switch (group) {
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
        // write-settings access the flow goes through the settings screen first; otherwise it goes
        // straight to the storage permission step. While a group's flag is off the choice does
        // nothing but is still reported as handled.
        case 1:
          if (ringtoneMenuEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(1, id);
            }
            else {
              requestRingtonePermission(1, id);
            }
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(2, id);
            }
            else {
              requestRingtonePermission(2, id);
            }
          }
          break;

        case 3:
          if (alarmMenuEnabled) {
            if (!canWriteSettings()) {
              requestWriteSettingsPermission(3, id);
            }
            else {
              requestRingtonePermission(3, id);
            }
          }
          break;

        // Share sends the track's now-playing text through a plain-text send chooser; the station
        // name is the fallback for an empty text.
        case 4:
          if (shareMenuEnabled) {
            String message = "";
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                message = buildNowPlayingText(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to,
                      StationNames.getName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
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

        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the fetch.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }
          break;

        // Download and play wraps a play intent for the track in a PendingIntent handed to the
        // cache service, which can fire it once the download is done. The intent carries the track
        // index, playlist id, manager prefix, title and a second PendingIntent that reloads the
        // playlist file.
        case 11: // Download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets its own request code from IdGenerator, because the system
              // reuses an existing PendingIntent whose intent and request code match, and extras
              // do not count in that match.
              int requestCode = IdGenerator.nextId();
              String title = audioItem.title;
              Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio165830_PlaylistManager.getActionPrefix());
              if ((title != null) && !title.isEmpty()) {
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
              }
              Intent loadIntent = Radio165830_PlaylistManager.createLoadIntent(this, "Radio165830_playlist.json");
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service is called directly; otherwise AudioCacheService is started
                // with a DOWNLOAD action carrying the uri, auto-play flag and play intent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                }
                else {
                  intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case 12: // Download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri);
              }
              else {
                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case 13: // Cancel download
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Groups 14 and 15 both play the track.
        case 14:
        case 15: // Play
          playTrack(id);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case 16: // Pause
          // Pause and stop act only when this playlist is the service's and the chosen track is
          // its current one.
          if ((audioService != null) &&
              (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case 17: // Stop
          if ((audioService != null) &&
              (playlist != null) &&
              playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        // Group 18 stops playback when the chosen track is the one playing, then sets the track's
        // cache size to 0 and redraws the list; for any other track it only sets the size when the
        // cache service is bound.
        case 18:
          if ((audioService != null) &&
              (playlist != null)) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(id), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(id), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Delete removes the track's cached file, directly through the bound cache service or by
        // starting it with a DELETE action.
        case 19: // Delete
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        // Groups with no case here are left to the superclass and its result returned.
        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Positions outside the playlist get no entries. A null item gets a generic header and no
    // track-info entry. Each entry is added with its action group and the position as item id,
    // matching onContextItemSelected.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone, as checked by isPhoneAvailable.
      if (ringtoneMenuEnabled && isPhoneAvailable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Wires the player controls and the list, restores saved state, reads a requested auto-play
   * track on a fresh start, and then either starts loading the playlist, builds it from resources,
   * or, when the manager is already busy, only restores the refresh state. The list must exist
   * before the playlist is built because refreshList returns early without it.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio165830_activity_title);

    // The controls layout is inflated into its stub; a failed inflate hides the stub.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if ( viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated layout keeps the id of its own root.
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The list must be ready here because refreshList, playTrack and the receivers dereference it.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex(this);
    }
    // True when the info dialog was showing or an info fetch was in progress; it forces a fresh
    // playlist load below.
    boolean trackInfoPending;
    if (icicle != null) {
      trackInfoPending = icicle.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = icicle.getString(LAST_BAD_HTML);
      pendingTrackItem = icicle.getParcelable(GETTING_TRACK_INFO);
      // A saved pending item means the fetch restarts when dialog 3 is prepared again.
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
      trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = icicle.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = icicle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    else {
      trackInfoPending = false;
    }

    Intent i = getIntent();
    // The auto-play extra is read only on a fresh start, so recreating after rotation does not
    // play the track again.
    if (i != null && icicle == null) {
      autoPlayTrack = i.getIntExtra(AUTO_PLAY_TRACK, -1);
      i.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // A manager that is already loading or expanding is left to finish; its broadcasts deliver the
    // playlist.
    if (!Radio165830_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio165830_track_types, R.array.Radio165830_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // A maximum age of 86400000 ms, one day, is passed normally; 0 is passed while the info
        // dialog or an info fetch is pending.
        startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
      }
      else {
        // A non-expandable playlist is built at once from the resource arrays. In a new instance
        // both playlist and audioService are still null here, so getPlaylistMode gives SEQUENTIAL.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio165830/radio_playlist_406541_432666_165830";
        Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Radio165830_track_files, R.array.Radio165830_track_titles,
            R.array.Radio165830_track_descriptions, R.array.Radio165830_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    }
    else {
      // Flags are recomputed only without saved state, since saved state already restored them; an
      // ongoing expansion shows the refresh progress.
      if (icicle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio165830_track_types, R.array.Radio165830_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio165830_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // The sentinel makes applyToolbarTheme take its colors from the toolbar theme until the swatch
    // arrives.
    applyToolbarTheme((int) 0xffffffff);
  }

  /**
   * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
   * service has it when the intent is handled.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.action.SAVE", null, this, Radio165830_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165830_playlist.json");
    Radio165830_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Seeds the manager with a builder playlist that has the path, modes and owner but no tracks
   * added here, then asks it to expand from the resource arrays and save afterwards. Refresh
   * progress shows until EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165830_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio165830/radio_playlist_406541_432666_165830";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio165830_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165830_track_files);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165830_track_titles);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165830_track_descriptions);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165830_track_types);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165830_playlist.json");
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
   * position. Pending auto-play runs only when the service is stopped, or paused on another
   * playlist, so it never interrupts active playback; the request is cleared either way.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          Radio165830.this,
          Radio165830.this,
          playlist,
          R.layout.audio_list_row_radio165830));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the running info fetch. Dialog
   * 2 is the track-info dialog whose OK and cancel clear showingTrackInfo. Other ids go to the
   * superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;

    switch (id) {
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        d = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling with no task running leaves the dialog to the system, so it is not
            // removed here.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }});
        break;

      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info,
            null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this).
            setTitle(R.string.track_info_dialog_title).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }});
        d = builder.create();
        break;
    }
    if (null == d) {
      d = super.onCreateDialog(id);
    }

    return d;
  }

  /**
   * For dialog 2, each section's heading, divider and text are shown when its value is non-empty
   * and hidden otherwise; for example an empty artist hides all three artist views. A missing
   * title shows the track_has_no_title text.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        if (showingTrackInfo &&
            (trackInfoView != null)) {

          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
          }
          else {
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
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
          }
          else {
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
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                // Scrolling is posted so it runs after the dialog is laid out; an earlier scrollTo
                // would be lost against an unmeasured view.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }});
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      // The fetch starts when the progress dialog is prepared. Live streams use StreamInfoTask2,
      // assets use MetadataLoader on a file descriptor, and anything else uses StreamInfoTask.
      // Asset paths get the playlist folder prepended when it is non-empty.
      case 3:
        if (pendingTrackItem != null) {
          final AudioItem trackItem = pendingTrackItem;
          if (trackItem.type.isLiveStream()) {
            // A uri equal to lastBadHtml is not fetched again; the dialog shows empty info
            // instead.
            if (isNewHtml(trackItem.uri)) {
              StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio165830$15(this, trackItem));
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[] {trackItem.uri});
            }
            else {
              playTrackInfo(trackItem, TrackInfo2.empty());
            }
          }
          else {
            if (trackItem.isAsset()) {
              MetadataLoader metadataLoader = new MetadataLoader(new Radio165830$16(this, trackItem));
              trackInfoTask = metadataLoader;
              try {
                String path = trackItem.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty
                // or null folder uses the uri alone.
                if ((folder != null) && !"".equals(folder)) {
                  path = folder + "/" + path;
                }
                metadataLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
              }
              catch (IOException ioe) {
                ioe.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Radio165830$17(this, trackItem));
                }
              }
            }
            else {
              StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio165830$16(this, trackItem));
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[] {trackItem.uri});
            }
          }
        }
        else {
          // Without a pending item a callback is posted to the handler so the progress dialog is
          // not left waiting.
          if (handler != null) {
            handler.post(new Radio165830$18(this));
          }
        }
        break;
    }
  }

  /**
   * The share item stays in the action bar when sharing is enabled and is removed otherwise. The
   * refresh item is kept only when needRefreshAction is true, and a progress request made before
   * the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and drops the service reference before the superclass tears down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Share builds its text from the active service's now-playing text, ignoring no_track and adding
   * the uri of a remote item, otherwise from the playlist's current item, and falls back to the
   * station name. The shuffle cases leave handled false, so the superclass still gets the item
   * after the mode is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;

    switch (id) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(Radio165830.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // The list position is saved before expanding so the reloaded list can return to it.
      case R.id.refresh:
        handled = true;
        {
          saveListPosition();
          expandPlaylist();

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.share:
        handled = true;
        {
          String message = "";
          if ((audioService != null) &&
              audioService.isActive()) {
            String songName = audioService.getNowPlayingText();
            if ((songName != null) && (songName.length() > 0) &&
                !songName.equals(getString(R.string.no_track))) {
              message = getString(R.string.listening_to, songName);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && audioItem.isRemote()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += audioItem.uri;
            }
          }
          else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem audioItem = playlist.getCurrentItem();
            message = buildNowPlayingText(audioItem);
          }
          if (message.length() == 0) {
            message = getString(R.string.listening_to,
                StationNames.getName(this, stationId));
          }
          Intent intent = new Intent(android.content.Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
          startActivity(intent);
        }
        break;

      case R.id.stop:
        handled = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // The repeat choices count as handled only when a playlist exists; otherwise the superclass
      // receives them.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.shuffle_mode_on:
        handled = false;
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        handled = false;
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves the scroll position, current track and player state on every pause.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainedInstance = false;
  }

  /**
   * Request codes 1 to 3 map to ringtone, notification and alarm; an empty grant array means the
   * request was cancelled. The pending values are cleared afterwards for every code, including
   * ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {

      case REQUEST_READ_WRITE_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
      } break;

      case REQUEST_WRITE_NOTIFICATION_SOUND: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;

      case REQUEST_WRITE_ALARM_SOUND: {
        if ((grantResults.length > 0) &&
            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
      } break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * On return to an expandable screen, an EXPANDED manager status triggers a new expansion and a
   * SAVED status a load accepting files up to one day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio165830_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that a retained instance was handed out before the superclass returns it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the open dialog only while it is showing; otherwise the last
   * stored offset is left out and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);

    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
    outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Binds the audio service unless bound or binding, and registers the receivers for player,
   * ringtone and playlist broadcasts, each only when null because onStop unregisters and nulls
   * them. The final UI update returns early while audioService is null.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
      // The START action with a player type is bound with BIND_AUTO_CREATE, so the service is
      // created if not running.
      intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio165830.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    updatePlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds, unregisters the receivers and drops cached views so they are looked up
   * again after restart. The refresh progress is collapsed last.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio165830_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playerServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling the title view makes the next updatePlayerUi rewrite the title from the service.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * An rgb of 0xffffffff leaves the controls background unchanged; any other swatch color becomes
   * the controls background. The text colors are reapplied either way.
   */
  @Override
  protected void onToolbarSwatchReady(int rgb, int toolbarRsrc) {
    if (rgb != (int) 0xffffffff) {
      toolbarColor = rgb;
      LinearLayout playerControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (playerControlsLayout != null) {
        playerControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(toolbarRsrc);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Clears a pending progress request too, so a menu created later does not show progress.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * Scrolls to the stored index, 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
   * stored as 0. The player state and current track of the playlist are stored alongside.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service is bound and holds a playlist that isSameAs this one; most UI updates
   * depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return ((audioService != null) &&
        (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Without a menu item the request stays pending and onCreateOptionsMenu expands the item once it
   * exists.
   */
  private void showRefreshAction() {
    progressStartPending = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    }
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, which the adapter can report for rows no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the current index first so the list marks the chosen row, then looks the item up through
   * the adapter and, with a bound service, hands it the playlist and starts the track. The cached
   * title view is dropped so the next update rewrites the title; when not yet bound, the play
   * intent is also used to bind, and the connection refreshes the UI.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
        startService(intent);

        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updatePlayerUi();
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Buttons show the playing state only when the service plays this playlist; otherwise the play
    // button shows.
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      // Exactly one of play and pause is visible at a time.
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }
}
