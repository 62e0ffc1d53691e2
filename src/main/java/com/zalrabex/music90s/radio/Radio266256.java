/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents and sharing the Playlist object with it. The playlist
 * is either built at once from array resources or obtained from the playlist manager service,
 * which loads a saved file or expands the track arrays and reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the player service and registers the
 * receivers, and onStop undoes both; whichever comes later, the service connection or the
 * playlist, starts any pending autoplay track. AudioServiceReceiver mirrors playback state into
 * the title, time label, buttons and list rows. Row context menus start ringtone, share,
 * track-info and cache actions; the permission steps keep their request code and row position in
 * fields until the system returns a result.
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
 * Listens for its own control-button clicks and for PlaylistAdapter row clicks and context menus,
 * which is why refreshPlaylistView passes this activity to the adapter three times.
 */
public class Radio266256 extends AndromoActivity implements View.OnClickListener , PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean DEBUG = true;
  /**
   * Static, so every instance of this activity shares one helper; in this class only
   * isParentReachable uses it.
   */
  private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  /**
   * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved as
   * "StatusText" and compared with the no_track string to decide whether a Stopped state clears
   * the title.
   */
  private String statusText;

  /**
   * Set in onCreateOptionsMenu only while needsRefresh is true and null otherwise, so the refresh
   * animation methods do nothing to the menu when it is null.
   */
  private MenuItem refreshMenuItem;
  /**
   * True means a refresh animation was requested before the menu existed; onCreateOptionsMenu then
   * starts it. startRefreshAnimation sets it back to false once the action view has really been
   * expanded.
   */
  private boolean refreshInProgress;
  /**
   * True when the playlist can be expanded, which keeps the refresh item in the options menu.
   */
  private boolean needsRefresh;

  /**
   * -1 means no station has been chosen; onCreate replaces it with the default index from
   * StationNames, and the share actions use it for fallback text.
   */
  int stationId = -1;
  private int toolbarColor;

  // Local broadcast receivers for updates from the services
  private AudioServiceReceiver audioReceiver;
  /**
   * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
   * them and nulls the fields, so every start registers fresh receivers exactly once.
   */
  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * onStop cancels this task and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads the scroll position from it.
   */
  private View trackInfoView;
  /**
   * True while the track-info dialog is up; its OK button and cancel both clear it. It is saved
   * across recreation and, when set, makes onCreate reload the playlist with no age limit.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * These strings are filled by showTrackInfo and restored from the Bundle. onPrepareDialog hides
   * the heading, line and text of any section whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is parcelled under "GettingTrackInfo" so that the
   * fetch can be started again after recreation, and it must be set before
   * DIALOG_GETTING_TRACK_INFO is shown.
   */
  AudioItem pendingItem;
  /**
   * The running info lookup. It is cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask pendingTask;

  /**
   * Volatile because it may be read off the UI thread. isTrackInfoHtmlNew compares a stream URI
   * with it, and it is saved under "LastBad7Html".
   */
  volatile String lastTrackInfoHtml;

  /**
   * Tells whether the playlist comes through the playlist manager. It controls the reload in
   * onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the service and the playlist are ready. Each autoplay
   * path clears it after use.
   */
  private boolean autoPlayPending;
  /**
   * onRetainCustomNonConfigurationInstance sets it to true and onPause sets it back to false.
   */
  private boolean retainingConfig;

  /**
   * The one file name given to the playlist manager for load, expand, save and the reload intent
   * used by play-from-file.
   */
  private static final String PLAYLIST_FILENAME = "Radio266256_playlist.json";
  /**
   * Lower-cased for getEventName and returned as the analytics activity type.
   */
  private static final String ACTIVITY_NAME = "Radio";

  /**
   * Both fields hold -1 when no ringtone request is pending. onActivityResult retries only when
   * both are set, and every result or cancel path puts them back to -1.
   */
  private int pendingRequestCode = -1;    // Store pending permission request
  private int pendingRingtoneType = -1;   // Store the list position of the item to set

  /**
   * type is one of the MMC_*_PERMISSION_REQUEST codes and also serves as the runtime permission
   * request code, so onRequestPermissionsResult can tell the ringtone type from it. If storage
   * permission is already granted the ringtone is set at once; otherwise a rationale dialog or the
   * system prompt is shown and the result arrives later.
   */
  private void setRingtoneWithPermission(int type, int position)
  {
    // Stored before any branch because the dialog listener and the permission callback run later
    // and read these fields rather than the arguments.
    pendingRequestCode = type;
    pendingRingtoneType = position;

    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // True when the user has refused before. A dialog explains the request first, and the
      // permission is asked for only if OK is pressed.
      if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
      {
        showPermissionDialog( getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                  @Override public void onClick(DialogInterface dialog,int which)
                  {
                    switch(which)
                    {
                      case DialogInterface.BUTTON_POSITIVE: // re-request permission
                        // Passes the stored code so that onRequestPermissionsResult sends the
                        // answer to the matching ringtone type.
                        ActivityCompat.requestPermissions(
                                Radio266256.this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                        break;

                      // Cancel or any other button drops the pending request, so no later callback
                      // acts on it.
                      case DialogInterface.BUTTON_NEGATIVE: // do nothing
                      default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener()
                {
                  // Closing the dialog with back or a touch outside counts the same as Cancel.
                  @Override public void onCancel(DialogInterface dialog)
                  {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                  }
                } );
      }

      else { ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type); }
    }

    else // permission granted
    {
      // Maps the request code to the type value: 1 becomes RINGTONE 1, 2 becomes NOTIFICATION 2,
      // and 3 becomes ALARM 4. Any other code sets nothing and only clears the pending state.
      switch (type)
      {
        case MMC_RINGTONE_PERMISSION_REQUEST:
          setRingtoneForItem(position, RINGTONE_TYPE_RINGTONE);
          break;

        case MMC_NOTIFICATION_PERMISSION_REQUEST:
          setRingtoneForItem(position, RINGTONE_TYPE_NOTIFICATION);
          break;

        case MMC_ALARM_PERMISSION_REQUEST:
          setRingtoneForItem(position, RINGTONE_TYPE_ALARM);
          break;
      }

      // Clear pending request
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxAge as the extra named
   * for milliseconds. Nothing is returned here; the outcome arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    // Load the playlist from the playlist manager
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.LOAD", null, this, Radio266256_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Builds share text in the form "title (album, artist, year)", adding the URI for remote items.
   * For example, title "Song", an empty album, artist "A" and year "1995" give "Song (A, 1995)".
   * With no title the URI is used instead. A null item leaves an empty name, and the result is
   * always formatted through the listening_to string.
   */
  private String getNowPlayingText(final AudioItem playingItem)
  {
    String trackName = "";
    if (playingItem != null)
    {
      trackName = playingItem.title;
      if (trackName != null && trackName.length() > 0)
      {
        String trackAlbum = playingItem.album;
        String trackArtist = playingItem.artist;
        // The third part of the parentheses comes from the item's year field.
        String shoutcastTrack = playingItem.year;
        boolean usingAlbum = (trackAlbum != null && trackAlbum.length() > 0);
        boolean usingArtist = (trackArtist != null && trackArtist.length() > 0);
        boolean usingShoutcastTrack = (shoutcastTrack != null && shoutcastTrack.length() > 0);
        // Parentheses are added only when at least one part is non-empty. Parts are joined with ",
        // " in the order album, artist, year, so empty parts leave no stray commas.
        if (usingAlbum || usingArtist || usingShoutcastTrack)
        {
          trackName += " (";
          if(usingAlbum)
          {
            trackName += trackAlbum;
            if (usingArtist)
            {
              trackName += ", " + trackArtist;
            }
            if (usingShoutcastTrack) { trackName += ", " + shoutcastTrack; }
          }
          else
            if (usingArtist)
            {
              trackName += trackArtist;
              if (usingShoutcastTrack)
              {
                trackName += ", " + shoutcastTrack;
              }
            }
            else
              if (usingShoutcastTrack) { trackName += shoutcastTrack; }
          trackName += ")";
        }
        // Remote items get a space and then their URI, giving for example "Song (A) " followed by
        // the URI.
        if (playingItem.isRemote())
        {
          if (trackName.length() > 0) { trackName += " "; }
          trackName += playingItem.uri;
        }
      }

      else
      {
        // Without a title the URI stands alone, and a null URI becomes "" so the formatted text
        // never reads "null".
        trackName = playingItem.uri;
        if (trackName == null || trackName.length() == 0) { trackName = ""; }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * These also serve as runtime permission request codes, so they must stay different from each
   * other and from any code the base class handles in onRequestPermissionsResult.
   */
  final static int MMC_RINGTONE_PERMISSION_REQUEST = 1;
  final static int MMC_NOTIFICATION_PERMISSION_REQUEST = 2;
  final static int MMC_ALARM_PERMISSION_REQUEST = 3;

  /**
   * Type values sent to SetRingtoneService and accepted by getRingtoneTypeName. ALARM is 4 and not
   * 3, so a request code cannot be passed on as a type; it goes through a switch first.
   */
  private final static int RINGTONE_TYPE_RINGTONE = 1;
  private final static int RINGTONE_TYPE_NOTIFICATION = 2;
  private final static int RINGTONE_TYPE_ALARM = 4;

  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * A single Toast is reused, so a new message replaces the one on screen instead of queuing
   * behind it.
   */
  private Toast toast = null;

  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * Keys in this activity's own preferences, written by savePlaylistState. Only PREF_LIST_INDEX is
   * read back in this class.
   */
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_CURRENT_TRACK = "currentTrack";

  // Audio player service support

  private AudioService audioService;
  /**
   * serviceBound is true from onServiceConnected until onStop unbinds. bindRequested stops onStart
   * and playTrack from calling bindService again while a bind is still pending. onStop resets
   * both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected( ComponentName className, IBinder service )
    {
      // The binder holds a reference to the service that can yield null, which is why later code
      // checks audioService for null.
      audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
      serviceBound = true;
      // Runs first because notification controls may have changed the playback state while the
      // activity was unbound.
      syncPlaybackUi(); // Update playing state if changed (e.g. by notification button)
      // On reconnecting to paused playback of this playlist, the time label starts blinking again.
      if (audioService != null && isPlaybackForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        if (blinkController != null) { blinkController.start(); }
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, gets ours. If the service already plays the
        // same content, we take the service's instance so both share one current index and state,
        // and the adapter is pointed at it as well.
        if (servicePlaylist == null || servicePlaylist.size() == 0) { audioService.setPlaylist(playlist); audioService.playerType = 3; audioService.setAutoPlay( /* cancel autoplay */ false ); }

        else  if (playlist.isSameAs(servicePlaylist))
              {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay( /* cancel autoplay */ false );
                PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
              }


        // An AutoPlayTrack index from the launching intent wins over autoPlayPending. Both are
        // cleared after use, so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else
        {
          if (autoPlayPending)
          {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected( ComponentName className )
    {
      // The service reference is kept, so it can be used again when the service restarts.
      serviceBound = false;
    }
  };

  // Audio cache service support

  private boolean cacheBound = false;

  private AudioCacheService cacheService;

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service )
    {
      // Sets the cache service's current file and preloads this activity's own cache file as soon
      // as the binding exists.
      cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Radio266256_cache.dat");
    }

    @Override
    public final void onServiceDisconnected( ComponentName className )
    {
      cacheBound = false;
      // The loader goes with the connection.
      trackLoader = null;
    }
  };

  /**
   * These flags decide which context-menu entries are added and which selections are acted on.
   * Nothing in this class changes them, so only the track-info and share entries appear.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;

  /**
   * The views are looked up lazily. onStop nulls trackTitleView and seekBar so the next start
   * looks them up again. seekBar is assigned only when a Stopped broadcast arrives.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private PendingLoader trackLoader;
  /**
   * May be replaced by the manager's playlist or by the service's own instance.
   * isPlaybackForPlaylist compares it with the service's playlist by content.
   */
  private Playlist playlist;

  // Status text

  private void setTrackTitle( final String text )
  {
    // The text is recorded before the view lookup, so it survives and can be saved even while the
    // layout has no title view.
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  // Current time view

  private void setCurrentTimeText( final String text )
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  // Handling of flashing for the current track time view when paused

  private boolean labelVisible = false;

  /**
   * Each tick toggles the time label between visible and invisible. It starts when playback
   * pauses; Preparing, Stopped and Playing stop it and force the label back to VISIBLE, because a
   * toggle can leave it hidden.
   */
  private BlinkController blinkController = new BlinkController(
          new Runnable()
          {
            @Override
            public void run()
            {
              if (currentTimeView != null)
              {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
              }
            }
          }
          );

  /**
   * The pause button shows only while the service is playing and the playlist it holds matches
   * ours. When the service plays another screen's playlist, the play button shows even during
   * playback.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlaybackForPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Sets the local current index and takes the item from the adapter. If both the item and the
   * service exist, it hands over the playlist and sends a play intent with the index. When the
   * service is null nothing starts; the autoplay paths try again once the service connects.
   */
  private void playTrack(int index)
  {
    if (playlist != null) { playlist.setCurrentIndex(index); }
    AudioItem audioItem = null;
    // recyclerView is assigned in onCreate; this method relies on it being set.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) { audioItem = (AudioItem) adapter.getItem(index); }

    // Start playback of the selected track.
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay( /* cancel autoplay */ false );
      // The service supplies its own play action and class. startService keeps playback running
      // after this activity unbinds.
      Intent graphicIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      graphicIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
      startService(graphicIntent);
      // syncPlaybackUi rewrites the title only when this field is null, so clearing it lets the
      // next sync show the new track's text.
      trackTitleView = null; // Accept new text
      if (!serviceBound) {
        bindRequested = true;
        // The same play intent is used for binding, so the connection callback later adopts the
        // playlist and updates the UI.
        bindService(graphicIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        syncPlaybackUi();
      }
    }
  }

  /**
   * Registers an empty expander (name, shuffle mode, repeat OFF, owner) as the manager's current
   * playlist, then sends EXPAND with the resource ids of the track arrays and asks for a save
   * afterwards. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, stops the animation started
   * here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio266256_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio266256/radio_playlist_406541_432666_266256";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    // Repeat starts OFF; the receiver then keeps the current playlist's repeat mode.
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // Set before startService so the static current playlist is in place when the manager handles
    // EXPAND.
    Radio266256_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266256_track_files);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266256_track_titles);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266256_track_descriptions);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266256_track_types);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and swaps in the playlist on later calls, then restores
   * the scroll position. After that it runs any pending autoplay, but only if the service is
   * stopped, or paused on a different playlist, so playback already running this list is not
   * restarted.
   */
  private void refreshPlaylistView()
  {
    // Before onCreate assigns the list there is nothing to refresh.
    if (recyclerView == null) { return; }

    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_radio266256);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) { adapter.setPlaylist(playlist); }
    }

    restoreListScroll(); // Restore list scroll position

    // onServiceConnected runs the same autoplay step, so the track starts when the later of the
    // playlist and the service becomes available.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && !sameServicePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        // Cleared even when nothing was played, so the requested track is tried only once.
        autoPlayTrack = -1;
      }
      else
      {
        // With no pending autoplay it returns early and leaves autoPlayPending as it is, which is
        // false.
        if (!autoPlayPending)
        {
          return;
        }
        boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && !sameServicePlaylist))
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAppPreferences()
  {
    // A fixed, private preferences file that holds PLAYLIST_MODE and REPEAT_MODE as enum names.
    return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Uses the local playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
   * The stored PLAYLIST_MODE preference is not read here.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
    }
    return shuffleMode;
  }

  /**
   * Sets the mode on both the local and the service playlist, which may be the same object, and
   * saves its name with commit, which writes synchronously. A toast appears only for a non-empty
   * msg; the options-menu items pass null.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
    {
      showToast(msg);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String msg)
  {
    // The service gets the mode through its setter, while the local playlist's field is assigned
    // directly; both are set so they agree whichever one plays.
    if (audioService != null) { audioService.setRepeatMode(mode); }
    if (playlist != null)     { playlist.repeatMode = mode; }

    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
    {
      showToast(msg);
    }
  }

  // Restores the list scroll position saved by savePlaylistState().

  private void restoreListScroll()
  {
    // getPreferences keeps a store per activity. With no saved index the list scrolls to position
    // 0.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      final int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first completely visible row, plus the player state name and current index when a
   * playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
   * visible, for example on an empty list, and that is stored as 0.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == -1) { topIndex = 0; }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(Radio266256.PREF_LIST_INDEX, topIndex);
          if (playlist != null)
          {
            editor.putString(Radio266256.PREF_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(Radio266256.PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void showToast(final String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        // The toast is created once with empty text; later calls only change its text and show it
        // again.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * A themeColor of -1 means the text colour is taken from the toolbar theme attribute; if that
   * attribute resolves to 0, primaryColor keeps its earlier value. The secondary colour is the
   * theme accent derived from primaryColor. The play, pause and stop icons and the title and time
   * texts are then tinted with primaryColor.
   */
  private void applyThemeColors(int themeColor)
  {
    if (themeColor == -1)
    {
      final int rid = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
      if (rid != 0)
      {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, rid));
      }
    }
    else
    {
      primaryColor = themeColor;
    }

    secondaryColor = primaryColor;
    final int rid = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
    if (rid != 0)
    {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, rid), primaryColor);
    }

    final ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(primaryColor);
    }

    // This local hides the field of the same name, so the lookup here does not fill the cached
    // currentTimeView.
    final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(primaryColor);
    }

    final ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null)
    {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and, for the ringtone type only, that the device has phone service.
   * Each failed check shows a toast and returns. Otherwise SetRingtoneService receives the item,
   * folder and type, and its result broadcasts go to SetRingtoneReceiver.
   */
  private void setRingtoneForItem(int position, int type)
  {
    if (!isExternalStorageMounted())
    {
      // getRingtoneTypeName throws for unknown types; the callers pass only the three
      // RINGTONE_TYPE constants.
      String typeName = getRingtoneTypeName(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
      return;
    }

    if(playlist == null) { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); return; }

    AudioItem item = null;
    if (playlist.isValidIndex(position)) { item = playlist.getItem(position); }

    if(item == null) { Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); return; }

    if(item.type.isLiveStream()) { Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show(); return; }
    // Only the ringtone needs telephony; notification and alarm sounds can still be set on devices
    // without a phone.
    if(!hasPhoneService()&&type== RINGTONE_TYPE_RINGTONE) { Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); return; }


    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);

  }

  // Applies a newly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // If the service's playlist no longer matches the old local one but has the same content as
    // the new one, the service's current track is found in the new list. The service's index is
    // reused if it still points at the service's current item; otherwise the item is searched for,
    // then its URI. For example, if the current track sits at index 6 in the new list, index 6
    // becomes current.
    if (audioService != null && newPlaylist != null)
    {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null)
      {
        Playlist.prepare();
        if (!svcPlaylist.matches(playlist))
        {
          if (!svcPlaylist.isSameAs(newPlaylist))
          {
            // The service is playing something unrelated, so its playlist is left alone.
            return;
          }
          int syncIndex = svcPlaylist.getCurrentIndex();
          if (syncIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(syncIndex), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              syncIndex = newPlaylist.indexOf(current);
              if (syncIndex == -1)
              {
                syncIndex = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              syncIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(syncIndex))
          {
            newPlaylist.setCurrentIndex(syncIndex);
          }
        }
        // The state is copied so that the new list shows playing or paused like the service.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Adopts the playlists the manager produces and keeps the user's repeat and shuffle modes.
   * LOADED also saves the playlist back through the manager and restarts the blink when paused.
   * NOT_LOADED starts an expansion, and only an ERROR carrying ERROR_EXPANDING does anything else.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before playlist is replaced, because it compares the service's list with the old
        // local one.
        boolean syncPlaylist = false;
        if (audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist)))
        {
          syncPlaylist = true;
        }
        final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist); // keeps the current repeat mode
        // Read before the assignment below, so it returns the old playlist's shuffle mode.
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist p = Radio266256_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          // Saves the adopted list through the manager's SAVE action; the PLAYLIST_SAVED broadcast
          // that follows needs no handling.
          savePlaylistToService();

          if (syncPlaylist)
          {
            // audioService is known to be non-null whenever syncPlaylist is true.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          syncPlaybackUi();
          if (audioService != null && isPlaybackForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            if (blinkController != null) { blinkController.start(); }
          }
        }
      }

      else if("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no saved playlist to load, a fresh one is expanded from the track arrays.
        expandPlaylist();
      }

      else if("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean syncPlaylist = false;
        if (audioService != null
                && (audioService.getPlaylist() == null
                || audioService.getPlaylist().isSameAs(playlist))
            )
        {
          syncPlaylist = true;
        }
        final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist); // keeps the current repeat mode
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist p = Radio266256_PlaylistManager.getCurrentPlaylist();
        if (p != null)
        {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          if (syncPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the manager has no current playlist, so the refresh animation never stays
        // on after an expansion finishes.
        stopRefreshAnimation();
      }

      else if(!"com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only ERROR broadcasts reach this branch.
        String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws on a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING
          // is acted on.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reads the service position, shows it on the seek bar and time label, and posts itself again
   * 1000 ms later only while the service is playing, so the cycle ends by itself when playback
   * stops. A position of -1 shows "0:00".
   */
  private final Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          final int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater,1000);
          }
        }
        else
        {
          final int position = audioService.getPosition();
          if (position != -1)
          {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressUpdater,1000);
          }
        }
      }
    }
  };

  private boolean hasPhoneService()
  {
    // A device with no TelephonyManager counts as having phone service; one reporting
    // PHONE_TYPE_NONE does not.
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    // Only MEDIA_MOUNTED counts; a read-only mount does not.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Receives RINGTONE_SET and ERROR from SetRingtoneService; neither action changes any state
   * here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else
      if("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  private static String getEventName()
  {
    // "Radio" lower-cased plus "_event" gives "radio_event".
    return ACTIVITY_NAME.toLowerCase() + "_event";
  }

  /**
   * Static entry points that let callbacks created outside this class show track info or reset the
   * instance's lookup fields.
   */
  static void showLiveTrackInfo(Radio266256 radio, AudioItem item, TrackInfo2 info)
  {
    radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio266256 radio)
  {
    radio.pendingTask = null;
  }

  static void clearPendingTrackInfoItem(Radio266256 radio)
  {
    radio.pendingItem = null;
  }

  static void resetTrackInfoScroll(Radio266256 radio)
  {
    radio.trackInfoScrollY = 0;
  }

  /**
   * Clears the lookup fields at once, because it may be called from a background callback, then
   * does the UI work on the main thread through handler. If remote data is present, the title
   * becomes the item title, two line breaks and the song title, and the metadata lists status,
   * listeners, peak, maximum and bitrate. Artist, album and year are cleared, the scroll position
   * is reset, and the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 remoteData)
  {
    pendingItem = null;
    pendingTask = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run() // ui thread
        {
          // removeDialog discards the managed progress dialog, so the next showDialog builds it
          // again through onCreateDialog.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String separator = System.getProperty("line.separator");
          String metadata = "";
          String title;
          // The empty sentinel is compared by identity and treated like null, so only the item
          // title is shown for it.
          if (remoteData != null && remoteData != TrackInfo2.empty())
          {
            if(remoteData.getSongTitle().length()>0)
            {
              title = item.title+separator+separator+remoteData.getSongTitle();
            }
            else
            {
              title = item.title;
            }
            // Any non-zero status is shown as online.
            metadata = getString(remoteData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, remoteData.currentListeners, remoteData.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, remoteData.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, remoteData.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, remoteData.bitrate);
          }
          else
          {
            title = item.title;
          }
          trackInfoTitle = title;
          trackInfoShoutcast = metadata;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_AUDIO_TRACK_INFO);
          isTrackInfoHtmlNew(item.uri);
        }
      });
    }
  }

  /**
   * Ids of the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog fills it
   * or starts the lookup on every showDialog.
   */
  private static final int DIALOG_AUDIO_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  public final void onTrackClick(final int position)
  {
    // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
    if (position < 0) { return; }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the row position and its group id selects the action that
   * onContextItemSelected runs. An invalid position adds nothing. Track info (6) needs a non-null
   * item, ringtone (1) also needs phone service, and notification (2), alarm (3) and share (4)
   * depend on their flags.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      final AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && hasPhoneService())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(View v)
  {
    // onClick is only wired to the three control buttons in onCreate, but any view with a matching
    // id is handled.
    if (v == null)
    {
      return;
    }

    final int id = v.getId();
    if (id == R.id.play)
    {
      // Play hands our playlist to the service and starts the current index, or 0 when there is no
      // playlist. Without a service nothing happens.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent graphicIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        graphicIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        graphicIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        startService(graphicIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }

    else
      if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent graphicIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(graphicIntent);
        }
      }

      else
        if (id == R.id.stop)
        {
          if (audioService != null)
          {
            Intent graphicIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(graphicIntent);
          }
        }

        else if (id == R.id.prev)
        {
          // When the service plays this list, previous and next go to it. Otherwise only the local
          // current index moves and the rows are redrawn.
          if (isPlaybackForPlaylist())
          {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        else if (id == R.id.next)
        {
          if (isPlaybackForPlaylist())
          {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        else
          if (id == R.id.indicator_shuffle)
          {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            }
            else
            {
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
          }
          else
            if (id == R.id.indicator_repeat)
            {
              final Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
              // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast with
              // each new mode.
              switch (mode)
              {
                case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;

                case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;

                case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;

                default:
                  break;
              }
            }
  }

  /**
   * The item id carries the row position and the group id the action. Every group listed here
   * returns true even when a flag or a null check skips the action; unknown groups and a position
   * of -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    final int position = menuItem.getItemId();
    if (position != -1)
    {

      switch (menuItem.getGroupId())
      {
        case 1:     // ringtone
          if (ringtoneAllowed)
          {
            // System-settings write access is checked first. Without it the user is sent to the
            // settings screen, and onActivityResult later calls setRingtoneWithPermission, which
            // then checks storage permission.
            if (canWriteSettings())
            {
              setRingtoneWithPermission(MMC_RINGTONE_PERMISSION_REQUEST, position);
            }
            else
            {
              requestWriteSettingsPermission(MMC_RINGTONE_PERMISSION_REQUEST, position);
            }
          }
          break;

        case 2:     // notification sound
          if(notificationAllowed)
          {
            if(canWriteSettings())
            {
              setRingtoneWithPermission(MMC_NOTIFICATION_PERMISSION_REQUEST, position);
            }
            else
            {
              requestWriteSettingsPermission(MMC_NOTIFICATION_PERMISSION_REQUEST, position);
            }
          }
          break;

        case 3:     // Alarm
          if(alarmAllowed)
          {
            if(canWriteSettings())
            {
              setRingtoneWithPermission(MMC_ALARM_PERMISSION_REQUEST, position);
            }
            else
            {
              requestWriteSettingsPermission(MMC_ALARM_PERMISSION_REQUEST, position);
            }
          }
          break;

        case 4:     // share
          if (shareAllowed)
          {
            Intent sendIntent = null;
            if (playlist != null)
            {
              final AudioItem item = playlist.getItem(position);
              if (item != null)
              {
                String text = getNowPlayingText(item);
                if (text.length() == 0)
                {
                  // If the text somehow comes out empty, the station name is shared instead.
                  text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) { startActivity(sendIntent); }
          }
          break;

        case 6:     // track info
          if (playlist != null)
          {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              // Must be set before showDialog, because onPrepareDialog reads pendingItem to start
              // the lookup.
              pendingItem = item;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        break;

        // Builds a PLAY intent for AudioService carrying the index, player type, playlist id,
        // manager prefix, optional title and a pending intent that reloads the playlist. It is
        // wrapped in a PendingIntent that the cache service fires when the download completes, or
        // passed as the AUTOPLAY_INTENT extra of a DOWNLOAD intent when no cache service is bound.
        case 11:     // play from file
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if(item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              // Fresh request codes keep PendingIntent.getService from returning an earlier
              // matching PendingIntent with its old extras, which it does when flags are 0 and the
              // request code and intent match.
              int enqueueId = IdGenerator.nextId();
              Playlist pl = playlist;
              String title = item.title;
              Intent startAudio = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
              startAudio.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
              startAudio.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
              if (pl != null) { startAudio.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", pl.id); }
              startAudio.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio266256_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) { startAudio.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title); }
              Intent loadIntent = Radio266256_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              startAudio.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

              final PendingIntent pendingIntent = PendingIntent.getService(this, enqueueId, startAudio, 0);
              if (pendingIntent != null)
              {
                if (cacheService != null)
                {
                  cacheService.download(item.uri, false, true, pendingIntent);
                }
                else
                {
                  Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                  intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Queue downloads the file without playing it afterwards.
        case 12:    // queue
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.downloadFile(item.uri);
              }
              else
              {
                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case 13:    // cancel
          // Cancel works only through a bound cache service; there is no intent-based fallback.
          if (playlist != null && cacheService != null)
          {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              cacheService.cancelDownload(item.uri);
            }
          }
          break;

        case 14:    // stream
        case 15:    // play
          {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case 16:    // pause
          {
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            if (audioService != null && playlist != null)
            {
              boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

              if (sameServicePlaylist && playlist.isCurrentIndex(position))
              {
                audioService.playerType = 3;
                audioService.setAutoPlay( /* cancel autoplay */ false );
                Intent graphicIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(graphicIntent);
              }
            }
          }
          break;

        case 17:    // stop
          {
            if (audioService != null && playlist != null)
            {
              boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

              if (sameServicePlaylist && playlist.isCurrentIndex(position))
              {
                audioService.playerType = 3;
                audioService.setAutoPlay( /* cancel autoplay */ false );
                Intent graphicIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(graphicIntent);
              }
            }
          }
          break;

        case 18:    // reset cache item
          // If the row is the track now playing from this list, playback stops before its cached
          // size is reset to 0; otherwise only the size is reset, and only when the cache service
          // is bound. The rows are redrawn whenever one of these branches ran.
          if(audioService != null && playlist != null)
          {
            boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean handled = false;

            if (sameServicePlaylist && playlist.isCurrentIndex(position))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay( /* cancel autoplay */ false );
              audioService.stopPlayback();
              if (cacheService != null)
              {
                cacheService.setItemSize(playlist.getUri(position), 0);
              }
              handled = true;
            }
            else
              if (cacheService != null)
              {
                cacheService.setItemSize(playlist.getUri(position), 0);
                handled = true;
              }
            if (handled)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case 19:    // remove cache item
          // Deletes the cached file directly when the cache service is bound, or through a DELETE
          // intent otherwise.
          if (playlist != null)
          {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCachedFile(item.uri);
              }
              else
              {
                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }

      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Converts a RINGTONE_TYPE value into its display name and throws for anything else. For
   * example, the alarm request code 3 would throw, because the alarm type is 4.
   */
  private String getRingtoneTypeName(int type)
  {
    final String typeName;
    switch (type)
    {
      case RINGTONE_TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RINGTONE_TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RINGTONE_TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  private boolean isTrackInfoHtmlNew(final String html)
  {
    // True only for a non-null value that differs from lastTrackInfoHtml. onPrepareDialog passes a
    // stream URI, and a false result shows empty info without a network lookup.
    return html != null && !html.equals(lastTrackInfoHtml);
  }

  private boolean isPlaybackForPlaylist()
  {
    // False when the service or the playlist is null, so a true result also guarantees that
    // audioService is non-null.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean cachedFileExists(final String fileName)
  {
    // Null or empty names return false without touching the disk; other names are resolved through
    // the cache service's path.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  private void showPermissionDialog(
          String message,
          DialogInterface.OnClickListener clickListener,
          DialogInterface.OnCancelListener cancelListener )
  {
    // OK and Cancel share one click listener, which tells them apart by the button constant.
    new AlertDialog.Builder(this)
            .setMessage( message )
            .setPositiveButton(android.R.string.ok,  clickListener )
            .setNegativeButton(android.R.string.cancel,  clickListener )
            .setOnCancelListener(cancelListener).create().show();
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no runtime WRITE_SETTINGS check, so writing is treated as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Stores the pending request, then asks the user. OK opens the system write-settings screen for
   * this package with request code 50, and onActivityResult checks again when the user comes back.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    pendingRequestCode = type;
    pendingRingtoneType = position;
    showPermissionDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
              @Override public void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    // The package: URI sends the settings screen straight to this app's own entry.
                    intent.setData( Uri.parse( "package:com.zalrabex.music90s.radio" ) );
                    startActivityForResult( intent, MMC_WRITE_PERMISSION_REQUEST ); break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE: // do nothing
                  default: {
                    pendingRequestCode = -1; pendingRingtoneType = -1; break;
                  }
                }
              }},
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel( DialogInterface dialog )
              {
                pendingRequestCode = -1; pendingRingtoneType = -1;
              }} );
  }

  /**
   * Result code for the write-settings screen, kept apart from the ringtone permission codes 1 to
   * 3.
   */
  final static int MMC_WRITE_PERMISSION_REQUEST = 50;

  private void startRefreshAnimation()
  {
    // If the menu does not exist yet, the start is only recorded, and onCreateOptionsMenu starts
    // the animation later.
    boolean pending;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else
    {
      // The menu is not created yet, start when it is ready
      pending = true;
    }
    refreshInProgress = pending;
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * Only acts when the service holds this playlist. While playback is active it sets the title,
   * but only when no title view is cached, shows the position and restarts the 1 s updater; when
   * inactive the time shows "0:00". The buttons are updated in both cases.
   */
  private void syncPlaybackUi()
  {
    if (audioService != null && isPlaybackForPlaylist())
    {
      if (audioService.isActive())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null)
        {
          // Removing the callback first keeps repeated syncs from stacking several update cycles.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Only the write-settings result is handled. If access is now granted and a request is pending,
   * the ringtone flow runs again from its storage-permission step; otherwise the pending state is
   * cleared. The base class sees every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case MMC_WRITE_PERMISSION_REQUEST:
        if (canWriteSettings())
        {
          // Permission granted, retry the action
          if (pendingRequestCode != -1 && pendingRingtoneType != -1)
          {
            setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
          }
        }
        else
        {
          // Permission still denied, clear pending state
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * The request code selects the ringtone type, and the stored row position selects the item. An
   * empty grantResults, as from an interrupted request, counts as a refusal. The pending fields
   * are cleared after every result, including codes passed on to the base class.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case MMC_RINGTONE_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
        }
        break;

      case MMC_NOTIFICATION_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
        }
        break;

      case MMC_ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneForItem(pendingRingtoneType, RINGTONE_TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear pending state
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Brings the cache entries of the playlist into line with the files on disk, network state and
   * playback, on a background thread. It reads the activity field, which must be set before
   * execute. doInBackground reports whether any row changed, and onPostExecute redraws the list
   * unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    Radio266256 activity;

    @Override
    protected final Boolean doInBackground(Void ... v)
    {
      boolean refreshList = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.cacheService != null)
      {
        // Network state is read once per run and applies to every item.
        final boolean streamingAllowed = NetworkState.isConnected();
        final boolean downloadingAllowed = NetworkState.isDownloadAllowed();
        if (activity.audioService != null)
        {
          final boolean sameServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          final AudioItem playingItem;
          if (sameServicePlaylist)
          {
            playingItem = activity.audioService.getCurrentItem();
          }
          else
          {
            // When the service plays another list, an empty item stands in, so no row matches the
            // playing track.
            playingItem = AudioItem.empty();
          }
          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i)
          {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              final String uri = item.uri;
              final boolean playingTrack = item.isSameAs(playingItem);
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A cached flag is kept only while streaming is allowed and the cached file
                // exists; otherwise it is cleared.
                if (cacheItem.cached)
                {
                  if (!(streamingAllowed && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    refreshList = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (streamingAllowed && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  refreshList = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when downloads are allowed and the item is
                // downloadable and not a live stream.
                if (downloadingAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!sameServicePlaylist || !playingTrack))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  refreshList = true;
                }
              }
              // The playing row mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused. In any other state the loop moves on and leaves the status
              // unchanged.
              if (sameServicePlaylist && playingTrack)
              {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, state);
                refreshList = true;
              }
            }
          }
        }
        else // no audio service
        {
          // With no service bound, only the cached and downloaded markers are checked; playback
          // states are left as they are.
          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i)
          {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              final String uri = item.uri;
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (streamingAllowed && activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (streamingAllowed && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                refreshList = true;
              }
            }
          }
        }
      }
      else
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.cacheService;
        }
      return refreshList;
    }

    @Override
    protected final void onCancelled ()
    {
    }

    @Override
    protected final void onPostExecute (Boolean refreshList)
    {
      // A task cancelled in onStop leaves the list untouched.
      if (!isCancelled())
      {
        if (refreshList && activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service holds this playlist, so playback from another
   * screen never changes this UI. STATE_CHANGED sets the buttons, title, blink and seek bar;
   * POSITION_CHANGED sets the time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
   * message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaybackForPlaylist())
      {
        return;
      }

      if("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
      {
        // Update buttons / track title
        final String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
        intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the name of a PlaybackState constant; valueOf throws for a
        // null or unknown name.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // The pause button shows already while preparing, before any sound starts.
            updatePlayPauseButtons(true);
            if (blinkController != null && currentTimeView != null)
            {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkController != null && currentTimeView != null)
            {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared on stop unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if (blinkController != null && currentTimeView != null)
            {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null)
            {
              blinkController.start();
            }
            break;

          default:
            break;
        }
        // Every state change redraws the rows so that each row's indicator follows playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }

      else
        if("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
        {
          // Update play time position
          if(seekBar!=null)
          {
            // A missing SEEK_POSITION extra counts as position 0.
            final int pStart=intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION",0);
            seekBar.setProgress(pStart);
            setCurrentTimeText(TimeFormatter.format(pStart));
          }
          else
          {
            final int pStart=intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION",0);
            setCurrentTimeText(TimeFormatter.format(pStart));
          }
        }

        else
          if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
          {
            // Set track title
            String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. Non-empty text that arrives while stopped, with a title
            // other than no_track, is replaced by "", so "X" arriving after a stop clears the
            // title.
            if(title==null||title.length()==0)
            {
              title=getString(R.string.no_track);
            }
            else
            {
              if (audioService != null
                      && audioService.getState() == AudioService.PlaybackState.Stopped
                      && statusText != null
                      && !statusText.equals(getString(R.string.no_track))
                  )
              {
                title = "";
              }
            }
            setTrackTitle(title);
          }

          else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                  && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
          {
            // A null message leaves the title as it is.
            String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
            if(message!=null)
            {
              setTrackTitle(message);
            }
          }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Inflates the controls, wires the buttons and list, and restores the saved dialog and menu
   * state. On a fresh start it reads the autoplay index from the intent. It then gets a playlist:
   * it waits for the manager when one is busy, loads the saved file when the playlist is
   * expandable, and otherwise builds it at once from the array resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio266256_activity_title);

    final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null)
    {
      // The controls layout is chosen at run time before inflating the stub.
      controls.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout.
      controls.setInflatedId(View.NO_ID);
      final View inflated = controls.inflate();
      if (inflated == null)
      {
        // If inflation yields no view, the stub area is hidden.
        controls.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler; the calls below assume the lookup succeeded.
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1)
    {
      stationId = StationNames.getDefaultIndex(this);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup still pending counts as restoring track info, so the playlist reload below uses
      // no age limit.
      if (pendingItem != null) { restoringTrackInfo = true; }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", /* default */ 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) { setTrackTitle(statusText); }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    // Some information gets passed in through the intent.

    Intent intent = getIntent();
    // Intent extras are read only on first creation, so recreating the activity does not start the
    // autoplay track again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); // Play this track on creation
      intent.getBooleanExtra("fromNotification", false);
    }

    // Starts false on every creation, so autoplay here comes only from an AutoPlayTrack index.
    autoPlayPending = false;

    // While the manager is already loading or expanding, no second request is made; its broadcast
    // will deliver the playlist.
    if (!Radio266256_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio266256_track_types, R.array.Radio266256_track_files);
      if (playlistExpandable)
      {
        needsRefresh = true;
        // Reload without an age limit when restoring the track info dialog
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // Build the playlist directly from the array resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio266256/radio_playlist_406541_432666_266256";
        Playlist.PlaylistExpander tracksExpander = expander.addTracks(this
                , R.array.Radio266256_track_files
                , R.array.Radio266256_track_titles
                , R.array.Radio266256_track_descriptions
                , R.array.Radio266256_track_types
        );
        tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        tracksExpander.shuffleMode = getPlaylistMode();
        tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
        tracksExpander.ownerClassName = getClass().getName();
        // Here the playlist exists at once, so the adapter can be created now instead of waiting
        // for a manager broadcast.
        playlist = tracksExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if(savedInstanceState == null)
      {
        // Chained assignment: on a fresh start both flags come from the resources, while on
        // recreation the saved values restored above are kept.
        needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio266256_track_types, R.array.Radio266256_track_files);
      }
      // Only a running expansion shows the refresh animation; loading does not.
      if(Radio266256_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); } // show a refresh progress display
    }

    // The volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      screenRotation = display.getRotation();
    }

    // Starts with the theme's text colour; onToolbarSwatchReady may tint again later with a colour
    // taken from the toolbar swatch.
    applyThemeColors(-1);
  }

  private int screenRotation = -1;
  /**
   * -1 means no track was requested. onServiceConnected or refreshPlaylistView uses it once and
   * resets it.
   */
  private int autoPlayTrack = -1;

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Runs on every showDialog. For the info dialog it fills the title, falling back to
   * track_has_no_title, and shows each optional section only when its text is non-empty. For the
   * progress dialog it starts the lookup that suits the pending item's type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id,dialog);

    switch (id)
    {
      case DIALOG_AUDIO_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null)
          {
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          final View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
          final View artistLineView  = trackInfoView.findViewById(R.id.artist_line);
          final TextView artistView  = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistTitleView != null) {
              artistTitleView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistTitleView != null) {
              artistTitleView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }

          final View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
          final View albumLineView  = trackInfoView.findViewById(R.id.album_line);
          final TextView albumView  = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumTitleView != null) {
              albumTitleView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumTitleView != null) {
              albumTitleView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }

          final View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
          final View yearLineView  = trackInfoView.findViewById(R.id.year_line);
          final TextView yearView  = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearTitleView != null) {
              yearTitleView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearTitleView != null) {
              yearTitleView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }

          final View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLineView  = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastView  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastTitleView != null) {
              shoutcastTitleView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastTitleView != null) {
              shoutcastTitleView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }

          final View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLineView  = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionView  = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionTitleView != null) {
              descriptionTitleView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so that it runs after the dialog has laid out its text. The saved scroll
                // position is restored only when there is a description to scroll.
                scrollView.post(new Runnable() {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionTitleView != null) {
              descriptionTitleView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A live stream is queried only when its URI differs from lastTrackInfoHtml; otherwise
            // empty info is shown straight away.
            if(isTrackInfoHtmlNew(item.uri)) // if for the current item, respect previous bad result
            {
              pendingItem = item;
              StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio266256$15(this, item));
              pendingTask = streamInfoTask;
              streamInfoTask.execute(item.uri);
            }
            else
            {
              showTrackInfo(item, TrackInfo2.empty());  // show default status for bad stream
            }
          }
          else
          {
            pendingItem = item; // Keep until metadata arrives, for dialog cancel event
            // An asset is opened from the playlist folder. For example, folder "music" and URI
            // "a.mp3" open "music/a.mp3", and an empty folder leaves the URI as it is. If opening
            // fails, the lookup fields are cleared and a fallback callback is posted.
            if (item.isAsset())
            {
              MetadataLoader metadataLoader = new MetadataLoader(new Radio266256$16(this, item));
              pendingTask = metadataLoader;
              try
              {
                String path = item.uri;
                final String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder))
                {
                  path = folder + "/" + path;
                }
                metadataLoader.execute(getAssets().openFd(path));
              }
              catch(IOException e)
              {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Radio266256$17(this, item));
                }
              }
            }
            else
            {
              // Items that are neither assets nor live streams use StreamInfoTask with the same
              // callback type as assets.
              StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio266256$16(this, item));
              pendingTask = streamInfoTask;
              streamInfoTask.execute(item.uri);
            }
          }
        }
        else
        {
          // With no pending item, a callback is still posted, so the open progress dialog is not
          // left waiting.
          if (handler != null)
          {
            handler.post(new Radio266256$18(this));
          }
        }
        break;

    }
  }

  /**
   * Each managed id is built once and reused until removeDialog. OK and cancel on the info dialog
   * both clear showingTrackInfo. Cancelling the progress dialog cancels the running lookup, drops
   * it and removes the dialog, but only while a task exists.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case DIALOG_AUDIO_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i)
                  {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialogInterface)
                  {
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
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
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

  @Override
  public void onPause()
  {
    super.onPause();

    // Runs on every pause, so the scroll position and current track are saved before the activity
    // can be killed.
    savePlaylistState();

    retainingConfig = false;
  }

  @Override
  public void onDestroy()
  {
    // Cancels a lookup still running. Unbinding is done in onStop, so only the reference is
    // dropped here.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only an expandable playlist is refreshed here. Manager status EXPANDED leads to a new
    // expansion, SAVED to a reload with the one-day age limit, and any other status to nothing.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio266256_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Created on the thread that builds the activity, the main thread, so runnables posted to it can
   * touch views.
   */
  private final Handler handler = new Handler();

  /**
   * The share item is shown as an action when showShareAction is set and removed otherwise. The
   * refresh item stays only when needsRefresh is set, and a refresh requested before the menu
   * existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needsRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress)
      {
        startRefreshAnimation();
      }
    } else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater,menu,false /* don't show add feed item */);
  }

  /**
   * Refresh saves the list state and then expands again. The shuffle items leave handled false, so
   * the base class also sees them. The repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        // Share text comes from the service's now-playing text (unless it equals no_track) plus
        // the URI of a remote item; failing that, from the local current item; and finally from
        // the station name.
        String text = "";
        if (audioService != null && audioService.isActive())
        {
          String name = audioService.getNowPlayingText();
          if (name != null && name.length() > 0 &&
              !name.equals(getString(R.string.no_track)))
              {
            text = getString(R.string.listening_to, name);
          }
          final AudioItem trackInfo = audioService.getCurrentItem();
          if (trackInfo != null && trackInfo.isRemote())
          {
            if (text.length() > 0) { text += " "; }
            text += trackInfo.uri;
          }
        }
        else
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            text = getNowPlayingText(currentItem);
          }

        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, StationNames.getName(this, stationId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent graphicIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(graphicIntent);
        }
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // always call through to our superclass
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that a configuration change is retaining state; onPause resets the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // always call through to our superclass
    super.onSaveInstanceState(outState);

    // The keys match those read back in onCreate. The info dialog's scroll position is read from
    // the live view only while the dialog is showing; otherwise no scroll value is written.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastTrackInfoHtml);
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
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type preference, binds the player service unless it is bound or a bind is
   * pending, registers the audio, ringtone and playlist receivers, then syncs the UI with any
   * playback already running.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    streamMode = PodcastPreferences.getPlayerType(this); // Get stream mode from preferences

    if(!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs after the receivers are registered, so no state change can fall between this sync and
    // the first broadcast.
    syncPlaybackUi();
  }

  @Override
  protected void onToolbarSwatchReady(int navColor, int textColor)
  {
    // A navColor of -1 leaves the controls background unchanged; textColor is passed on, and there
    // -1 selects the theme's text colour.
    if (navColor != -1)
    {
      toolbarColor = navColor;
      final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
      {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * Saves an expandable playlist through the manager unless it is already saving or expanding,
   * then cancels the cache task, unbinds, unregisters the receivers, drops the cached views so the
   * next start looks them up again, and stops the animation.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      boolean playlistSaved = Radio266256_PlaylistManager.isSavingOrExpanding(this);
      if (!playlistSaved)
      {
        savePlaylistToService();
      }
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  private void savePlaylistToService()
  {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio266256.PlaylistManager.action.SAVE", null, this, Radio266256_PlaylistManager.class);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager's static current playlist is set before SAVE is sent, because that is what gets
    // written to PLAYLIST_FILENAME.
    Radio266256_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override protected boolean isParentReachable() { return sharedHelper.isReachable(this,"material"); }

  @Override protected boolean   isToolbarEnabled() { return true; }

  @Override public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio266256_activity_title); }

  @Override protected String getActivityTypeForAnalytics() { return ACTIVITY_NAME; }

  @Override protected boolean isDetailActivity() { return false; }

  @Override protected void onUserLeaveHint()
  {
  }

  @Override protected void setContentView()
  {
    // audio_main must provide the controls stub, the recycler, the ad container and the other ids
    // this class looks up.
    setContentView(R.layout.audio_main);
  }
}
