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
 * A full screen activity with play, pause, and stop buttons
 * and a list of audio files.
 */
public class Radio253806 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the audio service's local broadcasts and mirrors them into the title, the time
     * text, the seek bar and the play/pause buttons. Every broadcast is ignored unless the
     * service's playlist is the same as this screen's playlist, so playback started from another
     * playlist never changes what this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is false while audioService or playlist is still null, so
            // broadcasts that arrive before the service connection completes are dropped rather
            // than shown against the wrong playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is absent. States other
                // than the four handled below skip the switch and only cause the list redraw after
                // it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: show its now-playing text, switch to the pause
                    // button, stop any paused-state blinking with the time view left visible, and
                    // rewind both the seek bar and the clock to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        // onStop sets seekBar to null, so after a restart the view is looked up
                        // again here before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop, except when it already reads the no-track
                        // string, so that placeholder stays on screen instead of turning blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // updateNowPlaying refreshes the clock and, while the service reports
                        // playing, reposts the once-a-second progressUpdater.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused is the only state that starts the blinker, which toggles the time
                    // view to mark the pause; the Preparing, Stopped and Playing cases stop it and
                    // force the view visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                }

                // The whole list is redrawn after any state change so the rows built by the
                // adapter are rebuilt against the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is used both as the seek bar progress and, formatted by
                // TimeFormatter, as the clock text; when no seek bar is present only the clock
                // changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A non-empty text is blanked
                // instead when the service is already stopped and the title is not the no-track
                // string, matching what the Stopped case does to the title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; buttons, seek bar and blinker are
                // left exactly as they were.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
     * loadPlaylist, expandPlaylist and savePlaylist. On success it swaps in the manager's current
     * playlist, passes it to the audio service and redraws the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Determine whether the service was playing this playlist before it loaded
                boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)));

                // Save repeat/shuffle mode from fragment playlist
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // Repeat and shuffle modes are read from the outgoing playlist before it is
                // replaced, then copied onto the loaded one, so a reload keeps the modes the user
                // picked on this screen.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // A null result from the manager leaves the existing playlist, adapter and service
                // untouched.
                Playlist loadedPlaylist = Radio253806_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist runs before the adapter refresh so the new playlist
                    // already carries the service's current index and playback state when its rows
                    // are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Saving right after a load writes the merged repeat and shuffle modes back to
                    // Radio253806_playlist.json through the manager.
                    savePlaylist();

                    // AudioService automatically resumes playback as necessary
                    if (wasPlaying) {
                        // wasPlaying was computed against the old playlist and is true only when
                        // audioService was non-null and had no playlist or the same one, so the
                        // service is moved onto the new playlist object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Restarts the paused blink, because updateNowPlaying just redrew the title
                    // and buttons from the new playlist and does not start the blinker itself.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine whether the service was playing this playlist before it loaded
                boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Save repeat/shuffle mode from fragment playlist
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // The expanded-playlist path repeats the load path but does not call savePlaylist:
                // the EXPAND request already asked the manager to save once expansion finishes.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio253806_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // AudioService automatically resumes playback as necessary
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh spinner stops whether or not a playlist came back, so a null result
                // cannot leave it spinning.
                stopRefreshAnimation();
            }
            else if ("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays by an expand request instead; that request also starts the
                // spinner.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                    // started; every other status is ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's success and error actions; neither action changes anything on
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean enabled = true;

    /**
     * One ActivityHelper is shared by every instance of this activity; isParentReachable asks it
     * whether the material parent can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames' default index; the share actions
     * use it to fall back to the station name.
     */
    int stationId = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist row a
     * permission request belongs to, so the request can resume after the settings screen or the
     * permission prompt; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Colour used for the control icons and texts, and the accent tint derived from it;
     * applyColorTheme replaces both once a theme or toolbar swatch colour is known.
     */
    private int currentColor = 0xDFFFFFFF;
    private int currentTint = 0xDFFFFFFF;

    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts the animation once refreshItem is found. Saved across
     * recreation together with refreshNeeded and playlistExpandable.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreate sets it only for expandable playlists, and
     * onCreateOptionsMenu removes the item otherwise.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private MenuItem refreshItem;

    /**
     * When true, the next service connection or adapter refresh plays track 0 unless an
     * AutoPlayTrack index is pending; onCreate resets it to false.
     */
    private boolean startPending;

    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while bindRequested stops onStart from
     * binding a second time before the first connection arrives; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting on a selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink step, so consecutive steps alternate between hiding and showing the
     * time view.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private boolean retainingInstance = false;

    /**
     * True while the details dialog is up; it is saved so a recreated activity knows it was
     * showing and loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * The texts shown in the details dialog, filled by showTrackInfo and kept in the saved
     * instance state so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched and its running task. Both are cleared when the result
     * arrives, when the progress dialog is cancelled or when the activity is destroyed, and a
     * saved pendingItem makes onCreate schedule a refresh.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI by isNewTrackInfo: a matching URI skips a new stream-info fetch.
     * Declared volatile so a value written on one thread is seen on another.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    /**
     * Vertical offset of the details dialog's scroll view, saved in onSaveInstanceState and
     * reapplied after the dialog is laid out.
     */
    int trackInfoScrollY;

    /**
     * Walks the playlist on a background thread, reconciling each track's record in cacheService
     * with the files on disk and with the service's current playback. It returns whether any
     * record changed so onPostExecute can redraw the list. outer must be assigned before execute,
     * because every field the task reads comes from it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio253806 outer;

        // args: none
        // result: boolean dataChanged
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist tracks = outer.playlist;
            boolean dataChanged = false;
            if (tracks != null && outer.cacheService != null) {
                // When the network is not connected useCache is false, so below every externally
                // cached item loses its flag and every downloaded item is reset to NONE.
                boolean useCache = NetworkState.isConnected();
                boolean downloadNoCache = NetworkState.isDownloadAllowed();
                if (outer.audioService != null) {
                    // When the service is on another playlist, currentItem is the empty item, so
                    // no row counts as current and any row still marked playing or streaming is
                    // set to STOPPED.
                    boolean playingThisPlaylist = outer.playlist.isSameAs(outer.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? outer.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = outer.playlist.size();
                    dataChanged = false;
                    // isCancelled is checked on every pass so the cancel issued in onStop ends the
                    // walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = outer.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackFile = trackItem.uri;
                            boolean currentTrack = trackItem.isSameAs(currentItem);
                            if (outer.cacheService.hasItem(trackFile)) {
                                CacheItem cacheItem = outer.cacheService.getCacheItem(trackFile);
                                // An item flagged as cached keeps its flag only while it is
                                // usable: connected and its file present. Otherwise it is
                                // downgraded to a normal remote item and the record counts as
                                // changed.
                                if (cacheItem.cached) {
                                    // Item has an external cache file
                                    if (!(useCache && outer.cacheFileExists(cacheItem.fileName))) {
                                        // Can't use the external cache file; treat
                                        // as a normal remote item
                                        outer.cacheService.setItemFlag(trackFile, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A plain download whose file is found is promoted to a
                                    // flagged cache entry; a missing file resets the record to
                                    // NONE. Either outcome counts as a change.
                                    if (useCache && outer.cacheFileExists(cacheItem.fileName)) {
                                        outer.cacheService.setItemFlag(trackFile, true);
                                    }
                                    else {
                                        // Item can't be found in the normal cache folder
                                        outer.cacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded now only when downloads are allowed,
                                // the track is downloadable and it is not a live stream; other
                                // queued items stay queued.
                                if (downloadNoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        outer.cacheService.downloadFile(trackItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    // Any row other than the current track of this playlist that
                                    // is still marked playing or streaming is stopped, so at most
                                    // one row keeps an active state.
                                    outer.cacheService.setItemStatus(trackFile, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // Example: the service is playing a stream on this row, giving
                            // STREAMING; playing a non-streamed file gives PLAYING; paused gives
                            // PAUSED. When it is neither playing nor paused the loop continues and
                            // leaves the record as it is.
                            if (playingThisPlaylist && currentTrack) {
                                CacheItem.CacheState newState;
                                if (outer.audioService.isPlaying()) {
                                    if (outer.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!outer.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                outer.cacheService.setItemStatus(trackFile, newState);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Make sure external and cached files still exist
                    int trackCount = outer.playlist.size();
                    // Without a bound audio service only file existence is checked: flagged items
                    // whose file is gone lose the flag, DOWNLOADED items are flagged or reset to
                    // NONE, and items in any other state are skipped.
                    dataChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem trackItem = outer.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackFile = trackItem.uri;
                            if (outer.cacheService.hasItem(trackFile)) {
                                CacheItem cacheItem = outer.cacheService.getCacheItem(trackFile);
                                if (cacheItem.cached) {
                                    if (useCache && outer.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    outer.cacheService.setItemFlag(trackFile, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCache && outer.cacheFileExists(cacheItem.fileName)) {
                                        outer.cacheService.setItemFlag(trackFile, true);
                                    }
                                    else {
                                        outer.cacheService.setItemStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (outer.playlist != null) {
                AudioCacheService service = outer.cacheService;
            }
            // The boolean is boxed to a Boolean, which onPostExecute casts back.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        // input: boolean dataChanged
        // output: none
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and at least one cache record changed.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && outer.playlistView != null) {
                RecyclerView.Adapter adapter = outer.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays. It reposts itself on the seek bar
     * or, without one, on the time view, and stops rescheduling as soon as isPlaying turns false;
     * updateNowPlaying starts it again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling depends on isPlaying checked at this moment, so a pause or stop
                    // ends the loop after one final update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != -1) {
                        setTimeText(TimeFormatter.format(timeCurrent));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each step flips the time view's visibility. Starting from blinkVisible false, the first step
     * hides the view and the next one shows it again; the step does nothing while timeCurrentView
     * is null.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service object; the code below checks
            // audioService for null before every use of it.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            // Blink while the service is paused on this playlist
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // When the service already holds a non-empty playlist equal to this one, the screen
            // adopts the service's object so both share one current index and state. When the
            // service holds none or an empty one, it is given this screen's playlist. A different
            // non-empty playlist is left playing.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    if (existingPlaylist != null && existingPlaylist.size() != 0) {
                        if (playlist.isSameAs(existingPlaylist)) {
                            playlist = existingPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Update fragment display
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A track index from the AutoPlayTrack intent extra wins over startPending;
                    // both are reset here so each fires only once per launch.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPending = false;
                    }
                    else if (startPending) {
                        playTrack(0);
                        startPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private PendingLoader cacheRequest;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
            // On connection the cache service is stored and told which data file to use and which
            // one to preload.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio253806_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    private int autoPlayTrack = -1;

    /**
     * Builds the controls and list, restores saved state, and then either asks the manager to load
     * an expandable playlist or builds a fixed one from the resource arrays. Playback itself waits
     * for the service connection in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio253806_activity_title);

        // The controls layout is inflated into the ViewStub before the buttons are looked up,
        // because their ids are defined in radio_controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still null, and a missing view simply
        // gets no listener.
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

        // setHasFixedSize tells RecyclerView that adapter changes never resize the list view
        // itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // stationId is set to -1 when its field is initialised, so this always picks the default
        // station index on creation.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // scheduleRefresh records that the info dialog was open or a fetch was in flight; with it
        // set, the playlist load below passes a maximum age of 0 instead of 24 hours.
        boolean scheduleRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            scheduleRefresh = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                scheduleRefresh = true;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack; a recreated activity keeps -1, so the requested
        // track does not start again after a rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPending = false;

        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from its saved file and arrives later through PLAYLIST_LOADED, while a fixed
        // playlist is built straight from the four resource arrays and shown at once.
        if (!Radio253806_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio253806_track_types,
                    R.array.Radio253806_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, used for an ordinary start; 0 is passed when the
                // details dialog was showing or a fetch was pending.
                long maxAge = (!showingTrackInfo && !scheduleRefresh)
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // The id, source, owner class name and OFF repeat mode given here match those set
                // in expandPlaylist, so isSameAs comparisons between the two paths can line up.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio253806/radio_playlist_406541_432666_253806";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Radio253806_track_files,
                        R.array.Radio253806_track_titles,
                        R.array.Radio253806_track_descriptions,
                        R.array.Radio253806_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A load or expansion is already running, and its broadcast will supply the playlist.
            // Only a fresh start recomputes expandability, because a recreated activity restored
            // it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio253806_track_types,
                        R.array.Radio253806_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Resumes the spinner for an expansion that outlived the previous activity instance.
            if (Radio253806_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The rotation at creation time is stored in displayRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch colour yet, so applyColorTheme takes the text colour from the
        // toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
     * Managed dialogs: dialog 2 shows track details and dialog 3 is an indeterminate progress
     * shown while info is fetched. The platform creates each once per id until removeDialog, and
     * onPrepareDialog refills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // trackInfoView is kept in a field so onPrepareDialog can fill its texts and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            } break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the dialog, so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the five fields is shown with its heading and divider line when its text
                // is non-empty, and all three views are hidden when it is null or empty; only the
                // title falls back to a no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content, restoring the offset kept across rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            // Preparing the progress dialog is what starts the fetch. Live streams use
            // StreamInfoTask2 unless the URI equals lastBadHtml, asset tracks are read through
            // MetadataLoader, and every other track uses StreamInfoTask. Each task is stored in
            // pendingTask so a cancel or onDestroy can stop it.
            case 3: {
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewTrackInfo(currentItem.uri)) {
                            pendingItem = currentItem;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio253806$15(this, currentItem));
                            pendingTask = task;
                            task.execute(new String[] {currentItem.uri});
                            return;
                        }
                        // A stream whose URI equals lastBadHtml skips the fetch; showTrackInfo
                        // with the empty info shows just the item's own title and description.
                        showTrackInfo(currentItem, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = currentItem;

                    if (currentItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader(new Radio253806$16(this, currentItem));
                        pendingTask = task;
                        try {
                            String fileName = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and file a.mp3 give music/a.mp3; a null or
                            // empty folder uses the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending fields are cleared and
                            // a Radio253806$17 runnable for the item is posted on the handler
                            // instead of running a task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio253806$17(this, currentItem));
                            }
                            return;
                        }
                    }

                    StreamInfoTask task = new StreamInfoTask(new Radio253806$16(this, currentItem));
                    pendingTask = task;
                    task.execute(new String[] {currentItem.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, and a Radio253806$18 runnable is
                // posted on the handler.
                if (handler != null) {
                    handler.post(new Radio253806$18(this));
                }
            } break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track-info state, the refresh flags and the title so onCreate can restore them.
     * The pending item is written only while a fetch is in flight, which tells onCreate to
     * schedule a refresh.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Retain metadata when rotating
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause sets the flag
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels any info fetch so its result cannot post dialogs to this destroyed activity.
        // Unbinding the service happens in onStop, so here the reference is only dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyTextColor) {
        // -1 means the swatch gave no main colour: the controls bar keeps its background, but the
        // text colour is still applied.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(bodyTextColor);
    }

    /**
     * Binds the audio service and registers the three local receivers when they are not registered
     * yet. onStop undoes each step, so the two methods must stay in step with each other.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is re-read on every start, so a change made elsewhere applies
        // when the screen returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so onStart twice without onStop
        // registers nothing twice.
        if (!(audioReceiver != null)) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (!(ringtoneReceiver != null)) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (!(playlistReceiver != null)) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes title, clock and buttons from a connection that may already exist.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless a save or an expansion (which saves afterwards) is
        // already under way.
        if (playlistExpandable && !Radio253806_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops the cache walk so it does not keep reading this activity while it is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when connected, and clears bindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two cached views are cleared so setTrackTitle and the Stopped handler look them up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        return this.getString(R.string.Radio253806_activity_title);
    }

    /**
     * "Radio" lower-cased plus the suffix gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon when enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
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

        // refreshItem is kept so the refresh animation methods can expand and collapse its action
        // view, and a request made before the menu existed is replayed here through
        // progressPending.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            // The scroll position and player state are stored first, then the playlist is rebuilt
            // by an EXPAND request.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            // The shuffle cases leave handled false, so these items also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            // Text priority: while the service is active, its now-playing text plus the remote
            // URI; otherwise the playlist's current track through buildListeningText; otherwise
            // the station name. Example: now-playing X on a remote item with URI u gives the
            // listening_to string for X, a space, then u.
            case R.id.share: {
                String text = "";

                // The now-playing text is skipped when it equals the no-track string, leaving only
                // the URI if the item is remote.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // If there's a track URL, append it to the text
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index, that is, when
                    // getCurrentIndex is not -1.
                    text = buildListeningText(playlist.getCurrentItem());
                }

                // An empty text falls back to the station name for stationId.
                if (text.length() == 0) {
                    // Use the station name as a fallback
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            } break;

            case R.id.stop: {
                // Same stop path as the stop button: a STOP intent to the bound service's class,
                // skipped when no service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service is given this playlist before the PLAY intent, so the index
                        // sent with it refers to this screen's rows.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // startService is what actually starts playback
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // A null playlist sends index 0.
                        int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackNumber);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case R.id.prev: {
                    // When the service is on this playlist it changes tracks itself; otherwise
                    // only the screen's playlist cursor moves and the list is redrawn, with no
                    // playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast states the new
                    // mode.
                    Playlist.ShuffleMode mode = getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } break;

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        } break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        } break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        } break;
                        default:
                            break;
                    }
                } break;
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses its group id for the action and the track position as its item id,
        // which onContextItemSelected reads back. The track-info entry appears only when the item
        // exists, and ringtone also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateTrackContextMenu. -1 marks items not
        // created there.
        int position = item.getItemId();
        int groupId = item.getGroupId();

        // Only an item id of -1 is handed to super here; any other id is treated as a playlist
        // row.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups FIRST to FIRST+2 are ringtone, notification and alarm, passed on as types 1, 2
        // and 3. Without write-settings access the user is first sent to grant it, and
        // onActivityResult resumes with the same type and row.
        switch (groupId) {
            case Menu.FIRST: {
                if (ringtoneAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
            }
            break;

            case Menu.FIRST + 1: {
                if (notificationAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
            }
            break;

            case Menu.FIRST + 2: {
                if (alarmAllowed) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
            }
            break;

            case Menu.FIRST + 3: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    // Share text comes from buildListeningText for the row, with the station name
                    // as a fallback; a missing playlist or item gives an error toast instead.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String trackText = buildListeningText(trackItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            case Menu.FIRST + 5: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Storing pendingItem before showDialog(3) is what lets onPrepareDialog
                        // start the fetch for this track.
                        pendingItem = trackItem;
                        Radio253806.this.showDialog(3);
                    }
                }
            }
            break;

            default: {
                Intent intent;
                switch (groupId) {
                    // Groups FIRST+10 to FIRST+18 cover cache downloads, cancel, play, pause,
                    // stop, size reset and delete for one row; unknown groups go to super.
                    case Menu.FIRST + 10: {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                if (!trackItem.isDownloadable()) {
                                    // Track shouldn't be cached/downloaded
                                }
                                else if (trackItem.type.isLiveStream()) {
                                    // Track shouldn't be cached/downloaded
                                }
                                else {
                                    // Download with autoplay. The cache service gets a
                                    // PendingIntent that sends PLAY for this row to AudioService,
                                    // carrying the playlist id, the manager prefix, the title and
                                    // a second PendingIntent that asks the manager to load
                                    // Radio253806_playlist.json.
                                    int autoPlayCode = IdGenerator.nextId();
                                    Playlist jsonPlaylist = playlist;
                                    String title = trackItem.title;
                                    Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                    if (jsonPlaylist != null) {
                                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", jsonPlaylist.id);
                                    }
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio253806_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                    }

                                    Intent loadPlaylistIntent = Radio253806_PlaylistManager.createLoadIntent(this, "Radio253806_playlist.json");
                                    int loadRequestCode = IdGenerator.nextId();
                                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                    // Each PendingIntent gets a fresh request code from
                                    // IdGenerator, because PendingIntents with equal intents and
                                    // equal codes are matched and would reuse the earlier extras.
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayCode, playIntent, 0);
                                    if (autoPlayIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.download(trackItem.uri, false, true, autoPlayIntent);
                                        }
                                        else {
                                            // Without a bound cache service the same request goes
                                            // as a DOWNLOAD intent to AudioCacheService, with the
                                            // autoplay PendingIntent attached.
                                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
                        }
                    }
                    break;

                    case Menu.FIRST + 11: {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                if (!trackItem.isDownloadable()) {
                                    // Track shouldn't be cached/downloaded
                                }
                                else if (trackItem.type.isLiveStream()) {
                                    // Track shouldn't be cached/downloaded
                                }
                                else {
                                    // A plain download with no autoplay; non-downloadable items
                                    // and live streams are skipped here as in the previous group.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(trackItem.uri);
                                    }
                                    else {
                                        intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                    case Menu.FIRST + 12: {
                        // Cancel needs a bound cache service; there is no intent fallback for it.
                        if (playlist != null && cacheService != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                            }
                        }
                    }
                    break;

                    // Both groups simply play the selected row.
                    case Menu.FIRST + 13:
                    case Menu.FIRST + 14: {
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                    case Menu.FIRST + 15: {
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when the service is on this playlist and the
                            // chosen row is its current track.
                            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

                            if (servicePlaying && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                    case Menu.FIRST + 16: {
                        if (audioService != null && playlist != null) {
                            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

                            if (servicePlaying && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                    case Menu.FIRST + 17: {
                        boolean cacheChanged = false;

                        // Stops playback when the row is the service's current track, then sets
                        // the cache size for that row's URI to 0 and redraws the list.
                        if (audioService != null && playlist != null) {
                            boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

                            if (servicePlaying && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                // Stop streaming
                                audioService.stopPlayback();

                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                }
                                cacheChanged = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(position), 0);
                                    cacheChanged = true;
                                }
                            }

                            if (cacheChanged) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                    case Menu.FIRST + 18: {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // Without a bound cache service the delete goes as a DELETE intent
                                // to AudioCacheService.
                                if (cacheService == null) {
                                    intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                }
                                else {
                                    cacheService.deleteCachedFile(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } break;
        }

        // Every handled group reports the item as consumed, including ones whose permission flag
        // was off.
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 comes from the write-settings screen opened by requestWriteSettings. On
        // return the pending sound request is retried if access is now granted; otherwise it is
        // dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestSetSound(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grant array, which the platform returns when the request is interrupted, counts
        // as denied.
        boolean granted = (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            case 1: {
                if (granted) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (granted) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (granted) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared for every request code, so a later result cannot reuse a stale row.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's status decides the next step: EXPANDED triggers
        // another expansion, SAVED reloads the file with a 24-hour maximum age (86400000 ms), and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio253806_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and player state each time the screen leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Does nothing unless the service is on this playlist. While the service is active it shows
     * the position and restarts the updater; the title is filled only when trackTitleView is null,
     * which is before the first lookup or after playTrack or onStop cleared it.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int timeCurrent = audioService.getPosition();
                if (timeCurrent != -1) {
                    setTimeText(TimeFormatter.format(timeCurrent));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // removeCallbacks comes first so repeated calls never leave several updaters
                    // posted at once.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Buttons follow the service's playing flag whether or not it is active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON no older than maxAge milliseconds; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.action.LOAD", null, this,
                Radio253806_PlaylistManager.class);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio253806_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void savePlaylistState() {
        // With no fully visible row the index is -1, which is stored as 0.
        if (layoutManager != null) {
            // Save the current scroll position, so we can restore it later
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            // getPreferences is private to this activity; restoreScrollPosition reads listIndex
            // back from it.
            SharedPreferences savedPlaylist = getPreferences(Context.MODE_PRIVATE);
            if (savedPlaylist != null) {
                SharedPreferences.Editor editor = savedPlaylist.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save player & item state here, as well
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.action.SAVE", null, this,
                Radio253806_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio253806_playlist.json");

        // The playlist is handed to the manager's static setter before the SAVE intent is sent.
        Radio253806_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio253806.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio253806_PlaylistManager.class);

        // Seeds the manager with a playlist built from the id, source, owner and modes, with no
        // addTracks call. The four resource array ids are then passed so the manager can fill it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio253806/radio_playlist_406541_432666_253806";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio253806_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio253806_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio253806_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio253806_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio253806_track_types);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio253806_playlist.json");
        // Asks the manager to write the file once expansion finishes, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void applyColorTheme(int bodyTextColor) {
        // -1 means unknown. With a toolbar theme its text colour is used; without one currentColor
        // keeps its previous value.
        if (bodyTextColor == -1) {
            int mainColorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (mainColorTheme != 0) {
                bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, mainColorTheme));
                currentColor = bodyTextColor;
            }
        }
        else {
            currentColor = bodyTextColor;
        }

        // The tint is the toolbar theme's accent colour, falling back to currentColor when no
        // theme is set.
        int accentColor = currentColor;
        int accentColorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentColorTheme != 0) {
            Context bodyTextClass = ThemeUtils.getThemedContext(this, accentColorTheme);
            accentColor = ThemeUtils.getAccentColor(bodyTextClass, currentColor);
        }
        currentTint = accentColor;

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            // SRC_IN keeps each icon's shape and replaces its colour.
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshPlaylistAdapter() {
        // Does nothing before onCreate has set up the list view.
        if (playlistView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created on first use and afterwards only given the new playlist.
        if (playlistView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio253806);
            playlistView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved as listIndex, defaulting to 0.
        restoreScrollPosition();

        // Start the new list if appropriate
        if (playlist != null && audioService != null) {
            // A pending AutoPlayTrack index is consumed first, otherwise track 0 when startPending
            // is set. Playback starts only if the service is stopped, or paused on another
            // playlist, so a paused track of this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (!startPending) {
                // With nothing pending the method returns before touching startPending.
                return;
            }
            else {
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so a pending start is consumed even when playback was
            // not started.
            startPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preference file holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The order is this screen's playlist mode, then the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void restoreScrollPosition() {
        // Reads listIndex written by savePlaylistState, defaulting to 0.
        SharedPreferences savedScrollPrefs = getPreferences(Context.MODE_PRIVATE);
        if (savedScrollPrefs != null) {
            int index = savedScrollPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void playTrack(int position) {
        PlaylistAdapter adapter = null;

        boolean success = true;

        // The playlist cursor moves before any other check, so it changes even when no play
        // request follows.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter must have an item at this row; with no adapter or no item nothing is played.
        adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem trackItem = adapter != null
                ? (AudioItem) adapter.getItem(position)
                : null;

        if (trackItem == null) {
            success = false;
        }

        if (success) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing trackTitleView lets updateNowPlaying write the new track's title.
                trackTitleView = null;

                // When not yet bound, the same PLAY intent is also used to bind, and the
                // connection callback refreshes the display.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title for onSaveInstanceState and the Stopped checks, even
        // when the view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; otherwise play shows.
        // Example: another playlist is playing, so this screen shows its play button.
        boolean showPanel = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPanel) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPanel) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startRefreshAnimation() {
        boolean progressPending = false;
        // Without the menu item yet, progressPending records the request so onCreateOptionsMenu
        // starts it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            progressPending = true;
        }
        this.progressPending = progressPending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private boolean isPlayingThisPlaylist() {
        // False while either side is null.
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands the given playlist to the audio service, carrying over the
     * service's current track position and player state when it already
     * plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field playlist before calling, so playlist and newPlaylist are the
        // same object in those calls.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the comparisons below.
                Playlist.prepare();
                // When the service's playlist does not match, the current track is carried over
                // only if the two are the same playlist; otherwise the method returns and leaves
                // the service alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service index is 4 but row 4 is not the playing item; the
                    // playing item is found at index 2 of the new list, by item and then by URI,
                    // so index 2 becomes current.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state onto the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // The service takes the new playlist both when it had none and after the index
            // carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False for no cache service or an empty or null name; otherwise the service's path for
        // the name is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applied to the service, the screen's playlist and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Toasts only for a non-empty message, so the menu items, which pass null, change the mode
        // silently.
        SharedPreferences prefs = getPrefs();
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

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set on both the screen's playlist and the service's own playlist object, which are
        // different objects when the service holds another instance.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist tracks = null;
        if (audioService != null) {
            tracks = audioService.getPlaylist();
        }
        if (tracks != null) {
            tracks.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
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

    private String buildListeningText(AudioItem trackItem) {
        // Example: title Song, artist A, no album, year Y gives Song (A, Y); a remote item then
        // adds a space and its URI. With no title the URI alone is used.
        String text = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String albumGroup = trackItem.album;
                String singleAlbum = trackItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = albumGroup != null && albumGroup.length() > 0;
                boolean hasAlbumIndex = singleAlbum != null && singleAlbum.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasAlbumIndex) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + albumGroup;
                        }
                        if (hasAlbumIndex) {
                            title = title + ", " + singleAlbum;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + albumGroup;
                        if (hasAlbumIndex) {
                            title = title + ", " + singleAlbum;
                        }
                    }
                    else if (hasAlbumIndex) {
                        title = title + singleAlbum;
                    }
                    title = title + ")";
                }

                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + trackItem.uri;
                }
                text = title;
            }
            else {
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the text is empty.
        text = getString(R.string.listening_to, text);
        return text;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE denies it,
        // which blocks the ringtone entry and ringtone setting.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the result stays true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestSetSound(int type, int position) {
        // Records type and row, then sets the sound at once if storage write permission is held.
        // Otherwise it asks for the permission, first through an explanation dialog when the
        // platform says one should be shown.
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                // Show an explanation to the user first; the permission is
                // requested again once the user accepts it.
                String title = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending sound type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio253806.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            } break;
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            } break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(title, dialogListener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
                // other type does nothing.
                case 1: {
                    int soundType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(position, soundType);
                } break;
                case 2: {
                    int soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(position, soundType);
                } break;
                case 3: {
                    int soundType = RingtoneManager.TYPE_ALARM;
                    setRingtone(position, soundType);
                } break;
                default:
                    break;
            }
            // The request is complete, so the pending pair is cleared.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setRingtone(int position, int type) {
        // Checks in order: external storage mounted, playlist present, valid row and item, not a
        // live stream, and telephony for a ringtone. Each failure shows a toast naming the sound
        // type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(position)) {
                trackItem = playlist.getItem(position);
            }
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // SetRingtoneService gets the item, the playlist folder and the RingtoneManager
                // type; its result comes back to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Unknown types throw IllegalArgumentException, so only the three RingtoneManager
        // constants may be passed.
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
            } break;
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(stringId);
    }

    private void requestWriteSettings(int type, int position) {
        // The pair is stored first so onActivityResult can resume once access is granted.
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system write-settings screen for this package with request
                        // code 50; cancel, dismissal or any other button drops the pending
                        // request.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    } break;
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    } break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(title, dialogListener, cancelListener);
    }

    private int displayRotation = -1;

    private void showPermissionDialog(String title,
                               DialogInterface.OnClickListener dialogListener,
                               DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it must switch on the button that was pressed.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isNewTrackInfo(String fromUri) {
        // True only for a non-null URI different from lastBadHtml; a null URI never allows a load.
        boolean allowTrackInfoLoad = false;
        if (fromUri != null) {
            if (!fromUri.equals(lastBadHtml)) {
                allowTrackInfoLoad = true;
            }
        }
        return allowTrackInfoLoad;
    }

    /**
     * Static entry points that act on a given activity's track-info state: show the result, clear
     * the task, clear the pending item, or reset the scroll offset.
     */
    static void showLiveTrackInfo(Radio253806 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio253806 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio253806 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio253806 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch, then on the handler removes the progress dialog, fills the detail
     * fields and shows dialog 2. With real stream info the title gains the stream's song title
     * after a blank line, and the stream field lists status, listeners, peak, maximum and bitrate
     * one per line.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTask = null;
        pendingItem = null;
        // The handler was created with the activity on the main thread, so the dialog work runs
        // there whichever thread calls this.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio253806.this.removeDialog(3);
                    String folderName = "";
                    String lineFeed = System.getProperty("line.separator");
                    // The empty info is detected by reference against TrackInfo2.empty(); it
                    // leaves only the item's title, with the stream field blank.
                    if (result != null && result != TrackInfo2.empty()) {
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + lineFeed + lineFeed + result.getSongTitle()
                                : item.title;
                        // Status reads online for any non-zero status and offline for zero.
                        folderName = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineFeed
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineFeed
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineFeed
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = folderName;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so quick changes replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
