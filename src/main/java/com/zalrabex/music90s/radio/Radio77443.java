/*
 * Shows a radio playlist screen that plays its tracks through a bound AudioService. onCreate
 * either builds the playlist at once from resource arrays or asks Radio77443_PlaylistManager to
 * load or expand it, and the answer comes back as a local broadcast to PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers, and onStop undoes both. The
 * service connection reconciles the activity's playlist with the one the service holds and runs
 * any pending auto-play. Button clicks, menus and context menus mostly send action intents to the
 * audio, cache or ringtone services. Track info opens as progress dialog 3, runs a background
 * task, then replaces it with info dialog 2.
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

public class Radio77443 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Index into StationNames. -1 means not chosen yet, and onCreate then replaces it with the
     * default index. The share actions use it for their fallback text when no track text can be
     * built.
     */
    int stationIndex=-1;
    private static boolean initialFlag=true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker=new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and restored through
     * setTrackTitle, and the Stopped and now-playing handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Request type waiting for a permission answer: 1 ringtone, 2 notification sound, 3 alarm
     * sound, -1 none. It is also used as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private int pendingPermissionType=-1;
    /**
     * Playlist position the pending permission request is for, or -1. It is cleared together with
     * pendingPermissionType on every refusal, cancel or completed request.
     */
    private int pendingPermissionTrack=-1;
    private PlayerType playerType=PlayerType.STREAM;
   //=========
   // Fields
   //=========
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * in place. It decides whether onCreate loads asynchronously, whether onRestart reloads and
     * whether onStop saves, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh that has both a playlist and a
     * service starts track 0 and then clears it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, used as a progress indicator by expanding its action view.
     * Null before the menu exists or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it. It is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists in
     * onCreate and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast=null;
    private SeekBar seekBar;
    /**
     * Text color used to tint the playback controls; applyToolbarColor replaces this initial
     * value.
     */
    private int toolbarTextColor=-536870913;
    private int toolbarAccentColor=-536870913;
    /**
     * Toolbar background color received in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarSwatchColor;
    /**
     * Inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;         // parent view
    /**
     * audioServiceBound is true between onServiceConnected and unbinding or disconnect;
     * audioServiceBinding marks a bindService call already made. onStart binds only when both are
     * false, so a second bind is not started while one is pending.
     */
    private boolean audioServiceBound=false;
    private boolean audioServiceBinding=false;
    /**
     * Service reached through the binder; null until the first connection and again after
     * onDestroy. Every use in this class checks it for null first.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; the
            // later checks on audioService cover the case where it yields null.
            audioService=(AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound=true;
            // Refreshes title, time and buttons right away, since broadcasts sent before binding
            // were not received here.
            updatePlaybackUi();
            // A service already paused on this playlist gets the blinking time display it would
            // have got from a Paused broadcast.
            if ( audioService!=null && Radio77443.this.isPlaylistPlaying() ) {
                if ( audioService.getState()==AudioService.PlaybackState.Paused ) {
                    startTimeBlink();
                }
            }
            // Reconciles the two playlists: a service with no or an empty playlist is given this
            // one; a service holding the same playlist is kept, and the activity and adapter
            // switch to the service's instance so both share one current index and player state. A
            // service playing some other playlist is left untouched.
            if ( playlist!=null && audioService!=null ) {
                Playlist servicePlaylist=audioService.getPlaylist();
                if ( servicePlaylist==null || servicePlaylist.size()==0 ) {
                    audioService.setPlaylist(playlist);
                    // Same player type value that every play intent in this class sends as the
                    // PLAYER_TYPE extra.
                    audioService.playerType=3;
                    audioService.setAutoPlay(false);
                } else if ( playlist.isSameAs(servicePlaylist) ) {
                    playlist=servicePlaylist;
                    audioService.playerType=3;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();

                    if ( adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the start intent wins over autoPlayPending; both are cleared
                // after use so a later reconnection does not start playback again.
                if ( autoPlayTrackIndex>=0 ) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex=-1;
                    autoPlayPending=false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending=false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so onStart will
            // bind again once the flag shows no binding.
            audioServiceBound=false;
        }
    };
    private boolean audioCacheBoundFlag;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioCacheConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the cache service like the audio connection does, then points it at its
            // current file and preloads the data file named after this screen.
            audioCacheService=(AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBoundFlag=true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77443_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and audioCacheRef; audioCacheService itself keeps its last
            // value.
            audioCacheBoundFlag=false;
            audioCacheRef=null;
        }
    };
    private AudioCacheLoader audioCacheRef;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Switches for the context menu entries. The ringtone, notification and alarm entries start
     * off and share starts on; onContextItemSelected checks the same switch again before acting.
     */
    private boolean showRingtoneMenu=false;
    private boolean showNotificationMenu=false;
    private boolean showAlarmMenu=false;
    private boolean showShareMenu=true;
    private TextView timeCurrentView;
    private boolean showShareAction=true;
    private boolean timeBlinkOn=false;
    /**
     * Each tick shows or hides the elapsed time and flips timeBlinkOn, so the time flashes while
     * paused. startTimeBlink starts it; resetTimeBlink stops it and forces the view visible, since
     * a stop between ticks could leave it hidden.
     */
    private BlinkController blinker=new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if ( timeCurrentView!=null ) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn=!timeBlinkOn;
            }
        }
    });
    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater=new Runnable() {
        @Override
        public final void run() {
            // Nothing is scheduled when the service is gone. The loop reposts itself only while
            // the service reports playing, so a pause or stop ends it after at most one more tick.
            if ( audioService!=null ) {
                if ( seekBar!=null ) {
                    final int position=audioService.getPosition();

                    // A position of -1 means the service has no position; the bar gets -1 as is
                    // and the time shows 0:00.
                    if ( position!=-1 ) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                final int position=audioService.getPosition();

                if ( position!=-1 ) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if ( audioService.isPlaying() ) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the track info
     * callbacks use it to touch dialogs.
     */
    private final Handler uiHandler=new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation=-1;
    /**
     * Track index taken from the "AutoPlayTrack" extra of a fresh start intent, -1 for none. It is
     * consumed once by the service connection or by refreshAdapter.
     */
    private int autoPlayTrackIndex=-1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask metadataTask;
    /**
     * True while the track info dialog should be showing; the dialog's OK and cancel clear it. It
     * and the trackInfo* strings below are saved and restored so the dialog comes back with its
     * text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The track info context entry sets it before showing
     * dialog 3, onPrepareDialog reads it to start the task, and it is saved under
     * "GettingTrackInfo" so a fetch in progress restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track info; cancelling progress dialog 3 or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address compared in differsFromLastBad; a live stream whose uri equals it is not
     * queried again. Declared volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * Builds share text for one track and wraps it in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1995" gives "Song (A, 1995)"; a remote item adds a space
     * and its uri; an empty title falls back to the uri alone; a null item gives the format
     * applied to "".
     */
    private String buildListeningText(AudioItem item) {
        String result="";
        if ( item!=null ) {
            String name=item.title;

            if ( name!=null && name.length()>0 ) {
                String artist=item.artist;
                String album=item.album;
                String year=item.year;
                boolean haveArtist=artist!=null && artist.length()>0;
                boolean haveAlbum=album!=null && album.length()>0;
                boolean haveYear=year!=null && year.length()>0;

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, and the parts are joined with ", " in that order.
                if ( haveArtist || haveAlbum || haveYear ) {
                    String extraInfo=name + " (";

                    if ( haveArtist ) {
                        extraInfo+=artist;
                        if ( haveAlbum ) {
                            extraInfo+=", " + album;
                        }
                        if ( haveYear ) {
                            extraInfo+=", " + year;
                        }
                    } else if ( haveAlbum ) {
                        extraInfo+=album;
                        if ( haveYear ) {
                            extraInfo+=", " + year;
                        }
                    } else if ( haveYear ) {
                        extraInfo+=year;
                    }
                    name=extraInfo + ")";
                }
                if ( item.isRemote() ) {
                    result=name.length()>0 ? name + " " : name;
                    result+=item.uri;
                } else {
                    result=name;
                }
            } else {
                name=item.uri;
                if ( name!=null && name.length()>0 ) {
                    result=item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the type and position first, because the rationale dialog and
     * onRequestPermissionsResult finish the work later and read them back from the fields. With
     * the storage permission already granted, the ringtone is set at once: type 3 maps to ringtone
     * type 4 (alarm), 2 to 2 and 1 to 1, and the pending values are cleared.
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingPermissionType=requestType;
        pendingPermissionTrack=position;

        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")!=PackageManager.PERMISSION_GRANTED ) {
            // When the system says a rationale is due, the explanation dialog is shown first; only
            // its positive button sends the real request, while the negative button or a cancel
            // drops the pending request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio77443.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType=-1;
                                pendingPermissionTrack=-1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType=-1;
                        pendingPermissionTrack=-1;
                    }
                });
            } else {
                // The request code is the request type, which onRequestPermissionsResult maps back
                // to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        } else {
            switch ( requestType ) {
                case 3: {
                    setRingtoneFor(position, 4);
                    break;
                }
                case 2: {
                    setRingtoneFor(position, 2);
                    break;
                }
                case 1: {
                    setRingtoneFor(position, 1);
                    break;
                }
            }
            pendingPermissionType=-1;
            pendingPermissionTrack=-1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis limits how
     * old the file may be: onCreate passes 0 or 86400000 (24 × 60 × 60 × 1000, one day). The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent=new Intent("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.action.LOAD", null, this, Radio77443_PlaylistManager.class);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77443_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a track info fetch finishes. The task and pending item are cleared first so a
     * later save or dialog preparation does not start the fetch again.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask=null;
        pendingTrackItem=null;
        if ( uiHandler!=null ) {
            // Posted to uiHandler so the dialogs are changed on the main thread whatever thread
            // calls this.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // 3 is the progress dialog, 2 the track info dialog
                    removeDialog(3);
                    setTrackInfoText(item, info);
                    // A new info dialog starts scrolled to the top; only a restored dialog reuses
                    // a saved scroll offset.
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that take the activity as an argument, so code outside this class can
     * finish a track info fetch and reset its state.
     */
    static void showLiveTrackInfo(Radio77443 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfoDialog(item, info);
    }

    static void clearTrackInfoTask(Radio77443 radio) {
        radio.trackInfoTask=null;
    }

    static void clearPendingTrackInfoItem(Radio77443 radio) {
        radio.pendingTrackItem=null;
    }

    static void resetTrackInfoScroll(Radio77443 radio) {
        radio.trackInfoScrollY=0;
    }

    /**
     * Fills the fields that onPrepareDialog shows. Without info, or when info is the same object
     * as TrackInfo2.empty(), only the item title is set and the server block is emptied, which
     * hides that section.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo2 info) {
        if ( info==null || info==TrackInfo2.empty() ) {
            trackInfoTitle=item.title;
            trackInfoShoutcast="";
        } else {
            String separator=System.getProperty("line.separator");

            // The song title reported by the stream is added under the item title after a blank
            // line, for example "Station" then "Artist - Song".
            if ( info.getSongTitle().length()>0 ) {
                trackInfoTitle=item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle=item.title;
            }
            // The server block is five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, joined with the platform
            // line separator.
            String shoutcastInfo=getString(info.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastInfo+=separator;
            shoutcastInfo+=getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastInfo+=separator;
            shoutcastInfo+=getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastInfo+=separator;
            shoutcastInfo+=getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastInfo+=separator;
            shoutcastInfo+=getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast=shoutcastInfo;
        }
        // Artist, album and year are blanked here, so those sections stay hidden in the dialog
        // after a fetch.
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription=item.description;
    }

    /**
     * The same click listener handles both buttons; callers switch on the button id to tell OK
     * from Cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The argument means the service is playing. It is forced to false unless the service holds
     * this playlist, so while another playlist plays the play button shows and pause hides.
     * Buttons are looked up lazily and skipped when the layout has none.
     */
    private void setPlayPauseVisibility(boolean play) {
        play= play && isPlaylistPlaying();
        if ( playButton==null ) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if ( playButton!=null ) {
            if ( play ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton==null ) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton!=null ) {
            if ( play ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's path for
     * it exists as a file.
     */
    private boolean isCachedFile(String filename) {
        boolean result=false;

        if ( audioCacheService!=null ) {
            if ( filename!=null && filename.length()>0 ) {
                final String path=audioCacheService.getFilePath(filename);

                result=new File(path).exists();
            }
        }
        return result;
    }

    /**
     * A null location counts as not different, so the caller does not query it.
     */
    private boolean differsFromLastBad(String location) {
        return location!=null && !location.equals(lastBadHtml);
    }

    /**
     * Explains why the system write-settings permission is needed. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes with the storage permission
     * step; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettings(int type, final int position) {
        pendingPermissionType=type;
        pendingPermissionTrack=position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        // the result arrives in onActivityResult() with request code 50
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType=-1;
                        pendingPermissionTrack=-1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType=-1;
                pendingPermissionTrack=-1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service without losing playback. A service with no
     * playlist simply receives it. A service playlist that matches neither the old playlist nor
     * the new one is left alone. Otherwise the playing track is located in the new list and the
     * service's player state is copied over before the handover.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ( audioService!=null && newPlaylist!=null ) {
            Playlist servicePlaylist=audioService.getPlaylist();

            if ( servicePlaylist!=null ) {
                Playlist.prepare();
                if ( !servicePlaylist.matches(playlist) ) {
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    int playlistIndex=servicePlaylist.getCurrentIndex();

                    // find the service's current track in the new playlist
                    if ( playlistIndex==-1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()) ) {
                        AudioItem serviceStreamItem=audioService.getCurrentItem();

                        if ( serviceStreamItem!=null ) {
                            playlistIndex=newPlaylist.indexOf(serviceStreamItem);
                            if ( playlistIndex==-1 ) {
                                playlistIndex=newPlaylist.indexOfUri(serviceStreamItem.uri);
                            }
                        } else {
                            playlistIndex=-1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new
                    // playlist keeps its own current index.
                    if ( newPlaylist.isValidIndex(playlistIndex) ) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                newPlaylist.playerState=audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType=3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ( message!=null && message.length()>0 ) {
            if ( toast==null ) {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast!=null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means derive the text color from the toolbar theme; if the theme attribute
     * is missing, the previous toolbarTextColor is kept. Any other value is used as given. The
     * result tints the play, pause and stop icons and colors the title and time texts.
     */
    private void applyToolbarColor(int textColor) {
        int resId;

        if ( textColor==-1 ) {
            resId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( resId!=0 ) {
                textColor=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarTextColor=textColor;
            }
        } else {
            toolbarTextColor=textColor;
        }
        // Initialize these colors in case they're not created by the code below
        toolbarAccentColor=toolbarTextColor;
        // The accent color starts as the text color and is replaced by the theme's accent when the
        // toolbar theme is present.
        resId=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( resId!=0 ) {
            toolbarAccentColor=ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), toolbarTextColor);
        }
        final ImageView playButtonView=(ImageView)findViewById(R.id.play);

        if ( playButtonView!=null ) {
            playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButtonView=(ImageView)findViewById(R.id.pause);

        if ( pauseButtonView!=null ) {
            pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleTextView=(TextView)findViewById(R.id.track_title);

        if ( titleTextView!=null ) {
            titleTextView.setTextColor(toolbarTextColor);
        }

        final TextView timeTextView=(TextView)findViewById(R.id.time_current);

        if ( timeTextView!=null ) {
            timeTextView.setTextColor(toolbarTextColor);
        }

        final ImageView stopButtonView=(ImageView)findViewById(R.id.stop);

        if ( stopButtonView!=null ) {
            stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and for the ringtone type a telephony device. The first failure shows a long
     * toast and returns. On success the item, playlist folder and type go to SetRingtoneService,
     * which reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        if ( !isExternalStorageMounted() ) {
            // typeLabel throws for values other than 1, 2 and 4, so ringtoneType must be one of
            // those here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if ( playlist!=null ) {
            AudioItem item=playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if ( item!=null ) {
                if ( item.type.isLiveStream() ) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if ( !isPhone() && ringtoneType==1 ) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent setRingtoneIntent=new Intent(this, SetRingtoneService.class);

                setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view on first use and skips the update when the layout has none.
     */
    private void setTimeText(String time) {
        if ( timeCurrentView==null ) {
            timeCurrentView=(TextView)findViewById(R.id.time_current);
        }
        if ( timeCurrentView!=null ) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Moves the playlist cursor, then reads the track through the adapter, so the recycler view
     * must exist. Nothing is played when the adapter has no item there or the service is not bound
     * yet.
     */
    private void playTrack(int position) {
        if ( playlist!=null ) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem trackItem=adapter!=null ? (AudioItem)adapter.getItem(position) : null;

        if ( trackItem!=null ) {
            if ( audioService!=null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType=3;
                audioService.setAutoPlay(false);
                // startService keeps the service running after unbinding; the TRACK_INDEX extra
                // tells it which track to play.
                final Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
                // text, because it sets the title only when this view is null.
                trackTitleView=null;
                // Binds again when the connection was lost; onServiceConnected then updates the
                // screen. When still bound the screen is updated now.
                if ( !audioServiceBound ) {
                    audioServiceBinding=true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Kept in statusText so it can be saved and restored; the view is looked up on first use.
     */
    private void setTrackTitle(String newTitle) {
        statusText=newTitle;
        if ( trackTitleView==null ) {
            trackTitleView=(TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView!=null ) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Maps ringtone types 4, 2 and 1 to the names of alarm sound, notification sound and ringtone;
     * any other value throws IllegalArgumentException.
     */
    private String typeLabel(int type) {
        final int resId;
        switch ( type ) {
            case 4: {
                resId=R.string.alarm_sound;
                break;
            }
            case 2: {
                resId=R.string.notification_sound;
                break;
            }
            case 1: {
                resId=R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Builds "radio_event" from a lowercased prefix and a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An empty playlist with the
     * fixed path, automatic source, current shuffle mode and repeat off is published through the
     * manager's static slot, and the array resource ids travel in the intent. The manager saves
     * after expanding, and the refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent=new Intent("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77443_PlaylistManager.class);
        final Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);

        builder.path="Radio77443/radio_playlist_406541_432666_77443";
        builder.source= Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode is read from the old playlist or the service before the new one exists,
        // so the rebuilt list keeps it.
        builder.shuffleMode=getShuffleMode();
        builder.repeatMode= Playlist.RepeatMode.OFF;
        builder.ownerClassName=getClass().getName();
        Radio77443_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77443_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77443_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77443_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77443_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77443_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * saved scroll position. Without a recycler view nothing happens.
     */
    private void refreshAdapter() {
        if ( recyclerView==null ) {
            return;
        }
        if ( recyclerView.getAdapter()==null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77443));
        } else {
            final PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();

            if ( adapter!=null ) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; otherwise both auto-play requests
        // are left for onServiceConnected.
        if ( playlist!=null && audioService!=null ) {
            if ( autoPlayTrackIndex>=0 ) {
                final boolean samePlaylist=playlist.isSameAs(audioService.getPlaylist());

                // The && binds tighter than ||: playback starts when the service is stopped, or
                // paused on a different playlist. A service playing anything, or paused on this
                // playlist, is not interrupted.
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack(autoPlayTrackIndex);
                }
                // The explicit index is dropped even when playback was not started, so it runs at
                // most once.
                autoPlayTrackIndex=-1;
            } else {
                if ( !autoPlayPending ) {
                    return;
                }
                final boolean samePlaylist=playlist.isSameAs(audioService.getPlaylist());

                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist ) {
                    playTrack(0);
                }
            }
            autoPlayPending=false;
        }
    }

    /**
     * Stores the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE, apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode=null;

        if ( shuffleMode==null ) {
            if ( playlist!=null ) {
                shuffleMode=playlist.shuffleMode;
            } else if ( audioService!=null ) {
                shuffleMode=audioService.getShuffleMode();
            } else {
                shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's own preferences; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences=getPreferences(MODE_PRIVATE);

        if ( preferences!=null ) {
            final int listIndex=preferences.getInt("listIndex", 0);

            if ( layoutManager!=null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void saveListPosition() {
        if ( layoutManager!=null ) {
            int firstVisible=layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( firstVisible==-1 ) {
                firstVisible=0;
            }
            final SharedPreferences preferences=getPreferences(MODE_PRIVATE);

            if ( preferences!=null ) {
                final SharedPreferences.Editor editor=preferences.edit();

                if ( editor!=null ) {
                    editor.putInt("listIndex", firstVisible);
                    if ( playlist!=null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetTimeBlink() {
        if ( blinker!=null && timeCurrentView!=null ) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Means the service holds this playlist, whatever its playback state; most UI updates and
     * broadcast handling depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime write-settings permission exists, so it is treated as
        // granted.
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Resets the seek bar, looked up on first use, and the time text to 0:00.
     */
    private void resetSeekBar() {
        if ( seekBar==null ) {
            seekBar=(SeekBar)findViewById(R.id.seekbar);
        }
        if ( seekBar!=null ) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * "phone" is the telephony service name. A missing manager counts as a phone; otherwise any
     * phone type other than NONE does.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager=(TelephonyManager)getSystemService("phone");

        return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the "mounted" state counts; read-only media does not.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; the flag records whether that
     * is still owed because the menu does not exist yet.
     */
    private void showRefreshAction() {
        boolean pending;

        if ( refreshMenuItem!=null ) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending=false;
        } else {
            // the menu is not created yet; start once it is
            pending=true;
        }
        startProgressWhenReady=pending;
    }

    /**
     * Collapses the progress and cancels any deferred request, so a later menu creation does not
     * show it again.
     */
    private void hideRefreshAction() {
        if ( refreshMenuItem!=null ) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady=false;
    }

    private void startTimeBlink() {
        if ( blinker!=null ) {
            blinker.start();
        }
    }

    /**
     * Acts only while the service holds this playlist. For an active service it sets the title
     * when the title view was cleared, shows the position and restarts the once-a-second progress
     * loop. removeCallbacks runs first so only one loop is queued.
     */
    private void updatePlaybackUi() {
        if ( audioService!=null && isPlaylistPlaying() ) {
            if ( audioService.isActive() ) {
                if ( trackTitleView==null ) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position=audioService.getPosition();

                setTimeText(position!=-1 ? TimeFormatter.format(position) : "0:00");
                if ( audioService.isPlaying() && timeCurrentView!=null ) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // Button state follows the service's isPlaying; setPlayPauseVisibility applies the
            // same playlist check again.
            setPlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before the SAVE intent, since the
     * service reads it from there; the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylistFile() {
        final Intent intent=new Intent("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.action.SAVE", null, this, Radio77443_PlaylistManager.class);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77443_playlist.json");
        Radio77443_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //====================================================================
    // PlaylistAdapter.TrackClickListener Interface Methods
    //====================================================================
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if ( position<0 ) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //====================================================================
    // PlaylistAdapter.ContextMenuListener Interface Methods
    //====================================================================
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. Each entry's item id is the row position and its group
        // is the action, so onContextItemSelected reads both back from the chosen item. The
        // ringtone entry also requires a telephony device.
        if ( playlist!=null && playlist.isValidIndex(position) ) {
            final AudioItem item=playlist.getItem(position);

            // menu groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
            if ( item!=null ) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise only the generic
                // header is set.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ( showRingtoneMenu && isPhone() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( showNotificationMenu ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( showAlarmMenu ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( showShareMenu ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //=====================
    // Overridden Accessors
    //=====================
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77443_activity_title);
    }
    //=====================================
    // AndromoActivity Accessor / Mutators
    //=====================================
    @Override  // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    //=================================
    // AndromoActivity Boolean Accessors
    //=================================
    @Override  // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override  // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override  // AndromoActivity
    protected boolean isParentReachable() {
        // The "material" argument is passed on to the shared helper unchanged.
        return parentChecker.isReachable(this, "material");
    }
    @Override  // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch ( requestCode ) {
            // Returning from the system write-settings screen: with the permission now granted and
            // a request still pending, the flow goes on to the storage permission step; without it
            // the pending request is dropped.
            case 50: { // write settings request
                if ( canWriteSettings() ) {
                    if ( pendingPermissionType!=-1 && pendingPermissionTrack!=-1 ) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType=-1;
                    pendingPermissionTrack=-1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Hands the playlist to the service and asks it to play the playlist's current
                    // index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent playCommandIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playCommandIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playCommandIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        startService(playCommandIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service holds this playlist it moves to the previous track itself.
                    // Otherwise only the local cursor moves and the list is redrawn, with no
                    // playback started.
                    if (isPlaylistPlaying()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    // Same split as previous: the service advances when it holds this playlist,
                    // else only the cursor moves, with MANUAL as the reason.
                    if (isPlaylistPlaying()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                    // new mode.
                    final Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                    String text;
                    int resId;

                    // advance to the next repeat mode
                    switch (mode) {
                        case OFF: {
                            resId = R.string.repeating_current_song;
                            text = getString(resId);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                            break;
                        }
                        case ONE_TRACK: {
                            resId = R.string.repeating_all_songs;
                            text = getString(resId);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                            break;
                        }
                        case ALL_TRACKS: {
                            resId = R.string.repeat_is_off;
                            text = getString(resId);
                            setRepeatMode(Playlist.RepeatMode.OFF, text);
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    //================================================
    // Overridden onContextItemSelected() for ringtone
    //================================================
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set when the menu was built; -1 is handed to the
        // superclass.
        final int position=item.getItemId();
        final int groupId=item.getGroupId();

        if ( position!=-1 ) {
            switch ( groupId ) {
                case 6: { // track info
                    if ( playlist!=null ) {
                        final AudioItem trackItem=playlist.getItem(position);

                        if ( trackItem!=null ) {
                            // Stores the item, then shows progress dialog 3; onPrepareDialog(3)
                            // reads pendingTrackItem and starts the fetch.
                            pendingTrackItem=trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: { // ringtone
                    if ( showRingtoneMenu ) {
                        // Ringtone, notification and alarm entries first need the system
                        // write-settings permission and then the storage permission; each step
                        // calls the next when it is granted.
                        if ( canWriteSettings() ) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    if ( showNotificationMenu ) {
                        if ( canWriteSettings() ) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if ( showAlarmMenu ) {
                        if ( canWriteSettings() ) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if ( showShareMenu ) {
                        Intent intent=null;

                        if ( playlist!=null ) {
                            AudioItem track=playlist.getItem(position);

                            if ( track!=null ) {
                                final Intent shareIntent=new Intent(Intent.ACTION_SEND);
                                // The share text comes from the track's title, artist, album, year
                                // and, for remote items, its address; an empty result falls back
                                // to the station name.
                                String trackText=buildListeningText(track);

                                if ( trackText.length()==0 ) {
                                    trackText=getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                                intent=shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( intent!=null ) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: { // download and play
                    if ( playlist!=null ) {
                        final AudioItem trackItem=playlist.getItem(position);

                        // Download then play applies only to downloadable tracks that are not live
                        // streams.
                        if ( trackItem!=null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                            // Each PendingIntent gets a new request code, so different play or
                            // load intents do not match and replace each other.
                            final int playIntentId=IdGenerator.nextId();

                            // The play intent carries everything the audio service needs to start
                            // the track without this activity: index, player type, playlist id,
                            // the manager's action prefix, the title when non-empty and a pending
                            // intent that reloads the saved playlist.
                            final Intent playIntent=new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            final Playlist currentPlaylist=playlist;
                            final String title=trackItem.title;
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if ( currentPlaylist!=null ) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77443_PlaylistManager.getActionPrefix());
                            if ( title!=null && !title.isEmpty() ) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }
                            final Intent loadIntent=Radio77443_PlaylistManager.createLoadIntent(this, "Radio77443_playlist.json");

                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            final PendingIntent pendingStartPlay=PendingIntent.getService(this, playIntentId, playIntent, 0);

                            if ( pendingStartPlay!=null ) {
                                // A bound cache service downloads directly and fires the play
                                // intent when done; otherwise the cache service is started with
                                // the same request as DOWNLOAD extras.
                                if ( audioCacheService!=null ) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingStartPlay);
                                } else {
                                    final Intent intent=new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingStartPlay);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // download
                    if ( playlist!=null ) {
                        final AudioItem trackItem=playlist.getItem(position);

                        if ( trackItem!=null && trackItem.isDownloadable() && !trackItem.type.isLiveStream() ) {
                            final Intent intent;

                            // Downloads without playing, through the bound service or a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if ( audioCacheService==null ) {
                                intent=new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    // Cancelling needs the bound cache service; without it nothing is done.
                    if ( playlist!=null && audioCacheService!=null ) {
                        final AudioItem trackItem=playlist.getItem(position);

                        if ( trackItem!=null ) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                // Fall through...
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so a menu for another row cannot pause what is playing.
                    if ( audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        audioService.playerType=3;
                        audioService.setAutoPlay(false);
                        final Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: { // stop
                    if ( audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        audioService.playerType=3;
                        audioService.setAutoPlay(false);
                        final Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // Stops the current track when this row is playing and resets the row's cached
                    // size to 0 when the cache service is bound. The list is redrawn only when one
                    // of these happened.
                    if ( audioService!=null && playlist!=null ) {
                        boolean notifyChange=false;

                        if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            audioService.playerType=3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if ( audioCacheService!=null ) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            notifyChange=true;
                        } else if ( audioCacheService!=null ) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            notifyChange=true;
                        }
                        if ( notifyChange ) {
                            final RecyclerView.Adapter adapter=recyclerView.getAdapter();
                            if ( adapter!=null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    if ( playlist!=null ) {
                        final AudioItem trackItem=playlist.getItem(position);

                        if ( trackItem!=null ) {
                            final Intent intent;

                            // Deletes the cached file through the bound service or a DELETE
                            // intent.
                            if ( audioCacheService==null ) {
                                intent=new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group returns true; unknown groups were passed to the superclass
            // above.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77443_activity_title);

        // The controls layout is inflated into the stub; the stub is hidden if inflation gives no
        // view. With NO_ID as inflated id, the inflated view keeps the id from its own layout.
        final ViewStub stub=(ViewStub)findViewById(R.id.music_controls);

        if ( stub!=null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if ( stub.inflate()==null ) {
                stub.setVisibility(View.GONE);
            }
        }
        if ( playButton==null ) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if ( playButton!=null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton==null ) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton!=null ) {
            pauseButton.setOnClickListener(this);
        }
        if ( stopButton==null ) {
            stopButton=(ImageButton)findViewById(R.id.stop);
        }
        if ( stopButton!=null ) {
            stopButton.setOnClickListener(this);
        }
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps an index that is already set and otherwise takes the default station.
        if (stationIndex==-1)
        stationIndex = StationNames.getDefaultIndex(this);
        boolean isShowingTrackInfo=false;
        // Restores what onSaveInstanceState wrote. A saved pending track means a fetch was
        // running, so it is treated like a showing dialog and forces a fresh playlist load below.
        if ( savedInstanceState!=null ) { // restore the state saved in onSaveInstanceState()
            isShowingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo=isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem=savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem!=null ) {
                isShowingTrackInfo=true;
            }
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText=savedInstanceState.getString("StatusText");
            if ( statusText!=null ) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        final Intent startIntent=getIntent();

        // Auto-play from the start intent is read only on a fresh start, so recreation after
        // rotation does not restart a track.
        if ( startIntent!=null && savedInstanceState==null ) {
            autoPlayTrackIndex=startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending=false;
        // When the playlist manager is idle, an expandable playlist is loaded asynchronously and a
        // fixed one is built right here from the four resource arrays and shown at once.
        if ( !Radio77443_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable=Playlist.isExpandable(this, R.array.Radio77443_track_types, R.array.Radio77443_track_files);
            if ( playlistExpandable ) {
                needRefreshAction=true;
                // reload immediately when restoring track info, else accept a playlist up to one day old
                loadPlaylistFile(isShowingTrackInfo ? 0 : 86400000L);
            } else {
                final Playlist.PlaylistExpander builder=new Playlist.PlaylistExpander(this);

                builder.path="Radio77443/radio_playlist_406541_432666_77443";
                final Playlist.PlaylistExpander loadedBuilder=builder.addTracks(this, R.array.Radio77443_track_files, R.array.Radio77443_track_titles, R.array.Radio77443_track_descriptions, R.array.Radio77443_track_types);
                loadedBuilder.source= Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode=getShuffleMode();
                loadedBuilder.repeatMode= Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName=getClass().getName();
                playlist=loadedBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is already loading or expanding, no new request is sent; a fresh
            // start recomputes whether the playlist is expandable, and an expansion in progress
            // shows the refresh progress.
            if ( savedInstanceState==null ) {
                playlistExpandable=Playlist.isExpandable(this, R.array.Radio77443_track_types, R.array.Radio77443_track_files);
                needRefreshAction=playlistExpandable;
            }
            if ( Radio77443_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the current rotation is stored in lastRotation.
        final Display display=((WindowManager)getSystemService("window")).getDefaultDisplay();

        if ( display!=null ) {
            lastRotation=display.getRotation();
        }
        // apply the toolbar theme colors to the music controls
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch ( id ) {
            // Managed dialog: created once by showDialog and prepared each time it is shown.
            // Cancelling it while a fetch runs cancels the task, drops the pending item and
            // removes the dialog so the next request builds a new one.
            case 3: { // getting track info
                final ProgressDialog progressDialog=new ProgressDialog(this);

                dialog=progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if ( trackInfoTask!=null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            pendingTrackItem=null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: { // track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK
                // and cancel both clear showingTrackInfo so it is not restored after recreation.
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog=new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo=false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo=false;
                    }
                }).create();
                break;
            }
            default: {
                dialog=super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    //=============================================================================
    // Overridden onCreateOptionsMenu()
    //=============================================================================
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater=getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced to always show as an action with its icon; with share turned off the
        // item is removed.
        if ( showShareAction ) {
            MenuItem shareItem=menu.findItem(R.id.share);

            if ( shareItem!=null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem!=null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is applied now.
        if ( needRefreshAction ) {
            refreshMenuItem=menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override   // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops references so late callbacks find nothing to act on.
        if ( trackInfoTask!=null ) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        pendingTrackItem=null;
        audioService=null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=false;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track: {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved first because expanding the playlist replaces the
                // adapter's content.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist!=null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if ( playlist!=null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist!=null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                break;
            }
            case R.id.share: {
                String trackText="";

                // With an active service the share text is its now-playing text, unless empty or
                // the no_track text, plus the address of a remote item. Otherwise the playlist's
                // current item is used, and the station name is the last fallback.
                if ( audioService!=null && audioService.isActive() ) {
                    final String name=audioService.getNowPlayingText();
                    final AudioItem trackItem;

                    if ( name!=null && name.length()>0 && !name.equals(getString(R.string.no_track)) ) {
                        trackText=getString(R.string.listening_to, name);
                    }
                    trackItem=audioService.getCurrentItem();
                    if ( trackItem!=null && trackItem.isRemote() ) {
                        if ( trackText.length()>0 ) {
                            trackText+=" ";
                        }
                        trackText+=trackItem.uri;
                    }
                } else if ( playlist!=null && playlist.getCurrentIndex()!=-1 ) {
                    trackText=buildListeningText(playlist.getCurrentItem());
                }
                if ( trackText.length()==0 ) {
                    trackText=getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                final Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                handled=true;
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items leave handled false, so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if ( audioService!=null ) {
                    final Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled=true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    // onPause() saves the list position.
    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state each time the screen leaves the foreground.
        saveListPosition();
        activityRetained=false;
    }
    //==========================================
    // Overridden onPrepareDialog
    //==========================================
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch ( id ) {
            case 2: { // track info
                // Each of artist, album, year, server info and description shows its heading, rule
                // and text only when its string is non-empty, and hides all three otherwise; an
                // empty title shows the no-title text.
                if ( showingTrackInfo && trackInfoView!=null ) {
                    TextView titleView=(TextView)trackInfoView.findViewById(R.id.title_text);

                    if ( titleView!=null ) {
                        titleView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
                    final View artistRule=trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView=(TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ( trackInfoArtist!=null && trackInfoArtist.length()>0 ) {
                        if ( artistHeading!=null ) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if ( artistRule!=null ) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if ( artistTextView!=null ) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( artistHeading!=null ) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if ( artistRule!=null ) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if ( artistTextView!=null ) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading=trackInfoView.findViewById(R.id.album_heading);
                    final View albumRule=trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView=(TextView)trackInfoView.findViewById(R.id.album_text);

                    if ( trackInfoAlbum!=null && trackInfoAlbum.length()>0 ) {
                        if ( albumHeading!=null ) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if ( albumRule!=null ) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if ( albumTextView!=null ) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( albumHeading!=null ) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if ( albumRule!=null ) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if ( albumTextView!=null ) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading=trackInfoView.findViewById(R.id.year_heading);
                    final View yearRule=trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView=(TextView)trackInfoView.findViewById(R.id.year_text);

                    if ( trackInfoYear!=null && trackInfoYear.length()>0 ) {
                        if ( yearHeading!=null ) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if ( yearRule!=null ) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if ( yearTextView!=null ) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( yearHeading!=null ) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if ( yearRule!=null ) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if ( yearTextView!=null ) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastRule=trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ( trackInfoShoutcast!=null && trackInfoShoutcast.length()>0 ) {
                        if ( shoutcastHeading!=null ) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastRule!=null ) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastTextView!=null ) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ( shoutcastHeading!=null ) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if ( shoutcastRule!=null ) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if ( shoutcastTextView!=null ) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionRule=trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView=(TextView)trackInfoView.findViewById(R.id.description_text);

                    if ( trackInfoDescription!=null && trackInfoDescription.length()>0 ) {
                        if ( descriptionHeading!=null ) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionRule!=null ) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionTextView!=null ) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if ( scrollView!=null ) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // only the description section restores trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( descriptionHeading!=null ) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if ( descriptionRule!=null ) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if ( descriptionTextView!=null ) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // getting track info
                // Starts the fetch for the stored track: live streams are queried with
                // StreamInfoTask2, assets are read with MetadataLoader and other tracks with
                // StreamInfoTask. The task is kept in trackInfoTask so cancelling the dialog can
                // stop it.
                final AudioItem trackItem=pendingTrackItem;

                if ( trackItem!=null ) {
                    if ( trackItem.type.isLiveStream() ) {
                        // streams that failed before are not queried again
                        if ( differsFromLastBad(trackItem.uri) ) {
                            pendingTrackItem=trackItem;
                            final StreamInfoTask2 streamTask2=new StreamInfoTask2(new Radio77443$15(this, trackItem));
                            trackInfoTask=streamTask2;
                            streamTask2.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfoDialog(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem=trackItem;
                        if ( trackItem.isAsset() ) {
                            final MetadataLoader metadataLoader=new MetadataLoader(new Radio77443$16(this, trackItem));

                            trackInfoTask=metadataLoader;
                            try {
                                String filepath=trackItem.uri;

                                // Asset tracks live under the playlist's folder when one is set,
                                // for example folder "Radio" and uri "a.mp3" open "Radio/a.mp3".
                                if ( playlist!=null && playlist.folder!=null && !"".equals(playlist.folder) ) {
                                    filepath=playlist.folder + "/" + filepath;
                                }
                                metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
                            } catch ( final IOException e ) {
                                e.printStackTrace();
                                trackInfoTask=null;
                                pendingTrackItem=null;
                                if ( uiHandler!=null ) {
                                    uiHandler.post(new Radio77443$17(this, trackItem));
                                }
                            }
                        } else {
                            final StreamInfoTask task=new StreamInfoTask(new Radio77443$16(this, trackItem));

                            trackInfoTask=task;
                            task.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    // If there is no pending item, for instance after recreation without a saved
                    // item, the progress dialog is closed and the user is told the track info could
                    // not be got.
                    if ( uiHandler!=null ) {
                        uiHandler.post(new Radio77443$18(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 for the stored position. A
        // refusal or empty result does nothing, and the pending request is cleared in every case,
        // including codes passed to the superclass.
        switch ( requestCode ) {
            case 1:{
                if ( results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFor(pendingPermissionTrack, 1);
                }
                break;
            } case 2:{
                if ( results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFor(pendingPermissionTrack, 2);
                }
                break;
            } case 3:{
                if ( results.length>0 && results[0]==PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFor(pendingPermissionTrack, 4);
                }
                break;
            } default:{
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        pendingPermissionType=-1;
        pendingPermissionTrack=-1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return: an expanded one is expanded again, a
        // saved one is reloaded if at most one day old, and other statuses trigger nothing.
        if ( playlistExpandable ) {
            AdManager.refresh();
            final PlaylistStatus status=Radio77443_PlaylistManager.getStatus(this);

            if ( status== PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status== PlaylistStatus.SAVED ) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override   // Activity
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance was retained; onPause clears the mark.
        activityRetained=true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //========================================
    // Overridden onSave/RestoreInstanceState()
    //========================================
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate. The pending track is written only when a fetch
        // is running, and the dialog's scroll offset is read from the live view only while the
        // dialog is showing.
        super.onSaveInstanceState(outState);
        if ( pendingTrackItem!=null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll position in track description
        if ( showingTrackInfo && trackInfoView!=null ) {
            final View scrollView=trackInfoView.findViewById(R.id.scrollview);

            if ( scrollView!=null ) {
                trackInfoScrollY=scrollView.getScrollY();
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
    public void onStart() {
        super.onStart();
        // The preferred player type is stored in playerType; the intents here send the value 3.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start and skips when a bind is done or in progress. BIND_AUTO_CREATE
        // creates the service if needed, and the START action and player type travel with the bind
        // intent.
        if ( !audioServiceBound && !audioServiceBinding ) {
            audioServiceBinding=true;
            final Intent intent=new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start registers exactly one of each.
        if ( audioServiceReceiver==null ) {
            final IntentFilter audioFilter=new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver=new AudioServiceReceiver();
            if ( audioServiceReceiver!=null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if ( setRingtoneReceiver==null ) {
            final IntentFilter filter=new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver=new SetRingtoneReceiver();
            if ( setRingtoneReceiver!=null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if ( playlistManagerReceiver==null ) {
            final IntentFilter filter=new IntentFilter("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver=new PlaylistManagerReceiver();
            if ( playlistManagerReceiver!=null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers the case where the service is still bound from earlier; a new connection calls
        // this again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if ( playlistExpandable && !Radio77443_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistFile();
        }
        if ( metadataTask!=null ) {
            metadataTask.cancel(true);
            metadataTask=null;
        }
        // Unbinds and resets both flags so the next onStart binds again.
        if ( audioServiceBound ) {
            unbindService(audioServiceConnection);
            audioServiceBound=false;
            audioServiceBinding=false;
        }
        if ( audioServiceReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }
        if ( setRingtoneReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }
        if ( playlistManagerReceiver!=null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }
        // Cached views are dropped so they are looked up again; a null title view also makes
        // updatePlaybackUi refresh the title. hideRefreshAction clears any deferred progress.
        trackTitleView=null;
        seekBar=null;
        hideRefreshAction();
    }
    /**
     * Called when the toolbar colour swatch is ready.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int accentColor) {
        // A background of -1 leaves the controls' background unchanged. The accent is passed on as
        // the text color, and an accent of -1 makes applyToolbarColor derive the text color from
        // the theme.
        if ( bgColor!=-1 ) {
            toolbarSwatchColor=bgColor;
            final LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);

            if ( layout!=null ) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override   // Activity
    protected void onUserLeaveHint() {
    }
    @Override   // AndromoActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be another
     * one, then stores it. Menu items pass null text, so only button clicks show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if ( playlist!=null ) {
            playlist.shuffleMode=shuffleMode;
        }

        Playlist servicePlaylist=audioService!=null ? audioService.getPlaylist() : null;
        if ( servicePlaylist!=null ) {
            servicePlaylist.shuffleMode=shuffleMode;
        }
        final SharedPreferences preferences=getPrefs();
        if ( preferences!=null ) {
            final SharedPreferences.Editor editor=preferences.edit();
            if ( editor!=null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ( text!=null && text.length()>0 ) {
            showToast(text);
        }
    }

    /**
     * The service is told through its own setter, then the local playlist and the preferences are
     * updated; null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if ( audioService!=null ) {
            audioService.setRepeatMode(repeatMode);

        }
        if ( playlist!=null ) {
            playlist.repeatMode=repeatMode;
        }
        final SharedPreferences preferences=getPrefs();
        if ( preferences!=null ) {
            final SharedPreferences.Editor editor=preferences.edit();
            if ( editor!=null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( text!=null && text.length()>0 ) {
            showToast(text);
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; every step reads the activity's playlist and services
         * through it.
         */
        Radio77443 activity;
        @Override
        protected final Object doInBackground(final Object[] notUsed) {
            boolean rc=false;

            if ( activity.playlist!=null && activity.audioCacheService!=null ) {
                // With no connection, entries flagged cached are unflagged, and downloaded entries
                // are reset to NONE instead of being flagged.
                final boolean canKeep=NetworkState.isConnected();
                final boolean canDownload=NetworkState.isDownloadAllowed();
                if ( activity.audioService!=null ) {
                    final boolean playlistPlaying=activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when another playlist is playing, so no track here
                    // matches the playing item.
                    final AudioItem playingTrackItem=playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len=activity.playlist.size();

                    for ( int i=0; i<len && !isCancelled(); ++i ) {
                        final AudioItem track=activity.playlist.getItem(i);
                        if ( track!=null ) {
                            final String location=track.uri;
                            final boolean trackIsPlaying=track.isSameAs(playingTrackItem);
                            if ( activity.audioCacheService.hasItem(location) ) {
                                final CacheItem cacheItem=activity.audioCacheService.getCacheItem(location);
                                if ( cacheItem.cached ) {
                                    if ( !canKeep || !activity.isCachedFile(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(location, false);
                                        rc=true;
                                    }
                                } else {
                                    if ( cacheItem.state== CacheItem.CacheState.DOWNLOADED ) {
                                        if ( canKeep && activity.isCachedFile(cacheItem.fileName) ) {
                                            activity.audioCacheService.setItemFlag(location, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                        }
                                        rc=true;
                                    }
                                }
                                final CacheItem.CacheState state=cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if ( canDownload && state== CacheItem.CacheState.QUEUED ) {
                                    if ( track.isDownloadable() && !track.type.isLiveStream() ) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else {
                                    // Entries left in PLAYING or STREAMING that are not the track
                                    // now playing are set to STOPPED.
                                    if ( state== CacheItem.CacheState.PLAYING || state== CacheItem.CacheState.STREAMING ) {
                                        if ( !playlistPlaying || !trackIsPlaying ) {
                                            activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                            rc=true;
                                        }
                                    }
                                }
                            }
                            // The track now playing gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused; other service states leave it unchanged.
                            if ( playlistPlaying && trackIsPlaying ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                    }
                                    rc=true;
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                    rc=true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag and downloaded state are
                    // reconciled; continue skips entries that need no change, so they do not set
                    // the result.
                    final int len=activity.playlist.size();

                    for ( int i=0; i<len && !isCancelled(); ++i ) {
                        final AudioItem track=activity.playlist.getItem(i);
                        if ( track!=null ) {
                            final String location=track.uri;
                            if ( activity.audioCacheService.hasItem(location) ) {
                                final CacheItem cacheItem=activity.audioCacheService.getCacheItem(location);
                                if ( cacheItem.cached ) {
                                    if ( !canKeep || !activity.isCachedFile(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(location, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if ( cacheItem.state!= CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( canKeep && activity.isCachedFile(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                rc=true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist!=null ) {
                final AudioCacheService cacheService=activity.audioCacheService;
            }
            return rc;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only for a run that was not cancelled and changed at least one
            // entry.
            final Boolean rc=(Boolean)result;

            if ( !isCancelled() ) {
                if ( rc && activity.recyclerView!=null ) {
                    final RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                    if ( adapter!=null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }
    //===============================================================
    // Inner classes
    //===============================================================


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();

            if ( "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();

            if ( "com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the playlist is replaced: the new list goes to the service only
                // if the service had none or held the old one.
                boolean autoPlay=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode= Playlist.repeatModeOf(playlist);
                final Playlist.ShuffleMode shuffleMode=getShuffleMode();
                Playlist newPlaylist=Radio77443_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist!=null ) {
                    // A loaded playlist keeps the current repeat mode and takes the shuffle mode from
                    // getShuffleMode().
                    playlist=newPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylistFile();
                    if ( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                    updatePlaybackUi();
                    if ( audioService!=null && isPlaylistPlaying() ) {
                        if ( audioService.getState()== AudioService.PlaybackState.Paused ) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ( "com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ( "com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Handled like a loaded playlist except that it is not saved here or the playback
                // UI refreshed, and the refresh progress is hidden afterwards.
                boolean autoPlay=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode= Playlist.repeatModeOf(playlist);
                final Playlist.ShuffleMode shuffleMode=getShuffleMode();
                Playlist newPlaylist=Radio77443_PlaylistManager.getCurrentPlaylist();

                if ( newPlaylist!=null ) {
                    playlist=newPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if ( autoPlay ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                }
                hideRefreshAction();
            } else if ( "com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.zalrabex.music90s.radio.Radio77443.PlaylistManager.broadcast.ERROR".equals(action) ) {
                final String extra=intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if ( extra!=null ) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes the screen, by hiding the
                    // refresh progress.
                    final PlaylistStatus playlistStatus=PlaylistStatus.valueOf(extra);

                    switch ( playlistStatus ) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action=intent.getAction();
            // Broadcasts are ignored while the service holds some other playlist, so its state
            // never changes this screen.
            if ( !isPlaylistPlaying() ) {
                return;
            }
            if ( "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action) ) {
                final String extra=intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                final AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(extra);
                switch ( state ) {
                    // Preparing shows the new title, shows pause, stops the blink and resets
                    // progress to 0:00. Playing restarts the progress loop. Paused shows play and
                    // blinks the time. Stopped resets progress, shows play and blanks the title
                    // unless it already shows no_track.
                    case Preparing: {
                        if ( audioService!=null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        resetTimeBlink();
                        if ( seekBar!=null ) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        resetTimeBlink();
                        if ( statusText!=null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so their play state matches the service.
                final RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if ( adapter!=null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar!=null ) {
                    // SEEK_POSITION defaults to 0 when missing; the time text is updated even when
                    // there is no seek bar.
                    final int progress=intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    final int progress=intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ( "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String extra=intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, a title other than no_track is blanked
                // instead of showing the new text.
                if ( extra==null || extra.length()==0 ) {
                    extra=getString(R.string.no_track);
                } else if ( audioService!=null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                    if ( statusText!=null && !statusText.equals(getString(R.string.no_track)) ) {
                        extra="";
                    }
                }
                setTrackTitle(extra);
            } else if ( "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if ( "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action) ) {
                final String extra=intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // The service's error message replaces the title.
                if ( extra!=null ) {
                    setTrackTitle(extra);
                }
            }
        }
    }
}
