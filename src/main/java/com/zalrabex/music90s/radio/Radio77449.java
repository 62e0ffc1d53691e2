/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService. The activity sends the service intents and follows its local broadcasts to update
 * the title, the elapsed time, the play/pause buttons and the row states. The playlist is either
 * built directly from resource arrays or produced by the Radio77449_PlaylistManager service; that
 * service hands over its result through a static getter and a broadcast, after which the playlist
 * is reconciled with whatever the audio service already holds. Row context menus set ringtones
 * after settings and storage permissions are granted, share text, manage cached downloads, and
 * open a track-info dialog that a background lookup fills. onStart binds and registers receivers,
 * onStop undoes that and saves the playlist, and onSaveInstanceState and onCreate carry dialog and
 * title state across recreation.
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

/**
 * Acts as the click listener for the control buttons and as both row callbacks. setupAdapter
 * passes this activity to PlaylistAdapter three times, so row taps arrive in onTrackClick and row
 * context menus are built by onCreateTrackContextMenu.
 */
public class Radio77449 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Every PlaylistManager request from this class uses this file name: load, save, expand, and
     * the load intent wrapped for the download-then-play PendingIntent. That makes them all read
     * and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio77449_playlist.json";

    /**
     * This key and the other bundle keys below are written in onSaveInstanceState and read back in
     * onCreate, so a key has to be renamed on both sides or its value is lost on recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    
    private static final String STATUS_TEXT = "StatusText";

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private int toolbarColor;

    /**
     * -1 is the "not chosen yet" value that onCreate replaces with the default index. The
     * resulting id selects the station name used as fallback share text.
     */
    int stationId = -1;

    /**
     * An ARGB colour, white with alpha 0xDF out of 0xFF. applyThemeColors overwrites it, and it is
     * then applied as the SRC_IN filter on the control icons and as the text colour.
     */
    private int contentColor = 0xDFFFFFFF;

    private int tintColor = 0xDFFFFFFF;

    /**
     * Asks for track 0 to be played once the service and playlist are both ready. onCreate resets
     * it to false, and setupAdapter and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start only; -1
     * means none. It is consumed once, by setupAdapter or onServiceConnected, and then set back to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed in each onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType displayMode = PlayerType.STREAM;

    private TextView trackTitleView;

    /**
     * Copy of the text last put in the title view by setTrackTitleText. It is saved under
     * STATUS_TEXT so the title survives recreation, and the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;

    private SeekBar seekBar;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * result. -1 in both means nothing is pending; every deny, cancel and completion path resets
     * both to -1.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    /**
     * Set true only in onServiceConnected and false on disconnect or in onStop. While it is false,
     * playTrack binds again instead of refreshing the UI.
     */
    private boolean serviceBound = false;

    /**
     * Set as bindService is called so that a second onStart before the connection arrives does not
     * bind twice. Only onStop clears it.
     */
    private boolean bindRequested = false;

    private TextView currentTimeView;

    /**
     * Flipped on every blink tick. The visibility is applied from the old value first, so
     * successive ticks alternate between visible and invisible.
     */
    private boolean labelBlinkVisible = false;

    // Blinks the current time label while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The label is set from the flag before the flag is inverted. Starting from false,
                // the first tick hides the label and the second shows it again.
                if (labelBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = !labelBlinkVisible;
            }
        }
    });

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * True when the playlist is built and saved by Radio77449_PlaylistManager rather than straight
     * from resource arrays. It decides whether onStop saves and whether onRestart reloads, and it
     * is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in each onPause.
     */
    private boolean retainingConfig;

    private Playlist playlist;

    private PendingLoader pendingRequest;

    private AudioService audioService;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * A running cache/file reconciliation task; onStop cancels it and drops the reference.
     */
    private TrackCacheSyncTask cacheTask;

    private int displayRotation = -1;

    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the asset-lookup failure path rely on this to touch dialogs safely.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures it only
     * while the dialog is open, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for
     * new info.
     */
    int trackInfoScrollY;

    /**
     * These four flags gate both the context-menu entries and their handlers. Only share starts
     * enabled, so a default row menu holds track info and share.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private MenuItem refreshMenuItem;

    /**
     * Remembers that refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu then expands the action view once the item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is preserved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It makes onPrepareDialog fill
     * the dialog and onSaveInstanceState record the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Texts shown by dialog 2. An empty or null value hides that section's heading, line and text.
     * showTrackInfo sets album, artist and year to "".
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    private boolean showShareAction = true;

    String trackInfoDescription;

    /**
     * Item whose info dialog 3 is fetching. It is saved across recreation, where a non-null value
     * makes onCreate request the playlist with max age 0, and it is cleared when the lookup ends
     * or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running info lookup; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask currentTask;

    /**
     * Stream URL that isNewBadHtml compares with. When a live item's URL equals it, dialog 3 skips
     * the network lookup and shows empty info. It is saved in the instance state.
     */
    volatile String lastBadHtml;

    @Override
    public final void onTrackClick(int i) {
        // Negative positions, such as the adapter's "no position" value of -1, are ignored, so
        // only real rows start playback.
        if (i >= 0) {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the track index;
     * onContextItemSelected switches on the group and reads the index back from the item id. Rows
     * with an invalid index get no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Group 6 opens the track-info dialog; it is only offered when the row has an
                    // AudioItem.
                    menu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtones also need telephony hardware, as reported by hasPhoneService;
                // notification, alarm and share entries need only their flags.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Get the title of this activity for use in analytics.
     *
     * @return The title of this activity for use in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title;

        title = getString(R.string.Radio77449_activity_title);

        return title;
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
     * Get the class names of this activity's parents.
     *
     * @return The class names of this activity's parents.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettings. resultCode is not consulted; canWriteSettings is queried directly
     * instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50 : {
                // Granted: the stored type and track continue to the storage-permission check.
                // Denied: both pending values are cleared so a later result cannot act on them.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        checkPermissionAndSetSound(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the play, pause and stop buttons are registered in onCreate; the other ids handled here
     * arrive only if something else routes those views to this listener.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and starts it at the playlist's
                // current index, or at 0 when there is no playlist, with player type 3, the value
                // used everywhere in this class.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service already holds this playlist, the service moves to the previous
                // track. Otherwise only the local cursor moves and the list is redrawn to show the
                // new current row, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step
                // per click.
                switch (repeatMode) {
                    case OFF : {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK : {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS : {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index that onCreateTrackContextMenu stored; -1 means the item did
     * not come from a row menu and goes to super. Recognised groups return true even when nothing
     * could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            result = true;
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one pattern. With write-settings access the flow moves to
                // the storage check; without it, requestWriteSettings records type and track and
                // asks the user first.
                case 1 : {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                }
                case 2 : {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                }
                case 3 : {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                }
                // Share sends plain text through ACTION_SEND. The text comes from formatTrackText,
                // or names the station when that text is empty; a missing item or playlist gives a
                // toast instead.
                case 4 : {
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = formatTrackText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                // Group 13 cancels an in-progress download of the row's URI, and only when the
                // cache service is bound.
                case 13 : {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Group 11 downloads the track and then plays it. The play intent for AudioService
                // carries the index, playlist id, manager prefix and a PendingIntent that reloads
                // the playlist file, and is itself wrapped in a PendingIntent for the cache side
                // to fire after the download. Live streams and non-downloadable items are skipped.
                case 11 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                                // Each PendingIntent gets its own fresh request code from
                                // IdGenerator, so the load and play PendingIntents are never
                                // matched to each other or to earlier ones.
                                int requestCode = IdGenerator.nextId();
                                String actionPrefix = Radio77449_PlaylistManager.getActionPrefix();

                                Playlist currentPlaylist = playlist;

                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                }
                                // The load intent is wrapped first because the play intent has to
                                // carry it as an extra before the play intent itself is wrapped.
                                Intent loadIntent = Radio77449_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                                pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With a bound cache service the request goes straight to it.
                                // Otherwise the same URI and autoplay PendingIntent travel in a
                                // DOWNLOAD intent that starts AudioCacheService.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads the file without playback, again only for downloadable
                // non-live items. It goes through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false.
                case 12 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!(audioItem.type.isLiveStream())) {
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both simply play the row's track.
                case 14 :
                case 15 : {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause only acts when the service holds this playlist and its current index is
                // this row. For any other row the menu item does nothing.
                case 16 : {
                    if (audioService != null) {
                        boolean isPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17 : {
                    if (audioService != null) {
                        boolean isPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 19 deletes the row's cached file, either directly through the bound
                // service or with a DELETE intent.
                case 19 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Group 18 stops playback when this row is the one playing, and sets the cached
                // size of its URI to 0. When the row is not playing and no cache service is bound,
                // nothing changes and the list is not redrawn.
                case 18 : {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                            boolean changed = false;

                            if (isPlayingPlaylist) {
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
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Stores the row's item and shows dialog 3. onPrepareDialog then starts the
                // matching lookup, whose result later replaces dialog 3 with dialog 2.
                case 6 : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                }
                default : {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fetched first because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77449_activity_title);

        // The radio controls layout is inflated into the stub before the buttons are looked up,
        // because the play, pause and stop views live in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of View.NO_ID leaves the root's own id from radio_controls
            // untouched.
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();
            if (stubContent == null) {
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

        // The RecyclerView is required here; it is dereferenced without a null check, unlike the
        // optional control buttons.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station id yet, so the default id from StationNames is used.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // True when the info dialog was showing or a lookup was pending before recreation.
        // Together with showingTrackInfo it chooses the max age passed to the load: 0 in that
        // case, otherwise 86400000 ms, which is 24 hours.
        boolean displayMaterialDialog = false;
        if (bundle != null) {
            displayMaterialDialog = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = displayMaterialDialog;

            // Restores track-info state, title text and menu flags saved by onSaveInstanceState. A
            // non-null statusText is pushed into the title view at once.
            lastBadHtml = bundle.getString(LAST_BAD_7_HTML);
            pendingItem = bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                displayMaterialDialog = true;
            }

            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only when there is no saved bundle, so a rotated or recreated
        // activity does not replay the auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always cleared here, so only the launch extra read above can request auto-play from
        // onCreate.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the manager and
        // arrives later by broadcast. A fixed playlist is built here from resource arrays and
        // attached immediately.
        if (!(Radio77449_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77449_track_types, R.array.Radio77449_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // needRefreshAction is set first so onCreateOptionsMenu keeps the refresh item for
                // this managed playlist.
                loadPlaylistWithMaxAge(!(!displayMaterialDialog && !(showingTrackInfo)) ? 0L : 86400000L);
            } else {
                // The expander carries the asset path, the resource arrays, the stored shuffle
                // mode, repeat OFF and this class as owner; build() yields the playlist the
                // adapter shows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77449/radio_playlist_406541_432666_77449";
                expander = expander.addTracks(this, R.array.Radio77449_track_files, R.array.Radio77449_track_titles, R.array.Radio77449_track_descriptions, R.array.Radio77449_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                setupAdapter();
            }
        } else {
            // The manager is already busy, so this activity waits for its broadcasts. The flags
            // are recomputed only on a fresh start, because a restored bundle already supplied
            // them, and refresh progress is shown while expanding.
            if (bundle == null) {
                boolean autoLoading = Playlist.isExpandable(this, R.array.Radio77449_track_types, R.array.Radio77449_track_files);
                needRefreshAction = autoLoading;
                playlistExpandable = autoLoading;
            }
            if (Radio77449_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the screen rotation as the activity is created.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs built once per id: 2 is the track-info dialog and 3 is the lookup progress
     * dialog. Any other id falls through to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2 : {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                
                // OK and cancel both clear showingTrackInfo, so a closed dialog is neither
                // refilled nor saved as open.
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Indeterminate progress shown while the lookup started in onPrepareDialog runs.
            case 3 : {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and drops the pending item. removeDialog
                        // discards the dialog, so the next showDialog(3) builds a fresh one.
                        // Cancellation with no current task changes nothing.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (!(showShareAction)) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The item is stored so that showRefreshAction and hideRefreshAction can expand or
        // collapse its action view; pending progress is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handed to the base activity's three-argument variant together with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * The lookup is cancelled and the pending item dropped before the activity is destroyed, so no
     * result arrives for a finished activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here set result to true. The shuffle cases leave it false, so those items also
     * reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast and never scrolls.
            case R.id.goto_current_track : {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            }
            case R.id.share : {
                String trackText = "";
                // While the service is active, the text combines the now-playing text (unless
                // empty or the no_track string) and, for a remote current item, its URI separated
                // by a space. Otherwise the local current item is formatted.
                if (audioService != null && (audioService.isActive())) {
                    String streamText = audioService.getNowPlayingText();
                    if (streamText != null && streamText.length() > 0 && !streamText.equals(getString(R.string.no_track))) {
                        trackText += getString(R.string.listening_to, streamText);
                    }
                    AudioItem nextItem = audioService.getCurrentItem();
                    if (nextItem != null && nextItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += nextItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            trackText = formatTrackText(playlist.getCurrentItem());
                        }
                    }
                }
                // Empty text falls back to "listening to" plus the station name picked by
                // stationId.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                result = true;
                break;
            }
            // Scroll position and player state are saved before the manager rebuilds the playlist
            // and its broadcast replaces it.
            case R.id.refresh : {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.stop : {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Writes scroll position and player state each time the activity pauses, so they persist even
     * if it is never resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog call, so dialog 2 is refilled from the current fields and dialog 3
     * starts a new lookup each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The info dialog is only filled while showingTrackInfo is true; otherwise it
                // keeps whatever text it had.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text;
                            // A missing title is replaced by the track_has_no_title string, while
                            // every other empty section is hidden.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }

                        // Each section shows or hides its heading, divider line and text together,
                        // so an empty artist leaves no empty label behind.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        {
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
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                                // The description section is the only one that restores the saved
                                // scroll offset.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so that scrollTo runs after the dialog has been laid
                                    // out; scrolling before layout would have no content height
                                    // and leave the view at the top.
                                    scrollView.post(new Runnable() {
                                        @Override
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            // Chooses a lookup by item kind: a stream-info task for live streams, a metadata task
            // for bundled assets, and a stream-info task for other URIs. The chosen task is stored
            // as currentTask so cancel and destroy can stop it.
            case 3: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream whose URL equals lastBadHtml skips the network call and goes
                    // straight to showTrackInfo with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask2 task = new StreamInfoTask2(new Radio77449$15(this, item));
                            currentTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Asset items are read from the APK through an AssetFileDescriptor opened
                        // under the playlist's folder.
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(new Radio77449$16(this, item));
                            currentTask = task;
                            try {
                                String filePath = item.uri;
                                // A non-empty folder is prefixed with a slash: folder "music" and
                                // uri "a.mp3" open "music/a.mp3". A null or empty folder opens the
                                // uri as given.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio77449$17(this, item));
                                }
                            }
                        } else {
                            // Other non-live items have their URI read by StreamInfoTask with the
                            // same callback type used for assets.
                            StreamInfoTask task = new StreamInfoTask(new Radio77449$16(this, item));
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With nothing to look up, the progress dialog is removed in a later message,
                    // after preparation has finished, and a toast reports it.
                    handler.post(new Radio77449$18(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu sound type that checkPermissionAndSetSound passed on: 1
     * ringtone, 2 notification, 3 alarm. Alarm maps to sound type 4 in setAsSound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only a grant acts; an empty or denied result leaves the track unchanged.
            case 1 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(1, pendingPermissionTrack);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(2, pendingPermissionTrack);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(4, pendingPermissionTrack);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared after every result, including requests handled by super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio77449_PlaylistManager.getStatus(this);

            // For a managed playlist, an EXPANDED status triggers a fresh expansion and a SAVED
            // status a load that accepts a file up to 24 hours old. Any other status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    /**
     * Marks the activity as being recreated for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate restores is written here, including null values, which come back as
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog is open. Otherwise the key is left
        // out and onCreate reads the default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread each time the activity becomes visible.
        displayMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. The START intent carries player type 3,
        // and the connection callback fills audioService and serviceBound.
        if (!(serviceBound) && !(bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            // Binding is asynchronous, so audioService stays null until onServiceConnected runs.
            // syncPlaybackUi at the end of this method does nothing on the first start.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null and is nulled again in onStop,
        // so every registration has exactly one matching unregistration.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the title, elapsed time and buttons from an already-bound service, for example
        // after returning from another activity.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: the playlist is saved, the cache task cancelled, the service
     * unbound and the receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same file do not overlap.
        if (playlistExpandable && !(Radio77449_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets bindRequested, which lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch colour of -1 means none; the controls' background only changes for a real colour.
     * The tint value is always passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColorEnabled) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColorEnabled);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved playlist file; the max age in milliseconds is passed on
     * unchanged. The result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeInMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.action.LOAD", null, this, Radio77449_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * A null TelephonyManager counts as phone service present. Only an explicit PHONE_TYPE_NONE
     * blocks ringtone entries.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * contentColor comes from the argument, or with -1 from the toolbar theme's text colour.
     * tintColor starts as contentColor and is replaced by the theme accent when a toolbar theme
     * exists. The icons and labels below receive contentColor only.
     */
    private void applyThemeColors(int tintColorEnabled) {
        if (tintColorEnabled == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            contentColor = tintColorEnabled;
        }

        // Copied first so that tintColor still equals contentColor when no toolbar theme is found.
        tintColor = contentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), contentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(contentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(contentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file that stores the PLAYLIST_MODE and REPEAT_MODE entries. It is
     * separate from getPreferences, which holds the per-activity scroll and track values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsPermission = Settings.System.canWrite(Radio77449.this);
        }
        return writeSettingsPermission;
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;

        if (url != null) {
            if (!(url.equals(lastBadHtml))) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores type and track so onActivityResult can continue after the system screen closes. The
     * system screen for this package is opened with request code 50.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Only the positive button leads to the system screen; the result comes
                        // back through onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, 50);
                        break;
                    // The negative button shares this listener and lands here, clearing the
                    // pending request just as a cancel does.
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(message, okHandler, cancelHandler);
    }

    // Asks for storage permission if needed, otherwise sets the track as ringtone, notification or alarm sound
    private void checkPermissionAndSetSound(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, an explanation dialog comes first; only its OK
            // button sends the real request, with the stored type as code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is read when the button is pressed, so it
                                // is the value stored at the start of this call.
                                ActivityCompat.requestPermissions(Radio77449.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(message, okHandler, cancelHandler);
                return;
            }
            // First request or no rationale needed: the system dialog is shown directly. The
            // pending values stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Already granted: the sound is set immediately. Menu type 3 becomes sound type 4, and any
        // other type sets nothing.
        switch (requestCode) {
            case 1:
                setAsSound(1, position);
                break;
            case 2:
                setAsSound(2, position);
                break;
            case 3:
                setAsSound(4, position);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or touching outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, okHandler);

        builder.setNegativeButton(android.R.string.cancel, okHandler);

        builder.setOnCancelListener(cancelHandler);

        builder.create().show();
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to skip the toast.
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
     * Plays the row at index through the service and makes this playlist the service's playlist.
     * Nothing happens when the adapter has no item there or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local cursor is moved first so the list highlights the new row and the service
            // receives a playlist whose current index already matches.
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes syncPlaybackUi fetch it again and set the title
                // from the service's now-playing text, since it only sets the title while this
                // field is null.
                trackTitleView = null;

                // When not bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI later.
                if (!(serviceBound)) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Saves the scroll row plus, when a playlist exists, its player state name and current index,
     * all in this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, such as an empty list or one taller row; it
            // is stored as row 0.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through a static setter rather than the intent, so it must be
     * set before the service starts reading it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.action.SAVE", null, this, Radio77449_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio77449_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sound types: 1 ringtone, 2 notification, 4 alarm. Checks run in order: external storage
     * mounted, playlist present, index valid, not a live stream, phone service for ringtones. Each
     * failure gives its own toast, and success starts SetRingtoneService with item, folder and
     * type.
     */
    private void setAsSound(int type, int index) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!(item.type.isLiveStream())) {
                        // Only ringtones need phone service; notification and alarm sounds go
                        // ahead on devices without telephony.
                        if (hasPhoneService() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,  getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The mode is set on the local playlist and on the service's playlist, which may be the same
     * object, and stored under PLAYLIST_MODE so later sessions start with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist is updated too, so a change made while another playlist plays
        // still takes effect in the service.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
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
     * The service receives the mode through its setter, the local playlist through its field, and
     * the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    /**
     * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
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
     * With album "", artist "Band" and year "1995", the title "Song" becomes "Song (Band, 1995)".
     * A remote item then gets a space and its URI appended. With no title only the URI is used,
     * and the whole text goes into the listening_to format.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // present; a title alone stays bare.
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
                // Remote items always have their URI appended, so shared text includes a link to
                // the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can still be saved and
     * shown after recreation.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A bare playlist seed (path, modes and owner, with no tracks) is handed to the manager,
     * together with the resource array ids from which it builds the tracks. SAVE_AFTER_EXPANDING
     * tells it to write the result to the shared playlist file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77449_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77449/radio_playlist_406541_432666_77449";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The seed must be set before startService, because the manager reads it through the
        // static getter.
        Playlist lastPlaylist = expander.build();
        Radio77449_PlaylistManager.setCurrentPlaylist(lastPlaylist);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77449_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77449_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77449_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77449_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expands the refresh action view when the menu exists. Otherwise startProgressWhenReady stays
     * true so onCreateOptionsMenu can expand it once the menu is built.
     */
    private void showRefreshAction() {
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        }
        startProgressWhenReady = showProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * row. Pending auto-play is handled only when the service is already bound; otherwise the
     * pending values stay set for onServiceConnected.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Passing this activity for all three listener parameters links row taps and context menus
        // back to this class.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77449);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play only starts when the service is stopped, or paused on a different
                // playlist, so music already playing is not interrupted. The requested index is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && !playing)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play pending this returns early, leaving autoPlayPending
                    // untouched.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Updates the UI only when the bound service holds this playlist. An active service supplies
     * the title, elapsed time and a new progress tick; an inactive one shows "0:00". The buttons
     * follow the playing state.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is only taken from the service while the view is not cached; playTrack
                // clears the cache to force this refresh.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int i = audioService.getPosition();
                // A position of -1 means none is known and is shown as "0:00".
                setCurrentTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // The pending tick is removed before a new one is posted, so repeated
                        // syncs keep a single one-second update chain.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && (isPlayingPlaylist());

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names for the toasts. Any other value throws
     * IllegalArgumentException, so callers must pass the same values as setAsSound.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 2: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            case 1: {
                typeName = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. When the service's
     * playlist does not match the current field but is the same list as newPlaylist, the current
     * index is carried over; a different list makes this return without handing anything over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.prepare();
                    // The current field is compared here; at every call site it already equals
                    // newPlaylist.
                    if (!(currentPlaylist.matches(playlist))) {
                        if (!(currentPlaylist.isSameAs(newPlaylist))) {
                            return;
                        }
                        int trackIndex = currentPlaylist.getCurrentIndex();
                        // When the stored index no longer points at the service's current item,
                        // that item is looked up in the new list, first by equality and then by
                        // URI. For example, if the service sits on index 3 but its item is now at
                        // 5, the new index becomes 5.
                        if (trackIndex == -1 || !(AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                            AudioItem nextItem = audioService.getCurrentItem();
                            if (nextItem != null) {
                                trackIndex = newPlaylist.indexOf(nextItem);
                                if (!(trackIndex != -1)) {
                                    trackIndex = newPlaylist.indexOfUri(nextItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // Copies the live player state so the new playlist reports the same playing,
                    // paused or stopped state.
                    newPlaylist.playerState = audioService.getState();
                }
                // Reached even when the service had no playlist, so the service always ends up
                // holding newPlaylist.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Package-visible static entry points for code that holds a Radio77449 reference. They reach
     * the private showTrackInfo and the lookup fields.
     */
    static void showLiveTrackInfo(Radio77449 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77449 radio) {
        radio.currentTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77449 radio) {
        radio.pendingItem = null;
    }

    static void resetTrackInfoScroll(Radio77449 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The task and pending fields are cleared at once, while the dialog work is posted to the
     * main-thread handler so it also works when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            // Dialog 3 is removed before dialog 2 is shown, so the progress spinner never stays
            // behind the info.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title;
                    String shoutcast;

                    // The empty result is compared by reference with TrackInfo2.empty(). With no
                    // info, only the item title is shown and the stream section stays empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes below the item title,
                        // separated by a blank line.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newline + newline + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        String listenerStatus;
                        // A status of 0 reads as offline, anything else as online; the following
                        // lines list the listener counts and bitrate from the info.
                        if (info.status != 0) {
                            listenerStatus = getString(R.string.metadata_status_online);
                        } else {
                            listenerStatus = getString(R.string.metadata_status_offline);
                        }

                        shoutcast = listenerStatus + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Album, artist and year are set to empty so their sections are hidden; only
                    // title, stream info and the item's description appear.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and, when the
     * service is bound, with the playing state. It runs off the main thread and reports whether
     * the list needs redrawing; all state is reached through the activity field.
     */
    final class TrackCacheSyncTask extends AsyncTask<Playlist, Void, Boolean> {
        Radio77449 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Playlist... playlists) {
            boolean listViewNeedsUpdate = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The connection state decides whether file existence is checked at all. With no
                // connection fileExists stays false, so cached items lose their flag and
                // downloaded ones fall back to NONE.
                boolean isConnected = NetworkState.isConnected();
                boolean isReachable = NetworkState.isDownloadAllowed();

                // With no service there is no playing item, so only cache flags and states are
                // reconciled.
                if (activity.audioService == null) {
                    String url;

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) { break; }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A record flagged cached but without its file loses the flag. A
                                // record in state DOWNLOADED gets the flag when the file exists,
                                // or falls back to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (isConnected) {
                                        if (activity.audioCacheService != null && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!(fileExists)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listViewNeedsUpdate = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (isConnected) {
                                            if (activity.audioCacheService != null && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        listViewNeedsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // playingItem stays AudioItem.empty() when the service holds another playlist,
                    // so no row counts as the playing one.
                    AudioItem playingItem = AudioItem.empty();
                    boolean isPlayingPlaylist = false;
                    String url;

                    // When the service holds another playlist, playingItem keeps its empty value,
                    // so no row is treated as the current one below.
                    isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) { break; }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            // Whether this row is the service's current item; it decides which
                            // rows keep a playing state.
                            boolean sameAudioItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    boolean fileExists = false;

                                    if (isConnected) {
                                        if (activity.audioCacheService != null && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!(fileExists)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listViewNeedsUpdate = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;

                                        if (isConnected) {
                                            if (activity.audioCacheService != null && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        listViewNeedsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState oldState = cacheItem.state;
                                // When downloads are allowed, queued downloadable non-live items
                                // have their downloads started. Rows still marked PLAYING or
                                // STREAMING that are no longer current are reset to STOPPED.
                                if (isReachable && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!(item.type.isLiveStream())) {
                                            activity.audioCacheService.downloadFile((item.uri));
                                        }
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    // A row keeps its playing state only while its playlist is the
                                    // service's and it is the current item.
                                    if (!(isPlayingPlaylist) || !(sameAudioItem)) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listViewNeedsUpdate = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, so the list can show its state.
                            if (isPlayingPlaylist && sameAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    listViewNeedsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listViewNeedsUpdate = true;
                                }

                            }
                        }
                    }
                }
            }
            return listViewNeedsUpdate;
        }

        /**
         * The redraw runs on the main thread and is skipped after cancellation or when nothing
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean listViewNeedsUpdate) {
            if (!isCancelled()) {
                if (listViewNeedsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's playlist;
     * NOT_LOADED falls back to expanding from resources; ERROR hides progress only when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist lastPlaylist;
                // compatible is computed against the old playlist before the field is replaced. It
                // is true when the service has no playlist or holds that same list.
                boolean compatible = false;
                // The modes are read before the field is replaced, because both getters read the
                // current playlist. The user's repeat and shuffle choices then carry over to the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        compatible = true;
                    } else {
                        compatible = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                // The loaded playlist comes through the manager's static getter, not through the
                // intent; a null result leaves the current playlist untouched.
                lastPlaylist = Radio77449_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    setupAdapter();
                    // The adopted playlist is written straight back through the manager.
                    savePlaylist();

                    // Only when the service had no playlist or the old one is the new one handed
                    // over here as well; otherwise the service's own list stays in place.
                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // Restarts the blinking time label when this playlist is paused in the
                    // service.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays, and the
                // manager later answers with EXPANDED.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean compatible = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        compatible = true;
                    } else {
                        compatible = audioService.getPlaylist().isSameAs(playlist);
                    }
                }
                // Same adoption as for LOADED but without saving, since expandPlaylist already
                // asked the manager to save after expanding.
                Playlist lastPlaylist = Radio77449_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupAdapter();

                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back, so the refresh spinner
                // always stops.
                hideRefreshAction();
            } else if ("com.zalrabex.music90s.radio.Radio77449.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, so it must be an exact
                // constant name; a missing extra skips the check.
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, and ignores all of them while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String playbackAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(playbackAction)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The state extra must hold an exact PlaybackState constant name for valueOf to
                // accept it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Playing resyncs the UI, which also restarts the progress tick, stops the
                    // blinking and forces the label visible, since the blink may have left it
                    // hidden.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress and elapsed time to zero before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitleText(text);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress and buttons, and clears the title unless it already
                    // reads the no_track string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // A null statusText or one already equal to no_track is left as it is.
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(playbackAction)) {
                // The position extra goes into the seek bar as progress and is formatted as
                // elapsed time; 0 is used when it is missing.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(playbackAction)) {
                // Missing or empty text shows the no_track string.
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, new text is replaced by "" unless the title already shows
                    // no_track, so a stopped player does not show a stale title.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(playbackAction)) {
                // Error messages replace the title text; a null message changes nothing.
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }

    }

    // Updates the seek bar and elapsed time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With a seek bar, both the bar and the time label are updated and the next tick is
            // posted on the bar. Otherwise only the label is updated and the tick is posted on it.
            // The chain ends once the service stops playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next run is scheduled only while playing, so a paused or stopped
                        // service ends the one-second chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fills audioService once binding completes and reconciles it with this activity's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceReference; the reference is read once
            // and kept in audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI is synced and, when this playlist is paused in the service, the time label
            // blinks right away.
            syncPlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist is replaced with this one, without
                    // auto-play.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                    // Pending auto-play runs here without the stopped-or-paused check that
                    // setupAdapter applies, then both pending values are cleared.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false; }
                }
            }
        }

        // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind again
        // until onStop has reset it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false; }
    };

    /**
     * Connection callbacks for the cache service. Once connected, it sets the service's current
     * data file and preloads this station's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current file is set before preloading, and both names are passed to the service
            // unchanged.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77449_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

}
