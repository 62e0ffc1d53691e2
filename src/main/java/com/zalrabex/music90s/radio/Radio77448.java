/*
 * An Android screen for one radio station's playlist. It binds to AudioService for playback and
 * reacts to local broadcasts from three sources: the audio service, the ringtone-setting service
 * and the station's playlist manager service. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager to load or expand it. PlaylistManagerReceiver then
 * swaps the finished playlist in, hands it to the audio service and redraws the list. onStart
 * binds the service and registers the receivers, and onStop reverses both, so broadcasts and
 * service callbacks only reach a started activity. Row context-menu groups lead to the ringtone
 * permission flow, sharing, track-info dialogs, cache downloads and playback commands.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the play, pause and stop buttons. It is also the
 * adapter's track-click and context-menu listener, which is why refreshPlaylistView passes this
 * three times when it builds the PlaylistAdapter.
 */
public class Radio77448 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of the screen shares one helper; isParentReachable is its only use
     * here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch gives a background other than -1;
     * it then becomes the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Filled in onServiceConnected from the binder's service reference and dropped in onDestroy.
     * Most playback paths check it for null and quietly do nothing without it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected fires; playTrack
     * uses it to choose between refreshing the display and binding first.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from calling bindService again while an earlier bind is still under way;
     * onStop clears it only when it actually unbinds.
     */
    private boolean bindRequested = false;

    /**
     * When this is null, the download and delete actions send intents to AudioCacheService instead
     * of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private boolean retainedForConfigChange;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The playlist this screen shows. When the bound service already holds an equivalent playlist,
     * onServiceConnected replaces this with the service's own instance, so the current index and
     * player state are then shared with the player.
     */
    private Playlist playlist;
    private PendingLoader pendingLoader;

    /**
     * Worked out from the track-type and file resource arrays and kept in saved state. It decides
     * whether onCreate loads a JSON playlist file or builds the list inline, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;              // Receive events from the audio service
    /**
     * All three receivers are registered on this local manager, so they only get broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;            // Use the local broadcast manager
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask metadataTask;

    private static boolean defaultEnabled = true;

    /**
     * The running fetch behind the track-info progress dialog. It is kept so that cancelling that
     * dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its rows on every show, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Null until the options menu is built, or when the menu drops the refresh item;
     * showRefreshAction and hideRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The control views are looked up lazily. onStop sets trackTitleView and seekBar back to null,
     * so the next use searches the layout again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate swaps in StationNames' default index; sharing uses the station name
     * as fallback text.
     */
    int stationId = -1;

    /**
     * 1 means ringtone, 2 notification sound, 3 alarm sound and -1 no request. The value also
     * serves as the permission request code, so onRequestPermissionsResult can map it back.
     */
    private int pendingRequestType = -1;

    /**
     * The playlist row the pending ringtone request applies to. It is always set and cleared
     * together with pendingRequestType.
     */
    private int pendingItemIndex = -1;

    /**
     * Records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set once the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle, stored even when the view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated feedback replaces the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyColorTheme; accentColor is worked out from primaryColor
     * and the toolbar theme there.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * These three flags gate both the context-menu entries for setting sounds and the handling of
     * those entries in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * the track-info code uses it to defer dialog changes.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // If non-negative, the index of the track to autoplay at service connect time
    private int autoPlayTrack = -1;

    /**
     * True while the track-info dialog is meant to be showing. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description area. It is captured in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo string fields hold what dialog 2 displays. Each is saved and restored by name,
     * and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for the progress dialog. It is saved as a
     * Parcelable, and on restore a non-null value counts as the dialog showing.
     */
    AudioItem gettingTrackInfo;
    /**
     * A stream URI that matches this value skips the network fetch in onPrepareDialog. Being
     * volatile, a write from any thread is visible to reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Cleared in onCreate. When true, the first track is played as soon as both the playlist and
     * the service are available.
     */
    private boolean playFirstPending;
    private boolean shareEnabled = true;

    /** Determine whether the "blink" state of the time view is toggled */
    private boolean timeVisibleToggle = false;

    /** Object to do blink animation on the time view */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each call shows or hides the time according to the toggle and then flips it. Starting
        // from false, the first call hides the time, the second shows it, and so on.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisibleToggle) ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the chain stops at the
     * first tick after playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A position of -1 means there is none; the text then shows 0:00, and SeekBar
                    // clamps the progress to its minimum.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receiver instance for our locally registered broadcast messages sent by the AudioService{@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive local broadcast messages from AudioService{@link AudioService}.
         *
         * @param context Receiving context
         * @param intent This will be one of:
         * <ul>
         * <li><code>com.zalrabex.music90s.radio.broadcast.STATE_CHANGED</code> Sent when the player state changes</li>
         * <li><code>com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED</code> Sent when the player position changes</li>
         * <li><code>com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED</code> Sent when the now playing text changes</li>
         * <li><code>com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED</code> Sent when the player starts a new track</li>
         * <li><code>com.zalrabex.music90s.radio.broadcast.ERROR</code> Sent when an unrecoverable error occurs</li>
         * </ul>
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, because LocalBroadcastManager delivers to
            // receivers there.
            String action = intent.getAction();
            // Every event is ignored while the service plays some other playlist, so this screen
            // never mirrors another screen's playback.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlaybackState constant for valueOf to
                // resolve it.
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    // While preparing, the screen shows the now-playing text, switches to the
                    // pause button, stops the blink and resets the time to 0:00 before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already reads no_track, so a "no
                        // track" message stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackDisplay also starts the one-second progress chain for the
                        // new playing state.
                        updatePlaybackDisplay();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // A paused player shows the play button and a blinking time.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state
                // for the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra drives both the bar and the text; a missing extra reads
                // as 0, which shows 0:00.
                if (seekBar != null) {
                    int secondsIn = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secondsIn);
                    setCurrentTimeText(TimeFormatter.format(secondsIn));
                } else {
                    int secondsIn = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(secondsIn));
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no_track string. A non-empty title is
                // blanked when the player is stopped and the current text is not already no_track.
                String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText!= null) && (!statusText.equals(getString(R.string.no_track)))) title = "";
                    }
                }
                setTrackTitle(title);

            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // A null error message leaves the current title as it is.
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * The caller must set activity before execute. doInBackground then reads the activity's
     * playlist and both services off the main thread and reports, as a Boolean, whether any cache
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77448 activity;

        protected final Object doInBackground(Object[] params) {
            // this is where we loop through all files being cached,
            // check them against the network type setting and against the audio service state
            String filepath;
            CacheItem cacheItem;
            boolean fileExists;
            boolean result = false;
            boolean isCurrent, mustUpdate;
            AudioItem currentItem;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // A cached file counts as present only when NetworkState.isConnected() is true, a
                // non-empty file name is recorded and that file exists on disk.
                boolean allowCellular = NetworkState.isConnected();
                // Queued items are handed to the downloader only while
                // NetworkState.isDownloadAllowed() is true.
                boolean isOnWiFi = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // isPlayer tells whether the service plays this very playlist. If it does not,
                    // the empty item makes isCurrent false for every row.
                    boolean isPlayer = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayer) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    AudioItem playlistItem;
                    // The loop checks isCancelled before each row, so cancelling in onStop ends it
                    // between rows.
                    for (int i=0; (i<playlistSize) && (!isCancelled()); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            mustUpdate = false;
                            filepath = playlistItem.uri;
                            isCurrent = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(filepath)) {
                                cacheItem = activity.audioCacheService.getCacheItem(filepath);
                                // An entry flagged as cached whose file is gone gets its flag
                                // cleared.
                                if (cacheItem.cached) {
                                    fileExists = (allowCellular) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(filepath, false);
                                        mustUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (allowCellular) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(filepath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    mustUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Only downloadable, non-live items in the QUEUED state start a
                                // download here.
                                if ((isOnWiFi) && (status == CacheItem.CacheState.QUEUED)) {
                                    // add track to cache queue
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(playlistItem.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if ((!isPlayer) || (!isCurrent)) {
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.STOPPED);
                                        mustUpdate = true;
                                    }
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if ((isPlayer) && (isCurrent)) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setItemStatus(filepath, newState);
                                    mustUpdate = true;
                                }
                            }
                            // One changed row is enough to make the result true, which makes
                            // onPostExecute redraw the whole list.
                            if (mustUpdate) result = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no queueing and no
                    // playback states are touched.
                    int playlistSize = activity.playlist.size();
                    AudioItem playlistItem;
                    for (int i=0; (i<playlistSize) && (!isCancelled()); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            mustUpdate = false;
                            filepath = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(filepath)) {
                                cacheItem = activity.audioCacheService.getCacheItem(filepath);
                                if (cacheItem.cached) {
                                    fileExists = (allowCellular) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(filepath,false);
                                        mustUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (allowCellular) && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(filepath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    mustUpdate = true;
                                }
                                if (mustUpdate) result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }
            return result;
        }

        protected final void onCancelled() {
        }

        /**
         * This runs on the main thread and redraws only when the task was not cancelled and
         * something changed.
         */
        protected final void onPostExecute(Object result) {
            if ((!isCancelled()) && (((Boolean)result).booleanValue())) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Show a permission request dialog with the supplied text and listeners.
     *
     * @param dialogText The text to show in the dialog
     * @param listener The listener for the OK and Cancel buttons
     * @param onCancelListener The listener for when the dialog is cancelled
     */
    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the BUTTON_POSITIVE and
        // BUTTON_NEGATIVE ids. The cancel listener covers back presses and touches outside the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    private void updatePlaybackDisplay() {
        // Nothing happens until the service is bound and playing this playlist; onServiceConnected
        // and the state broadcasts call this again later.
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            if (audioService.isActive()) {
                // The title is only fetched from the service when no title view is cached, which
                // is the case after onStop or playTrack clears it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setCurrentTimeText((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");
                // Each call replaces any pending updater run with a new one while playing. The
                // chain ends at the first tick where isPlaying() is false.
                if (audioService.isPlaying()) if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Buttons follow the service's playing flag even when it is inactive and the time was
            // reset.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private boolean isPlayingCurrentPlaylist() {
        // isSameAs decides equivalence, so the service may hold a different Playlist object and
        // still count as this one.
        return ((audioService != null) && (playlist != null)) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets the pending ringtone request, asking for the storage permission first if needed.
     * @param writeConfirm The pending request type (1 ringtone, 2 notification, 3 alarm).
     */
    private void handleWritePermission(int writeConfirm, int itemIndex) {
        // Both pending fields are set first, so a later permission callback knows the request type
        // and the row.
        int result = writeConfirm;
        pendingRequestType = writeConfirm;
        pendingItemIndex = itemIndex;
        // With storage permission already granted, the sound is set straight away and the pending
        // request is cleared. Request types other than 1 to 3 fall through without action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (result) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        } else {
            // We don't have permission yet.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog is shown first. OK requests the permission with
                // pendingRequestType as request code; Cancel, back or any other button drops the
                // request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which still holds
                                        // writeConfirm unless another request replaced it in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(Radio77448.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },    // listener
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Great, we just ask them.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, writeConfirm);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds, for example one day is 86,400,000, and onCreate passes 0 when track info was
     * showing. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent playlistIntent = new Intent("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.action.LOAD",
                null, this, Radio77448_PlaylistManager.class);
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77448_playlist.json");
        playlistIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The one Toast is created on first use and then
        // retargeted with setText.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service is on this playlist; otherwise
        // play shows. For example, with isPlaying true on another screen's playlist, play is
        // shown.
        boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyColorTheme(int color) {
        View view;
        int themeMode;
        // -1 means use the toolbar theme's text colour. If the theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (color == -1) {
            themeMode = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeMode != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeMode));
            }
        } else {
            primaryColor = color;
        }
        // The accent starts as the primary colour and is replaced by the theme's accent whenever a
        // toolbar theme exists.
        accentColor = primaryColor;
        themeMode = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeMode != 0) accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeMode), primaryColor);

        view = findViewById(R.id.play);
        // Icons are tinted with SRC_IN, so their shape stays and only their colour becomes
        // primaryColor.
        if (view != null) ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.pause);
        if (view != null) ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = findViewById(R.id.track_title);
        if (view != null) ((TextView) view).setTextColor(primaryColor);
        view = findViewById(R.id.time_current);
        if (view != null) ((TextView) view).setTextColor(primaryColor);
        view = findViewById(R.id.stop);
        if (view != null) ((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        // The checks run in this order: storage mounted, playlist present, index valid, item not a
        // live stream, and, for ringtones only, a phone-capable device. Each failure shows its own
        // long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (playItem != null) {
                    if (playItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!isPhoneSupported()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // OK, set it
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", playItem);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is found lazily; without a time view the text is dropped.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void playTrack(int trackIndex) {
        // The index moves even when the service is missing, so the list still reflects the chosen
        // row.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so a position the adapter cannot resolve plays
        // nothing.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                // The whole playlist goes to the service along with the index. Player type 3
                // matches the PLAYER_TYPE extra this screen sends everywhere.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes updatePlaybackDisplay fetch the new now-playing
                // text from the service.
                trackTitleView = null;
                // Unbound, the same play intent is used to bind, and onServiceConnected refreshes
                // the display once the connection is made.
                if (serviceBound) {
                    updatePlaybackDisplay();
                } else {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so saved state keeps the text even while
        // the layout has no title view.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int strResId;
        // Only the three RingtoneManager types map to a name; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strResId);
    }

    private static String getAnalyticsEventName() {
        // Lower-casing "Radio" and adding the suffix gives "radio_event".
        return ("Radio".toLowerCase()) + "_event";
    }

    /**
     * Clears the pending track info request and shows the track info dialog for a stream.
     */
    static void showLiveTrackInfo(Radio77448 radio, AudioItem item, TrackInfo2 info) {
        // Static helpers like these give code holding an instance access to private state and
        // methods.
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77448 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77448 radio) {
        radio.gettingTrackInfo = null;
    }

    static void resetTrackInfoScroll(Radio77448 radio) {
        radio.trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and pending item are cleared at once. The dialog swap is posted to the handler
        // and runs after the current callback returns.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next showDialog(3) creates
                    // a fresh one; dialog 2 is then filled and shown with its scroll reset.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from a stream item and its server information.
     */
    private void applyStreamInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Info counts only when it is non-null and not the very object returned by
        // TrackInfo2.empty(), which is a reference comparison.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is added under the item title after a blank line, for example
            // "Station", blank line, "Song"; otherwise the item title is used alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines are built: online or offline depending on whether status is non-zero,
            // current and unique listeners, peak listeners, max listeners, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both call sites assign newPlaylist to playlist first, so the matches check compares the
        // service list with the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new list is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // If the service plays an unrelated playlist, the method returns and leaves
                    // the service as it is.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI; for example, a track moved from index 4 to 6 is
                    // found at 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Our ServiceConnection called when the local service starts.
     * Gain a reference to the service and assign it to the private field <code>audioService</code><br>
     * We are then able to query the state of the current service and setup the UI accordingly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() takes the service object from
            // it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackDisplay();
            // A paused player on this playlist starts the time blinking as soon as the connection
            // is made.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds an equivalent non-empty list, the screen adopts the
                // service's instance and gives it to the adapter, so both show the same index. An
                // empty or missing service list is replaced by this screen's list, and any other
                // list is left alone.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent takes precedence over playFirstPending,
                // and both are consumed here so refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Our ServiceConnection called when the cache service starts.
     * Gain a reference to the service and assign it to the private field <code>audioCacheService</code>.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference comes from the binder, and the two data file names are passed
            // to it as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77448_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Get the current shuffle mode.
     *
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // The shuffle mode comes from the screen's playlist, then from the service, and
            // finally defaults to SEQUENTIAL when neither exists.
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

    private SharedPreferences getAudioPreferences() {
        // A private preferences file under a fixed name, where setRepeatMode and setPlaylistMode
        // store their modes.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Restore the list position.
     */
    private void restoreScrollPosition() {
        // getPreferences is per-activity storage; the listIndex value written by saveListState is
        // used, with 0 when none was stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Expand and load the playlist.
     */
    private void expandPlaylist() {
        // expand playlist
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77448_PlaylistManager.class);
        // The expander here only carries the path, the modes and the owner class; the manager
        // service fills the tracks from the resource array ids in the intent.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio77448/radio_playlist_406541_432666_77448";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        // set playlist to expand
        Radio77448_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77448_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77448_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77448_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77448_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77448_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager also writes the JSON file, which is why the
        // PLAYLIST_EXPANDED branch does not save again.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps turning until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once, with this activity as its three listeners; later calls only
        // swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio77448));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        // Auto-play runs only when the service is stopped, or paused on another playlist. In any
        // other state the request is dropped, but it is still consumed: for example, while this
        // playlist plays, a pending index is cleared without restarting playback.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaying))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaying))) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Receiver for broadcast messages sent by the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receive local broadcast messages from SetRingtoneService.
         *
         * @param context Receiving context
         * @param intent This will be one of:
         * <ul>
         * <li><code>com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET</code> Set ringtone was successful</li>
         * <li><code>com.zalrabex.music90s.radio.SetRingtoneService.ERROR</code> Error setting ringtone</li>
         * </ul>
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out before the playlist is replaced. It is true when the
                // service has no playlist yet or holds one equivalent to the old list.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Repeat and shuffle modes are carried over from the old list onto the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio77448_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Found a playlist that was previously loaded from the playlist manager
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync with audio service
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    // When the service was free or on this list, it is given the new instance so
                    // both point at the same object.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackDisplay();
                    // Resuming blink mirrors onServiceConnected for a playlist that arrives while
                    // the player is paused.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio77448_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // Found a playlist that was previously expanded by the playlist manager
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync with audio service
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stat = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Initial activity construction.
     * Find the UI elements, restore the saved state and load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup for action bar
        setToolbarTitle(R.string.Radio77448_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub inflates the radio control layout. NO_ID keeps the inflated root's own id,
            // so the lookups that follow find the buttons inside it.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            // Inflate the layout and assign values to the UI elements
            View mInflatedView = viewStub.inflate();
            if (mInflatedView == null) viewStub.setVisibility(View.GONE);
        }

        // The three buttons send their clicks to onClick; missing buttons are skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain the recycler view, because later code calls getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) stationId = StationNames.getDefaultIndex(this);

        // Read saved state
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // A pending track-info fetch also counts as showing, which makes the playlist load
            // below use a max age of 0.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view straight away.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so a recreation after rotation
        // does not play the track again.
        if (intent != null && savedInstanceState == null) {
            // Where did we come from?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day max age, or 0 when track info was showing. A non-expandable one is built here
        // from the four resource arrays and shown at once.
        if (!Radio77448_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77448_track_types, R.array.Radio77448_track_files);
            if (playlistExpandable) needRefreshAction = true;
            if (playlistExpandable) {
                long maxAge = TimeUnit.DAYS.toMillis(1);
                if ((showingTrackInfo) || (wasShowingTrackInfo)) maxAge = 0;
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio77448/radio_playlist_406541_432666_77448";
                // Expand the list here.
                pe = pe.addTracks(this, R.array.Radio77448_track_files, R.array.Radio77448_track_titles,
                        R.array.Radio77448_track_descriptions, R.array.Radio77448_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = getPlaylistMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshPlaylistView();
            }
        } else {
            // wait for the playlist to be loaded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77448_track_types, R.array.Radio77448_track_files);
                if (playlistExpandable) needRefreshAction = true;
            }
            if (Radio77448_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume controls the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout with id contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 applies the toolbar theme's text colour until the toolbar swatch supplies a real one.
        applyColorTheme(-1);
    }

    //
    // Dialogs
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track details and dialog 3 is the spinner shown while they load. The
            // ids are the ones passed to showDialog and removeDialog elsewhere.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so saved state does not
                                // reopen the dialog after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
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
                // Cancelling the spinner interrupts the fetch and forgets it. removeDialog then
                // discards the spinner so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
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
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // is started here, now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the base class reports its delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before every show of a managed dialog, so these fields are read
        // fresh each time it appears.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView tv;
                View vDivider;
                View vHeading;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                vHeading = trackInfoView.findViewById(R.id.artist_heading);
                vDivider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when the matching field is
                // non-empty, and hides all three otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.album_heading);
                vDivider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum!= null) && (trackInfoAlbum.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.year_heading);
                vDivider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }

                    if (vDivider != null) {
                        vDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                vHeading = trackInfoView.findViewById(R.id.description_heading);
                vDivider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription!= null) && (trackInfoDescription.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it is applied after the dialog has laid out
                            // its text; a scroll before layout would be clamped.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vDivider != null) {
                        vDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for whatever item is pending when it is shown.
            final AudioItem ai = gettingTrackInfo;
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    // handle a stream
                    if (isDifferentFromLastBad(ai.uri)) {
                        gettingTrackInfo = ai;
                        StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new Radio77448$15(this, ai));
                        trackInfoTask = streamInfoTask2;
                        // The stream URI is the only parameter of the task; its result is
                        // delivered through the callback object built with this activity and the
                        // item.
                        streamInfoTask2.execute(new String[]{ai.uri});
                    } else {
                        // known bad stream, show the basic info
                        showTrackInfo(ai, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = ai;
                    // Bundled asset files are read locally through an AssetFileDescriptor, and
                    // other items go through StreamInfoTask.
                    if (ai.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(new Radio77448$16(this, ai));
                        trackInfoTask = metadataLoader;
                        try {
                            String filePath = ai.uri;
                            // Prefix with media folder, if specified
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                filePath = playlist.folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            metadataLoader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Radio77448$17(this, ai));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77448$16(this, ai));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ai.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed right away so it doesn't
                // spin forever, and a toast reports it.
                if (handler != null) {
                    handler.post(new Radio77448$18(this));
                }
            }
        }
    }

    //
    // Permissions & onStuff
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes back from the system write-settings screen opened by
            // requestWriteSettingsPermission.
            case 50:
                // Once the screen grants access, the saved request resumes, which may still ask
                // for storage permission. Without access the request is dropped.
                if (canWriteSettings()) {
                    if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                        handleWritePermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 1 to 3 are the request types used as request codes, so each grant sets the
            // matching kind of sound for the saved row.
            case 1:
                // confirmed to set ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                { setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);}
                break;

            case 2:
                // confirmed to set notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                { setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION); }
                break;

            case 3:
                // confirmed to set alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                { setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM); }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, whether granted, denied or an unrelated
        // code.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDestroy() {
        // Any running info fetch is cancelled with interruption; the service itself was already
        // unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } gettingTrackInfo = null;
        // release service
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and player state are written on every pause, so a later onCreate can
        // scroll back.
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED expands again and SAVED reloads the file with a one-day max
        // age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77448_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Nothing special to do here
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preserve state when the orientation (or other activity stopping event) changes.
     * Save the internal state to the provided <code>savedInstanceState</code>
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. bindRequested stops a
        // second bind until onStop unbinds.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            // Bind the service
            Intent startServiceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START",
                    null, Radio77448.this, AudioService.class);
            startServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets it back to
        // null, so the next start registers it again.
        if (audioServiceReceiver == null) {
            // Create the intent filter for our broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create the intent filter for our set ringtone broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // If the service is not bound yet this does nothing, and onServiceConnected repeats it
        // once connected.
        updatePlaybackDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding, so a save does not race an expansion already under way.
        if ((playlistExpandable) && (!Radio77448_PlaylistManager.isSavingOrExpanding(this))) savePlaylistFile();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Only a confirmed binding is released. Both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            // Detach from our running service
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister our broadcast receiver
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

        // Cached views are dropped so they are looked up again after the restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    /**
     * The listener called when a context menu is requested for a track in the playlist.
     * Refer to the <code>Menu</code> passed to this method to add appropriate <code>MenuItem</code>s
     *
     * @param menu The menu to be filled in
     * @param position Position of the track where menu was requested
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id carries the row position;
        // onContextItemSelected decodes both.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String caption = item.title;
                menu.setHeaderTitle(caption);
                // add track info, if available
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone entries also need a phone-capable device; notification, alarm and share
            // entries depend only on their flags.
            if ((ringtoneEnabled) && (isPhoneSupported())) {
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

    /**
     * The listener called when an item of a track's context menu is selected.
     *
     * @param item The menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item id. INVALID_POSITION is passed on to the base
        // class.
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    // Setting a sound first needs the system write-settings permission, which on
                    // devices before API 23 is treated as granted, and then storage permission
                    // inside handleWritePermission.
                    if (canWriteSettings()) handleWritePermission(1, position);
                    else requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) handleWritePermission(2, position);
                    else requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) handleWritePermission(3, position);
                    else requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // Share the given item
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            // buildTrackLabel already wraps the label in the listening_to text;
                            // the station-name fallback applies only to an empty result.
                            String shareSong = buildTrackLabel(shareItem);
                            if (shareSong.length() == 0) {
                                shareSong = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareSong);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;

            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = (playlist != null ? playlist.getItem(position) : null);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        // The pending item is set before showDialog, because onPrepareDialog(3)
                        // reads it to start the fetch.
                        showDialog(3);
                    }
                }
                break;
            }

            case 11:
                if (playlist != null) {
                    // download the track, then play it
                    AudioItem audioItem = (playlist != null ? playlist.getItem(position) : null);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                PendingIntent playIntent = null;
                                Playlist pl = playlist;
                                // Both PendingIntents take request codes from IdGenerator, so they
                                // do not replace each other or earlier ones that differ only in
                                // extras.
                                int randomId = IdGenerator.nextId();
                                String itemTitle = audioItem.title;
                                // This play intent, carrying the row, player type, playlist id,
                                // manager prefix and title, is fired after the download completes.
                                Intent subIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                subIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                                subIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                if (pl != null) {
                                    subIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", pl.id);
                                }
                                subIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio77448_PlaylistManager.getActionPrefix());
                                if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                    subIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", itemTitle);
                                }
                                // The nested PendingIntent lets whoever fires the play request
                                // reload the playlist from its JSON file first.
                                Intent pi = Radio77448_PlaylistManager
                                        .createLoadIntent(this, "Radio77448_playlist.json");
                                int loadRequestCode = IdGenerator.nextId();
                                PendingIntent pendingIntent = PendingIntent.getService(this, loadRequestCode, pi, 0);
                                subIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                                playIntent = PendingIntent.getService(this, randomId, subIntent, 0);
                                if (playIntent != null) {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise an intent starts the service with the
                                    // autoplay extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        subIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        subIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        subIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        subIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(subIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case 12:
                // download a track without playing it
                if (playlist != null) {
                    AudioItem audioItem = (playlist != null ? playlist.getItem(position) : null);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Downloads only, with AUTOPLAY set to false so nothing starts
                                // playing when it finishes.
                                if (audioCacheService != null) audioCacheService.downloadFile(audioItem.uri);
                                else {
                                    Intent startServiceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                    startServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                    startService(startServiceIntent);
                                }
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; with it unbound the entry does
                // nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = (playlist != null ? playlist.getItem(position) : null);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    boolean isPlayer = ((playlist.isSameAs(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(position)));
                    if (isPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayer = ((playlist.isSameAs(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(position)));
                    if (isPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)){
                    boolean isPlayer = ((playlist.isSameAs(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(position)));
                    boolean dataChanged = false;
                    // The current track is stopped before its cache size is set to 0. Any other
                    // row only has its size reset, and only when the cache service is bound. A
                    // redraw follows either change.
                    if (isPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                         }
                        dataChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            dataChanged = true;
                        }
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // delete a cached file
                if (playlist != null) {
                    AudioItem audioItem = (playlist != null ? playlist.getItem(position) : null);
                    if (audioItem != null) {
                        // With the cache service unbound, the delete goes to it as an intent
                        // carrying the URI.
                        if (audioCacheService != null) audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent startServiceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(startServiceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks stopped it from doing anything.
        return true;
    }


    /**
     * Menu click listeners for the overflow / contextual menu
     *
     * @param item The <code>MenuItem</code> which was selected
     * @return true if handled, else False
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The shuffle entries set handled to false, so the base class is also given the item
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share: {
                // Share the name of the current track if listening locally, or the stream name if playing that
                String shareSong = "";
                // With an active service, the share text is the now-playing text, unless it is
                // no_track, followed by the stream URI for remote items. Otherwise it is the label
                // of the playlist's current track.
                if ((audioService != null) && (audioService.isActive())) {
                    String serviceTrack = audioService.getNowPlayingText();
                    if ((serviceTrack != null) && (serviceTrack.length() > 0) &&
                            (!serviceTrack.equals(getString(R.string.no_track)))) {
                        shareSong = getString(R.string.listening_to, serviceTrack);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if ((streamItem != null) && (streamItem.isRemote())) {
                        if (shareSong.length() > 0) {
                            shareSong += " ";
                        }
                        shareSong += streamItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem track = playlist.getCurrentItem();
                        shareSong = buildTrackLabel(track);
                    }
                }
                // An empty result falls back to the station name inside the listening_to text.
                if (shareSong.length() == 0) {
                    shareSong = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareSong);
                    startActivity(intent);
                }
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the playlist is rebuilt, so the refreshed list
                // can scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;
                break;
        }
        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Button click listeners for the local interface.
     * Start, pause or stop playback, or move through the playlist, based on the audio service state.
     *
     * @param v The View which was selected
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        int itemId;

        if (v == null) return;
        itemId = v.getId();
        if (itemId == R.id.play) {
            // Let's start playing!
            if (audioService != null) {
                // Play hands over this playlist and asks for its current index, or 0 when there is
                // no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.prev) {
            // Stop the audio and start a previous track if available
            if (isPlayingCurrentPlaylist()) {
                intent =  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.next) {
            // Stop the audio and start a next track if available
            if (isPlayingCurrentPlaylist()) {
                intent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (itemId == R.id.indicator_shuffle) {
            // The shuffle indicator switches between SEQUENTIAL and SHUFFLE and shows a toast for
            // the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (itemId == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast at each step.
            Playlist.RepeatMode rm = Playlist.repeatModeOf(playlist);
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The listener called when an item is clicked within the playlist.
     *
     * @param position The position of the track that was selected
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Set the content view as per the activity design
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Determine whether to use a toolbar at the top of the activity.
     *
     * @return Whether to show the toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 leaves the controls bar as it is. The text colour always goes to
        // applyColorTheme, where -1 means the theme default.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }
        applyColorTheme(textColor);
    }

    /**
     * Determine whether to handle a custom window color in the activity.
     *
     * @return Whether to handle the window color
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // ----------------------------------------------------------------------------------------------
    // Parent activity handling - tell the navigation manager that we can navigate to a parent
    @Override
    protected boolean isParentReachable() {
        // The navigation manager uses this result to decide whether a parent screen can be
        // reached.
        return activityHelper.isReachable(this, "material");
    }

// ----------------------------------------------------------------------------------------------
// Tell the navigation manager what our parent classes are
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    private boolean isDifferentFromLastBad(String html) {
        // A null URI returns false, so a stream with no URI never triggers a network fetch.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    private void requestWriteSettingsPermission(int writeConfirm, int itemIndex) {
        // start asking for permission...
        pendingRequestType = writeConfirm;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },    // listener
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the write-settings permission is granted at install, so the check is only
        // made on newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneSupported() {
        // A missing TelephonyManager is treated as phone-capable; only PHONE_TYPE_NONE, as on
        // devices without telephony, returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    private void showRefreshAction() {
        // Expanding the action view shows the spinner. Without a menu item yet, the wish is stored
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The stored wish is cleared even when no menu item exists, so a later menu build does not
        // start the spinner.
        startProgressWhenReady = false;
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77448.PlaylistManager.action.SAVE",
                null, this, Radio77448_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77448_playlist.json");
        // The playlist is given to the manager before the save request; a PLAYLIST_SAVED broadcast
        // reports the result.
        Radio77448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            // With a title, album, artist and year are added in brackets, separated by commas. For
            // example, title "Song", album "A", artist "B" and no year give "Song (A, B)".
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String comment = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasSong = (comment != null) && (comment.length() > 0);
                if (hasAlbum || hasArtist || hasSong) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) result += ", " + artist;
                        if (hasSong) result += ", " + comment;
                    } else if (hasArtist) {
                        result += artist;
                        if (hasSong) result += ", " + comment;
                    } else if (hasSong) {
                        result += comment;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Remote items have their URI added after a space.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title, the URI alone is used, and an empty URI leaves the result
                // empty.
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // The label is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, result);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            // The mode goes to the service, to the screen's playlist and to preferences. commit
            // writes synchronously before the toast.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        // The screen's playlist and the service's playlist both get the mode; after adoption in
        // onServiceConnected they can be the same object.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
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
        if ((feedback != null) && (feedback.length() > 0)) {
            showToast(feedback);
        }
    }

    /**
     * Save the list position, player state and current track.
     */
    private void saveListState() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        int listState = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION (-1) stored as 0, together
            // with the player state name and the current track index.
            listState = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listState == RecyclerView.NO_POSITION) listState = 0;

            // Get the pref to store list position
            settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listState);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

}
