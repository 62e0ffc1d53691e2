/*
 * Runs one radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns button, menu and row actions into start-service intents for AudioService. It also binds to
 * that service so it can read playback state directly. Playback changes come back as local
 * broadcasts handled by AudioServiceReceiver. Results from loading and expanding the playlist
 * arrive through PlaylistManagerReceiver from Radio77445_PlaylistManager; when a result is present
 * it replaces the shared playlist field and is synced with the service. Binding and receiver
 * registration happen in onStart and are undone in onStop, and setting a track as a sound passes
 * through write-settings and storage permission round trips, with the request parked in
 * pendingPermissionType and pendingPermissionIndex meanwhile.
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

public class Radio77445 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult resumes a parked
     * set-as-sound request only when it sees this code; the runtime storage permission uses the
     * sound types 1 to 3 as its request codes instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean adsAreEnabled = true;

    /**
     * One helper shared by every instance of the activity; in this class it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate sets it to StationNames' default index. It is read only to name the
     * station in share texts when no track text can be built.
     */
    int stationId = -1;

    /**
     * Set from a toolbar palette swatch in onToolbarSwatchReady and painted onto the music
     * controls container so the control bar matches the toolbar.
     */
    private int toolbarColor;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A set-as-sound request parked across dialogs, the system settings screen and the runtime
     * permission prompt. The type is 1 for ringtone, 2 for notification and 3 for alarm, and it
     * doubles as the permission request code. The index is a playlist position. Both return to -1
     * once the request has run or been dropped.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart, before the service is bound.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Bound service reference set in onServiceConnected and cleared in onDestroy. It is null
     * before binding completes, which is why nearly every caller checks it before use.
     */
    private AudioService audioService;

    /**
     * Mirrors AudioService broadcasts onto the control bar and the list. Every broadcast is
     * ignored unless the service is playing this screen's playlist, so the state of another
     * playlist never changes this UI.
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
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send a valid name with STATE_CHANGED.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero and shows the play button.
                        // It ends the paused-state blinking and forces the time label visible
                        // again, because blinking can leave it hidden. The title is blanked unless
                        // it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the bar through updatePlayerUi, which also restarts the
                    // one-second position polling. The blink is stopped and the time label made
                    // visible, since the player may be resuming from Paused.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused keeps the last position and time on screen and only starts blinking
                    // the time label; the blink is undone by the next Playing, Preparing or
                    // Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and resets the bar and time to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // All rows are rebound after any state change, not only the current one.
                // recyclerView is used without a null check, which relies on onCreate having set
                // it before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }

            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * audioBound is true only while the player connection is live. bindRequested stops onStart and
     * playTrack from issuing a second bindService before the first connects. onStop clears both
     * after unbinding.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioBound = false;
    private boolean bindRequested = false;

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts of SetRingtoneService between
     * onStart and onStop.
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
     * Applies results from Radio77445_PlaylistManager. A loaded or expanded playlist replaces the
     * field, a missing saved playlist triggers an expand, and an expand error hides the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode newRepeatMode;
            Playlist.ShuffleMode newPlaylistMode;
            boolean autoPlay;
            Playlist newPlaylist;
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Prepare loaded playlist
                autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A freshly loaded playlist keeps the current playlist's repeat mode.
                newRepeatMode = Playlist.repeatModeOf(playlist);
                // autoPlay is decided before the field is swapped. The service takes the new
                // playlist only if it has none or is playing the old copy of this same playlist,
                // so a load never takes over a different playlist. The repeat and shuffle modes
                // are carried over from the old playlist, so a reload keeps the user's choices.
                newPlaylistMode = getPlaylistMode();
                newPlaylist = Radio77445_PlaylistManager.getCurrentPlaylist();
                // When the manager holds no current playlist the broadcast changes nothing; no
                // error is shown.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;
                    // syncWithServicePlaylist copies the service's current track and player state
                    // into the new object and hands it to the service. refreshList then points the
                    // adapter at it.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Saving here sends the loaded playlist back through the manager, and
                    // savePlaylist also makes it the manager's current playlist again.
                    savePlaylist();
                    // Resume what we were doing...
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();

                    // The UI was just rebuilt, so the pause blink is restarted when the service is
                    // paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays through an expand request.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Prepare expanded playlist
                autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the control
                // bar is not refreshed.
                newRepeatMode = Playlist.repeatModeOf(playlist);
                newPlaylistMode = getPlaylistMode();
                newPlaylist = Radio77445_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Resume what we were doing...
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not an expanded playlist was present.
                hideRefreshSpinner();
            }
            else if (!"com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this block. A status that is not a
                // PlaylistStatus name makes valueOf throw, and among the statuses only
                // ERROR_EXPANDING has an effect.
                String statusValue = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    /**
     * Filled only through cacheConnection. While it is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect, the service is taken from the binder's reference and null-checked below. The
     * control bar is refreshed, the pause blink is restored if needed, and the two playlists are
     * reconciled before any start request that was waiting for the service runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName assetName) {
            audioBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName assetName, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Use playlist from service if loaded
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's object, so both share one index and state. If the
                // service has none or an empty one, the activity's playlist is pushed to it. A
                // non-empty different playlist in the service is left alone.
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    // Maybe we can reuse it and save ourselves the load from disk
                    if (playlist.isSameAs(nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Start requests that arrived before binding run now. A track from the launch
                // intent wins over pendingAutoPlay, which plays track 0. Both are cleared so the
                // play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }
    };

    /**
     * Connects to AudioCacheService and selects and preloads its cache files. While it is
     * connected, the cache actions call the service directly instead of sending intents;
     * disconnecting also drops stateHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77445_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            stateHelper = null;
        }
    };

    /**
     * Toggles the elapsed-time label on each tick while playback is paused. Each place that stops
     * the blinker also forces the label back to VISIBLE, since stopping mid-cycle can leave it
     * hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and the next shows it again.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo uses it to
     * move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service every 1000 ms while it plays. A position of -1 shows 0:00, and the
     * progress is still set to -1, which the seek bar clamps to its minimum. The runnable
     * reschedules itself only while isPlaying is true, so a pause or stop ends the loop.
     * updatePlayerUi removes any queued copy before posting, so only one loop runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the title followed by album, artist and year in brackets, joined by comma and space
     * and skipping empty parts. Remote items add a space and their uri. For example, title Song,
     * no album, artist Band and year 1995 gives Song (Band, 1995). An item without a title falls
     * back to its bare uri. The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                // The remote uri is appended after any bracketed details, so shared text carries
                // both the readable title and the address of the stream or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlayingText = title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second gate of the set-as-sound flow, reached once write-settings access is present. It
     * makes sure WRITE_EXTERNAL_STORAGE is granted and shows the explanation dialog first when the
     * platform asks for a rationale. The type is reused as the permission request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void setAsSoundWithPermission(final int type, final int index) {
        // Stored before anything else because a grant arrives later in onRequestPermissionsResult,
        // which reads the index from this field rather than from the request.
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Request the permission. Use pendingPermissionType as the request code
                                ActivityCompat.requestPermissions(
                                        Radio77445.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Cancel, like any button other than OK, drops the parked request.
                            // Back or outside taps go through cancelListener, which clears it the
                            // same way.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showConfirmDialog(explanation, callback, cancelListener);
            } else {
                // Request the permission, use type as the request code
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission available: request codes 1, 2 and 3 map to ringtone, notification and alarm
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    // Menu type 3 becomes sound type 4, the only value getSoundTypeName and
                    // setAsSound accept for an alarm.
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // Permission was already present, so the request has run synchronously and the parked
            // values are cleared at once.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77445_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of parent activities come from a string array resource rather than from code.
     */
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
        return activityHelper.isReachable(this, "material");
    }

    /**
     * A swatch of -1 means no palette colour was found. The control bar then keeps its background,
     * but the text colours are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout containerRadio = (LinearLayout) findViewById(R.id.music_controls);
            if (containerRadio != null) {
                containerRadio.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint(){}

    /**
     * A textColor of -1 asks for the toolbar theme's text colour. If the theme attribute resolves
     * to 0, the field keeps its previous value. textColorAlt starts equal to textColor and becomes
     * the theme's accent colour, computed against textColor, only when a toolbar theme exists.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor != -1) {
            this.textColor = textColor;
        }
        else {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
                this.textColor = textColor;
            }
        }
        // Determine contrast to toolbar color
        this.textColorAlt = this.textColor;
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            this.textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), this.textColor);
        }

        // Apply toolbar colors to control bar
        ImageView uiElement = (ImageView) findViewById(R.id.play);
        // The icons are tinted with SRC_IN, which keeps each icon's shape and fills it entirely
        // with the text colour.
        if (uiElement != null) {
            uiElement.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        uiElement = (ImageView) findViewById(R.id.pause);
        if (uiElement != null) {
            uiElement.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        // This local lookup shadows the field of the same name; the field is left untouched here.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 is the track info dialog. It is inflated once and kept in trackInfoView so
     * onPrepareDialog can fill it on every show. Dialog 3 is the indeterminate wait shown while
     * track info loads. Both OK and cancel on dialog 2 clear showingTrackInfo, so saved state
     * stops recording it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the running info task and removes dialog 3
                // completely. The next request then builds it fresh, and onPrepareDialog starts a
                // new task. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Radio77445.this.removeDialog(3);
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
     * Receives the result of a finished info task. The task fields are cleared first so the
     * finished task is not cancelled later. The rest runs on the UI thread through handler: the
     * wait dialog is removed, the title and listener statistics are formatted into fields, and
     * dialog 2 is shown. Artist, album and year are blanked, so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 tag) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // An identity comparison, so only the exact instance returned by
                    // TrackInfo2.empty() counts as no information.
                    if (tag != null && tag != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (tag.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + tag.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // For example, item title A and song title B give the title A, two line
                        // breaks, then B. The statistics text has five lines: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcast = getString(tag.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, tag.currentListeners, tag.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, tag.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, tag.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, tag.bitrate);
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
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-level static accessors through which the track info callbacks reach this activity;
     * each one touches a single field of the given instance.
     */
    static void showLiveTrackInfo(Radio77445 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77445 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77445 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77445 radio) {
        radio.trackInfoScrollY = 0;
    }

    // Applies the service's playlist state (current track, playback state) to the given playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service holds a different
        // playlist, it returns without touching the service. Otherwise the new playlist takes the
        // service's player state and becomes the service's playlist. If the current playlist does
        // not match the service's copy, the current track index is first carried over into the new
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                if (!nowPlaying.matches(playlist)) {
                    if (!nowPlaying.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is really playing. Otherwise that item is searched in the new playlist,
                    // first by identity and then by uri. For example, a stale index 4 whose item
                    // now sits at 6 becomes 6. If neither search finds the item, the index stays
                    // -1 and the new playlist keeps its own index.
                    int item = nowPlaying.getCurrentIndex();
                    if (item == -1 || !AudioItem.areSame(nowPlaying.getItem(item), audioService.getCurrentItem())) {
                        AudioItem nowItem = audioService.getCurrentItem();
                        if (nowItem != null) {
                            item = newPlaylist.indexOf(nowItem);
                            if (item == -1) {
                                item = newPlaylist.indexOfUri(nowItem.uri);
                            }
                        } else {
                            item = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(item)) {
                        newPlaylist.setCurrentIndex(item);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True for a non-null uri other than the one stored in lastBadHtml. onPrepareDialog queries a
     * live stream only when this is true, and otherwise shows empty track info.
     */
    private boolean isNewHtml(String startUrl) {
        return startUrl != null && !startUrl.equals(lastBadHtml);
    }

    /**
     * False without a cache service or with an empty file name; otherwise it checks that the file
     * exists at the path the cache service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Accepts only 1, 2 and 4 and throws for anything else, so callers must turn the menu's alarm
     * type 3 into 4 before passing it.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which moves the
     * playlist's current index even when the adapter has no item there.
     */
    @Override
    public void onTrackClick(int position) {
        /* Play on click */
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always yields radio_event, the lower-cased activity type followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Each entry's item id carries the track position and its group id carries the action, and
     * onContextItemSelected switches on both. Track info (group 6) needs a non-null item. The
     * sound and share entries need only a valid index and their enable flags, and the ringtone
     * entry also needs a device with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        Playlist p = playlist;
        if (p != null) {
            if (p.isValidIndex(position)) {
                AudioItem item = p.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Guard used by the receiver, the buttons and the UI refresh. It is false before binding,
     * without a playlist, or when the service is playing a different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The item id is the track position from onCreateTrackContextMenu; an id of -1 is passed to
     * the superclass. Groups 1 to 3 first need write-settings access, opening the system screen if
     * it is missing, and then go through setAsSoundWithPermission. Every known group returns true,
     * even when its own checks skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int topPosition = -1;
        // Item ids are track positions, so -1 is the only value treated as having no row.
        int position = item.getItemId();
        if (position != topPosition) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // The share text is the formatted now-playing line for the chosen track. An empty
                // result falls back to listening_to with the station name.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String message = buildNowPlayingText(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                    break;
                case 6:
                    // Show stream/track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // onPrepareDialog(3) reads pendingTrack to pick and start the info
                            // task, and showDialog(3) calls it on every show, including when the
                            // dialog is reused.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download to cache, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two fresh request codes keep the play and load PendingIntents apart
                            // from earlier ones; equal intents with equal request codes would
                            // otherwise resolve to one shared PendingIntent. The play intent
                            // carries the track index, the playlist id, the manager prefix and a
                            // PendingIntent that reloads the saved playlist file.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77445_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio77445_PlaylistManager.createLoadIntent(this, "Radio77445_playlist.json");
                            // The nested load PendingIntent starts Radio77445_PlaylistManager with
                            // a LOAD of the saved playlist file, so the playlist can be loaded
                            // when the deferred play intent reaches AudioService.
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested directly
                                // and the play intent fires after it. Otherwise the same request
                                // goes out as a DOWNLOAD intent with AUTOPLAY true and the play
                                // intent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download item to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are queued, here
                        // without autoplay; other items are silently skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download to cache
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track through playTrack, with the same
                // analytics calls as a row click.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Uncache
                    boolean reloadPlayer = false;
                    // For the track being played, playback stops before its cache size is reset to
                    // 0. For any other track the size is reset only when the cache service is
                    // bound. In both cases reloadPlayer just rebinds all rows.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            reloadPlayer = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                reloadPlayer = true;
                            }
                        }
                        if (reloadPlayer) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete file from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and restores dialog and status state. It then either asks the manager
     * for the saved playlist or builds a fixed playlist from resource arrays. While a load or
     * expand from an earlier instance is still running, no new request is sent; only the flags are
     * set, and the spinner is shown if an expand is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77445_activity_title);

        // Inject the custom control layout
        ViewStub controlsFrame = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout replaces the ViewStub. With an inflated id of NO_ID the inflated
        // root keeps its own id from the layout. If inflation yields nothing, the stub is hidden.
        if (controlsFrame != null) {
            controlsFrame.setLayoutResource(R.layout.radio_controls);
            controlsFrame.setInflatedId(View.NO_ID);
            View customControl = controlsFrame.inflate();
            if (customControl == null) {
                // Make the placeholder invisible.
                controlsFrame.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only when not yet cached and wired to onClick, which tells them
        // apart by view id.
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

        // The layout must contain this list; playTrack and the receivers use recyclerView without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id already set is kept; only -1 is replaced by the default index.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the saved state shows the info dialog or a pending info request. It then
        // selects a maximum age of 0 for loadPlaylist instead of 86400000 ms, which is one day.
        boolean canAutoStartOffline;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            canAutoStartOffline = showingTrackInfo;
            // Every key read here must match the key written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                canAutoStartOffline = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown again at once, before the service reconnects and can
            // supply its own text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWaiting = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            canAutoStartOffline = false;
        }

        // Launch extras are read only on a fresh start. After recreation getIntent still returns
        // the same intent, so reading AutoPlayTrack again would replay the track.
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Playlist.isExpandable decides from the track type and file arrays whether the list goes
        // through the manager, where it is loaded from the saved JSON or expanded when none is
        // saved, or is built directly here.
        if (!Radio77445_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77445_track_types, R.array.Radio77445_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !canAutoStartOffline ? 86400000L : 0L);
            }
            else {
                // Built synchronously with repeat OFF and the current shuffle mode, and never
                // saved. The service receives it on connect, in onServiceConnected, if it holds no
                // playlist yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77445/radio_playlist_406541_432666_77445";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio77445_track_files,
                        R.array.Radio77445_track_titles,
                        R.array.Radio77445_track_descriptions,
                        R.array.Radio77445_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // A load or expand from an earlier instance is still running. On a fresh start the
            // flags are recomputed; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77445_track_types, R.array.Radio77445_track_files);
            }
            if (Radio77445_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Adjust the volume buttons to control the volume of used streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Bannerize
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies a palette
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Scrolls to the row saved by savePlaybackState under listIndex, or to the top. getPreferences
     * gives a file of this activity class alone, separate from the player preferences.
     */
    private void restoreListScroll() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on first use; later calls only swap its playlist. The scroll position is
     * restored every time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77445));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // With a bound service a waiting start request is used up: autoPlayTrack, or track 0 when
        // pendingAutoPlay is set. It plays only when the service is stopped, or paused on another
        // playlist, so a paused track of this playlist is not restarted. The request is cleared
        // even if nothing played. Without a service the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameServicePlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Play always hands this playlist to the service, taking over whatever it was playing, and
     * starts at the playlist's current index, or 0 without a playlist. Previous and next go to the
     * service only when it plays this playlist; otherwise they just move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Without a bound service the play button does nothing; the service is not started
                // from here.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming the new mode each time.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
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
                break;
            default:
                break;
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved in
     * onSaveInstanceState and shown again after recreation.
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
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * A single Toast is reused, so quick successive mode changes update one message on screen
     * instead of queuing several.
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

    /**
     * Pause shows only when playing is true and the service plays this playlist; otherwise play
     * shows. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the playlist's current index first, then needs both an adapter item at that index and a
     * bound service. Without a service only the index changes. The play intent both starts the
     * service and, when not yet bound, is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem file = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (file != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updatePlayerUi fetch the title from the
                // service again, since it sets the title only when this view is null.
                trackTitleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Publishes a playlist that carries only settings, with no tracks added, as the manager's
     * current playlist, then starts EXPAND with the resource ids of the track arrays. The manager
     * saves the result and answers with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver
     * handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77445_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77445/radio_playlist_406541_432666_77445";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Always current
        Radio77445_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77445_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77445_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77445_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77445_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77445_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager for the saved JSON playlist with a maximum age in milliseconds. The manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.action.LOAD", null, this, Radio77445_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77445_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, which are often the
     * same object, and stores it under PLAYLIST_MODE with commit, so the write is finished before
     * the toast. A null or empty message skips the toast, which is how the options menu calls it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Repeat goes through the service's own setter rather than its playlist field, and is also
     * kept on the local playlist and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The shuffle mode comes from the activity's playlist if present, otherwise from the service,
     * and otherwise defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Last step once permissions are in place. It refuses, with a toast naming the reason, when
     * external storage is not mounted, the index is invalid, the item is a live stream, or a
     * ringtone (type 1) is asked on a device without telephony. Otherwise it hands the item, the
     * playlist folder and the sound type (1, 2 or 4) to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        boolean canSetSound = true;
        if (!isExternalStorageMounted()) {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            canSetSound = false;
        }
        if (canSetSound && playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Cannot use live stream as ringtone
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    canSetSound = false;
                } else if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    canSetSound = false;
                }
            } else {
                canSetSound = false;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            if (canSetSound) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        } else {
            if (canSetSound && playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * First gate of the set-as-sound flow. It parks the request, explains why access is needed and
     * opens the system screen that grants this package permission to modify system settings. The
     * result returns in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        // Do the work in the dialog callbacks
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(explanation, callback, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check, so true is returned; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canModifyWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canModifyWriteSettings = Settings.System.canWrite(this);
        }
        return canModifyWriteSettings;
    }

    /**
     * Also true when no TelephonyManager is returned, so only a manager that reports
     * PHONE_TYPE_NONE counts as a device without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same listener serves both the OK and the cancel button, so callbacks must tell them
     * apart by the which argument, as the callers' switches do.
     */
    private void showConfirmDialog(String title
            ,DialogInterface.OnClickListener okOnClickListener
            ,DialogInterface.OnCancelListener dialogOnCancelListener
    ) {
            new AlertDialog.Builder(this)
                    .setMessage(title)
                    .setPositiveButton(android.R.string.ok, okOnClickListener)
                    .setNegativeButton(android.R.string.cancel, okOnClickListener)
                    .setOnCancelListener(dialogOnCancelListener)
                    .create()
                    .show();
    }

    /**
     * Does nothing unless the service plays this playlist. An active service shows its position,
     * sets the title only when no title view is cached, and restarts the polling loop while
     * playing. An inactive service shows 0:00. The buttons always follow isPlaying.
     */
    private void updatePlayerUi( ){
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state name and the current track index. commit writes synchronously, so the values
     * are on disk when onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Before the options menu exists there is no item to expand, so the request is kept in
     * progressWaiting and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWaiting = false;
        }
        else {
            progressWaiting = true;
        }
    }
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWaiting = false;
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item exists only for expandable playlists, and a spinner asked for before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When refreshNeeded is false, refreshMenuItem is set to null as the item is removed, so
        // the spinner methods fall back to the progressWaiting flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWaiting) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The content ad is loaded again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task and drops the service reference; unbinding and unregistering
     * were already done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with the no-current-track toast. The repeat items need a
     * playlist. The shuffle items return false, so the superclass also receives them. Stop sends
     * the stop action only when a service is bound, but it always counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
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
                String message = "";
                // An active service supplies its now-playing text, unless that text is the
                // no-track string, followed by the uri of a remote item. Otherwise the playlist's
                // current item is formatted. If neither gives text, the station name is shared.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the station name, so the shared
                // text is never empty.
                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : message;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Shuffle items change the mode without a toast and return false, so
            // super.onOptionsItemSelected still runs for them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * Dialog 2 is filled from the trackInfo fields on every show. Each optional section (artist,
     * album, year, statistics, description) shows its heading, divider and text only when its
     * field is non-empty, and a missing title shows track_has_no_title. Dialog 3 starts the info
     * task that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while showingTrackInfo is set and the inflated view
            // exists; otherwise the dialog keeps the content it had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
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
                        // The scroll is posted so the new description is laid out before the view
                        // scrolls to the saved offset.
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
                return;
            }
        } else if (id == 3) {
            // The task is kept in trackInfoTask so cancelling the wait dialog, or onDestroy, can
            // stop it. pendingTrack stays set until the result arrives.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream is queried over the network only if its uri differs from
                    // lastBadHtml; otherwise empty info is shown at once.
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio77445$15(this, track));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = track;
                // Bundled assets are read through a file descriptor; any other non-live track is
                // handed to StreamInfoTask by uri.
                if (track.isAsset()) {
                    MetadataLoader assetTask = new MetadataLoader(new Radio77445$16(this, track));
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined to the uri, for example
                        // folder tracks with uri a.mp3 gives tracks/a.mp3; an empty or missing
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio77445$17(this, track));
                        }
                        return;
                    }
                }
                StreamInfoTask fileTask = new StreamInfoTask(new Radio77445$16(this, track));
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track the progress dialog is dropped in a post, not while it is
            // still being prepared, and a toast reports the failure.
            if (handler != null) {
                handler.post(new Radio77445$18(this));
            }
        }
    }

    /**
     * Only expandable playlists are re-synced: an EXPANDED status starts a new expand, a SAVED
     * status reloads with a limit of 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77445_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The keys must match the ones read in onCreate. While the info dialog is open, the scroll
     * offset is read live from its ScrollView so a recreated dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Without an open dialog, no scroll key is written and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWaiting);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position and player state are saved on every pause, not only when the activity
        // finishes.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Raised when the activity hands over non-configuration state and lowered again in onPause.
     */
    private boolean retainingInstance = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in setAsSoundWithPermission; code 3 maps to
     * sound type 4. A denied or empty result does nothing, and the parked request is cleared after
     * every code, including denials.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }
    /**
     * resultCode is not used; canWriteSettings is checked again instead. The parked request
     * resumes only when both type and index are set, and it then passes the storage permission
     * gate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * progressWaiting remembers a spinner requested before the menu existed. refreshNeeded keeps
     * the refresh item in the menu, and refreshMenuItem is that item or null.
     */
    private boolean progressWaiting;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Sound entries start disabled and sharing enabled; nothing in this class changes these flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Binds with a START intent unless the service is already bound or a bind is pending. It
     * registers the three local receivers, each guarded by a null check, so they are registered
     * only once per start. updatePlayerUi does nothing until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Attach to the audio service
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // TRACK_CHANGED is registered as well, but AudioServiceReceiver has no branch for it, so
        // it changes nothing on screen.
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
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart in order: the playlist is saved, the cache sync is cancelled, the service is
     * unbound and the receivers are unregistered. Broadcasts sent while stopped are therefore
     * missed, and onStart and onServiceConnected resync from the service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would race with this save.
        if (playlistExpandable) {
            boolean managerSaving = Radio77445_PlaylistManager.isSavingOrExpanding(this);
            if (!managerSaving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when connected; both flags are lowered so the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Makes this playlist the manager's current playlist, then starts SAVE with the JSON file
     * name. The PLAYLIST_SAVED reply reaches the receiver but has no effect there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77445.PlaylistManager.action.SAVE", null, this, Radio77445_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77445_playlist.json");
        // Always current
        Radio77445_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the activity's fields directly, from the
         * background thread.
         */
        Radio77445 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item the cache knows and returns true if any entry was changed.
         * Without a bound service it reconciles only the cached flag and DOWNLOADED entries. With
         * one, it also queues downloads, retires stale PLAYING or STREAMING states and writes the
         * current item's state.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean downloadedCacheFilesAvailable = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean internetConnected = NetworkState.isConnected();
                boolean wifiConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingAudioItem = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    downloadedCacheFilesAvailable = false;
                    // Cached entries lose their flag unless the device is online and the file
                    // exists. DOWNLOADED entries gain the flag under that same condition and
                    // otherwise fall back to NONE. The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean playing = audioItem.isSameAs(playingAudioItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(internetConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        downloadedCacheFilesAvailable = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (internetConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    downloadedCacheFilesAvailable = true;
                                }
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING entry that is not the service's current item becomes
                                // STOPPED.
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                if (wifiConnected && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!sameService || !playing)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    downloadedCacheFilesAvailable = true;
                                }
                            }
                            // The service's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped service leaves its status
                            // untouched because of the continue.
                            if (sameService && playing) {
                                // Updating the current playing item
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, state);
                                downloadedCacheFilesAvailable = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the cached flag and DOWNLOADED entries are
                    // reconciled, with the same file and network rules as above.
                    int count = activity.playlist.size();
                    downloadedCacheFilesAvailable = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (internetConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (internetConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                downloadedCacheFilesAvailable = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return downloadedCacheFilesAvailable;
        }

        /**
         * Rows are rebound only when the background pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUiUpdate = (Boolean) result;
            if (!isCancelled() && needsUiUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Seekbar
    private SeekBar seekBar;
    // Other controls
    private TextView currentTimeView;
    /**
     * Cached views are looked up lazily and reset in onStop, and in playTrack for the title, to
     * force a fresh lookup. A null title view also makes updatePlayerUi reload the title from the
     * service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Defaults kept until a toolbar swatch or theme colour replaces them in applyToolbarColors.
     */
    private int textColor = 0xDFFFFFFF;
    private int textColorAlt = 0xDFFFFFFF;

    /**
     * State of the info dialog, saved and restored across recreation. trackInfoScrollY holds the
     * description's scroll offset, and the package-level fields are reached by the static helpers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last title text. Besides being shown, it is saved, restored and compared with the no-track
     * string by the receiver.
     */
    private String statusText;

    private Toast toast = null;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable, so after recreation onCreate
     * restores it and uses it to choose the playlist age.
     */
    AudioItem pendingTrack;

    /**
     * volatile makes writes to this uri visible across threads without locking.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * -1 means no pending request; otherwise it holds the track index from the launch intent until
     * refreshList or onServiceConnected plays it.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    // List
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's playlist, replaced wholesale by load, expand and service reconciliation. It is
     * often the very object the service holds, handed over in either direction, so changes to its
     * index or modes reach playback directly.
     */
    private Playlist playlist;

    private PendingLoader stateHelper;
}
