/*
 * Runs a radio screen that lists a playlist of stations or tracks, forwards play, pause, stop,
 * next, previous, shuffle and repeat requests to a bound AudioService, and shows that service's
 * state. The playlist is either built at once from resource arrays, or loaded or expanded in the
 * background by Radio81529_PlaylistManager. The manager reports back by local broadcast, and
 * PlaylistManagerReceiver then swaps the new list in and syncs it with the service.
 * AudioServiceReceiver turns service broadcasts into button visibility, elapsed time and the track
 * title. Context menus on tracks lead to track info dialogs, ringtone setting behind permission
 * checks, sharing, and cache work through AudioCacheService. The service binding and all three
 * receivers are set up in onStart and released in onStop, so broadcasts reach the UI only while
 * the activity is started.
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
 * Acts as its own click listener for the media control buttons, and as the adapter's listener for
 * track taps and context menus, so every user action on this screen arrives at a method of this
 * class.
 */
public class Radio81529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the parent screen can be reached is decided by the shared static helper, under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static boolean showTimeDefault = true;

    int stationId = -1;
    private int toolbarColor;

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set to the context-menu group (1 ringtone, 2 notification sound, 3 alarm sound) while a
     * permission dialog or the system settings screen is open, so the request can be resumed when
     * the result arrives; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track position passed to setRingtoneWithPermission, kept alongside
     * pendingRequestCode; -1 means nothing is pending, and both are reset together.
     */
    private int pendingRingtoneType = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only applies before
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Starting tint until applyThemeColors replaces it with the toolbar theme's text color or the
     * swatch title color.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean cacheBound;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is requested. onStart checks both so it never issues a second bind while the
     * first is still connecting; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Filled from the ServiceBinder in serviceConnection and nulled in onDestroy; most methods
     * check it for null because commands can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * These flags decide which context-menu entries are added and whether their handlers run; in
     * this class only sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blink runnable on each tick, so the elapsed-time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean timeVisible = false;

    /**
     * The activity's own list. When the service already holds an equal playlist, this field is
     * pointed at the service's instance so both share the current item and index.
     */
    private Playlist playlist;
    private PendingLoader pendingTrackInfoTask;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on the thread that constructs the activity, so runnables posted by the track info
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index taken from the launching Intent's "AutoPlayTrack" extra, -1 for none; it is used
     * and reset either when the service connects or by refreshPlaylistView, whichever can play
     * first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirstTrack;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state so the title survives
     * recreation even before the service reconnects.
     */
    private String statusText;

    /**
     * Vertical scroll of the description in the track info dialog; it is saved on recreation and
     * reapplied when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /**
     * True when the playlist comes from the manager's JSON file and can be reloaded or expanded;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Contents of the track info dialog. They are kept in fields and saved in the instance state,
     * because onPrepareDialog rebuilds dialog 2 only from these values.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81529_activity_title);

        // Inflate the media controls if there is an empty
        // ViewStub in the layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();
            if (inflatedView == null)
                vs.setVisibility(View.GONE);
        }

        // Each control is looked up once and cached. A layout without that id leaves the field
        // null, and the button then simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unset. The value is later passed to StationNames.getName for the
        // fallback share text.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        boolean isTrackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info lookup was running when the activity was
            // destroyed.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackInfoPending = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored so that showRefreshAction, applied once the options menu exists, can
            // display progress for an expansion that is still running.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent.
        final Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not start auto-play
        // a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // When the manager is already loading or expanding, the list will arrive by broadcast, so
        // neither a second load nor a resource build is started here.
        if (!Radio81529_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If we have a playlist file, load it.
            // Otherwise, build the track list from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81529_track_types, R.array.Radio81529_track_files);
            if (playlistExpandable)
            {
                // A saved track info state forces a max age of 0.
                needRefresh = true;
                final boolean shouldCheckForUpdates = !showingTrackInfo && !isTrackInfoPending;
                // With no dialog involved the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, so a
                // saved file up to a day old is accepted; 0 makes any saved file too old.
                final long maxAgeInMilliseconds = shouldCheckForUpdates ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeInMilliseconds);
            }
            else
            {
                // Read hardcoded track list from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio81529/radio_playlist_406541_432666_81529";
                // addTracks reads the four parallel resource arrays (files, titles, descriptions,
                // types), so the entries at the same index in each array describe one track.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio81529_track_files, R.array.Radio81529_track_titles, R.array.Radio81529_track_descriptions, R.array.Radio81529_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle mode comes from currentPlaybackMode, so a playlist already held by a
                // connected service keeps its mode; repeat always starts OFF here.
                resourceExpander.shuffleMode = currentPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously with no manager service involved; refreshPlaylistView then
                // creates the adapter and may start auto-play.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The playlist manager already holds the playlist.
            // Without a saved state, check the playlist file to
            // determine if it can be expanded again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81529_track_types,
                        R.array.Radio81529_track_files);
                // The refresh menu item is kept only while the file can be expanded again.
                needRefresh = playlistExpandable;
            }

            // If the menu does not exist yet, showRefreshAction only records refreshPending, and
            // onCreateOptionsMenu shows the progress later.
            if (Radio81529_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream on this screen, even while nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the text color from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        final Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.action.LOAD", null, this,
                Radio81529_PlaylistManager.class);

        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81529_playlist.json");

        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        // Start PlaylistManager service to load the playlist.
        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(3);

                String statusInfo;
                // The shared empty instance counts as no result, just like null; then only the
                // item's own title and description are shown.
                if (result != null && result != TrackInfo2.empty())
                {
                    final String crlf = System.getProperty("line.separator");
                    // With item title "Station" and a song title "Song", the title becomes
                    // "Station", two line separators, then "Song"; an empty song title leaves only
                    // "Station".
                    trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + crlf + crlf + result.getSongTitle() : item.title;
                    // Each statistic goes on its own line: online or offline status (from a
                    // non-zero status), current and unique listeners, peak listeners, max
                    // listeners and bitrate.
                    statusInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf + getString(R.string.metadata_bitrate, result.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    statusInfo = "";
                }
                trackInfoShoutcast = statusInfo;
                // Artist, album and year are cleared so their sections are hidden when
                // onPrepareDialog fills the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // The first showDialog(2) calls onCreateDialog; this call and every later one also
                // run onPrepareDialog, which copies the fields above into the view.
                showDialog(2);

                isNewBadHtml(item.uri);
            }
        });
    }

    static void showLiveTrackInfo(Radio81529 radio, AudioItem item, TrackInfo2 info) {
        // Static entry points let helper callbacks, which hold a reference to an instance, reach
        // its private members.
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81529 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81529 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio81529 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Volatile, so a value written on another thread is seen by isNewBadHtml on the UI thread; it
     * is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Whether the refresh item stays in the options menu; it is restored from the instance state.
     */
    private boolean needRefresh;

    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentPlaybackMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * True when progress was requested before the refresh menu item existed; it is saved in the
     * instance state and consumed by onCreateOptionsMenu.
     */
    private boolean refreshPending;

    private void restoreListScroll()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(index);
    }

    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example an empty list, so the top is stored instead.
        if (index == -1)
            index = 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
            return;
        edit.putInt("listIndex", index);

        if (playlist != null)
        {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the value is on disk before the activity goes to the
        // background.
        edit.commit();
    }

    /**
     * Null unless the menu was created with needRefresh, which lets showRefreshAction know whether
     * it can act now or must defer.
     */
    private MenuItem refreshMenuItem;

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void updateControlButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void applyThemeColors(int actionBarColor)
    {
        if (actionBarColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                final Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
            textColor = actionBarColor;

        secondaryColor = textColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            final Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(themedContext, textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(textColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Polls the service once a second for the elapsed time. It reposts itself only while the
     * service reports playing, so a pause or stop ends the loop; a position of -1 is shown as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // With a seek bar the loop is posted on that view; otherwise it runs on the time
                // view.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * On connection it records the service, selects the shared cache data file, then preloads this
     * screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName classname, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81529_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The pending loader is dropped because it cannot finish without the cache service.
            pendingTrackInfoTask = null;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName classname, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                final Playlist serviceList = audioService.getPlaylist();
                // An empty service takes our list. An equal list is adopted from the service so
                // its current item survives. A different list playing elsewhere is left alone.
                if (serviceList == null || serviceList.size() == 0) // service has no playlist yet
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // use service playlist, to preserve currently-playing item
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A specific track from the launching Intent wins over the first-track flag; both
                // are cleared so auto-play happens only once.
                if (autoPlayTrack >= 0)
                {
                    // auto start playback
                    playTrack(autoPlayTrack);
                    autoPlayFirstTrack = false;
                    autoPlayTrack = -1;

                }
                else if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up child
                // views in it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both dismiss paths clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress also stops the running lookup and forgets the
                        // item, so a late result has no task or pending item left to report.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Artist, album, year, shoutcast and description each follow one rule: the
                // heading, divider and text are visible only when the field is non-empty, and all
                // three are GONE otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist
                    View hdg = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Album
                    hdg = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Year
                    hdg = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    hdg = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    // Description
                    hdg = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (hdg != null)
                            hdg.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Read from the field set by the context menu or restored from the instance state,
                // which must be set before showDialog(3).
                final AudioItem item = pendingTrackItem;
                // With no item, the dialog removes itself on a later pass of the message loop, a
                // toast is shown and no lookup starts.
                if (item == null)
                {
                    if (handler == null)
                        return;
                    handler.post(new Radio81529$18(this));

                    return;

                }
                else if (item.type.isLiveStream())
                {
                    // A live stream gets a StreamInfoTask2 lookup only when its URL differs from
                    // lastBadHtml; otherwise the empty info is shown without touching the network.
                    if (isNewBadHtml(item.uri)) // live stream
                    {
                        pendingTrackItem = item;

                        trackInfoTask = new StreamInfoTask2(new Radio81529$15(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // Bundled assets are opened through the AssetManager, with the playlist folder
                    // as prefix: folder "music" and uri "a.mp3" open "music/a.mp3". An empty or
                    // null folder uses the uri as it is.
                    if (item.isAsset())
                    {
                        trackInfoTask = new MetadataLoader(new Radio81529$16(this, item));
                        try
                        {
                            String trackUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                trackUrl = folder + "/" + trackUrl;
                            final AssetFileDescriptor assetFile = getAssets().openFd(trackUrl);
                            ((MetadataLoader) trackInfoTask).execute(assetFile);
                        }
                        catch (IOException e)
                        {
                            // On failure the task and item are cleared before the posted runnable
                            // runs, so nothing is left that a later cancel or save could refer to.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler == null)
                                return;
                            handler.post(new Radio81529$17(this, item));
                        }
                    }
                    else
                    {
                        // Any other non-live item is looked up by URL with StreamInfoTask.
                        trackInfoTask = new StreamInfoTask(new Radio81529$16(this, item));
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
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
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";
                // A running service supplies the now-playing text, unless it equals the no_track
                // string, plus the URI of a remote item. The URI is appended after the formatted
                // listening_to text and separated by a space.
                if (audioService != null && audioService.isActive())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else
                {
                    // Without an active service the playlist's current item is described instead;
                    // a current index of -1 leaves the text empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                // The last fallback names the station from stationId, so the shared text is never
                // empty.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved first because the expanded list replaces the adapter
                // content, and refreshPlaylistView restores the position afterwards.
                saveListState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // group 6 shows the track info dialog
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, since a device without a phone cannot use a
        // ringtone.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1: // ringtone
                if (ringtoneAllowed)
                {
                    // When the app may write system settings, the storage-permission step runs
                    // next; otherwise the user is sent to the system settings screen first and the
                    // request resumes in onActivityResult.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case 2: // notification sound
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case 3: // alarm sound
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;

            case 4: // share
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6: // track info
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to choose the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play single track
            {
                if (playlist == null)
                    break;
                final AudioItem audioItem = playlist.getItem(position);
                // Live streams and items that cannot be downloaded are skipped, since a stream has
                // no file to cache.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents
                // that differ only in extras count as equal, so distinct codes keep this play
                // request and the nested load request separate.
                final int playActionResultCode = IdGenerator.nextId();
                final Playlist playlistForIntent = playlist;
                final String title = audioItem.title;
                final Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                if (playlistForIntent != null)
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistForIntent.id);
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81529_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);

                final Intent loadIntent = Radio81529_PlaylistManager.createLoadIntent(this, "Radio81529_playlist.json");
                // A PendingIntent for the manager's load request travels inside the play Intent,
                // together with the playlist id and action prefix, for use by AudioService.
                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                final PendingIntent playPendingIntent = PendingIntent.getService(this, playActionResultCode,
                        playIntent, 0);
                if (playPendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // With the cache service connected, the download is requested directly with the
                // play PendingIntent; otherwise the service is started with the same data as
                // extras.
                if (audioCacheService != null)
                {
                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                }
                else
                {
                    // Cache service is not bound; start it with the download request.
                    Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(serviceIntent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 12: // download single track
            {
                if (playlist == null)
                    break;
                final AudioItem track = playlist.getItem(position);
                if (track == null || !track.isDownloadable() || track.type.isLiveStream())
                    break;

                // Same split as above: a direct call when the cache service is connected,
                // otherwise a DOWNLOAD Intent with AUTOPLAY false.
                if (audioCacheService == null)
                {
                    final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                    startService(intent);
                }
                else
                    audioCacheService.downloadFile(track.uri);
                break;
            }
            case 13: // cancel download single track
            {
                if (playlist == null || audioCacheService == null)
                    break;
                final AudioItem track = playlist.getItem(position);
                if (track == null)
                    break;
                audioCacheService.cancelDownload(track.uri);
                break;
            }
            case 14: // play single track
            case 15:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: // pause single track
            {
                if (audioService == null)
                    break;
                if (playlist == null)
                    break;
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Pause and stop act only when the service is on this playlist and the tapped row
                // is its current index; any other row does nothing.
                if (!isSamePlaylist || !playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case 17: // stop single track
            {
                if (audioService == null)
                    break;
                if (playlist == null)
                    break;
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (!isSamePlaylist || !playlist.isCurrentIndex(position))
                    break;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case 18: // reset cached item
            {
                if (audioService == null || playlist == null)
                    break;
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // For the service's current item playback is stopped before the cache size is
                // reset to 0; other items only have their size reset, and only while the cache
                // service is connected.
                final boolean isAllowed = isSamePlaylist && playlist.isCurrentIndex(position);
                boolean deleted = false;
                if (isAllowed)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    deleted = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    deleted = true;
                }
                // The adapter is redrawn only when a size was reset, so rows can show the new
                // cache state.
                if (deleted)
                {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            case 19: // delete cache file
            {
                if (playlist == null)
                    break;
                final AudioItem track = playlist.getItem(position);
                if (track == null)
                    break;

                if (audioCacheService == null)
                {
                    final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                    startService(intent);
                }
                else
                    audioCacheService.deleteCachedFile(track.uri);
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Radio81529.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                        }
                        else
                        {
                            // Declining or cancelling clears the pending request so a later result
                            // cannot act on it.
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        switch (requestCode)
        {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                    startActivityForResult(intent, 50);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtone(int position, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private String buildNowPlayingText(final AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                final String albumText = item.album;
                final String artistText = item.artist;
                final String yearText = item.year;

                final boolean hasAlbum = albumText != null && albumText.length() > 0;
                final boolean hasArtist = artistText != null && artistText.length() > 0;
                final boolean hasYear = yearText != null && yearText.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += albumText;
                        if (hasArtist)
                            trackTitle += ", " + artistText;
                        if (hasYear)
                            trackTitle += ", " + yearText;
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artistText;
                        if (hasYear)
                            trackTitle += ", " + yearText;
                    }
                    else if (hasYear)
                    {
                        trackTitle += yearText;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            else
            {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0)
                    trackTitle = "";
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi set the title again from the
            // service.
            trackTitleView = null;

            // When not yet bound, binding with the same Intent defers the UI update to
            // onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
            return;

        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Without a playlist, play asks for index 0.
                    int current = playlist != null ? playlist.getCurrentIndex() : 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", current);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
            {
                final Playlist.ShuffleMode mode = currentPlaybackMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            }

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (Playlist.repeatModeOf(playlist))
                {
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
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Translates AudioService broadcasts into UI changes, but only while the service is playing
     * this screen's playlist; broadcasts about other playlists return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        // Preparing, playing and stopping all end any pause blink and leave the
                        // time visible; only Paused starts the blink.
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress loop when the
                        // service reports playing.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateControlButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing indicator follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and a title
                // is shown, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
            {
                final String msg = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {}
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action))
            {}
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces ours, keeps our repeat
     * and shuffle modes, and is synced to the service. A load that did not happen falls back to
     * expansion, and a failed expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                // Computed against the old playlist before it is replaced. The service counts as
                // on the same list when it has none or an equal one, and only then is the new list
                // pushed again below.
                final boolean serviceIsSamePlaylist = audioService != null && (serviceList == null || serviceList.isSameAs(playlist));

                // A loaded playlist keeps the current repeat mode and gets the shuffle mode from
                // currentPlaybackMode, whatever the file held.
                final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                final Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                final Playlist loadedPlaylist = Radio81529_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is written back to the file; the expansion path relies
                    // on SAVE_AFTER_EXPANDING instead.
                    savePlaylistToFile();

                    if (serviceIsSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused service on this list resumes the blinking time display after the
                    // swap.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                final boolean serviceIsSamePlaylist = audioService != null && (serviceList == null || serviceList.isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                final Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                final Playlist loadedPlaylist = Radio81529_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceIsSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString == null)
                    return;
                // PlaylistStatus.valueOf throws for a status name it does not know; a missing
                // extra returns earlier.
                final PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                switch (statusCode)
                {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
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

    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService == null || loadedPlaylist == null)
            return;

        // Update audio service with new playlist information.
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            if (!servicePlaylist.matches(playlist))
            {
                // A service playing a different playlist is left untouched; the new list is not
                // sent.
                if (!servicePlaylist.isSameAs(loadedPlaylist))
                    return;

                // Is there a current item?
                int oldIndex = servicePlaylist.getCurrentIndex();
                if (oldIndex == -1 || !AudioItem
                        .areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                {
                    // Reset current index to match current item in service, if any
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        oldIndex = loadedPlaylist.indexOf(serviceItem);
                        if (oldIndex == -1)
                            oldIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                    }
                    else
                        oldIndex = -1;
                }

                // Restore current index.
                if (loadedPlaylist.isValidIndex(oldIndex))
                    loadedPlaylist.setCurrentIndex(oldIndex);
            }

            // Restore current playback state
            loadedPlaylist.playerState = audioService.getState();
        }

        // Always send the new playlist to the service.
        audioService.setPlaylist(loadedPlaylist);
        audioService.playerType = 3;
    }

    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81529_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio81529/radio_playlist_406541_432666_81529";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        final Playlist expandedList = expander.build();
        Radio81529_PlaylistManager.setCurrentPlaylist(expandedList);

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81529_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81529_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81529_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81529_track_types);

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81529_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        final PlaylistAdapter adapter;

        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81529);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListScroll();

        if (playlist == null || audioService == null)
            return;

        // Autoplay from here starts only when the service is stopped, or is paused on a
        // different playlist. The track request is cleared either way, so it is not retried later.
        if (autoPlayTrack >= 0)
        {
            final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // For example, a service paused on another screen's playlist is taken over by the
            // requested track, while one paused on this playlist keeps its position.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (autoPlayFirstTrack)
        {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrack(0);
        }
        else
            return;

        autoPlayFirstTrack = false;
    }

    private void savePlaylistToFile()
    {
        final Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.action.SAVE", null, this,
                Radio81529_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio81529_playlist.json");

        Radio81529_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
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

        if (playlistExpandable)
        {
            AdManager.refresh();

            final PlaylistStatus status = Radio81529_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent startIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio81529.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onPause()
    {
        // The list position is saved here because onPause is the last callback guaranteed to run
        // before the process may be killed.
        super.onPause();
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio81529_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private CacheUpdateTask cacheUpdateTask;

    /**
     * Each tick shows or hides the elapsed time. The Paused state starts the blink, and every
     * other state stops it and forces the time visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (timeCurrentView == null)
                return;

            timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
        }
    });

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * state in the background. It returns whether anything changed, so onPostExecute redraws the
     * list only when needed. It reads the activity's fields from the background thread.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio81529 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Existence checks are combined with this flag, so while it is false every cached
                // file is treated as absent.
                final boolean isWifiAvailable = NetworkState.isConnected();
                final boolean isDownloadAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different playlist, serviceItem is AudioItem.empty(), so no row of this
                    // list is treated as the service's item.
                    final AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String url = item.uri;
                        final boolean isServiceItem = item.isSameAs(serviceItem);

                        if (activity.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // An entry marked cached whose file is gone loses the flag; a
                            // DOWNLOADED entry gains the flag when the file is there and falls
                            // back to NONE when it is not.
                            if (cacheItem.cached)
                            {
                                final boolean exists = isWifiAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                final boolean exists = isWifiAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (exists)
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // A queued download starts only when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (isDownloadAvailable && state == CacheItem.CacheState.QUEUED) // Download was requested but not started
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Mark as stopped unless it is the service's current item of this playlist.
                                if (!isSamePlaylist || !isServiceItem)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The service's current item gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isSamePlaylist && isServiceItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                dirty = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only refresh the availability of cached files.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        final String url = item.uri;
                        if (activity.audioCacheService.hasItem(url))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            boolean changed = false;
                            if (cacheItem.cached)
                            {
                                final boolean exists = isWifiAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (!exists)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                final boolean exists = isWifiAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (exists)
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            if (changed)
                                dirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService cacheService = activity.audioCacheService;
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The Boolean comes from doInBackground; a cancelled task skips the redraw even when
            // something changed.
            final boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

}
