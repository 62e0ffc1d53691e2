/*
 * Shows one radio station's track list in a RecyclerView with play, pause, stop, previous, next,
 * shuffle and repeat controls, and drives playback by sending Intents to AudioService while
 * reading its state through a bound reference and local broadcasts. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Radio165819_PlaylistManager service, whose results arrive at PlaylistManagerReceiver and replace
 * the shared playlist field. onStart binds the player service and registers the receivers; onStop
 * saves the playlist, unbinds and unregisters, so every callback that touches the service must
 * tolerate a null or stale reference. Track context menus add sharing, track-info dialogs, cache
 * downloads and setting a track as ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
 * The activity is itself the click listener for its control buttons and, through
 * refreshPlaylistAdapter, the track-click and context-menu listener of PlaylistAdapter. Shuffle
 * and repeat modes and the list scroll position are kept in SharedPreferences so they outlive the
 * activity.
 */
public class Radio165819 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    /*
        Fields (static)
    */

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves all instances of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /*
        Private data
    */

    // Playlist data.
    int stationId = -1;

    /**
     * Copy of the last text passed to setTrackTitle, kept even when the title view is absent. It
     * is saved as "StatusText" and reapplied in onCreate, and the service receiver compares it
     * with the no_track string to decide whether a stop or a late title should blank the label.
     */
    private String statusText;
    /**
     * Written only by onToolbarSwatchReady when a real swatch (not -1) arrives; the same value is
     * painted behind the music controls.
     */
    private int swatchColor;

    /**
     * Background cache reconciliation pass; onStop cancels it and drops the reference, and its
     * onPostExecute skips the list refresh once cancelled.
     */
    private PlaylistCacheTask cacheTask;

    // Track info/metadata task.
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info the user asked for. It is set by the Info context action before the progress
     * dialog is shown, read by onPrepareDialog to start the fetch, and cleared when the result is
     * shown, the fetch fails or the dialog is cancelled. It is saved as a parcelable so a
     * recreated activity can restart the same request.
     */
    AudioItem pendingTrackInfoItem;

    // Player state.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means "not registered" and onStart does not register the same one twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification, 3 alarm; -1 means nothing
     * is pending. The value doubles as the runtime-permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType; both are set together and reset to -1
     * together when the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Obtained in onCreate, before onStart registers the three receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, track 0 is played as soon as both the playlist and the bound service exist;
     * onServiceConnected and refreshPlaylistAdapter clear it once handled.
     */
    private boolean autoPlayPending;
    /**
     * Gates both the Share context menu entry and its handler.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is kept
     * across a configuration change, and set false again in onPause.
     */
    private boolean configChanging;

    /**
     * Refresh toolbar item, held only when refreshNeeded and null otherwise; refresh progress is
     * shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * starts the progress once the item is found. It is saved in instance state so a rotation
     * during expansion keeps the indicator.
     */
    private boolean startProgressWhenReady;

    /**
     * Phase of the time-label blink, flipped on each run of titleBlinker's runnable.
     */
    private boolean blinkVisible = false;

    // Handlers.
    private final Handler mainHandler = new Handler();

    // Saved preferences.
    private boolean ringtoneAllowed = false;
    /**
     * Like its ringtone and alarm siblings, gates both the entry added in onCreateTrackContextMenu
     * and the matching handler in onContextItemSelected.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    // Screen orientation change handling.
    private int displayRotation = -1;

    // For starting playback immediately when the service connection completes.
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and in playTrack. The binder must be a ServiceBinder holding a reference to
     * the service, otherwise the cast throws.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once binding completes; it is the first point where the activity
        // may have both a service and a playlist, so it reconciles the two and performs any
        // pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The reference's get() can return null, which the null checks below tolerate;
            // serviceBound is set either way.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Returns early unless this playlist is the one the service holds, so another
            // station's playback is not reflected here.
            updatePlaybackUi();
            // A paused session starts the blinking time label, the same cue the STATE_CHANGED
            // Paused branch gives.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startTitleBlink();

            if (playlist != null && audioService != null)
            {
                // Three cases follow: the service has a non-empty playlist equal to ours, a
                // different non-empty one, or none or an empty one.
                Playlist mediaPlaylist = audioService.getPlaylist();
                if (mediaPlaylist != null && mediaPlaylist.size() != 0)
                {
                    // Same playlist: adopt the service's instance so the current index and player
                    // state shown here match what the service is actually on.
                    if (playlist.isSameAs(mediaPlaylist))
                    {
                        playlist = mediaPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is updated in place so the list points at the adopted
                        // instance.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(mediaPlaylist);
                    }
                }
                else
                {
                    // Service has nothing loaded: hand it this playlist with autoplay off so
                    // nothing starts by itself. A different non-empty playlist is left alone so
                    // its playback continues.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launching Intent wins over autoPlayPending; both are
                // cleared and the early return skips the generic track-0 path below.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Generic autoplay starts at the first track.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, which is why
            // playTrack checks serviceBound separately before relying on the binding.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at "audio_cache.dat" and preloads this station's own
     * cache file; on disconnection it clears the bound flag and cacheServiceHelper.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio165819_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * Name reported for this screen, the same string used for the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names read from the activity_000_classes array and handed to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Returns from the system write-settings screen opened by showWriteSettingsDialog. The result
     * code is not used; canWriteSettings is asked again, and when the grant is present the pending
     * sound request is replayed with its saved type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION:
                // Example: type 2 and track 4 were pending; the grant lets
                // setSoundWithPermission(2, 4) go on to the storage-permission check and then
                // SetRingtoneService.
                if (canWriteSettings())
                {
                    // Permission granted.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        // Call again now we have permission.
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    // Permission not granted.
                    pendingPermissionType = -1;
                    // Refused: the pending request is forgotten so a later return does not replay
                    // it.
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        // Every request code, handled or not, also reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Each control checks what it needs itself: play, pause and stop need a service reference,
     * while previous and next fall back to moving the local playlist index when this playlist is
     * not the one the service holds.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        final int id = view.getId();

        // Play hands this playlist to the service, then sends the play action with the playlist's
        // current index (0 when there is no playlist) and player type 3, the same value assigned
        // to audioService.playerType.
        if (id == R.id.play)
        {
            // Without a service reference there is no action string or class to address the Intent
            // to.
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;
            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
        }
        else if (id == R.id.prev)
        {
            // Previous: if the service holds this playlist, the service moves; otherwise only the
            // local current index moves and the list is redrawn so its highlight follows, without
            // starting playback.
            if (isPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                // No playlist yet, for example while the manager is still loading, gives an error
                // toast instead.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    // Next mirrors previous, advancing with MANUAL as the reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL counts as on,
            // so the next tap turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles between 3 different states (Repeat Off / Repeat All /
            // Repeat One) when repeat indicator is tapped.
            Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            // Cycle as coded: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
            // to OFF; each step stores the mode through setRepeatMode and shows its toast.
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Context actions carry the track index as the item id and the action as the group id: 1-3
     * sound types, 4 share, 6 info, 11 and 12 download with and without autoplay, 13 cancel
     * download, 14 and 15 play, 16 pause, 17 stop, 18 reset cache size, 19 delete cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track, so the base class handles it.
        int track = item.getItemId();
        if (track == -1)
            return super.onContextItemSelected(item);

        // Every handled group returns true at the end; unknown groups go to the base class.
        switch (item.getGroupId())
        {
            // Group 18 resets the item's cache size to 0. If the track is the service's current
            // one it is stopped first; otherwise the reset needs the cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean cacheRemoved = false;
                    // "Playing" here means the service holds this playlist and the track is its
                    // current index; the actual playback state is not checked.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Stopping the current item is done on the service directly rather than
                        // through an Intent.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(track), 0);
                        }
                        cacheRemoved = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(track), 0);
                        cacheRemoved = true;
                    }

                    if (cacheRemoved)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Both play groups start the chosen track through playTrack, which also binds the
            // service again if the binding was lost.
            case 14:
            case 15:
                // Play.
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, like stop in group 17, only acts when the chosen track is the service's
            // current one in this playlist; otherwise the selection is ignored.
            case 16:
                // Pause.
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (playing)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Group 11 downloads the track and plays it once cached, only for downloadable items
            // that are not live streams. The play request travels as a PendingIntent carrying
            // track index, player type, playlist id, the manager's action prefix and the title,
            // plus a nested PendingIntent asking the playlist manager to load the saved playlist
            // file.
            case 11:
                // Download with autoplay.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code per PendingIntent: the system treats
                            // PendingIntents with equal request codes and filter-equal Intents as
                            // one, and with flags 0 returns the existing one unchanged, so a
                            // reused code would let an earlier download's autoplay extras stand in
                            // for this one.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Create intent for autoplay.
                            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", track);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            // The prefix tells the receiving side which station's playlist manager
                            // actions to use.
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio165819_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);

                            // Create intent for PlaylistManager.LOAD action.
                            Intent loadPlaylistIntent = Radio165819_PlaylistManager.createLoadIntent(this, "Radio165819_playlist.json");
                            // The nested load request gets its own request code for the same
                            // reason as the outer one.
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent,
                                    0));
                            // A null PendingIntent is reported as a failure to start the audio
                            // service and no download is requested.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // With a cache service reference the download is requested
                                // directly; otherwise the cache service is started with a DOWNLOAD
                                // Intent carrying the URI, the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri,
                                            false,
                                            true,
                                            autoplayIntent);
                                }
                                else
                                {
                                    Intent cacheServiceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                            true);
                                    cacheServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Group 13 asks the cache service to cancel the item's download; nothing happens
            // unless the cache service reference exists.
            case 13:
                // Re-download.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Group 12 is the same download path without autoplay: a direct downloadFile call, or
            // a DOWNLOAD Intent with AUTOPLAY false.
            case 12:
                // Download but don't autoplay.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                // Create cache service intent.
                                Intent cacheServiceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY",
                                        false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, directly or through a DELETE Intent when the
            // service reference is absent.
            case 19:
                // Delete cached item.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // Create cache service intent.
                            Intent cacheServiceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                break;

            // Sound groups 1-3 share one pattern: ignored unless the matching allowed flag is set;
            // with write-settings access (treated as granted below API 23) the request goes on to
            // the storage-permission step, otherwise a dialog offers the system settings screen
            // and the result returns in onActivityResult.
            case 1:
                // Set ringtone.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, track);
                    }
                    else
                    {
                        showWriteSettingsDialog(1, track);
                    }
                }
                break;

            case 2:
                // Set notification sound.
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, track);
                    }
                    else
                    {
                        showWriteSettingsDialog(2, track);
                    }
                }
                break;

            case 3:
                // Set alarm sound.
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, track);
                    }
                    else
                    {
                        showWriteSettingsDialog(3, track);
                    }
                }
                break;

            // Share sends a plain-text ACTION_SEND with the item's description, or shows an error
            // toast when there is no playlist or no item.
            case 4:
                // Share.
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            // The description has the form "Title (Artist, Album, Year)" wrapped
                            // in the listening_to string; see buildTrackDescription.
                            String description = buildTrackDescription(audioItem);

                            // If description is empty, just share the station
                            // name.
                            if (description.length() == 0)
                            {
                                description = getString(R.string.listening_to,
                                        StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Info only records the item and shows the progress dialog; onPrepareDialog for that
            // dialog starts the actual fetch.
            case 6:
                // Info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Returning true marks the selection as consumed.
        return true;
    }

    /**
     * Order matters here: the controls are inflated and their buttons found first, the
     * RecyclerView and layout manager exist before refreshPlaylistAdapter can run, and saved state
     * is read before the playlist source is chosen, since a restored track-info state changes how
     * old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165819_activity_title);

        // The controls layout is inflated into the music_controls stub; if inflation yields
        // nothing the stub is hidden so no empty space remains.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout. The
            // button lookups below depend on that.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Set up click listeners for UI elements of the music controls.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Buttons may be absent from the layout, so each is looked up and wired only when found.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout set by setContentView (audio_main) must contain R.id.recycler; the following
        // lines dereference recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // saveScrollPosition and restoreScrollPosition rely on this linear manager for the first
        // visible row and for scrolling back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, meaning unset; the default station index is then used for the
        // share fallback text.
        if (stationId == -1)
            stationId = StationNames.getDefaultIndex(this);

        // True when the track info dialog was open or being fetched before recreation; it picks
        // the maximum age of the saved playlist below.
        boolean showTrackInfo;

        // Restore instance state.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // The platform recreates managed dialogs after recreation and calls onPrepareDialog
            // again, so restoring this item lets the progress dialog restart its fetch.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key gives 0, the top of the description.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title label, and statusText with it.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch; after recreation savedInstanceState is non-null, so a
        // rotation does not replay the autoplay request. autoPlayTrack stays -1 when the extra is
        // absent.
        if (intent != null && savedInstanceState == null)
        {
            // Get track for autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create so no earlier request plays a track when the service connects.
        autoPlayPending = false;

        // Create playlist immediately if not loading / expanding a playlist.
        if (!Radio165819_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Only one load runs at a time: when the manager is not busy, an expandable playlist
            // is loaded from its saved file and a fixed one is built right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio165819_track_types,
                    R.array.Radio165819_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; if the track info dialog was open or loading, 0 is
                // passed instead. The loaded playlist arrives later through PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylistFromFile(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A fixed playlist is built from four parallel resource arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio165819/radio_playlist_406541_432666_165819";
                Playlist.PlaylistExpander tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio165819_track_files,
                        R.array.Radio165819_track_titles,
                        R.array.Radio165819_track_descriptions,
                        R.array.Radio165819_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, so
                // getShuffleMode returns SEQUENTIAL.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // Creates the adapter; its autoplay step cannot fire yet because the service is
                // bound only in onStart.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // Manager busy: no new request is sent, and the running one reports back through
            // PlaylistManagerReceiver. On a fresh launch the expandable flag and refresh
            // availability are recomputed, while a recreated activity keeps its restored values.
            if (savedInstanceState == null)
            {
                // Get playlist settings.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio165819_track_types,
                        R.array.Radio165819_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh indicator, deferred through
            // startProgressWhenReady until the menu exists.
            if (Radio165819_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Volume changes should affect media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs; the platform caches each until removeDialog, so per-show
     * content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(this)
                                                                .setTitle(R.string.track_info_dialog_title)
                                                                .setView(trackInfoView)
                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        // OK and cancel both clear showingTrackInfo, which
                                                                        // onPrepareDialog and onSaveInstanceState check.
                                                                        showingTrackInfo = false;
                                                                    }
                                                                })
                                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog)
                                                                    {
                                                                        showingTrackInfo = false;
                                                                    }
                                                                });
                dialog = aboutDialogBuilder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while a track info task runs.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task, forgets the item and removes the dialog so
                        // the next showDialog builds a fresh one; when no task exists the cancel
                        // only dismisses it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when shareMenuVisible is
     * false; the refresh item is kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed starts now that the item is available.
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            // Cleared so startRefreshProgress and stopRefreshProgress do not act on an item from
            // an earlier menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled so its result does not reach a destroyed activity; the
     * service reference is dropped as well.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items return false after acting, so the base class also sees them; repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // The list position is saved first, since expansion replaces the playlist and
            // refreshPlaylistAdapter restores the saved position.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Without a playlist the repeat items do nothing and fall through to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            // While the service is active, the text comes from its now-playing text; otherwise
            // from this playlist's current item. Example: now-playing "Song A" with a remote
            // current item gives the listening_to text for "Song A", a space, then the item URI.
            case R.id.share:
            {
                String description = "";
                if (audioService != null &&
                    (audioService.isActive()))
                {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    {
                        // Include current track info in description.
                        description = getString(R.string.listening_to, track);
                    }

                    // Only items for which isRemote is true add their URI to the text.
                    AudioItem cacheItem = audioService.getCurrentItem();
                    if (cacheItem != null)
                    {
                        if (cacheItem.isRemote())
                        {
                            if (description.length() > 0)
                                description += " ";
                            description += cacheItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    // -1 means no current track, which leaves the description empty for the
                    // station fallback.
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        // Include current playlist track info in description.
                        AudioItem audioItem = playlist.getCurrentItem();
                        description = buildTrackDescription(audioItem);
                    }
                }

                // If description is empty, just share the station name.
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class.
        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The position is stored here so it is kept even if the activity is stopped or killed
     * afterwards.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For the info dialog, fills the view from the trackInfo* fields that fillTrackInfo sets and
     * onCreate restores; for the progress dialog, starts the matching fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // After OK or cancel the flag is false, so a stale prepare leaves the view
                // untouched.
                if (showingTrackInfo)
                {
                    View headingView;
                    View lineView;
                    View bodyView;

                    // The title falls back to the track_has_no_title string when empty.
                    if (trackInfoView != null)
                    {
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                        // Each optional section (artist, album, year, stream info, description)
                        // has a heading, a separator and a text view, shown together when the
                        // value is non-empty and hidden together otherwise, so no empty heading
                        // remains.
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        bodyView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (bodyView != null)
                            {
                                ((TextView)bodyView).setText(trackInfoArtist);
                                bodyView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (bodyView != null)
                                bodyView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        bodyView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (bodyView != null)
                            {
                                ((TextView)bodyView).setText(trackInfoAlbum);
                                bodyView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (bodyView != null)
                                bodyView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        bodyView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (bodyView != null)
                            {
                                ((TextView)bodyView).setText(trackInfoYear);
                                bodyView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (bodyView != null)
                                bodyView.setVisibility(View.GONE);
                        }

                        // Stream info is the multi-line status, listeners and bitrate text built
                        // by fillTrackInfo.
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        bodyView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (bodyView != null)
                            {
                                ((TextView)bodyView).setText(trackInfoShoutcast);
                                bodyView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (bodyView != null)
                                bodyView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        bodyView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (bodyView != null)
                            {
                                ((TextView)bodyView).setText(trackInfoDescription);
                                bodyView.setVisibility(View.VISIBLE);

                                // Set scroll position of description.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                // scrollTo is posted because the view has not been laid out yet;
                                // an immediate call would be clamped against zero content height
                                // and lost.
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable() {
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
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (bodyView != null)
                                bodyView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // The item is copied first because the paths below may clear the field before they
                // finish.
                final AudioItem currentItem = pendingTrackInfoItem;
                if (currentItem != null)
                {
                    // If this is a live stream, get stream info. Otherwise
                    // get the track metadata.
                    if (currentItem.type.isLiveStream())
                    {
                        // Skip streams whose last response was bad.
                        String uri = currentItem.uri;
                        // A live stream whose URI equals lastBadHtml is not queried again; the
                        // dialog opens with empty stream info instead.
                        if (isDifferentFromLastBadHtml(uri))
                        {
                            pendingTrackInfoItem = currentItem;
                            // The callback object is built from this activity and the item and
                            // given to the task, which runs on the single stream URL.
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio165819$15(this, currentItem));
                            trackInfoTask = streamInfoTask;
                            String[] streamUrlArray = new String[1];
                            streamUrlArray[0] = uri;
                            streamInfoTask.execute(streamUrlArray);
                        }
                        else
                        {
                            showTrackInfo(currentItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = currentItem;

                        // Bundled assets are read locally through a file descriptor; other
                        // non-live items are queried remotely with StreamInfoTask.
                        if (currentItem.isAsset())
                        {
                            MetadataLoader metadataLoader = new MetadataLoader(new Radio165819$16(this, currentItem));
                            trackInfoTask = metadataLoader;

                            try
                            {
                                String audioFile;
                                String folder;

                                audioFile = currentItem.uri;

                                // Assets live under the playlist's folder when one is set.
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                                folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    audioFile = folder + "/" + audioFile;

                                // Get file descriptor for track.
                                AssetFileDescriptor afd = getAssets().openFd(audioFile);

                                // Start task to get ID3 data.
                                metadataLoader.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened clears the request state and
                                // posts a callback for the item to the main handler instead of
                                // running the loader.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Radio165819$17(this, currentItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask remoteLoader = new StreamInfoTask(new Radio165819$16(this, currentItem));
                            trackInfoTask = remoteLoader;
                            remoteLoader.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else
                {
                    // Without an item, a callback built only from this activity is posted to the
                    // main handler.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Radio165819$18(this));
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1-3 come from setSoundWithPermission, which uses the sound type as the code.
     * An empty result array means the request was cancelled and nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int type = -1;

        switch (requestCode)
        {
            // Example: code 2 with a grant starts SetRingtoneService for pendingPermissionTrack
            // with TYPE_NOTIFICATION.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, set ringtone.
                    type = RingtoneManager.TYPE_RINGTONE;
                    startSetRingtoneService(pendingPermissionTrack, type);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, set notification sound.
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtoneService(pendingPermissionTrack, type);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, set alarm sound.
                    type = RingtoneManager.TYPE_ALARM;
                    startSetRingtoneService(pendingPermissionTrack, type);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every code, granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back from the stopped state: for expandable playlists the ad is refreshed and the manager's
     * status decides whether to expand again or reload the saved file if it is younger than 24
     * hours; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio165819_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand playlist and load tracks.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Just reload the tracks from the saved file.
                loadPlaylistFromFile(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending request is stored; on restore its presence forces showTrackInfo in
        // onCreate.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live only while the dialog is shown; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Get scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once: serviceBinding blocks a second bind while one is outstanding. Each receiver is
     * registered only when its field is null, so repeated starts do not stack registrations.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to player service if necessary.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type 3 go with the bind Intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register player broadcast receiver.
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track changes and errors.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register SetRingtoneService broadcast receiver.
        if (setRingtoneReceiver == null)
        {
            // SetRingtoneService reports success or error with these actions.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager broadcast receiver.
        if (playlistManagerReceiver == null)
        {
            // Playlist manager results for this station: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update controls.
        updatePlaybackUi();
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not already saving or
     * expanding, so a new save does not start during another one. Then the cache pass is
     * cancelled, the service unbound, the receivers unregistered and the UI timers stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable &&
            !Radio165819_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset too so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi look it up and write the
        // title, since that method writes it only when this field is null.
        trackTitleView = null;
        // Stops the progress loop posted on the time view.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        seekBar = null;

        // Collapses any refresh indicator and clears the deferred start flag.
        stopRefreshProgress();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; otherwise the tapped
     * track plays.
     */
    @Override
    public final void onTrackClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu with the track index as item id and the action as group id,
     * matching onContextItemSelected; an invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Info (group 6) is offered only for an existing item, whose title becomes the header.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone also needs telephony; hasTelephony is false only when the phone type is NONE.
        if (ringtoneAllowed &&
            hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * A swatch of -1 means none, so the controls keep their background; the text color is applied
     * in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout playlistControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playlistControls != null)
                playlistControls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the layout for the base class; onCreate relies on its music_controls stub and
     * recycler.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the service, the playlist and the preferences so the mode survives restarts; a toast
     * appears only with a non-empty message, and the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save repeat mode setting.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored as the enum constant's name.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, then stores it as "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set shuffle mode.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist mainPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (mainPlaylist != null)
            mainPlaylist.shuffleMode = shuffleMode;

        // Save shuffle mode setting.
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Returns the shuffle mode, falling back to the playlist's or the
    // service's mode.
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Starts null, so the fallback block always runs: the local playlist's mode, else the
        // service's, else SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(labelId);
    }

    /**
     * Looks the time view up on first use and caches it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is updated even when the view is absent, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; each failure shows a toast, naming the sound type where
     * relevant. Success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int selectedItem, int type)
    {
        if (!isExternalStorageMounted())
        {
            String soundTypeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            // An invalid index leaves audioItem null and yields the could-not-get-item toast.
            if (playlist.isValidIndex(selectedItem))
                audioItem = playlist.getItem(selectedItem);
            if (audioItem != null)
            {
                // Can't set ringtone or notification sound to live stream.
                if (audioItem.type.isLiveStream())
                {
                    String soundTypeName = getSoundTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName), Toast.LENGTH_LONG).show();
                    return;
                }

                // Can't set ringtone on device without telephony.
                if (!hasTelephony() &&
                    type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Create and start SetRingtoneService.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current index first so the playlist handed to the service already points at the
     * track. The item is looked up through the adapter, so a track outside the adapter's list, a
     * missing adapter or no service reference starts nothing.
     */
    private void playTrack(int track)
    {
        // Update track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        // Can't start playback unless the item at "track" is within the
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (audioItem != null &&
            audioService != null)
        {
            // Start player service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", track);

            // The index travels in TRACK_INDEX as well as in the playlist's current index.
            startService(serviceIntent);

            // Cleared so the next updatePlaybackUi writes the new now-playing title.
            trackTitleView = null;

            // If the binding was lost, the play Intent is reused to bind again and the UI update
            // waits for onServiceConnected.
            if (!serviceBound)
            {
                // Bind to service.
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update UI elements.
            updatePlaybackUi();
        }
    }

    /**
     * Builds an empty playlist shell with this station's path, modes and owner, hands it to the
     * manager, and asks the manager to fill it from the resource arrays and save it as the
     * station's JSON file. The result comes back as PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist()
    {
        // Create intent for EXPAND action.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio165819_PlaylistManager.class);

        // Create playlist expander to build playlist.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.path = "Radio165819/radio_playlist_406541_432666_165819";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Repeat starts OFF; PlaylistManagerReceiver later reapplies the previous playlist's modes
        // to the result.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

        playlistBuilder.ownerClassName = getClass().getName();

        // Set the playlist for use by the PlaylistManager.
        Radio165819_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Add track info to intent.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio165819_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio165819_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio165819_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio165819_track_types);

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165819_playlist.json");
        // Because expansion is requested with a save, the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the PlaylistManager service to execute the intent.
        startService(intent);

        // Set progress animation on refresh menu item.
        startRefreshProgress();
    }

    /**
     * maxAgeMillis is forwarded as MAX_AGE_MILLISECS; onCreate and onRestart pass 24 hours
     * (86400000), or 0 after an info dialog.
     */
    private void loadPlaylistFromFile(long maxAgeMillis)
    {
        // Use PlaylistManager to load an expanded playlist from a file.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.action.LOAD",
                null,
                this,
                Radio165819_PlaylistManager.class);

        // Add track info to intent.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165819_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the PlaylistManager service to execute the intent.
        startService(intent);
    }

    /**
     * Creates the adapter once, with this activity as click, track and context-menu listener, and
     * afterwards swaps in the new playlist; then restores the saved scroll position and runs any
     * pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio165819));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Autoplay now that playlist is loaded.
        if (playlist != null &&
            audioService != null)
        {
            // Autoplay runs only when it would not interrupt: the service is stopped, or paused on
            // a different playlist. Example: paused on another station starts the requested track;
            // paused on this one, or playing anything, leaves it alone, and the request is dropped
            // either way.
            if (autoPlayTrack >= 0)
            {
                // Only autoplay if playlist has changed or player is not active.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending: the return skips resetting autoPlayPending, which is already
                // false.
                if (!autoPlayPending)
                    return;

                // Only autoplay if playlist has changed or player is not active.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in this activity's own preferences file.
     */
    private void saveScrollPosition()
    {
        // Get current item index.
        int index = -1;
        if (layoutManager != null)
        {
            // Example: rows 3 to 9 on screen with row 3 cut off give 4.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                // None of the items are visible.
                index = 0;
            }
        }

        if (index != -1)
        {
            // Save index in preferences.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Save playlist and track index if necessary.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Restore index from preferences.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Defaults to the top row when nothing was saved.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * The manager saves whichever playlist it holds as current, so this one is installed just
     * before the SAVE request.
     */
    private void savePlaylist()
    {
        // Use PlaylistManager to save the current playlist to an external
        // file.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.action.SAVE",
                null,
                this,
                Radio165819_PlaylistManager.class);

        // Add track info to intent.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio165819_playlist.json");

        // Set the active playlist to save.
        Radio165819_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the PlaylistManager service to execute the intent.
        startService(intent);
    }

    /**
     * Does nothing unless the service holds this playlist; otherwise it sets the title if needed,
     * the current time, the progress loop and the play/pause buttons.
     */
    private void updatePlaybackUi()
    {
        // Can't continue unless service is bound and this playlist is the
        // one being played.
        if (audioService != null &&
            isPlaylistPlaying())
        {
            // Set title if necessary.
            if (audioService.isActive())
            {
                // The title is written only when the view reference was cleared (in onStop or
                // playTrack), so a title set by a broadcast is not overwritten on every update.
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // Set starting time.
                int startTime = audioService.getPosition();
                // A position of -1 means unknown and is shown as 0:00.
                String timeString = "0:00";
                if (startTime != -1)
                    timeString = TimeFormatter.format(startTime);
                setTimeText(timeString);

                // Start progress updater.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        // Removing first keeps a single progressUpdater chain, which reposts
                        // itself each second.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // The buttons are refreshed whether or not the service is active.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause while this playlist plays and play otherwise; the two are never visible
     * together.
     */
    private void updatePlayPauseButtons(boolean isStarting)
    {
        // A playing signal while the service holds another playlist still shows the play button
        // here.
        boolean isPlaying = isStarting && isPlaylistPlaying();

        // Update play button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Update pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or remembers the request
     * when the item does not exist yet.
     */
    private void startRefreshProgress()
    {
        boolean progressStarting;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarting = false;
        }
        else
        {
            // Start later, once the menu item exists.
            progressStarting = true;
        }
        startProgressWhenReady = progressStarting;
    }

    /**
     * Collapses the indicator, if any, and cancels a deferred start.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Second step of a sound request: records type and track, then requires
     * WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the system prompt asks for it with
     * the type as request code, and the flow resumes in onRequestPermissionsResult. With it, the
     * type maps to a RingtoneManager type and the service starts.
     */
    private void setSoundWithPermission(int type, final int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Check for permissions to write to external storage.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation.
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int dialogId)
                    {
                        switch (dialogId)
                        {
                            // The request code is the pending type (1-3), which
                            // onRequestPermissionsResult maps back.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Radio165819.this,
                                        new String[]{
                                                WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Cancel, like any other button, forgets the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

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
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        positiveListener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The rest continues asynchronously in onRequestPermissionsResult.
            return;
        }

        // Any type other than 1-3 is ignored.
        switch (type)
        {
            case 1:
                startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after a direct start so onActivityResult cannot replay it.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the request, then offers the system write-settings screen; on return
     * onActivityResult checks canWriteSettings and replays the pending request.
     */
    private void showWriteSettingsDialog(int ringtoneType, final int selectedItem)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = selectedItem;

        // Permission not granted.
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int dialogId)
            {
                switch (dialogId)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this application.
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        // SET_RINGTONE_PERMISSION ties the result to its branch in
                        // onActivityResult.
                        startActivityForResult(intent, SET_RINGTONE_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;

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
            public void onCancel(final DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                positiveListener,
                cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives; the
     * cancel listener handles back presses or taps outside.
     */
    private void showPermissionDialog(String myLabel, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(myLabel)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Sets toolbarColor from the given text color, or from the toolbar theme's text color when -1,
     * derives toolbarTint from the theme's accent, and tints the play, pause and stop icons and
     * the title and time texts with toolbarColor.
     */
    private void applyToolbarColor(int toolbarTextColor)
    {
        int themeId;

        // Apply the toolbar swatch color.
        if (toolbarTextColor == -1)
        {
            // If the theme attribute resolves to 0, toolbarColor keeps its earlier value.
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarColor = toolbarTextColor;
            }
        }
        else
        {
            toolbarColor = toolbarTextColor;
        }

        // Choose the tint color based on the toolbar theme.
        toolbarTint = toolbarColor;
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
        }

        // SRC_IN replaces the icon's colors with toolbarColor while keeping its shape.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(toolbarColor);

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(toolbarColor);

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True when the service holds this playlist; whether it is actually producing sound is not
     * considered.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A named preferences file, unlike getPreferences in saveScrollPosition, which is private to
     * this activity.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        boolean show = true;

        // Below API 23 (M) there is no write-settings grant to check, so it is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            show = Settings.System.canWrite(this);

        return show;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        if (telephonyManager != null)
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise the file at the
     * service's path must exist.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the current
    // track if the service was playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called with the playlist just loaded or expanded. If the service is on a different
        // playlist, nothing is handed over; if it is on the same one but not a matching copy, the
        // current track is carried over into the new playlist before it replaces the service's
        // copy.
        if (audioService != null && newPlaylist != null)
        {
            Playlist mediaPlaylist = audioService.getPlaylist();
            if (mediaPlaylist != null)
            {
                Playlist.prepare();
                // A matching playlist needs no index mapping.
                if (!mediaPlaylist.matches(playlist))
                {
                    if (!mediaPlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's own index is reused when its item is the one the service is
                    // on; otherwise the track is searched in the new playlist, first by item and
                    // then by URI. Example: index 2 no longer holds the playing item, which is
                    // found at 5, so the new current index becomes 5.
                    int trackIndex = mediaPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(mediaPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Try to find the index of the current track in
                        // the new playlist.
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(playerItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(playerItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the service's playback state, which saveScrollPosition later stores as
                // "playerState".
                newPlaylist.playerState = audioService.getState();
            }

            // Make sure audio service has a reference to the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink and leaves the time label visible, since the blink may stop while the label
     * is hidden.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && timeCurrentView != null)
        {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Returns the seek bar and time label to the start.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Background pass over the playlist that brings the cache service's per-item flags and states
     * in line with the files on disk, the network and the player. It returns whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; it must be set before execute, or
         * doInBackground fails on first access.
         */
        Radio165819 activity;

        @Override
        protected final Object doInBackground(Object parameters[])
        {
            boolean changedContent = false;
            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // isWifiNetwork holds NetworkState.isConnected(); a cached item stays flagged only
                // while this is true and its file exists.
                boolean isWifiNetwork = NetworkState.isConnected();
                boolean isQueuedNetwork = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service holds another playlist, playerItem is AudioItem.empty() and
                    // the player-state updates at the end are skipped because isPlaying is false.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isPlayerItem = audioItem.isSameAs(playerItem);

                            // Check if track is cached.
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Two consistency checks: a cached flag is cleared when the file
                                // is absent or there is no connection; a DOWNLOADED item becomes
                                // cached when its file exists and the network is connected, and
                                // resets to NONE otherwise.
                                if (cacheItem.cached)
                                {
                                    if (!(isWifiNetwork && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changedContent = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Either outcome counts as a change.
                                    if (isWifiNetwork && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedContent = true;
                                }

                                // The state is read from the cache item fetched before the writes
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when downloads are allowed; PLAYING or
                                // STREAMING marks on items the player is not on become STOPPED.
                                if (isQueuedNetwork &&
                                    state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start any queued downloads.
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlaying || !isPlayerItem))
                                {
                                    // The item is not actually playing.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changedContent = true;
                                }
                            }

                            // The player's current item gets STREAMING or PLAYING while sound
                            // plays and PAUSED while paused.
                            if (isPlaying &&
                                isPlayerItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changedContent = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changedContent = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the two consistency checks run; continue skips
                    // items needing no change, so they do not set changedContent.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(url);
                                if (cacheInfo.cached)
                                {
                                    if (isWifiNetwork && activity.cacheFileExists(cacheInfo.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (isWifiNetwork && activity.cacheFileExists(cacheInfo.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedContent = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when at least one item's flag or state was written.
            return changedContent;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The boxed boolean returned by doInBackground.
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list alone.
            if (!isCancelled() &&
                changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Builds "Title (Artist, Album, Year)" leaving out absent parts, appends the URI for remote
     * items, and wraps the result in the listening_to string. Example: title "Song", artist "A",
     * no album and year "1995" give "Song (A, 1995)". Without a title the URI is used; with
     * neither, listening_to gets an empty argument.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            // If current playlist item has a title...
            String audioTitle = item.title;
            if (audioTitle != null &&
                audioTitle.length() > 0)
            {
                String audioArtist = item.artist;
                String audioAlbum = item.album;
                String audioYear = item.year;
                boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                boolean hasYear = audioYear != null && audioYear.length() > 0;

                // The parentheses appear only when at least one of artist, album or year exists.
                if (hasArtist || hasAlbum || hasYear)
                    audioTitle += " (";

                if (hasArtist)
                {
                    audioTitle += audioArtist;
                    if (hasAlbum)
                        audioTitle += ", " + audioAlbum;
                    if (hasYear)
                        audioTitle += ", " + audioYear;
                }
                else if (hasAlbum)
                {
                    audioTitle += audioAlbum;
                    if (hasYear)
                        audioTitle += ", " + audioYear;
                }
                else if (hasYear)
                    audioTitle += audioYear;

                if (hasArtist || hasAlbum || hasYear)
                    audioTitle += ")";

                boolean isPodcast = item.isRemote();
                if (isPodcast)
                {
                    if (audioTitle.length() > 0)
                        audioTitle += " ";

                    audioTitle += item.uri;
                }

                description = audioTitle;
            }
            else
            {
                // If current playlist item doesn't have a title, just use
                // its URL.
                String audioUrl = item.uri;
                if (audioUrl != null &&
                    audioUrl.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Reuses one Toast and changes its text, so rapid toggles replace the message instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for a null URL, so a stream without a URI also gets the empty info dialog.
     */
    private boolean isDifferentFromLastBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the request state, then posts the dialog swap to the main handler: the progress
     * dialog is removed, the fields are filled, the scroll is reset to the top and the info dialog
     * is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog rather than dismiss, so onCreateDialog builds a new progress
                    // dialog the next time.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;

                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Static package-level helpers that let other classes in the package show track info or reset
     * this activity's info state.
     */
    static void showLiveTrackInfo(Radio165819 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio165819 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio165819 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio165819 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * With stream info, the title is the item title, a blank line and the song title, and the
     * stream text lists status, listeners, peak, maximum and bitrate on separate lines. Without
     * it, only the item title and an empty stream text are used.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
    {
        String streamInfo;
        // Compared by identity with TrackInfo2.empty(), the value passed when a stream is skipped.
        if (trackInfo != null &&
            trackInfo != TrackInfo2.empty())
        {
            // Example: item "Station" and song "Song X" give "Station", an empty line, then "Song
            // X"; a status other than 0 reads as online.
            String lineSeparator = System.getProperty("line.separator");

            // Set track title as dialog title.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() :
                audioItem.title;

            // Get stream status.
            streamInfo = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));

            // Get listeners.
            streamInfo += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            streamInfo += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            streamInfo += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

            // Get bitrate.
            streamInfo += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            // No SHOUTcast info.
            trackInfoTitle = audioItem.title;
            streamInfo = "";
        }

        // Stored for onPrepareDialog, which hides the stream section when this is empty.
        trackInfoShoutcast = streamInfo;

        // No MP3 info for live streams.
        trackInfoArtist = "";
        // Artist, album and year are cleared here, so their sections stay hidden.
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The item's own description fills the description section.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ignores every broadcast while the service holds another playlist; otherwise keeps the title,
     * time, seek bar, buttons, blinking and list indicators in step with the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            // Check which action was received.
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws if the extra is absent or names no PlaybackState.
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clear track title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing refreshes the title, time and progress loop through
                    // updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Update indicators in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // List rows are redrawn on every state change so their indicators follow.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is optional; the time label is updated in both branches.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; a real title while stopped blanks the label
                // instead, unless it already shows no_track.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message; an absent message changes nothing.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isSuccess = "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean isFailure = "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);

            if (!isSuccess &&
                !isFailure)
                return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one, a failed load falls back to expansion, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle actions sent from PlaylistManager.
            String action = intent.getAction();
            boolean playlistLoaded = "com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistSaved = "com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);

            // updateService is decided before the playlist is replaced: true when there is a
            // service that holds no playlist or the same one as ours. The old playlist's repeat
            // mode and the mode from getShuffleMode carry over to the new one.
            if (playlistLoaded)
            {
                // Only update the service if it is playing this playlist.
                boolean updateService = !(audioService == null ||
                                          audioService.getPlaylist() != null &&
                                          !audioService.getPlaylist().isSameAs(playlist));

                // Get playlist settings.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                // A loaded playlist keeps the current repeat mode and starts with the shuffle mode from
                // getShuffleMode; saved modes in the file are overridden.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the result as its current playlist; a null result changes
                // nothing.
                Playlist newPlaylist = Radio165819_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // From here on the new playlist is the one this activity and its list use.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track into the new playlist before the list is
                    // redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Saved back through the manager right after loading.
                    savePlaylist();

                    // The service gets the new instance only when it was not busy with a different
                    // playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if (playlistNotLoaded)
            {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if (playlistExpanded)
            {
                // Same replacement as for a loaded playlist, without a save since expandPlaylist
                // asks for SAVE_AFTER_EXPANDING; the refresh indicator stops afterwards.
                boolean updateService = !(audioService == null ||
                                          audioService.getPlaylist() != null &&
                                          !audioService.getPlaylist().isSameAs(playlist));

                // Refresh UI with new playlist and update media player.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio165819_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Redraws the list and runs any pending autoplay against the new playlist.
                    refreshPlaylistAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the indicator does not spin on.
                stopRefreshProgress();
            }
            else if (playlistSaved)
            {
            }
            else if ("com.zalrabex.music90s.radio.Radio165819.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws for a status name that is not a PlaylistStatus; only
                // ERROR_EXPANDING is acted on.
                String statusString = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen, passed to startActivityForResult, a separate
     * path from the 1-3 codes used for runtime permissions.
     */
    private static final int SET_RINGTONE_PERMISSION = 50;
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String WRITE_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * URI of the stream whose info is not queried again; compared in isDifferentFromLastBadHtml
     * and saved across recreation. volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Replaced by applyToolbarColor in onCreate and whenever a toolbar swatch arrives.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Reference obtained from the binder; it stays set after onServiceDisconnected and is dropped
     * in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * True when the resource arrays describe a playlist that must be expanded; decides whether the
     * manager loads, expands and saves it.
     */
    private boolean playlistExpandable;
    /**
     * The list's playlist, replaced by the manager's results and shared with the service; it is
     * checked for null throughout since loading is asynchronous.
     */
    private Playlist playlist;
    /**
     * Whether the refresh menu item is shown; saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is up; OK and cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description; reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated info dialog content, set in onCreateDialog.
     */
    private View trackInfoView;
    private PendingLoader cacheServiceHelper;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cached title view; null makes updatePlaybackUi write the title again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * True from onServiceConnected until onStop or a disconnection.
     */
    private boolean serviceBound = false;
    /**
     * True while a bind is requested; keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;

    // Toggles the visibility of the current time while paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        // Each tick toggles the time label between visible and invisible, giving the paused blink.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the position and time once, then reposts itself after 1000 ms while the service
        // is playing, on the seek bar when there is one and on the time label otherwise.
        @Override
        public final void run()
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
                        // A position of -1 is passed to the seek bar as is, with 0:00 shown.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                // The chain ends by itself once playback stops; updatePlaybackUi starts it again.
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
}
