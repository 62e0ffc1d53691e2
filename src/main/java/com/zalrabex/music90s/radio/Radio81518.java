/*
 * Runs one radio station screen: it gets a playlist, shows it in a RecyclerView and drives
 * playback by sending action intents to a bound AudioService, whose local broadcasts come back
 * through AudioServiceReceiver to update the title, time text and play/pause buttons. The playlist
 * is either built at once from four parallel resource arrays or, when expandable, loaded or
 * expanded by the Radio81518_PlaylistManager service, whose result broadcasts make
 * PlaylistManagerReceiver swap the `playlist` field and sync it with the service. Track info runs
 * context menu, then pendingTrackItem, then the progress dialog, whose onPrepareDialog starts a
 * lookup task, then showTrackInfo, then the result dialog. Ringtone requests keep
 * pendingRequestCode and pendingRingtoneType alive across permission dialogs and their results.
 * onStart binds and registers receivers; onStop saves the playlist, unbinds and unregisters them.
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

public class Radio81518 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism. Showing dialog 3 (the
   * progress spinner) is what starts a lookup, in onPrepareDialog; dialog 2 only displays the
   * trackInfo* fields that showTrackInfo filled.
   */
  private final static int TRACK_INFO_DIALOG_ID = 2;
  private final static int GET_TRACK_INFO_DIALOG_ID = 3;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides use these
   * constants, so changing one key alone makes the restored value come back as null, false or 0.
   */
  private final static String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
  private final static String LAST_BAD_HTML_STATE = "LastBad7Html";
  private final static String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
  private final static String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
  private final static String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
  private final static String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
  private final static String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
  private final static String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
  private final static String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
  private final static String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
  private final static String START_PROGRESS_WHEN_READY_STATE = "StartProgressWhenActionReady";
  private final static String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
  private final static String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
  private final static String STATUS_TEXT_STATE = "StatusText";

  /**
   * Launch extras, read in onCreate only when there is no saved state, so recreating the activity
   * after rotation does not repeat the autoplay request.
   */
  private final static String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private final static String INTENT_FROM_NOTIFICATION = "fromNotification";

  /**
   * Keys in the activity's own getPreferences file, all written by savePlaybackState;
   * restoreScrollPosition reads LIST_INDEX_PREF back to scroll the list.
   */
  private final static String LIST_INDEX_PREF = "listIndex";
  private final static String PLAYER_STATE_PREF = "playerState";
  private final static String CURRENT_TRACK_PREF = "currentTrack";

  /**
   * The same file name goes into every LOAD, SAVE and EXPAND request and into the load intent
   * built for download-and-play, so all of them address one stored playlist.
   */
  private final static String PLAYLIST_FILENAME = "Radio81518_playlist.json";

  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it does not
   * overlap the ringtone request codes 1 to 3, which come back through onRequestPermissionsResult
   * instead.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids. Each entry's item id holds the playlist position, and
   * onContextItemSelected switches on the group to choose the action. onCreateTrackContextMenu
   * adds the track info, ringtone, notification, alarm and share groups; the other groups are
   * handled in onContextItemSelected like the rest.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_GOTO_ALBUM = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_STREAM = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_DELETE_CACHE_ITEM = 18;
  private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

  private static boolean defaultFlag = true;
  /**
   * Static, so every instance shares one helper; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ActivityHelper materialHelper = new AndromoActivity.ActivityHelper();

  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so a non-null field means it is registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  private TextView trackTitleView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Last text given to setTrackTitle, stored even when no title view exists. It is saved across
   * recreation and compared with the no_track string to decide whether a stop blanks the title.
   */
  private String statusText;

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState captures it,
   * onPrepareDialog re-applies it in a posted scroll, and showTrackInfo resets it to 0 so fresh
   * info starts at the top.
   */
  int trackInfoScrollY;

  /**
   * Text for the track info dialog, filled by showTrackInfo and kept in the saved state, so a
   * recreated activity can rebuild the dialog without a new lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * infoTask is the running lookup, cancelled by the progress dialog's cancel and by onDestroy.
   * pendingTrackItem is the item awaiting lookup; onSaveInstanceState saves it, so a recreation
   * during a lookup restores it. lastBadHtml is volatile and is what isNewHtml compares a stream
   * uri against.
   */
  TrackInfoTask infoTask;
  AudioItem pendingTrackItem;
  boolean showingTrackInfo;
  volatile String lastBadHtml;

  /**
   * The refresh progress shows by expanding the refresh item's action view. While the menu is not
   * built yet, showRefreshAction only sets startProgressWhenReady, and onCreateOptionsMenu applies
   * it once the item exists.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private boolean autoPlayPending;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
   */
  private boolean retainingConfig;

  /**
   * serviceBinding is set when bindService is requested and serviceBound when the connection
   * arrives. onStart checks both, so a bind still in flight is not requested a second time; onStop
   * clears both after unbinding.
   */
  private AudioService audioService;
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  private Playlist playlist;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * Dropped when the cache service disconnects.
   */
  private PendingLoader pendingLoader;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType preferredPlayer = PlayerType.STREAM; //default

  /**
   * Track index from the launch intent, -1 meaning none. Whichever of refreshPlaylistView and
   * onServiceConnected first has both a playlist and a service consumes it and sets it back to -1.
   */
  private int autoPlayTrack = -1;
  private int displayRotation = -1;

  /**
   * Toolbar-derived colors. applyThemeColors overwrites textColor when a toolbar theme resolves or
   * an explicit color is passed in; otherwise the initial value stays.
   */
  private int controlsBackgroundColor;
  private int textColor = -536870913;
  private int tintColor = -536870913;

  /**
   * Feature switches checked twice, once when building the context menu and again when acting on a
   * choice. With these starting values the ringtone, notification and alarm entries are not added,
   * while track info and share are.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Built during field setup; an Activity is constructed on the main thread, so runnables posted
   * here run on the UI thread. Dialog code uses it to defer work until the current dialog callback
   * has returned.
   */
  private final Handler handler = new Handler();

  /**
   * -1 until onCreate fills in the default station index; used for the station-name share text
   * when nothing better is known.
   */
  int stationId = -1;

  @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

  /**
   * Sets up the controls and list, restores saved dialog and refresh state, then picks how the
   * playlist is obtained: a synchronous build, a load request, or waiting on a manager that is
   * already busy. Binding to the audio service waits until onStart, so audioService is null all
   * through this method.
   */
  @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio81518_activity_title);
      // The controls stub is swapped for the radio_controls layout. With NO_ID as the inflated id,
      // the inflated root keeps the id its own layout gives it; when nothing is inflated, the stub
      // is hidden.
      final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
        //set control layout...
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        if (stub.inflate() == null) {
          stub.setVisibility(View.GONE);
        }
      }

      // Buttons are looked up once and this activity listens for their clicks; onClick dispatches
      // by view id. updatePlayPauseButtons repeats the lookup if a field is still null.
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

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // True when a lookup was pending at save time. Together with showingTrackInfo it makes the
      // playlist load below use a max age of 0.
      boolean hasSavedTrackInfo = false;

      // Only a new instance still holds -1, so the default index from StationNames is fetched once
      // per instance.
      if (stationId == -1) {
        stationId = StationNames.getDefaultIndex(this);
      }

      if (savedInstanceState != null) {
        showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
        lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);

        pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
        if (pendingTrackItem != null) {
          hasSavedTrackInfo = true;
        }

        trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
        trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
        trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
        trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
        trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
        trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
        trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);

        // A restored status text is put back on the title view at once, before any service
        // broadcast arrives.
        statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
        if (statusText != null) {
          setTrackTitle(statusText);
        }

        startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_STATE);
        needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
        playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
      }

      Intent intent = getIntent();
      // Read only on a fresh launch. The notification flag is read here but its value is not kept.
      if (intent != null && savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
        intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
      }
      autoPlayPending = false;

      // When the playlist manager is idle, whether the playlist is expandable is worked out from
      // the track type and file arrays. Expandable playlists are requested from the manager and
      // arrive later by broadcast; the others are built right here, so the list has content before
      // onStart.
      if (!Radio81518_PlaylistManager.isLoadingOrExpanding(this)) {
        playlistExpandable = (Playlist.isExpandable(this, R.array.Radio81518_track_types, R.array.Radio81518_track_files));

        if (playlistExpandable) {
          needRefreshAction = true;

          // Max age passed to the manager: 0 when track info was showing or pending, else 86400000
          // ms, which is 24 × 60 × 60 × 1000, one day.
          loadPlaylist(showingTrackInfo || hasSavedTrackInfo ? 0L : 86400000L);
        } else {
          // Builds the playlist from the parallel file, title, description and type arrays. On a
          // new instance both playlist and audioService are still null, so getPlaylistShuffleMode
          // gives SEQUENTIAL and repeat starts OFF.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.path = "Radio81518/radio_playlist_406541_432666_81518";
          Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio81518_track_files, R.array.Radio81518_track_titles, R.array.Radio81518_track_descriptions, R.array.Radio81518_track_types);
          resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
          resourceExpander.shuffleMode = getPlaylistShuffleMode();
          resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
          resourceExpander.ownerClassName = this.getClass().getName();

          // The adapter is created here; autoplay can't happen yet because audioService is null,
          // so autoPlayTrack waits for onServiceConnected.
          playlist = resourceExpander.build();
          refreshPlaylistView();
        }
      } else {
        // The manager is already busy, so its result comes back by broadcast once onStart
        // registers the receiver. A fresh start recomputes the flags; a restored instance keeps
        // the saved ones.
        if (savedInstanceState == null) {
          needRefreshAction = playlistExpandable = (Playlist.isExpandable(this, R.array.Radio81518_track_types, R.array.Radio81518_track_files));
        }

        // On a new instance refreshMenuItem is still null, so this only sets
        // startProgressWhenReady for onCreateOptionsMenu to act on.
        if (Radio81518_PlaylistManager.isExpanding(this)) {
          showRefreshAction();
        }
      }

      //hardware volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Also reloaded from onDelayedAdLoad.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Rotation of the default display at creation, kept in displayRotation.
      Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (disp != null) {
        displayRotation = disp.getRotation();
      }

      // -1 means no explicit color, so the text color comes from the toolbar theme if one
      // resolves.
      applyThemeColors(-1);
    }

  /**
   * Builds the two track info dialogs; filling them and starting the lookup happen in
   * onPrepareDialog, which runs on every showDialog, while this runs only when no cached dialog
   * exists.
   */
  @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
        case TRACK_INFO_DIALOG_ID:
          // Kept in a field because onPrepareDialog fills its children and onSaveInstanceState
          // reads its scroll position; it is replaced each time this dialog is created.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

          dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Both OK and cancel clear the flag, so onSaveInstanceState stops recording the
                  // dialog as open and the next playlist load in onCreate gets the one-day max
                  // age.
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

        case GET_TRACK_INFO_DIALOG_ID:
          final ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
              public void onCancel(DialogInterface dialog) {
                // Cancel does something only while a lookup runs. It cancels the task, forgets the
                // item so onSaveInstanceState won't save it, and removes the cached dialog so the
                // next showDialog builds a fresh one.
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingTrackItem = null;
                  Radio81518.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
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
   * Removes the share item when shareMenuEnabled is false and the refresh item when
   * needRefreshAction is false. Keeping refreshMenuItem here is what later lets showRefreshAction
   * and hideRefreshAction work at once.
   */
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // With sharing on, the share item always shows in the toolbar with the share icon rather
      // than in the overflow.
      if (shareMenuEnabled) {
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      } else {
        menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists; a progress request saved before
      // the menu existed is applied now.
      if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (startProgressWhenReady) {
          showRefreshAction();
        }
      } else {
        refreshMenuItem = null;

        menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
    }

  /**
   * Handles toolbar and overflow items. Items not marked handled, including the shuffle entries,
   * are also passed to the base class through the final return.
   */
  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
        case R.id.goto_current_track:
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

          handled = true;
          break;

        // Saves the scroll position and playback state before starting the expansion, which then
        // turns on the refresh progress.
        case R.id.refresh:
          savePlaybackState();

          expandPlaylist();

          getEventName();
          getActivityTitleForAnalytics();

          handled = true;
          break;

        // Repeat choices need a playlist; without one handled stays false and the base class gets
        // the item.
        case R.id.repeat_mode_all:
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

            handled = true;
          }
          break;

        case R.id.repeat_mode_off:
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);

            handled = true;
          }
          break;

        case R.id.repeat_mode_single:
          if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

            handled = true;
          }
          break;

        // Share text is built from the best source. While the service is active: the now-playing
        // text in the listening_to format, plus the uri if the current item is remote. For example
        // "Song A" with a remote item gives the formatted text, a space, then the uri. Otherwise
        // the playlist's current track goes through describeTrack, and if nothing was gathered the
        // station name is used.
        case R.id.share:
          String shareSubject = "";

          if (audioService != null && audioService.isActive()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
              shareSubject = getString(R.string.listening_to, trackName);
            }

            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null && currentItem.isRemote()) {
              if (shareSubject.length() > 0) {
                shareSubject += " ";
              }

              shareSubject += currentItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Reached only when the service is absent or inactive and the local playlist has a
            // selected track (index not -1).
            shareSubject = describeTrack(playlist.getCurrentItem());
          }

          // Covers an active service whose now-playing text is empty or no_track and whose item
          // isn't remote.
          if (shareSubject.length() == 0) {
            shareSubject = getString(R.string.listening_to, StationNames.getName(this, stationId));
          }

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);

          startActivity(shareIntent);

          handled = true;
          break;

        // These two cases leave handled false, so the final return also asks the base class after
        // the mode is applied.
        case R.id.shuffle_mode_off:
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          break;

        case R.id.shuffle_mode_on:
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
          break;

        // Stop is a start-service command carrying the service's own stop action, not a direct
        // method call.
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

            startService(intent);
          }

          handled = true;
          break;

        default:
          handled = false;
          break;
      }

      return (handled) || super.onOptionsItemSelected(item);
    }

  /**
   * Formats an item as "title (album, artist, year)" and skips missing parts; remote items get a
   * space and the uri after it. For example title "T", no album, artist "A", year "1995" gives "T
   * (A, 1995)". An item without a title uses its uri alone. The result always goes through the
   * listening_to format, even when the name stays empty, as with a null item.
   */
  private String describeTrack(AudioItem item) {
    String trackName = "";

    if (item != null) {
      if (item.title == null || item.title.length() <= 0) {
        if (item.uri != null && item.uri.length() > 0) {
          trackName = item.uri;
        }
      } else {
        trackName = item.title;

        boolean hasAlbum = (item.album != null && item.album.length() > 0);
        boolean hasArtist = (item.artist != null && item.artist.length() > 0);
        boolean hasInfo = (item.year != null && item.year.length() > 0);

        if (hasAlbum || hasArtist || hasInfo) {
          trackName += " (";

          if (hasAlbum) {
            trackName += item.album;

            if (hasArtist) {
              trackName += ", " + item.artist;
            }

            if (hasInfo) {
              trackName += ", " + item.year;
            }
          } else if (hasArtist) {
            trackName += item.artist;

            if (hasInfo) {
              trackName += ", " + item.year;
            }
          } else if (hasInfo) {
            trackName += item.year;
          }

          trackName += ")";
        }

        if (item.isRemote()) {
          if (trackName.length() > 0) {
            trackName += " ";
          }

          trackName += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, trackName);
  }

  /**
   * For dialog 2 it fills the views from the trackInfo* fields. For dialog 3 it starts the lookup
   * for pendingTrackItem. Because this runs on every showDialog, each request gets a fresh lookup
   * even when the dialog itself is cached.
   */
  @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
        // Title falls back to track_has_no_title. Each of the artist, album, year, shoutcast and
        // description sections shows its heading, divider and text only when the value is
        // non-empty, otherwise hides all three. showTrackInfo always sets artist, album and year
        // to "", so those three sections stay hidden for info it produced.
        case TRACK_INFO_DIALOG_ID:  //track info
          if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              String text = getString(R.string.track_has_no_title);

              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                text = trackInfoTitle;
              }

              textView.setText(text);
            }

            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View dividerView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(trackInfoArtist);

                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headerView != null) {
                headerView.setVisibility(View.GONE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            dividerView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(trackInfoAlbum);

                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headerView != null) {
                headerView.setVisibility(View.GONE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            dividerView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(trackInfoYear);

                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headerView != null) {
                headerView.setVisibility(View.GONE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(trackInfoShoutcast);

                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (headerView != null) {
                headerView.setVisibility(View.GONE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            dividerView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
              }

              if (textView != null) {
                textView.setText(trackInfoDescription);

                textView.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the dialog has laid out its text;
                // scrolling before layout would have no height to scroll through.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                      public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                  });
                }
                return;
              }
            } else {
              if (headerView != null) {
                headerView.setVisibility(View.GONE);
              }

              if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
              }

              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
          break;

        // Three lookup routes. Live streams query the stream uri with StreamInfoTask2, but only if
        // isNewHtml accepts it, else empty info is shown at once. Asset items are read by
        // MetadataLoader from an asset file descriptor. Everything else goes through
        // StreamInfoTask on the uri.
        case GET_TRACK_INFO_DIALOG_ID:
          final AudioItem audioItem = pendingTrackItem;

          if (audioItem != null) {
            // live streams get their info from the stream server
            if (audioItem.type.isLiveStream()) {
              // pendingTrackItem is set again so it stays non-null, and is saved, while the task
              // runs.
              if (isNewHtml(audioItem.uri)) {
                pendingTrackItem = audioItem;

                StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio81518$15(this, audioItem));
                infoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
              }

              // Empty info makes showTrackInfo use the item's own title and a blank shoutcast
              // section.
              showTrackInfo(audioItem, TrackInfo2.empty());
              return;
            }

            pendingTrackItem = audioItem;

            if (audioItem.isAsset()) {
              MetadataLoader loader = new MetadataLoader(new Radio81518$16(this, audioItem));
              infoTask = loader;

              try {
                // Asset path worked through: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                // null or empty folder leaves the uri unchanged.
                String assetPath = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }

                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              } catch (IOException e) {
                e.printStackTrace();

                // If the asset cannot be opened, the pending state is cleared and the item's own
                // info is shown. It is posted so it runs after this prepare call has returned.
                infoTask = null;
                pendingTrackItem = null;

                if (handler != null) {
                  handler.post(new Radio81518$17(this, audioItem));
                }
              }
              return;
            }

            // Non-asset, non-live items share the callback type used by the asset route, built
            // from the same activity and item.
            StreamInfoTask remoteLoader = new StreamInfoTask(new Radio81518$16(this, audioItem));
            infoTask = remoteLoader;
            remoteLoader.execute(new String[]{audioItem.uri});
            return;
          }

          // With no item to look up, the progress dialog is removed on the next loop pass rather
          // than while it is still being prepared, and a toast is shown.
          if (handler != null) {
            handler.post(new Radio81518$18(this));
          }
          break;
      }
    }

  /**
   * True only for a non-null string that differs from lastBadHtml; while lastBadHtml is null, any
   * non-null uri counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Clears the lookup state at once on the calling thread, then posts the UI work: remove the
   * progress dialog, build the title and shoutcast text, reset the other fields, and show the
   * result dialog. The post keeps dialog changes on the handler's thread and out of any dialog
   * callback in progress.
   */
  private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
    infoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      final AudioItem theItem = audioItem;
      final TrackInfo2 theInfo = trackInfo;

      Runnable ui = new Runnable() {
        public void run() {
          removeDialog(GET_TRACK_INFO_DIALOG_ID);

          String delimiter = System.getProperty("line.separator");

          // The empty check uses ==, so it matches only when the object passed in is the same
          // instance that TrackInfo2.empty() returns.
          if (theInfo == null || theInfo == TrackInfo2.empty()) {
            trackInfoTitle = theItem.title;
            trackInfoShoutcast = "";
          } else {
            // A non-empty song title goes under the item title after a blank line: item "Station"
            // with song "Live Song" gives "Station", two line separators, then "Live Song".
            trackInfoTitle = (theInfo.getSongTitle().length() > 0 ? theItem.title + delimiter + delimiter + theInfo.getSongTitle() : theItem.title);
            // Status 0 picks the offline string and any other value the online one, followed by
            // the listener counts, peak, maximum and bitrate on separate lines.
            trackInfoShoutcast = (getString(theInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                delimiter + getString(R.string.metadata_current_listeners, theInfo.currentListeners, theInfo.uniqueListeners) +
                delimiter + getString(R.string.metadata_peak_listeners, theInfo.peakListeners) +
                delimiter + getString(R.string.metadata_max_listeners, theInfo.maxListeners) +
                delimiter + getString(R.string.metadata_bitrate, theInfo.bitrate));
          }

          // These are blanked so nothing from an earlier track survives into this dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = theItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);

          isNewHtml(theItem.uri);
        }
      };

      handler.post(ui);
    }
  }

  /**
   * Static package-level entry points into private state: the first forwards to showTrackInfo, the
   * others clear the task, the pending item or the scroll offset of a given instance.
   */
  static void showLiveTrackInfo(Radio81518 radio, AudioItem item, TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio81518 radio) {
    radio.infoTask = null;
  }

  static void clearPendingTrackInfoItem(Radio81518 radio) {
    radio.pendingTrackItem = null;
  }

  static void resetTrackInfoScroll(Radio81518 radio) {
    radio.trackInfoScrollY = 0;
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist (these can be the
   * same object), stores its name under PLAYLIST_MODE in the shared audio preferences with a
   * synchronous commit, and toasts the message if one is given.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
    }

    SharedPreferences sharedPref = getAudioPreferences();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        String modeName = mode.name();
        editor.putString("PLAYLIST_MODE", modeName);
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * ringtoneTypeId carries REQUEST_SET_RINGTONE, REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM and
   * index the playlist position; both are kept in the pending fields because the permission result
   * comes back later with only the request code. Without storage permission it shows a rationale
   * dialog or asks directly; with it, the ringtone is set at once and the pending values are
   * cleared.
   */
  private void setRingtoneWithPermission(int ringtoneTypeId, int index) {
    pendingRequestCode = ringtoneTypeId;
    pendingRingtoneType = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case Dialog.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio81518.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                  break;

                case Dialog.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        // The REQUEST_SET_* value doubles as the permission request code, so
        // onRequestPermissionsResult can map it back to a ringtone type.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneTypeId);
      }
    } else {
      // Maps the request constant to the ringtone type; for example REQUEST_SET_ALARM (3) becomes
      // RingtoneManager.TYPE_ALARM.
      switch (ringtoneTypeId) {
        case REQUEST_SET_RINGTONE:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_SET_NOTIFICATION:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_SET_ALARM:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the user to open the system write-settings screen for this package. When the user
   * returns, onActivityResult checks canWriteSettings and, if it now passes, resumes with the
   * saved pending values; refusing or cancelling clears them.
   */
  private void requestWriteSettingsPermission(int ringtoneTypeId, int index) {
    pendingRequestCode = ringtoneTypeId;
    pendingRingtoneType = index;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case Dialog.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI makes the settings screen open on this app's own toggle instead of
              // the full app list.
              intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
              Radio81518.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;

            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * Both buttons share one listener, which tells them apart by the `which` value; back or
   * outside-touch dismissal goes to the cancel listener.
   */
  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Applies a repeat mode to the service through its setter and to the local playlist, stores the
   * mode name under REPEAT_MODE in the shared audio preferences, and toasts the message if one is
   * given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences sharedPref = getAudioPreferences();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        String modeValue = mode.name();
        editor.putString("REPEAT_MODE", modeValue);
        editor.commit();
      }
    }

    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Reuses one Toast, so fast repeated toggles change its text instead of stacking a new toast for
   * each call.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio81518_activity_title);
    }

  @Override
    protected String getActivityTypeForAnalytics() {
      return "Radio";
    }

  /**
   * Always gives "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Prepares an expander with this playlist's path, modes and owner but no tracks, hands its build
   * to the manager, and sends EXPAND with the resource ids of the four arrays plus the file name
   * and a save-after flag. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR
   * broadcasts that end the progress shown at the end.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81518_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio81518/radio_playlist_406541_432666_81518";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = this.getClass().getName();

    // The manager's current playlist is set before the EXPAND request is sent.
    Radio81518_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81518_track_files);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81518_track_titles);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81518_track_descriptions);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81518_track_types);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * Asks the manager to load the stored file, passing a max age. A PLAYLIST_NOT_LOADED answer
   * makes the receiver call expandPlaylist, so a failed load falls back to expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.action.LOAD", null, this, Radio81518_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then restores the saved
   * scroll. Autoplay needs both a playlist and a service: a launch index plays only when the
   * service is stopped, or paused on a different playlist, and is used up either way. For example
   * a service paused on this same playlist keeps its paused track and the index is dropped.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81518));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      boolean isSamePlaylist;
      boolean doPlay;

      if (autoPlayTrack >= 0) {
        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        doPlay = (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist));

        if (doPlay) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else {
        // Without a launch index, track 0 is played only when autoPlayPending was set; otherwise
        // nothing more happens.
        if (!autoPlayPending) {
          return;
        }

        isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        doPlay = (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist));

        if (doPlay) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Play hands this playlist to the service and sends play with the selected index and player type
   * 3. Pause and stop send the service's actions. Previous and next use the service when it is
   * playing this playlist, otherwise they only move the local selection and redraw. The two
   * indicators cycle the shuffle and repeat modes.
   */
  @Override
    public void onClick(View view) {
      if (view != null) {
        int id = view.getId();

        if (id == R.id.play) {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = (playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
          }
        } else if (id == R.id.pause) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        } else if (id == R.id.stop) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        } else if (id == R.id.prev) {
          // Only the local selection moves here when the service plays another playlist; the list
          // is redrawn so the highlight follows.
          if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.next) {
          if (isPlaylistActive()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (id == R.id.indicator_shuffle) {
          // Toggles between sequential and shuffle based on the mode getPlaylistShuffleMode
          // reports, with a toast for the new state.
          boolean isSequential = (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

          if (isSequential) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        } else if (id == R.id.indicator_repeat) {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
          // step.
          Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);

          switch (mode) {
            case OFF:
              mode = Playlist.RepeatMode.ONE_TRACK;
              setRepeatMode(mode, getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              mode = Playlist.RepeatMode.ALL_TRACKS;
              setRepeatMode(mode, getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              mode = Playlist.RepeatMode.OFF;
              setRepeatMode(mode, getString(R.string.repeat_is_off));
              break;

            default:
              break;
          }
        }
      }
    }

  /**
   * Selects the position, then needs both the adapter's item and a service before it sends play.
   * Clearing trackTitleView makes updatePlaybackUi re-read the now-playing title from the service.
   * Without a binding, the play intent also serves to bind; the UI then updates in
   * onServiceConnected instead of right away.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
      startService(intent);

      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;

        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * The playlist is handed to the manager through its static setter, then SAVE is sent with the
   * shared file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.action.SAVE", null, this, Radio81518_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Radio81518_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // hands the new playlist to the audio service, keeping the track it is playing selected
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // The index is matched only when the service's playlist does not match this.playlist but is
    // the same playlist as newPlaylist; if it is neither, the method returns and the service keeps
    // its old playlist. The service's own index is kept if it still points at the item being
    // played; otherwise that item is searched in newPlaylist, first as an item and then by uri.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();

      if (currentPlaylist != null) {
        Playlist.prepare();

        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          int currentIndex = currentPlaylist.getCurrentIndex();

          // For example the service's index is 4 but its current item now sits at 6 in the new
          // list: the index-4 item differs, so indexOf finds 6, which is then applied.
          if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);

              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }

          // -1 or an out-of-range index is not valid, so newPlaylist keeps whatever index it
          // already had.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The service's playback state is copied onto the new instance, so screens reading
        // newPlaylist.playerState see the same state as the instance it replaces.
        newPlaylist.playerState = audioService.getState();
      }

      // Every path that passes the null checks and the identity check ends here, with the service
      // using the new instance and player type 3.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and a file exists at the path
   * the cache service gives for it.
   */
  private boolean hasCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Acts only while the service plays this playlist. The title is fetched again only if
   * trackTitleView was cleared, a position of -1 shows "0:00", and while playing the one-second
   * progress tick is restarted. Removing any pending tick first keeps the ticks from doubling up.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentTime = audioService.getPosition();

        if (currentTime != -1) {
          setCurrentTimeText(TimeFormatter.format(currentTime));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * On connect it takes the service from the binder, refreshes the UI, starts blinking if paused,
   * and reconciles playlists: an empty service playlist gets ours, and a matching one replaces
   * ours so both share one instance. It then plays any pending autoplay track. A disconnect only
   * clears serviceBound.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
      public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }

    @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        // Later statements check audioService for null before each use.
        audioService = (AudioService) binder.serviceReference.get();
        serviceBound = true;

        updatePlaybackUi();

        if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }

        if (playlist != null && audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();

          if (audioPlaylist == null || audioPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          } else {
            // Adopting the service's instance means its index and player state, kept by the
            // service, show directly in the list.
            if (playlist.isSameAs(audioPlaylist)) {
              playlist = audioPlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(audioPlaylist);
              }
            }
          }

          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;

            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);

            autoPlayPending = false;
          }
        }
      }
  };

  /**
   * When the cache service connects, it keeps the service reference, marks it bound and passes it
   * two cache file names: one to preload and one to set as current.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
      public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        pendingLoader = null;
      }

    @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;

        audioCacheService = (AudioCacheService) binder.serviceReference.get();
        cacheBound = true;

        audioCacheService.preload("audio_cache.dat");

        audioCacheService.setCurrentFile("Radio81518_cache.dat");
      }
  };

  /**
   * Exactly one of play and pause is visible. Pause shows only when the service is playing and
   * playing this playlist; for example playing another playlist leaves play visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingOrPaused = isPlaying && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingOrPaused) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingOrPaused) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Updates the seek bar (if one was found) and the time text from the service position, -1
   * showing as "0:00", and posts itself again after 1000 ms only while the service is still
   * playing, so the tick stops on its own after a pause or stop.
   */
  private Runnable progressRunnable = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int progress = audioService.getPosition();
          if (progress != -1) {
            setCurrentTimeText(TimeFormatter.format(progress));
          } else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Each tick flips the time text's visibility. Since timeVisible starts false, the first tick
   * hides the text. The Paused state starts it; Preparing, Stopped and Playing stop it and force
   * the text visible.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
    public void run() {
      if (timeCurrentView != null) {
        int visibility = (timeVisible ? View.VISIBLE : View.INVISIBLE);

        timeCurrentView.setVisibility(visibility);

        timeVisible = !timeVisible;
      }

    }
  });

  private boolean timeVisible = false;

  /**
   * Lazy lookup; onStop does not clear this view, unlike the title view.
   */
  private void setCurrentTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText is updated even when no title view exists, so the saved state always holds the
   * latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The gate used for service-driven UI: the service must exist and be playing a playlist isSameAs
   * this one.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist())));
  }

  /**
   * Before API 23 there is no write-settings permission, so this counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Negative positions such as RecyclerView.NO_POSITION are ignored.
   */
  @Override
    public final void onTrackClick(int position) {
      if (position < 0) {
        return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
    }

  /**
   * The playlist position goes in as each entry's item id, which onContextItemSelected reads back.
   * Track info is offered only for a non-null item, and the ringtone entry also requires
   * telephony.
   */
  @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(MENU_GROUP_GOTO_ALBUM, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
          menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
          menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
          menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
      }
    }

  /**
   * A shared file kept apart from the getPreferences file that savePlaybackState and
   * restoreScrollPosition use.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Order of preference: the local playlist's mode, then the service's mode, then SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode() {
    Playlist.ShuffleMode result = null;

    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      } else if (audioService != null) {
        result = audioService.getShuffleMode();
      } else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return result;
  }

  /**
   * Scrolls to the saved first-visible position, 0 when none was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

    if (sharedPref != null) {
      int index = sharedPref.getInt(LIST_INDEX_PREF, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Saves the first fully visible row; NO_POSITION, from an empty list or no row fully visible,
   * becomes 0. With a playlist it also saves its player state name and current index. commit
   * writes synchronously before returning.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();

        if (editor != null) {
          editor.putInt(LIST_INDEX_PREF, index);

          if (playlist != null) {
            editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Expands the refresh action view when the item exists; otherwise it only sets the flag that
   * onCreateOptionsMenu reads.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Always clears the deferred flag, so a progress request that was never shown can't come back
   * when the menu is next built.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Binds to the audio service with a START intent and player type 3 unless already bound or
   * binding, registers the three local receivers that onStop removes, and refreshes the UI from
   * whatever service state is already known.
   */
  @Override
    public void onStart() {
      super.onStart();

      preferredPlayer = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding) {
        serviceBinding = true;

        Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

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
        IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_LOADED");

        filter.addAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver = new PlaylistManagerReceiver();

        if (playlistManagerReceiver != null) {
          localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
      }

      updatePlaybackUi();
    }

  /**
   * For expandable playlists only: refreshes ads and asks the manager for its status. EXPANDED
   * starts a new expansion; SAVED reloads the file with the one-day max age of 86400000 ms.
   */
  @Override
    protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
        AdManager.refresh();

        PlaylistStatus status = Radio81518_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
          expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
          loadPlaylist(86400000L);
        }
      }
    }

  @Override
    public void onResume() {
      super.onResume();
    }

  /**
   * Scroll position and playback state are saved on every pause.
   */
  @Override
    public void onPause() {
      super.onPause();

      savePlaybackState();

      retainingConfig = false;
    }

  @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

  @Override
    public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

  @Override
    public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
    }

  /**
   * The pending lookup item, dialog flag and dialog text are saved so onCreate can restore them.
   * The scroll offset is read from the live dialog view only while it shows; otherwise no scroll
   * key is written and restore falls back to 0.
   */
  @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null) {
        outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingTrackItem);
      }

      outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);

      outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);

      if (showingTrackInfo && trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();

          outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
        }
      }

      outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);

      outState.putBoolean(START_PROGRESS_WHEN_READY_STATE, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
      outState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);

      outState.putString(STATUS_TEXT_STATE, statusText);
    }

  @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds, unregisters all three receivers and drops the title and seek bar views so
   * they are looked up again; the refresh progress is hidden.
   */
  @Override
    public void onStop() {
      super.onStop();

      if (playlistExpandable && !Radio81518_PlaylistManager.isSavingOrExpanding(this)) {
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

      trackTitleView = null;

      seekBar = null;

      hideRefreshAction();
    }

  /**
   * The lookup is cancelled and the service reference dropped before super.onDestroy.
   */
  @Override
    public void onDestroy() {
      if (infoTask != null) {
        infoTask.cancel(true);
        infoTask = null;
      }
      pendingTrackItem = null;

      audioService = null;

      super.onDestroy();
    }

  @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
    }

  @Override
    protected void onUserLeaveHint() {
    }

  @Override
    protected boolean isDetailActivity() {
      return false;
    }

  @Override
    protected boolean isParentReachable() {
      return materialHelper.isReachable(this, "material");
    }

  @Override
    public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

  @Override
    protected boolean getHandleCustomWindowColor() {
      return false;
    }

  /**
   * -1 means no background color, and the controls keep theirs; the text color goes through
   * applyThemeColors, where -1 falls back to the toolbar theme.
   */
  @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
        controlsBackgroundColor = backgroundColor;

        LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

        if (controlsView != null) {
          controlsView.setBackgroundColor(controlsBackgroundColor);
        }
      }

      applyThemeColors(textColor);
    }

  /**
   * Picks textColor from the argument or the toolbar theme, sets tintColor from it (replaced by
   * the theme accent when a toolbar theme exists), then colors the play, pause and stop icons and
   * the title and time text. SRC_IN paints the color over each icon's opaque pixels only.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        textColor = color;
      }
    } else {
      textColor = color;
    }

    tintColor = textColor;

    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(textColor);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(textColor);
    }

    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reacts to audio service broadcasts only while the service plays this playlist; all others are
   * ignored. Every state change ends with a list redraw, so row highlights follow playback.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
      public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (!isPlaylistActive()) {
          return;
        }

        if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
          intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

          // The state comes as an enum name; a missing or unknown name makes valueOf throw.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows the service's now-playing text and the pause button, stops the
            // blink, and resets progress to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;

            // The seek bar is looked up only in this case. Stop resets progress and buttons and
            // blanks the title unless it already reads no_track.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");

              updatePlayPauseButtons(false);
              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            // Playing refreshes the UI, which also restarts the one-second tick.
            case Playing:
              updatePlaybackUi();

              updatePlayPauseButtons(true);

              if (blinkTimer != null && timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;

            // Paused shows play and starts the blinking time text.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;

            default:
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
          // A missing position extra counts as 0.
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);

            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          } else {
            int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

          // Empty text becomes no_track. Non-empty text is blanked while the service is stopped,
          // unless the title already reads no_track; for example stopped with title "Song A" and
          // new text "Song B" gives "".
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }

          setTrackTitle(text);
        } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {

          // A non-null error message replaces the track title.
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

        if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
        }
      }
  }

  /**
   * Handles playlist manager results. A loaded or expanded playlist replaces `playlist`, takes
   * over the previous repeat and shuffle modes and is synced with the service. A failed load
   * starts an expansion, and an expansion error hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
          // Worked out before `playlist` is replaced, while it still refers to the old instance:
          // true when the service has no playlist or one isSameAs the old one.
          boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
          Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
          Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

          Playlist audioPlaylist = Radio81518_PlaylistManager.getCurrentPlaylist();

          // The manager's playlist replaces ours; the modes read from the old instance are copied
          // across so a reload doesn't reset them.
          if (audioPlaylist != null) {
            playlist = audioPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncPlaylistWithService(playlist);

            refreshPlaylistView();

            savePlaylist();

            // The service gets the new instance again, which covers the case where it had no
            // playlist, as syncPlaylistWithService does nothing then.
            if (isPlayingPlaylist) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        } else if ("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
          // A failed load falls back to building the playlist by expansion.
          expandPlaylist();
        } else if ("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          // Same steps as the loaded case, minus the save, since the EXPAND request already asked
          // the manager to save after expanding, and this one ends the refresh progress.
          boolean isPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
          Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
          Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

          Playlist audioPlaylist = Radio81518_PlaylistManager.getCurrentPlaylist();

          if (audioPlaylist != null) {
            playlist = audioPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;

            syncPlaylistWithService(playlist);

            refreshPlaylistView();

            if (isPlayingPlaylist) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
            }
          }

          hideRefreshAction();
        } else if ("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.zalrabex.music90s.radio.Radio81518.PlaylistManager.broadcast.ERROR".equals(action)) {
          // Only ERROR_EXPANDING has an effect, hiding the refresh progress; other statuses are
          // ignored.
          String statusExtra = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

          if (statusExtra != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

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

  /**
   * Background check that reconciles the cache service's entries for each playlist item with the
   * files on disk and, when the audio service exists, with its playback state. It returns true if
   * any entry changed, and onPostExecute then redraws the list. Each loop checks isCancelled
   * before every item.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio81518 activity;

    @Override
      protected final Object doInBackground(Object[] params) {
        Playlist tracks = activity.playlist;
        boolean result = false;

        if (tracks != null && activity.audioCacheService != null) {
          // A cached entry stays flagged only when NetworkState reports a connection and its file
          // exists; otherwise the flag is cleared.
          boolean cacheDownloadEnabled = NetworkState.isConnected();
          boolean allowQueue = NetworkState.isDownloadAllowed();

          if (activity.audioService != null) {
            boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            // Off the current playlist, each item is compared with AudioItem.empty() instead of
            // the service's item.
            AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

            int itemCount = activity.playlist.size();

            for (int i = 0; i < itemCount && !isCancelled(); i++) {
              AudioItem item = activity.playlist.getItem(i);

              if (item != null) {
                String uri = item.uri;
                boolean isCurrentItem = item.isSameAs(currentItem);

                if (activity.audioCacheService.hasItem(uri)) {
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                  if (cacheItem.cached) {
                    if (!(cacheDownloadEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                      activity.audioCacheService.setItemFlag(uri, false);

                      result = true;
                    }
                  } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // A DOWNLOADED entry not flagged as cached gets the flag if its file exists
                    // and the network is connected, else it goes back to NONE; either way it
                    // counts as a change.
                    if (cacheDownloadEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                      activity.audioCacheService.setItemFlag(uri, true);
                    } else {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }

                    result = true;
                  }

                  CacheItem.CacheState itemState = cacheItem.state;

                  // Queued entries start downloading only when downloads are allowed and the item
                  // is downloadable and not a live stream.
                  if (allowQueue && itemState == CacheItem.CacheState.QUEUED) {
                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                      activity.audioCacheService.downloadFile(item.uri);
                    }
                  } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                      (!isCurrentPlaylist || !isCurrentItem)) {
                    // A PLAYING or STREAMING status left on an item the service isn't playing
                    // becomes STOPPED.
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                    result = true;
                  }
                }

                // The current item's status follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (isCurrentPlaylist && isCurrentItem) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    }
                  } else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  } else {
                    // Neither playing nor paused: the status is left alone and no change is
                    // counted.
                    continue;
                  }

                  result = true;
                }
              }
            }
          } else {
            // Without a service only cached flags are checked: same rules as above, with no
            // play-state or queue handling.
            int itemCount = activity.playlist.size();

            for (int i = 0; i < itemCount && !isCancelled(); i++) {
              AudioItem item = activity.playlist.getItem(i);

              if (item != null) {
                String uri = item.uri;

                if (activity.audioCacheService.hasItem(uri)) {
                  CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                  if (cacheItem.cached) {
                    if (cacheDownloadEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                      continue;
                    }

                    activity.audioCacheService.setItemFlag(uri, false);
                  } else {
                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                      continue;
                    }

                    if (cacheDownloadEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                      activity.audioCacheService.setItemFlag(uri, true);
                    } else {
                      activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                  }

                  result = true;
                }
              }
            }
          }
        }

        return result;
      }

    /**
     * The background result is unboxed as a Boolean; the list is redrawn only when the task wasn't
     * cancelled, something changed and the list still exists.
     */
    @Override
      protected final void onPostExecute(Object result) {
        Boolean updatedDownloads = (Boolean) result;

        if (!isCancelled() && updatedDownloads && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

    @Override
      protected final void onCancelled() {
      }
  }

  /**
   * Permission request codes; setRingtoneWithPermission and onRequestPermissionsResult map each
   * one to a RingtoneManager type.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  /**
   * -1 in both means no ringtone request is waiting.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;

  /**
   * Back from the write-settings screen: if writing is now allowed and a request is still waiting,
   * it resumes through setRingtoneWithPermission, which may still ask for storage permission;
   * otherwise the waiting request is dropped.
   */
  @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
          }
        } else {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }

      super.onActivityResult(requestCode, resultCode, data);
    }

  /**
   * Maps the request code back to a ringtone type and sets it for the saved position if the first
   * result is granted. An empty grantResults, as from an interrupted request, counts as denied.
   * The pending values are cleared afterwards whatever the code was.
   */
  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
          }
          break;

        case REQUEST_SET_NOTIFICATION:
          {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
          }
          break;

        case REQUEST_SET_ALARM:
          {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
          }
          break;

        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }

  /**
   * The item id is the playlist position stored by onCreateTrackContextMenu; -1 goes to the base
   * class. Each group's action looks up its item by that position.
   */
  @Override
    public boolean onContextItemSelected(MenuItem item) {
      int id = item.getItemId();

      if (id == -1) {
        return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
        // Only records the item and shows the progress dialog; the lookup itself starts in
        // onPrepareDialog.
        case MENU_GROUP_GOTO_ALBUM:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              pendingTrackItem = audioItem;

              showDialog(GET_TRACK_INFO_DIALOG_ID);
            }
          }
          break;

        // Ringtone, notification and alarm all need write-settings access first and then storage
        // permission, with the pending fields carrying the choice across both steps.
        case MENU_GROUP_SET_RINGTONE:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_SET_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
            }
          }
          break;

        case MENU_GROUP_SET_NOTIFICATION:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, id);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
            }
          }
          break;

        case MENU_GROUP_SET_ALARM:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_SET_ALARM, id);
            } else {
              requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
            }
          }
          break;

        case MENU_GROUP_SHARE:
          if (shareEnabled) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);

              if (audioItem != null) {
                String shareSubject = describeTrack(audioItem);

                // describeTrack always returns its listening_to-formatted text, so the
                // station-name text is used only if that formatted result is empty.
                if (shareSubject.length() == 0) {
                  shareSubject = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareSubject);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // Download-and-play applies only to downloadable items that aren't live streams. A play
        // intent with the track index, player type, playlist id, manager prefix, title and a
        // wrapped load intent becomes a PendingIntent for the cache service to fire later.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets its own IdGenerator.nextId() value. PendingIntents that
              // differ only in extras count as the same one, so sharing a code could mix up the
              // play and load intents.
              int requestCode = IdGenerator.nextId();
              String title = audioItem.title;

              Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81518_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
              }

              Intent loadIntent = Radio81518_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              // The load intent gets its own request code from IdGenerator, separate from the play
              // intent's.
              playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (autoplayIntent != null) {
                // A bound cache service is called directly; otherwise the download goes as a
                // DOWNLOAD start command carrying the uri and the autoplay PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                  Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);

                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Same eligibility as download-and-play but without autoplay, either directly or through a
        // DOWNLOAD start command.
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService == null) {
                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

                startService(intent);
              } else {
                audioCacheService.downloadFile(audioItem.uri);
              }
            }
          }
          break;

        // Cancelling needs a bound cache service; there is no start-command fallback here.
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Play and stream both go through playTrack.
        case MENU_GROUP_PLAY:
        case MENU_GROUP_STREAM:
          playTrack(id);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop act only when the service plays this playlist and the chosen row is its
        // current track.
        case MENU_GROUP_PAUSE:
          if (audioService != null && playlist != null) {
            boolean isPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));

            if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null) {
            boolean isPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));

            if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;

        // For the track now playing, playback stops before its cache size is set to 0 (through the
        // bound cache service if present); for other rows the size is reset only when the cache
        // service is bound. The list is redrawn when anything changed.
        case MENU_GROUP_DELETE_CACHE_ITEM:
          boolean refreshRecyclerView = false;

          if (audioService != null && playlist != null) {
            boolean isPlayingPlaylist = (playlist.isSameAs(audioService.getPlaylist()));

            if (isPlayingPlaylist && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              audioService.stopPlayback();

              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(id), 0);
              }

              refreshRecyclerView = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(id), 0);

              refreshRecyclerView = true;
            }

            if (refreshRecyclerView) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached file directly or through a DELETE start command when the cache
        // service isn't bound.
        case MENU_GROUP_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
              if (audioCacheService == null) {
                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);

                startService(intent);
              } else {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(item);
      }

      return true;
    }

  /**
   * Needs mounted external storage, a playlist and a valid position. Live streams are refused for
   * every type, and the ringtone type also needs telephony. A passing item goes to
   * SetRingtoneService with its folder and type; each failure shows its own toast.
   */
  private void setRingtone(int position, int ringtoneTypeId) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;

        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,  getRingtoneTypeName(ringtoneTypeId)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneTypeId == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeId);

            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,  getRingtoneTypeName(ringtoneTypeId)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws for any other value;
   * setRingtone's callers in this class pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneTypeId) {
    int stringId = 0;

    switch (ringtoneTypeId) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneTypeId)));
    }

    return getString(stringId);
  }
}
