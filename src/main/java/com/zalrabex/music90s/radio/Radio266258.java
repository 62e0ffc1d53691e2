/*
 * Runs a radio screen that shows a playlist in a RecyclerView and forwards play, pause, stop,
 * skip, shuffle and repeat commands to a bound AudioService through start-service intents. The
 * playlist is built from resource arrays, or it is loaded, expanded and saved by
 * Radio266258_PlaylistManager. The manager's results come back as local broadcasts, which replace
 * the activity's playlist and pass it to the service through syncPlaylistToService. Playback state
 * comes back through AudioServiceReceiver broadcasts and the once-a-second progressUpdater, which
 * refresh the title, the elapsed time, the seek bar and the play/pause buttons. Context-menu
 * actions can set a track as a ringtone, notification or alarm sound after a write-settings and
 * storage permission chain, share it, show a track info dialog filled by a background loader, or
 * drive the audio cache. The service and the three receivers are bound and registered in onStart
 * and released in onStop.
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

public class Radio266258
extends AndromoActivity
implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {
    /**
     * Starts at -1, meaning no station has been chosen; onCreate replaces that with
     * StationNames.getDefaultIndex, and both share paths fall back to this station's name when
     * they have no other text.
     */
    int stationIndex = -1;

    /**
     * Together with pendingPermissionTrack, this holds a sound request while a permission dialog
     * or the system settings screen is open: the type is 1 (ringtone), 2 (notification) or 3
     * (alarm), and the track is a playlist position. A value of -1 in both means nothing is
     * pending, and every grant, deny and cancel path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused afterwards, so a new message replaces the text of the
     * visible toast instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Set by onToolbarSwatchReady when the swatch is not -1, and painted as the background of the
     * music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Both colours are overwritten by applyToolbarColor, which onCreate calls with -1. The text
     * colour comes from the argument or from the toolbar theme, and the accent colour defaults to
     * the text colour when no toolbar theme is found.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    // menuing
    private boolean showRingtoneMenu = false;
    /**
     * These flags and showRingtoneMenu above decide which sound entries and share entry
     * onCreateTrackContextMenu adds. onContextItemSelected checks each flag again, so a selection
     * is ignored while its flag is off.
     */
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    /**
     * Read in onCreateOptionsMenu: when true, the share item is pinned as an always-visible
     * action; when false, it is removed from the menu.
     */
    private boolean showShareAction = true;

    // desired view state
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready. It is cleared
     * after one attempt in onServiceConnected or refreshAdapter, and onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so it marks an
     * activity that is going away for a configuration change.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a request to show refresh progress that was made before the refresh menu item
     * existed. onCreateOptionsMenu replays it, and it is saved across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set only for expandable playlists; without it, onCreateOptionsMenu removes the refresh item
     * and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    // track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout, so rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings fill the sections of dialog 2. Any null or empty value hides the
     * heading, divider and text of its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private String statusText;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a fetch was under way and onCreate uses a
     * zero playlist max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml treats a uri equal to this value as not new, so a live stream with that uri gets
     * an empty info dialog instead of a network lookup. It is volatile so that reads and writes
     * stay visible across threads.
     */
    volatile String lastBadHtml;

    // music player
    private PendingLoader audioCacheRef;

    private AudioService audioService;
    /**
     * audioServiceBinding is set as soon as bindService is issued, and audioServiceBound is set
     * once the connection arrives. Checking both keeps onStart and playTrack from binding twice,
     * and onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;

    /**
     * Taken from the "AutoPlayTrack" extra on a fresh launch only. Whichever of onServiceConnected
     * or refreshAdapter sees it first with a service present uses it, then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    // time blink
    private boolean timeBlinkOn = false;

    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * looper; loader callbacks use it to run dialog changes on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // UI
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    // broadcasts
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // rotation
    private int lastRotation = -1;

    // playlist
    private Playlist playlist;

    // cache state sync
    private CacheSyncTask metadataTask;

    private static boolean defaultFlag = true;

    // connection to player service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Gets the service from the binder and refreshes the controls, then reconciles the
        // playlists. If the service holds a non-empty list that isSameAs this one, the activity
        // adopts the service's copy so its current track and state survive. If the service holds
        // no list or an empty one, this one is handed over. A different non-empty list is left
        // alone. Any pending autoplay is then served, an explicit index before track 0.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // called when the connection is made.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            syncUi();
            // The blinker is stopped only when the service is paused on this activity's playlist.
            if (audioService != null &&
                isPlaylistActive() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            if (blinker != null) {
                blinker.stop();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // update playlist from the saved list in the service
                            playlist = servicePlaylist;

                            // 3 is the same player type this activity puts in the PLAYER_TYPE
                            // extra of its service intents, and autoplay in the service is
                            // switched off whenever the playlist is synchronised.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // The adapter can still be null if the playlist has not reached
                            // refreshAdapter yet; the playlist field is already updated, so the
                            // next refreshAdapter picks up the service copy.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                // update the adapter's list of items from the service
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // if caller wants to start playing a track
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    // otherwise, if the list wants us to start playing
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // called when the disconnection is made.
            audioServiceBound = false;
        }
    };

    // connection to audio cache service
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cache connection only records the service and points it at its fixed file names;
            // the flag marks it usable for the direct download, cancel and delete calls in
            // onContextItemSelected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio266258_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and audioCacheRef are cleared here; the context-menu code tests
            // audioCacheService itself to choose between direct calls and DOWNLOAD/DELETE intents.
            audioCacheBound = false;
            audioCacheRef = null;
        }
    };

    /**
     * Builds the text for a share message from an item. It appends the title and then the
     * non-empty parts among artist, album and year, in that order, in parentheses separated by
     * commas. A remote item also gets a space and its uri, and an item with no title uses its uri
     * alone. For example, title "Song", artist "A", no album and year "1995" give "Song (A,
     * 1995)". The result always passes through the listening_to format string, even when the
     * description is empty.
     */
    private String describe(AudioItem item) {
        String description = "";

        if (item != null) {
                if (item.title != null && item.title.length() > 0) {
                        String artist = item.artist;
                        String album = item.album;
                        String year = item.year;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;

                        String infoText = "";

                        if (hasArtist || hasAlbum || hasYear) {
                                // The parenthesised form is used only when at least one of artist,
                                // album or year is present; otherwise the bare title is used.
                                infoText += item.title +  " (";
                                if (hasArtist) {
                                        infoText += artist;
                                        if (hasAlbum) {
                                                infoText += ", ";
                                                infoText += album;
                                        }
                                        if (hasYear) {
                                                infoText += ", ";
                                                infoText += year;
                                        }
                                } else if (hasAlbum) {
                                        infoText += album;
                                        if (hasYear) {
                                                infoText += ", ";
                                                infoText += year;
                                        }
                                } else if (hasYear) {
                                        infoText += year;
                                }
                                infoText += ")";
                                description = infoText;
                        } else {
                                description = item.title;
                        }

                        // The uri is appended only in the titled branch; an untitled item already
                        // consists of its uri.
                        if (item.isRemote()) {
                                if (description.length() > 0) {
                                        description += " ";
                                }
                                description += item.uri;
                        }

                } else if (item.uri != null && item.uri.length() > 0) {
                        description = item.uri;
                }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * This is the second step of setting a sound, after the write-settings check. The type and
     * track are stored first because the dialog listeners, onRequestPermissionsResult and
     * onActivityResult read them later. Without storage permission, it either explains the request
     * in a dialog or asks the system directly. With the permission, it applies the sound at once.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // The permission request uses the sound type (1, 2 or 3) as its request code, and
        // onRequestPermissionsResult maps that code back to a RingtoneManager type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored pending type, which
                                        // equals the type passed to this method.
                                        ActivityCompat.requestPermissions(
                                                Radio266258.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A negative or unknown button drops the pending request;
                                        // only a granted permission result continues it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );

            } else {
                // No rationale is needed here, so the system dialog is shown straight away and its
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        Radio266258.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }

        } else {
            // With storage permission already granted, types 1, 2 and 3 map to the ringtone,
            // notification and alarm constants, and any other value does nothing. The pending
            // values are cleared here because no callback follows.
            switch (type) {
                case 1:
                    setItemAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the fixed JSON playlist file, passing maxAgeMillis
     * with the request. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. onCreate passes zero while track info is being shown or fetched,
     * and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(this, Radio266258_PlaylistManager.class);
        intent.setAction("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.action.LOAD");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio266258_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * These static helpers act on a given instance, so callers holding a Radio266258 can show
     * results or reset the loader state without reaching the private members.
     */
    static void showLiveTrackInfo(Radio266258 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio266258 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio266258 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio266258 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the loader state right away, then on the UI thread replaces the progress dialog with
     * the info dialog. The fields that onPrepareDialog reads are filled from the item and, when a
     * real result is present, from its song title and listener statistics.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(3);

                    // A missing result, or the TrackInfo2.empty() instance compared by reference,
                    // shows only the item title and blanks the statistics section.
                    if (trackResult == null ||
                            trackResult == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators; for example, "Station" and "Tune" become "Station", a blank
                        // line, then "Tune".
                        trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
                                item.title + newline + newline + trackResult.getSongTitle() :
                                item.title;

                        // A non-zero status selects the online label. The statistics block then
                        // joins the current and unique listeners, the peak listeners, the maximum
                        // listeners and the bitrate, one line each.
                        trackInfoShoutcast = getString(trackResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +

                                getString(R.string.metadata_current_listeners,
                                        trackResult.currentListeners, trackResult.uniqueListeners) +
                                newline +

                                getString(R.string.metadata_peak_listeners,
                                        trackResult.peakListeners) +
                                newline +

                                getString(R.string.metadata_max_listeners,
                                        trackResult.maxListeners) +
                                newline +

                                getString(R.string.metadata_bitrate,
                                        trackResult.bitrate);
                    }

                    // Artist, album and year are blanked on this path, so those sections are
                    // hidden; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds dialog 2 through onCreateDialog the first time, and
                    // onPrepareDialog refills it before every showing.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // set shuffle mode and show a toast for user feedback
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the shuffle mode to the local playlist and to the service's playlist object,
        // then stores the mode name under PLAYLIST_MODE with a synchronous commit. The options
        // menu passes a null message, so those changes are silent; the shuffle indicator passes
        // text, so a toast appears.
        if (playlist != null) {
                playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    // set repeat mode and show a toast for user feedback
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
                // The service gets the repeat mode through its setter rather than by writing the
                // field. It is persisted under REPEAT_MODE in the same preferences file as the
                // shuffle mode.
                if (audioService != null) {
                        audioService.setRepeatMode(mode);
                }
                if (playlist != null) {
                        playlist.repeatMode = mode;
                }
                SharedPreferences prefs = getPrefs();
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
     * The same click listener serves both buttons and tells them apart by its which argument. Back
     * or a touch outside the dialog goes to the cancel listener instead of a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(c)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the caller reports playback and the service is playing
     * this activity's playlist; otherwise the play button is shown. For example, if the service is
     * playing another list, the play button stays visible. The button views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showingPlayer = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or for one equal to lastBadHtml. onPrepareDialog uses this to
     * skip the stream lookup for such a live stream.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = html != null &&
                !html.equals(lastBadHtml);
        return isNewHtml;
    }

    /**
     * This is the first step of setting a sound when the app cannot write system settings. It
     * stores the request and offers the system write-settings screen for this package with request
     * code 50. onActivityResult picks up that code and continues with the storage step.
     */
    private void requestWriteSettings(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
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
     * A textColor of -1 means the text colour is taken from the toolbar theme; any other value is
     * used as given. The resolved text colour then tints the play, pause and stop icons with
     * SRC_IN and colours the title and elapsed time text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The accent colour starts as the text colour and is replaced by the theme's accent only
        // when a toolbar theme resolves.
        toolbarAccentColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set a selected track as ringtone, notification or alarm sound
     */
    private void setItemAsSound(int selectedTrack, int type) {
        // The checks run in this order: external storage mounted, playlist present, valid index,
        // not a live stream, and telephony present when a ringtone is asked for. Each failed check
        // shows its own long toast. Only when all pass is SetRingtoneService started with the
        // item, the playlist folder and the RingtoneManager type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedTrack)) {
                    item = playlist.getItem(selectedTrack);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver accepts but does not act on.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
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
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
     * view and the seek bar.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the track as current, then, when the adapter has an item at that position and the
     * service is present, hands over the whole playlist and sends a play intent with TRACK_INDEX.
     * With no service, only the current index changes. If the service is not bound yet, the same
     * intent is used to bind, and the connection callback refreshes the controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, and the item comes from the adapter, so a position
        // outside the adapter's list plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                // The action and component come from the service instance, so the play command
                // reaches the same service class through onStartCommand.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // clear cached title to sync UI with playback
                trackTitleView = null;
                // Nulling trackTitleView just above makes syncUi fetch the now-playing text again,
                // because syncUi only sets the title while that cache is empty.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncUi();
                }
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the text survives in
     * onSaveInstanceState and is restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the ringtone, notification and alarm constants are accepted; any other value throws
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

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * "Radio".toLowerCase() + "_event" yields "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio266258_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A single static helper is shared by all instances and asked whether the parent screen can be
     * reached for the "material" variant.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // PlaylistAdapter.TrackClickListener

    @Override
    public void onTrackClick(int clickedPosition) {
        // A negative position is ignored; any other position goes straight to playTrack, which
        // does nothing for a position the adapter has no item for.
        if (clickedPosition < 0) {
            return; // no valid position
        }
        playTrack(clickedPosition);
        eventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id is the playlist position and the group id is the action, so
        // onContextItemSelected reads both back. For a valid position with a null item, only the
        // generic header is set and the info entry is left out.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // only show menu header for valid (non-empty) items
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setItemAsSound makes.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettings. If writing is now allowed and a request is still pending, the
        // request continues with the storage permission step; otherwise it is dropped. Other codes
        // pass through, and super always runs.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // setSoundWithPermission stores the same values again before checking storage
                    // permission.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The play button plays the playlist's current index, or 0 without a playlist. Pause and
        // stop go to the service only when it is present. Previous and next go to the service when
        // it is playing this playlist, and otherwise only move the local current index.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // For example, with no playlist the service is told to play index 0 of whatever
                // list it now holds; setPlaylist was just given null.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName();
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
            // isPlaylistActive also guarantees audioService is not null, so the service calls
            // below are safe to make.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The local index moves without starting playback; notifyDataSetChanged lets the
                // rows show the new current track.
                playlist.previous();

                // update list to show the new track playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // update list to show the new track playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
            // reports.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
            // from Playlist.repeatModeOf on the local playlist.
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
    public boolean onContextItemSelected(final MenuItem item) {
        // The group id selects the action and the item id is the playlist position given when the
        // menu was built. An item id of -1 and an unknown group both go to super.
        int itemId = item.getItemId();

        if (itemId != -1) {
            boolean handled = true;

            switch (item.getGroupId()) {
                // Group 6 stores the item and shows progress dialog 3; onPrepareDialog then starts
                // the loader for it.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // The sound groups 1 to 3 check write-settings access first. If it is granted,
                // they go to the storage step; if not, the system settings screen is offered, and
                // onActivityResult resumes from there.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                // The share group builds a plain-text send intent from describe. A missing
                // playlist or item shows a toast instead, and no intent is started.
                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareMessage = describe(selectedItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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

                // Group 11 downloads a non-live, downloadable track and plays it when the download
                // finishes. The play request travels as a PendingIntent to AudioService that the
                // cache service can fire later.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // The play and load pending intents use separate IdGenerator.nextId()
                            // values. PendingIntents with equal request codes and matching intents
                            // would replace one another.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // intent the cache service fires to play the track once it is downloaded
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent carries the track position, player type 3, the
                            // playlist id, the manager's action prefix, an optional title and a
                            // nested PendingIntent that re-runs the playlist load.
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio266258_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }
                            // The nested load intent targets the same JSON file, and its
                            // PendingIntent takes its own IdGenerator.nextId() request code,
                            // separate from requestCode.
                            Intent loadIntent = Radio266258_PlaylistManager.createLoadIntent(this,
                                    "Radio266258_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound, it is called directly. Otherwise a
                                // DOWNLOAD intent starts it, carrying the uri, AUTOPLAY true and
                                // the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen position.
                case 14:
                case 15:
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Group 12 downloads without playing afterwards, with the same downloadable and
                // not-live checks as group 11, and uses an intent when the cache service is not
                // bound.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Group 13 cancels a download, but only while the cache service is bound; there is
                // no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the same playlist the service holds; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Group 18 stops playback and resets the cached size to 0 for the current track.
                // For any other row, only the size is reset, and only while the cache service is
                // bound. The list is refreshed only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            // update list to show the new track playing
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, either directly or with a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Menu events from groups this activity does not own are passed to super.
                default:
                    // call super if the menu event was not from the activity
                    handled = false;
                    break;
            }

            if (!handled) {
                return super.onContextItemSelected(item);

            } else {
                return true; // handled here
            }

        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


        // Every receiver is registered with this local manager in onStart, so only broadcasts sent
        // inside this app's process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // layout
        setToolbarTitle(R.string.Radio266258_activity_title);

        // The controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns nothing. With NO_ID as the inflated id, the inflated root keeps the id from its
        // own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play, pause and stop buttons route to onClick. Previous, next and the mode
        // indicators reach the same onClick only if something else registers them.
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

        // The RecyclerView is required: later code calls methods on it without a null check. Its
        // adapter is attached only in refreshAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // Saved state restores the track info fields and the refresh flags. A saved pending item,
        // or a dialog that was showing, counts as track info in progress, which changes the
        // playlist max age below.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed to the title view so it appears before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");


        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreating after rotation does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack",-1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is requested through loadPlaylist, while
        // a fixed one is built here at once. If the manager is busy, the activity waits for its
        // broadcast, showing refresh progress while it expands.
        if (!Radio266258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio266258_track_types, R.array.Radio266258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day value onRestart passes as
                // 86400000L.
                long freshnessLimit = 24 * 60 * 60 * 1000; // one day in milliseconds
                // use a zero max age while track info is showing or being retrieved
                if (showingTrackInfo || gettingTrackInfo) {
                    freshnessLimit = 0;
                }
                loadPlaylist(freshnessLimit);
            } else {
                // expand playlist immediately
                Playlist.PlaylistExpander expanderBuilder =
                        new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, with repeat OFF, the current shuffle mode and this class as owner, and
                // shown at once through refreshAdapter.
                expanderBuilder.path = "Radio266258/radio_playlist_406541_432666_266258";

                Playlist.PlaylistExpander resourceBuilder = expanderBuilder
                        .addTracks(this, R.array.Radio266258_track_files,
                                R.array.Radio266258_track_titles, R.array.Radio266258_track_descriptions, R.array.Radio266258_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();

            }
        } else {
            // After recreation, the saved expandable flag is kept; only a fresh launch recomputes
            // it while the manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio266258_track_types, R.array.Radio266258_track_files);
            }

            if (Radio266258_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is taken from the default display at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady provides one.
        applyToolbarColor(-1);

    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 is the progress dialog shown while info
     * loads; other ids go to super. The inflated info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // OK and cancel both clear showingTrackInfo, so the dialog is
                                    // not restored after recreation and the playlist age is no
                                    // longer forced to zero.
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
                // The progress dialog has no buttons; cancelling it aborts the loader with
                // interruption and removes the dialog, so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has an effect only while a loader is running; without one,
                        // the dialog simply closes.
                        if (trackInfoTask != null) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is looked up and set to always show with a share icon.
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
        // The refresh item is kept only for expandable playlists and remembered in
        // refreshMenuItem. A progress request made before the menu existed is replayed here
        // through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // The loader is cancelled with interruption and the service reference dropped, so no
        // result is shown on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    // ActionBar onOptionItemSelected handler

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts false, and any case that leaves it false also passes the item to super.
        // That covers the shuffle entries, and the repeat entries when there is no playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before the playlist is rebuilt from resources, so
            // refreshAdapter can scroll back to it.
            case R.id.refresh : {
                saveListState();
                expandPlaylistFromResources();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes through the service's stop action even when the service is missing; in
            // that case nothing is sent but the item still counts as handled.
            case R.id.stop :
                if (audioService != null) {
                    // let the service handle stop to manage transitions
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // While the service is active, the share text is built from its now-playing text,
            // ignoring the no_track placeholder, plus the uri of a remote current item. Otherwise
            // it comes from describe on the playlist's current item. If the text is still empty,
            // the station name is used.
            case R.id.share :
                String shareMessage = "";
                if (audioService != null && audioService.isActive()) {
                    String infoText = audioService.getNowPlayingText();
                    if (infoText != null && infoText.length() > 0 &&
                            !infoText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, infoText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describe(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            default :
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return handled;
        }
    }

    /**
     * The list position and playback snapshot are saved every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save the list position
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo* fields before every showing. Dialog 3 chooses and
     * starts the loader that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is true and the inflated view
                // exists; otherwise the dialog shows whatever it held before.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows one rule: its heading, divider and text are visible
                    // only when the value is non-empty, and all three are hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // empty values, so hide these items
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // empty values, so hide these items
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // empty values, so hide these items
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // empty values, so hide these items
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted to the view so it runs after the dialog has laid
                            // out its content; an immediate scrollTo would apply before the
                            // content has its height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // empty values, so hide these items
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The loader depends on the item. A live stream uses StreamInfoTask2 with its uri.
                // An asset reads its metadata through an AssetFileDescriptor. Anything else uses
                // StreamInfoTask over its uri. Each result returns through a callback that closes
                // the progress dialog.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose uri isNewHtml rejects gets an empty result straight
                        // away, so the dialog shows only the item title and description.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio266258$15(this, trackItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });

                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        if (trackItem.isAsset()) {
                            MetadataLoader assetTask = new MetadataLoader(new Radio266258$16(this, trackItem));
                            trackInfoTask = assetTask;
                            try {
                                String trackToLoad = trackItem.uri;
                                String fileFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (fileFolder != null && !"".equals(fileFolder)) {
                                    trackToLoad = fileFolder + "/" + trackToLoad;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackToLoad) });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the loader state is cleared
                                // before the failure callback is posted, so a later request starts
                                // clean.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio266258$17(this, trackItem));
                                }
                            }

                        } else {
                            StreamInfoTask httpTask = new StreamInfoTask(new Radio266258$16(this, trackItem));
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    // Without a pending item, a callback is posted to the UI thread instead of
                    // starting any loader.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio266258$18(this));
                    }
                }
                break;

            default:
                break;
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

                // Codes 1, 2 and 3 are the sound types used as request codes. An empty grant
                // array, which a cancelled request gives, or a denial does nothing; other codes go
                // to super.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes meant for super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();


        // Only expandable playlists refresh on restart. An EXPANDED status runs the expansion from
        // resources again, while a SAVED status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio266258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();

            } else if (status == PlaylistStatus.SAVED) {
                // we have previously saved playlist, just need to reload
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // call base class to restore view hierarchy
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming stop as a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The info state is written under the same keys onCreate reads. The scroll offset is taken
        // from the live dialog only while it is showing, and the key is left out otherwise.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3 and BIND_AUTO_CREATE. The binding flag
        // keeps a second onStart, or playTrack, from issuing a duplicate bind before the
        // connection arrives.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track change and
        // error broadcasts. Each receiver is created only when the field is null, and onStop
        // unregisters it and nulls the field, so there is never more than one registration.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }


        // The ringtone receiver accepts the two results of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            // register broadcast receivers
            IntentFilter ringtoneFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // The playlist receiver accepts the five manager outcomes: loaded, not loaded, saved,
        // expanded and error.
        if (playlistManagerReceiver == null) {
            // register broadcast receivers
            IntentFilter playlistManagerFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // The controls are refreshed right away in case the service was already bound; otherwise
        // onServiceConnected refreshes them later.
        syncUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to its JSON file on every stop, unless the
        // manager is already saving or expanding.
        if (playlistExpandable) {
            // save list items if we have an expandable playlist and are not saving or expanding
            if (!Radio266258_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding happens only after a completed bind, and both flags are reset so onStart binds
        // again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // do not hold references to things from the main thread
        trackTitleView = null;
        // Cached views are dropped and looked up again lazily; clearing trackTitleView also makes
        // the next syncUi fetch the title again.
        seekBar = null;

        // The refresh progress is collapsed and the deferred request cleared, so a restart does
        // not replay a stale spinner.
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged, but the text colour is still
     * applied; a textColor of -1 falls back to the theme inside applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // Paints the selected colors to the UI
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(textColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and with the
     * service's playback state, off the UI thread. It returns whether anything changed, so the
     * list is redrawn only when needed. It reads the playlist, service and cache through its
     * activity field.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio266258 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            // Nothing is done without both a playlist and a bound cache service. When the audio
            // service is present, disk checks are followed by the queued, playing and streaming
            // rules and then by the live playback state; without the service, only the disk checks
            // run. Cancellation is checked before each item.
            boolean changed = false;

            final Playlist selectedPlaylist = activity.playlist;
            if (selectedPlaylist != null && activity.audioCacheService != null) {
                // networkEnabled takes part in every disk match below, while networkAvailable
                // decides whether queued items are downloaded.
                boolean networkEnabled = NetworkState.isConnected();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Items count as selected only when the service holds this playlist and the
                    // item matches the service's current item; otherwise an empty item is the
                    // comparison target.
                    boolean serviceIsSelected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem compareSelectedItem = serviceIsSelected ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem selectedItem = activity.playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String itemUri = selectedItem.uri;
                            boolean itemIsSelected = selectedItem.isSameAs(compareSelectedItem);
                            // first, see if we need to sync the cache with the disk
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // An item flagged as cached keeps its flag only when the network
                                // is connected and a non-empty file name resolves to an existing
                                // file; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean matchesDisk = networkEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!matchesDisk) {
                                        // mark cached item as not on disk
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not yet flagged as cached is flagged when
                                    // its file exists, or reset to NONE when it does not; either
                                    // way the list counts as changed.
                                    boolean matchesDisk = networkEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (matchesDisk) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // mark downloaded item as not downloaded
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // next, see if we need to compare state with the service
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // queued items are downloaded when there is a connection, unless live
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // A queued item is downloaded only when downloads are allowed
                                    // and it is downloadable and not a live stream.
                                    if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(selectedItem.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record is downgraded to STOPPED
                                    // unless it is the service's current item on this playlist.
                                    if (!serviceIsSelected || !itemIsSelected) {
                                        // mark item as stopped if it is not selected in the service
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // finally, set the state to the service state if it is currently selected
                            if (serviceIsSelected && itemIsSelected) {
                                // The current item then takes the service's live state: STREAMING
                                // or PLAYING while it plays, PAUSED while it is paused. A stopped
                                // service leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // service is not bound to the activity
                    // Without the audio service, only the two disk checks above are made; playback
                    // states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem selectedItem = activity.playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String itemUri = selectedItem.uri;
                            // sync the cache with the disk
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean matchesDisk = networkEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!matchesDisk) {
                                        // mark cached item as not on disk
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean matchesDisk = networkEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (matchesDisk) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // mark downloaded item as not downloaded
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for an uncancelled task that reported a change and while
            // the RecyclerView still exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Below Android M (API 23), writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The device counts as a phone when no TelephonyManager is available or its phone type is not
     * PHONE_TYPE_NONE; only PHONE_TYPE_NONE disables ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * If the refresh item exists, its action view is expanded at once. If not,
     * startProgressWhenReady tells onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshAction() {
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
        startProgressWhenReady = false;
    }

    /**
     * The controls are updated only while the service plays this activity's playlist. The title is
     * fetched only when the cached title view is empty, the elapsed time is shown from the service
     * position, and progressUpdater starts ticking while playback runs.
     */
    private void syncUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                // A position of -1 from the service shows "0:00"; any other value goes through
                // TimeFormatter.
                setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any pending tick is removed before the new one is posted, so repeated syncUi
                    // calls do not stack several updaters.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // hand the playlist to the service, keeping the service's current track when it plays the same list
    private void syncPlaylistToService(Playlist target) {
        // Hands the target list to the service while keeping the service's current track. If the
        // service's list neither matches the local playlist nor isSameAs the target, the method
        // returns and the service keeps its list. Otherwise, if the service's current index does
        // not point at its current item, that item is located in the target by identity, then by
        // uri. For example, a current item found at position 5 of the target makes 5 the target's
        // current index.
        if (audioService != null && target != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                if (!service.matches(playlist)) {
                    if (!service.isSameAs(target)) {
                        return;
                    }
                    int index = service.getCurrentIndex();
                    // An index of -1, or one pointing at a different item, triggers the search; a
                    // null current item leaves the index at -1, which isValidIndex rejects.
                    if (index == -1 || !AudioItem.areSame(service.getItem(index), audioService.getCurrentItem())) {
                        AudioItem matcher = audioService.getCurrentItem();
                        if (matcher != null) {
                            index = target.indexOf(matcher);
                            if (index == -1) {
                                index = target.indexOfUri(matcher.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // The target copies the service's playback state before it becomes the service's
                // playlist.
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    // broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         * STATE_CHANGED drives the buttons, blinker, seek bar and title, and then redraws the
         * rows. POSITION_CHANGED updates the time and seek bar, NOW_PLAYING_TEXT_CHANGED the
         * title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // show the result on the UI
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {

                String playbackStateString = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                int playerMode = intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact enum name: an unknown name throws
                // IllegalArgumentException and a missing extra throws NullPointerException.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Stopped resets the seek bar and the time to "0:00", shows the play button,
                    // starts blinking and blanks any title other than the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // remove track progress text
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // For example, a title of "Song" becomes "", while the no_track text stays
                        // on screen.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        syncUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Preparing already shows the pause button and the incoming track's title, and
                    // resets progress, before playback starts.
                    case Preparing:
                        // show track title during prepare
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // remove track progress text
                        setTimeText("0:00");


                        break;

                    default:
                        break;
                }


                // update the player options
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so that the row states follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown as time text even when the seek bar has not been looked
                // up; the seek bar is moved only if it is cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }

            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String infoText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A real text is blanked while the
                // service is stopped and a real title is showing, so a stopped player keeps an
                // empty title.
                if (infoText == null || infoText.length() == 0) {
                    infoText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            infoText = "";
                        }
                    }
                }
                setTrackTitle(infoText);

            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String errorMsg = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both results are accepted and ignored, so the user gets no feedback when setting a sound
         * succeeds or fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // no UI feedback for either result
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loaded and expanded lists replace the local one with the manager's current playlist. Repeat
     * mode is kept from the list being replaced and the current shuffle mode is applied.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check to see if the service is playing this playlist
                boolean serviceHasPlaylistAndPlayingIt = false;
                // Decided before the local playlist is replaced: the service is treated as playing
                // this list when it has no list or holds one that isSameAs the old local playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        serviceHasPlaylistAndPlayingIt = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio266258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new list first; the explicit
                    // setPlaylist below then replaces the service's list when the check above
                    // held.
                    syncPlaylistToService(playlist);

                    refreshAdapter();
                    // A loaded list is written straight back to the playlist file.
                    savePlaylistFile();

                    if (serviceHasPlaylistAndPlayingIt) {
                        // replace the playlist in the service that we might
                        // have restored after a kill
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncUi();

                    // The blinker stops only when the service is paused on the new playlist.
                    if (audioService != null &&
                            isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
                return;

            } else if ("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from resources
                // instead.
                expandPlaylistFromResources();
                return;

            } else if ("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check to see if the service is playing this playlist
                boolean serviceHasPlaylistAndPlayingIt = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        serviceHasPlaylistAndPlayingIt = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio266258_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);

                    refreshAdapter();

                    if (serviceHasPlaylistAndPlayingIt) {
                        // replace the playlist in the service that we might
                        // have restored after a kill
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is over, so the refresh progress is collapsed whether or not a new
                // playlist arrived.
                hideRefreshAction();
                return;

            } else if ("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the refresh progress. Other
                // statuses are ignored, and an unknown status name makes valueOf throw.
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The local playlist's mode takes precedence, then the service's, and SEQUENTIAL applies when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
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
     * The shuffle and repeat modes live in this named file, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the first completely visible row, with -1 (no fully visible row) stored as 0. With a
     * playlist, it also saves the player state name and the current index, committed
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisiblePosition = firstVisiblePosition == -1 ? 0 : firstVisiblePosition;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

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
     * True only when the service exists, a local playlist exists and the service holds a playlist
     * that isSameAs it. Most UI updates from the service are gated on this.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // blinks the elapsed time text
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick toggles the elapsed time view between visible and invisible; the
        // BlinkController decides when ticks run.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // update at 1Hz
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once a second and reposts itself only while the service is
        // playing, so it stops by itself after a pause or stop. A position of -1 shows "0:00" and
        // is passed to the seek bar unchanged.
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar when it exists and on the time
                        // view otherwise.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The adapter is attached the first time and only given the new playlist afterwards, so the
     * RecyclerView keeps its adapter instance. The saved scroll position is then restored, and any
     * pending autoplay is served if the service is present.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio266258)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to the saved position
        restoreScrollPosition();


        if (playlist != null && audioService != null) {
            // if caller wants to start playing a track
            boolean autoPlayTrack = false;
            if (autoPlayTrackIndex >= 0) {
                boolean serviceHasPlaylistAndPlayingIt = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist. For example, if the service is paused on this same list, the request
                // is dropped so resuming stays with the user. In every case the request is
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylistAndPlayingIt)) {
                    autoPlayTrack = true;
                }
                if (autoPlayTrack) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean serviceHasPlaylistAndPlayingIt = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylistAndPlayingIt)) {
                    autoPlayTrack = true;
                }
                if (autoPlayTrack) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Registers a new playlist shell (path, automatic expand mode, current shuffle mode, repeat
     * OFF, owner class) as the manager's current playlist. It then asks the manager to expand it
     * from the four resource arrays and save the result to the JSON file. The new list arrives
     * through PLAYLIST_EXPANDED, and refresh progress shows meanwhile.
     */
    private void expandPlaylistFromResources() {
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio266258_PlaylistManager.class);

        Playlist.PlaylistExpander expanderBuilder =
                new Playlist.PlaylistExpander(this);

        expanderBuilder.path = "Radio266258/radio_playlist_406541_432666_266258";
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        expanderBuilder.ownerClassName = getClass().getName();

        // The shell is set on the manager before the intent is sent, because the EXPAND intent
        // carries only resource ids and the file name.
        Radio266258_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio266258_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio266258_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio266258_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio266258_track_types);

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio266258_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio266258.PlaylistManager.action.SAVE", null, this, Radio266258_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio266258_playlist.json");
        Radio266258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
}
