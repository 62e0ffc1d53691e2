/*
 * Runs a radio screen that lists a playlist's tracks and drives playback through a bound
 * AudioService, using both direct calls and started intents. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Radio77477_PlaylistManager service, whose
 * results arrive as local broadcasts at PlaylistManagerReceiver; playback changes arrive the same
 * way at AudioServiceReceiver. The local playlist and the service's playlist are matched with
 * isSameAs, and most playback UI updates apply only when the service holds this screen's playlist.
 * A track's context menu offers track info (fetched by background tasks into a dialog), sharing,
 * and setting the track as a ringtone, notification or alarm sound through a chain of
 * write-settings and storage permission steps. The service binding and the receivers are set up in
 * onStart and released in onStop.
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
 * Serves as the click listener for its own control buttons, and as both the track click and
 * context menu listener that refreshList hands to PlaylistAdapter.
 */
public class Radio77477 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog; preparing
     * DIALOG_GETTING_TRACK_INFO is what starts a track info fetch, and showTrackInfo swaps it for
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean defaultEnabled = true;
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the share paths use
     * it to name the station when no track text is available.
     */
    int stationId;
    /**
     * The trackInfo* strings fill the track info dialog in onPrepareDialog and are saved and
     * restored with the instance state, so a rotated screen can redraw the dialog without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu's track info item, read when the
     * waiting dialog is prepared, and saved as a Parcelable under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task; the waiting dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml with a live stream's uri; when they are equal, no stream query is made
     * and empty info is shown. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onCreate loads or builds the playlist, whether onStop saves it, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * When true, refreshList and the service connection start track 0 once and then reset it.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item exists only after onCreateOptionsMenu, so a spinner requested earlier is
     * remembered in refreshSpinning and started when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
     * state.
     */
    private boolean needRefresh;
    private PlayerType playerType;
    /**
     * serviceBound is set by the connection callback, while serviceBinding marks a bind already
     * requested; onStart checks both so it never issues a second bind before the first connects.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Track info dialog state: the ScrollView offset to restore, and whether the dialog should be
     * filled and saved.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced by the service's instance when the two are the same
     * list, and by each playlist the manager loads or expands.
     */
    private Playlist playlist;
    private PendingLoader pendingCacheTask;
    private Toast toast;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Both colors are replaced by applyThemeColor during onCreate and again when the toolbar
     * swatch is ready.
     */
    private int currentTextColor;
    private int accentColor;
    /**
     * The three sound flags start false, so onCreateTrackContextMenu adds no ringtone,
     * notification or alarm items until they are set; shareAllowed and shareVisible start true in
     * the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationSoundAllowed;
    private boolean alarmSoundAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * titleBlinker repeatedly runs the toggle built in the constructor; titleBlinkOn decides
     * whether the next tick shows or hides the time label.
     */
    private BlinkController titleBlinker;
    private boolean titleBlinkOn;
    /**
     * The receivers are created and registered with the LocalBroadcastManager in onStart, then
     * unregistered and nulled in onStop; the null checks keep each one registered at most once.
     */
    private Radio77477.AudioServiceReceiver audioServiceReceiver;
    private Radio77477.SetRingtoneReceiver ringtoneReceiver;
    private Radio77477.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the fetch error paths post dialog changes through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * -1 means no pending request. Otherwise these hold the requested sound kind (1 ringtone, 2
     * notification, 3 alarm, as the switches use them) and the row position while the permission
     * dialogs, the settings screen and the permission result run.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Row to play once the playlist and service are ready, read from the "AutoPlayTrack" extra on
     * a fresh start; -1 means none.
     */
    private int autoPlayTrack;
    /**
     * Connection to AudioService. On connect it adopts or supplies the playlist and runs any
     * pending autoplay.
     */
    private ServiceConnection playerConnection;
    private AudioService audioService;
    /**
     * Connection and state for AudioCacheService; isCachedFileAvailable, the download context
     * items and CacheSyncTask work through audioCacheService.
     */
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Self-reposting ticker that refreshes the elapsed time once a second while the service is
     * playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the -1 "none" markers and default flags, then builds the service connections and the
     * two runnables that the rest of the activity reuses.
     */
    public Radio77477() {
        this.stationId = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.playerType = PlayerType.STREAM;
        this.currentTextColor = -536870913;
        this.accentColor = -536870913;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder, and the service is read through its
                // serviceReference.
                ServiceBinder binder = (ServiceBinder)service;
                Radio77477.this.audioService = (AudioService)binder.serviceReference.get();
                Radio77477.this.serviceBound = true;
                Radio77477.this.updatePlaybackUi();
                // When the service is paused on this playlist, the time label starts blinking
                // again right after reconnecting.
                if(Radio77477.this.audioService != null && Radio77477.this.isPlayingCurrentPlaylist() && Radio77477.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio77477.this.titleBlinker != null) {
                    Radio77477.this.titleBlinker.start();
                }

                // Reconciles the two playlists. If the service holds a non-empty list that
                // isSameAs this one, its instance is adopted, so indices and state match what is
                // playing. If it holds none or an empty one, this screen's list is handed over.
                if(Radio77477.this.playlist != null && Radio77477.this.audioService != null) {
                    Playlist playlist = Radio77477.this.audioService.getPlaylist();
                    if(playlist != null && playlist.size() != 0) {
                        // A non-empty service list that is not the same as this one is left alone,
                        // and the local list keeps its own instance.
                        if(Radio77477.this.playlist.isSameAs(playlist)) {
                            Radio77477.this.playlist = playlist;
                            Radio77477.this.audioService.playerType = 3;
                            Radio77477.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio77477.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Radio77477.this.audioService.setPlaylist(Radio77477.this.playlist);
                        Radio77477.this.audioService.playerType = 3;
                        Radio77477.this.audioService.setAutoPlay(false);
                    }

                    // autoPlayTrack takes precedence over autoPlayPending. Both are cleared after
                    // one play, so a later reconnect does not start playback again.
                    if(Radio77477.this.autoPlayTrack >= 0) {
                        Radio77477.this.playTrack(Radio77477.this.autoPlayTrack);
                        Radio77477.this.autoPlayTrack = -1;
                        Radio77477.this.autoPlayPending = false;
                    } else if(Radio77477.this.autoPlayPending) {
                        Radio77477.this.playTrack(0);
                        Radio77477.this.autoPlayPending = false;
                    }
                }

            }

            // Only the flag is cleared; the audioService field keeps its last reference.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio77477.this.serviceBound = false;
            }
        };
        // Once the cache service is connected it is given its current file name and a file to
        // preload.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder)service;
                Radio77477.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
                Radio77477.this.cacheServiceBound = true;
                Radio77477.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio77477.this.audioCacheService.preload("Radio77477_cache.dat");
            }

            // Dropping the pending cache loader here means no stale loader outlives the
            // connection.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio77477.this.cacheServiceBound = false;
                Radio77477.this.pendingCacheTask = null;
            }
        };
        // Each tick flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps
        // the label's space, so the control row does not shift. Nothing happens until the label
        // has been looked up.
        this.titleBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Radio77477.this.timeCurrentView != null) {
                    if(Radio77477.this.titleBlinkOn) {
                        Radio77477.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio77477.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    // The flag flips after each tick, so successive ticks alternate visible and
                    // invisible.
                    Radio77477.this.titleBlinkOn = !Radio77477.this.titleBlinkOn;
                }

            }
        });
        // Reads the service position, draws it as text and, when the seek bar exists, as progress,
        // then reposts itself after 1000 ms only while the service reports playing. When playback
        // stops it is simply not reposted. A position of -1 shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio77477.this.audioService != null) {
                    int curPos;
                    if (Radio77477.this.seekBar != null) {
                        curPos = Radio77477.this.audioService.getPosition();
                        // -1 from getPosition means no position; the seek bar still receives -1
                        // and the label reads "0:00".
                        if (curPos != -1) {
                            Radio77477.this.seekBar.setProgress(curPos);
                            Radio77477.this.setCurrentTimeText(TimeFormatter.format(curPos));
                        } else {
                            Radio77477.this.seekBar.setProgress(curPos);
                            Radio77477.this.setCurrentTimeText("0:00");
                        }

                        // The repost is tied to the seek bar in this branch and to the time label
                        // in the other one.
                        if (Radio77477.this.audioService.isPlaying()) {
                            Radio77477.this.seekBar.postDelayed(Radio77477.this.progressUpdater, 1000L);
                        }
                    } else {
                        // Without a seek bar only the label is updated; setCurrentTimeText has
                        // just looked up timeCurrentView, which the repost below uses.
                        curPos = Radio77477.this.audioService.getPosition();
                        if (curPos != -1) {
                            Radio77477.this.setCurrentTimeText(TimeFormatter.format(curPos));
                        } else {
                            Radio77477.this.setCurrentTimeText("0:00");
                        }

                        if (Radio77477.this.audioService.isPlaying()) {
                            Radio77477.this.timeCurrentView.postDelayed(Radio77477.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds the "listening to" text for an item: the title plus a bracketed list of the non-empty
     * album, artist and year, then the uri for remote items. Example: title "Song", album empty,
     * artist "B", year "Y" gives "Song (B, Y)". With an empty title only the uri is used, without
     * the remote handling. A null item formats the resource with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one detail is present, with ", " placed
                // only between details that exist.
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Remote items get their uri appended after a space, so a shared text carries the
                // stream address.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                nowPlaying = title;
            } else {
                String file = item.uri;
                if(file != null && file.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Second step of the set-as-sound flow. Without WRITE_EXTERNAL_STORAGE it either explains the
     * request in a dialog first or asks at once; with the permission already granted it calls
     * setTrackAsSound straight away and clears the pending pair. The request code is the sound
     * kind (1 to 3), which is how onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermissionForSave(int ringtoneType, final int trackPosition) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackPosition;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the system request is made only after the user
            // presses OK in the explanation dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog gives both buttons this listener, so it decides by
                        // which: -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                        // Any other value also clears the pending request.
                        switch(which) {
                            case -2:
                                Radio77477.this.pendingPermissionType = -1;
                                Radio77477.this.pendingPermissionTrack = -1;
                                break;
                            case -1:
                                // pendingPermissionType is reused as the request code; for
                                // example, a ringtone request uses code 1, which maps to
                                // TYPE_RINGTONE in the result handler.
                                ActivityCompat.requestPermissions(Radio77477.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio77477.this.pendingPermissionType);
                                break;
                            default:
                                Radio77477.this.pendingPermissionType = -1;
                                Radio77477.this.pendingPermissionTrack = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77477.this.pendingPermissionType = -1;
                        Radio77477.this.pendingPermissionTrack = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps the stored kind to the RingtoneManager type. A kind outside 1 to 3 sets
            // nothing, but the pending pair is still cleared.
            switch(ringtoneType) {
                case 1:
                    this.setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit as
     * an extra. PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the list, and
     * PLAYLIST_NOT_LOADED by expanding from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent openIntent = new Intent("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.action.LOAD", null, this, Radio77477_PlaylistManager.class);
        openIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77477_playlist.json");
        openIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(openIntent);
    }

    /**
     * Shows fetched info for item. Clearing pendingTask and pendingTrack first means a later
     * cancel of the waiting dialog has nothing to cancel. The dialog changes are posted to the
     * handler whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio77477.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Info that is null or the same reference as TrackInfo2.empty() leaves only
                    // the item title, and an empty server section that onPrepareDialog then hides.
                    if(info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the item
                        // title, a blank line, then the song title.
                        if(info.getSongTitle().length() > 0) {
                            Radio77477.this.trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            Radio77477.this.trackInfoTitle = item.title;
                        }

                        // The server section builds one line each for status, current and unique
                        // listeners, peak, maximum and bitrate, joined by the system line
                        // separator.
                        shoutcast = shoutcast + Radio77477.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + sep;
                        shoutcast = shoutcast + Radio77477.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + sep;
                        shoutcast = shoutcast + Radio77477.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + sep;
                        shoutcast = shoutcast + Radio77477.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + sep;
                        shoutcast = shoutcast + Radio77477.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio77477.this.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are set empty here, so those three sections are
                    // hidden in the dialog and only title, server data and description can show.
                    Radio77477.this.trackInfoShoutcast = shoutcast;
                    Radio77477.this.trackInfoArtist = "";
                    Radio77477.this.trackInfoAlbum = "";
                    Radio77477.this.trackInfoYear = "";
                    Radio77477.this.trackInfoDescription = item.description;
                    // Scroll is reset so the new dialog opens at the top rather than at a previous
                    // dialog's offset.
                    Radio77477.this.trackInfoScrollY = 0;
                    Radio77477.this.showingTrackInfo = true;
                    Radio77477.this.showDialog(DIALOG_TRACK_INFO);
                    Radio77477.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Static forwarder to showTrackInfo for the given activity.
     */
    static void showLiveTrackInfo(Radio77477 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * These static helpers each clear one piece of track info state on the given activity: the
     * running task, the pending item or the saved scroll offset.
     */
    static void clearTrackInfoTask(Radio77477 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77477 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77477 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
     * same object, then saves its name under "PLAYLIST_MODE" in the shared preferences. A null or
     * empty message shows no toast, which is how the menu items call it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                // commit writes synchronously, so the value is stored before this method returns.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist as a field,
     * then is stored as "REPEAT_MODE" in the same shared preferences; a toast appears only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * True for any non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(this.lastBadHtml);
        return newHtml;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the current track. If the
     * service's list does not match the screen's old list but is the same as the new one, the
     * index is carried over. A service list that is the same as neither causes an early return, so
     * the service keeps its own list. With no service list, the new one is handed over without an
     * index.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When matches holds, the new list keeps its own index and only receives the
                // player state below.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item there is the one the service
                    // is playing. Otherwise the playing item is searched in the new list, first by
                    // indexOf and then by uri. Example: the service plays item X at index 3, and X
                    // sits at 5 in the reloaded list, so the new list gets index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A lookup that finds nothing gives -1, which isValidIndex rejects, and the
                    // new list keeps its own index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the playing, paused or stopped state so later saves record what the
                // service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Shows a plain OK/Cancel message box. One click listener serves both buttons, and the cancel
     * listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, okListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, okListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist, otherwise play. The buttons are looked up lazily if not cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThis = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingThis) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingThis) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one
     * on screen instead of queueing another.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * First step of the set-as-sound flow on devices that gate system settings writes. OK opens
     * the system screen for managing write settings for this package with request code 50;
     * onActivityResult then continues to the storage step. Cancel, the negative button or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackPosition) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackPosition;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio77477.this.pendingPermissionType = -1;
                        Radio77477.this.pendingPermissionTrack = -1;
                        break;
                    case -1:
                        // The "package:" uri names this app, so the settings screen opens on its
                        // own toggle; its result comes back to onActivityResult with code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        Radio77477.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio77477.this.pendingPermissionType = -1;
                        Radio77477.this.pendingPermissionTrack = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio77477.this.pendingPermissionType = -1;
                Radio77477.this.pendingPermissionTrack = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Looks the label up once and caches it; if the layout has no such view, the text is dropped
     * silently.
     */
    private void setCurrentTimeText(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Sets the control colors. -1 means derive the text color from the toolbar theme; if no theme
     * is found, the previous text color stays. The accent is derived from the themed context with
     * the text color as its second argument. Play, pause and stop icons are tinted with SRC_IN,
     * which keeps each icon's shape and replaces its color, and the title and time texts get the
     * same color.
     */
    private void applyThemeColor(int selectedColor) {
        if(selectedColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.currentTextColor = selectedColor;
            }
        } else {
            this.currentTextColor = selectedColor;
        }

        // accentColor starts equal to the text color and is replaced only when the toolbar theme
        // resolves.
        this.accentColor = this.currentTextColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.currentTextColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.currentTextColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.currentTextColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.currentTextColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * telephony for ringtones. Each failure shows a long toast and sends nothing.
     */
    private void setTrackAsSound(int trackPosition, int ringtoneType) {
        if(isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackPosition)) {
                    selectedItem = this.playlist.getItem(trackPosition);
                }

                if(selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if(selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone is refused on devices without telephony.
                if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist's folder and the
                // RingtoneManager type; SetRingtoneReceiver is registered for its RINGTONE_SET and
                // ERROR actions.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Plays a row. It moves the playlist cursor, takes the item from the adapter at the same
     * position, hands the playlist to the service and starts the play action with the index. It
     * binds when not yet bound, and otherwise refreshes the UI at once. If the adapter has no item
     * or the service is missing, only the cursor moves. recyclerView must already be set by
     * onCreate.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = (AudioItem)adapter.getItem(position);
        }

        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // A started play intent runs the service even when no client is bound.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // updatePlaybackUi writes the title only while trackTitleView is null, so clearing it
            // makes the next refresh show the new track's text.
            this.trackTitleView = null;
            // Binding with the same play intent brings the connection callback, which refreshes
            // the UI once the service is reachable.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * statusText is stored before the lookup, so the text survives in saved state even when the
     * view is absent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and the callers in setTrackAsSound pass only the three types.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return this.getString(resourceId);
    }

    /**
     * Returns "radio_event": "Radio" lowercased to "radio", then '_' and "event" appended.
     */
    private static String getEventName() {
        String appName = "Radio".toLowerCase();
        appName = appName + '_' + "event";
        return appName;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist shell with path, source, shuffle mode and owner is stored as the manager's current
     * playlist, then EXPAND is sent with the array resource ids and SAVE_AFTER_EXPANDING set. The
     * refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio77477_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio77477/radio_playlist_406541_432666_77477";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistMode();
        // Repeat is OFF on the shell, but PlaylistManagerReceiver applies the screen's current
        // repeat mode to whatever list comes back.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio77477_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77477_track_files);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77477_track_titles);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77477_track_descriptions);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77477_track_types);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77477_playlist.json");
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and otherwise just given the
     * new list; the saved scroll position is then restored. With a playlist and a service, any
     * pending autoplay runs once here.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        // The first call wires the activity in as track click and context menu listener, with the
        // row layout for this screen.
        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio77477);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            boolean playIt;
            // Autoplay never interrupts: it starts only when the service is stopped, or when it is
            // paused on a different playlist. A service paused on this same playlist is left for
            // the user to resume.
            if(this.autoPlayTrack >= 0) {
                playIt = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !playIt), because && binds tighter than
                // ||.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playIt) {
                    this.playTrack(this.autoPlayTrack);
                }

                // Cleared whether or not it played, so the row from the launch intent is tried
                // only once.
                this.autoPlayTrack = -1;
            } else {
                // With no autoplay request at all, the method returns here and autoPlayPending
                // keeps its false value.
                if(!this.autoPlayPending) {
                    return;
                }

                playIt = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playIt) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * Shared across activities under this name. The list position and player state go to
     * getPreferences(MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the first row saved by saveListState under "listIndex" in this activity's own
     * preferences, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences. -1 from findFirstCompletelyVisibleItemPosition, for example
     * when no row is fully visible, is stored as 0. Without a layout manager nothing is written.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // listIndex is written either way.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * True when the service and the local playlist both exist and isSameAs holds. Playback state
     * is not checked, so a stopped service holding the same playlist also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite was introduced in Android M; on older versions the write is assumed
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE counts as
        // none.
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Environment.getExternalStorageState returns "mounted" (MEDIA_MOUNTED) for readable and
     * writable storage, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = "mounted".equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
     * refreshSpinning stays true and onCreateOptionsMenu starts it later; once the view is
     * expanded the flag is cleared.
     */
    private void startRefreshSpinner() {
        this.refreshSpinning = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }

    }

    /**
     * Clearing the flag means a menu built later will not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Refreshes the title, time, ticker and buttons, but only when the service holds this screen's
     * playlist. An inactive service shows "0:00" and leaves the title as it is.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            int currentPosition;
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                currentPosition = this.audioService.getPosition();
                if(currentPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                // The ticker is restarted only while playing and once the time label exists.
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps at most one pending ticker on the label,
                    // however often this method runs.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Stores the local playlist as the manager's current playlist, then starts SAVE for the same
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.action.SAVE", null, this, Radio77477_PlaylistManager.class);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77477_playlist.json");
        Radio77477_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each item's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. The ringtone item also needs telephony, the same
     * check setTrackAsSound applies.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only for rows with an item; a missing item still gets a
                // generic header and the other items.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio77477_activity_title);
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
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen. The permission is checked directly rather
     * than through resultCode. Granted with a pending request continues to the storage step;
     * otherwise the pending pair is cleared. super always runs, including for other request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Both halves of the pending pair must be set, so a request already cleared by a
                // dialog is not resumed.
                if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermissionForSave(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and plays its current
     * index. Pause and stop send the service's actions. Previous and next go through the service
     * when it holds this playlist, and otherwise only move the local cursor. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            Intent actionIntent;
            // Play, pause and stop do nothing until the service is connected.
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index is sent as is; without a playlist the index is
                    // 0.
                    actionIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    actionIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    this.startService(actionIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                }
            } else if(viewId == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    actionIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                } else if(this.playlist != null) {
                    // Without the service on this playlist, moving the cursor plays nothing;
                    // redrawing the list moves the highlighted row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(actionIntent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
                // resolves, with a toast naming the new state.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Example: from OFF a tap sets ONE_TRACK; the next sets ALL_TRACKS; the next sets
                // OFF again.
                switch(Playlist.repeatModeOf(this.playlist)) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Runs the chosen context action. The item id is the row position, and -1 goes to super. Known
     * groups return true even when their guards skip the action; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int position = item.getItemId();
        if(position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Sound items follow this order: write settings permission, then storage
                // permission, then setTrackAsSound. Example for a ringtone without write access:
                // settings dialog, settings screen, onActivityResult(50),
                // requestStoragePermissionForSave(1, pos), request code 1, then
                // setTrackAsSound(pos, TYPE_RINGTONE).
                case 1:
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSave(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationSoundAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSave(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmSoundAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionForSave(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's "listening to" text as plain text through ACTION_SEND; the
                    // station name is used when that text is empty.
                    if(this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem sharedTrack = this.playlist.getItem(position);
                            if (sharedTrack != null) {
                                String shareText = this.getNowPlayingText(sharedTrack);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the track and shows the waiting dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null) {
                            this.pendingTrack = track;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads a file and plays it when done. A PLAY intent for AudioService carries
                // the index, playlist id, manager prefix, title and a PendingIntent for reloading
                // the playlist. It is wrapped in a PendingIntent given to the cache service,
                // directly when bound, or otherwise in a DOWNLOAD intent. Live streams and
                // non-downloadable items are skipped.
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadTrack = this.playlist.getItem(position);
                        if(downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.type.isLiveStream()) {
                            // A fresh request code per download keeps PendingIntents for different
                            // downloads distinct, since PendingIntents with equal intents and
                            // equal request codes are shared.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadTrack.title;
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77477_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio77477_PlaylistManager.createLoadIntent(this, "Radio77477_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // Flags 0 means an existing matching PendingIntent is returned as it
                            // is; a null result shows an error toast instead.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.download(downloadTrack.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", downloadTrack.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without autoplay, through the bound cache service or a started
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if(this.playlist != null) {
                        AudioItem queuedTrack = this.playlist.getItem(position);
                        if(queuedTrack != null && queuedTrack.isDownloadable() && !queuedTrack.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(queuedTrack.uri);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", queuedTrack.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel runs only with a bound cache service; there is no intent path for it.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelledTrack = this.playlist.getItem(position);
                        if(cancelledTrack != null) {
                            this.audioCacheService.cancelDownload(cancelledTrack.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the service's
                // playlist; other rows are ignored.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Stops playback when the row is the current track, and resets the row's cache
                // size to 0 when the cache service is bound. The list is redrawn when anything
                // changed, which includes stopping with no cache service bound.
                case 18:
                    boolean cacheChanged = false;
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            isCurrentTrack = true;
                        } else {
                            isCurrentTrack = false;
                        }

                        if(isCurrentTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            }

                            cacheChanged = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            cacheChanged = true;
                        }

                        if(cacheChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a started
                // DELETE intent when unbound.
                case 19:
                    if(this.playlist != null) {
                        AudioItem deletedTrack = this.playlist.getItem(position);
                        if(deletedTrack != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deletedTrack.uri);
                            } else {
                                intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", deletedTrack.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and list, restores saved state,
     * reads the autoplay extra, then picks the playlist source. When the manager is idle, an
     * expandable playlist is loaded asynchronously and a fixed one is built and shown at once.
     * When it is busy, the screen waits for its broadcast. Volume keys, ads, rotation and colors
     * are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio77477_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            // The control stub is inflated before the buttons are looked up, since play, pause and
            // stop live in it. With View.NO_ID the inflated root keeps its own id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; no null check is made.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringState = false;
        if(this.stationId == -1) {
            this.stationId = StationNames.getDefaultIndex(this);
        }

        // Restores what onSaveInstanceState wrote; missing keys give false, null or 0.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track still waiting for info marks the restore, and that makes the playlist load
            // below use an age limit of 0.
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrack != null) {
                restoringState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // A spinner that was running before recreation is restarted once the new menu exists.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Extras are read only on a fresh start, so recreating the activity, for example after
        // rotation, does not repeat the autoplay.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so autoplay comes only from autoPlayTrack set above.
        this.autoPlayPending = false;
        // A load or expand already in progress is not started again; its broadcast delivers the
        // playlist.
        if(!Radio77477_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77477_track_types, R.array.Radio77477_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the age limit passed to the
                // manager.
                long maxAgeMillis = 86400000L;
                // While the track info dialog is showing or its fetch is being restored, the limit
                // is 0 instead.
                if(this.showingTrackInfo || restoringState) {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                // The non-expandable path needs no service round trip: the playlist is built from
                // the four resource arrays and refreshList shows it at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio77477/radio_playlist_406541_432666_77477";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio77477_track_files, R.array.Radio77477_track_titles, R.array.Radio77477_track_descriptions, R.array.Radio77477_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values are
            // kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio77477_track_types, R.array.Radio77477_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Radio77477_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The volume keys adjust playback volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into its layout here, and again by onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColor read the text color from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Activity keeps a created dialog per id until removeDialog, calling onPrepareDialog on each
     * show. The track info view is stored so onPrepareDialog and onSaveInstanceState can reach it;
     * OK and cancel clear showingTrackInfo so the dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio77477.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio77477.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The waiting dialog is indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Back cancels only while a fetch is pending. It interrupts the task and
                        // removes the dialog so the next show creates a fresh one and prepares it
                        // again.
                        if(Radio77477.this.pendingTask != null) {
                            Radio77477.this.pendingTask.cancel(true);
                            Radio77477.this.pendingTask = null;
                            Radio77477.this.pendingTrack = null;
                            Radio77477.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefresh is set, and then starts any deferred spinner. The base class
     * receives the inflater and menu with false as the last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is nulled when refresh is removed, so startRefreshSpinner later only
        // records the request.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Interrupts a running fetch and drops references; the service was already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items set the mode silently and only with a playlist. Share
     * builds text from the service when active, otherwise from the local current track, and falls
     * back to the station name. The shuffle items leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String nowPlaying;
        Intent intent;
        switch(item.getItemId()) {
            // This item shows the no-current-track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before re-expanding, so refreshList can scroll back to
            // it.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                nowPlaying = "";
                String trackName;
                AudioItem track;
                // Service text is used unless it is empty or is the "no track" string; a remote
                // current item also gets its uri appended after a space.
                if(this.audioService != null && this.audioService.isActive()) {
                    trackName = this.audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{trackName});
                    }

                    track = this.audioService.getCurrentItem();
                    if(track != null && track.isRemote()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + track.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // The local path is used only when the playlist has a current index;
                    // getNowPlayingText formats that item.
                    track = this.playlist.getCurrentItem();
                    nowPlaying = this.getNowPlayingText(track);
                }

                if(nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);
                handled = true;
                break;
            // handled stays false for both shuffle items, so the last line passes them on to super
            // as well.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state on every pause, so a later refreshList can restore
     * the position.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainedInstance = false;
    }

    /**
     * Fills a dialog each time it is shown. For track info, the title falls back to the "no title"
     * string. For the waiting dialog, it starts the fetch that suits the pending track, or closes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each optional section, the heading, divider and text are shown together
        // when the field is non-empty, and set to GONE together otherwise.
        if(id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view has been
            // inflated.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    String title = this.trackInfoTitle;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(title);
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView detailText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(detailText != null) {
                        detailText.setText(this.trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                detailText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(detailText != null) {
                        detailText.setText(this.trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                detailText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(detailText != null) {
                        detailText.setText(this.trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(detailText != null) {
                        detailText.setText(this.trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                detailText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(detailText != null) {
                        detailText.setText(this.trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied only inside the description section, since
                        // the description is the part that can need scrolling.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting defers the scroll until after layout; scrolling before the
                            // content is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio77477.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = this.pendingTrack;
            if(track != null) {
                // Live streams are queried with StreamInfoTask2, unless their uri equals
                // lastBadHtml; then empty info is shown at once.
                if(track.type.isLiveStream()) {
                    if(this.isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio77477$15(this, track));
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                    } else {
                        this.showTrackInfo(track, TrackInfo2.empty());
                    }

                } else {
                    this.pendingTrack = track;

                    // Bundled assets are read for embedded metadata through MetadataLoader; other
                    // items are queried with StreamInfoTask.
                    if(track.isAsset()) {
                        MetadataLoader embeddedTask = new MetadataLoader(new Radio77477$16(this, track));
                        this.pendingTask = embeddedTask;

                        try {
                            String fileName = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws an IOException when the asset cannot be opened, for
                            // example when it is missing.
                            embeddedTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the pending state is cleared first, so a cancel
                            // afterwards has nothing left to cancel, then a Radio77477$17 runnable
                            // built with the track is posted.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrack = null;
                            if(this.handler != null) {
                                this.handler.post(new Radio77477$17(this, track));
                            }
                        }
                    } else {
                        // The track's uri is the only parameter passed to the stream task.
                        StreamInfoTask remoteTask = new StreamInfoTask(new Radio77477$16(this, track));
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }

                }
            } else {
                // No pending track, as after the wait was cancelled, so the waiting dialog is
                // closed, with a toast, instead of starting a fetch.
                if(this.handler != null) {
                    this.handler.post(new Radio77477$18(this));
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds set in requestStoragePermissionForSave. A grant
     * calls setTrackAsSound for the stored row; an empty grantResults, as when the request is
     * interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including denials and codes handled by
        // super.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Coming back to an expandable playlist refreshes the ad, then expands again if the manager's
     * status is EXPANDED, or reloads with the 24-hour limit if it is SAVED. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77477_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the menu flags. The pending track is written only when
     * present. The scroll offset is read from the live ScrollView, and only while the dialog is
     * showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService unless a bind is done or in
     * progress, registers the three local receivers, and refreshes the playback UI.
     * BIND_AUTO_CREATE creates the service if it is not running.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and a PLAYER_TYPE extra.
            Intent controls = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            controls.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            this.bindService(controls, this.playerConnection, BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app's process, so these
        // receivers hear the services through it.
        if(this.audioServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio77477.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, cacheFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            cacheFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio77477.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, cacheFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            cacheFilter.addAction("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio77477.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, cacheFilter);
            }
        }

        // Before the connection callback, this uses whatever audioService was last set.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It also
     * cancels the cache sync, unbinds and resets both bind flags so onStart binds again,
     * unregisters the receivers, and forgets cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio77477_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the cached title view also makes the next updatePlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears the deferred flag, so a stopped screen does not restart
        // it later.
        this.stopRefreshSpinner();
    }

    /**
     * -1 for the primary color leaves the controls' background alone. The accent goes to
     * applyThemeColor, where -1 again means reading the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColorPrimary, int themeColorAccent) {
        if(themeColorPrimary != -1) {
            this.toolbarColor = themeColorPrimary;
            // The lookup may find nothing, and then only the text and icon colors change.
            LinearLayout containerLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(containerLayout != null) {
                containerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(themeColorAccent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout for this activity.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the local one, keeps
     * the repeat and shuffle modes, is synced with the service and shown. A loaded one is also
     * saved and may restart blinking. Not-loaded triggers an expand. Saved is ignored. An error
     * stops the spinner when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean autoPlay = true;
            Playlist loadedPlaylist;
            if("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided against the old playlist, before replacement: false without
                // a service, or when the service holds a different non-null playlist.
                if(Radio77477.this.audioService == null || Radio77477.this.audioService.getPlaylist() != null && !Radio77477.this.audioService.getPlaylist().isSameAs(Radio77477.this.playlist)) {
                    autoPlay = false;
                }
                // Every loaded or expanded playlist keeps the current repeat mode and is given the shuffle mode from
                // getPlaylistMode, whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio77477.this.playlist);
                Playlist.ShuffleMode shuffleMode = Radio77477.this.getPlaylistMode();
                loadedPlaylist = Radio77477_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio77477.this.playlist = loadedPlaylist;
                    Radio77477.this.playlist.repeatMode = repeatMode;
                    Radio77477.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshList carries the playing index into the new list, so
                    // the list shows the right current row.
                    Radio77477.this.syncWithServicePlaylist(Radio77477.this.playlist);
                    Radio77477.this.refreshList();
                    // Saving right after a load stores the list with the modes just applied.
                    Radio77477.this.savePlaylist();
                    // autoPlay can stay true only when audioService is non-null, so no null check
                    // is needed here.
                    if(autoPlay) {
                        Radio77477.this.audioService.setPlaylist(Radio77477.this.playlist);
                        Radio77477.this.audioService.playerType = 3;
                    }

                    Radio77477.this.updatePlaybackUi();
                    if(Radio77477.this.audioService != null && Radio77477.this.isPlayingCurrentPlaylist()) {
                        if(Radio77477.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(Radio77477.this.titleBlinker != null) {
                                Radio77477.this.titleBlinker.start();
                            }
                        }
                    }
                }
            } else if("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the list is rebuilt from the resource arrays.
                Radio77477.this.expandPlaylist();
            } else if("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio77477.this.audioService == null || Radio77477.this.audioService.getPlaylist() != null && !Radio77477.this.audioService.getPlaylist().isSameAs(Radio77477.this.playlist)) {
                    autoPlay = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(Radio77477.this.playlist);
                Playlist.ShuffleMode shuffleMode = Radio77477.this.getPlaylistMode();
                loadedPlaylist = Radio77477_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio77477.this.playlist = loadedPlaylist;
                    Radio77477.this.playlist.repeatMode = repeatMode;
                    Radio77477.this.playlist.shuffleMode = shuffleMode;
                    Radio77477.this.syncWithServicePlaylist(Radio77477.this.playlist);
                    Radio77477.this.refreshList();
                    if(autoPlay) {
                        Radio77477.this.audioService.setPlaylist(Radio77477.this.playlist);
                        Radio77477.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Radio77477.this.stopRefreshSpinner();
            } else if(!"com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.zalrabex.music90s.radio.Radio77477.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                        case ERROR_EXPANDING:
                            Radio77477.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist. States update the buttons, time, title and blinking. Position updates move the
     * seek bar and label. Now-playing text updates the title. TRACK_CHANGED is ignored, and errors
     * are shown in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Radio77477.this.isPlayingCurrentPlaylist()) {
                String playerType;
                int seekPosition;
                String errorMessage;
                String action = intent.getAction();
                String nowPlayingText;
                if("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                    playerType = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                    intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name; valueOf throws for a missing
                    // or unknown one.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerType);
                    switch(state) {
                    // Stopped resets the position, shows play, stops blinking and clears the
                    // title, unless it already reads "no track".
                    case Stopped:
                        if(Radio77477.this.seekBar == null) {
                            Radio77477.this.seekBar = (SeekBar)Radio77477.this.findViewById(R.id.seekbar);
                        }

                        if(Radio77477.this.seekBar != null) {
                            Radio77477.this.seekBar.setProgress(0);
                        }

                        Radio77477.this.setCurrentTimeText("0:00");
                        Radio77477.this.updatePlayPauseButtons(false);
                        // The label is forced visible after stopping the blinker, so it is not
                        // left hidden in the middle of a blink.
                        if(Radio77477.this.timeCurrentView != null && Radio77477.this.titleBlinker != null) {
                            Radio77477.this.titleBlinker.stop();
                            Radio77477.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio77477.this.statusText != null && !Radio77477.this.statusText.equals(Radio77477.this.getString(R.string.no_track))) {
                            Radio77477.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        Radio77477.this.updatePlayPauseButtons(false);
                        if(Radio77477.this.titleBlinker != null) {
                            Radio77477.this.titleBlinker.start();
                        }
                        break;
                    // Preparing shows the new track's text, shows pause and resets the position
                    // before any time arrives.
                    case Preparing:
                        if(Radio77477.this.audioService != null) {
                            Radio77477.this.setTrackTitle(Radio77477.this.audioService.getNowPlayingText());
                        }

                        Radio77477.this.updatePlayPauseButtons(true);
                        if(Radio77477.this.timeCurrentView != null && Radio77477.this.titleBlinker != null) {
                            Radio77477.this.titleBlinker.stop();
                            Radio77477.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio77477.this.seekBar != null) {
                            Radio77477.this.seekBar.setProgress(0);
                        }

                        Radio77477.this.setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi restarts the ticker for the new playback.
                    case Playing:
                        Radio77477.this.updatePlaybackUi();
                        Radio77477.this.updatePlayPauseButtons(true);
                        if(Radio77477.this.timeCurrentView != null && Radio77477.this.titleBlinker != null) {
                            Radio77477.this.titleBlinker.stop();
                            Radio77477.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change, so per-row state follows
                    // playback.
                    RecyclerView.Adapter adapter = Radio77477.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    if(Radio77477.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        Radio77477.this.seekBar.setProgress(seekPosition);
                        Radio77477.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                        Radio77477.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows the "no track" string.
                    playerType = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                    if(playerType != null && playerType.length() != 0) {
                        nowPlayingText = playerType;
                        // While the service is stopped, new text is replaced by empty, unless the
                        // title already reads "no track".
                        if(Radio77477.this.audioService != null && Radio77477.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio77477.this.statusText != null && !Radio77477.this.statusText.equals(Radio77477.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Radio77477.this.getString(R.string.no_track);
                    }

                    Radio77477.this.setTrackTitle(nowPlayingText);
                } else if(!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it is.
                    errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Radio77477.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with current playback, in
     * the background, and reports through a Boolean whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
       /**
        * All reads go through this activity; the loops check isCancelled between items.
        */
       Radio77477 owner;

       /**
        * Needs both a playlist and the cache service. A record marked cached whose file cannot be
        * used is unflagged, and a DOWNLOADED record is flagged or reset to NONE depending on its
        * file. With the service bound, queued downloads also start when allowed, stale PLAYING or
        * STREAMING records become STOPPED, and the playing item's record follows the service
        * state.
        */
       @Override
       protected final Object doInBackground(Object[] params) {
          boolean cacheChanged = false;
          if(this.owner.playlist != null && this.owner.audioCacheService != null) {
             boolean connected = NetworkState.isConnected();
             boolean allowDownloads = NetworkState.isDownloadAllowed();
             if(this.owner.audioService != null) {
                // When another playlist is playing, items are compared with AudioItem.empty()
                // instead of the service's current item.
                boolean playingThisPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                AudioItem playingItem;
                if(playingThisPlaylist) {
                   playingItem = this.owner.audioService.getCurrentItem();
                } else {
                   playingItem = AudioItem.empty();
                }

                int count = this.owner.playlist.size();

                for(int i = 0; i < count && !this.isCancelled(); ++i) {
                   AudioItem item = this.owner.playlist.getItem(i);
                   if(item != null) {
                      String uri = item.uri;
                      boolean itemPlaying = item.isSameAs(playingItem);
                      if(this.owner.audioCacheService.hasItem(uri)) {
                         CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                         if(cacheItem.cached) {
                            // The flag stays only when the network is connected and the file
                            // exists. Example: a cached item with no network gets its flag cleared
                            // even though its file is on disk.
                            if(!(connected && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                               this.owner.audioCacheService.setItemFlag(uri, false);
                               cacheChanged = true;
                            }
                         } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED record with its file present and a connection is marked
                            // cached; otherwise it is reset to NONE. Either way the list is marked
                            // changed.
                            if(connected && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                               this.owner.audioCacheService.setItemFlag(uri, true);
                            } else {
                               this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            cacheChanged = true;
                         }

                         CacheItem.CacheState cacheState = cacheItem.state;
                         // The state used here was read before the updates above. Queued items
                         // start downloading only when downloads are allowed and the item is
                         // downloadable and not a live stream.
                         if(allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                            if(item.isDownloadable() && !item.type.isLiveStream()) {
                               this.owner.audioCacheService.downloadFile(item.uri);
                            }
                         } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !itemPlaying)) {
                            // A record still marked PLAYING or STREAMING is set to STOPPED when it
                            // is not the item the service is playing.
                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                         }
                      }

                      // The playing item gets STREAMING or PLAYING from the service, or PAUSED
                      // when paused.
                      if(playingThisPlaylist && itemPlaying) {
                         if(this.owner.audioService.isPlaying()) {
                            this.owner.audioCacheService.setItemStatus(uri, this.owner.audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING);
                         } else {
                            // Neither playing nor paused (stopped) skips the status write and the
                            // change mark.
                            if(!this.owner.audioService.isPaused()) {
                               continue;
                            }

                            this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                         }

                         cacheChanged = true;
                      }
                   }
                }
             } else {
                // Without the service, only the cached flag and the DOWNLOADED records are
                // reconciled; playback states are left as they are.
                int count = this.owner.playlist.size();

                for(int i = 0; i < count && !this.isCancelled(); ++i) {
                   AudioItem item = this.owner.playlist.getItem(i);
                   if(item != null) {
                      String uri = item.uri;
                      if(this.owner.audioCacheService.hasItem(uri)) {
                         CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                         if(cacheItem.cached) {
                            if(connected && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                               continue;
                            }

                            this.owner.audioCacheService.setItemFlag(uri, false);
                         } else {
                            // Records that are neither cached nor DOWNLOADED are left unchanged.
                            if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                               continue;
                            }

                            if(connected && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                               this.owner.audioCacheService.setItemFlag(uri, true);
                            } else {
                               this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                         }

                         cacheChanged = true;
                      }
                   }
                }
             }
          } else if(this.owner.playlist != null) {
             AudioCacheService service = this.owner.audioCacheService;
          }

          // The boolean is boxed into a Boolean, which onPostExecute unboxes.
          return cacheChanged;
       }

       @Override
       protected final void onCancelled() {
       }

       /**
        * Runs on the main thread after doInBackground; it redraws the rows only when something
        * changed and the task was not cancelled.
        */
       @Override
       protected final void onPostExecute(Object result) {
          Boolean changed = (Boolean)result;
          if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
             RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
             if(adapter != null) {
                adapter.notifyDataSetChanged();
             }
          }

       }
    }

}
