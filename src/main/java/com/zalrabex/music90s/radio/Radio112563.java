/*
 * Shows one playlist as a radio track list, drives playback through a bound AudioService and keeps
 * the on-screen controls in step with its broadcasts. onCreate either builds the playlist at once
 * from resource arrays or asks Radio112563_PlaylistManager, a started service, to load or expand
 * it; the result returns as a local broadcast to PlaylistManagerReceiver, which swaps in the new
 * playlist and hands it to the service. onStart binds the service and registers the receivers, and
 * onStop undoes both, so live updates arrive only between those calls. Setting a ringtone,
 * notification or alarm sound runs through dialogs, the settings screen and the permission
 * callback, carried between steps by pendingPermissionRequest and pendingPermissionResult.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.MenuItemCompat;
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

public class Radio112563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one instance is shared by every activity object of this class;
     * isParentReachable() is its only reader here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; it can still be null when
     * a click or broadcast arrives before binding completes, so callers test it directly or go
     * through isPlaybackActive().
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheServiceConnection. Context menu actions fall back to starting
     * AudioCacheService with an explicit intent whenever audioCacheService is null.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; onSaveInstanceState reads it
     * from the live view, onPrepareDialog reapplies it, and each new track info display resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog (id 2) displays; they are filled by
     * applyStreamInfo() or restored from the saved bundle, and onPrepareDialog hides the section
     * of any that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved in
     * the bundle, and a non-null value makes onCreate treat track info as pending, which changes
     * the max age it asks the playlist manager for.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running background fetch for track info, kept so cancelling the progress dialog or
     * destroying the activity can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBad7Html(); when they are equal, dialog 3 skips
     * the network fetch and shows the item with TrackInfo2.empty(). It is carried across
     * recreation through the saved bundle.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It decides whether onCreate loads asynchronously, whether onRestart reloads and whether
     * onStop saves the list.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; onServiceConnected and
     * setupRecyclerAdapter both consume it, whichever sees both first, and then clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is
     * recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only while needRefreshAction keeps it in the menu; while null,
     * startRefreshProgress() can only record the wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the options menu existed;
     * onCreateOptionsMenu replays it once the item is available. It is also saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader pendingCacheLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex().
     * The station name is the share text used when nothing better can be built.
     */
    int stationId = -1;
    /**
     * Kind of sound being set (1 ringtone, 2 notification, 3 alarm), which also serves as the
     * permission request code; -1 means no flow is pending. Every exit of the permission flow puts
     * both fields back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the item that the pending permission flow will apply once permission
     * arrives.
     */
    private int pendingPermissionResult = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast() and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColor(): with the given colour, or with the
     * toolbar theme's text colour when it is called with -1 and such a theme exists.
     */
    private int toolbarTextColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Bound says the connection is live; requested says a bind is already in flight, so onStart
     * does not bind a second time before onServiceConnected runs. onStop clears both after
     * unbinding.
     */
    private boolean playbackServiceBound = false;
    private boolean playbackServiceRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; as initialised here only sharing is switched on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false.
     */
    private boolean timeTextVisible = false;
    /**
     * Handler() binds to the looper of the constructing thread, the main thread for an activity,
     * so runnables posted through it may touch views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played once both
     * the playlist and the service exist, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when bindService() completes: adopts the service, refreshes the controls, reconciles
     * the two playlists and then performs any pending auto play.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Everything below tolerates a null result from serviceReference.get(): each use of
            // audioService is guarded.
            Radio112563.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio112563.this.playbackServiceBound = true;
            // Refresh before the blink check, so the buttons and time already reflect the service
            // state.
            Radio112563.this.updatePlaybackUi();
            // A paused service on this screen's list makes the time label blink.
            if (Radio112563.this.audioService != null && Radio112563.this.isPlaybackActive()
                    && Radio112563.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio112563.this.startBlinking();
            }
            // Both sides need a playlist before they can be reconciled; if the playlist is still
            // loading, PlaylistManagerReceiver does this work later.
            if (Radio112563.this.playlist != null && Radio112563.this.audioService != null) {
                Playlist servicePlaylist = Radio112563.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, this screen adopts the
                    // service's object, so both share one current index and player state and the
                    // adapter draws from it. A non-empty but different service list is left
                    // untouched.
                    if (Radio112563.this.playlist.isSameAs(servicePlaylist)) {
                        Radio112563.this.playlist = servicePlaylist;
                        Radio112563.this.audioService.playerType = 3;
                        Radio112563.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio112563.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio112563.this.audioService.setPlaylist(Radio112563.this.playlist);
                    Radio112563.this.audioService.playerType = 3;
                    Radio112563.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over pendingAutoPlay; the return
                // keeps track 0 from also starting. Example: AutoPlayTrack 4 plays track 4 and
                // clears both requests.
                if (Radio112563.this.autoPlayTrack >= 0) {
                    Radio112563.this.playTrack(Radio112563.this.autoPlayTrack);
                    Radio112563.this.autoPlayTrack = -1;
                    Radio112563.this.pendingAutoPlay = false;
                    return;
                }
                if (Radio112563.this.pendingAutoPlay) {
                    Radio112563.this.playTrack(0);
                    Radio112563.this.pendingAutoPlay = false;
                }
            }
        }

        // Only the bound flag is dropped; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio112563.this.playbackServiceBound = false;
        }
    };
    /**
     * On connect, points the cache service at its current data file and preloads this station's
     * cache file; on disconnect, drops any pending cache load.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio112563.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio112563.this.audioCacheBound = true;
            Radio112563.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio112563.this.audioCacheService.preload("Radio112563_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio112563.this.audioCacheBound = false;
            Radio112563.this.pendingCacheLoad = null;
        }
    };
    // Toggles the time display on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current phase and then flips it, so successive ticks alternate
            // between visible and invisible.
            if (Radio112563.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Radio112563.this.timeTextVisible) {
                    view = Radio112563.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = Radio112563.this.currentTimeView;
                    // INVISIBLE rather than GONE, so the time keeps its space and the
                    // controls do not shift on each blink.
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Radio112563.this.timeTextVisible = !Radio112563.this.timeTextVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service and reposts itself 1000 ms later
     * while isPlaying() holds, so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio112563.this.audioService != null) {
                if (Radio112563.this.seekBar != null) {
                    int position = Radio112563.this.audioService.getPosition();
                    // -1 from getPosition() means no position yet; the label then reads
                    // 0:00.
                    if (position != -1) {
                        Radio112563.this.seekBar.setProgress(position);
                        Radio112563.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio112563.this.seekBar.setProgress(position);
                        Radio112563.this.setTimeText("0:00");
                    }
                    // It is posted on the seek bar when one exists and on the time label
                    // otherwise.
                    if (Radio112563.this.audioService.isPlaying()) {
                        Radio112563.this.seekBar.postDelayed(Radio112563.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated.
                int position = Radio112563.this.audioService.getPosition();
                if (position != -1) {
                    Radio112563.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio112563.this.setTimeText("0:00");
                }
                if (Radio112563.this.audioService.isPlaying()) {
                    Radio112563.this.currentTimeView.postDelayed(Radio112563.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. Example: title "Song", artist "Band", no album, year
     * "1995" gives "Song (Band, 1995)"; album "LP" alone gives "Song (LP)"; a remote item then
     * gets " " and its uri appended. The result is always wrapped in the listening_to format.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so remote items always get a space before their
                // uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; with neither, the format receives an
                // empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the sound kind and index first, so the permission callback can resume with them.
     * Without storage permission it either explains and asks through a dialog or asks directly;
     * with permission already granted it applies the sound at once and clears the pending pair.
     */
    private void requestRingtonePermission(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionResult = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale case shows a confirm dialog; only OK goes on to the system request,
            // and Cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio112563.this.pendingPermissionRequest = -1;
                                Radio112563.this.pendingPermissionResult = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored kind (1 to 3), which
                                // onRequestPermissionsResult maps to a ringtone type.
                                ActivityCompat.requestPermissions(Radio112563.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio112563.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio112563.this.pendingPermissionRequest = -1;
                                Radio112563.this.pendingPermissionResult = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio112563.this.pendingPermissionRequest = -1;
                        Radio112563.this.pendingPermissionResult = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Maps the kind to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3
        // to TYPE_ALARM; any other kind does nothing.
        switch (request) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with a maximum age in
     * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers an expansion.
     */
    private void startLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.LOAD", null, this,
                Radio112563_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112563_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch bookkeeping at once, then on the main thread swaps the progress dialog (3)
     * for the info dialog (2). The fields are filled before showDialog(2) because onPrepareDialog
     * reads them while showing it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio112563.this.removeDialog(3);
                    Radio112563.this.applyStreamInfo(item, info);
                    Radio112563.this.trackInfoScrollY = 0;
                    Radio112563.this.showingTrackInfo = true;
                    Radio112563.this.showDialog(2);
                    Radio112563.this.isNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this screen's list and to the service's list, which may be the
     * same object, then persists its name under "PLAYLIST_MODE" with a synchronous commit(). A
     * null or empty message shows no toast, which the options menu relies on.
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
        SharedPreferences preferences = getPrefs();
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
     * Same pattern as setPlaylistMode(), but the service is told through setRepeatMode() and the
     * name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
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
     * Package-level static accessors to private members; showLiveTrackInfo forwards to
     * showTrackInfo().
     */
    static void showLiveTrackInfo(Radio112563 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Lets a package-level caller forget the running fetch task.
     */
    static void clearTrackInfoTask(Radio112563 radio) {
        radio.trackInfoTask = null;
    }

    /**
     * Lets a package-level caller clear the item whose info is being fetched.
     */
    static void clearPendingTrackInfoItem(Radio112563 radio) {
        radio.gettingTrackInfoItem = null;
    }

    /**
     * Lets a package-level caller reset the dialog's scroll offset to the top.
     */
    static void resetTrackInfoScroll(Radio112563 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info fields. Null and TrackInfo2.empty() both mean no server data, and then
     * only the item title and description are used. With data, the song title goes under the item
     * title after a blank line: "Station" and "Band - Song" give "Station", an empty line, then
     * "Band - Song". An empty song title leaves the item title alone. The status block lists
     * online or offline (status != 0 is online), current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always blanked, so callers that have
     * them must assign them after this call.
     */
    private void applyStreamInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            // The platform line separator joins the lines; two in a row make the blank line
            // between item title and song title.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this activity's playlist. Hidden buttons use GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaybackActive()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Views are looked up lazily and cached, so a missing view is looked up again on the next
        // call.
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
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's path for it exists on disk; a null or empty name gives false without touching the
     * disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBad7Html, so with lastBad7Html still null
     * every non-null uri counts as new; a null uri gives false.
     */
    private boolean isNewBad7Html(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * First step of the flow when the app may not write system settings: after OK, the system
     * MANAGE_WRITE_SETTINGS screen opens for this package with request code 50, and
     * onActivityResult resumes from there. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionResult = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio112563.this.pendingPermissionRequest = -1;
                        Radio112563.this.pendingPermissionResult = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        Radio112563.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio112563.this.pendingPermissionRequest = -1;
                        Radio112563.this.pendingPermissionResult = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio112563.this.pendingPermissionRequest = -1;
                Radio112563.this.pendingPermissionResult = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service list neither matches this screen's old list nor isSameAs the new one, the method
     * returns before handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the item being played.
                    // Example: index -1 while "b.mp3" plays means "b.mp3" is looked up in the new
                    // list, first as an item and then by uri, and found at 3, so 3 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows can show the service's state before any
                // new broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is created once and reused, so each message replaces the text of the previous
     * one. Empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Tints the play, pause and stop icons and colours the title and time text. SRC_IN keeps each
     * icon's shape and alpha and replaces its colour. Passing -1 asks for the toolbar theme's text
     * colour.
     */
    private void applyThemeColor(int color) {
        // When -1 is passed and no toolbar theme exists, toolbarTextColor keeps its previous
        // value.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarTextColor = color;
            }
        } else {
            this.toolbarTextColor = color;
        }
        // The secondary colour starts as the text colour and becomes the theme's accent when a
        // toolbar theme exists, with the text colour as fallback.
        secondaryColor = this.toolbarTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * type is 1, 2 or 4, as in getRingtoneTypeName(). The checks run in order: external storage
     * mounted, a playlist, an item at index, not a live stream, and for type 1 a telephony radio.
     * Each failure shows a long toast and stops. SetRingtoneService then does
     * the work from the item, the playlist's audio folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Notification and alarm sounds do not need a voice radio, so only the
                    // ringtone case is refused on such devices.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
     * Sets the current index first, so the list the service receives already points at the chosen
     * track. Nothing is played when the adapter has no item there or the service is not connected,
     * though the index stays changed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi() fetch the now-playing text
            // again, because it sets the title only when this view is null.
            trackTitleView = null;
            // audioService can still be set while unbound after a disconnect, so the connection is
            // requested again with the same intent.
            if (!playbackServiceBound) {
                playbackServiceRequested = true;
                // Once connected, onServiceConnected() updates the UI.
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText so it survives recreation through the bundle and can be
        // compared in the Stopped handling.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws; for example 7 gives
     * "Invalid type: 7".
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The playlist parked with the manager carries the same settings as onCreate's
     * direct build but no tracks added here. PLAYLIST_EXPANDED later reaches
     * PlaylistManagerReceiver, which installs the list and stops the refresh progress started
     * here.
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio112563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112563/radio_playlist_406541_432666_112563";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio112563_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio112563_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio112563_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio112563_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio112563_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112563_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as click and context menu listener, and later
     * only swaps its playlist. It then restores the scroll position and runs any pending auto
     * play.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112563));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Auto play starts only when the service is stopped, or paused on a different
                // list; it never interrupts playback in progress or a pause on this same list. The
                // request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences(),
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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
     * Scrolls to the row index saved by saveListState(), or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example a single row taller than the
            // list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Forces the label visible, because stopping the blink may leave it in its invisible phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is connected and holds a list isSameAs this one; most playback UI
     * updates are gated on it, so this screen reacts only to its own list.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) WRITE_SETTINGS is granted at install time, so true is returned without
     * asking the system.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * PHONE_TYPE_NONE means no voice radio. A missing TelephonyManager counts as
     * available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean waitForMenu;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        startProgressWhenReady = waitForMenu;
    }

    /**
     * Collapses the refresh item if present and drops any request not yet shown.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Brings title, time, progress loop and play/pause buttons in line with the service, but only
     * while it plays this screen's list.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                // The title is fetched only when the cached view was dropped, as playTrack() and
                // onStop do, so a current title is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback first keeps a second progress loop from starting when
                    // this runs repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Parks the current playlist with the manager and asks it to write Radio112563_playlist.json;
     * the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.action.SAVE", null, this,
                Radio112563_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112563_playlist.json");
        Radio112563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service even when another list was playing, and
            // starts at the current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service when it is on this list; otherwise only
                // the local current index moves and the rows are redrawn.
                if (id == R.id.prev) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own message.
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no row, so such items go to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // For sound items, permission to write system settings is obtained first, then
                    // storage permission, and only then is the sound set.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    // Shares a sentence built from the selected item, falling back to the station
                    // name when the built text is empty.
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildListeningToText(selected);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Downloads the item and plays it when the download finishes, through a
                    // PendingIntent to AudioService's PLAY action that also carries the playlist
                    // id and a PendingIntent to reload the playlist file.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // because PendingIntents differing only in extras would otherwise
                                // be treated as the same one.
                                int requestId = IdGenerator.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio112563_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio112563_PlaylistManager.createLoadIntent(this,
                                        "Radio112563_playlist.json");
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                                // With a connected cache service the download is requested
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                                // AudioCacheService.
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", service);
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
                    // Downloads the item without playing it, through the cache service or, when it
                    // is not connected, an intent with AUTOPLAY false.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(selected.uri);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the connected cache service; without it nothing happens.
                    case 13:
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the service's current track on this
                    // same list.
                    case 16:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Resets the item's cached size to 0, stopping playback first when it is the
                    // current track on this list; the rows are redrawn only if something changed.
                    case 18:
                        if (audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the service or, when it is not connected, a
                    // DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(selected.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups go to the superclass; all handled groups return true.
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Group 6 is the track info entry
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    gettingTrackInfoItem = selected;
                    // The progress dialog's onPrepareDialog starts the fetch for
                    // gettingTrackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio112563_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        // True when the info dialog was showing or a fetch was in progress before recreation.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto play index is read only on first creation, so recreation does not start the
        // track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // A load or expansion already under way is not started again; its broadcast will install
        // the playlist.
        if (!Radio112563_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio112563_track_types,
                    R.array.Radio112563_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A pending or visible track info dialog asks for a max age of 0 instead of
                // 86,400,000 ms (24 hours).
                startLoadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that needs no manager is built here from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112563/radio_playlist_406541_432666_112563";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio112563_track_files,
                        R.array.Radio112563_track_titles,
                        R.array.Radio112563_track_descriptions,
                        R.array.Radio112563_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                setupRecyclerAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are recomputed; on recreation the saved values
                // already hold.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio112563_track_types,
                        R.array.Radio112563_track_files);
            }
            if (Radio112563_PlaylistManager.isExpanding(this)) {
                // An expansion in progress shows the refresh progress until PLAYLIST_EXPANDED or
                // an ERROR_EXPANDING status arrives.
                startRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the volume keys adjust the playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls use the toolbar theme's text colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio112563.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio112563.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the progress stops the fetch with interruption, forgets
                            // the item and discards the managed dialog, so no later result is
                            // expected.
                            if (Radio112563.this.trackInfoTask != null) {
                                Radio112563.this.trackInfoTask.cancel(true);
                                Radio112563.this.trackInfoTask = null;
                                Radio112563.this.gettingTrackInfoItem = null;
                                Radio112563.this.removeDialog(3);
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
        // The share item is forced to show as an action with its icon; otherwise it is removed.
        if (showShareAction) {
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
        // The refresh item stays only for expandable lists, and a progress request made before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The task is cancelled with interruption so no result comes back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist and
                // adapter contents.
                saveListState();
                startExpandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists.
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
            case R.id.share:
                {
                    String text = "";
                    // While the service is active its now-playing text is used unless it is the
                    // no_track placeholder, with a remote item's uri appended after a space;
                    // otherwise the list's current item is used, and the station name is the last
                    // fallback.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningToText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, StationNames.getName(this, stationId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but still report false, so the superclass also
                // receives them.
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

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position for restoreScrollPosition().
        saveListState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track info fields; each section's heading, line and text are
        // shown only when its value is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio112563.this.trackInfoScrollY);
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
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // A live stream whose uri differs from lastBad7Html is queried with
                // StreamInfoTask2; otherwise the dialog shows it at once with no server data.
                if (item.type.isLiveStream()) {
                    if (isNewBad7Html(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio112563$15(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                // An asset is read locally by MetadataLoader from a descriptor opened under the
                // playlist's folder. Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                // null or empty folder gives "a.mp3".
                if (item.isAsset()) {
                    MetadataLoader loader = new MetadataLoader(new Radio112563$16(this, item));
                    trackInfoTask = loader;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio112563$17(this, item));
                        }
                        return;
                    }
                }
                // Other items are queried through StreamInfoTask with the item uri.
                StreamInfoTask infoTask = new StreamInfoTask(new Radio112563$16(this, item));
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, the follow-up is posted to the main thread.
            if (mainHandler != null) {
                mainHandler.post(new Radio112563$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingPermissionResult = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112563_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playbackServiceBound && !playbackServiceRequested) {
            playbackServiceRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            // An IntentFilter matches only if the filter contains every category the intent
            // carries, so adding DEFAULT accepts broadcasts sent with or without that category.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio112563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playbackServiceBound) {
            unbindService(playbackServiceConnection);
            playbackServiceBound = false;
            playbackServiceRequested = false;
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
        // Clearing the cached title view makes the next updatePlaybackUi(), run in onStart, fetch
        // the title again.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Installs playlists that the manager loaded or expanded, starts an expansion when nothing
     * could be loaded, and ends the refresh progress on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // The service is attached only when it is connected and holds either no list or
                // one isSameAs the old playlist, decided before the playlist is replaced. Example:
                // a service playing another list gives false.
                if (Radio112563.this.audioService == null
                        || Radio112563.this.audioService.getPlaylist() != null
                        && !Radio112563.this.audioService.getPlaylist().isSameAs(Radio112563.this.playlist)) {
                    attachToService = false;
                }
                // Repeat and shuffle are read from the old playlist so the new one keeps them.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio112563.this.playlist);
                Playlist.ShuffleMode shuffleMode = Radio112563.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio112563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio112563.this.playlist = loadedPlaylist;
                    // A freshly loaded playlist keeps the current repeat mode.
                    Radio112563.this.playlist.repeatMode = repeatMode;
                    Radio112563.this.playlist.shuffleMode = shuffleMode;
                    Radio112563.this.syncServicePlaylist(Radio112563.this.playlist);
                    Radio112563.this.setupRecyclerAdapter();
                    // A loaded list is written back to the playlist file.
                    Radio112563.this.savePlaylist();
                    if (attachToService) {
                        Radio112563.this.audioService.setPlaylist(Radio112563.this.playlist);
                        Radio112563.this.audioService.playerType = 3;
                    }
                    Radio112563.this.updatePlaybackUi();
                    if (Radio112563.this.audioService != null && Radio112563.this.isPlaybackActive()
                            && Radio112563.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio112563.this.startBlinking();
                    }
                }
                return;
            }
            // Nothing could be loaded, so the list is rebuilt from the resource arrays.
            if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio112563.this.startExpandPlaylist();
                return;
            }
            if ("com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio112563.this.audioService == null
                        || Radio112563.this.audioService.getPlaylist() != null
                        && !Radio112563.this.audioService.getPlaylist().isSameAs(Radio112563.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio112563.this.playlist);
                Playlist.ShuffleMode shuffleMode = Radio112563.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio112563_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio112563.this.playlist = expandedPlaylist;
                    Radio112563.this.playlist.repeatMode = repeatMode;
                    Radio112563.this.playlist.shuffleMode = shuffleMode;
                    Radio112563.this.syncServicePlaylist(Radio112563.this.playlist);
                    Radio112563.this.setupRecyclerAdapter();
                    if (attachToService) {
                        Radio112563.this.audioService.setPlaylist(Radio112563.this.playlist);
                        Radio112563.this.audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when the manager returned no playlist.
                Radio112563.this.stopRefreshProgress();
                return;
            }
            if (!"com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zalrabex.music90s.radio.Radio112563.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, so it must be an exact PlaylistStatus
                // name; only ERROR_EXPANDING needs handling.
                String stringExtra = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio112563.this.stopRefreshProgress();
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
     * Mirrors the service's broadcasts into the controls, ignoring all of them unless the service
     * is on this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio112563.this.isPlaybackActive()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the now-playing text and the pause button and zeroes the
                    // time, so a new track starts from 0:00.
                    case Preparing:
                        if (Radio112563.this.audioService != null) {
                            Radio112563.this.setTrackTitle(Radio112563.this.audioService.getNowPlayingText());
                        }
                        Radio112563.this.updatePlayPauseButtons(true);
                        Radio112563.this.stopBlinking();
                        if (Radio112563.this.seekBar != null) {
                            Radio112563.this.seekBar.setProgress(0);
                        }
                        Radio112563.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio112563.this.resetProgress();
                        Radio112563.this.updatePlayPauseButtons(false);
                        Radio112563.this.stopBlinking();
                        // After a stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (Radio112563.this.statusText != null
                                && !Radio112563.this.statusText.equals(Radio112563.this.getString(R.string.no_track))) {
                            Radio112563.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi() restarts the one-second progress loop.
                        Radio112563.this.updatePlaybackUi();
                        Radio112563.this.updatePlayPauseButtons(true);
                        Radio112563.this.stopBlinking();
                        break;
                    case Paused:
                        Radio112563.this.updatePlayPauseButtons(false);
                        Radio112563.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = Radio112563.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio112563.this.seekBar != null) {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    Radio112563.this.seekBar.setProgress(position);
                    Radio112563.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                Radio112563.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no_track placeholder; a text arriving while
                // stopped is blanked unless the title already reads no_track, so a stale title
                // does not return.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Radio112563.this.audioService != null
                            && Radio112563.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio112563.this.statusText != null
                            && !Radio112563.this.statusText.equals(Radio112563.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = Radio112563.this.getString(R.string.no_track);
                }
                Radio112563.this.setTrackTitle(stringExtra);
                return;
            }
            // Only errors change the display here, showing their message as the title.
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Radio112563.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread to reconcile cache records with files on disk and
     * with the service's playback state, and returns whether any record changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112563 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The first flag comes from NetworkState.isConnected() and decides whether cached
                // files count as present; the second comes from isDownloadAllowed() and decides
                // whether queued downloads resume.
                boolean storageAvailable = NetworkState.isConnected();
                boolean connected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() on each step, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            boolean isCurrent = entry.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached whose file is gone loses its flag; a
                                // DOWNLOADED record is flagged when its file exists and otherwise
                                // goes back to NONE. Example: a deleted file turns DOWNLOADED into
                                // NONE and marks the result changed.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items resume downloading when downloads are allowed and
                                // the item is downloadable and not live; PLAYING or STREAMING
                                // records of any item other than the current one become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(entry.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsService || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (sameAsService && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, for example stopped, leaves
                                        // the current record unchanged.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; the playback states are left
                    // untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String uri = entry.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
