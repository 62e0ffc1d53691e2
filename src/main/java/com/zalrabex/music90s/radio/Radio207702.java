/*
 * Shows one radio station's track list with play, pause, stop, previous and next controls. It
 * drives a bound AudioService through intents and mirrors the service's state from local
 * broadcasts. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by Radio207702_PlaylistManager, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. The activity's playlist and the service's playlist are kept in step
 * when isSameAs reports them as the same list, and isPlaylistActive gates the service-driven UI
 * updates. onStart binds the service and registers the receivers; onStop unbinds, unregisters and
 * may save, so broadcasts reach the activity only between those calls.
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
 * Acts as the click listener for the player buttons and as the track click and context menu
 * listener that PlaylistAdapter reports rows back to.
 */
public class Radio207702 extends AndromoActivity  implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them:
     * DIALOG_PROGRESS shows while track info is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private static boolean featureEnabled = true;

    /**
     * The current playlist.
     */
    private Playlist playlist;

    /**
     * Taken from the binder in onServiceConnected. onServiceDisconnected leaves it set and
     * onDestroy clears it, so most uses test it for null first.
     */
    private AudioService audioService;

    /**
     * serviceBound is true between onServiceConnected and unbinding or disconnection.
     * serviceBinding marks a bind request already made, and onStart skips binding while either
     * flag is set. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Receivers are registered through this manager in onStart and removed in onStop. A null
     * receiver field means it is not registered, which is what onStart tests before creating a new
     * one.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Syncs the cache states of the playlist items in the background.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Downloads and caches audio files.
     */
    private AudioCacheService audioCacheService;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoader pendingRequest;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips timeCurrentView between visible and invisible, so repeated runs make
            // the time blink. blinkVisible records which state comes next. Callers that stop the
            // blinker force the view VISIBLE afterwards, so it is never left hidden mid-blink.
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

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Text shown in the track title view.
     */
    private String statusText;

    /**
     * Toolbar swatch color, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Color of player control buttons and text.
     */
    private int controlColor = 0xdfffffff;
    /** Tint matching the toolbar theme. */
    private int controlTint = controlColor;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * -1 means no station has been chosen, and onCreate then replaces it with
     * StationNames.getDefaultIndex. Share text falls back to this station's name when nothing else
     * is known.
     */
    int sourceId = -1;

    /**
     * Remember the requested permission(s) so we can match up request() and
     * onRequestPermissionsResult() calls.
     */
    private int pendingPermissionCode = -1;
    /**
     * -1 means nothing is pending. The code (1 ringtone, 2 notification, 3 alarm) and the track
     * index outlive the asynchronous rationale dialog, settings screen and permission callback.
     * Each of those paths clears both fields once it finishes or is refused.
     */
    private int pendingPermissionIndex = -1;

    // Player controls
    protected RecyclerView trackList;
    /**
     * Created in onCreate. saveListPosition and restoreListPosition use it to read and restore the
     * first visible row.
     */
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Cached view lookups. onStop nulls seekBar so the next use looks it up again, and the play
     * and pause fields are filled lazily by updatePlayPauseButtons.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * When true, the first track is played once both the playlist and the service are ready.
     * refreshTrackList and onServiceConnected clear it after acting on it, and onCreate starts it
     * at false.
     */
    private boolean playFirstOnLoad;

    /**
     * Visual blinker for UI.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * These flags gate the context-menu entries for ringtone, notification sound and alarm sound.
     * The first three start false. onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the playlist can be expanded and refreshed.
     */
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item. While it is null, showRefreshProgress records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady defers the refresh spinner until the menu exists. needRefreshAction
     * decides whether the menu keeps the refresh item. Both flags are saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Stream URI compared by isNewBadHtml. A live track whose URI equals it gets empty info
     * instead of a fetch. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Handler used to post UI updates.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceReference. Later steps still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes time and buttons first. isPlaylistActive inside updatePlaybackUi decides
            // whether the service holds this activity's list.
            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time, the same cue the
            // Paused broadcast starts.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two lists. An empty service takes ours. A service list that isSameAs
            // ours replaces our object, so index and player state come from the service. A
            // different list is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    // Service has no playlist yet, give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Service and our playlist are both active; see if they seem to match.
                    if (playlist.isSameAs(serviceList)) {
                        // Use the service version since it has the current player state.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the swapped object so its rows reflect the
                        // service's state rather than the old copy.
                        PlaylistAdapter adapter = ((PlaylistAdapter)trackList.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A track requested by the launching intent (AutoPlayTrack) wins over
                // playFirstOnLoad, and both are cleared so a later reconnect does not replay. For
                // example, autoPlayIndex 4 plays track 4 and then resets to -1.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService and serviceBinding keep their values.
            serviceBound = false;
        }
    };

    /**
     * Update UI based on playlist and player state.
     */
    private void updatePlaybackUi() {
        // Nothing is shown unless the service holds this activity's playlist.
        if (audioService == null || !isPlaylistActive()) {
            return;
        }

        // getPosition returns -1 when no position is known, which displays as 0:00.
        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setTimeCurrentText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

            // Keep updating the time only while playing.
            if (audioService.isPlaying()) {
                // Removing before posting leaves a single pending progressUpdater on the view, so
                // repeated calls do not multiply the one-second ticks.
                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeCurrentText("0:00");
        }

        // Reached in both branches once the playlist is known to be active.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Connection for AudioCacheService. On connect it marks the service bound and points it at its
     * cache data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio207702_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            // A pending load request tied to the lost connection is dropped with it.
            pendingRequest = null;
        }
    };

    /** True if AudioCacheService is bound and ready. */
    private boolean cacheServiceBound;

    /**
     * Builds share text for a track. Whichever of album, artist and year are non-empty go in
     * parentheses after the title, and remote items add their URI. The result is passed through
     * R.string.listening_to. For example, title "Song", artist "Band", year "1995" and no album
     * give "Song (Band, 1995)". A blank title falls back to the URI alone. The listening_to
     * wrapping applies even when nothing was found.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Album, artist and year join with ", " in that order, skipping the empty ones.
                // For example, album "A" with year "1999" adds " (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items append their URI after a space, for example "Song (Band) " followed
                // by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Updates current player time until done.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 1000 ms while the service reports playing, so the loop ends on
            // its own after a pause or stop. It posts on the seek bar when one is cached and on
            // timeCurrentView otherwise. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }

                    // Continue updating if the service is still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        setTimeCurrentText("0:00");
                    }

                    // Continue updating if the service is still playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns the shuffle mode to use for the playlist.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority order: the activity playlist's mode, then the service's mode, then SEQUENTIAL
        // when neither exists.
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
     * Receives AudioService broadcasts between onStart and onStop. It applies them to the controls
     * only while the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                // Ignore messages for other playlist activities.
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or for any other text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new track's text and switches to the pause button. It
                    // stops the blinking and resets the seek bar and time to zero before playback
                    // begins.
                    case Preparing:
                        // Now playing.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");
                        break;

                    // Playing goes through updatePlaybackUi, which restarts the once-a-second
                    // progressUpdater.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused brings back the play button and starts the time blinking.
                    // progressUpdater stops by itself because isPlaying is now false.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time while paused.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped looks the seek bar up again, since onStop may have cleared the
                    // cached reference, before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);

                        // Stop blinking and show the time.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title, except when it already shows the
                        // no_track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the list so rows reflect the new state. trackList is
                // set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0. It moves the seek bar when one is cached
                // and always updates the time text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setTimeCurrentText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(pos));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped is blanked unless no_track is already shown, matching the
                // Stopped case.
                String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a broadcast with no message leaves the
                // title unchanged.
                String errorText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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

            final String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Radio207702_PlaylistManager results. LOADED and EXPANDED adopt the manager's current
     * playlist but keep this activity's repeat and shuffle modes. NOT_LOADED falls back to
     * expanding from resources, and an ERROR during expansion stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playActive is decided before the playlist is replaced. It is true when the
                // service has no list yet or holds one matching the old playlist, and false when
                // there is no service. For example, a service playing another activity's list
                // gives false, so this branch does not push the new list to it.
                boolean playActive = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playActive = false;
                }

                // Loaded playlists keep the current playlist's repeat mode and take the streaming
                // mode from getPlaylistMode, whatever was saved with them.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode streamingMode = getPlaylistMode();

                // Null means the manager has nothing to give, and the current playlist stays as it
                // is.
                Playlist temp = Radio207702_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = streamingMode;

                    // syncServicePlaylist may move the new list's current index onto the service's
                    // track, so it runs before the list is redrawn and saved.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The save request carries the loaded playlist with the modes just applied.
                    savePlaylist();

                    if (playActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Same paused-blink rule as in onServiceConnected.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED steps without saving, since expandPlaylist already
                // asks the manager to save after expanding. It hides the refresh spinner even when
                // no playlist came back.
                boolean playActive = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playActive = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode streamingMode = getPlaylistMode();

                Playlist temp = Radio207702_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = streamingMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (playActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is
                // handled, which ends the spinner started by expandPlaylist.
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new list. If the service already holds a list that fails
        // matches against the current playlist and isSameAs against the new one, the method
        // returns without touching the service, so that other list keeps playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise that item is looked up in the new list by equality,
                    // then by URI. For example, an item at index 3 in the old list and index 5 in
                    // the new one leaves playIndex at 5.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was loaded.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // The new list takes over the player state, so a later save records whether the
                // service was playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no list, its list matched, or the index was carried
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The SAVE intent carries only the file name. The playlist itself reaches the manager through
     * setCurrentPlaylist, which is called before the service starts so the manager can find it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.action.SAVE", null, this, Radio207702_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",  "Radio207702_playlist.json");
        Radio207702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private int autoPlayIndex = -1;

    /**
     * ageLimit goes out in milliseconds as MAX_AGE_MILLISECS. The outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.action.LOAD", null, this, Radio207702_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio207702_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * A single click listener serves both buttons and tells them apart by its which argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in a fixed order, and each failure shows a long toast and stops. The order is:
     * external storage mounted, a playlist, a valid index with an item, not a live stream, and a
     * phone radio when the type is ringtone. Notification and alarm sounds skip the phone check.
     * On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                item = null;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Second step of setting a sound, reached after write-settings access is available. With
     * WRITE_EXTERNAL_STORAGE already granted it acts at once and clears the pending values.
     * Otherwise it requests the permission, through a rationale dialog first when the platform
     * suggests one. onRequestPermissionsResult then finishes the job using the code and index
     * recorded here.
     */
    private void setRingtoneWithPermission(int code, int index) {
        pendingPermissionCode = code;
        pendingPermissionIndex = index;

        // First check, does user need to be asked?
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Now check to see if UI should be used to explain permission request.
            boolean shouldShowUI = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowUI) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // The stored code doubles as the request code, so
                                        // onRequestPermissionsResult can map the result back to 1,
                                        // 2 or 3.
                                        ActivityCompat.requestPermissions(Radio207702.this, permissions, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing the rationale drops the pending request, so no
                                        // later callback resumes it.
                                        pendingPermissionCode = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The permission code doubles as the request code here as well.
                ActivityCompat.requestPermissions(this, permissions, code);
            }
        } else {
            // We already had permission, continue.
            switch (code) {
                // Codes 1, 2 and 3 choose ringtone, notification and alarm; any other code does
                // nothing.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear pending result.
            pendingPermissionCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing. It explains the need, then opens the
     * system screen for this package with request code 50. onActivityResult picks up the pending
     * code and index when the user comes back.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingPermissionCode = code;
        pendingPermissionIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored.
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
     * A color of -1 means the toolbar color is unknown, so the text color of the toolbar theme is
     * used. When that theme attribute resolves to 0, controlColor keeps its previous value,
     * initially 0xdfffffff. controlTint becomes the theme's accent color. The play, pause and stop
     * icons are recolored with SRC_IN, which paints each pixel in the color while keeping the
     * icon's alpha. Both text views take controlColor.
     */
    private void applyThemeColor(int color) {
        int themeStyle;

        if (color == -1) {
            // Toolbar color is unknown, so derive it from the theme.
            themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyle));
                controlColor = color;
            }
        } else {
            // We know the toolbar color, so choose controls to match.
            controlColor = color;
        }

        controlTint = controlColor;
        themeStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeStyle), controlColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(controlColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(controlColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that there is no runtime check, so
     * the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports false.
     */
    private boolean isPhoneAvailable() {
        // A device without a phone radio can't use a ringtone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to rebuild the playlist from resource arrays. An expander seeds a playlist
     * with the asset path, shuffle mode, repeat OFF and owner class, and it is stored in the
     * manager before startService. The intent names the four arrays, the save file and
     * SAVE_AFTER_EXPANDING. The spinner shown at the end is hidden by the PLAYLIST_EXPANDED or
     * ERROR broadcast, and PLAYLIST_EXPANDED restores the activity's repeat mode.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio207702_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio207702/radio_playlist_406541_432666_207702";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio207702_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio207702_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio207702_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio207702_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio207702_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio207702_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Does nothing until onCreate has set trackList. The first call installs a PlaylistAdapter,
     * and later calls swap its playlist. A pending autoplay starts only when the service is
     * stopped, or paused on a different list, so it does not interrupt this list's playback. For
     * example, autoPlayIndex 2 while the service plays this list starts nothing, but autoPlayIndex
     * still resets to -1.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio207702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a service or a playlist, both requests stay pending for onServiceConnected to
        // handle.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isKnownTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isKnownTrack)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (playFirstOnLoad) {
                boolean isKnownTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isKnownTrack)) {
                    playTrackAt(0);
                }
            } else {
                // No requested action.
                return;
            }
            // Reached after either request branch, so playFirstOnLoad clears even when nothing was
            // started.
            playFirstOnLoad = false;
        }
    }

    /**
     * A named preferences file, so any code using the same name sees REPEAT_MODE and
     * PLAYLIST_MODE. getPreferences, used for the list position, is private to this activity
     * class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state and current index. restoreListPosition reads back only listIndex.
     * commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Before the options menu exists, the request is kept in startProgressWhenReady and replayed
     * from onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a spinner asked for before the menu existed will not
     * appear later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(String trackTitle) {
        // Do this first so trackTitle gets restored if activity gets re-created.
        statusText = trackTitle;
        // Looked up lazily, because onStop and playTrackAt clear the cached view.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Finds the time view lazily; a layout without it turns the call into a no-op.
     */
    private void setTimeCurrentText(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Check if the player's playlist is this activity's playlist.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Update play/pause button visibility.
     *
     * @param isPlaying true to show the pause button instead of the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another activity's list still leaves the play button showing here.
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play the track at the given index.
     */
    private void playTrackAt(int index) {
        // Sets the current index before asking the adapter for the row. With both an item and a
        // service, it hands the whole playlist to the service and starts it with the play action
        // and TRACK_INDEX. Nothing reaches the service when the adapter has no item at that index
        // or no service is held.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // trackList must already be set; an index past the adapter's items leaves item null.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not bound, it binds with the same intent and onServiceConnected refreshes the
            // UI; otherwise the UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, then persists it as
     * REPEAT_MODE. A toast shows only for a non-empty message, and menu picks pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update preferences for next time.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same pattern for shuffle. The activity playlist and the service's current list both get the
     * mode, even if they are different lists, and PLAYLIST_MODE is persisted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
        }

        // Update preferences for next time.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play button.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist. The service
                // is given the list first so the index refers to it.
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause button.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop button.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev track button.
            if (isPlaylistActive()) {
                // When the service holds this list it changes tracks itself. Otherwise only the
                // local current index moves and the list redraws, so the next Play starts from the
                // new position.
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Locally adjust pending track number.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next track button.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);

            } else {
                // Locally adjust pending track number.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            Playlist.RepeatMode loopMode = Playlist.repeatModeOf(playlist);
            switch (loopMode) {
                case OFF:
                    // Cycle to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Cycle to ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Cycle to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.zalrabex.music90s.radio.R.string.Radio207702_activity_title);

        // The control bar stub is replaced by radio_controls. If inflation yields no view, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(com.zalrabex.music90s.radio.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // Set stub layout ID to "NONE" so it won't get replaced.
            stub.setInflatedId(View.NO_ID);

            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler, because later methods use trackList without null
        // checks.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultIndex(this);
        }

        // True when track info is being shown or fetched from a previous instance.
        boolean showSavedTrackInfo;

        // Restore state variables
        if (savedInstanceState != null) {
            // Restores track-info dialog state, so a dialog or fetch in progress survives
            // recreation. A saved pending item also counts as showing.
            showSavedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showSavedTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showSavedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Show the saved status text until the service reports its own.
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showSavedTrackInfo = false;
        }

        // Process intent, if any.
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation does not repeat the request.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // While the manager is busy, its broadcast will deliver the playlist. Otherwise an
        // expandable list is loaded from the saved file and a fixed one is built at once.
        if (!Radio207702_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if we can expand.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio207702_track_types, R.array.Radio207702_track_files);

            if (playlistExpandable) {
                // Need a "Refresh" option.
                needRefreshAction = true;

                // Load the saved playlist; accept one up to a day old unless track info is being restored.
                long age = !showingTrackInfo && !showSavedTrackInfo ? 86400000L : 0L;
                loadPlaylist(age);
            } else {
                // Fill in playlist immediately since we know where/what everything is.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio207702/radio_playlist_406541_432666_207702";
                // Fixed lists take tracks from four parallel resource arrays, shuffle from
                // getPlaylistMode and repeat OFF.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio207702_track_files,
                        R.array.Radio207702_track_titles, R.array.Radio207702_track_descriptions,
                        R.array.Radio207702_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshTrackList();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are computed
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio207702_track_types, R.array.Radio207702_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh progress if needed.
            if (Radio207702_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this activity is in front, the volume keys adjust music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager fills the content ad container; onDelayedAdLoad repeats this later.
        LinearLayout layout = (LinearLayout) findViewById(com.zalrabex.music90s.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take colors from the theme until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColor(-1); // means unknown, figure it out from theme
    }

    /**
     * Cancels a running track-info fetch and clears the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * A swatch color of -1 leaves the bar background unchanged. The text color is always passed to
     * applyThemeColor, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(com.zalrabex.music90s.radio.R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Handles the return from the write-settings screen (request 50). If access is now allowed,
     * the storage permission step follows with the pending code and index; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes results for codes 1 to 3 to setRingtone with the stored index. A denied or cancelled
     * request, which gives empty results, does nothing. Pending values are cleared afterwards for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Route final decision to setRingtone() methods.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear out pending permission setting request.
        pendingPermissionCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns "radio_event": "Radio" lowercased, followed by "_event".
     */
    private static String getEventName() {
        String className = "Radio";
        return className.toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio207702_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the long-press menu for a row. The group id selects the action (Menu.FIRST plus 0
     * ringtone, 1 notification, 2 alarm, 3 share, 5 track info). The item id carries the track
     * index, which onContextItemSelected reads back. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(Menu.FIRST + 5, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, matching the check in setRingtone.
                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(Menu.FIRST, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(Menu.FIRST + 1, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(Menu.FIRST + 2, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(Menu.FIRST + 3, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the track index from the item id, and -1 goes to super. The sound actions first ensure
     * write-settings access and then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound type travels with its permission code (1, 2, 3), so the asynchronous
            // callbacks resume the right action.
            case Menu.FIRST:
                // Set as ringtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case Menu.FIRST + 1:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case Menu.FIRST + 2:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Share text comes from formatNowPlaying; an empty result falls back to the station
            // name.
            case Menu.FIRST + 3:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String nowPlaying = formatNowPlaying(selected);
                            if (nowPlaying.length() == 0) {
                                String title = StationNames.getName(this, sourceId);
                                nowPlaying = getString(R.string.listening_to, title);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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

            // Storing the item and showing DIALOG_PROGRESS is enough, because onPrepareDialog
            // starts the fetch.
            case Menu.FIRST + 5:
                // Track Info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        trackInfoItem = info;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Download, then play. A PendingIntent for AudioService's PLAY action carries the
            // index, player type, playlist id and manager prefix, plus a second PendingIntent that
            // reloads the saved playlist file. Each PendingIntent gets a fresh request code from
            // IdGenerator, so the platform keeps them as separate PendingIntents. Live streams and
            // items that are not downloadable are skipped.
            case Menu.FIRST + 10:
                // Download the item, then play it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist p = playlist;
                        String title = selected.title;
                        Intent startIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);

                        startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", p.id);
                        }
                        startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio207702_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio207702_PlaylistManager.createLoadIntent(this,
                                "Radio207702_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
                        startIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, startIntent, 0);

                        if (pendingIntent != null) {
                            // A held cache service downloads directly. Otherwise a DOWNLOAD intent
                            // with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, either on the held cache service or through a
            // DOWNLOAD intent.
            case Menu.FIRST + 11:
                // Queue download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(selected.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;

            // Needs a held cache service; without one nothing is cancelled.
            case Menu.FIRST + 12:
                // Pause Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                // Play Track
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only on the row currently playing in this activity's list; other
            // rows are ignored.
            case Menu.FIRST + 15:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean playAtPosition = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playAtPosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;

            case Menu.FIRST + 16:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean playAtPosition = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playAtPosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;

            // Stops playback first when this row is playing, then sets its cached size to 0
            // through the cache service. The list redraws only when something changed.
            case Menu.FIRST + 17:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through a DELETE intent when no cache service
            // is held.
            case Menu.FIRST + 18:
                // Delete
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        Intent intent = null;
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                        } else {
                            audioCacheService.deleteCachedFile(selected.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its flag or checks made it do nothing.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id) {
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the fetch, clears the pending item and
                    // removes the dialog, so the next request builds a fresh one. With no task
                    // running, the dialog just closes.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo keeps a saved state from reopening the
                                // dialog.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set. The title falls back to
                // track_has_no_title. Artist, album, year, stream status and description each show
                // their heading, divider and text when non-empty, and all three are hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // The scroll is applied in a posted runnable so it runs after the new
                            // text is laid out. trackInfoScrollY holds the value saved before
                            // recreation, or 0.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
                break;

            // Showing the progress dialog starts the fetch for trackInfoItem.
            case DIALOG_PROGRESS:
                // Start fetching the track info.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask2 unless their URI equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio207702$15(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // Set up empty info for display.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        // Bundled assets are read by MetadataLoader from a file descriptor, with
                        // the path prefixed by the playlist folder. For example, folder "music"
                        // and uri "a.mp3" give "music/a.mp3". An IOException clears the fetch
                        // state and posts a follow-up to the handler instead.
                        if (item.isAsset()) {
                            MetadataLoader assetTask = new MetadataLoader(new Radio207702$16(this, item));
                            trackInfoTask = assetTask;
                            try {
                                String streamUri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    streamUri = audioFolder + "/" + streamUri;
                                }
                                assetTask.execute(getAssets().openFd(streamUri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio207702$17(this, item));
                                }
                            }
                        } else {
                            // Other items are queried remotely with StreamInfoTask.
                            StreamInfoTask remoteTask = new StreamInfoTask(new Radio207702$16(this, item));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, remove the progress dialog.
                    if (handler != null) {
                        handler.post(new Radio207702$18(this));
                    }
                }

                break;
        }
    }

    /**
     * When sharing is enabled, the share item is always shown as an action with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and a
     * deferred spinner request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int id = com.zalrabex.music90s.radio.R.menu.radio_list_options_menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(id, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retval = false;

        if (id == R.id.goto_current_track) {
            // Shows only the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retval = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            retval = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position before expanding, so refreshTrackList can return to it.
            saveListPosition();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            retval = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retval = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retval = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retval = true;
            }
        } else if (id == R.id.share) {
            // Share text prefers the service: its now-playing text unless empty or no_track,
            // followed by the URI for remote items. Next comes the playlist's current item via
            // formatNowPlaying, and finally the station name. For example, service text "Song" on
            // a remote item gives listening_to("Song"), a space and the URI.
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !(title.equals(getString(R.string.no_track)))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem info = audioService.getCurrentItem();
                if (info != null && info.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += info.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                String title = StationNames.getName(this, sourceId);
                nowPlaying = getString(R.string.listening_to, title);
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            retval = true;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    /**
     * For expandable lists, returning refreshes ads and reruns whichever manager step last
     * finished: re-expand after EXPANDED, or reload (up to a day old) after SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio207702_PlaylistManager.getStatus(this);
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

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read before binding. Binding happens only when neither flag is set,
        // and each receiver is created only while its field is null, which onStop restores.
        // updatePlaybackUi then shows any state from an already connected service.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set filters for Broadcasts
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
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio207702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Initialize the player UI if the service is ready.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved whenever the activity pauses, so a refresh or recreation can
        // restore it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio207702_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped for fixed lists and while the manager is already saving or
            // expanding.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Detach from Service
        if (serviceBound) {
            // The service is unbound only while bound. Receivers are then unregistered and their
            // fields nulled so onStart registers fresh ones, cached views are dropped, and the
            // refresh spinner is hidden.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear broadcast filters.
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

        // Clear cached view pointers.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys pair with those read in onCreate. The pending item lets a fetch that finishes
        // during recreation still show its result. The scroll position is read only while the
        // dialog is showing.
        if (trackInfoItem != null) {
            // Save item so we can update info if it completes while we're being re-created.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save dialog info so we can recreate it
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Track-info dialog state, filled by showTrackInfo, read by onPrepareDialog and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml null,
     * any stream URI counts as new.
     */
    private boolean isNewBadHtml(String streamUri) {
        return (streamUri != null) && !streamUri.equals(lastBadHtml);
    }

    /**
     * Static so that nested code can check a cached file. It needs a held cache service and a
     * non-empty path, which getFilePath resolves to a file on disk.
     */
    static boolean cacheFileExists(Radio207702 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it removes the progress
     * dialog, fills the dialog fields and shows DIALOG_TRACK_INFO.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 loaded) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Set up description.
                    String nl = System.getProperty("line.separator");
                    String description;

                    // The comparison with TrackInfo2.empty() is by identity, so only that instance
                    // counts as empty. Stream details become the status text, one per line: online
                    // or offline by status != 0, then listener counts, peak, maximum and bitrate.
                    // A song title is appended to the item title after a blank line.
                    if (loaded != null && loaded != TrackInfo2.empty()) {
                        trackInfoTitle = loaded.getSongTitle().length() > 0 ?
                                item.title + nl + nl + loaded.getSongTitle() :
                                item.title;

                        description = getString(
                                loaded.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        description += nl + getString(
                                R.string.metadata_current_listeners,
                                loaded.currentListeners, loaded.uniqueListeners);
                        description += nl + getString(
                                R.string.metadata_peak_listeners, loaded.peakListeners);
                        description += nl + getString(
                                R.string.metadata_max_listeners, loaded.maxListeners);
                        description += nl + getString(
                                R.string.metadata_bitrate, loaded.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so their rows hide in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * These static helpers let code holding only a Radio207702 reference reach its private
     * track-info state.
     */
    static void showLiveTrackInfo(Radio207702 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio207702 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio207702 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio207702 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Used to manage playlist caching in background.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it. The return value tells onPostExecute whether any cache record changed and
         * the list needs a redraw.
         */
        Radio207702 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached files are checked only when NetworkState.isConnected() is true; otherwise
                // fileExists is false. userDownload decides whether queued items start
                // downloading.
                boolean autoDownload = NetworkState.isConnected();
                boolean userDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is active, serviceTrack is AudioItem.empty(), and each
                    // item is compared against that.
                    AudioItem serviceTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is tested on each pass, so onStop's cancel ends the loop early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String streamUri = item.uri;
                            boolean isPlaying = item.isSameAs(serviceTrack);

                            if (activity.audioCacheService.hasItem(streamUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
                                // A cached record whose file is missing loses its flag. A
                                // DOWNLOADED record without the flag gets it when its file exists,
                                // or is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // Verify the cached file still exists.
                                    boolean fileExists = autoDownload && cacheFileExists(activity, cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(streamUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoDownload && cacheFileExists(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(streamUri, true);
                                    } else {
                                        // File is gone, mark as not downloaded.
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, downloadable, non-live items start downloading when
                                // downloads are allowed. PLAYING or STREAMING records for any
                                // track other than the service's current one become STOPPED.
                                if (userDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Starts or queues the next download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service state.
                            if (playlistActive && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String streamUri = item.uri;

                            if (activity.audioCacheService.hasItem(streamUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
                                if (cacheItem.cached) {
                                    // Verify the cached file still exists.
                                    boolean fileExists = autoDownload && cacheFileExists(activity, cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(streamUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = autoDownload && cacheFileExists(activity, cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(streamUri, true);
                                    } else {
                                        // File is gone, mark as not downloaded.
                                        activity.audioCacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result from doInBackground; a cancelled run skips the redraw.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
