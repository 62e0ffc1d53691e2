/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls, all
 * driven by a bound AudioService that takes commands as intents and reports back through local
 * broadcasts handled by AudioServiceReceiver. The playlist is either built from resource arrays or
 * loaded, expanded and saved through Radio165828_PlaylistManager, whose results reach
 * PlaylistManagerReceiver and replace the playlist field. Binding and receiver registration happen
 * in onStart and are undone in onStop, so broadcasts reach this screen only between them. Track
 * context menus set ringtone, notification or alarm sounds after permission steps, share a track,
 * show track info, or act on cached copies.
 */
package com.zalrabex.music90s.radio;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Radio165828 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; the share actions use it
     * to name the station when a track yields no text.
     */
    int stationId = -1;

    /**
     * The screen's playlist. onServiceConnected can swap it for the service's own instance when
     * the two are the same, and PlaylistManagerReceiver replaces it with the manager's loaded
     * playlist, so other code should not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Decided in onCreate by Playlist.isExpandable on the track type and file arrays, and kept
     * across recreation. When true, the playlist goes through the manager's file load on create,
     * is saved on stop and is reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. onCreate resets
     * it to false, and whichever of onServiceConnected or refreshPlaylistView acts on it clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;

    // Ringtone, notification, or alarm sound pending permission grant and write check on Android 6
    private int pendingRingtoneType = -1;

    // Track to set as sound
    private int pendingTrackIndex = -1;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Every use checks for null
     * because the binder's reference can yield none.
     */
    private AudioService audioService;
    /**
     * Supplied by cacheConnection. While it is null, the context menu sends intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop. The task reads this activity's playlist and services from
     * its background thread.
     */
    private CacheSyncTask cacheSyncTask;

    // ID of track to play after refreshing playlist
    private int autoPlayTrack = -1;

    // Receivers used for receiving broadcast notifications from audio service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate. All three receivers register with it in onStart, so only broadcasts
     * sent through the local manager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast object reused by showToast, so a new message replaces the text on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Buttons and text views are looked up in onCreate or lazily on first use. onStop nulls
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Background colour from the toolbar swatch. The two colours below start at a fixed value that
     * applyToolbarColors replaces.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * serviceConnected is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding marks a bind request in flight. onStart binds only when both are false, which
     * keeps it from binding twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Whether user can set this track as ringtone
    private boolean ringtoneEnabled = false;

    // Whether user can set this track as notification sound
    private boolean notificationSoundEnabled = false;

    // Whether user can set this track as alarm sound
    private boolean alarmSoundEnabled = false;

    // Whether user can share this track
    private boolean shareEnabled = true;
    /**
     * Controls only the share item of the options menu; shareEnabled above controls the per-track
     * share in the context menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. Progress asked for before then is
     * kept in progressWhenReady and applied when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Content view of the track info dialog (id 2). It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    // Handler for interacting with main thread
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * True while the track info dialog should be on screen. It is saved across recreation and
     * cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
	/**
	 * Text shown by the track info dialog. showTrackInfo fills it and onSaveInstanceState carries
	 * it across recreation, so a reopened dialog needs no reload.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set by the context menu and saved as a Parcelable,
	 * and cleared when a result or failure arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Whether the options menu keeps its refresh item. It is true when the playlist is expandable,
	 * and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * A stream URI that isNewHtml treats as already tried; for a live track with this URI,
	 * onPrepareDialog shows the info without fetching. Volatile, so reads see the latest write
	 * from any thread.
	 */
	volatile String lastBadHtml;

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver. While it is null, progress
     * updates go to the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Phase of the blink: each tick shows the time if this is true and hides it otherwise, then
     * flips it.
     */
    private boolean textBlinkOn = false;

    // Blinks the current play time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick alternates the time text between visible and invisible; starting from false,
        // the first tick hides it. The Playing, Preparing and Stopped branches stop the timer and
        // force the text visible, so it is not left hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkOn? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    // Updater for current play time
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms only while the service reports playing, so the chain ends
        // by itself on pause or stop. updateNowPlaying removes pending copies before posting,
        // which keeps a single chain running.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    // A position of -1 means none is known; the text then reads 0:00 while the
                    // same value goes to the seek bar.
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Connection to player service
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack completes. It refreshes the readout, restarts
        // blinking if the service is paused on this playlist, then reconciles playlists and
        // carries out any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service. Its get can yield null, which is why
            // each step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;

            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist with
                // auto-play turned off.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    boolean playing = false;
                    audioService.setAutoPlay(playing);
                } else {
                    // There's already a playlist in the service. Sync it to our playlist.
                    boolean same = playlist.isSameAs(svcPlaylist);
                    if (same) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        boolean playing = false;
                        audioService.setAutoPlay(playing);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Play a specific track if we've been so instructed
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceConnected = false;
        }
    };
    // Connection to audio cache service
    private PendingLoader audioCacheClient;
    /**
     * On connect, it records the service, points it at the audio_cache.dat file and preloads this
     * screen's own cache file. On disconnect, it clears the bound flag and audioCacheClient.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.preload("Radio165828_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheClient = null;
        }
    };

    /**
     * Dispatches the control buttons by view id. Play, pause and stop do nothing until
     * audioService is set.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent is sent. Playback starts
                // at the playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String src = getAnalyticsEventName();
                String action = getActivityTitleForAnalytics();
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
            // When the service is playing this playlist, it moves the track itself. Otherwise only
            // the local index moves, and the list is redrawn so the highlighted row follows.
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with a toast.
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. repeatModeOf is given the
            // playlist even when it is null, and a mode outside these three is left as it is.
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

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; valid ones start playback through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);

        String src = getAnalyticsEventName();
        String action = getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the track position, which onContextItemSelected reads back.
     * The ringtone item is offered only on devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position gets no header and no items.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the sound type and track first, because the permission result arrives in a separate
     * callback that reads them. Without write-storage permission, it either explains in a dialog
     * or requests at once, using the sound type (1, 2 or 3) as the request code. With permission,
     * it sets the sound now.
     */
    private void requestSetSound(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission for writing to external storage. The sound is
                                // set when the callback is received with permission granted.
                                int requestCode = pendingRingtoneType;
                                String[] audioPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Radio165828.this, audioPermission, requestCode);

                                // Dismiss dialog and return
                                break;
                            // Declining, or any other button, drops the pending request so a later
                            // permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(prompt, buttonListener, cancelListener);
            } else {
                // No rationale needed, ask right away
                int requestCode = requestType;
                String[] audioPermission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, audioPermission, requestCode);
            }
        } else {
            // Permission already granted, change the ringtone, notification, or alarm sound now
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis through
     * unchanged. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one falls back to loadPlaylistFromResources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.action.LOAD", null, this, Radio165828_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165828_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Static entry points that act on a given instance: show fetched info, clear the running task,
     * clear the pending item, or reset the dialog scroll.
     */
    static void showLiveTrackInfo(Radio165828 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165828 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165828 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio165828 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the handler,
     * which runs it on the thread that created this activity. It removes the progress dialog (3)
     * and shows the info dialog (2), whose fields onPrepareDialog fills from the values set here.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null info, or the shared empty instance compared by identity, shows just the
                    // item title and no listener block.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a song title, the heading becomes the item title, a blank line and
                        // the song: item "Radio One" and song "Some Song" give "Radio One", an
                        // empty line, then "Some Song". An empty song title leaves the item title
                        // alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0)? (item.title + separator + separator + info.getSongTitle()) : item.title;
                        StringBuilder details = new StringBuilder();
                        // Any nonzero status reads as online and 0 reads as offline. The five
                        // lines are status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        int statusResourceId = (info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline;
                        details.append(getString(statusResourceId)).append(separator);
                        details.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
                        details.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
                        details.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
                        details.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = details.toString();
                    }
                    // Artist, album and year are blanked on every call, so the dialog hides those
                    // sections.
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
     * Writes the mode to this playlist and to the service's playlist, which may be the same
     * object, then stores the mode name under PLAYLIST_MODE. A null or empty message skips the
     * toast, which the options menu uses for silent changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, but the service is told through setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers the back key or a tap outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the argument is true and the service is playing this playlist; in
     * every other case play is shown and pause is hidden. For example, the Paused broadcast passes
     * false, so play appears.
     */
    private void updatePlayPauseButtons(boolean updateInBackground) {
        boolean inCurrentPlaylist = updateInBackground && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is absent or the path is null or empty. Otherwise the name is
     * resolved through getFilePath and checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Stores the pending request, then offers to open the system screen that lets this package
	 * change settings. The result returns to onActivityResult with request code 50, which resumes
	 * the request.
	 */
	private void promptWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        int messageId = R.string.write_settings_permission_request;
        String prompt = getString(messageId);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Allow app to change system settings. The sound is set when the
                        // activity result is received with permission granted.
                        @SuppressLint("InlinedApi")	String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        String packageName = "com.zalrabex.music90s.radio";
                        // The package URI makes the settings screen open on this app's entry.
                        Uri packageUri = Uri.parse("package:" + packageName);
                        intent.setData(packageUri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(prompt, buttonListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here. If settings can now be written and a request is
        // pending, requestSetSound runs again and may go on to ask for storage permission;
        // otherwise the pending request is dropped. super is called for every code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    // Retry setting the sound
                    requestSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Go back to pre-showConfirmDialog state
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestSetSound. Only the first grant
        // result is checked, and an empty array, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Go back to pre-showConfirmDialog state
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastMessage);
            toast.show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * -1 means no swatch: the text colour then comes from the toolbar theme, if one is set, and
     * otherwise the given colour is used. The accent colour is taken from that theme, with the
     * text colour as fallback. The text colour tints play, pause and stop and colours the title
     * and the time.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int colorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorThemeId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeId));
            }
        } else {
            toolbarTextColor = swatchColor;
        }

        int defaultColor = toolbarTextColor;
        toolbarAccentColor = defaultColor;

        int colorThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorThemeId != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorThemeId), toolbarTextColor);
        }

        PorterDuff.Mode srcIn = PorterDuff.Mode.SRC_IN;
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, srcIn);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, srcIn);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, srcIn);
        }
    }

    /**
     * Checks run in this order, and each failure shows a toast and returns: storage mounted,
     * playlist present, valid index with an item, not a live stream, and for ringtones a telephony
     * device. The item, the playlist folder and the type then go to SetRingtoneService, which
     * reports through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            // The playlist is missing
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Change ringtone, notification, or alarm sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
        String audioFolder = playlist.folder;
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * statusText keeps the value for onSaveInstanceState and for the Stopped and text-changed
     * checks in AudioServiceReceiver.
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

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        String event = "Radio".toLowerCase();
        event += "_event";
        return event;
    }

    /**
     * Builds a playlist with its path, modes and owner but adds no tracks here, publishes it to
     * the manager, then asks the manager to expand the four resource arrays and save the result to
     * the JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165828_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio165828/radio_playlist_406541_432666_165828";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist playlist = builder.build();
        Radio165828_PlaylistManager.setCurrentPlaylist(playlist);

        // resId is reused for each of the four arrays, in the order files, titles, descriptions,
        // types.
        int resId = R.array.Radio165828_track_files;
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", resId);
        resId = R.array.Radio165828_track_titles;
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", resId);
        resId = R.array.Radio165828_track_descriptions;
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
        resId = R.array.Radio165828_track_types;

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165828_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. Pending auto-play fires only when the service is stopped, or paused on a
     * different playlist, so a playing service is left alone; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165828));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // With no playlist or no service, the auto-play requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || ((audioService.isPaused()) && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean same = playlist.isSameAs(svcPlaylist);

                if (audioService.isStopped() || ((audioService.isPaused()) && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the local current index, then sends PLAY only if the adapter returns an item for that
     * index and the service is known. trackTitleView is nulled so that updateNowPlaying fetches
     * the new title. recyclerView must already exist, so this cannot run before onCreate sets it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet connected, it also binds with the same intent and leaves the readout
            // update to onServiceConnected.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * A preferences file shared by name, used for the modes. saveListState uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: this playlist's mode, then the service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = null;

        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackMode;
    }

    /**
     * Scrolls to the row index stored by saveListState, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state name and current index. Nothing is stored without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * False when either side is missing; otherwise Playlist.isSameAs decides. Most receivers and
     * updates return early when this is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions grant the right at install, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // We don't need to ask for system setting permission on Android versions earlier than
            // Marshmallow, so pretend we've got it
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     * For example, a device reporting PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item present, the spinner shows at once. Otherwise the request is kept in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing the flag keeps a menu built later from restarting the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is fetched only when
     * trackTitleView is null, which is why playTrack and onStop null it. While playing, any
     * pending updater is removed before a new one is posted, so repeated calls keep a single
     * one-second chain.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int time = audioService.getPosition();
            String timeText = (time != -1)? TimeFormatter.format(time) : "0:00";
            setCurrentTimeText(timeText);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
    }

	/**
	 * The playlist is published through setCurrentPlaylist before the SAVE request is sent, the
	 * same order loadPlaylistFromResources uses for EXPAND.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.action.SAVE", null, this, Radio165828_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165828_playlist.json");
        Radio165828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so the matches test below
        // compares the service's playlist with newPlaylist itself. When the contents match, the
        // service's index is kept and only the player state is copied.
        if ((audioService != null) && (newPlaylist != null)) {
            // With no service playlist, the index step is skipped and newPlaylist is handed over
            // as it is.
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist neither matches nor is the same as the new one, the
                // method returns without handing anything to the service.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Service is playing target playlist, find its current item
                    int svcPosition = svcPlaylist.getCurrentIndex();
                    if (svcPosition == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcPosition), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            svcPosition = newPlaylist.indexOf(svcItem);
                            if (svcPosition == -1) {
                                String svcURL = svcItem.uri;
                                svcPosition = newPlaylist.indexOfUri(svcURL);
                            }
                        } else {
                            svcPosition = -1;
                        }
                    }
                    // -1, or any out-of-range result, leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(svcPosition)) {
                        newPlaylist.setCurrentIndex(svcPosition);
                    }
                }
                // The service's playback state is copied so the list shows the right state on the
                // current row.
                AudioService.PlaybackState svcState = audioService.getState();
                newPlaylist.playerState = svcState;
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a share line: the title, a bracket with whichever of artist, album and year exist,
     * then the URI for remote tracks. For example, title "Song", artist "Band", year "1995" and
     * remote URI u give "Song (Band, 1995) u". With no title only the URI is used, and with
     * neither an empty string; the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String toShare = "";

        // Album and similar info
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;

            boolean artistFound = ((item.artist != null) && (item.artist.length() > 0));
            boolean albumFound = ((item.album != null) && (item.album.length() > 0));
            boolean yearFound = ((item.year != null) && (item.year.length() > 0));

            // The bracket is added only when at least one field is present; year alone gives "Song
            // (1995)".
            if (artistFound || albumFound || yearFound) {
                title += " (";

                if (artistFound) {
                    title += item.artist;
                    if (albumFound) {
                        title += ", " + item.album;
                    }
                    if (yearFound) {
                        title += ", " + item.year;
                    }
                } else if (albumFound) {
                    title += item.album;
                    if (yearFound) {
                        title += ", " + item.year;
                    }
                } else {
                    title += item.year;
                }

                title += ")";
            }

            // Add the track address
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }

            toShare = title;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            // No title? Just use the track address
            toShare = item.uri;
        }

        return getString(R.string.listening_to, toShare);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165828_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes resource array.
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
        // Delegates to the shared static helper, passing the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu. -1 marks an item from
        // elsewhere and goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set sounds, 4 shares and 6 shows info; 11 to 19 download, cache, pause,
        // stop and delete. Every listed group returns true even when its feature flag is off, so
        // the event is consumed.
        int menuGroup = item.getGroupId();

        Intent intent;
        AudioItem track;

        switch (menuGroup) {
            case 1:
                // When system settings are writable, it goes straight to the storage permission
                // step. Otherwise it asks for settings access first, and onActivityResult resumes
                // with the same type and track.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, trackIndex);
                    } else {
                        promptWriteSettings(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, trackIndex);
                    } else {
                        promptWriteSettings(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, trackIndex);
                    } else {
                        promptWriteSettings(3, trackIndex);
                    }
                }
                return true;
            // Builds a plain-text ACTION_SEND from describeTrack. A missing playlist or item shows
            // a toast instead, and no activity is started.
            case 4:
                if (shareEnabled) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String value = describeTrack(audioItem);
                            // Falls back to naming the station when describeTrack yields nothing.
                            if (value.length() == 0) {
                                String station = StationNames.getName(this, stationId);
                                value = getString(R.string.listening_to, station);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            String mimeType = "text/plain";
                            intent.setType(mimeType);
                            String extraText = value;
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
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
                return true;
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // The item is stored first because showDialog(3) leads to onPrepareDialog,
                        // which reads pendingTrackItem to start the loader.
                        this.pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and plays it when it is ready. A PLAY PendingIntent carries the
            // index, playlist id, manager prefix, title, and a PendingIntent that reloads the
            // playlist file. It is handed to the cache service directly when bound, or through a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Cache the track and play it when it is ready
                        int requestCode = IdGenerator.nextId();
                        Playlist svcPlaylist = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (svcPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", svcPlaylist.id);
                        }
                        String playlistPrefix = Radio165828_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio165828_PlaylistManager.createLoadIntent(this, "Radio165828_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            String analyticsEventName = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only, with no playback. It is skipped for live streams and for tracks that
            // are not downloadable.
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            // Cache file (download only)
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            // Both groups simply start the track.
            case 14:
            case 15:
                playTrack(trackIndex);

                String analyticsEventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this row is the service's current track on this
            // playlist, so a row's menu cannot stop a different track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playMatch) {
                        audioService.playerType = 3;
                        boolean playing = false;
                        audioService.setAutoPlay(playing);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playMatch) {
                        audioService.playerType = 3;
                        boolean playing = false;
                        audioService.setAutoPlay(playing);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // For the current track, playback is stopped directly on the service before the cached
            // size is set to 0. For other rows only the size is reset, and only when a cache
            // service exists. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean redraw = false;
                    if (playMatch) {
                        audioService.playerType = 3;
                        boolean playing = false;
                        audioService.setAutoPlay(playing);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(uri, 0);
                        }
                        redraw = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(trackIndex);
                        audioCacheService.setItemSize(uri, 0);
                        redraw = true;
                    }
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters: the controls are inflated and wired, the list is set up, saved state is
     * restored, and only then is the playlist loaded or built, because refreshPlaylistView and
     * playTrack need recyclerView and the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int resourceId = R.string.Radio165828_activity_title;
        setToolbarTitle(resourceId);

        // The controls layout is inflated into the stub; inflatedId View.NO_ID keeps the
        // inflated root's own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button routes to onClick; a missing view just leaves that control unwired.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index defaults from StationNames when none is set.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean needSavePlaylist = false;
        // Restores the track info dialog text, the pending info request and the refresh flags. A
        // pending info item sets needSavePlaylist, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needSavePlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            int defaultScrollY = 0;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", defaultScrollY);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Launch extras are read only on first creation, so recreating the screen does not replay
        // the auto-play request.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and the
        // playlist is left to the manager's broadcast. The spinner shows only while expanding.
        if (Radio165828_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio165828_track_types, R.array.Radio165828_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio165828_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165828_track_types, R.array.Radio165828_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean alreadyExists = showingTrackInfo || needSavePlaylist;
                // The max age is 0 when the screen was recreated during a track info request;
                // otherwise it is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAge = alreadyExists? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built in memory from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio165828/radio_playlist_406541_432666_165828";
                int filesResId = R.array.Radio165828_track_files;
                int titlesResId = R.array.Radio165828_track_titles;
                int descriptionsResId = R.array.Radio165828_track_descriptions;
                int typesResId = R.array.Radio165828_track_types;
                builder = builder.addTracks(this, filesResId, titlesResId, descriptionsResId, typesResId);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Allow user to adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads load into the content ad container; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, parentLayout);

        // Get display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 applies theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 an indeterminate progress dialog shown while
     * info loads; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Build track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio165828.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio165828.this.showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonListener).setOnCancelListener(cancelListener).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and removes the dialog, so the next showDialog(3)
                // builds a new one and runs onPrepareDialog again. With no task running,
                // cancelling does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share appears as an action button when shareMenuEnabled is set and is removed otherwise. The
     * refresh item stays only when needRefreshAction is set, and a spinner deferred by
     * showRefreshProgress starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // No refresh action? Remove the refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean menuCreated = false;
        return super.onCreateOptionsMenu(inflater, menu, menuCreated);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add ads
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parentLayout);
    }

    /**
     * Cancels any info loader and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items act only when there is a playlist. Shuffle items leave processed false, so
     * super also receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();

        // Fall through for unprocessed items
        switch (id) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.refresh: {
                // Save the current list state, so we can return to it after the playlist has
                // been refreshed.
                saveListState();

                // Refresh playlist
                loadPlaylistFromResources();

                String analyticsEventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // When the service is active, it uses the service's now-playing text, skipping the
            // no_track placeholder, and appends a remote track's URI. Otherwise it describes this
            // playlist's current track, and as a last resort it names the station.
            case R.id.share: {
                String toShare = "";

                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (toShare.length() > 0)
                            toShare += " ";
                        toShare += track.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    toShare = describeTrack(track);
                }

                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);

                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the current track before the screen may be stopped, and clears
     * configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    /**
     * For dialog 2, each section's heading, divider and text are shown only when its string is
     * non-empty, and hidden together otherwise. For dialog 3, it starts the loader for
     * pendingTrackItem, so the fetch begins whenever the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog (int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading, line;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String tempTitle = trackInfoTitle;
                    // An empty title shows the track_has_no_title string.
                    titleView.setText((tempTitle != null && tempTitle.length() > 0)? tempTitle : getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String tempArtist = trackInfoArtist;
                if (tempArtist != null && tempArtist.length() > 0) {
                    int visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(visibility);
                    }
                } else {
                    int visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                String tempAlbum = trackInfoAlbum;
                if (tempAlbum != null && tempAlbum.length() > 0) {
                    int visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(visibility);
                    }
                } else {
                    int visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                String tempYear = trackInfoYear;
                if (tempYear != null && tempYear.length() > 0) {
                    int visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(visibility);
                    }
                } else {
                    int visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String tempShoutcast = trackInfoShoutcast;
                if (tempShoutcast != null && tempShoutcast.length() > 0) {
                    int visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(visibility);
                    }
                } else {
                    int visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                String tempDescription = trackInfoDescription;
                if (tempDescription != null && tempDescription.length() > 0) {
                    int visibility = View.VISIBLE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(visibility);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio165828.this.trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    int visibility = View.GONE;
                    if (heading != null) {
                        heading.setVisibility(visibility);
                    }
                    if (line != null) {
                        line.setVisibility(visibility);
                    }
                    if (text != null) {
                        text.setVisibility(visibility);
                    }
                }
            }
        } else if (id == 3) {
            // Get track info
            final AudioItem item = this.pendingTrackItem;
            // pendingTrackItem comes from the context menu or from saved state. When it is null,
            // the progress dialog closes with a toast.
            if (item != null) {
                // Live streams fetch stream info unless the URI equals lastBadHtml, in which case
                // the item is shown without it.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // Load the stream info
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio165828$15(this, item));
                        // The task is kept in trackInfoTask so the cancel listener and onDestroy
                        // can stop it.
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        // The stream info could not be loaded before, show the track without it
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // Asset tracks are read from the app's assets. The path is the playlist
                    // folder, "/" and the URI, or the URI alone when the folder is null or empty;
                    // for example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        String uri = item.uri;
                        MetadataLoader loader = new MetadataLoader(new Radio165828$16(this, item));
                        trackInfoTask = loader;

                        // The track is in the app's asset folder
                        String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                        if ((playlistFolder == null) || "".equals(playlistFolder)) {
                            playlistFolder = uri;
                        } else {
                            playlistFolder += "/" + uri;
                        }

                        try {
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(playlistFolder);
                            loader.execute(new AssetFileDescriptor[] {fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio165828$17(this, item));
                            }
                        }
                    } else {
                        // Other tracks that are not live streams go through StreamInfoTask with
                        // their URI.
                        StreamInfoTask task = new StreamInfoTask(new Radio165828$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio165828$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists, it refreshes ads and reloads according to the manager's status.
     * EXPANDED re-expands from resources and SAVED loads the file with a one-day max age; any
     * other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Load playlist
            PlaylistStatus status = Radio165828_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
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

    /**
     * Marks a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads, including the LastBad7Html spelling. The dialog
     * scroll is read from the live view, and written, only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to the service unless a bind is done or in flight, registers
     * the three receivers if they are absent, then refreshes the readout. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 3 is bound with BIND_AUTO_CREATE, so the service
            // is created if needed; onServiceConnected finishes the setup.
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The actions carry this screen's Radio165828 prefix, matching the intents sent by
            // loadPlaylist, savePlaylist and loadPlaylistFromResources.
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio165828_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset after unbinding, so the next onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that updateNowPlaying and the Stopped branch look the views up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A real swatch (not -1) colours the controls bar. The contrasting colour then goes to
     * applyToolbarColors, where -1 falls back to theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contrastingSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent) {
            String action = receiveIntent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts for this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent) {
            String action = receiveIntent.getAction();

            // playing compares the service with the playlist before it is replaced. It is true
            // when the service has none or has the old one, and then the new list goes to the
            // service after the view is rebuilt. The current repeat mode is kept on every load.
            if ("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean same = (svcPlaylist == null || svcPlaylist.isSameAs(playlist));
                    playing = same;
                }

                // Repeat and shuffle modes are read from the old playlist first, so the loaded one
                // keeps them.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                // A null current playlist from the manager leaves everything unchanged.
                Playlist loadedPlaylist = Radio165828_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    // Ensure the playlist and the service refer to the same item
                    syncServicePlaylist(playlist);

                    // Update list view
                    refreshPlaylistView();

                    // Save playlist
                    savePlaylist();

                    // Sync service playlist after refreshing view
                    if (playing) {
                        // Runs after syncServicePlaylist, so a service that had no playlist or the
                        // old one ends up with the new one even when the sync returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The readout is then refreshed, and blinking restarts if the service is
                    // paused on this playlist.
                    updateNowPlaying();

                    // Make sure current time blink timer is in correct state
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try loading playlist from resources
                loadPlaylistFromResources();
            } else if ("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved and the readout is
                // not refreshed here. The spinner is hidden even when no playlist came back.
                boolean playing = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean same = (svcPlaylist == null || svcPlaylist.isSameAs(playlist));
                    playing = same;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio165828_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;

                    // Ensure the playlist and the service refer to the same item
                    syncServicePlaylist(playlist);

                    // Update list view
                    refreshPlaylistView();

                    // Sync service playlist after refreshing view
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Make refresh progress go away
                hideRefreshProgress();
            } else if ("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio165828.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;

                String statusName = receiveIntent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING has
                    // an effect, which is hiding the spinner.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the BroadcastReceiver is receiving an Intent broadcast.
         *
         * @param receiveContext The Context in which the receiver is running.
         * @param receiveIntent  The Intent being received.
         */
        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, and ignores all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receiveContext, Intent receiveIntent) {
            String action = receiveIntent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = receiveIntent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                int ordinal = receiveIntent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws on null or an unknown
                // name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState) {
                    // Preparing shows the new title and the pause button, ends any blink and
                    // resets the time and seek bar to zero.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            int position = 0;
                            seekBar.setProgress(position);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying restarts the one-second updater.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows play and starts the blink, which the Playing, Preparing and
                        // Stopped branches stop.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up only here. Stopped resets the time and the
                        // bar, shows play, ends blinking, and blanks the title unless it already
                        // shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            int position = 0;
                            seekBar.setProgress(position);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            String emptyStringPlaceholder = "";
                            setTrackTitle(emptyStringPlaceholder);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Update visible views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the row indicators follow the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;
                if (seekBar != null) {
                    String extra = "com.zalrabex.music90s.radio.extra.SEEK_POSITION";
                    // SEEK_POSITION defaults to 0 when it is absent.
                    position = receiveIntent.getIntExtra(extra, position);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                } else {
                    String extra = "com.zalrabex.music90s.radio.extra.SEEK_POSITION";
                    position = receiveIntent.getIntExtra(extra, position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = "com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT";
                String text = receiveIntent.getStringExtra(extra);
                // Missing or empty text shows no_track. Non-empty text while the service is
                // stopped is blanked, unless the title already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String extra = "com.zalrabex.music90s.radio.extra.ERROR_MESSAGE";
                String error = receiveIntent.getStringExtra(extra);
                if (error != null) {
                    // The error text replaces the title; a missing message leaves the title as it
                    // is.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback, in the background. The
     * activity field must be set before execute. Each track's record is fixed up, queued downloads
     * start when allowed, and rows marked playing that are not the current track are stopped. The
     * list is redrawn only if something changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio165828 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Determine network state
                boolean wifiOpen = NetworkState.isConnected();
                boolean networkOpen = NetworkState.isDownloadAllowed();

                // Sync playlist
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Determine which track if any is current
                    AudioItem svcItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cache file state for each track
                    String trackURL;
                    int cacheCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between tracks.
                    for (int i = 0; i < cacheCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Get track URL
                        trackURL = item.uri;
                        boolean currentItem = item.isSameAs(svcItem);
                        if (activity.audioCacheService.hasItem(trackURL)) {
                            // Get cached item
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackURL);
                            // A cached flag is cleared when wifiOpen is false or the file is gone.
                            if (cacheItem.cached) {
                                // Unmark it if the cache file can't be used
                                if (!(wifiOpen && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(trackURL, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded item, mark it if the cache file can be used,
                                // otherwise reset its state
                                if (wifiOpen && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(trackURL, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start only when networkOpen is true, and never for
                            // live streams or items that are not downloadable.
                            if (networkOpen && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Start downloading
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                // If not current playing item, stop, otherwise continue
                                if (!playingCurrentPlaylist || !currentItem) {
                                    // Stop track
                                    activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise.
                        if (playingCurrentPlaylist && currentItem) {
                            // Set correct state for current item
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(trackURL, newState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(trackURL, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service unavailable, just update based on cache file existence
                    String trackURL;
                    int cacheCount = activity.playlist.size();
                    // The same file checks as above, without the download and playback steps.
                    for (int i = 0; i < cacheCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Get track URL
                        trackURL = item.uri;

                        // Get cached state
                        if (activity.audioCacheService.hasItem(trackURL)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackURL);
                            if (cacheItem.cached) {
                                // Unmark it if the cache file can't be used
                                if (!(wifiOpen && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(trackURL, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded item, mark it if the cache file can be used,
                                // otherwise reset its state
                                if (wifiOpen && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(trackURL, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(trackURL, CacheItem.CacheState.NONE);
                                }
                                changed = true;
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
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass reported a change and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Update the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
