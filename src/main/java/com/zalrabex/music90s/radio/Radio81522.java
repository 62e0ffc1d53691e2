/*
 * Runs a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to AudioService, which it binds in onStart and unbinds in
 * onStop. Playlist work goes to Radio81522_PlaylistManager as load, expand and save intents, and
 * the outcome returns as local broadcasts to PlaylistManagerReceiver, which adopts the new list
 * and hands it to the service. AudioServiceReceiver renders the service's state, position and
 * title broadcasts, but only while the service holds this screen's list. Context-menu actions
 * cover track info dialogs, ringtone setting behind a permission chain, sharing and cache actions.
 */
package com.zalrabex.music90s.radio;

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
 * Acts as the click listener for the control buttons and as both adapter callbacks, which is why
 * refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Radio81522
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * -1 means not yet known; onCreate then asks StationNames for the id.
   */
  int stationId = -1;
  
  private static boolean defaultEnabled = true;
  /**
   * Static, so every instance shares one helper; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
  
  /**
   * Last text passed to showTrackTitle, kept even when no title view exists. It is saved across
   * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
   * decide whether to blank the title.
   */
  private String statusText;
  /**
   * Assigned only when audioConnection connects and cleared in onDestroy, so every use must expect
   * null: before the bind completes, and after onStop unbinds.
   */
  private AudioService audioService;
  /**
   * Set when cacheConnection connects. While it is null, the cache actions in
   * onContextItemSelected start AudioCacheService with explicit intents instead of calling it
   * directly.
   */
  private AudioCacheService audioCacheService;
  /**
   * May stay null; progressUpdater and the position handler then update only the time text. The
   * Stopped handler looks it up lazily, and onStop clears it so the next start looks it up again.
   */
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * This screen's list. It can be replaced by the service's own object in onServiceConnected or by
   * the manager's result in PlaylistManagerReceiver, so never hold on to an old reference.
   */
  private Playlist playlist;
  /**
   * Whether the track resources must be expanded by the playlist manager; set in onCreate and kept
   * in instance state. It gates the load in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;
  /**
   * Remembers that a refresh started before the options menu existed, so onCreateOptionsMenu can
   * start the spinner once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Ringtone request carried across dialogs, the system permission request and the write-settings
   * screen: type is 1 ringtone, 2 notification, 3 alarm, and -1 in either field means nothing is
   * pending. Every outcome resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingItemIndex = -1;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  private int textColor = -536870913;
  private int secondaryColor = -536870913;
  private int swatchColor;
  /**
   * serviceBound is set on connect; serviceBinding marks a bind already requested, so onStart does
   * not bind twice while a connection is still in flight. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These three flags gate both the context-menu entries and their handlers in
   * onContextItemSelected, so a change must keep both sides in agreement.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * Toggled on each blink tick; the tick shows the time text when it is true and hides it when
   * false, then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * A no-argument Handler binds to the looper of the thread that constructs the activity, so
   * runnables posted from fetch callbacks run on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
   * onServiceConnected and refreshPlaylistView first has both a playlist and the service consumes
   * it and resets it to -1.
   */
  private int autoPlayIndex = -1;
  /**
   * Bind callback for AudioService: stores the service, refreshes the controls and reconciles the
   * service's playlist with this screen's before any auto-play starts.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder must be a ServiceBinder whose serviceReference holds the service; any other
      // binder type fails this cast.
      audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      serviceBound = true;
      // While paused on this screen's list, the time text blinks from the moment the connection is
      // made.
      updatePlayerUi();
      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused) && 
        (blinkTimer != null)) {
        blinkTimer.start();
      }
      // Reconciliation: if the service holds a non-empty list equal to ours, its object is adopted
      // so the screen and service share one current index and state. If the service holds a
      // non-empty different list, the service keeps it untouched.
      if ((playlist != null) && (audioService != null))
      {
        Playlist serviceList = audioService.getPlaylist();
        if ((serviceList != null) && (serviceList.size() != 0))
        {
          if (playlist.isSameAs(serviceList))
          {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
              playlistAdapter.setPlaylist(serviceList);
            }
          }
        }
        else
        {
          // An empty or missing service list is replaced by ours, so prev/next and playback act on
          // this screen's tracks.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An explicit auto-play index wins over pendingAutoPlay. Both are cleared after use, so a
        // later reconnect, for example after onStop and onStart, does not start playback again.
        if (autoPlayIndex >= 0)
        {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  private boolean pendingAutoPlay;
  private boolean cacheBound;
  /**
   * Bind callback for AudioCacheService: it stores the service and gives it the two cache file
   * names it works from.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Radio81522_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The disconnect drops infoLoader together with the bound flag.
      infoLoader = null;
    }
  };
  private CacheSyncTask cacheTask;
  private PendingLoader infoLoader;
  /**
   * Blinks the time text while paused: each tick flips it between VISIBLE (0) and INVISIBLE (4).
   * INVISIBLE keeps the view's layout space, so the controls row does not shift. The Stopped,
   * Preparing and Playing handlers stop the timer and force the view visible again.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      int visibility;
      if (timeCurrentView != null)
      {
        if (blinkVisible) {
          visibility = 0;
        } else {
          visibility = 4;
        }
        timeCurrentView.setVisibility(visibility);
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState to
   * fill the text and to find its scroll view.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is parcelled into instance state, so a recreated activity
   * knows a fetch was interrupted, and it is cleared when info is shown or the progress dialog is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch; cancelling the progress dialog or onDestroy cancels it with
   * interruption.
   */
  TrackInfoTask metadataTask;
  /**
   * URI checked by isNewTrackInfoHtml: a live stream whose URI equals it gets empty info without a
   * network fetch. Being volatile, a write from any thread is visible to the next read.
   */
  volatile String lastBadHtml;
  /**
   * Time refresh loop: it reads the service position, shows 0:00 when the position is -1, and
   * re-posts itself one second later only while the service is playing, so pausing or stopping
   * ends the loop. updatePlayerUi removes pending copies before posting, which keeps a single loop
   * running.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        int position;
        if (seekBar != null)
        {
          position = audioService.getPosition();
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
          // With a seek bar present the loop posts on it; otherwise it posts on the time view.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Lowercasing "Radio" and appending the suffix gives "radio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio81522_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  /**
   * Builds a playlist descriptor (resource path, automatic source, current shuffle mode, repeat
   * off, this class as owner) and asks the manager to expand the track resources. Completion
   * arrives as PLAYLIST_EXPANDED, where the receiver re-applies this screen's repeat and shuffle
   * modes and stops the spinner started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81522_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    
    builder.path = "Radio81522/radio_playlist_406541_432666_81522";
    
    Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
    builder.source = source;
    
    Playlist.ShuffleMode mode = getPlaylistMode();
    builder.shuffleMode = mode;
    
    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
    builder.repeatMode = repeat;
    
    builder.ownerClassName = getClass().getName();
    
    Playlist playlist = builder.build();
    // Published through the manager's static current playlist; the receiver later reads the result
    // back through getCurrentPlaylist.
    Radio81522_PlaylistManager.setCurrentPlaylist(playlist);
    
    // The manager receives resource array ids rather than the arrays themselves: files, titles,
    // descriptions and track types.
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81522_track_files);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81522_track_titles);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81522_track_descriptions);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81522_track_types);
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81522_playlist.json");
    // Saving after expansion writes the result to the same JSON file that loadPlaylistFile reads,
    // which is why the EXPANDED handler does not save again.
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the spinner, or marks it to start once the menu exists.
    startRefreshAction();
  }
  
  /**
   * Asks the manager to load the saved JSON playlist if it is no older than ageLimit milliseconds.
   * A PLAYLIST_NOT_LOADED answer makes the receiver call expandPlaylist, so the chain is load,
   * then expand if the file cannot be used.
   */
  private void loadPlaylistFile(long ageLimit)
  {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.action.LOAD", null, this, Radio81522_PlaylistManager.class);
    
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81522_playlist.json");
    // onCreate passes one day (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 when it is restoring a
    // track info dialog or an interrupted fetch.
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
    startService(intent);
  }
  
  /**
   * Pushes the current playlist into the list view, creating the adapter on first use, then
   * restores the saved scroll position and handles any pending auto-play.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter; later calls swap the playlist into the existing one, so
    // scroll and view holders survive reloads.
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81522);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The scroll is restored after the adapter holds the new data, so a stored index such as 12
    // lands on row 12 of the new list.
    restoreListPosition();
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayIndex >= 0)
      {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play fires only when the service is stopped, or paused on a different list, so a
        // screen recreated while its own list plays does not restart the track. Example: launched
        // with AutoPlayTrack 2 while the service is stopped, track 2 plays and autoPlayIndex
        // becomes -1.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
          playTrack(autoPlayIndex);
        }
        // Cleared whether or not playback started, so the launch request is honoured at most once.
        autoPlayIndex = -1;
      }
      else
      {
        if (!pendingAutoPlay) {
          return;
        }
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameList))) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }
  
  /**
   * A shared preferences file named for the audio activity, holding PLAYLIST_MODE and REPEAT_MODE.
   * getPreferences, used for the list position, is instead private to this activity class.
   */
  private SharedPreferences getAppPreferences()
  {
    return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Resolves shuffle mode in priority order: this screen's playlist, then the service, then
   * SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Scrolls to the row index saved by saveListState, defaulting to row 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    int viewIndex = prefs.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(viewIndex);
    }
  }
  
  /**
   * Stores the first fully visible row and the playlist's player state and current index in this
   * activity's preferences. It is called from onPause and before a manual refresh.
   */
  private void saveListState()
  {
    if (layoutManager == null) {
      return;
    }
    // Gives -1 when no row is fully visible, for example in an empty list or when a row is taller
    // than the view; that is stored as 0.
    int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (viewIndex == -1) {
      viewIndex = 0;
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }
    editor.putInt("listIndex", viewIndex);
    if (playlist != null)
    {
      editor.putString("playerState", playlist.playerState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
    // commit writes synchronously, so the values are on disk before onPause returns.
    editor.commit();
  }
  
  /**
   * True when the service's playlist is the same as this screen's, whether it is playing, paused
   * or stopped. The receivers and control handlers use it to tell whether the service is acting on
   * this list.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 the WRITE_SETTINGS permission is granted at install, so only M and later need
   * the runtime check.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Resolves the cache file name through the cache service; false when the service is not bound or
   * the name is null or empty.
   */
  private boolean cachedFileExists(String path)
  {
    return (audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getFilePath(path)).exists());
  }
  
  /**
   * Starts the write-settings branch of the ringtone chain: OK opens the system write-settings
   * screen for this package with request code 50, and onActivityResult resumes from there with the
   * stored type and index.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    pendingPermissionType = type;
    pendingItemIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // The same listener serves both buttons: -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
        // Negative, any other value, or cancelling the dialog drops the pending request.
        switch (which)
        {
          case -2: 
            pendingPermissionType = -1;
            pendingItemIndex = -1;
            break;
          default: 
            pendingPermissionType = -1;
            pendingItemIndex = -1;
            break;
          case -1: 
            // The package URI selects this app's entry on the system screen.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
            startActivityForResult(intent, 50);
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionType = -1;
        pendingItemIndex = -1;
      }
    });
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // PHONE_TYPE_NONE is reported on Wi-Fi-only devices. A missing manager counts as
    // having telephony.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * ringtoneType must be a RingtoneManager type (ringtone, notification or alarm), because
   * getRingtoneTypeName throws for any other value. Checks run in order: storage, playlist, valid
   * index, not a live stream, telephony; each failure shows a toast and stops.
   */
  private void setRingtone(int itemIndex, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    // An out-of-range index leaves item null and ends in the could-not-get-item toast rather than
    // an exception.
    if (playlist.isValidIndex(itemIndex)) {
      item = playlist.getItem(itemIndex);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
      return;
    }
    // Only the phone ringtone needs telephony; notification and alarm sounds are still allowed on
    // Wi-Fi-only devices.
    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The work runs in SetRingtoneService. Its result comes back as a RINGTONE_SET or ERROR
    // broadcast to SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }
  
  /**
   * Expands the refresh action view when the menu item exists; otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu expands it later. stopRefreshAction reverses
   * both.
   */
  private void startRefreshAction()
  {
    boolean needStart = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      needStart = true;
    }
    // Reset to false whenever the item could be expanded now, so onCreateOptionsMenu does not
    // start it twice.
    startProgressWhenReady = needStart;
  }
  
  private void stopRefreshAction()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Builds the "listening to" text for an item: the title, followed by whichever of album, artist
   * and year are non-empty in parentheses, then the URI for remote items. Example: title Song,
   * artist Band, year 1995, no album gives "Song (Band, 1995)". Without a title only the URI is
   * used.
   */
  private String describeTrack(AudioItem item) {
    String trackString = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of the three parts is present, so a bare
        // title such as "Song" stays as it is.
        if ((haveAlbum) || (haveArtist) || (haveYear))
        {
          title = title + " (";
          if (haveAlbum)
          {
            title = title + album;
            if (haveArtist) {
              title = title + ", " + artist;
            }
            if (haveYear) {
              title = title + ", " + year;
            }
          }
          else if (haveArtist)
          {
            title = title + artist;
            if (haveYear) {
              title = title + ", " + year;
            }
          }
          else if (haveYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        // Remote items get a space and their URI appended after the title and details.
        if (item.isRemote())
        {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }
        trackString = title;
      }
      else
      {
        // With no title, the URI stands alone; if it is also empty, the format string gets an
        // empty track string.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          trackString = item.uri;
        }
      }
    }
    // Every path ends in the listening_to format, including a null item.
    return getString(R.string.listening_to, new Object[] { trackString });
  }
  
  /**
   * Refreshes title, time and buttons only when the service is bound and holds this screen's list;
   * otherwise it leaves the controls as they are.
   */
  private void updatePlayerUi()
  {
    if (audioService == null) {
      return;
    }
    if (isPlaylistPlaying()) {
      // When the service is not active the time is reset to 0:00, but the buttons below still
      // update.
      if (audioService.isActive())
      {
        // The title is rewritten only while the title view has not been looked up. playTrack
        // clears trackTitleView to force this; other title changes arrive through
        // NOW_PLAYING_TEXT_CHANGED.
        if (trackTitleView == null) {
          showTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if ((audioService.isPlaying()) && 
          (timeCurrentView != null)) {
          // Removing any queued copy before posting keeps a single progress loop running, even
          // when this method runs on every Playing broadcast.
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000L);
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
   * Play and pause are shown as alternatives. Pause shows only while playing this screen's list;
   * GONE removes the hidden button from the layout.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlaylistPlaying());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Colours the control icons, track title and time. A swatch text colour of -1 means none, so the
   * colour is taken from the toolbar theme; if no theme is set, textColor keeps its previous
   * value.
   */
  private void applyToolbarTheme(int toolbarSwatchColor)
  {
    // onCreate passes -1; onToolbarSwatchReady passes the swatch's text colour, which is used
    // directly.
    if (toolbarSwatchColor == -1)
    {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        textColor = toolbarSwatchColor;
      }
    }
    else
    {
      textColor = toolbarSwatchColor;
    }
    // The secondary colour is the themed accent, with textColor as the fallback when no toolbar
    // theme is set.
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
    }
    else
    {
      secondaryColor = textColor;
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Delivers fetched info to the UI: it clears the fetch state at once on the caller's thread,
   * then on the handler removes progress dialog 3, fills the track info fields and shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    // Cleared before posting, so a progress-dialog cancel arriving meanwhile finds no task to
    // cancel.
    metadataTask = null;
    pendingItem = null;
    // Dialog and view work is posted through the handler, so it runs on the handler's thread even
    // when called from a fetch callback.
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String shoutcastInfo = "";
          // An info object that is the same reference as TrackInfo2.empty() is treated like
          // null.
          if ((info != null) && (info != TrackInfo2.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title; otherwise it is the item title alone.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + lineSeparator + lineSeparator + info.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            // Status reads online for any non-zero status and offline for 0.
            String statusLine = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            
            String currentLine = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) });
            
            String peakLine = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) });
            
            String maxLine = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) });
            
            String bitrateLine = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
            
            // Five lines joined with the platform line separator: status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastInfo = statusLine + lineSeparator + currentLine + lineSeparator + peakLine + lineSeparator + maxLine + lineSeparator + bitrateLine;
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          // Artist, album and year are blanked, so onPrepareDialog hides those sections for info
          // shown this way.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new dialog always opens at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          
          isNewTrackInfoHtml(item.uri);
        }
      });
    }
  }

  /**
   * Static entry points for code that holds only a Radio81522 reference: the first delivers
   * fetched info through the private showTrackInfo, and the others reset the fetch state and
   * scroll.
   */
  static void showLiveTrackInfo(Radio81522 radio, AudioItem item, TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoTask(Radio81522 radio) {
    radio.metadataTask = null;
  }

  static void clearPendingTrackInfoItem(Radio81522 radio) {
    radio.pendingItem = null;
  }

  static void resetTrackInfoScroll(Radio81522 radio) {
    radio.trackInfoScrollY = 0;
  }
  
  /**
   * False for a null URI or one equal to lastBadHtml; onPrepareDialog then shows empty info
   * instead of fetching.
   */
  private boolean isNewTrackInfoHtml(String html)
  {
    return (html != null) && (!html.equals(lastBadHtml));
  }
  
  /**
   * Records the text in statusText even when no title view exists, so it is saved in
   * onSaveInstanceState and shown again in onCreate.
   */
  private void showTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * The view is looked up lazily because onStop clears timeCurrentView; the next call after a
   * restart finds the view again.
   */
  private void setCurrentTimeText(String time)
  {
    if (timeCurrentView == null) {
      timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }
  
  /**
   * Makes index current in this screen's list, hands the list to the service and sends the play
   * action with TRACK_INDEX. It relies on recyclerView having been set in onCreate, and it plays
   * nothing when the adapter yields no item.
   */
  private void playTrack(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // The item is read from the adapter rather than the playlist, so only an index the adapter can
    // resolve starts playback.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      item = (AudioItem)playlistAdapter.getItem(index);
    }
    if ((item != null) && (audioService != null))
    {
      // The service receives this list before the play intent, so TRACK_INDEX refers to these
      // tracks.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the view makes updatePlayerUi look it up again and rewrite the title for the new
      // track.
      trackTitleView = null;
      // When not yet bound, the same play intent is used to bind, and onServiceConnected refreshes
      // the controls once the connection is made.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerUi();
      }
    }
  }
  
  /**
   * OK and Cancel share one listener, so callers switch on the button value.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Publishes this screen's list through the manager's static current playlist and asks the
   * manager to write it to the JSON file; the resulting PLAYLIST_SAVED broadcast gets no handling
   * in PlaylistManagerReceiver.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.action.SAVE", null, this, Radio81522_PlaylistManager.class);
    
    intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81522_playlist.json");
    // Set before startService, so the save uses this screen's current list.
    Radio81522_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      // With no service list, the new list is handed to the service as is.
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.prepare();
        // If the service list matches this screen's previous list, the new list is handed over
        // without remapping its current index.
        if (!serviceList.matches(playlist))
        {
          // A service playing some other list keeps it: the method returns without touching the
          // service.
          if (!serviceList.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's own index is trusted only if it points at the item the service is
          // playing; otherwise the item is searched for in the new list, first as an item and then
          // by URI. Example: the service plays URI X, its list index is -1, and X sits at 2 in the
          // new list, so index 2 is set.
          int currentIndex = serviceList.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())))
          {
            AudioItem serviceTrack = audioService.getCurrentItem();
            if (serviceTrack != null)
            {
              // When neither search finds the item, currentIndex stays -1 and the new list's index
              // is left as it was.
              currentIndex = newPlaylist.indexOf(serviceTrack);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(serviceTrack.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The player state is copied so the new list reports the service's Playing or Paused
        // state.
        newPlaylist.playerState = audioService.getState();
      }
      // The service is set to the new list in every case that reaches here, including when the
      // list matched.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  /**
   * Applies the mode to this screen's list and to the service's list, which may be the same
   * object, then stores it as PLAYLIST_MODE. Callers pass null as the message for a silent change.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
    }
    // A missing preferences object or editor skips storage, but the in-memory change still
    // applies.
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
    // A toast appears only for a non-empty message; the shuffle button passes one and the options
    // menu passes null.
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Same pattern as setShuffleMode, but the service is told through its setRepeatMode method, and
   * the mode is stored as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    // Called before the playlist field is set, so the service sees the change even when this
    // screen has no playlist.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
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
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * Reuses a single Toast, so quick repeated taps replace the text instead of queuing several
   * toasts.
   */
  private void showToast(String message)
  {
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    // Created once with empty text; setText then supplies each message.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }
  
  /**
   * Negative positions are ignored; RecyclerView reports NO_POSITION as -1 for a row that is not
   * bound.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * menuInfo carries the row index. Each entry stores it as the item id and uses the group id to
   * pick the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
   * onContextItemSelected reads back. No entries are added for an invalid index.
   */
  @Override
  public final void onCreateTrackContextMenu(final ContextMenu menu, final int menuInfo)
  {
    if ((playlist != null) && (playlist.isValidIndex(menuInfo)))
    {
      AudioItem item = playlist.getItem(menuInfo);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // The info entry is added only when the item exists; a null item gets the generic header
        // but keeps the other entries.
        menu.add(6, menuInfo, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check setRingtone makes.
      if ((ringtoneAllowed) && (hasTelephony())) {
        menu.add(1, menuInfo, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, menuInfo, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, menuInfo, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, menuInfo, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Maps a RingtoneManager type to its label for toasts; any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int descrResId = 0;
    switch (ringtoneType)
    {
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      case RingtoneManager.TYPE_RINGTONE: 
        descrResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        descrResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM: 
        descrResId = R.string.alarm_sound;
    }
    return getString(descrResId);
  }
  
  /**
   * Request codes 1, 2 and 3 are the internal ringtone types passed to requestPermissions by
   * setRingtoneWithPermission. A grant calls setRingtone with the matching RingtoneManager type
   * and the stored item index.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1: 
      // An empty grantResults means the request was interrupted.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    // The pending request is cleared after every code, including those passed to the superclass,
    // so a stale index never carries over to a later request.
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }
  
  /**
   * Storage-permission step of the ringtone chain. It stores the request, and if external storage
   * writes are not granted it either explains first or asks directly, using the type as request
   * code; onRequestPermissionsResult then finishes. Once granted, it maps the type to a
   * RingtoneManager type and clears the request.
   */
  private void setRingtoneWithPermission(int ringtoneType, int itemIndex)
  {
    pendingPermissionType = ringtoneType;
    pendingItemIndex = itemIndex;
    
    String permissions = "android.permission.WRITE_EXTERNAL_STORAGE";
    // Any result but PERMISSION_GRANTED starts the request flow and returns.
    if (ContextCompat.checkSelfPermission(this, permissions) != PackageManager.PERMISSION_GRANTED)
    {
      // True when the user has denied the permission before; the rationale dialog's OK then
      // repeats the request with the stored type.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            default: 
              pendingPermissionType = -1;
              pendingItemIndex = -1;
              break;
            case -1: 
              // pendingPermissionType is still set here, because only the negative and cancel
              // paths clear it.
              ActivityCompat.requestPermissions(Radio81522.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
              break;
            case -2: 
              pendingPermissionType = -1;
              pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
          }
        });
      }
      else
      {
        // Without a rationale the system dialog appears directly; its answer arrives in
        // onRequestPermissionsResult with ringtoneType as the code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
      }
      return;
    }
    // Types outside 1 to 3 fall through without action, and the request is then cleared.
    switch (ringtoneType)
    {
    case 1: 
      setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
    }
    pendingPermissionType = -1;
    pendingItemIndex = -1;
  }
  
  /**
   * Saves track info, dialog and refresh state for onCreate to restore. The keys here must match
   * those read in onCreate exactly, including LastBad7Html.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved only when a fetch is in progress, so onCreate can treat its presence as an interrupted
    // fetch.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view only while the dialog shows;
    // otherwise nothing is written, and onCreate defaults it to 0.
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null)
      {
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
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Inflates the menu, then keeps or removes the share and refresh items. If a refresh started
   * before the menu existed, it expands the refresh action now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With showShareAction, share is pinned to the toolbar with its icon; otherwise the item is
    // removed.
    if (showShareAction)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is kept only when a refresh action is needed, so start and stop calls do
    // nothing once it is set to null.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Finishes through the superclass's three-argument overload rather than the framework method.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Handles the toolbar items. Stop, share and refresh talk to the service or manager; repeat
   * cases count as handled only when a playlist exists, and unhandled items go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    // The stop action is sent only while the service is bound; the item counts as handled either
    // way.
    case R.id.stop: 
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      handled = true;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // List position is saved before the refresh replaces the list, so refreshPlaylistView can
    // scroll back to it.
    case R.id.refresh: 
      saveListState();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // Menu repeat choices use setRepeatMode without a toast, unlike the repeat button in onClick.
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeat, null);
        handled = true;
      }
      break;
    // Menu shuffle choices also change the mode silently.
    case R.id.shuffle_mode_off: 
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffle, null);
      break;
    case R.id.shuffle_mode_on: 
      shuffle = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffle, null);
      break;
    // Share text priority: the service's now-playing text while it is active, then the current
    // item of this screen's list through describeTrack, then the station name.
    case R.id.share: 
      String sharingText = "";
      if ((audioService != null) && (audioService.isActive()))
      {
        String trackTitle = audioService.getNowPlayingText();
        // The no_track placeholder is not shared as if it were a title.
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          sharingText = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem trackItem = audioService.getCurrentItem();
        if ((trackItem != null) && (trackItem.isRemote()))
        {
          if (sharingText.length() > 0) {
            sharingText = sharingText + " ";
          }
          sharingText = sharingText + trackItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        // Used only when the service is not active and this list has a current index.
        AudioItem trackItem = playlist.getCurrentItem();
        sharingText = describeTrack(trackItem);
      }
      // Empty text falls back to listening to the station named by stationId.
      if (sharingText.length() == 0) {
        sharingText = getString(R.string.listening_to, new Object[] { StationNames.getName(this, stationId) });
      }
      Intent sendIntent = new Intent();
      sendIntent.setAction("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", sharingText);
      startActivity(sendIntent);
      
      handled = true;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  /**
   * Managed dialogs: onCreateDialog runs once per id and onPrepareDialog before each showing.
   * Dialog 2 is the track info view and dialog 3 is the progress shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dlg = null;
    switch (id)
    {
    case 2: 
      Context context = this;
      
      LayoutInflater factory = LayoutInflater.from(context);
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its text and scroll views.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      
      dlg = new AlertDialog.Builder(context).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
          // dialog.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Indeterminate progress, since fetches report no progress amount.
    case 3: 
      ProgressDialog progress = new ProgressDialog(this);
      dlg = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling during a fetch stops the task with interruption and removes the dialog, so
          // the next showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default: 
      dlg = super.onCreateDialog(id);
    }
    return dlg;
  }
  
  /**
   * For dialog 2 it fills the track info view from the saved fields; for dialog 3 it starts the
   * metadata fetch for pendingItem, choosing the loader by item kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 2: 
      // Skipped when the dialog is not meant to be showing or has no inflated view.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null)
        {
          // An empty or missing title shows the no-title string instead.
          String title = getString(R.string.track_has_no_title);
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title = trackInfoTitle;
          }
          tv.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        int visibility;
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its field is non-empty; GONE removes empty sections from the layout.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.GONE;
        }
        if (artistHeading != null) {
          artistHeading.setVisibility(visibility);
        }
        if (artistLine != null) {
          artistLine.setVisibility(visibility);
        }
        if (artistText != null)
        {
          if (visibility == View.VISIBLE) {
            artistText.setText(trackInfoArtist);
          }
          artistText.setVisibility(visibility);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.GONE;
        }
        if (albumHeading != null) {
          albumHeading.setVisibility(visibility);
        }
        if (albumLine != null) {
          albumLine.setVisibility(visibility);
        }
        if (albumText != null)
        {
          if (visibility == View.VISIBLE) {
            albumText.setText(trackInfoAlbum);
          }
          albumText.setVisibility(visibility);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.GONE;
        }
        if (yearHeading != null) {
          yearHeading.setVisibility(visibility);
        }
        if (yearLine != null) {
          yearLine.setVisibility(visibility);
        }
        if (yearText != null)
        {
          if (visibility == View.VISIBLE) {
            yearText.setText(trackInfoYear);
          }
          yearText.setVisibility(visibility);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.GONE;
        }
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(visibility);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(visibility);
        }
        if (shoutcastText != null)
        {
          if (visibility == View.VISIBLE) {
            shoutcastText.setText(trackInfoShoutcast);
          }
          shoutcastText.setVisibility(visibility);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.GONE;
        }
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(visibility);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(visibility);
        }
        if (descriptionText != null)
        {
          if (visibility == View.VISIBLE) {
            descriptionText.setText(trackInfoDescription);
          }
          descriptionText.setVisibility(visibility);
          if (visibility == View.VISIBLE)
          {
            // The scroll is applied in a posted runnable, because the new text has not been laid
            // out yet and scrollTo would otherwise have no room to scroll.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
      break;
    // A pending item is set by the info menu entry or restored in onCreate; without one, a
    // runnable is posted instead.
    case 3: 
      final AudioItem item = pendingItem;
      if (item != null)
      {
        // Live streams fetch stream info from the URI, unless the URI equals lastBadHtml; empty
        // info is then shown at once.
        if (item.type.isLiveStream())
        {
          if (isNewTrackInfoHtml(item.uri))
          {
            pendingItem = item;
            StreamInfoTask2 task = new StreamInfoTask2(new Radio81522$15(this, item));
            metadataTask = task;
            String url = item.uri;
            task.execute(new String[] { url });
          }
          else
          {
            // TrackInfo2.empty() is treated like null by showTrackInfo, so only the item's own
            // title and description appear.
            TrackInfo2 shoutcastInfo = TrackInfo2.empty();
            showTrackInfo(item, shoutcastInfo);
          }
        }
        else
        {
          pendingItem = item;
          // Assets are read through an AssetFileDescriptor; other non-live items are fetched from
          // their URI with StreamInfoTask.
          if (item.isAsset())
          {
            MetadataLoader task = new MetadataLoader(new Radio81522$16(this, item));
            metadataTask = task;
            try
            {
              String path = item.uri;
              // A non-empty playlist folder is prefixed to the asset name, for example folder
              // tracks and uri song.mp3 give tracks/song.mp3.
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
              // If the asset cannot be opened, the fetch state is cleared so no task is left for
              // the progress dialog to cancel.
              metadataTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Radio81522$17(this, item));
              }
            }
          }
          else
          {
            StreamInfoTask task = new StreamInfoTask(new Radio81522$16(this, item));
            metadataTask = task;
            String url = item.uri;
            task.execute(new String[] { url });
          }
        }
      }
      else if (handler != null)
      {
        handler.post(new Radio81522$18(this));
      }
      break;
    }
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // The parent screen counts as reachable by asking the shared helper with the material key.
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Control buttons: play hands this list to the service and plays its current index (0 without a
   * playlist); pause and stop need the service. Prev and next move the service when it holds this
   * list, or otherwise only this list's cursor.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // The list is handed over before the play intent, so the service plays these tracks even
        // when it held another list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
        startService(intent);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service holds another list, only the highlighted row of this list moves and
      // nothing starts playing.
      if (isPlaylistPlaying())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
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
      if (isPlaylistPlaying())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between the two shuffle modes and confirms with a toast.
      Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
      switch (repeatMode)
      {
      case OFF: 
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS: 
        repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }
  
  /**
   * Sets up the controls and the list, restores saved dialog and refresh state, and then picks the
   * playlist source: load or expand through the manager, or build directly from resources. Binding
   * and receivers follow in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio81522_activity_title);
    
    // The controls layout is swapped into the stub, and the stub is hidden if nothing was
    // inflated.
    ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
    if (vs != null)
    {
      vs.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout.
      vs.setInflatedId(View.NO_ID);
      if (vs.inflate() == null) {
        vs.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // A station id set before onCreate is kept; otherwise the default comes from StationNames.
    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex(this);
    }
    boolean pending = false;
    // Restores what onSaveInstanceState wrote; pending marks an interrupted info fetch.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        pending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      pending = false;
    }
    Intent intent = getIntent();
    // The launch extras are read only on a fresh start, so a rotation does not repeat the
    // auto-play request.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // When the manager is not already busy, expandable resources are loaded from the saved file;
    // otherwise the list is built directly and shown at once.
    if (!Radio81522_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio81522_track_types, R.array.Radio81522_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. An open info dialog or an interrupted
        // fetch passes 0 as the maximum age instead.
        long maxSaveAge = 86400000L;
        if ((showingTrackInfo) || (pending)) {
          maxSaveAge = 0L;
        }
        loadPlaylistFile(maxSaveAge);
      }
      else
      {
        // Non-expandable resources become a playlist directly, with the same source, shuffle,
        // repeat and owner settings that expandPlaylist uses.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        
        builder.path = "Radio81522/radio_playlist_406541_432666_81522";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio81522_track_files, R.array.Radio81522_track_titles, R.array.Radio81522_track_descriptions, R.array.Radio81522_track_types);
        
        Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.source = source;
        
        Playlist.ShuffleMode mode = getPlaylistMode();
        resourceBuilder.shuffleMode = mode;
        
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        resourceBuilder.repeatMode = repeat;
        
        resourceBuilder.ownerClassName = getClass().getName();
        
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // While the manager is busy, the result arrives as a broadcast once onStart registers the
      // receiver; expandable is recomputed only on a fresh start, since a restore already read it.
      if (savedInstanceState == null) {
        needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio81522_track_types, R.array.Radio81522_track_files));
      }
      // A running expansion shows the refresh spinner, which the EXPANDED or ERROR broadcast
      // stops.
      if (Radio81522_PlaylistManager.isExpanding(this)) {
        startRefreshAction();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // "window" is the WINDOW_SERVICE name; the rotation is recorded when a display is available.
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarTheme to take the text colour from the toolbar theme until a swatch
    // arrives.
    applyToolbarTheme(-1);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  /**
   * When the list is expandable, the ad is refreshed and the list is resynced from the manager:
   * EXPANDED triggers a new expansion, SAVED a load with the one-day limit, and any other status
   * does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Radio81522_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(86400000L);
      }
    }
  }
  
  /**
   * List position is saved here, so restoreListPosition can return to it after recreation.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    retainingConfig = false;
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Reads the player type, binds AudioService unless bound or binding, registers the three local
   * receivers, then refreshes the controls. Everything here is undone in onStop.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    // The START intent carries the player type so the service is created in this mode; the
    // connection result arrives in audioConnection.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    IntentFilter filter;
    // Each receiver is registered only while its field is null; onStop unregisters it and sets the
    // field to null, so register and unregister stay paired across repeated starts.
    if (audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
      String[] actionArray = { "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED", "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED", "com.zalrabex.music90s.radio.broadcast.ERROR" };
      for (String action : actionArray) {
        filter.addAction(action);
      }
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      filter = new IntentFilter("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_LOADED");
      String[] actionArray = { "com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", "com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_SAVED", "com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.ERROR" };
      for (String action : actionArray) {
        filter.addAction(action);
      }
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Does nothing until the service has connected; onServiceConnected repeats the refresh.
    updatePlayerUi();
  }
  
  /**
   * Saves the playlist unless the manager is already saving or expanding, cancels cache work,
   * unbinds, unregisters the receivers, drops cached views and stops the spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // Skipping the save while the manager works avoids writing over a file it is producing.
    if ((playlistExpandable) && (!Radio81522_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding only when bound; both flags are reset so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cleared so setCurrentTimeText and the Stopped handler look the views up again after a
    // restart.
    timeCurrentView = null;
    seekBar = null;
    // Also clears startProgressWhenReady, so a stale refresh does not restart the spinner.
    stopRefreshAction();
  }
  
  /**
   * Cancels any info fetch with interruption and drops the service reference before the superclass
   * tears down.
   */
  @Override
  public void onDestroy()
  {
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * A background colour of -1 means no swatch, and the controls keep their background; the text
   * colour goes to applyToolbarTheme, where -1 triggers the theme lookup.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      swatchColor = backgroundColor;
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(swatchColor);
      }
    }
    applyToolbarTheme(textColor);
  }
  
  /**
   * Request code 50 comes from requestWriteSettingsPermission. resultCode is not consulted;
   * canWriteSettings is checked again instead.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
  {
    if (requestCode == 50)
    {
      // Granted: continues the chain at the storage-permission step with the stored type and
      // index. Denied: drops the request.
      if (canWriteSettings())
      {
        if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
          setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist index set by onCreateTrackContextMenu; the group picks the action.
    int index = item.getItemId();
    // Index -1 goes straight to the superclass.
    if (index != -1)
    {
      int groupId = item.getGroupId();
      AudioItem audioItem;
      switch (groupId)
      {
      // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch and
      // showTrackInfo replaces it with dialog 2.
      case 6: 
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      // Downloads a remote, non-live track without auto-play, either through the bound cache
      // service or by starting it with a DOWNLOAD intent.
      case 12: 
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadFile(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
              
              intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;
      // Download then play: it builds a PLAY intent with index, player type, playlist id, manager
      // prefix and title, plus a nested PendingIntent that reloads the saved playlist, and has the
      // cache service fire it when the download completes.
      case 11: 
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream()))
          {
            // Each PendingIntent gets a fresh request code. Intents that differ only in extras are
            // treated as equal, so a shared code would make two downloads reuse one PendingIntent
            // and its extras.
            int requestCode = IdGenerator.nextId();
            Playlist thisPlaylist = playlist;
            String title = audioItem.title;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
            
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            if (thisPlaylist != null) {
              intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", thisPlaylist.id);
            }
            String managerPrefix = Radio81522_PlaylistManager.getActionPrefix();
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
            if ((title != null) && (!title.isEmpty())) {
              intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
            }
            String loadFilename = "Radio81522_playlist.json";
            // The reload intent lets the service reload this screen's saved JSON playlist when it
            // plays the track.
            Intent loadIntent = Radio81522_PlaylistManager.createLoadIntent(this, loadFilename);
            
            int loadIntentId = IdGenerator.nextId();
            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentId, loadIntent, 0);
            
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            // Flags 0 keep the default PendingIntent behaviour; a null result shows the
            // could-not-start toast.
            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (playIntent != null) {
              // The bound cache service gets the play intent directly; otherwise a DOWNLOAD intent
              // carries it with AUTOPLAY true.
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true, playIntent);
              }
              else
              {
                Context context = getApplicationContext();
                
                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                
                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                
                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playIntent);
                
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      // Cancelling a download needs the bound cache service; without it, nothing happens.
      case 13: 
        if ((playlist != null) && 
          (audioCacheService != null))
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      // Deleting the cached file works with or without the bound service, using a DELETE intent in
      // the second case.
      case 19: 
        if (playlist != null)
        {
          audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
              
              startService(intent);
            }
          }
        }
        return true;
      // Both groups play the selected row.
      case 14: 
      case 15: 
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when the selected row is the current track of this list and the
      // service is using this list.
      case 16: 
        if ((audioService != null) && (playlist != null))
        {
          boolean playingSelected = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
          if (playingSelected)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            
            startService(intent);
          }
        }
        return true;
      case 17: 
        if ((audioService != null) && (playlist != null))
        {
          boolean playingSelected = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
          if (playingSelected)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            
            startService(intent);
          }
        }
        return true;
      // Resets the cached size of the row to 0 and redraws the rows; if that row is playing,
      // playback stops first.
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean playingSelected = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
          boolean needRefreshView = false;
          if (playingSelected)
          {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(index), 0);
            }
            needRefreshView = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setItemSize(playlist.getUri(index), 0);
            needRefreshView = true;
          }
          if (needRefreshView)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Ringtone chain: write-settings permission first (through the system screen and
      // onActivityResult), then storage permission, then setRingtone. Types 1, 2 and 3 stand for
      // ringtone, notification and alarm.
      case 1: 
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        return true;
      case 2: 
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        return true;
      case 3: 
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        return true;
      // Shares the row's description from describeTrack, or shows a toast when there is no
      // playlist or no item.
      case 4: 
        String title = "";
        if (shareAllowed)
        {
          Intent sendIntent = null;
          if (playlist != null)
          {
            audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              title = describeTrack(audioItem);
              String sharingText = title;
              if (sharingText.length() == 0) {
                sharingText = getString(R.string.listening_to, new Object[] { StationNames.getName(this, stationId) });
              }
              sendIntent = new Intent();
              sendIntent.setAction("android.intent.action.SEND");
              sendIntent.setType("text/plain");
              sendIntent.putExtra("android.intent.extra.TEXT", sharingText);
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
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
      }
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Background pass that reconciles cache records with files on disk and with playback, returning
   * whether anything changed. The activity field must be set before execution, because every step
   * reads through it.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist, services and list view the task reads and updates.
     */
    Radio81522 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean hasChanges = false;
      Playlist thisPlaylist = activity.playlist;
      if ((thisPlaylist == null) || (activity.audioCacheService == null))
      {
        if (activity.playlist != null)
        {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        return Boolean.valueOf(hasChanges);
      }
      // fileExists requires connectivity as well as the file, so while offline every cached entry
      // counts as missing.
      boolean connected = NetworkState.isConnected();
      
      boolean isDataEnabled = NetworkState.isDownloadAllowed();
      // Without the service, only file reconciliation runs (the else branch); playback states are
      // left as they are.
      if (activity.audioService != null)
      {
        boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
        AudioItem audioPlaying = null;
        // When this list is not the service's list, the service's current item is not used for
        // comparison.
        if (isPlaylistPlaying) {
          audioPlaying = activity.audioService.getCurrentItem();
        } else {
          audioPlaying = AudioItem.empty();
        }
        int trackCount = activity.playlist.size();
        // The loop checks isCancelled on each track, so onStop's cancel ends it early.
        for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
        {
          AudioItem track = activity.playlist.getItem(i);
          if (track != null)
          {
            String uri = track.uri;
            boolean isThisPlaying = track.isSameAs(audioPlaying);
            if (activity.audioCacheService.hasItem(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              
              if (cacheItem.cached)
              {
                boolean fileExists = (connected) && (activity.cachedFileExists(cacheItem.fileName));
                if (!fileExists)
                {
                  activity.audioCacheService.setItemFlag(uri, false);
                  hasChanges = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // An entry marked DOWNLOADED but not flagged as cached gets the flag if its file
                // exists, or state NONE otherwise.
                boolean fileExists = (connected) && (activity.cachedFileExists(cacheItem.fileName));
                if (fileExists) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                hasChanges = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued remote, non-live tracks start downloading only when downloads are allowed.
              if ((isDataEnabled) && (state == CacheItem.CacheState.QUEUED))
              {
                if ((track.isRemote()) && (!track.type.isLiveStream()))
                {
                  activity.audioCacheService.downloadFile(track.uri);
                }
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isPlaylistPlaying) || (!isThisPlaying)))
              {
                // A row still marked playing or streaming that is no longer the current track is
                // set to STOPPED.
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                hasChanges = true;
              }
            }
            // The current track's row mirrors the service: STREAMING or PLAYING while playing,
            // PAUSED while paused.
            if ((isPlaylistPlaying) && (isThisPlaying))
            {
              boolean hasContent = false;
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
                hasContent = true;
              }
              else if (activity.audioService.isPaused())
              {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                hasContent = true;
              }
              if (hasContent) {
                hasChanges = true;
              }
            }
          }
        }
      }
      else
      {
        // Service-less pass: the same cached-flag and DOWNLOADED checks, with unchanged entries
        // skipped by continue.
        int trackCount = activity.playlist.size();
        for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
        {
          AudioItem track = activity.playlist.getItem(i);
          if (track != null)
          {
            String uri = track.uri;
            if (activity.audioCacheService.hasItem(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.cached)
              {
                boolean fileExists = (connected) && (activity.cachedFileExists(cacheItem.fileName));
                if (!fileExists) {
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  continue;
                }
              }
              else
              {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                boolean fileExists = (connected) && (activity.cachedFileExists(cacheItem.fileName));
                if (fileExists) {
                  activity.audioCacheService.setItemFlag(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
              }
              hasChanges = true;
            }
          }
        }
      }
      return Boolean.valueOf(hasChanges);
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * Redraws the rows only for an uncancelled pass that changed something and while the list view
     * exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean hasChanges = (Boolean)result;
      if ((!isCancelled()) && (hasChanges.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Registered in onStart for the two SetRingtoneService outcome broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Receives the playlist manager's outcomes: a loaded or expanded list is adopted and synced to
   * the service, a failed load falls back to expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      // A loaded list keeps this screen's repeat and shuffle modes, is synced to the service,
      // shown, and saved back so those modes are written with it.
      if ("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean needsPlayerUpdate = true;
        // Decided before the list is replaced: false when there is no service, or when the service
        // holds a non-null list different from this screen's current one. Example: the service
        // plays another station's list, so it is not switched over.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          needsPlayerUpdate = false;
        }
        // The current repeat is kept and shuffle comes from getPlaylistMode, whatever the loaded file
        // held.
        Playlist.RepeatMode savedRepeatMode = Playlist.repeatModeOf(playlist);
        Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
        // A null result leaves the current list untouched.
        Playlist thisPlaylist = Radio81522_PlaylistManager.getCurrentPlaylist();
        if (thisPlaylist != null)
        {
          playlist = thisPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Saving writes the re-applied modes back to the JSON file.
          savePlaylistFile();
          // The service is pointed at the new object only if it was using this screen's previous
          // list or had none.
          if (needsPlayerUpdate)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerUi();
          // Blinking restarts when the reloaded list is paused in the service.
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or too-old file falls back to building the list from resources.
        expandPlaylist();
      }
      else if ("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean needsPlayerUpdate = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          needsPlayerUpdate = false;
        }
        Playlist.RepeatMode savedRepeatMode = Playlist.repeatModeOf(playlist);
        Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
        Playlist thisPlaylist = Radio81522_PlaylistManager.getCurrentPlaylist();
        if (thisPlaylist != null)
        {
          playlist = thisPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (needsPlayerUpdate)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when no list was returned.
        stopRefreshAction();
      }
      else if (!"com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        if ("com.zalrabex.music90s.radio.Radio81522.PlaylistManager.broadcast.ERROR".equals(action))
        {
          String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
          if (statusString != null)
          {
            // The STATUS extra must be a PlaylistStatus name, since valueOf throws for any other
            // value; only ERROR_EXPANDING gets handling.
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch (status)
            {
            case ERROR_EXPANDING: 
              stopRefreshAction();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Renders AudioService broadcasts for state, position, now-playing text and errors.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this screen's list, so another list's
      // playback never changes these controls.
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
        
        intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
        
        // STATE must name a PlaybackState; a missing extra or an unknown name makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
        case Paused: 
          updatePlayPauseButtons(false);
          if (blinkTimer != null) {
            blinkTimer.start();
          }
          break;
        // Stop resets seek bar and time, shows play, and ends the blink with the time visible. The
        // title is blanked unless it already shows no_track.
        case Stopped: 
          if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          if ((blinkTimer != null) && (timeCurrentView != null))
          {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          // The no_track text stays, so a stop does not erase the placeholder.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            showTrackTitle("");
          }
          break;
        // Preparing already shows pause and resets the time, so the controls react before audio
        // starts.
        case Preparing: 
          if (audioService != null) {
            showTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          if ((blinkTimer != null) && (timeCurrentView != null))
          {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Playing does a full refresh, which also restarts the progress loop.
        case Playing: 
          updatePlayerUi();
          updatePlayPauseButtons(true);
          if ((blinkTimer != null) && (timeCurrentView != null))
          {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;
        default:
          break;
        }
        // Every state change redraws the rows, so the per-row playback indicators follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
      {
        // SEEK_POSITION defaults to 0 when absent and is formatted with TimeFormatter for the time
        // text.
        int seekPosition;
        if (seekBar != null)
        {
          seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows no_track.
        if ((text != null) && (text.length() != 0))
        {
          // Text arriving while stopped is blanked unless the title shows no_track, so an old
          // title does not reappear after a stop.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        showTrackTitle(text);
      }
      else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
      {
        // Errors replace the title with the message; an ERROR broadcast without a message leaves
        // the title as it is.
        if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            showTrackTitle(errorMessage);
          }
        }
      }
    }
  }
}
