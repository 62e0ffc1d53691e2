/*
 * Drives an audio screen that lists a playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService as intents, and mirrors the service's state
 * in the controls. The playlist is either built from resource arrays or loaded, expanded and saved
 * by the Radio77453_PlaylistManager service. That service answers by local broadcast and hands the
 * Playlist over through its static current-playlist slot. onStart binds the service and registers
 * three receivers, and onStop undoes both, so broadcasts arrive only in between. Track context
 * menus set sounds through a permission flow, share text, and open a track-info dialog filled by
 * background tasks.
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

/**
 * Serves as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener. PlaylistAdapter therefore calls back into onTrackClick and
 * onCreateTrackContextMenu with a list position.
 */
public class Radio77453 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable passes it this activity
     * and the string "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper(); // Used for reachability checks

    // State members
    int stationId = -1;
    /**
     * Background color last reported by onToolbarSwatchReady, applied to the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under StatusText and shown again in onCreate,
     * and the audio receiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, and -1
     * when nothing is pending. The same 1 to 3 value is used as the storage permission request
     * code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending sound is taken from, or -1; it is always set and cleared
     * together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    // Media members
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the old one instead of
     * stacking a second toast.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls, overwritten by applyToolbarColors from the toolbar theme or
     * from the swatch color.
     */
    private int primaryColor = -0x20000001, secondaryColor = -0x20000001;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Most playback
     * paths check it for null, because clicks and menu actions can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * bindRequested stops onStart from binding a second time while a bind is in flight;
     * serviceBound turns true once the connection arrives. onStop resets both after unbinding.
     */
    private boolean bindRequested, serviceBound = false;
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gates for the ringtone, notification and alarm entries; both the context menu builder and
     * the selection handler check them.
     */
    private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false;
    /**
     * shareInMenu decides in onCreateOptionsMenu whether the share action stays in the toolbar;
     * shareAllowed gates the per-track share entry.
     */
    private boolean shareAllowed = true, shareInMenu = true;

    // Track Info members
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, read from its ScrollView in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog: fillTrackInfo writes them, onPrepareDialog reads them,
     * and all six go through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so a recreated activity still has it when that dialog is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml with a live stream's uri; a uri equal to it skips the stream lookup
     * and shows empty info. Being volatile, a write made on any thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) should show data. Its OK and cancel handlers clear
     * it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;

    // View members
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Looked up lazily and wired to this listener in onCreate; updatePlayPauseButtons swaps the
     * visibility of play and pause.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Cached lookup of the title view. playTrack and onStop null it, so that refreshPlaybackUi
     * looks it up again and rewrites the title.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText; progressUpdater posts through it and the blinker toggles its
     * visibility.
     */
    private TextView currentTimeView;
    /**
     * Null unless resetSeekBar found a seekbar; progressUpdater and the position receiver then
     * update only the time text.
     */
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Visibility the next blink step applies to the time text; each blink run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so it posts to that thread's looper; showTrackInfo and
     * the track-info lookup use it to run dialog work after the current call returns.
     */
    private final Handler handler = new Handler();

    // Audio Cache members
    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected of cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader cacheHolder;
    /**
     * Background cache reconciliation; onStop cancels it so that its result does not arrive after
     * the activity stopped.
     */
    private CacheSyncTask cacheTask;

    // Playlist members and data
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshAdapter or onServiceConnected, whichever runs first with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays describe a playlist that the playlist manager service must expand
     * instead of one built in place; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once a service and a playlist both exist; onCreate
     * starts it as false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The toolbar refresh action, or null when onCreateOptionsMenu removed it or has not run yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu calls beginRefresh when it is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the menu; it becomes true once the playlist is known
     * to be expandable.
     */
    private boolean needRefreshAction;

    // State tracking
    private int lastRotation = -1;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Abstract method implementations (and overrides)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio77453_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] results = getResources().getStringArray(R.array.activity_000_classes);
        return results;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // use the ActivityHelper to determine if our parent is reachable.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Method <b>onUserLeaveHint</b> is called as a result of the user pressing the Home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Method <b>setContentView</b> sets up the layout for this activity.
     */
    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the views onCreate looks up, including the recycler,
        // which is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The share and refresh items come from this menu resource and are then kept or removed
        // below; the remaining items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        //if enabled, put the share action on the menu
        if (shareInMenu) {
            // When shareInMenu is set, the share item is forced to always show as an action, with
            // the share icon.
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Holding it in refreshMenuItem
        // lets beginRefresh and endRefresh expand and collapse its action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed only set startProgressWhenReady; it is
            // started now that the item is available.
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            // Clearing the field keeps beginRefresh away from a removed item; it then only sets
            // the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Method <b>onPrepareOptionsMenu</b> prepares the menu before showing it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Method <b>onOptionsItemSelected</b> is called when the user selects an action bar item.
     *
     * @param item The menu item that the user selected
     *
     * @return true if the user selection was handled here, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();        // Technically, we only need to save the current track index
                // Asks the playlist manager to rebuild the playlist from the track arrays. The
                // result arrives as a PLAYLIST_EXPANDED broadcast, and expandPlaylist also starts
                // the refresh animation.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu pass a null message, so no toast is shown. They
                // count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes first from the service's now-playing text, if the service is
                // active and the text is neither empty nor the no_track string. Example:
                // now-playing "Song" with a remote current item at uri U gives the listening_to
                // text for "Song", then a space, then U.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the link of the current item when it has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Without an active service, the playlist's current item is formatted; with no
                    // current index the text stays empty.
                    shareText = (playlist.getCurrentIndex() != -1) ? formatNowPlaying(playlist.getCurrentItem()) : "";
                }

                // Build shareText from our current station name
                if (shareText.length() == 0) {
                    // As a last resort, the text names the station that stationId refers to.
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                // A plain-text ACTION_SEND intent, started directly without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes are not marked handled, so the base class still sees the item
                // after the mode is stored.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop is delivered as a start command carrying the service's stop action,
                    // addressed to the service's own class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Builds the context menu for a track of the list.
     *
     * @param menu the context menu to fill
     * @param position index of the track in the playlist
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid position. Each entry's item id is the track position
        // and its group id the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // which is how onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries, under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                // The ringtone entry also needs telephone hardware.
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Method <b>onContextItemSelected</b> when a context menu action is selected.
     *
     * @param item - the Context Menu item that's been selected
     *
     * @return true if the event is handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position stored there when the menu was built.
        int position = item.getItemId();
        // An id equal to RecyclerView.NO_POSITION (-1) is no track position, so the base class
        // handles the item.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Playlist pl = null;

        // The group id selects the action. Every handled group returns true, even when its gate
        // flag or a null check skipped the work.
        switch (item.getGroupId()) {
            case 1:     // Ringtone
                if (ringtoneAllowed) {
                    // Without the system write-settings permission, the request is parked and the
                    // user is first sent to the settings screen; onActivityResult resumes it.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            case 2:     // Notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            case 3:     // Alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            case 4:     // Share
                if (shareAllowed) {
                    Intent intent = null;
                    // The tapped row's own track is shared, not the one the service is playing.
                    if ((pl = playlist) != null) {
                        AudioItem trackItem;
                        if ((trackItem = pl.getItem(position)) != null) {
                            String shareText = formatNowPlaying(trackItem);
                            if (shareText.length() == 0) {
                                // Station name
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 6:     // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for the progress dialog reads trackInfoItem to start the lookup.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:    // Download into the cache, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be cached.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // neither is matched to an existing PendingIntent with an equal intent,
                        // and each keeps its own extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        // The play intent names the track index, the player type 3, the playlist
                        // id, the manager prefix and the title. It is wrapped in a PendingIntent
                        // that goes to the cache service as the autoplay intent.
                        Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77453_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio77453_PlaylistManager.createLoadIntent(this, "Radio77453_playlist.json");
                        playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD start command, with the autoplay flag and intent
                        // as extras.
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingPlayIntent);
                            } else {
                                // Have to start the service to perform the download
                                Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:    // Download into the cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Same bound-or-start pattern as the previous case, but with AUTOPLAY
                        // false and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            // Have to start the service to perform the download
                            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:    // Cancel the download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the track, the same as a plain row click.
            case 14:
            case 15:    // Play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // Pause
                // Pause and stop act only when the position is the current track of the playlist
                // the service is playing, so a menu on another row cannot interrupt playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:    // Stop and reset the cached state
                // Stops playback when this row is the service's current track, and zeroes the
                // cached size when the cache service is bound; either change redraws the whole
                // list.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter;
                        if ((adapter = recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:    // Delete the cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Deletion uses the bound cache service or, failing that, a DELETE start
                        // command carrying the track's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the list scroll position and the playback state to the activity's preferences each
        // time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Method <b>onResume</b> handles when the activity is paused and returns to the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Method <b>onRestart</b> for when we return to this activity.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED manager status triggers a new
        // expansion, and a SAVED one reloads the file with a maximum age of 86400000 ms, which is
        // 24 hours.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            if ((status = Radio77453_PlaylistManager.getStatus(this)) == PlaylistStatus.EXPANDED) {
                 expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout again once delayed ads are allowed.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Two managed dialogs: id 2 shows the collected track info, and id 3 is an indeterminate
        // progress dialog shown while that info is fetched.
        switch(id)
        {
            case 2:     // Track info
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, which stops later
                                // prepares from refilling the dialog and stops its scroll position
                                // from being saved.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:     // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets the item, and removes the managed
                        // dialog so that it is created anew the next time it is shown.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog; for id 2 it copies the trackInfo fields
        // into the inflated view.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView detailView;
            detailView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (detailView != null) {
                String text = trackInfoTitle;
                detailView.setText((text != null && text.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            detailView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream info, description) hides its
            // heading, separator line and text when the value is null or empty, and shows all
            // three otherwise.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (detailView != null) detailView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (detailView != null) {
                    detailView.setText(trackInfoArtist);
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            detailView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (detailView != null) detailView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (detailView != null) {
                    detailView.setText(trackInfoAlbum);
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            detailView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (detailView != null) detailView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (detailView != null) {
                    detailView.setText(trackInfoYear);
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            detailView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (detailView != null) detailView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (detailView != null) {
                    detailView.setText(trackInfoShoutcast);
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            detailView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (detailView != null) detailView.setVisibility(View.GONE);
            } else {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (detailView != null) {
                    detailView.setText(trackInfoDescription);
                    detailView.setVisibility(View.VISIBLE);
                    // Restore the scroll position after the layout is complete
                    final ScrollView a = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (a != null) {
                        a.post(new Runnable() {
                            @Override
                            public void run() {
                                // trackInfoScrollY was either restored from the saved state or
                                // reset to 0 by showTrackInfo.
                                a.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // The lookup depends on the item: a live stream goes to StreamInfoTask2, a bundled
            // asset to MetadataLoader, and anything else to StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and
                    // shows the dialog with TrackInfo2.empty(), which fills in only the item's
                    // title and description.
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio77453$15(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                // Local file track
                if (item.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(new Radio77453$16(this, item));
                    trackInfoTask = metadataLoader;
                    try {
                        String name = item.uri;
                        String directory = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set.
                        // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = (directory != null && !"".equals(directory)) ? directory + "/" + name : name;
                        metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An unreadable asset clears the pending lookup and posts a Radio77453$17
                        // for the item, so that it runs after this prepare call returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio77453$17(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are looked up by their uri, reporting to
                // a new Radio77453$16 just as the asset path does.
                StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77453$16(this, item));
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed and a toast is shown. The
            // removal is posted so it runs after this prepare call has returned.
            if (handler != null) {
                handler.post(new Radio77453$18(this));
            }
        } 
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back; renaming a key on only one side
        // loses that piece of state.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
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

    /**
     * Method <b>onStart</b> to begin the activity lifecycle.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player type is read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. audioService stays null until
        // playerConnection's onServiceConnected runs.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the LocalBroadcastManager, so only broadcasts sent through
        // it within this process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls in line with the service at once if it is still bound from before;
        // otherwise the connection callback does it.
        refreshPlaybackUi();
    }

    /**
     * Method <b>onStop</b> ends the activity lifecycle.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop, unless the manager reports it is already
        // saving or expanding.
        if (playlistExpandable && !Radio77453_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // If we don't let go of this, we might get errant callbacks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding releases the connection, and resetting both flags lets the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping these view references makes the next use look them up again; refreshPlaybackUi
        // rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Cancel any running refresh animation
        endRefresh();
    }

    /**
     * Method <b>onDestroy</b> cleans up before we finish.
     */
    @Override
    public void onDestroy()
    {
        // Cancels any running track-info lookup and forgets its item; the service reference is
        // dropped before the base class cleanup.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Method <b>onCreate</b> initializes and creates the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers all three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77453_activity_title);

        // The controls are inflated from radio_controls in place of the music_controls stub; if
        // inflation yields nothing, the stub is hidden.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            audioControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = audioControlsStub.inflate();
            if (inflatedView == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already cached, and each gets this activity
        // as its click listener.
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

        // The recycler is used without a null check here and in many later methods, so the layout
        // must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is used only for share text; a fresh activity takes the default from
        // StationNames.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Get the instance state
        boolean restoringState;
        // restoringState becomes true when the dialog was showing or a lookup was pending; an
        // expandable playlist is then loaded with a maximum age of 0 instead of 86400000 ms.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringState = true;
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
                // The saved title is shown again at once, before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringState = false;
        }

        Intent intent = getIntent();

        // The AutoPlayTrack extra is read only on a fresh start, so a recreation does not replay
        // the requested track.
        if (intent != null && savedInstanceState == null) {
            // See if an autoplay track was requested
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // Create or restore playlist
        if (!Radio77453_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from its saved file, while a
            // non-expandable one is built here from the four track arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77453_track_types, R.array.Radio77453_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringState ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77453/radio_playlist_406541_432666_77453";
                // addTracks returns the builder used for the remaining settings; the shuffle mode
                // follows getPlaylistMode and repeat starts OFF.
                final Playlist.PlaylistExpander arraysBuilder = builder.addTracks(this, R.array.Radio77453_track_files, R.array.Radio77453_track_titles, R.array.Radio77453_track_descriptions, R.array.Radio77453_track_types);
                arraysBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arraysBuilder.shuffleMode = getPlaylistMode();
                arraysBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arraysBuilder.ownerClassName = getClass().getName();
                playlist = arraysBuilder.build();
                refreshAdapter();
            }
        } else {
            // While a load or expansion is already running, a fresh start only recomputes the
            // flags, and an expansion resumes the refresh animation; the playlist arrives later by
            // broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77453_track_types, R.array.Radio77453_track_files);
            }
            if (Radio77453_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        // Hardware volume keys then adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The current display rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the activity's playlist to the service, then starts at the
                    // playlist's current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the local playlist cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    // Start the service so it can respond to startIntent
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Start the service so it can respond to startIntent
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                String message;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state; any mode other than SEQUENTIAL is turned off.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                Playlist.ShuffleMode newMode;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode currentMode = Playlist.repeatModeOf(playlist);
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other
                // value leaves the mode unchanged.
                switch (currentMode) {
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
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Protected and Private methods
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showToast(String message)
    {
        // Null or empty messages are dropped. The shared toast is created on first use with empty
        // text and then given each new message.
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

    // Late binding the toolbar stuff
    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        // A background of -1 leaves the controls' background alone; the foreground is still
        // applied, and -1 there means the theme color.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(foreground);
    }

    // Tints the transport controls; -1 takes the color from the toolbar theme
    private void applyToolbarColors(int color)
    {
        // With -1 the tint is the text color of the toolbar theme; if that theme attribute
        // resolves to 0, primaryColor keeps its previous value. secondaryColor starts as
        // primaryColor and becomes the theme's accent when the theme resolves.
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which replaces their color but keeps
        // their shape; the title and time text take the same color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted()
    {
        // MEDIA_MOUNTED means the external storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Android 6.0 doesn't allow us to write settings unless specifically enabled
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; earlier versions are treated as always
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in this order: storage mounted, playlist present, index valid and item found,
        // item not a live stream, and telephony present for the ringtone type only. Each failure
        // shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result = null;

        // Maps the three RingtoneManager types to display names. Any other type throws
        // IllegalArgumentException, so callers must pass only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return result;
    }

    /**
     * Determine if the device has telephone hardware
     */
    private boolean hasTelephony()
    {
        // Starts as true, so a missing TelephonyManager counts as having telephony; only
        // PHONE_TYPE_NONE makes the result false.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by its which argument; the
        // cancel listener covers a back press or a touch outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettings(int ringtoneType, int index)
    {
        // Set the request
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;

        // Start the permission service with an explanation
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system page for this package's write-settings permission;
                        // the result comes back to onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Any other button drops the parked request.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; the permission itself is checked again, and a granted one
        // continues with the parked type and index.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setSoundWithPermission(int ringtoneType, int index)
    {
        // Parks the request first, because the dialog and permission callbacks below finish it
        // later.
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = index;

        // If the write permission is not granted, show the standard permission dialog
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog asks first,
            // and its OK button requests the permission with the parked type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77453.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound type (1 to 3) doubles as the request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is granted
            switch (pendingPermissionRequest) {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here only on the granted path; the other paths clear it in their own
            // callbacks.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults can be empty when the request is interrupted, hence the length check; a
        // denied permission just drops the request.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked request is cleared for every request code, including codes passed on to the
        // base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    // Builds the "listening to" text for a track
    private String formatNowPlaying(AudioItem item)
    {
        // Builds the title with optional details in parentheses, artist first. Examples: artist
        // "A", album "B", year "1995" give "T (A, B, 1995)"; only album "B" gives "T (B)"; only
        // the year gives "T (1995)". A remote item adds a space and its uri. Without a title, the
        // uri alone is used.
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
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The lookup is over, so its task and pending item are cleared at once; the dialog switch
        // is posted to the handler so that it runs there, whatever thread called this method.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is removed, the fields filled, the scroll
                    // reset and showingTrackInfo set before showDialog(2), because onPrepareDialog
                    // fills the dialog only when that flag is set.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry point that calls the private showTrackInfo on the given activity; other classes
     * in the package can reach it.
     */
    static void showLiveTrackInfo(Radio77453 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Each of these three static helpers resets a single track-info field on the given activity.
     */
    static void clearTrackInfoTask(Radio77453 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77453 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77453 radio) {
        radio.trackInfoScrollY = 0;
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;
        // Info that is null, or the same object as TrackInfo2.empty(), gives just the item title
        // and no stream text.
        if (info != null && info != TrackInfo2.empty()) {
            // The stream's song title follows a blank line. Example: item title "Radio X" and song
            // "Tune" give "Radio X", two line separators, then "Tune"; an empty song title leaves
            // just "Radio X".
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The stream text has five lines: online or offline (a nonzero status reads online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always set to empty strings, which hides those sections in
        // onPrepareDialog; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewHtml(String html)
    {
        // True for any non-null string that is not equal to lastBadHtml; while lastBadHtml is
        // null, every non-null string counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName)
    {
        // The bound cache service is needed to map the cache file name to a path; without it, or
        // for a null or empty name, the result is false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * MODE_PRIVATE keeps the file to this app; setPlaylistMode and setRepeatMode both write to it.
     */
    private SharedPreferences getAudioPreferences()
    {
        // This file holds the shuffle and repeat modes under PLAYLIST_MODE
        // and REPEAT_MODE.
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Precedence: the activity playlist's shuffle mode, then the service's, then SEQUENTIAL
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Both the activity's playlist and the service's playlist are updated, since they can be
        // different objects; then the mode's name is stored under PLAYLIST_MODE.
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
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously and returns only after the write is done.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told through its setRepeatMode method, while the activity playlist's
        // field is set directly; the mode's name goes under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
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

    private void restoreScrollPosition()
    {
        // Reads the listIndex stored by savePlaybackState, defaulting to 0, from this activity's
        // own preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // Records the first fully visible row; -1, which the layout manager returns when no
            // row is fully visible, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are added only when a playlist exists; the
                    // scroll position is saved even without one.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void beginRefresh()
    {
        boolean pending;
        // With a menu item, the refresh action view is expanded now and nothing stays pending;
        // without one, the request is parked for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't ready yet; start when it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void endRefresh()
    {
        // Also clears the parked request, so a menu created later does not start an animation for
        // a finished refresh.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner class implementations (and overrides)
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Playlist management
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAgeMillis)
    {
        // Sends the saved file name and maxAgeMillis, as the MAX_AGE_MILLISECS extra, to the
        // playlist manager; PlaylistManagerReceiver handles its LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.LOAD", null, this, Radio77453_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77453_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77453_PlaylistManager.class);
        // A template playlist with the same path and owner as the one onCreate builds is put in
        // the manager's static slot before the service starts. The service receives the four array
        // resource ids, the file name and SAVE_AFTER_EXPANDING true.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77453/radio_playlist_406541_432666_77453";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio77453_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77453_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77453_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77453_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77453_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77453_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
        beginRefresh();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.action.SAVE", null, this, Radio77453_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77453_playlist.json");
        // The playlist travels through the manager's static slot, so it must be set before the
        // service is started.
        Radio77453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the current track where possible
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is handed to the service as it is.
            if (currentPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist differs from the activity's, the new one is adopted
                // only when it is the same list. The current track is then carried over by index
                // or, if that index no longer holds the playing item, by item and then by uri.
                // Example: service index 4 with the playing item now at 6 gives index 6; an
                // unfound item leaves the index unchanged.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist also takes over the service's playback state before it is set
                // on the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Manage the view of the playlist
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77453));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();        // Should happen after the adapter refresh but before autoplay kicks in

        boolean samePlaylist;
        if (playlist != null && audioService != null) {
            // A requested autoplay track starts only when the service is stopped, or paused on a
            // different playlist, so a track already playing from this list keeps going; the
            // request is consumed either way.
            if (autoPlayTrack >= 0) {
                // If we were asked to play a specific track
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a request, track 0 is started only when playFirstOnConnect is set, under
                // the same stopped-or-paused rule.
                if (!playFirstOnConnect) {
                    return;
                }
                // If we're still looking at the same list, don't start from the beginning unless we're stopped
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null) {
            // The playlist cursor moves first, even when no service is bound.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter at the same position; with a null item or no service,
        // only the cursor has moved.
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Forgetting the title view makes the next refreshPlaybackUi look it up and write the
            // new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, a bind is started with the same intent, and the UI
            // refresh is left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio Player management
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service object itself. audioService is checked
            // for null below, in case get() returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            // Start blinking, if it's supposed to be blinking
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that is the same list, the
                // activity adopts the service's object, so both share one cursor; a different list
                // is left alone. A missing or empty service playlist is replaced by the
                // activity's.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Use the service's copy of our playlist
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist, or the playlist is empty, assign ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay request takes priority over playFirstOnConnect, and both are
                // consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Passes two fixed file names to the cache service as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77453_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Each run flips the time text between visible and invisible; the BlinkController decides
        // when the runs happen.
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            // Reposts itself every 1000 ms while the service is playing, so one post keeps the
            // time and seekbar updating until playback stops.
            if (audioService == null) return;

            int seekPosition;
            // Without a seekbar, only the time text is updated, and the next post goes through
            // currentTimeView.
            if (seekBar == null) {
                seekPosition = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

                return;
            }

            seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Leaves the time text visible after stopping, whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing and while the service plays this playlist; exactly one
        // of the two buttons is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // Stores the text first, so it is saved and restored even while the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the service plays this playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the view reference was dropped, which playTrack
                // and onStop do to force a rewrite.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing callbacks before posting keeps a single update chain running
                    // instead of adding one chain per refresh.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Compares the lists with isSameAs rather than by identity.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reconciles the cache service's entries with the playlist, the files on disk and the playing
     * track on a background thread; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Radio77453 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Sync the playlist with any cached files and with the track being played
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                // Network state is read once per run; a cached file counts only while connected
                // and present on disk.
                boolean connected = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays this playlist, its current item is the one whose
                    // state is tracked; otherwise AudioItem.empty() is the item compared against
                    // each row.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String remoteUri = audioItem.uri;
                            boolean sameAudioItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(remoteUri)) {
                                CacheItem itemInfo = activity.audioCacheService.getCacheItem(remoteUri);
                                // A cached flag is cleared when offline or when the file is gone;
                                // a DOWNLOADED entry gains the flag when its file exists and falls
                                // back to NONE otherwise.
                                if (itemInfo.cached) {
                                    if (!(connected && activity.cachedFileExists(itemInfo.fileName))) {
                                        activity.audioCacheService.setItemFlag(remoteUri, false);
                                        changed = true;
                                    }
                                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(itemInfo.fileName)) {
                                        activity.audioCacheService.setItemFlag(remoteUri, true);
                                    } else {
                                        // Something happened to the cached file
                                        activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = itemInfo.state;
                                // Queued downloads restart when downloads are allowed; entries
                                // still marked PLAYING or STREAMING that are not the playing item
                                // become STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads of downloadable, non-live items
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !sameAudioItem)) {
                                    activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry takes STREAMING, PLAYING or PAUSED from the
                            // service; a service that is neither playing nor paused leaves it as
                            // it is.
                            if (currentPlaylist && sameAudioItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(remoteUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached-flag and DOWNLOADED reconciliation
                    // runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String remoteUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(remoteUri)) {
                                CacheItem itemInfo = activity.audioCacheService.getCacheItem(remoteUri);
                                if (itemInfo.cached) {
                                    if (connected && activity.cachedFileExists(itemInfo.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(remoteUri, false);
                                } else {
                                    if (itemInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.cachedFileExists(itemInfo.fileName)) {
                                        activity.audioCacheService.setItemFlag(remoteUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(remoteUri, CacheItem.CacheState.NONE);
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
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // list's playback leaves these controls untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a zero position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seekbar and time and blanks the title, unless the title
                    // is null or already the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }
                        setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so each row is rebound with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 and is formatted by TimeFormatter.
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped, the new text is replaced
                // by an empty title unless the current title is null or no_track.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Skip showing meta text for a stopped state that isn't playing anything
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitle(trackText);

            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // A present error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerWorking is computed before playlist is replaced: afterwards the service is
                // updated only if it had no playlist or the same list as the old activity
                // playlist.
                boolean playerWorking = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before playlist is reassigned, because getPlaylistMode reads
                // the activity playlist first.
                Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist;
                if ((loadedPlaylist = Radio77453_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist keeps the current repeat mode and takes the stored shuffle mode.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (playerWorking) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Start blinking, if it's supposed to be blinking
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from the track arrays
                // instead.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as in the loaded case; the playlist is not saved here because the
                // expand request already carried SAVE_AFTER_EXPANDING.
                boolean playerWorking = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist;
                if ((loadedPlaylist = Radio77453_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (playerWorking) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation ends even when no playlist was handed over.
                endRefresh();
            } else if ("com.zalrabex.music90s.radio.Radio77453.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on, by ending the refresh animation.
                    final PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
