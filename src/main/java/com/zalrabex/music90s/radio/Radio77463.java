/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop controls, a seek bar, a time readout and a track title.
 * onCreate either builds the playlist straight from resource arrays or asks the
 * Radio77463_PlaylistManager service to load or expand it. That service answers through local
 * broadcasts, and PlaylistManagerReceiver installs the result in the playlist field and in the
 * service. onStart binds the service and registers the receivers, and onStop undoes both; between
 * those calls, AudioServiceReceiver broadcasts and service callbacks keep the controls in step.
 * Because audioService is null until binding completes, every path checks it first. The
 * pendingRequestType and pendingTrackIndex fields carry a ringtone request across permission
 * dialogs, and the trackInfo fields carry the track info dialog across recreation.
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

/**
 * Acts as its own listener in three roles: the click handler for the control buttons, and the
 * track click and context menu callbacks that refreshPlaylist hands to PlaylistAdapter by passing
 * this.
 */
public class Radio77463 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper instance shared by every Radio77463; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /** ID of this radio station */
    int stationId = -1;

    /** Request type for pending operation */
    private int pendingRequestType = -1;

    /** Track index for pending operation */
    private int pendingTrackIndex = -1;

    /** Current player mode */
    private PlayerType playerMode = PlayerType.STREAM;

    /** Status text currently displayed */
    private String statusText;

    /** Reused toast instance */
    private Toast toast = null;

    /** Toolbar color */
    private int toolbarColor;

    /** Primary control color */
    private int primaryColor = -536870913;

    /** Secondary control color */
    private int secondaryColor = -536870913;

    /** Background audio service */
    private AudioService audioService;

    /** Audio cache service */
    private AudioCacheService audioCacheService;

    /** True if the audio service is bound */
    private boolean serviceBound = false;

    /** True while the audio service is binding, to prevent repeated attempts */
    private boolean serviceBinding = false;

    /** True if the audio cache service is bound */
    private boolean cacheBound = false;

    /** Service connection for playback */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once bindService completes. Every other use of audioService depends on this
        // assignment, so the UI refresh comes only after it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read from the binder's serviceReference. If that yields null,
            // audioService stays null and the null checks below skip all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes buttons and time now that the service exists; before binding,
            // updatePlaybackUi does nothing.
            updatePlaybackUi();

            // Resumes the blinking time display at once when the service is paused on this
            // screen's playlist, so a paused track looks paused right after reconnecting.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start the blinker immediately, if necessary
                if (timeBlinker != null) timeBlinker.start();
            }

            // Settles which playlist object is used. If the service already holds a non-empty
            // playlist equal to ours, the service's instance replaces ours so both share one
            // current index and state. If the service is empty, ours is pushed. If it holds a
            // different non-empty playlist, nothing is pushed and the service keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;

                        // Sets the same player type value 3 that the start intent in onStart
                        // carries, and turns auto-play off on the service.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the service's instance too, so rows read the
                        // shared index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Load the current playlist into the AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the launch intent wins over autoPlayFirst. Both are
                // cleared so a later reconnect does not start playback again. For example,
                // AutoPlayTrack=4 plays index 4, then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // Only reached when no explicit track was requested; starts from the first track
                // once.
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /** Service connection for cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service from the binder and marks it bound, then hands it two fixed
            // file names.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77463_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and drops cacheHelper along with the connection.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /** Broadcast receiver for events from AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every event is ignored unless the service is playing this screen's playlist, so
         * broadcasts about another playlist never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name, so the sender must always include a valid state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and reset position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Stopped:
                        // Reset the position display
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title text unless it is the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing: refresh from the service, show pause, and make sure the time is
                        // steadily visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Paused: show play and start blinking the time readout.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) timeBlinker.start();

                        break;

                    default:
                        break;
                }

                // Forward to the list view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            // The position extra is in the units TimeFormatter.format expects. The time text
            // always updates, and the seek bar only when one has been found.
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }

                return;
            }

            String trackText;

            // An empty or missing text becomes the "no track" string. While the service is stopped
            // and another status is showing, the new text is replaced by an empty title.
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                trackText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        // Suppress now-playing text while stopped with other status text shown
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            trackText = "";
                        }
                    }
                }

                setTrackTitle(trackText);

                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // Service errors replace the title with the error message; a missing message leaves
            // the title alone.
            if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Display the error message
                trackText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (trackText != null) setTrackTitle(trackText);

                return;
            }
        }
    }

    /** BroadcastReceiver instance for player events */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Local broadcast manager instance */
    private LocalBroadcastManager broadcastManager;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /** Receiver for ringtone events */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for playlist loader events */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the results of requests sent to Radio77463_PlaylistManager by loadPlaylist,
     * expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing ends up true when the service is bound and has either no playlist or one
                // equal to ours. It is false when the service is missing or busy with another
                // playlist, so a loaded playlist never replaces one the service is playing from
                // elsewhere.
                boolean playing = true;

                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    // The audio service does not need updating
                    playing = false;
                }

                // A loaded playlist keeps the current repeat mode and gets the current shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // Both modes are read before the playlist field changes, because getPlaylistMode
                // reads the shuffle mode of the current playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through a static holder. A null result leaves
                // the current playlist and UI unchanged.
                Playlist newPlaylist = Radio77463_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state are carried over before the list is
                    // redrawn and the playlist is saved, so the saved copy includes them.
                    updateServicePlaylist(playlist);
                    refreshPlaylist();
                    savePlaylist();

                    if (playing) {
                        // Update AudioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Brings buttons and time in line with the new playlist, then restarts
                    // blinking if the service is paused on it.
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Start the blinker immediately, if necessary
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }

                return;
            }

            if ("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Expand the playlist
                expandPlaylist();

                return;
            }

            if ("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same install steps as for a loaded playlist. There is no save call here, because
                // the expand request already asked the manager to save.
                boolean playing = true;

                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    // The audio service does not need updating
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio77463_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylist();

                    if (playing) {
                        // Update AudioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back, so it never stays up after an
                // expansion finishes.
                stopRefreshProgress();

                return;
            }

            if ("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // No action
                return;
            }

            if ("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING has
                    // a reaction: it stops the refresh spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** The current playlist */
    private Playlist playlist;

    private PendingLoader cacheHelper;

    /** Cache synchronization task */
    private CacheSyncTask cacheTask;

    /** True if the playlist is managed by PlaylistManager */
    private boolean playlistExpandable;

    /** True if the first track should start playing as soon as possible */
    private boolean autoPlayFirst;

    /** True if we're retaining on configuration change */
    private boolean retainingConfig;

    /** Number of the track to automatically play */
    private int autoPlayTrack = -1;

    /**
     * The control buttons are found lazily with findViewById and cached. A null value means the
     * inflated controls do not contain that view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /** The RecyclerView */
    protected RecyclerView recyclerView;

    /** The LayoutManager instance */
    protected LinearLayoutManager layoutManager;

    /**
     * Both views are looked up on first use by setTimeText and setTrackTitle. updatePlaybackUi
     * treats a null trackTitleView as a sign that the title needs resetting from the service.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Assigned in the Stopped branch of AudioServiceReceiver and cleared in onStop. While it is
     * null, position updates change only the time text.
     */
    private SeekBar seekBar;

    /**
     * Phase of the blink: each run shows the time when true and hides it when false, then flips
     * the flag.
     */
    private boolean timeBlink = false;

    /**
     * Created with the activity, so its posts run on the UI thread; track info results are sent
     * through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each run toggles the time view. Starting from false, the first run hides the text, the
     * second shows it, and so on.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (timeBlink) visibility = View.VISIBLE;
                else visibility = View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlink = !timeBlink;
            }
        }
    });

    /**
     * Polls the service position once a second. A position of -1 shows as 0:00. The runnable
     * re-posts itself only while the service reports playing, so polling ends on pause or stop
     * until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position = 0;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Audio is playing
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Audio is playing
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, album "A", artist "B" and year "1995" it
     * yields "Song (A, B, 1995)". With only a year it yields "Song (1995)", with no comma. Remote
     * items also get " " plus their URI. With no title, the bare URI is used, or an empty string
     * when the URI is empty too. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                StringBuilder b;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) title += ", " + artist;
                        if (haveYear) {
                            b = new StringBuilder();
                            b.append(title).append(", ").append(year);
                            title = b.toString();
                        }
                    }
                    else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                b = new StringBuilder();
                                b.append(title).append(", ").append(year);
                                title = b.toString();
                            }
                        }
                        else {
                            if (haveYear) {
                                b = new StringBuilder();
                                // Unlike the album and artist branches, no separator comes before
                                // the year when it is the only extra field.
                                b.append(title).append(year);
                                title = b.toString();
                            }
                        }
                    }

                    title += ")";
                }

                // The URI is appended only on the titled path; untitled items already show their
                // URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            }
        }

        String nowPlaying = getString(R.string.listening_to, nowPlayingText);

        return nowPlaying;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Lowercasing "Radio" gives the name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns the class names of this activity's parents
    */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ActivityHelper whether a parent is reachable, using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no toolbar color is available, so the control bar keeps its own
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout playButtonGroup = (LinearLayout)findViewById(R.id.music_controls);
            if (playButtonGroup != null) {
                playButtonGroup.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Resolves the control tint. An explicit text color is used as given. With -1 the toolbar
     * theme's text color is used, and if no theme is found primaryColor keeps its earlier value.
     * secondaryColor becomes the theme's accent color, with primaryColor as the fallback argument.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and alpha but paints it entirely in primaryColor.
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the caller says the service is playing and that
        // playback is of this screen's playlist. If another playlist is playing, this screen still
        // offers play.
        boolean isPlaylistActive = (isPlaying && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read and written from more than one thread, hence volatile. It is kept across recreation
     * through the LastBad7Html bundle key.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String html) {
        // True only for a non-null value that differs from lastBadHtml. Null is never new, and a
        // repeat of the stored value is not new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /** Returns true if the cached copy of the given file exists */
    private boolean isCachedFilePresent(String filename) {
        // Returns false with no cache service or an empty name; otherwise it checks the file at
        // the path the cache service maps the name to.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Can be called off the UI thread by fetch callbacks. The task and pending track are cleared
     * immediately, and all dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so a later request
                    // builds a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // The check compares object references, so only the very object returned by
                    // TrackInfo2.empty() counts as "no info"; any other instance is formatted.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String N = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes item title, a blank line,
                        // then the song: "Radio X" and "Tune" give "Radio X", "", "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + N + N + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status reads online for any non-zero status. The other lines list
                        // current and unique listeners, then peak, maximum and bitrate.
                        shoutcastInfo =
                                getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + N +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + N +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + N +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + N +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared for every item, so those dialog sections
                    // stay hidden for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points let helper callbacks in this package act on a given Radio77463 without
     * private access.
     */
    static void showLiveTrackInfo(Radio77463 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77463 radio) {
        radio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77463 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77463 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Shows a confirmation dialog
     * @param message the dialog message
     * @param onClickListener called when user responds to the dialog
     * @param onCancelListener called when the dialog is cancelled
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        // Back or a tap outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /** Shows a short message, reusing the same toast */
    private void showMessage(String message) {
        // Null or empty messages are ignored. One toast instance is reused, so repeated mode
        // toggles replace its text.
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

    private boolean canWriteSettings() {
        // From Android 6.0 the user must grant changing system settings; older versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private void requestWriteSettings(int requestType, int index) {
        // The request is stored first so that onActivityResult can resume it after the settings
        // screen returns.
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        this.showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that lets the user allow this package to
                                // change settings, with request code 50 so onActivityResult can
                                // recognize the return.
                                Intent writePermissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writePermissionIntent.setData(
                                        Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(writePermissionIntent, MY_PERMISSIONS_REQUEST_OPERATION_SYSTEM_SETTINGS);
                                return;

                            default:
                                // Any outcome other than OK abandons the stored request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Entry point for setting a track as a sound once writing settings is allowed. The request
     * type is stored, and also used as the permission request code, so the result handler knows
     * whether the track becomes a ringtone, notification or alarm.
     */
    private void applyAudioWithPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        // See if we have permission
        if (ContextCompat.checkSelfPermission(Radio77463.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted. Do we need to show the rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio77463.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously*
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // After the user sees the explanation, request the permission
                                        ActivityCompat.requestPermissions(Radio77463.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        return;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Radio77463.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);

            return;
        }

        // We have permission
        int type;
        // Permission is already held, so the track is set right away: type 1 means ringtone, 2
        // notification and 3 alarm.
        switch (requestType) {
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);

                break;

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAudioAs(index, type);

                break;

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM:
                type = RingtoneManager.TYPE_ALARM;
                setAudioAs(index, type);

                break;

            default:
                break;
        }

        // The request is done or ignored, so the stored values are cleared.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Each storage request code stands for one sound kind. The track index comes from the
        // values stored before the request.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Unknown request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, granted or not, so a stale index cannot be reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_OPERATION_SYSTEM_SETTINGS: {
                // Returning from the system settings screen
                if (canWriteSettings()) {
                    // Both values must still be set. Resuming goes through
                    // applyAudioWithPermission, which next checks the storage permission.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        applyAudioWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialog IDs. These share no number space with the permission request codes, even
     * where the values match.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for returning from the write-settings screen, kept apart from codes 1 to 3.
     */
    private static final int MY_PERMISSIONS_REQUEST_OPERATION_SYSTEM_SETTINGS = 50;

    /**
     * Storage permission request codes 1, 2 and 3 also name the sound kind to set: ringtone,
     * notification, alarm.
     */
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;

    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION = 2;

    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Each flag gates both the context menu entry for its action and the handling of that entry.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareVisible = true;

    /**
     * True while the track info dialog should be showing. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Dialog contents filled by showTrackInfo, saved in onSaveInstanceState, restored in onCreate
     * and read by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. A non-null value in saved state means a fetch was in
     * progress when the activity was destroyed.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Display rotation recorded in onCreate, or -1 when no display was found.
     */
    private int lastRotation = -1;

    /**
     * View of the track info dialog, inflated in onCreateDialog. The dialog code reads it to fill
     * fields and to save the scroll position.
     */
    private View trackInfoView;

    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and survives
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Refresh menu item whose action view serves as the progress indicator; null until the menu is
     * built or when refresh is removed.
     */
    private MenuItem refreshItem;

    /**
     * Remembers a progress start requested before the menu existed; onCreateOptionsMenu acts on
     * it.
     */
    private boolean progressStartPending;

    /**
     * Called when the activity is first created
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77463_activity_title);

        // Inflate the music controls into the ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ID the radio_controls layout gives its root instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here; their clicks reach onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            // Without a station ID, the default station index from StationNames is used; share
            // text falls back to that station's name.
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean backFromTrackInfo = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means a fetch was interrupted; backFromTrackInfo then sets the
            // saved-playlist age limit to zero.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                backFromTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text so the control bar looks the same after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;

        // When the manager is idle, the playlist source is decided here. When it is loading or
        // expanding, its broadcast will deliver the playlist later.
        if (!Radio77463_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio77463_track_types,
                    R.array.Radio77463_track_files);
            if (playlistExpandable) {
                // Trigger playlist expansion first
                needRefreshAction = true;

                boolean skipExpand = showingTrackInfo || backFromTrackInfo;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. A zero limit is sent instead when
                // returning to track info.
                long maxAge = 1000L * 60L * 60L * 24L;
                if (skipExpand) maxAge = 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Static playlist built from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77463/radio_playlist_406541_432666_77463";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio77463_track_files,
                        R.array.Radio77463_track_titles,
                        R.array.Radio77463_track_descriptions,
                        R.array.Radio77463_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylist();
            }
        }
        else {
            // On a fresh start, the menu state is recomputed while the manager is still busy;
            // after recreation the saved values already apply.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77463_track_types,
                        R.array.Radio77463_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner; the later EXPANDED or ERROR broadcast stops it.
            if (Radio77463_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Place ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        final int navBgColor = -1;
        applyThemeColors(navBgColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called once per managed dialog ID until removeDialog discards it. Contents are filled
     * afterwards in onPrepareDialog.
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
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from coming
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and removes the dialog, so
                // the next request creates a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Prepares the dialog before it is shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown together when its text is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Configure the track title
                    TextView titleTextView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text = trackInfoTitle;
                        // An empty title falls back to the track_has_no_title string.
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(text);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, restoring the
                                // position saved with the activity. It happens only when a
                                // description section is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the fetch by item type. A live stream is queried only when its URI is
                // new to isNewBadHtml; otherwise empty info is shown at once. An asset is read
                // from the APK; any other item is queried as a remote stream. Results come back
                // through callbacks holding this activity and the item.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream
                        if (isNewBadHtml(item.uri)) {
                            // Kept set during the fetch so onSaveInstanceState can record it if
                            // the activity is recreated.
                            pendingTrack = item;

                            StreamInfoTask2 task = new StreamInfoTask2(new Radio77463$15(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                            return;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingTrack = item;
                    if (item.isAsset()) {
                        MetadataLoader info = new MetadataLoader(new Radio77463$16(this, item));
                        infoTask = info;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item URI: folder
                            // "music" and "a.mp3" give "music/a.mp3". With no folder the URI is
                            // used alone.
                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + filename : filename;
                            // Opens the asset by the joined path. A missing file throws
                            // IOException, which is handled below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            info.execute(afd);
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // On failure the fetch state is cleared and a callback is posted
                            // instead of showing info.
                            infoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Radio77463$17(this, item));
                            }

                            return;
                        }
                    }

                    // Remote playlist item
                    StreamInfoTask info = new StreamInfoTask(new Radio77463$16(this, item));
                    infoTask = info;
                    info.execute(item.uri);
                    return;
                }

                // With no pending track, the progress dialog removes itself on the next pass of
                // the message loop and a toast is shown.
                if (handler != null) {
                    // A callback built from this activity is posted so the dialog is dealt with
                    // after this prepare call returns.
                    handler.post(new Radio77463$18(this));
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Called before the view is shown to the user
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the screen starts.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Start the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null,
                    this, AudioService.class);
            playerIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3
            // go with the binding intent.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Hook onto broadcast events
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Initialize the UI state
        updatePlaybackUi();
    }

    /**
     * Called when the view is about to go out of the foreground
     */
    @Override
    public void onPause() {
        super.onPause();

        // The list position, player state and current index are written each time the screen
        // leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to the screen, an expandable playlist is brought in line with the
        // manager. An EXPANDED status triggers another expansion; SAVED reloads the file with the
        // one-day limit of 86,400,000 ms. Other statuses change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77463_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is no longer visible
     */
    @Override
    public void onStop() {
        super.onStop();

        // Make sure we save the playlist before stopping
        if (playlistExpandable && !Radio77463_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset so the next onStart binds again. audioService itself is
        // kept until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and nulled, which lets onStart register new ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // In case of dangling value
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator is collapsed while the screen is hidden.
        stopRefreshProgress();
    }

    /**
     * Called just before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // A fetch still running would call back into a destroyed activity, so it is cancelled with
        // interruption.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the base class sets the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same container once ads are ready.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called by Android after a context menu item is selected */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each entry's item ID is the playlist index and its group ID is the action. Entries with
        // ID -1 are not track entries and go to the base class.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Set audio as ringtone
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyAudioWithPermission(MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE,
                                playlistIndex);
                    }
                    else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE,
                                playlistIndex);
                    }
                }

                break;

            case 2:
                // Set audio as notification sound
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        applyAudioWithPermission
                                (MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION,
                                        playlistIndex);
                    }
                    else {
                        requestWriteSettings(
                                MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_NOTIFICATION,
                                playlistIndex);
                    }
                }

                break;

            case 3:
                // Set audio as alarm sound
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        applyAudioWithPermission
                                (MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM,
                                        playlistIndex);
                    }
                    else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE_ALARM,
                                playlistIndex);
                    }
                }

                break;

            case 4:
                // Share the track
                if (this.shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String shareUrl;

                            String nowPlaying = describeTrack(audioItem);

                            // Fall back to the station name
                            if (nowPlaying.length() == 0) {
                                shareUrl = getString(R.string.listening_to,
                                        StationNames.getName(Radio77463.this, stationId));
                            }
                            else {
                                shareUrl = nowPlaying;
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) startActivity(shareIntent);
                }

                break;

            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null) {
                        // The track is stored first, because onPrepareDialog starts the fetch for
                        // pendingTrack.
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case 11:
                // Download the track and play it afterwards
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // play intent and the fallback load intent never replace each other.
                        int requestCode = IdGenerator.nextId();

                        // Refers to the same playlist object; no copy is made.
                        Playlist playlistCopy = playlist;
                        String trackTitle = track.title;

                        Intent destIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        destIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlistIndex);
                        destIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (playlistCopy != null) {
                            destIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                    playlistCopy.id);
                        }
                        destIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77463_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            destIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
                        }

                        // Service intent that loads Radio77463_playlist.json, attached to the play
                        // intent as a PendingIntent.
                        Intent fallbackIntent =
                                Radio77463_PlaylistManager.createLoadIntent
                                        (this, "Radio77463_playlist.json");

                        destIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), fallbackIntent, 0));

                        PendingIntent audioIntent = PendingIntent.getService(this, requestCode,
                                destIntent, 0);

                        if (audioIntent != null) {
                            // The bound cache service is used directly. Without it, the cache
                            // service is started with a DOWNLOAD intent that carries the same
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, audioIntent);
                            }
                            else {
                                Intent cacheIntent =
                                        new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                        audioIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        Intent cacheIntent;
                        // Downloads without playing. The intent path is used when the cache
                        // service is not bound.
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }

                break;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Play this song
                playTrack(playlistIndex);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16:
                // Pause this song
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }

                break;

            case 17:
                // Stop this song
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent playerIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }

                break;

            case 18:
                // Remove the song from the cache, releasing the player if it is playing it
                if (audioService != null && playlist != null) {
                    boolean cacheStatusChanged = false;

                    // If the item is playing, playback is stopped before its cache size is set to
                    // 0. Otherwise only the size is reset, and only when the cache service is
                    // bound.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);
                        }

                        cacheStatusChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(playlistIndex), 0);

                        cacheStatusChanged = true;
                    }

                    // Rows are redrawn only when a cache entry actually changed.
                    if (cacheStatusChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(playlistIndex);
                    if (track != null) {
                        Intent cacheIntent;
                        // Deletes the cached file, through a DELETE intent when the cache service
                        // is not bound.
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);

                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed, even when its preconditions fail and
        // nothing happens.
        return true;
    }

    /**
     * Called when a track in the list is selected
     */
    @Override
    public final void onTrackClick(int playlistIndex) {
        // Negative indexes, such as a row with no position, are ignored.
        if (playlistIndex < 0) {
            return;
        }

        playTrack(playlistIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Prepares the context menu for the given RecyclerView item
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int playlistIndex) {
        // Entries are added only for a valid index. The track info entry also needs an item, and
        // the ringtone entry also needs a telephony radio.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem =
                    playlist.getItem(playlistIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Add "View Track Info" option.
                menu.add(6, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, playlistIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // Assumes telephony when the service is unavailable. PHONE_TYPE_NONE, as on a device with
        // no phone radio, returns false.
        boolean telephonyFound = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            telephonyFound = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephonyFound;
    }

    /** Sets the active status text */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it is saved and restored with the
        // activity.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Shows the time */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /** Starts playing the given track of the current playlist */
    private void playTrack(int playlistIndex) {
        // The index is set on our playlist before anything else, so the list shows the selection
        // even when playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null) != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playerIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlistIndex);
            startService(playerIntent);

            // Nulling the view makes updatePlaybackUi reset the title from the service.
            trackTitleView = null;

            // If the service has been unbound, it is bound again with the same play intent; the
            // connection callback then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /** Handles clicks on the playback controls */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();

            if (resId == R.id.play) {
                // Plays the playlist's current index, or index 0 when there is no playlist, after
                // pushing the playlist to the service.
                if (audioService != null) {
                    // Update AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playerIntent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    playerIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (resId == R.id.prev) {
                // isPlaylistActive implies audioService is non-null. When our playlist is not
                // active, only the local index moves and the list is redrawn.
                if (isPlaylistActive()) {
                    Intent playerIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    // No playlist available
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    // No playlist available
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String message;

                // Toggle ON/OFF
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setPlaylistMode(newMode, message);
            }
            else if (resId == R.id.indicator_repeat) {
                // Next repeat mode
                String message;
                Playlist.RepeatMode newMode;

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other value leaves the mode
                // unchanged.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        // Move to repeating the entire playlist
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        // Move to "No repeat"
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(newMode, message);
            }
        }
    }

    /** Returns the shared preferences object for this activity */
    private SharedPreferences getAudioPreferences() {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // getPreferences file used for the list position.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /** Hides the refresh progress indicator */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // Collapsing the action view ends the progress animation, and any pending start is
            // dropped as well.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Loads the saved playlist
     *
     * @param maxAge max age of the saved playlist in msecs
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager service for the saved playlist. The answer arrives as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.action.LOAD", null,
                this, Radio77463_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77463_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Shows the refresh progress indicator, or defers it until the menu item exists */
    private void startRefreshProgress() {
        // The request is remembered first; if the menu already exists, it is acted on and cleared
        // at once.
        progressStartPending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
    }

    /**
     * Returns the current shuffle mode
    */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Order of sources: our playlist, then the service's shuffle mode, then SEQUENTIAL.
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

    /** Restores the list scroll position */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Load the scroll position
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /** Saves scroll position and playback state */
    private void savePlaybackState() {
        int scrollIndex = 0;
        if (layoutManager != null) {
            // -1 means no row is completely visible, so 0 is stored instead. Nothing is saved when
            // there is no layout manager.
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) scrollIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /** True if the service is playing the current playlist */
    private boolean isPlaylistActive() {
        // True when the service holds a playlist equal to ours, whether or not it is playing.
        if (audioService == null || playlist == null ||
                !playlist.isSameAs(audioService.getPlaylist()))
        {
            return false;
        }

        return true;
    }

    /**
     * True if the external storage is mounted
    */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * a telephony radio for ringtones. Only then is SetRingtoneService started with the item, its
     * folder and the sound type.
     */
    private void setAudioAs(int index, int ringtoneType) {
        AudioItem item;

        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                // Invalid index
                item = null;
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Trying to set a live stream
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                   R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /** Returns the display name of the given ringtone type */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            default:
                // Types other than alarm, ringtone and notification throw
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(nameResId);
    }

    /** Sets the shuffle mode and remembers it */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both our playlist and the service's playlist, which may be the
        // same object, then saved under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Sets the repeat mode and remembers it
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, String message) {
        // The service receives repeat mode through its setter rather than a field, then our
        // playlist and REPEAT_MODE are updated.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /** Updates the UI from the playback state */
    private void updatePlaybackUi() {
        // Does nothing unless this screen's playlist is active. A position of -1 shows as 0:00.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Audio is playing
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Expand the playlist */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77463_PlaylistManager.class);
        // A playlist built from the expander settings is handed to the manager before the service
        // starts. The intent then carries the resource array IDs and the file name, and asks for a
        // save afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77463/radio_playlist_406541_432666_77463";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77463_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77463_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77463_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77463_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77463_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77463_playlist.json");
        // Also save the playlist
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /** Saves the current playlist */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77463.PlaylistManager.action.SAVE",
                null, this, Radio77463_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77463_playlist.json");
        // The playlist to save goes to the manager through its static holder; the intent carries
        // only the file name.
        Radio77463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Updates RecyclerView from the current playlist */
    private void refreshPlaylist() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter
                    (this, this, this,
                            playlist, R.layout.audio_list_row_radio77463));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the saved list position after the rows are set.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. When it is paused on ours or playing,
                // the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /** Carries the service's track position and state over to the given playlist */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position into a new playlist. When the service's playlist no
        // longer matches ours but equals the new one, its current index is reused if it still
        // points at the playing item. Otherwise the new playlist is searched for that item, first
        // as an object and then by URI. For example, if the playing track now sits at index 5,
        // index 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist unrelated to the new one is left alone and nothing is
                        // pushed.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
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

                // The service state is copied onto the new playlist, which then replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            case R.id.refresh:
                // Save player's state and scroll position
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat all songs
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:
                // Turn repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                // Repeat this song
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;

            case R.id.share: {
                String nowPlaying = "";

                // A playing service supplies the text and, for remote items, the stream URI.
                // Otherwise the playlist's current item is described. With no text at all, the
                // station name is used.
                if ((audioService != null) && audioService.isActive()) {
                    // Track info is available
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0 &&
                            !trackInfo.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackInfo);
                    }

                    // Append the URL of the stream if shareable
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                }
                else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }

                // Fall back to the station name
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(Radio77463.this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Turn shuffle off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Turn shuffle on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.stop:
                // Stop the media player
                if (audioService != null) {
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playerIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share icon if enabled
        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share icon from the view
            menu.removeItem(R.id.share);
        }

        // Add/remove the refresh menu icon
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshProgress();
            }
        }
        else {
            // Remove the refresh menu icon
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves active state before losing foreground status
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keys here match the ones onCreate reads, so the track info dialog and the title survive
        // recreation.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live only while the dialog is showing; otherwise no scroll
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /** Brings the cache state of the playlist's tracks in line with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Both flags come from NetworkState. The first gates trusting files on disk; the
                // second gates starting queued downloads.
                boolean storageReadable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is not playing our playlist, the placeholder from
                    // AudioItem.empty() stands in for the playing item.
                    AudioItem playingItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A cached entry is unflagged when the flag is false or its file
                                // is gone. A DOWNLOADED entry that is not flagged becomes flagged
                                // if its file exists, and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && isCachedFilePresent(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while NetworkState allows
                                // downloading, and never for live streams or items that are not
                                // downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isPlayingItem)) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track gets STREAMING, PLAYING or PAUSED from the
                            // service. When the service is neither playing nor paused, the track
                            // is skipped.
                            if (playlistActive && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the file checks run; no playback states are
                    // changed.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean boxed as Boolean; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
