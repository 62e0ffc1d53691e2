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
 * The adapter calls back into this activity both for row clicks and for building a row's context
 * menu, passing the row index, which is also the playlist index; the same object handles clicks on
 * the transport buttons.
 */
public class Radio165834 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Starting colour only; applyThemeColors replaces it in onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTitleText, kept even when the title view cannot be found, so
     * onSaveInstanceState can store it and the receivers can tell whether the title currently
     * reads the no_track string.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when the bound service connects and set to null in onDestroy; every use checks it for
     * null, because a track click or button press can come before the binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as a bind is started, so an onStart that runs before the connection callback
     * does not bind a second time; onStop resets it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
     * whichever of onServiceConnected and refreshList first sees both a playlist and a service
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index remembered while a
     * permission dialog or the system write-settings screen is open; every outcome resets both to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Track-info dialog state. All of these strings and the scroll offset go into the saved
     * instance state, so the dialog can be refilled after the activity is recreated; a non-null
     * trackInfoItem means a lookup is still running.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewHtml to decide whether a fresh stream lookup is
     * worth starting; volatile, so a write from any thread is seen by the reads on the main
     * thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private Toast toast = null;

    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is available.
     */
    private boolean refreshSpinning;
    private boolean showShareAction = true;
    /**
     * Decides whether the refresh menu item is kept at all; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected,
     * so an entry hidden here cannot be triggered through the handler either.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean playlistExpandable;

    private Playlist playlist;
    private PendingLoader cacheSession;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Stays -1 until onCreate picks the default station; its name is the share text used when
     * nothing better is available.
     */
    int stationId = -1;

    /**
     * Builds the share text for one item. Examples: title "Song" with artist "Band" and year
     * "1995" gives "Song (Band, 1995)". Adding album "LP" gives "Song (LP, Band, 1995)". A title
     * with no other fields gives just "Song". With isRemote() true, a space and the uri follow.
     * An item without a title uses its uri alone. A null item formats an empty text.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    text = title;
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Remote items add the uri after the title part, for example "Song (Band)"
                // followed by a space and the uri; local items give the title part alone.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // The assembled text is only the argument: the result is the listening_to resource
        // formatted with it, not the bare text.
        return this.getString(R.string.listening_to, text);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio165834_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event": "Radio" lower-cased to "radio" plus the "_event" suffix. Callers in
        // this class drop the result.
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // This named preferences file holds the saved PLAYLIST_MODE and REPEAT_MODE values; the
        // list scroll position goes to the separate per-activity file returned by getPreferences.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: this activity's playlist, then the service's shuffle mode, then SEQUENTIAL
     * when neither a playlist nor a service is there yet.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;   // resolved below, falling back to sequential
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
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object after onServiceConnected adopts it, then persists it. A null or empty toast text
     * makes the change silent, which is how the options menu calls it.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum constant's name is stored, so renaming a ShuffleMode constant would
                // stop an older stored value from matching; commit writes synchronously before the
                // toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setPlayOrder: the service is told first, then this playlist, then the
     * REPEAT_MODE preference is committed and the optional toast shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Selects the track on this playlist, looks the item up through the adapter, and, only when
     * both the item and the service exist, hands the playlist to the service and starts the
     * service's play action for that index. With no service yet, only the selection changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter's row index is assumed to equal the playlist index, so this cast and lookup
        // rely on refreshList having installed a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Starting the service as well as binding lets playback continue after onStop unbinds,
            // because a started service keeps running until it is stopped.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi look it up again and rewrite
            // the title from the service, since it sets the title only when this field is null.
            trackTitleView = null;
            // When the service is not bound yet, the play intent doubles as the bind intent and
            // the UI update is left to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for state, position, now-playing text, track-change and error
     * broadcasts. Every broadcast is ignored while the service is not playing this activity's
     * playlist, so another screen's playback never alters these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name; a missing or unknown state string
                // throws instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button at once, before playback actually begins,
                    // and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stopped player clears the title unless it already shows the no_track text,
                    // which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the last position on screen but makes the time display blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's indicator matches the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing; the time text is written
                // whether or not a seek bar exists.
                int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // While stopped, a non-empty status text is cleared instead of replaced.
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text is shown as the no_track string.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD and EXPAND requests sent by loadPlaylist
     * and expandPlaylist, and swaps the manager's current playlist in as this activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's playlist with the old one; it is true when the service has no playlist
                // or is already on this one.
                boolean keepPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // Every load keeps the current repeat mode. The saved REPEAT_MODE preference is not
                // applied here.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);  // default to Repeat Off
                // Also read before the swap, so the loaded playlist inherits the shuffle mode of
                // the playlist it replaces.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Radio165834_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: the service gets the new playlist with its current track kept, the
                    // list is redrawn, and the loaded playlist is written back through the
                    // manager's SAVE action.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a reload the time display resumes blinking if the service is paused on
                    // this playlist, because refreshing the UI does not restart it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is expanded from the resource
                // arrays instead; that also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but nothing is saved here because the expand
                // request asked the manager to save after expanding.
                boolean keepPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);  // default to Repeat Off
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Radio165834_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager reported no current playlist.
                stopRefreshAnimation();
            } else if (!"com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect, stopping the spinner; a status
                // string that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Central gate for playback UI: false while unbound or before a playlist exists, otherwise
     * whatever Playlist.isSameAs decides for this playlist and the service's one.
     */
    boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Pulls the current state from the service instead of waiting for a broadcast, which onStart,
     * the connection callback, playTrack and the playlist receiver need after a gap. A position of
     * -1 shows as "0:00".
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // The pending update is removed before reposting, so repeated calls do not
                        // queue a second copy on this view.
                        timeCurrentView.removeCallbacks(timeUpdater);
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * At most one of play and pause is visible: pause shows only when playing is true and the
     * service is on this playlist. Both buttons are looked up lazily in case the controls were
     * inflated after the first call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * False without a bound cache service or a file name; otherwise asks the file system whether
     * the service's path for that name exists.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && (new File(cacheService.getFilePath(fileName))).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the service is playing, returning whether any record changed so onPostExecute
     * redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165834 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((radio.playlist != null) && (radio.cacheService != null)) {
                // A cached flag is kept only while connected and while its file exists; with no
                // connection every cached item is unflagged.
                boolean available = NetworkState.isConnected();
                boolean unmetered = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isPlayingThisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item rather than null is
                    // compared below.
                    AudioItem currentTrack = isPlayingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on every item so onStop's cancel ends a long
                    // pass early.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String mediaId = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (radio.cacheService.hasItem(mediaId)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(mediaId);
                                if (cacheItem.cached) {
                                    if (!(available && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(mediaId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(mediaId, true);
                                    } else {
                                        radio.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // on the current network, and never for live streams or items that
                                // report they cannot be downloaded.
                                if (unmetered && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && !(isPlayingThisPlaylist && isCurrentTrack)) {
                                    radio.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The track now playing gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped current track keeps whatever status it had.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String mediaId = item.uri;
                            if (radio.cacheService.hasItem(mediaId)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(mediaId);
                                if (cacheItem.cached) {
                                    if (!(available && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(mediaId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (available && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(mediaId, true);
                                    } else {
                                        radio.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object returnValue) {
            // doInBackground returns a boolean, which arrives here boxed as a Boolean.
            Boolean updated = (Boolean) returnValue;
            if (!isCancelled() && updated && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service's position once a second and reposts itself only while the service is
     * playing, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable timeUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs after onStart or playTrack binds the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the checks below still guard
            // against it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // With an empty service the service takes this playlist; with the same playlist this
            // activity adopts the service's instance, so its current index and player state are
            // shared with the adapter. A service on a different playlist is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending auto-play track waits for the binding and is played here; otherwise a
                // pending auto-play starts from track 0.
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

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * When the cache service connects it is pointed at "audio_cache.dat" and then preloaded with
     * this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio165834_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the loader here stops later code from using it after the service has gone.
            cacheSession = null;
        }
    };

    private int displayRotation = -1;

    private boolean blinkVisible = false;
    /**
     * Each tick flips blinkVisible and sets the time view's visibility from the previous value, so
     * successive ticks alternate hidden and shown; the tick rate belongs to BlinkController.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time view visible after stopping, so it never stays hidden mid-blink; without a
     * time view the timer is left running.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up lazily, sets it to zero if present, and resets the time text either
     * way.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches this playlist no remapping is done;
                // otherwise the new playlist must be the same playlist as the service's, or the
                // method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or no longer points at the item
                    // the service is playing. In that case the item is searched for, first as an
                    // object, then by uri: a service playing item X at index -1, with X at
                    // position 2 of the new list, leaves the new list on index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A -1 index, meaning the item was not found, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the rows of the new playlist show it before the
                // next state broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which then simply takes the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in a fixed order, showing a long toast and stopping at the first failure: external
     * storage mounted, playlist present, valid item, not a live stream, and for a ringtone a
     * phone-capable device. Only when all pass does it start SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three ringtone types have names; any other value, such as RingtoneManager.TYPE_ALL,
     * throws IllegalArgumentException with a message like "Invalid type: 7". The callers here pass
     * only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A colour of -1 means no toolbar colour was supplied, so the controls' background is left
     * alone; the text colours are applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * With -1 the text colour comes from the toolbar theme attribute, and is left as it was if
     * that attribute is missing. Otherwise the given colour is used. SRC_IN tinting keeps each
     * icon's shape and replaces its colour.
     */
    private void applyThemeColors(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = primaryTextColor;
        }
        // The secondary colour starts equal to the text colour and becomes the theme's accent only
        // when a toolbar theme is found.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Finds the time view lazily; writing text when the view is missing is silently skipped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup, so it is remembered for instance state even when
     * no title view exists.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165834_activity_title);

        // The stub is replaced by the radio controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and clicks from all three go to onClick.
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

        // The layout must contain this RecyclerView; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        // The track-info fields are read back from the keys written in onSaveInstanceState, and
        // the title is redrawn from the saved status text.
        if (savedInstanceState != null) {
            // Becomes true when the dialog was open or a lookup was still running; a pending track
            // info forces the playlist to be reloaded with no maximum age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity after rotation
        // does not trigger auto-play a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its answer
        // still arrives through the receiver registered in onStart, and the spinner resumes if an
        // expansion is under way.
        if (!Radio165834_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is fetched asynchronously through the manager; otherwise the
            // whole playlist is built here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165834_track_types, R.array.Radio165834_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old; a restored state always reloads it.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio165834/radio_playlist_406541_432666_165834";
                builder = builder.addTracks(this, R.array.Radio165834_track_files, R.array.Radio165834_track_titles, R.array.Radio165834_track_descriptions, R.array.Radio165834_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;  // default to Repeat Off
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio165834_track_types, R.array.Radio165834_track_files);
            }
            if (Radio165834_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme-based colours right away; onToolbarSwatchReady may override them later.
        applyThemeColors(-1);
    }

    /**
     * Publishes an empty playlist (path, source, play order and repeat mode, no tracks) as the
     * manager's current playlist, then asks the manager to fill it from the resource arrays and
     * save it to the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // The application context is used for the manager intent; the activity context is used
        // only to build the playlist.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165834_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio165834/radio_playlist_406541_432666_165834";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;  // default to Repeat Off
        builder.ownerClassName = getClass().getName();

        Radio165834_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165834_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165834_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165834_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165834_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165834_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The maximum age is a day
     * for a fresh start and 0 when track info has to be restored.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.LOAD", null, this, Radio165834_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165834_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * The intent holds only the file name; the playlist to save is published as the manager's
     * current playlist just before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.action.SAVE", null, this, Radio165834_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165834_playlist.json");
        Radio165834_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as both listeners, and afterwards only swaps
     * its playlist. It then restores the scroll position and plays any pending auto-play track.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165834));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayableAudioService = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts playback: it starts only when the service is stopped,
                // or paused on a different playlist. The requested track is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !(isPlayableAudioService))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayableAudioService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !(isPlayableAudioService))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored row defaults to 0, the top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus this playlist's
     * player state and current track, in the per-activity preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Expands the refresh item's action view when the menu exists; otherwise it only sets
     * refreshSpinning, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * One Toast is reused, so rapid toggles replace the visible text instead of queueing a toast
     * per tap; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Before API 23 writing system settings needed no runtime grant, so it always counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a ringtone: once storage write permission is granted, calls
     * setRingtone at once. Otherwise it shows a rationale dialog or asks directly, and the answer
     * comes back to onRequestPermissionsResult with the same request code.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio165834.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step when the app may not write system settings: confirming opens the system screen
     * for this package, and onActivityResult resumes the chain with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 match the context-menu groups and ringtone types; any other
        // code goes to the parent class.
        switch (requestCode) {
            case 1:
                // An empty result array, which happens when the request is interrupted, counts as
                // denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to the parent class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the grant is now present and a request is
        // still pending, the chain continues with the storage permission step, otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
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
    protected boolean isParentReachable() {
        // Passes the parent helper the "material" value together with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * False for null and for the uri last recorded in lastBadHtml; with lastBadHtml null, any
     * non-null uri gives true.
     */
    private boolean isNewHtml(String text) {
        return (text != null) && (!text.equals(lastBadHtml));
    }

    /**
     * With real stream info the title becomes the item title, two line separators and the song
     * title, and a five-line block of online status, listener counts and bitrate is built.
     * TrackInfo2.empty() is compared by identity and, like null, gives the item title and an empty
     * block.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator
                    + trackInfo.getSongTitle() : item.title;
            String status = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentLabel = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakLabel = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maximumLabel = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrateLabel = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoShoutcast = status + lineSeparator
                    + currentLabel + lineSeparator
                    + peakLabel + lineSeparator
                    + maximumLabel + lineSeparator
                    + bitrateLabel;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections for
        // every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Static entry points that take the activity explicitly and reach its private track-info
     * state.
     */
    static void showLiveTrackInfo(Radio165834 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165834 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165834 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio165834 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the main-thread handler: drop the
     * progress dialog, fill the fields, reset the scroll offset and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // gets a freshly created one from onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id encodes the action and its item id carries the track index, which
        // onContextItemSelected decodes. Long-pressing row 5 with sharing allowed adds an entry
        // with group 4 and id 5.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone-capable device, matching the
            // check in setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist; nothing happens while the service is unbound.
            if (id == R.id.play) {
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
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only this playlist's selection moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the parent class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id picks the action and the item id is the track index; groups without a case
        // go to the parent class.
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Stored before showDialog(3) because onPrepareDialog reads the item from
                        // this field to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Each ringtone group first checks the write-settings grant and only then the
                // storage permission; see requestWriteSettingsPermission and
                // requestRingtonePermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = listeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // since PendingIntents with the same intent and request code would match.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165834_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        // The play intent carries a pending load request, so the playlist file can
                        // be reloaded when the play intent is delivered.
                        Intent loadIntent = Radio165834_PlaylistManager.createLoadIntent(this, "Radio165834_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Download first, then play once the download completes.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the same request goes through an
                                // intent carrying the source uri, the auto-play flag and the
                                // PendingIntent to fire.
                                Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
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
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without auto-play, done directly when the cache service
                        // is bound and through an intent otherwise.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups simply play the row's track.
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of this playlist in
                // the service, so a stale menu cannot pause another playlist's playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track playback is stopped first; in both branches the cached
                    // size for that uri is reset to 0 when the cache service is bound, and the
                    // rows are redrawn only after a change.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion also falls back to an intent when the cache service is not
                        // bound.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks led to no action.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it every time the dialog
                // is shown; the dialog itself is created only once per id until it is removed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling a running lookup also removes the dialog so the next lookup
                        // starts with a fresh one; with no task, cancelling only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon, or removed from the menu
        // when sharing is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference so nothing touches the activity
        // after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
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
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only once a playlist exists; otherwise the parent class gets
            // the item.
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
                String text = "";
                // While the service is active the text comes from its now-playing text plus a
                // remote item's uri. Otherwise it comes from this playlist's current track, and as
                // a last resort from the station name.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = listeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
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
        // The parent class sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and current track on every pause, so the list reopens at the
        // same row.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Null or empty text hides the heading, the divider line and the text view together; otherwise
     * all three are shown and the text is set.
     */
    private void showInfoSection(View heading, View line, TextView textView, String text) {
        if ((text != null) && (text.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The track info dialog is filled only while showingTrackInfo is set; each section is
        // hidden when its text is empty.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showInfoSection(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showInfoSection(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showInfoSection(trackInfoView.findViewById(R.id.description_heading), trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackInfoDescription);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0) && (descriptionText != null)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would have no content height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams are looked up with StreamInfoTask2 only when their uri differs from
                // lastBadHtml; for the recorded uri, empty info is shown at once without a network
                // request.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio165834$15(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                // Assets are opened relative to the playlist folder when there is one.
                if (audioItem.isAsset()) {
                    // Assets go to MetadataLoader with a file descriptor for the asset; every task
                    // is stored in trackInfoTask so the dialog's cancel listener and onDestroy can
                    // cancel it.
                    MetadataLoader task = new MetadataLoader(new Radio165834$16(this, audioItem));
                    trackInfoTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With playlist folder "music" and uri "a.mp3" the asset path is
                        // "music/a.mp3"; a null or empty folder uses the uri alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and a
                        // callback for the item is posted, so the progress dialog is not left
                        // waiting for a task that never started.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio165834$17(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item is looked up by its uri with StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(new Radio165834$16(this, audioItem));
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // Without an item to look up, the progress dialog is dismissed with a toast.
            if (handler != null) {
                handler.post(new Radio165834$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to a stopped activity re-checks an expandable playlist: an EXPANDED status
        // triggers a new expansion, SAVED reloads the file if it is up to a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio165834_PlaylistManager.getStatus(this);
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still running is saved as its item, so onCreate treats track info as pending
        // and restarts it.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value is reused.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        // Every key here must match the one read in onCreate, including the "LastBad7Html"
        // spelling.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action without starting the service, so the service lives only as
        // long as the binding unless playTrack also started it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // it to null, so each start/stop pair registers exactly once.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165834.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Nothing happens until the binding has connected, because updatePlaybackUi checks for the
        // service.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Radio165834_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart; a null title
        // view also lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshSpinning, so a spinner is not replayed when the menu is next created.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must contain the recycler view, the music_controls
        // stub and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
