/*
 * Shows one radio playlist built from resource arrays and drives a bound audio player service, an
 * audio cache service and a playlist manager service, mostly by sending them start-service
 * intents. onCreate builds the playlist at once from resources, or asks the playlist manager to
 * load or expand it; the manager answers with local broadcasts that swap the new playlist in and
 * hand it to the player. onStart binds the player and registers three local broadcast receivers,
 * and onStop unbinds and unregisters them, so playback updates reach the screen only between those
 * two calls. Player broadcasts drive the title, the elapsed time, the play and pause buttons and a
 * blinking time display. Track context menu items are routed by group id to ringtone setting
 * (through the write-settings and storage permission steps), sharing, track info dialogs and cache
 * actions.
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
import android.graphics.Color;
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
 * A Radio165825 class that plays network and cached audio files.
 */
public class Radio165825 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private static boolean defaultFlag = true;


    /**
     * The value -1 means no station has been chosen yet; onCreate then takes
     * StationNames.getDefaultIndex, and the share paths use the station name as their fallback
     * text.
     */
    int stationId = -1;

    /**
     * Last text passed to showTrackTitle, kept even when no title view exists, so it can be saved
     * under "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when the swatch is not white, then painted onto the music
     * controls background.
     */
    private int toolbarColor;


    //Toolbar menu
    private boolean shareAllowed = true;
    private boolean showShareAction = true; //set false to hide the Share icon.


    //Context menu
    private boolean ringtoneAllowed = false;
    /**
     * These three flags gate both the adding of the ringtone, notification and alarm items in
     * onCreateTrackContextMenu and their handling in onContextItemSelected; while they are false
     * neither step happens.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;


    /**
     * Obtained in onCreate; onStart registers the receivers with it and onStop unregisters them,
     * so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart registers only when the field is
     * null, which keeps a second onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;


    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only when
     * it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so an onStart arriving before the connection callback
     * does not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Tracks the cache service connection; while it is false the cache actions fall back to
     * starting the cache service with intents.
     */
    private boolean cacheBound;

    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending; each
     * way out of that flow puts both fields back to -1.
     */
    private int pendingRequestCode = -1; //to remember which permission we are asking for...
    /**
     * Despite its name this holds the track index taken from the context menu item id, and it is
     * passed on as the index argument of setAsRingtone.
     */
    private int pendingRingtoneType = -1; //...and for which list item

    /**
     * Toggled on each blinker tick, so the elapsed time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; dialog work from
     * track info callbacks goes through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh start, or -1. It is consumed by
     * whichever of onServiceConnected and refreshAdapter first runs with both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no specific track is requested, track 0 is played once the playlist and
     * service are both present; onCreate starts it false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached by onCreateOptionsMenu so showRefreshAction and hideRefreshAction can expand and
     * collapse its action view; null while no refresh item exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept; set when the resource playlist is expandable and
     * saved in instance state as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Saved as "PlaylistIsExpandable"; onRestart and onStop use it to decide whether to reload or
     * save through the playlist manager.
     */
    private boolean playlistExpandable; // true if the playlist needs expanding

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;


    private Playlist playlist;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * Set when an expansion starts before the refresh menu item exists, so onCreateOptionsMenu can
     * start the progress view once the item is created; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;


    // Data used by the Get track info dialog
    boolean showingTrackInfo;
    /**
     * These fields feed dialog 2 in onPrepareDialog; showTrackInfo fills them and they are saved
     * and restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
     * scrollTo after the description is set.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    // Data used by the Get info in progress dialog
    AudioItem pendingItem;
    /**
     * The item and async task behind progress dialog 3; both are cleared when info arrives, when
     * the dialog is cancelled and in onDestroy.
     */
    TrackInfoTask loadTask;

    /**
     * Read only by isNewHtml, which compares a live stream address against it; restored from and
     * saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;


    /**
     * One Toast is reused by showToast, so quick mode changes replace the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors, which runs in onCreate and again when the toolbar swatch is
     * ready.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;


    /**
     * On connect the service is read from the binder, the display is refreshed, and the two
     * playlists are reconciled: an empty service playlist receives ours, while one with the same
     * content replaces our object so list and playback share one current index. Any pending
     * autoplay request then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // audioService is set just above, so updateNowPlaying can now read the service state.
            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    // A paused service keeps the time display steady instead of blinking.
                    if (blinker != null ) blinker.stop();
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist playlistService = audioService.getPlaylist();
                // The service has nothing to play, so it takes this playlist without starting
                // playback by itself.
                if ( playlistService == null || playlistService.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if ( playlist.isSameAs(playlistService) ) {
                    playlist = playlistService;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist(playlistService);
                }

                // Autoplay needs both a playlist and a service; this path covers the service
                // connecting after the playlist was built, and refreshAdapter covers the other
                // order.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Names the cache files the cache service works with as soon as it connects.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio165825_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped with the connection that it belongs to.
            trackLoader = null;
        }
    };

    private AudioCacheService audioCacheService;
    private PendingLoader trackLoader;

    /**
     * Each tick flips the time view's visibility using blinkOn; with no time view nothing is
     * toggled or flipped.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Reads the position from the service and shows it formatted, with -1 meaning unknown and
     * shown as "0:00". It posts itself again after 1000 ms only while the service is playing, so
     * the chain ends by itself after a pause or stop; without a seek bar it posts on the time view
     * instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null) {
                if ( progressBar != null ) {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    // Builds a text string to show/share what we are listening to.
    private String buildTrackLabel( final AudioItem item) {
        // Examples: title "Song", artist "A", no album, year "1995" gives "Song (A, 1995)"; only
        // an album "B" gives "Song (B)"; no artist, album or year gives "Song". A remote item then
        // gets " " plus its uri, and an item without a title uses its uri alone.
        String nowPlaying = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ( artist != null && artist.length() > 0 );
                boolean haveAlbum = ( album != null && album.length() > 0 );
                boolean haveYear = ( year != null && year.length() > 0 );

                // The parenthesis is opened only when at least one of artist, album or year is
                // present, and the branches below add ", " only between parts that exist.
                if ( haveArtist || haveAlbum || haveYear ) {
                    nowPlaying = title + " (";

                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying += title;
                }

                // For remote items the address is appended after a space, so the shared text
                // points at the stream itself.
                if ( item.isRemote() ) {
                    String uri = item.uri;
                    if ( nowPlaying.length() > 0 ) nowPlaying += " ";
                    nowPlaying += uri;
                }
            } else {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Every path, including a null item, goes through the listening_to format string before
        // returning.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio165825_activity_title);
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
        // Asks the shared static helper whether the parent screen can be reached for this
        // activity.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle the activity result for permission to write to system settings - for setting sounds
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches startActivityForResult in requestWriteSettingsPermission. The grant is
        // checked with canWriteSettings rather than from resultCode; when granted and a request is
        // pending, the flow continues to the storage permission step, otherwise the pending values
        // are dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings() ) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        // Every request code still reaches the superclass after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if ( view != null ) {
            final int id = view.getId();

            if ( id == R.id.play ) {

                if ( audioService != null ) {
                    // The service is given this playlist first, so the play action starts from the
                    // local current index, or 0 when there is no playlist; player type 3 is set
                    // both on the field and in the intent extra.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3 );
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if ( id == R.id.pause ) {

                // Pause and stop are sent only with a connected service; otherwise the click does
                // nothing.
                if ( audioService != null ) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if ( id == R.id.stop ) {

                if ( audioService != null ) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if ( id == R.id.prev ) {

                // When the service is playing this playlist it moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn, and with no
                // playlist a toast is shown.
                if ( isPlayingCurrentPlaylist() ) {
                    final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if ( id == R.id.next ) {

                // Same routing as previous: service action when playing this playlist, local
                // cursor and redraw otherwise.
                if ( isPlayingCurrentPlaylist() ) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if ( id == R.id.indicator_shuffle ) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if ( id == R.id.indicator_repeat ) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying the mode to the
                // service, the playlist and the preferences, and showing a toast.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                switch ( repeatMode ) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The menu item id is the track index, as added in onCreateTrackContextMenu. The group picks the
        // action.
        final int index = menuItem.getItemId();
        // Items with id -1 carry no track index and go straight to the superclass.
        if ( index != -1 ) {
            final int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 share one path: with settings write access the storage permission
                // step runs at once, otherwise the write-settings dialog runs first and
                // onActivityResult resumes it; the index rides along as the pending value.
                case 1:
                    if ( ringtoneAllowed ) {
                        if ( canWriteSettings() ) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() ) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() ) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share builds a label from the selected item; if it comes out empty the station
                // name is used, and SEND with plain text opens the system chooser flow.
                case 4:
                    if ( shareAllowed ) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if ( item != null ) {
                                String nowPlaying = "";
                                nowPlaying = buildTrackLabel( item );
                                if ( nowPlaying.length() == 0 ) {
                                    final String name = StationNames.getName(this, stationId);
                                    nowPlaying = getString(R.string.listening_to, name);
                                }
                                // Build the message
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if ( sendIntent != null ) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Only remembers the item and opens progress dialog 3; onPrepareDialog starts the
                // actual info fetch for pendingItem.
                case 6: {
                    // Track info
                    if ( playlist != null ) {
                        final AudioItem item = playlist.getItem(index);
                        if ( item != null ) {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Download with autoplay: a play intent for the service is wrapped in a
                // PendingIntent and handed to the cache so it fires after the download. It carries
                // the index, player type 3, playlist id, manager prefix, optional title and a
                // second PendingIntent that reloads the stored playlist.
                case 11: // Download
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped without any
                        // message.
                        if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
                            final int sessionId = IdGenerator.nextId();
                            final Playlist playlistSnapshot = playlist;
                            final String trackTitle = item.title;

                            final Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if ( playlistSnapshot != null) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", playlistSnapshot.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165825_PlaylistManager.getActionPrefix());
                            if ( trackTitle != null && ! trackTitle.isEmpty() ) {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", trackTitle);
                            }

                            final Intent loadIntent = Radio165825_PlaylistManager.createLoadIntent(this, "Radio165825_playlist.json");
                            final PendingIntent playListLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", playListLoadIntent);

                            // The request code from IdGenerator.nextId is meant to keep this
                            // PendingIntent apart from others built for an equal intent.
                            final PendingIntent playIntentPending = PendingIntent.getService(this, sessionId, playIntent, 0);
                            if ( playIntentPending != null ) {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action is started with the same uri and autoplay intent as
                                // extras.
                                if ( audioCacheService != null ) {
                                    audioCacheService.download(item.uri, false, true, playIntentPending);
                                } else {
                                    final Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cache without playing: the same checks as Download, but the fallback intent sets
                // AUTOPLAY to false and has no play intent.
                case 12: { // Cache
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem(index);
                        if ( item != null && item.isDownloadable() && ! item.type.isLiveStream() ) {
                            final Intent downloadIntent;
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs a bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null ) {
                        AudioItem item = playlist.getItem(index);
                        if ( item != null ) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the clicked track.
                case 14:
                case 15:
                    playTrack(index); // Play
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;


                // Pause is sent only when the service holds this playlist and the clicked item is
                // its current item; other rows are ignored.
                case 16: { // Pause
                    if ( audioService != null && playlist != null ) {
                        // See whether the playlist being clicked is the current playlist
                        final Playlist backgroundPlaylist = audioService.getPlaylist();
                        if ( playlist.isSameAs(backgroundPlaylist) ) {
                            // See whether the current item (from thePlaylist) is the same as the item clicked
                            final boolean isCurrentItem = playlist.isCurrentIndex(index); // item at index
                            if ( isCurrentItem ) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                final Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                }
                break;

                // Stop follows the same rule as pause: this playlist in the service and the
                // clicked row being current.
                case 17: { // Stop
                        if ( audioService != null && playlist != null ) {
                            // See whether the playlist being clicked is the current playlist
                            final Playlist backgroundPlaylist = audioService.getPlaylist();
                            if ( playlist.isSameAs(backgroundPlaylist) ) {
                                // See whether the current item (from thePlaylist) is the same as the item clicked
                                final boolean isCurrentItem = playlist.isCurrentIndex(index); // item at index
                                if ( isCurrentItem ) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                    }
                    break;

                // Resets the cached size of the item to 0; if it is the track now playing,
                // playback is stopped first. The list is redrawn only when something was reset.
                case 18: {
                        boolean refreshNeeded = false;
                        if ( audioService != null && playlist != null ) {
                            // See whether the playlist being clicked is the current playlist and the clicked item is the current item
                            final Playlist backgroundPlaylist = audioService.getPlaylist();
                            if ( playlist.isSameAs(backgroundPlaylist) && playlist.isCurrentIndex(index) ) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if ( audioCacheService != null ) {
                                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                                }
                                refreshNeeded = true;
                            } else if ( audioCacheService != null ) {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                                refreshNeeded = true;
                            }

                            if ( refreshNeeded ) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete goes through the bound cache service when available, otherwise through a
                // DELETE intent carrying the uri.
                case 19: { // Delete
                        if ( playlist != null) {
                            final AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                final Intent deleteIntent;
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                } else {
                                    deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    // Groups not listed here go to the superclass; every handled group returns
                    // true.
                    return super.onContextItemSelected(menuItem);
            }
        }  else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters here: controls are inflated before their buttons are looked up, the
        // recycler is set up before any playlist is built or refreshAdapter runs, and stationId is
        // set before anything may share.
        super.onCreate(savedInstanceState);

        // Broadcast manager for local receivers (for service broadcasts)
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165825_activity_title);

        // Set up controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; NO_ID lets the inflated root keep the
        // id given in that layout, and a null result hides the stub.
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if ( inflated == null ) stub.setVisibility(View.GONE);
        }

        // Lookups run after inflation so the play, pause and stop ids exist; each found button
        // sends its clicks to onClick.
        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);

        if ( stopButton == null ) stopButton = (ImageButton) findViewById(R.id.stop);
        if ( stopButton != null ) stopButton.setOnClickListener(this);

        // Set up our basic UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( stationId == -1 ) stationId = StationNames.getDefaultIndex(this);

        // Restore the state saved in the bundle (e.g. after the orientation changes)
        boolean pendingTrackInfo = false;
        // Restores track info and status state; pendingTrackInfo notes that an info fetch was
        // running so the stored playlist is not reused below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = ( pendingItem != null );
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                showTrackTitle( statusText );
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        final Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the screen after rotation does not
        // replay a track.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the playlist manager idle, an expandable resource list is loaded from its stored
        // file, while a plain list is built here and shown at once.
        if ( ! Radio165825_PlaylistManager.isLoadingOrExpanding(this) ) {

            // Note whether the track resources indicate that this list needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio165825_track_types, R.array.Radio165825_track_files);

            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed instead while track info
            // is shown or being fetched.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Start loading the stored playlist. A stored playlist up to a day old is used,
                // unless track info is being shown or fetched.
                loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Not expandable, we can use it right away.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The builder gets the playlist path and the four parallel resource arrays: files,
                // titles, descriptions and types.
                expander.path = "Radio165825/radio_playlist_406541_432666_165825";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio165825_track_files, R.array.Radio165825_track_titles, R.array.Radio165825_track_descriptions, R.array.Radio165825_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                // refreshAdapter must follow the build, since it hands the new playlist to the
                // list and may start autoplay.
                playlist = resourceExpander.build();
                refreshAdapter();
            }

        } else {

            // The playlist manager is busy loading or expanding the playlist.
            if ( savedInstanceState == null ) {
                // On a fresh start both flags come from the resources; after recreation the
                // restored values are kept.
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Radio165825_track_types, R.array.Radio165825_track_files);
            }

            // While the manager is still expanding, the refresh progress state is turned on.
            if ( Radio165825_PlaylistManager.isExpanding(this) ){
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Current screen rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) lastRotation = display.getRotation();

        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so this call takes the toolbar-theme
        // branch of applyThemeColors.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 3 is the indeterminate progress dialog shown while track info loads; dialog 2 is
        // the track info dialog that onPrepareDialog fills.
        switch (id) {
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, clears the pending item and removes the
                        // dialog so the next showDialog(3) builds it fresh.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            case 2:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way the dialog closes, the flag is cleared so it is not
                                // restored after recreation.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown it is pinned to the toolbar with the share icon; otherwise the
        // item is removed.
        if ( showShareAction ) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareMenuItem != null )  {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only for expandable playlists; if an expansion already
        // started, its progress view starts now that the item exists.
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( refreshInProgress ) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = false;
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {

        // A running info fetch is cancelled so its result does not reach this destroyed activity.
        if ( loadTask != null ) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final Intent intent;
        switch (item.getItemId()) {

            // Saves the list position and playback state, then asks the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text while it is active, skipping the no_track
            // placeholder and adding the address of a remote item; otherwise the local current
            // item is labelled, and finally the station name is used.
            case R.id.share: {
                String nowPlaying = "";
                if ( audioService != null && audioService.isActive() ) {
                    final String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() ) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    nowPlaying = buildTrackLabel( playlist.getCurrentItem() );
                }

                if ( nowPlaying.length() == 0 ) {
                    final String name = StationNames.getName(this, stationId);
                    nowPlaying = getString(R.string.listening_to, name);
                }

                // Build the message
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if ( audioService != null ) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // handled stays false so the superclass also processes the shuffle items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // let default processing happen also
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // let default processing happen also
                break;


            // Repeat items count as handled only with a playlist; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;


            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here stores the list position and current track before the screen can go away.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each of artist, album, year, stream status and description, the heading, divider and
        // text are shown when the value is non-empty and all three are hidden otherwise; a missing
        // title shows the no-title string.
        if (id == 2) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackTitle == null || trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Example: trackArtist "" hides the artist heading, line and text, while
                // trackArtist "X" shows all three with "X".
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog view is laid out,
                        // putting back the offset saved before recreation.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Live streams get StreamInfoTask2 unless their address equals lastBadHtml, in which
            // case empty info is shown directly. Other items use MetadataLoader on an asset file
            // descriptor, or StreamInfoTask on the uri for non-assets.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio165825$15(this, item));
                        loadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else { // Not a live stream
                    pendingItem = item;
                    if (item.isAsset() ) {
                        final MetadataLoader loader = new MetadataLoader(new Radio165825$16(this, item));
                        loadTask = loader;
                        try {
                            final String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            final AssetFileDescriptor afd = getAssets().openFd(path);
                            loader.execute(new AssetFileDescriptor[] {afd});
                        } catch (final IOException e) {
                            // If the asset cannot be opened, the info dialog still appears,
                            // showing only the title and description.
                            e.printStackTrace();

                            loadTask = null;
                            pendingItem = null;
                            if ( handler != null ) {
                                // The fallback is posted to the handler so the dialog change
                                // happens after preparation has returned.
                                handler.post(new Radio165825$17(this, item));
                            }
                        }

                    } else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio165825$16(this, item));
                        loadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // If there is no pending item, as after a restore without one, the progress dialog
                // is closed on the next loop pass instead of being left open, and a toast is shown.
                if ( handler != null ) {
                    handler.post(new Radio165825$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones passed to requestPermissions, and pendingRingtoneType holds
        // the track index; a denied grant simply does nothing.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, so each permission request is answered once.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists a restart refreshes ads and syncs with the manager's state:
        // EXPANDED re-expands from resources, SAVED reloads the stored file if under one day old.
        if ( playlistExpandable ) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio165825_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == playlistStatus) {
                expandPlaylist();
            } else if (PlaylistStatus.SAVED == playlistStatus) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch runs; onCreate treats its presence as a
        // fetch in progress.
        if ( pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // These keys match the reads in onCreate; a key changed in one place must change in the
        // other.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3, unless bound or already binding.
        if ( ! serviceBound && ! serviceBinding) {

            serviceBinding = true;
            final Intent bindIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a new BroadcastReceiver to receive incoming intents from Service
        if ( audioReceiver == null ) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Create a new BroadcastReceiver to receive incoming intents from SetRingtoneService
        if ( ringtoneReceiver == null ) {
            // Ringtone results from SetRingtoneService arrive here; the receiver currently takes
            // no action on them.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Create a new BroadcastReceiver to receive incoming intents from PlaylistManager
        if ( playlistReceiver == null ) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the display straight away in case the service was already bound.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && ! Radio165825_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync task is cancelled so it stops touching the list after the screen
        // stops.
        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only happens for a completed bind; both flags are cleared so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister BroadcastReceivers
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next use looks them up again, and pending progress updates are
        // removed from the time view's queue.
        titleView = null;
        if ( currentTimeView != null ) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        progressBar = null;

        // Collapses any refresh progress; an expansion still running is shown again through the
        // saved flag or the manager state.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int titleTextColor) {
        // A white swatch leaves the controls background alone; the title text color is applied in
        // every case.
        if ( backgroundColor != Color.WHITE ) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /**
     * Get the SharedPreferences object for this instance to retrieve flags and/or save values.
     */
    private SharedPreferences getAudioPrefs() {
        // One private preferences file stores the shuffle and repeat modes.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get current playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the local playlist first, then from the service, and SEQUENTIAL only
        // when neither exists.
        Playlist.ShuffleMode playlistMode = null; // not yet known
        if ( playlistMode == null ) { // If not yet set as a value, get the current value
            if ( playlist != null ) {
                playlistMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL; //only if we have nothing else...
            }
        }
        return playlistMode;
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refresh the list of audio items.
     */
    private void refreshAdapter() {
        // The adapter is created once and later only receives the new playlist. Autoplay runs only
        // if the service is stopped, or paused on another playlist, so a track already playing
        // here is not restarted; without a service the request waits for onServiceConnected.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165825));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) adapter.setPlaylist(playlist);
        }

        // After refreshing the list, restore the scroll (visible item) position.
        restoreScrollPosition();

        // Either we're already playing, preparing to play, or we should play this when it's ready.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && ! isSame) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if ( autoPlayPending ) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && ! isSame) ) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request nothing more is done.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the "listIndex" value written by savePlaybackState from this activity's own
     * preferences, defaulting to the top of the list.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        final SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if ( sharedPrefs != null) {
            listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null ) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Save current playback state in shared prefs
     */
    private void savePlaybackState() {
        if (layoutManager != null ) {
            // NO_POSITION, which is -1, is stored as 0 so the next restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Save list position and media player state for next run
            final SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if ( sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are stored beside the list
                        // position; commit writes them synchronously.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Start loading the stored playlist. The playlist manager reports the result with a broadcast.
     * @param maxAgeMillis	maximum age, in milliseconds, allowed for a stored file to be usable.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the stored
        // file is missing or older than maxAgeMillis.
        final Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.action.LOAD", null, this, Radio165825_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165825_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Check whether the audio player service is currently playing this playlist.
     * @return	true = audio player service matches this playlist, false = nothing is playing or it is playing something else
     */
    private boolean isPlayingCurrentPlaylist() {
        // True when the service's playlist has the same content as ours, whether or not the
        // service is actually playing.
        boolean isPlayingPlaylist = false;
        if (audioService != null && playlist != null) {
            final Playlist backgroundPlaylist = audioService.getPlaylist();
            if ( playlist.isSameAs(backgroundPlaylist) ) {
                isPlayingPlaylist = true;
            }
        }
        return isPlayingPlaylist;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases grant settings writing at
        // install time, so true is returned there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // Devices with phone type NONE, such as Wi-Fi only tablets, report no telephony and cannot
        // set a ringtone here.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private static boolean isFilePresent(final Radio165825 radio, final String filename) {
        // False without a bound cache service or a file name; otherwise the cache service supplies
        // the full path that is checked on disk.
        return radio.audioCacheService != null && filename != null && filename.length() > 0
                && new File(radio.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Shows a dialog asking the user to confirm a permission request.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on which; dismissing the dialog goes to
        // the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Empty text is ignored; otherwise the one shared toast is retargeted and shown again.
     */
    private void showToast(final String text) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1, the toolbar theme's text color is used when that theme exists, and themeColor
        // is otherwise left as it was. The accent is derived from the same theme, then play, pause
        // and stop are tinted with SRC_IN and the title and time text take themeColor.
        if ( color == -1 ) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null ) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null ) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if ( trackTitleView != null ) {
            trackTitleView.setTextColor(themeColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if ( timeView != null ) {
            timeView.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if ( stopView != null ) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request to be allowed to modify system settings.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        // Stores the pending request before asking, so onActivityResult can resume it after the
        // system settings screen returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens this package's page of the modify-system-settings screen;
                                // the result comes back under request code 50.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }


    /**
     * Ask for permission to use external storage (e.g. to save data that others can access).
     */
    private void handleStoragePermission(final int requestCode, final int ringtoneType) {
        // Already granted: the sound is set at once and the pending values cleared. Otherwise a
        // rationale dialog is shown first when the system asks for one, and the grant result
        // arrives in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Should we show an explanation?

                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used as the request code so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Radio165825.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                   break;

                case 2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Ask the SetRingtoneService to use the track at the given index as a ringtone, notification or alarm sound.
     */
    private void setAsRingtone(final int index, final int soundType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, telephony present for ringtones. Each failure shows its own toast; otherwise
        // SetRingtoneService receives the item, the folder and the sound type.
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ( ! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Alarm, ringtone and notification map to their string names; any other value, such as
     * RingtoneManager.TYPE_ALL, throws IllegalArgumentException with the number in its message.
     */
    private String getSoundTypeName(final int soundType) {
        final int nameId;
        if ( soundType != RingtoneManager.TYPE_ALARM ) {
            switch ( soundType ) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }


    /**
     * Set or clear how the playlist should be played - shuffle VS. sequential.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        // The mode is applied to the local playlist and to the service's playlist, which may be
        // the same object, then stored under "PLAYLIST_MODE".
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist backgroundPlaylist = null;
        if ( audioService != null ) {
            backgroundPlaylist = audioService.getPlaylist();
        }

        if ( backgroundPlaylist != null ) {
            backgroundPlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences sharedPrefs = getAudioPrefs();
        if ( sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Set or clear how the playlist should be repeated - one track, all tracks, or off.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // The service receives the mode through its own setter, the local playlist directly, and
        // the name is stored under "REPEAT_MODE".
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences sharedPrefs = getAudioPrefs();
        if ( sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static setter just below.
        final Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.action.SAVE", null, this, Radio165825_PlaylistManager.class);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165825_playlist.json");
        Radio165825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Carries the service's current track and state over to the new playlist and hands it to the service.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // When the service holds a playlist different from our old one but with the same content
        // as the new one, its current track is carried over. Its own index is used if it still
        // points at the item being played; otherwise the item is searched in the new list by
        // identity and then by uri.
        if ( audioService != null && newPlaylist != null ) {
            final Playlist backgroundPlaylist = audioService.getPlaylist();
            if ( backgroundPlaylist != null ) {
                Playlist.prepare();
                if ( ! backgroundPlaylist.matches(playlist) ) {
                    if ( ! backgroundPlaylist.isSameAs(newPlaylist) ) {
                        // A service playing some other playlist keeps it: nothing is handed over
                        // in that case.
                        return;
                    }
                    int index = backgroundPlaylist.getCurrentIndex();
                    if ( index == -1 || ! AudioItem.areSame(backgroundPlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Update the text based on what is currently playing.
     */
    private void updateNowPlaying() {
        // Acts only when the service holds this playlist. A null title view marks the title as
        // needing a refresh from the service, and the elapsed time falls back to "0:00" when the
        // position is -1.
        if( audioService != null && isPlayingCurrentPlaylist() ) {
            if ( audioService.isActive() ) {
                final String nowPlaying;
                if ( titleView == null ) {
                    nowPlaying = audioService.getNowPlayingText();
                    showTrackTitle(nowPlaying);
                }
                final int trackDuration = audioService.getPosition();
                final String duration = trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00";
                setCurrentTime(duration);

                if ( audioService.isPlaying() && currentTimeView != null) {
                    // Callbacks are removed before posting, so at most one progress chain runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                final String duration = "0:00";
                setCurrentTime(duration);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Respond to a track click by playing the track.
     */
    @Override
    public void onTrackClick(final int index) {
        // Negative indexes are ignored; a valid index is played through playTrack.
        if ( index < 0 ) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Add context menu items for this track.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        // Each item's id is the track index and its group is the action, which
        // onContextItemSelected decodes; the ringtone item also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    // =============================================================================================
    // AudioService broadcast receiver
    // =============================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change this display.
            if ( ! isPlayingCurrentPlaylist() ) return;

            if ( "com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action) ) {
                final String state = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // Paused stops blinking; Playing and Preparing start it and refresh the title or
                // time; Stopped resets progress to 0 and "0:00", shows the play button, and clears
                // any real title.
                switch ( AudioService.PlaybackState.valueOf(state) ) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if ( audioService != null ) {
                            final String title = audioService.getNowPlayingText();
                            showTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ( progressBar != null ) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if ( progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( progressBar != null ) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Example: statusText "Song" is cleared to "", while a statusText equal to
                        // the no_track placeholder is kept.
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                            showTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();

            } else if ( "com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( progressBar != null ) {
                    // A missing SEEK_POSITION counts as 0, shown as "0:00".
                    final int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ( "com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped with a real title
                // showing, the new text is replaced by "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                            nowPlaying = "";
                        }
                    }
                }
                showTrackTitle(nowPlaying);

            } else if ( "com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action) ) {
                // Nothing to do.
            } else if ( "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                // Error messages are shown in the title line; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }


    // =============================================================================================
    // SetRingtone broadcast receiver
    // =============================================================================================
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                // Nothing to do.
            } else if ( "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action) ) {
                // Nothing to do.
            }
        }
    }

    // =============================================================================================
    // Download manager broadcast receiver
    // =============================================================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Cache broadcasts are not handled here.
        }
    }


    /**
     * Set the text to show in the track title view.
     */
    private void showTrackTitle(final String title) {
        // The text is stored first so it is saved with the instance state even when no title view
        // exists yet.
        statusText = title;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        // The time view is looked up lazily because onStop drops the views it uses.
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(time);
        }
    }


    /**
     * Set the specified track as the current track and play it.
     */
    private void playTrack(final int index) {
        // The local index changes first; the item is then taken from the adapter, and without an
        // item or a service no play request is sent.
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ( audioItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing titleView makes updateNowPlaying fetch the title from the service again.
            titleView = null;
            if (audioService != null && serviceBound) {
                updateNowPlaying();
            } else {
                serviceBinding = true;
                // Without a bound service the same play intent is used to bind, and
                // onServiceConnected refreshes the display.
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Update the state of the buttons on the toolbar based on the state of playing/paused.
     * @param isPlaying	<code>true</code> if the player is playing now
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {

        // At most one of play and pause is visible; pause appears only while playing this screen's
        // playlist.
        final boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) {
            if ( isPlayingCurrent ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( isPlayingCurrent ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the playlist manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ( "com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or one with the same content as ours. Examples: no service gives
                // false, a service with another playlist gives false.
                boolean playCurrentTrack = ! ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) );
                // The loaded list keeps the repeat mode and shuffle mode in use before it arrived.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio165825_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    // The new list keeps the current repeat mode and gets the current shuffle mode, whatever
                    // was stored with it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    // The newly loaded list is saved back to the stored file.
                    savePlaylist();

                    if ( playCurrentTrack ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if ( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinker != null ) blinker.stop();
                    }
                }

            } else if ( "com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable stored file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ( "com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                // Same handover as a load, without saving, since expandPlaylist asks the manager
                // to save after expanding.
                boolean playCurrentTrack = ! ( audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist) );
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio165825_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    if ( playCurrentTrack ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();

            } else if ( "com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                // Nothing to do.

            } else if ( "com.zalrabex.music90s.radio.Radio165825.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // Only ERROR_EXPANDING needs handling here, by stopping the refresh progress.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if ( status != null ) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch ( playlistStatus ) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Builds an empty playlist with the same path and settings as onCreate, but without
        // tracks; the manager fills it from the resource array ids and saves it to the same file.
        final Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.Radio165825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165825_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(Radio165825.this);
        playlistBuilder.path = "Radio165825/radio_playlist_406541_432666_165825";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        final Playlist newPlaylist = playlistBuilder.build();
        Radio165825_PlaylistManager.setCurrentPlaylist(newPlaylist);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165825_track_files);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165825_track_titles);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165825_track_descriptions);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165825_track_types);
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165825_playlist.json");
        serviceIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }


    private void showRefreshAction() {
        // With the menu item present the progress view starts now; otherwise the flag makes
        // onCreateOptionsMenu start it later.
        boolean startProgressNow = true;
        if ( refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressNow = false;
        }
        refreshInProgress = startProgressNow;
    }

    private void hideRefreshAction() {
        if ( refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    // =============================================================================================
    // Track info via some async task
    // =============================================================================================

    /**
     * Returns whether the given address differs from the last bad one.
     */
    private boolean isNewHtml(final String html) {
        // A null address counts as not new, so such a stream shows empty info without a fetch.
        boolean isNew = html != null && ! html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * These static helpers reach this instance's track info state when given the activity.
     */
    static void showLiveTrackInfo(Radio165825 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165825 radio) {
        radio.loadTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165825 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio165825 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Shows the track information onscreen.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info) {
        // The task and pending item are cleared right away, while the dialog work is posted to the
        // main thread handler.
        loadTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != TrackInfo2.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune"; an empty song title leaves "Station".
                        trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A non-zero status shows as online; the block lists current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    // Artist, album and year are cleared, and the description comes from the item
                    // itself.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    // =============================================================================================
    // Cache status updater
    // =============================================================================================

    private CacheSyncTask cacheTask;

    /*
     * AsyncTask that keeps the audio cache in sync with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute, since doInBackground reads the playlist and services
         * through it.
         */
        Radio165825 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service there is nothing to sync, and false is
            // returned.
            if ( owner.playlist == null || owner.audioCacheService == null ) {
                if ( owner.playlist != null ) {
                    final AudioCacheService audio_cache = owner.audioCacheService;
                }
                return new Boolean(false);
            }
            boolean changed = false;

            final boolean hasWifi = NetworkState.isConnected();
            final boolean hasNetwork = NetworkState.isDownloadAllowed();
            if ( owner.audioService != null ) {
                // When the service plays another playlist, currentItem is the empty item, so no
                // row matches as current.
                final boolean backgroundService = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                final AudioItem currentItem = backgroundService ? owner.audioService.getCurrentItem() : AudioItem.empty();

                final int size = owner.playlist.size();
                for (int t = 0; t < size; t++) {
                    if ( isCancelled() ) break;
                    final AudioItem nowPlaying = owner.playlist.getItem(t);
                    if ( nowPlaying != null ) {
                        final String uri = nowPlaying.uri;
                        final boolean isCurrentItem = nowPlaying.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(uri) ) {
                            final CacheItem existingItem = owner.audioCacheService.getCacheItem(uri);
                            // A cached flag is cleared when NetworkState.isConnected is false or
                            // the file is gone; a downloaded but unflagged item is flagged when
                            // the file exists and reset to NONE otherwise.
                            if ( existingItem.cached ) {
                                if (! hasWifi || ! isFilePresent(owner, existingItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasWifi && isFilePresent(owner, existingItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            final CacheItem.CacheState existingState = existingItem.state;
                            // Queued items are downloaded when NetworkState.isDownloadAllowed is
                            // true; PLAYING or STREAMING rows that are no longer current become
                            // STOPPED.
                            if (hasNetwork && existingState == CacheItem.CacheState.QUEUED) { // Download any queued items, if possible
                                if ( nowPlaying.isDownloadable() && ! nowPlaying.type.isLiveStream() ) {
                                    owner.audioCacheService.downloadFile(nowPlaying.uri);
                                }
                            } else if ( existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING ) {
                                // Items that are no longer playing are marked as stopped
                                if ( ! backgroundService || ! isCurrentItem ) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (backgroundService && isCurrentItem) {
                            final boolean isPlaying = owner.audioService.isPlaying();
                            if (isPlaying) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                final boolean isPaused = owner.audioService.isPaused();
                                if (isPaused) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a player service only the cached flags are reconciled; queued downloads
                // and play states are left untouched.
                final int size = owner.playlist.size();
                for (int t = 0; t < size; t++) {
                    if ( isCancelled() ) break;
                    final AudioItem nowPlaying = owner.playlist.getItem(t);
                    if ( nowPlaying != null ) {
                        final String uri = nowPlaying.uri;
                        if (owner.audioCacheService.hasItem(uri)) {
                            final CacheItem existingItem = owner.audioCacheService.getCacheItem(uri);
                            if (existingItem.cached) {
                                if (! hasWifi || ! isFilePresent(owner, existingItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if ( existingItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                if (hasWifi && isFilePresent(owner, existingItem.fileName) ) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread; the list is redrawn only when something changed and the
            // task was not cancelled.
            final boolean changed = (Boolean) result;

            // If any items were changed, refresh the list
            if ( ! isCancelled() && changed ) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
