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
 * Implements the click listener for the transport buttons and the adapter's track-click and
 * context-menu listener interfaces; refreshList passes this activity to the PlaylistAdapter in
 * those roles, so the adapter calls back here with list positions.
 */
public class Radio81528 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    // Properties
    private static boolean enabled = true;
    /**
     * Index passed to StationNames; -1 means unset, and onCreate replaces it with
     * StationNames.getDefaultIndex so the share paths can fall back to the station's name when no
     * track text could be built.
     */
    int stationId = -1;

    // Parent checker
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Pending permission actions.
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this remembers which sound kind (1, 2 or 3) and which
     * playlist index to resume after a permission prompt returns. A value of -1 in both means
     * nothing is pending; every decline, cancel and completion path resets both to -1.
     */
    private int pendingPermissionTrack = -1;

    // Player type.
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Views.
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so savePlaylistState can read the first fully visible row and
     * restoreScrollPosition can scroll back to that row later.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily and set to null in onStop; the receivers and progressTask treat null as "no
     * seek bar" and then only update the time text.
     */
    private SeekBar seekBar;
    /**
     * Elapsed-time label; it is also the view that blinkTask hides and shows while paused and one
     * of the two views progressTask reposts itself on.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view; playTrack and onStop set it to null, and updateNowPlaying only pulls the
     * title from the service while it is null, so clearing it forces a title refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set by onCreateOptionsMenu only when a refresh action is wanted; while it is null,
     * showRefreshAction records the request in startProgressWhenReady instead of showing progress.
     */
    private MenuItem refreshMenuItem;

    // Colors.
    private int toolbarColor;
    /**
     * Starting value, used until applyToolbarColors replaces it from the toolbar theme or from the
     * color passed to onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    /**
     * Set in applyToolbarColors to the toolbar theme's accent color, falling back to textColor
     * when no toolbar theme is found.
     */
    private int tintColor = -536870913;

    // Service.
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; onStart
     * and playTrack only bind while it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Raised before bindService so onStart does not issue a second bind while the first connection
     * is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBinding = false;
    /**
     * The connection callback attaches the playback service, reconciles the activity's playlist
     * with the one the service holds, and runs any auto-play that was requested before the service
     * existed.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Called on the main thread once the bind completes; from here on the UI code can reach
        // the service through audioService.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get audio service binder and link to it.
            ServiceBinder binder = (ServiceBinder) service;
            // The service arrives through the binder's serviceReference rather than the binder
            // itself; the code below still tests audioService for null before each use.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // The UI is refreshed first so title, time and buttons reflect a service that was
            // already playing this playlist before the activity bound to it.
            updateNowPlaying();

            // A paused session of this same playlist restarts the blinking time label, so the
            // paused state stays visible after the activity comes back and rebinds.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            // Reconciles the two playlist copies: when the service already holds a non-empty list
            // that isSameAs the activity's, the service copy replaces the field because it carries
            // the live index and state; an empty or missing service list receives the activity's
            // list instead.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Keep the latest playlist from the service.
                        playlist = servicePlaylist;
                        // The playerType and auto-play assignments recur wherever this activity
                        // hands a playlist over; auto-play is left off here because playback, if
                        // any, is started explicitly by playTrack below.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Give the copy from the service to the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // Pointing the adapter at the service copy keeps the list rows and the
                            // playlist field on the same object, so later index changes show up in
                            // the list.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Give our playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we need to start play now.
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the launch intent's AutoPlayTrack extra; a value of
                    // 2, for example, plays index 2 once the service is bound and is then reset to
                    // -1 so a later rebind does not start it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // A pending auto-play without a specific index starts at the first track,
                    // index 0, and is then cleared.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            audioServiceBound = false;
        }
    };

    /**
     * While this is null the context-menu cache commands fall back to sending intents to
     * AudioCacheService instead of calling methods on it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * On connect it names the current cache file and preloads this station's own cache file; on
     * disconnect the bound flag and pendingCacheInfo are both cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set filenames.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio81528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The loops in CacheSyncTask.doInBackground check isCancelled on each item, so the cancel in
     * onStop ends them at the next playlist entry.
     */
    private CacheSyncTask cacheSyncTask;

    // dialogs
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; captured in onSaveInstanceState while the
     * dialog is open and reapplied by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the info dialog: showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as GettingTrackInfo so a recreated activity
     * still knows about the request, and its presence makes onCreate load the playlist with max
     * age 0.
     */
    AudioItem trackItem;
    /**
     * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it and
     * set the field back to null.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so onCreate can restore it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by isNewTrackHtml; when they are equal, no stream metadata
     * is requested and the dialog opens without it. It is carried through instance state under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;

    // Current playlist.
    private Playlist playlist;

    // Other flags and misc.
    private boolean playlistExpandable;
    /**
     * Request to start at index 0 once playlist and service are both present; onCreate resets it
     * to false, and refreshList or onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it and hideRefreshAction drops it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only when the
     * playlist can be expanded from the resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * These flags gate both the context menu entries and their handlers; with the values set here,
     * only sharing is offered among the sound and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Flipped by every blinkTask tick so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean titleBlinkOn = false;
    /**
     * Last text passed to setTrackTitle; the receivers compare it with the no_track string to
     * decide whether a stopped player should blank the title, and it is saved as StatusText.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Index requested by the launch intent, or -1; it is consumed by onServiceConnected or
     * refreshList, whichever first finds both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    private PendingLoader pendingCacheInfo;


    //*********************************************************************************************
    //
    // Method:      onReceive
    //
    // Description: Listener for the AudioCacheService.
    //
    //*********************************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    //*********************************************************************************************
    //
    // Method:      onReceive
    //
    // Description: Listener for the AudioService so we can update the UI to match the current
    //              player state.
    //
    //*********************************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts registered in onStart. Anything arriving while the service
         * is on a different playlist returns at once, so another station's player state never
         * moves these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action.
            String action = intent.getAction();

            // If it's something other than the track that's playing, just exit.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // STATE_CHANGED carries a PlaybackState constant name; valueOf needs an exact name, so
            // a missing or unknown STATE extra would throw inside this receiver.
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                // Player state changed.
                String stateText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                // If it's something we care about,
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                    // Playing and Preparing both stop the pause blink and force the label visible,
                    // because the blink may have left it in its invisible phase.
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Preparing also puts the service's now-playing text into the title and resets
                    // seek bar and time to zero, so the previous track's position is not shown
                    // while the next one prepares.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused starts the blink; a later Playing, Preparing or Stopped state stops
                    // it again and makes the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    // Stopped looks the seek bar up again because onStop may have set it to null,
                    // then resets position, time text and buttons.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it is not already the no_track text, so a
                        // "no track" message survives the stop while a real track title is
                        // removed.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Make sure the list is kept in sync as well.
                RecyclerView.Adapter adapter;
                // Every state change redraws the whole list so the row indicators follow the
                // player state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position changed.
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when absent; the same number drives the seek bar
                    // and the formatted time, so both always show one position.
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Without a seek bar, for example after onStop cleared it, the time label is
                    // still updated from the same extra.
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text changed.
                String trackTitle = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // A missing or empty title falls back to no_track. A real title is blanked when
                // the service reports Stopped and the current text is not no_track, the same rule
                // the Stopped state branch applies.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changed.
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
            {
                // Error.
                String errorText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // The service's error message replaces the title; a broadcast without a message
                // leaves the current title unchanged.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }


    //*********************************************************************************************
    //
    // Method:      onReceive
    //
    // Description: Listener for the SetRingtoneService so we can get some feedback from it.
    //
    //*********************************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action.
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    //*********************************************************************************************
    //
    // Method:      onReceive
    //
    // Description: Listen for PlaylistManager broadcast events.
    //
    //*********************************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the replies of the playlist manager service that loadPlaylist, expandPlaylist
         * and savePlaylist start; each reply is a separate action string.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action.
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // service_playlist is decided before the playlist field is replaced: true when the
                // service holds no list or holds one that isSameAs the outgoing list, false when
                // no service is bound. It says whether the service should receive the new list
                // below.
                boolean service_playlist;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        service_playlist = true;
                    }
                    else
                    {
                        service_playlist = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                else
                {
                    service_playlist = false;
                }

                // A loaded list keeps the current repeat mode. Shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeat_mode = Playlist.repeatModeOf(playlist);
                // Repeat is read from the outgoing playlist through Playlist.repeatModeOf so a
                // reload does not reset it; shuffle comes from getPlaylistMode, which also reads
                // the outgoing playlist when there is one.
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();

                // The manager returns its result through a static current-playlist slot rather
                // than in the broadcast; a null there leaves the field, the list and the service
                // untouched.
                Playlist new_playlist = Radio81528_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null)
                {
                    // Apply the current modes to the new playlist.
                    playlist = new_playlist;
                    // The loaded list gets the modes captured above, so a reload keeps the user's
                    // repeat and shuffle choices even though the file may carry others.
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // Called after the field is replaced, so syncServicePlaylist compares the
                    // service copy with the new list and carries the service's current track
                    // across.
                    syncServicePlaylist(playlist);

                    // Refresh so the user doesn't see an empty list.
                    refreshList();

                    // Save to persistent state.
                    savePlaylist();

                    // Update the audio service
                    if (service_playlist)
                    {
                        // Only reached when audioService was non-null at the check above, since
                        // service_playlist is false whenever no service is bound.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the now-playing display is refreshed and the pause blink
                    // restarted, matching what onServiceConnected does for a paused session.
                    updateNowPlaying();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to rebuilding the playlist from the bundled resource
                // arrays; the manager then replies with PLAYLIST_EXPANDED or an ERROR.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as the loaded case, with two differences: no savePlaylist call,
                // since expandPlaylist already asks the manager to save after expanding, and no
                // now-playing refresh.
                boolean service_playlist;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null)
                    {
                        service_playlist = true;
                    }
                    else
                    {
                        service_playlist = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                else
                {
                    service_playlist = false;
                }

                Playlist.RepeatMode repeat_mode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();

                Playlist new_playlist = Radio81528_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null)
                {
                    // Apply the current modes to the new playlist.
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);

                    // Refresh so the user doesn't see an empty list.
                    refreshList();

                    // Update the audio service
                    if (service_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress shown by expandPlaylist ends here whether or not a playlist
                // came back from the manager.
                hideRefreshAction();
            }
            else if ("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here, currently.
            }
            else if ("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Can get this when Save / Load / Expand fail.
                String playlistStatus =
                        intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING ends the refresh progress; failed saves and loads leave the
                // UI as it is. PlaylistStatus.valueOf throws on a status name it does not know.
                if (playlistStatus != null)
                {
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(playlistStatus);
                    switch (pmStatus)
                    {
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

    //*********************************************************************************************
    //
    // Method:      syncServicePlaylist
    //
    // Description: Hands a newly loaded playlist to the audio service, keeping the service's
    //              current track selected when it is still in the playlist.
    //
    //*********************************************************************************************
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist. With a service list that does
        // not match and is not the same playlist as the new one, it returns before handing
        // anything over, so an unrelated session in the service is left alone.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service copy with the new list; only a non-matching copy needs its
                // current track located again.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on in the new playlist.
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // The service copy's own index is trusted only if it still points at the item
                    // the service reports as current; otherwise the new list is searched by item
                    // and then by uri, and -1 results when the service has no current item.
                    if ((curIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(curIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Example: the service is on index 4 of its old copy, and that item
                            // sits at index 2 in the new list, so indexOf returns 2; an item found
                            // by neither search leaves -1 and the new list's index is not changed.
                            curIndex = newPlaylist.indexOf(serviceItem);
                            if (curIndex == -1)
                            {
                                curIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            curIndex = -1;
                        }
                    }

                    // Moving the new list's index to the playing track keeps a later next or
                    // previous one step from that track rather than from wherever the new list
                    // pointed.
                    if (newPlaylist.isValidIndex(curIndex))
                    {
                        // Change to the new index so any subsequent advance operation
                        // will move one spot from this one.
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // Copy the player state from the service.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list also takes the service's current player state, whether or not an index
            // was carried across, and then replaces the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for one item wrapped in the listening_to string: the title plus an
     * optional parenthesised album, artist and year, plus the uri for remote items. Title T with
     * album A and year Y gives "T (A, Y)"; with no title the bare uri is used, and with neither an
     * empty text is wrapped.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Construct a "now playing" string.
        String nowPlaying = "";
        if (item != null)
        {
            nowPlaying = item.title;
            // A missing title falls back to the uri alone; the album, artist and year details and
            // the remote suffix are only added in the titled branch below.
            if ((nowPlaying == null) || (nowPlaying.length() == 0))
            {
                nowPlaying = item.uri;
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = "";
                }
                else
                {
                    nowPlaying = item.uri;
                }
            }
            else
            {
                // Build title based on what we have (album, artist, and year).
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumValid = ((album != null) && (album.length() > 0));
                boolean artistValid = ((artist != null) && (artist.length() > 0));
                boolean yearValid = ((year != null) && (year.length() > 0));
                // The details appear in the order album, artist, year, joined by a comma and a
                // space; for example artist R and year Y without an album give " (R, Y)" after the
                // title.
                if (albumValid || artistValid || yearValid)
                {
                    nowPlaying += " (";
                    if (albumValid)
                    {
                        nowPlaying += album;
                        if (artistValid)
                        {
                            nowPlaying += ", " + artist;
                        }
                        if (yearValid)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (artistValid)
                        {
                            nowPlaying += artist;
                            if (yearValid)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (yearValid)
                        {
                            nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }

                // Handle streams.
                if (item.isRemote())
                {
                    // If we have a title, add a space, then put the URI.
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    // For remote items the uri follows after one space, so title T with remote uri
                    // U gives "T U", or "T (A) U" when an album is known.
                    nowPlaying += item.uri;
                }
            }
        }
        // The built text, including an empty one, is always passed through the listening_to format
        // string before returning.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Runs the sound action for a track once external storage write permission is held, otherwise
     * asks for it. Types 1, 2 and 3 mean ringtone, notification and alarm, and the type doubles as
     * the permission request code that onRequestPermissionsResult switches on.
     */
    private void setAsSound(int type, int track)
    {
        final int Permission_SettingsSound = 1;

        // Save pending action.
        pendingPermissionType = type;
        // The pending pair is stored first because the permission result arrives later in a
        // separate callback that only carries the request code.
        pendingPermissionTrack = track;

        // Verify permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirmation dialog explains the request and only OK
            // issues it; Cancel, any other button or dismissing the dialog clears the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                // Show confirmation.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which equals type
                                // here, so the result handler knows which sound kind was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio81528.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Make the call.
            switch (type)
            {
                // The local constant names type 1; types 2 and 3 select notification and alarm.
                // Any other type starts nothing but still clears the pending pair below.
                case Permission_SettingsSound:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this station's saved playlist file, accepting it
     * only up to maxAgeMillis old; the answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while restoring track info and
     * 86400000 ms, one day, otherwise, as does onRestart.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;
        intent = new Intent("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.LOAD", null, this,
                Radio81528_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio81528_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    //*********************************************************************************************
    //
    // Method:      showTrackInfo
    //
    // Parameters:
    //      item   - track the info belongs to
    //      result - stream metadata, if any
    //
    // Description: Shows track info for the given track.
    //
    //*********************************************************************************************
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // Clearing the task and item first marks the fetch as finished, so the progress dialog's
        // cancel handler no longer finds a task to cancel once results are in.
        infoTask = null;
        trackItem = null;

        if (handler != null)
        {
            // The dialog work is posted to handler, which was created with the activity on the
            // main thread, so this method can be reached from a task's completion path and still
            // touch views there.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the current dialog.
                    removeDialog(3);

                    // After the progress dialog (id 3) is removed, the platform line separator is
                    // used to join the title and each metadata line.
                    String newline = System.getProperty("line.separator");

                    // Populate string parts.
                    if ((result != null) && (result != TrackInfo2.empty()))
                    {
                        // With metadata, the song title goes after a blank line under the item
                        // title, and status, current and unique listeners, peak, max and bitrate
                        // each take one line of trackInfoShoutcast. Title T with song S becomes T,
                        // two line breaks, then S.
                        String desc = result.getSongTitle();
                        String title = item.title;
                        if (desc.length() > 0)
                        {
                            title += newline + newline +
                                    result.getSongTitle();
                        }
                        trackInfoTitle = title;

                        String shoutcast = "";

                        // A non-zero status selects the online text and zero the offline text.
                        String status = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += status;

                        String line =
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners);
                        shoutcast += newline + line;

                        line = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcast += newline + line;

                        line = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcast += newline + line;

                        line = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        shoutcast += newline + line;
                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        // Without metadata only the item's title is shown; trackInfoShoutcast is
                        // empty, so onPrepareDialog hides that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared in both branches, so those sections stay
                    // hidden in the dialog this method opens; the description comes from the item
                    // itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A dialog opened from here starts scrolled to the top; a non-zero offset only
                    // comes back through instance state after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) creates the info dialog on first use and always runs
                    // onPrepareDialog, which copies the fields set above into the views.
                    showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-visible static entry points for code holding a Radio81528 reference; each forwards
     * to one private member of the given instance.
     */
    static void showLiveTrackInfo(Radio81528 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio81528 radio) {
        radio.infoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio81528 radio) {
        radio.trackItem = null;
    }

    static void resetTrackInfoScroll(Radio81528 radio) {
        radio.trackInfoScrollY = 0;
    }

    //**********************************************************************************************
    //
    // Method:      setPlaylistMode
    //
    // Description: Sets the playlist shuffle mode.
    //
    //**********************************************************************************************
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The shuffle mode goes to both the activity's copy and the service's copy, which may be
        // separate objects, and is stored as PLAYLIST_MODE in getPrefs; a null or empty toastText
        // skips the toast, which is how the options menu calls it.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast is
                // shown and the method returns.
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }


    //**********************************************************************************************
    //
    // Method:      setRepeatMode
    //
    // Description: Sets the playlist repeat mode.
    //
    //**********************************************************************************************
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Repeat goes to the service through setRepeatMode rather than by editing the service's
        // playlist, then to the local copy, and is stored as REPEAT_MODE; a null or empty
        // toastText skips the toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }


    //**********************************************************************************************
    //
    // Method:      showConfirmDialog
    //
    // Description: Shows a confirmation dialog.
    //
    //**********************************************************************************************
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument; a back
        // press or a tap outside the dialog goes to cancelListener instead of the button listener.
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    //**********************************************************************************************
    //
    // Method:      updatePlayPauseButtons
    //
    // Description: Updates the play and pause buttons for the current playlist.
    //
    //**********************************************************************************************
    private void updatePlayPauseButtons(boolean playing)
    {
        // The caller's flag is combined with isPlayingThisPlaylist, so a service playing another
        // station's list still shows the play button here. When both buttons exist, exactly one of
        // them is visible.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null)
        {
            // Buttons are looked up on first use and cached; a layout without them is skipped
            // silently.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri passes.
     */
    private boolean isNewTrackHtml(String html)
    {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    //**********************************************************************************************
    //
    // Method:      requestWriteSettingsPermission
    //
    // Description: Request permission to write to system settings.
    //
    //**********************************************************************************************
    private void requestWriteSettingsPermission(final int type, final int track)
    {
        // Save pending action.
        pendingPermissionType = type;
        // Stores the pending pair, then asks for confirmation; OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult resumes the action
        // from the stored pair. Cancel or dismissal clears it.
        pendingPermissionTrack = track;

        // Show confirmation.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                                new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the write-settings screen scoped to this
                        // application rather than the general list.
                        intent.setData(
                                Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    //**********************************************************************************************
    //
    // Method:      showToast
    //
    // Description: shows text in a toast popup.
    //
    //**********************************************************************************************
    private void showToast(String toastText)
    {
        // Empty or null text shows nothing. One Toast is created on first use and then reused with
        // new text, so quick mode changes replace the visible message instead of queueing more
        // toasts.
        if ((toastText != null) && (toastText.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    //**********************************************************************************************
    //
    // Method:      applyToolbarColors
    //
    // Description: Applies the correct icon and text colors based on the toolbar background color.
    //
    //**********************************************************************************************
    private void applyToolbarColors(int titleTextColor)
    {
        // Update colors.
        if (titleTextColor == -1)
        {
            // A titleTextColor of -1 means the text color is taken from the toolbar theme; any
            // other value is used as given. If the theme lookup returns 0 in the -1 case,
            // textColor keeps its previous value.
            int themeResourceId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        themeResourceId));
            }
        }
        else
        {
            this.textColor = titleTextColor;
        }

        // tintColor starts as the text color and is replaced by the theme's accent color whenever
        // a toolbar theme is found.
        this.tintColor = this.textColor;

        int themeResourceId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeResourceId != 0)
        {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,
                    themeResourceId), this.textColor);
        }

        // Update icons.
        ImageView playView = findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts take the same color. Missing views are
        // skipped.
        if (playView != null)
        {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        // Update text.
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.textColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(this.textColor);
        }

        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //**********************************************************************************************
    //
    // Method:      setAsRingtone
    //
    // Parameters:
    //      index - Index of sound to set (zero-based).
    //      type  - Ringtone type.
    //
    // Description: Uses a processing service to set a given item as a ringtone.
    //
    //**********************************************************************************************
    private void setAsRingtone(int index, int type)
    {
        // Do we have an external storage?
        if (isExternalStorageMounted())
        {
            // Checks run in order: mounted storage, a playlist, a valid index, not a live stream,
            // and for TYPE_RINGTONE a phone radio. The first failure shows a long toast and stops;
            // otherwise SetRingtoneService receives the item, the playlist folder and the type.
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Get selected item.
            AudioItem item = null;
            // An out-of-range index leaves item null and produces the same error toast as a null
            // entry in the playlist.
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                // Live streams cannot be used as a sound; the toast names the requested kind
                // through getRingtoneTypeName.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone radio.
                    if (!(hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent;
                        // The work is delegated to SetRingtoneService; its outcome arrives as a
                        // broadcast that SetRingtoneReceiver listens for.
                        setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtoneIntent);
                    }
                }
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Looks the label up on first use and does nothing when the layout has no time view.
     */
    private void setTimeText(String time)
    {
        // Set UI text if the views exist.
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    //**********************************************************************************************
    //
    // Method:      playTrack
    //
    // Parameters:
    //      index - Index of track to play.
    //
    // Description: Requests the AudioService to play the given track.
    //
    //**********************************************************************************************
    private void playTrack(int index)
    {
        // Update playlist current track.
        if (playlist != null)
        {
            // The playlist index moves first, so the list selection changes even when no service
            // is bound and nothing can be started.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter at the same index; a null adapter, a null item or a
        // missing service means no play command is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play intent carries TRACK_INDEX and is delivered with startService, so the
            // service receives it as a start command and not through the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying call take the title
            // from the service.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind and onServiceConnected then
            // refreshes the UI; when bound, the refresh happens right away.
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }


    private void setTrackTitle(String title)
    {
        // statusText is recorded even when no title view exists, because the receivers compare
        // against it and onSaveInstanceState stores it.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    //**********************************************************************************************
    //
    // Method:      getRingtoneTypeName
    //
    // Parameters:
    //      type - Type ID to get name for.
    //
    // Returns:     Type name for a given ID.
    //
    // Description: Returns the name of a ringtone type.
    //
    //**********************************************************************************************
    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to their display strings; any other value throws
        // IllegalArgumentException, so callers pass only those three types.
        int resId;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }


    //**********************************************************************************************
    //
    // Method:      getEventName
    //
    // Description: Gets the lower-case event name for the activity.
    //
    //**********************************************************************************************
    private static String getEventName()
    {
        // Lower-cases the fixed type name and appends "_event", always giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    private void expandPlaylist()
    {
        // Rebuilds the playlist from the bundled resource arrays: the manager's current playlist
        // is seeded with the builder's result (path, shuffle, repeat OFF, owner class), then the
        // EXPAND intent names the four arrays and the json file and asks for a save afterwards.
        // Progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio81528_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio81528/radio_playlist_406541_432666_81528";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is always OFF here; PlaylistManagerReceiver reapplies the previous repeat mode
        // when the expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio81528_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81528_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81528_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81528_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81528_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio81528_playlist.json");
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }


    //**********************************************************************************************
    //
    // Method:      refreshList
    //
    // Description: Refreshes the list adapter and starts any pending auto-play.
    //
    //**********************************************************************************************
    private void refreshList()
    {
        // Without a recycler view nothing happens, including any pending auto-play.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only point the existing adapter at the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio81528);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Force the adapter.
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored on every refresh, from the listIndex that
        // savePlaylistState wrote.
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null))
        {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist; a paused session of this same playlist stays paused. Example:
            // autoPlayTrack 3 with the service paused on another list plays index 3. The request
            // is cleared whether or not it played.
            if (autoPlayTrack >= 0)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!playing)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                // autoPlayPending follows the same rule with index 0.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!playing)))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Returning here leaves autoPlayPending unchanged, so a request made while the
                // playlist or the service was missing can still be honoured by a later call.
                return;
            }
        }
        else
        {
            return;
        }
        // Reached only after one of the auto-play branches above has run.
        autoPlayPending = false;
    }


    private SharedPreferences getPrefs()
    {
        // Preferences file shared by name for the shuffle and repeat modes; the scroll position
        // and player state go to this activity's own getPreferences file instead.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity",
                MODE_PRIVATE);
    }


    //**********************************************************************************************
    //
    // Method:      getPlaylistMode
    //
    // Description: Gets the playlist shuffle mode.
    //
    //**********************************************************************************************
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            // The shuffle mode comes from the local playlist when there is one, else from the
            // service, else SEQUENTIAL.
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    private void restoreScrollPosition()
    {
        // Get saved information.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Get list index.
            int index = prefs.getInt("listIndex", 0);
            // listIndex defaults to 0, the top row, when nothing was saved yet.
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylistState()
    {
        // Get list index.
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            // Save preference values.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Player state and current index are written only when a playlist exists;
                        // listIndex is written regardless.
                        edit.putString("playerState",
                                playlist.playerState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is attached, this activity has a playlist, and the service's
        // list isSameAs it; it says nothing about whether audio is actually playing.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings grant to check, so the answer is
        // true; from M on it asks Settings.System.canWrite.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    private boolean hasPhoneService()
    {
        // Assumes a phone is present when the telephony service is unavailable; otherwise
        // PHONE_TYPE_NONE means the device has no telephony.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts as available; read-only or removed storage gives
        // false.
        boolean mExternalStorageAvailable;
        mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows the progress; if the menu is not built
        // yet, the request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Show the progress once the menu item exists.
            startProgressWhenReady = true;
        }
    }


    /**
     * Collapses the progress and drops any deferred request, so a menu created afterwards does not
     * show progress that has already ended.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    private void updateNowPlaying()
    {
        // Updates nothing unless the service is on this playlist. An active service sets the title
        // only when no title view is cached, shows the position with -1 as 0:00, and while playing
        // schedules progressTask one second out; an inactive one shows 0:00.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            // Set track title.
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    // Only an uncached title view is filled from the service, so titles set by the
                    // receivers are not overwritten on every update.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Set time text.
                int position = audioService.getPosition();
                String timeText;
                if (position != -1)
                {
                    timeText = TimeFormatter.format(position);
                }
                else
                {
                    timeText = "0:00";
                }
                setTimeText(timeText);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing the callback before posting keeps a single pending progressTask
                        // on this view, so repeated calls do not start several polling loops.
                        timeCurrentView.removeCallbacks(progressTask);
                        timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private void savePlaylist()
    {
        // The SAVE intent names this station's json file; the reply comes back to
        // PlaylistManagerReceiver as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.action.SAVE", null, this,
                Radio81528_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio81528_playlist.json");
        // The playlist travels to the manager through its static current-playlist slot, which must
        // be set before the intent is sent.
        Radio81528_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Each tick shows the time label when titleBlinkOn is set and hides it otherwise, then flips
     * the flag; callers stop it and force the label visible whenever playback resumes, prepares or
     * stops.
     */
    private BlinkController blinkTask =
            new BlinkController(new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE
                                : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });


    /**
     * Created with the activity on the main thread; showTrackInfo and the id 3 dialog preparation
     * post their UI work to it.
     */
    private final Handler handler = new Handler();


    /**
     * Polls the service position once a second while it is playing, updating seek bar and time; it
     * reposts itself on the seek bar when there is one, else on the time label, and stops
     * reposting once the service is not playing.
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar as it is, while the label
                        // shows 0:00.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing means a pause or stop ends the polling;
                    // updateNowPlaying starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTask, 1000);
                    }
                }
                else
                {
                    int position;
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.postDelayed(progressTask, 1000);
                        }
                    }
                }
            }
        }
    };


    //**********************************************************************************************
    //
    // Method:      onClick
    //
    // Parameters:
    //      view - Clicked view.
    //
    // Returns: No value.
    //
    // Description: Handles the player control buttons.
    //
    //**********************************************************************************************
    @Override
    public void onClick(View view)
    {
        // Dispatches the control buttons by view id; a null view is ignored.
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the activity's playlist to the service and sends a play command
                    // for the playlist's current index, or 0 without a playlist, with PLAYER_TYPE
                    // 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on this playlist, previous is sent to the service; otherwise
                // only the local index moves and the list redraws, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                // Next follows the same split as previous; the local advance passes
                // AdvanceReason.MANUAL to the playlist.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
                // than SEQUENTIAL counts as on and switches to SEQUENTIAL, with a toast of the new
                // state.
                Playlist.ShuffleMode psnew_mode = getPlaylistMode();
                if (psnew_mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast at each step.
                Playlist.RepeatMode newMode = Playlist.repeatModeOf(playlist);
                switch (newMode)
                {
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

    //**********************************************************************************************
    //
    // Method:      onTrackClick
    //
    // Parameters:
    //      position - Position of the clicked track.
    //
    // Description: Plays the clicked track.
    //
    //**********************************************************************************************
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //**********************************************************************************************
    //
    // Method:      onCreateTrackContextMenu
    //
    // Parameters:
    //      menu - Context menu.
    //      pos  - Position that triggered the context menu.
    //
    // Returns:     No value.
    //
    // Description: Creates the context menu for the current queue item.
    //
    //**********************************************************************************************
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos)
    {
        // Each entry stores the list position as its item id and the action as its group id, which
        // onContextItemSelected decodes: group 6 is track info, 1 to 3 the sound kinds and 4
        // share. An invalid position adds nothing.
        if ((playlist != null) && (playlist.isValidIndex(pos)))
        {
            AudioItem item;
            item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same condition setAsRingtone checks
            // before starting the service.
            if ((ringtoneEnabled) && (hasPhoneService()))
            {
                menu.add(1, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, pos, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, pos, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //**********************************************************************************************
    //
    // Method:      onCreateDialog
    //
    // Parameters:
    //      id - Dialog id.
    //
    // Returns:     The created dialog.
    //
    // Description: Creates the track info and progress dialogs.
    //
    //**********************************************************************************************
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 builds the info dialog around a freshly inflated view kept in trackInfoView for
        // onPrepareDialog; id 3 builds an indeterminate progress dialog whose cancel aborts the
        // running info task. Any other id goes to the superclass.
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // trackInfoView is replaced whenever the dialog is created again, so
                // onPrepareDialog always fills the view of the current dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // removeDialog discards the cached progress dialog so the next request
                        // creates a new one; without a running task the cancel has no further
                        // effect.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }


    //**********************************************************************************************
    //
    // Method:      onContextItemSelected
    //
    // Parameters:
    //      item - Selected menu item.
    //
    // Returns:     True if the selection was handled.
    //
    // Description: Handles selection of the track context menu items.
    //
    //**********************************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 is not one of this activity's entries and goes to the superclass;
        // otherwise the id is the playlist position and the group id picks the action.
        boolean handled = true;
        int id = item.getItemId();
        if (id == -1)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            int index = id;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Track info remembers the item and opens the progress dialog; preparing dialog id
                // 3 in onPrepareDialog starts the fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(index);
                        if (info != null)
                        {
                            trackItem = info;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Each sound entry checks its feature flag again, then goes to setAsSound when
                // system settings are writable, or first through the write-settings prompt.
                // Example: group 2 at position 5 calls setAsSound(2, 5) or
                // requestWriteSettingsPermission(2, 5).
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSound(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSound(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSound(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Shares the selected item's now-playing text as plain text; a missing playlist or
                // item shows an error toast and no share sheet opens.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem;
                            selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String nowPlaying = "";
                                nowPlaying = buildNowPlayingText(selectedItem);
                                // An empty built text falls back to the station's name from
                                // StationNames inside the same listening_to format.
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download-and-play for a downloadable item that is not a live stream: a play
                // intent for this playlist, index, title and manager prefix is wrapped in a
                // PendingIntent and handed to the cache service as the autoplay intent of the
                // download.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(index);
                        if ((info != null) && (info.isDownloadable()) && (!info.type.isLiveStream()))
                        {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.nextId(). PendingIntent identity ignores extras, so a
                            // reused code would return an earlier PendingIntent carrying its old
                            // track index.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;

                            String track_title = info.title;

                            // Playlist mode.
                            Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                    null, Radio81528.this, AudioService.class);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
                                    3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio81528_PlaylistManager.getActionPrefix());
                            if ((track_title != null) && (!track_title.isEmpty()))
                            {
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE",
                                        track_title);
                            }
                            // A second PendingIntent, which loads this station's json file through
                            // the playlist manager, travels in PLAYLIST_LOAD_INTENT with its own
                            // request code.
                            Intent frompm = Radio81528_PlaylistManager.createLoadIntent(Radio81528.this,
                                    "Radio81528_playlist.json");
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio81528.this,
                                            IdGenerator.nextId(),
                                            frompm, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    Radio81528.this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // Without a bound cache service the download goes out as a
                                // DOWNLOAD intent with AUTOPLAY true; with one, download is called
                                // directly with the same PendingIntent.
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.zalrabex.music90s.radio.extra.FROM_URI",
                                            info.uri);
                                    downloadIntent.putExtra(
                                            "com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    audioCacheService.download(info.uri, false, true,
                                            playPendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same eligibility test as download-and-play, with AUTOPLAY
                // false in the intent or downloadFile on the bound service.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(index);
                        if ((info != null) && (info.isDownloadable()) && (!info.type.isLiveStream()))
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.FROM_URI",
                                        info.uri);
                                downloadIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.downloadFile(info.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it this entry does
                // nothing.
                case 13:
                {
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem info = playlist.getItem(index);
                        if (info != null)
                        {
                            audioCacheService.cancelDownload(info.uri);
                        }
                    }
                    break;
                }
                // Both groups play the track at the given position, the same as a tap on the row.
                case 14:
                case 15:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, and stop in the next group, act only when the position is the current
                // track of the list the service holds; otherwise nothing is sent.
                case 16:
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17:
                {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Clears an entry's cached size: the service's current track is stopped first and
                // then reset to size 0 if the cache service is bound; any other track is reset
                // directly when bound. The list redraws only when one of these paths ran.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean clearedCaching = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            // If it's the service's current item, stop it first.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            clearedCaching = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            clearedCaching = true;
                        }
                        if (clearedCaching)
                        {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or with a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem info = playlist.getItem(index);
                        if (info != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.FROM_URI",
                                        info.uri);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(info.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return handled;
    }


    //**********************************************************************************************
    //
    // Method:      onOptionsItemSelected
    //
    // Parameters:
    //      item - Selected menu item.
    //
    // Returns:     True if the selection was handled.
    //
    // Description: Handles selection of a menu option.
    //
    //**********************************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts false; the cases that leave it false, including both shuffle entries and
        // the repeat entries without a playlist, fall through to the superclass afterwards.
        boolean handled= false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Build now playing.
                String nowPlaying = "";
                // With an active service the share text is its now-playing text wrapped in
                // listening_to, unless empty or no_track, plus the stream uri for a remote item;
                // otherwise it is built from the playlist's current item.
                if ((audioService != null) && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playerItem = audioService.getCurrentItem();
                    if ((playerItem != null) && playerItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += playerItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem selectedItem;
                        selectedItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(selectedItem);
                    }
                }
                // Empty text falls back to the station name, so the share sheet always receives
                // some text.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode psnew_mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(psnew_mode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode psnew_mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(psnew_mode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before expandPlaylist replaces the list, so refreshList
            // can scroll back to the same row.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Loads the content ad into contentAdLayout after the superclass's delayed ad work.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress before returning the superclass's retained
        // object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The request codes are the sound types that setAsSound passed; a granted first result
        // resumes setAsRingtone with the stored track, and an empty result array means the request
        // was cancelled.
        final int PERMISSION_REQUEST_SOUND_SETTINGS = 1;
        final int PERMISSION_REQUEST_SOUND_NOTIFICATION = 2;
        final int PERMISSION_REQUEST_SOUND_ALARM = 3;

        switch (requestCode)
        {
            case PERMISSION_REQUEST_SOUND_SETTINGS:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SOUND_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SOUND_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared after every result, including requests handled by the
        // superclass and denied ones.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    //*********************************************************************************************
    //
    // Method:      onActivityResult
    //
    // Description: Continues a pending sound action after returning from the write settings
    //              screen.
    //
    //*********************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // resultCode is not consulted, canWriteSettings is checked directly. If writing is now
        // allowed, the stored action goes back through setAsSound, which next checks storage
        // permission; otherwise the pending pair is dropped.
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                    {
                        setAsSound(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //********************************************************************************************
    //
    // Method:      onRestoreInstanceState
    //
    // Description: Restores the activity instance whenever the activity is being re-initialized
    //              from a previous saved state.
    //
    //********************************************************************************************
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //********************************************************************************************
    //
    // Method:      onRestart
    //
    // Description: Called after the activity has been stopped, just prior to being started again.
    //
    //********************************************************************************************
    @Override
    protected void onRestart()
    {
        // Returning to an expandable playlist refreshes ads and reconciles with the manager: an
        // EXPANDED status runs the expansion again, a SAVED one reloads the file if it is at most
        // one day old.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus;
            playlistStatus = Radio81528_PlaylistManager.getStatus(Radio81528.this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }


    //********************************************************************************************
    //
    // Method:      onResume
    //
    // Description: Called when the activity will start interacting with the user.
    //
    //********************************************************************************************
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //********************************************************************************************
    //
    // Method:      onSaveInstanceState
    //
    // Description: Saves all relevant activity instance state.
    //
    //********************************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything needed to rebuild the info dialogs, the title and the refresh action is
        // written here and read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);

        // Store show info data.
        if (trackItem != null)
        {
            // A pending info request is saved as GettingTrackInfo; onCreate treats its presence as
            // a reason to load the playlist with max age 0.
            outState.putParcelable("GettingTrackInfo", trackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise
        // TrackInfoScrollY is absent and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreateOptionsMenu rebuild the refresh item and its progress after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    //********************************************************************************************
    //
    // Method:      onStart
    //
    // Description: Called when the activity is becoming visible to the user.
    //
    //**********************************************************************************************
    @Override
    public void onStart()
    {
        // The player type preference is read on every start; the bind is then skipped while one is
        // pending or already established.
        super.onStart();

        // Get the user's preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with PLAYER_TYPE 3 both creates the service if needed and connects
        // audioConnection; onServiceConnected takes over from there.
        if (!audioServiceBound)
        {
            if (!audioServiceBinding)
            {
                audioServiceBinding = true;
                Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
                        3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Set up a listener for player broadcast intents.
        if (audioServiceReceiver == null)
        {
            // Create listener arrays.
            IntentFilter filter;
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and sets the field back to null, so each start registers one of each.
            filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            // Create listener arrays.
            IntentFilter filter;
            filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Create listener arrays.
            IntentFilter filter;
            filter = new IntentFilter("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio81528.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the player is running, update it.
        updateNowPlaying();
    }


    //********************************************************************************************
    //
    // Method:      onStop
    //
    // Description: Called when the activity is no longer visible to the user, because another
    //              activity has been resumed and is covering this one.  This may happen because
    //              one activity is being started on top of another, an existing activity is being
    //              brought in front of this one, or this one is being destroyed.
    //
    //********************************************************************************************

    @Override
    public void onStop()
    {
        // An expandable playlist is saved unless the manager reports it is already saving or
        // expanding it.
        super.onStop();

        // Save the current playlist.
        if (playlistExpandable)
        {
            if (!Radio81528_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stop listening for changes to the service.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blow away "no longer valid" views.
        trackTitleView = null;
        // The cached title view and seek bar are dropped and looked up again when needed; the
        // receivers and progressTask handle a null seek bar.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles every playlist item's cache entry with the files on disk and with the player:
     * doInBackground rewrites flags and states through the cache service off the main thread, and
     * onPostExecute redraws the list when anything changed. It reads the playlist and both
     * services through its radio field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio81528 radio;

        @Override
        protected void onCancelled()
        {
        }

        //******************************************************************************************
        //
        // Method:      doInBackground
        //
        // Description: Brings the cache states of the playlist items in line with the cached
        //              files and the player state.
        //
        //******************************************************************************************
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // modified records whether any cache entry was written, so onPostExecute knows whether
            // to redraw.
            boolean modified = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                // wifi, from NetworkState.isConnected, gates the file-existence checks; mobile,
                // from isDownloadAllowed, gates starting queued downloads.
                boolean wifi = NetworkState.isConnected();
                boolean mobile = NetworkState.isDownloadAllowed();
                int count, i;
                if (radio.audioService != null)
                {
                    // curItem is the service's current item only when the service is on this
                    // playlist; otherwise AudioItem.empty() is compared, and currentTrack is only
                    // used together with playing.
                    boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem curItem = (playing ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    count = radio.playlist.size();
                    modified = false;
                    for (i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String track = item.uri;
                        boolean currentTrack = item.isSameAs(curItem);
                        if (radio.audioCacheService.hasItem(track))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(track);
                            // An entry marked cached keeps its flag only when wifi is connected
                            // and its file exists; otherwise the flag is cleared. Example: a
                            // cached entry whose file was deleted gets setItemFlag(track, false).
                            if (cacheItem.cached)
                            {
                                boolean downloaded = false;
                                if (wifi)
                                {
                                    if ((radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists()))
                                    {
                                        downloaded = true;
                                    }
                                }
                                if (!downloaded)
                                {
                                    radio.audioCacheService.setItemFlag(track,
                                            false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry that is not flagged is flagged when its file
                                // is found, or reset to NONE when not; either way the entry counts
                                // as modified.
                                boolean downloaded = false;
                                if (wifi)
                                {
                                    if ((radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists()))
                                    {
                                        downloaded = true;
                                    }
                                }
                                if (downloaded)
                                {
                                    radio.audioCacheService.setItemFlag(track,
                                            true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemStatus(
                                            track, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // QUEUED entries start downloading when downloads are allowed and the
                            // item is downloadable; the state checked is the one read before the
                            // writes above.
                            CacheItem.CacheState state = cacheItem.state;
                            if (mobile && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable())
                                {
                                    // Live streams are never downloaded.
                                    if (!item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.downloadFile(track);
                                    }
                                }
                            }
                            else
                            {
                                // A PLAYING or STREAMING entry that is not the current track of
                                // the service's session is marked STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!playing) || (!currentTrack))
                                    {
                                        radio.audioCacheService.setItemStatus(track,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                        // The current track of this playlist is then marked STREAMING, PLAYING or
                        // PAUSED from the service, whether or not it already had a cache entry.
                        if (playing && currentTrack)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setItemStatus(track,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemStatus(track,
                                            CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setItemStatus(track,
                                        CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the cached flags and DOWNLOADED states are
                    // checked; play states and queued downloads are left as they are.
                    count = radio.playlist.size();
                    modified = false;
                    for (i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String track = item.uri;
                        if (radio.audioCacheService.hasItem(track))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(track);
                            if (cacheItem.cached)
                            {
                                boolean downloaded = false;
                                if (wifi)
                                {
                                    if ((radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists()))
                                    {
                                        downloaded = true;
                                    }
                                }
                                if (!downloaded)
                                {
                                    radio.audioCacheService.setItemFlag(track,
                                            false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean downloaded = false;
                                if (wifi)
                                {
                                    if ((radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(cacheItem.fileName))
                                                    .exists()))
                                    {
                                        downloaded = true;
                                    }
                                }
                                if (downloaded)
                                {
                                    radio.audioCacheService.setItemFlag(track,
                                            true);
                                }
                                else
                                {
                                    radio.audioCacheService.setItemStatus(
                                            track, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return modified;
        }


        //******************************************************************************************
        //
        // Method:      onPostExecute
        //
        // Parameters:
        //      modified - Whether any cache state was changed.
        //
        // Description: Forces an update of the recycler if any cache state changed.
        //
        //******************************************************************************************
        @Override
        protected void onPostExecute(Boolean modified)
        {
            // Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled())
            {
                if (modified)
                {
                    if (radio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter;
                        adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio81528_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean result;
        // Delegates to the shared static parentChecker with the fixed "material" argument.
        result = parentChecker.isReachable(this, "material");
        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected void setContentView()
    {
        // Uses the shared audio_main layout; onCreate later fills its music_controls stub with the
        // radio controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int titleTextColor)
    {
        // An accentColor of -1 leaves the control bar's background as it is; any other value
        // becomes its background color. The title color is always passed to applyToolbarColors,
        // where -1 means "use the theme".
        if (accentColor != -1)
        {
            toolbarColor = accentColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained before anything else, because onStart, which follows
        // onCreate, registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio81528_activity_title);

        // Get root view.
        ViewStub stub;
        // The music_controls stub is replaced by the radio_controls layout before the buttons
        // below are looked up by id, so the buttons are found in the inflated layout.
        stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Set the resource for the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID lets the inflated layout keep its own id.
            stub.setInflatedId(View.NO_ID);

            // Inflate the layout; hide the stub if that fails.
            View internalView = stub.inflate();
            if (internalView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach listeners.
        if (playButton == null)
        {
            // Each button is looked up only if not cached yet and gets this activity as click
            // listener; a missing button is skipped.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the UI.
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // content updates do not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
        {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Get saved state information.
        boolean startAds = false;
        if (savedInstanceState != null)
        {
            // Restores the info dialog state written by onSaveInstanceState; a non-null
            // GettingTrackInfo item sets startAds, which makes the playlist load below use a max
            // age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackItem != null)
            {
                startAds = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restoring the title through setTrackTitle also puts statusText back in place for
                // the receivers.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process the launch intent.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // AutoPlayTrack is read only on a fresh start, so a recreated activity does not repeat
            // the launch request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false; only autoPlayTrack carries a launch request into
        // onServiceConnected or refreshList.
        autoPlayPending = false;

        // Get the playlist.
        if (!Radio81528_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, an expandable playlist is loaded from its saved file and
            // arrives later by broadcast; otherwise the playlist is built in place from the four
            // resource arrays and the list is filled at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81528_track_types,
                    R.array.Radio81528_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload right away while restoring track info, otherwise accept a playlist
                // up to a day old.
                long maxAge = ((startAds || showingTrackInfo) ? 0 :
                        86400000L);
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist in-place
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio81528/radio_playlist_406541_432666_81528";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio81528_track_files,
                        R.array.Radio81528_track_titles,
                        R.array.Radio81528_track_descriptions,
                        R.array.Radio81528_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // When the manager is already loading or expanding, its broadcast will deliver the
            // playlist; expandability is computed only on a fresh start, and an expansion in
            // progress shows the refresh progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio81528_track_types,
                        R.array.Radio81528_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio81528_PlaylistManager.isExpanding(this))
            {
                // The playlist manager is in the middle of expanding the playlist.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Prepare content ad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may apply others later.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the radio options menu, promotes share to an always-visible icon when enabled,
        // and keeps the refresh item only for expandable playlists.
        MenuInflater libMenuInflater = getMenuInflater();
        libMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share icon?
        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed.
        if (needRefreshAction)
        {
            // Once the refresh item exists, a progress request that came in earlier through
            // startProgressWhenReady is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(libMenuInflater, menu, false);
    }



    //*********************************************************************************************
    //
    // Method:      onDestroy
    //
    // Description: Called just before the activity is destroyed.
    //
    //*********************************************************************************************
    @Override
    public void onDestroy()
    {
        // Cancels any running info fetch and drops the pending item and the service reference
        // before the superclass tears the activity down.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause()
    {
        // savePlaylistState runs on every pause, so the scroll position and player state are
        // stored whenever the screen is left.
        super.onPause();
        savePlaylistState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time showDialog is called, so the views show the current fields even when a
        // cached dialog object is reused.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // Each section (artist, album, year, metadata, description) is shown with its
                // heading and divider when its string is non-empty, and hidden with them
                // otherwise.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String titleWithDesc = null;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleWithDesc = trackInfoTitle;
                        }
                        else
                        {
                            // An empty or null title shows track_has_no_title instead.
                            titleWithDesc = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleWithDesc);
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new
                            // description text has been laid out, rather than immediately.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // Id 3 is the progress dialog; preparing it starts the fetch for trackItem,
                // choosing the task by the item's kind.
                final AudioItem item = trackItem;
                if (item != null)
                {
                    // Live streams go to StreamInfoTask2 unless the uri equals lastBadHtml; in
                    // that case the dialog shows straight away with no metadata.
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackHtml(item.uri))
                        {
                            trackItem = item;
                            // The task is kept in infoTask so cancelling the progress dialog can
                            // stop it; its callback is built with this activity and the item.
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio81528$15(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackItem = item;
                        // Asset tracks are opened as file descriptors, with the playlist folder
                        // prefixed when it is set; folder F and uri a.mp3 open F/a.mp3.
                        if (item.isAsset())
                        {
                            MetadataLoader task = new MetadataLoader(new Radio81528$16(this, item));
                            infoTask = task;
                            String file = item.uri;
                            try
                            {
                                if ((playlist != null) && (playlist.folder != null) && !("".equals(playlist.folder)))
                                {
                                    file = playlist.folder + "/" + file;
                                }
                                task.execute(getAssets().openFd(file));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch is abandoned, infoTask
                                // and trackItem are cleared, and a runnable for the item is posted
                                // to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                trackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio81528$17(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Tracks that are neither assets nor live streams are read with
                            // StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(new Radio81528$16(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item to fetch, a runnable built with this activity is posted to the
                    // handler instead.
                    if (handler != null)
                    {
                        handler.post(new Radio81528$18(this));
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }
}
