/*
 * Shows a radio station's playlist with play, pause and stop controls, and keeps that list, the
 * bound AudioService and the playlist manager service in step. onStart binds AudioService and
 * registers local broadcast receivers. Playback state, position, title and error broadcasts then
 * update the controls, while the manager's load, expand and error broadcasts replace the shown
 * Playlist and pass it to the player. Taps and context-menu choices become intents started on
 * AudioService, AudioCacheService, SetRingtoneService or the playlist manager. Shuffle and repeat
 * persist in shared preferences, scroll position and current track in activity preferences, and
 * the track-info texts in the saved instance state.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so every row tap and row menu comes back to this activity.
 */
public class Radio77452 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Turns AudioService broadcasts into control updates. Every branch is skipped while the
     * service plays some other list, so playback started elsewhere never changes this screen's
     * title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only pay attention if our current playlist is the one the audioService is
            // currently playing.
            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            String action = intent.getAction();
            // STATE_CHANGED carries the PlaybackState by name; Enum.valueOf throws for a null or
            // unknown name, so the extra must match one of the enum constants exactly.
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Preparing shows the playing buttons early, stops any pause blinking with the
                    // label left visible, and rewinds the bar and label to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no-track message, which
                        // is left visible after stopping.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        // syncPlayerUi also fills in the time and, while the service reports
                        // playing, schedules the once-a-second progress updater.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Only Paused starts the blinker on the time label; the other states stop
                        // it and leave the label visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches put the formatted position on the time label; only the first also
                // has a seek bar to move.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // Null or empty text means nothing is playing, so the no-track message is shown. A
                // real title arriving while the service is Stopped is blanked, unless the no-track
                // message is what currently shows.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged.
                if (message != null) {
                    setTitleText(message);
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
     * Reacts to the playlist manager. LOADED and EXPANDED both swap in the manager's current list,
     * carry over repeat and shuffle and hand the list to the service. NOT_LOADED falls back to
     * expanding the default list, and ERROR only stops the refresh spinner after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // We get this intent when the current playlist has been loaded from saved data.
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList ends false when no service is bound, which also keeps the audioService
                // calls below off null. It ends true when the bound service has no list, or holds
                // one that isSameAs ours. For example, a bound service with a null playlist gives
                // true, so it receives the new list.
                boolean sameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }

                // Both modes are read from the list being replaced. getPlaylistMode reads
                // playlist.shuffleMode first, so this must happen before playlist is reassigned.
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Did we get new data?
                Playlist newList = Radio77452_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // Every loaded or expanded list keeps the current repeat mode and takes shuffle from
                    // getPlaylistMode, whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist hands the list over only when the service's own list
                    // matches or is the same list; otherwise it leaves the service alone.
                    updateServicePlaylist(playlist);

                    refreshList();
                    // Only the LOADED path saves here; the expand request itself asks the manager
                    // to save after expanding.
                    savePlaylist();

                    // sameList was computed against the old list before the swap, so a service
                    // that was playing our previous copy is moved onto the new one.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the controls are resynced, and if the service is paused on
                    // this list the time label starts blinking again.
                    syncPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we don't have a prior saved playlist, expand the default one.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch without the save, since expandPlaylist sets
                // SAVE_AFTER_EXPANDING on its request.
                boolean sameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Did we get new data?
                Playlist newList = Radio77452_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not the manager had a list, so the refresh
                // state always ends with this broadcast.
                hideRefreshItem();
            } else if ("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect here, ending the spinner that expandPlaylist started.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Walks the activity's playlist on a background thread and brings each row's cache entry in
     * AudioCacheService into line with the files on disk, the network and the player's current
     * track. It returns whether any entry was written. onPostExecute uses that Boolean to redraw
     * the list, and a cancel stops the walk at the next row and suppresses the redraw.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and player are read; it must be set before
         * execute, since doInBackground dereferences it at once.
         */
        Radio77452 activity;

        /**
         * Runs off the main thread, so every read of the activity's playlist and services here
         * races with the UI thread that may replace them.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            // Becomes true when any entry's flag or state is written, telling onPostExecute to
            // redraw.
            boolean needCheck = false;

            if (list != null && activity.audioCacheService != null) {
                // available decides whether cached files count as present at all, and
                // wifiConnected, from isDownloadAllowed, decides whether queued downloads may
                // start.
                boolean available = NetworkState.isConnected();
                boolean wifiConnected = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentList is false and track is
                    // AudioItem.empty(). The current-track block below is then skipped for every
                    // row.
                    AudioItem track = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Make sure we have the right cache flags.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean thisTrack = item.isSameAs(track);

                            // Only rows the cache service already knows are reconciled; other rows
                            // go straight to the current-track check below.
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(fileName);

                                // A row flagged as cached keeps the flag only while the network is
                                // connected and its file exists. A deleted file, for instance,
                                // clears the flag and marks the list for redraw.
                                if (ci.cached) {
                                    if (!(available && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        needCheck = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the file was downloaded to the cache, determine
                                    // if it is still available there.
                                    if (available && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    needCheck = true;
                                }

                                // Start any queued downloads, and stop items that are no longer playing.
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads start only when downloads are allowed, and only
                                // for downloadable, non-live items. A row still marked PLAYING or
                                // STREAMING that is not the service's current track on this list
                                // is marked STOPPED.
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentList || !thisTrack)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    needCheck = true;
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. The continue leaves the row
                            // untouched when the player is neither.
                            if (currentList && thisTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fileName, state);
                                needCheck = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached flags are reconciled by the same
                    // rules. Rows in any other state are skipped by the continue statements and do
                    // not set needCheck.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(fileName);
                                if (ci.cached) {
                                    if (available && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && activity.isCachedFileAvailable(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                needCheck = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needCheck;
        }

        /**
         * result is the Boolean from doInBackground. A cancelled task, or one that wrote nothing,
         * leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean) result) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Shared by every instance; here it is only consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();
    private static boolean sEnabled;

    static {
        sEnabled = true;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * -1 means not chosen. onCreate replaces it with StationNames' default index, which names the
     * station in share text.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * Holds the pending context-menu group (1 ringtone, 2 notification, 3 alarm) while a
     * permission is being asked for; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index of the track waiting on a permission, as later passed to
     * setRingtone; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Last text passed to setTitleText. It is kept so the title survives recreation and so the
     * receiver can tell whether the no-track message is showing.
     */
    private String statusText;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set by applyThemeColor from the toolbar theme's text color or the toolbar icon color, and
     * applied to the control icons and labels.
     */
    private int toolbarTint = -536870913;
    private int accentColor = -536870913;
    private boolean cacheBound;
    /**
     * serviceBound turns true only when the connection reports in; bindRequested covers the gap
     * before that, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * by refreshList or onServiceConnected, whichever has both the list and the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track plays once both list and service are ready; onCreate starts it as
     * false.
     */
    private boolean autoPlayPending;
    private Playlist playlist;
    /**
     * Whether the list must be expanded by the playlist manager rather than built from bundled
     * resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Flashes the time label while paused; created in the instance initializer at the end of the
     * class.
     */
    private BlinkController blinker;
    /**
     * Visibility the blinker applies on its next tick, flipped after each one.
     */
    private boolean labelBlinkOn = false;
    /**
     * Re-posts itself every second while playing to move the seek bar and time label; created in
     * the last instance initializer.
     */
    private Runnable progressUpdater;
    /**
     * Created when the activity is constructed on the main thread, so posts through it run dialog
     * work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set while the activity is being retained for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Stream url compared by isUnseenHtml: a stream whose url equals it skips the info lookup and
     * gets empty info. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo texts fill the track-info dialog. setTrackInfo writes them,
     * onSaveInstanceState saves them, and onCreate restores them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    /**
     * Vertical scroll offset of the info dialog, captured on save while the dialog shows and reset
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a Parcelable
     * across recreation, and it also makes onCreate treat info as showing.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    private PendingLoader pendingLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The menu's refresh item while the menu exists and the list is expandable, null otherwise;
     * its expanded action view serves as the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable lists.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it.
     */
    private boolean progressStartPending;
    /**
     * Cached title label; set to null in onStop and by playTrack so the next update looks it up
     * again.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * True while the track-info dialog is open; saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Negative positions are ignored. Other taps go to playTrack, which moves this list's current
     * index even when no service is bound yet.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row index as every item's id and the action code as its group
     * id, and onContextItemSelected reads both back. An invalid index yields an empty menu. The
     * track-info entry (group 6) needs a real item, while the others depend only on the permission
     * flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            int itemId = index;
            int menuId = 6;
            menu.add(menuId, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasTelephony reports a phone radio.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77452_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Request code 50 returns from the system write-settings screen. If access was granted, the
     * saved group and row resume the ringtone flow; if not, both pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when asking for the write settings permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(
                            permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        // Every request code, 50 included, still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; clicks on
     * any other id do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands this list to the service before the play request, so the service plays this
        // screen's list from its current index.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // With no list the index defaults to 0.
            int trackNum = (playlist == null ? 0 : playlist.getCurrentIndex());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackNum);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            eventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // Pause and stop go to whatever the service is playing, even another list.
            startService(new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local list's current index moves and the rows are redrawn, without starting
            // playback. With no list at all, an error toast shows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }  else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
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
            // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE, and any other mode counts
            // as on and becomes SEQUENTIAL.
            Playlist.ShuffleMode sortOrder = getPlaylistMode();
            if (sortOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // the new mode each time.
            Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Reads the row index from the item id and the action from the group id set when the menu was
     * built. An id of -1 and unknown groups fall to the superclass. Every handled group returns
     * true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm. Without write-settings
            // access the user is first sent to the system screen, and the flow resumes in
            // onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The message names the track with its details and, for remote items,
                            // its uri; the station name is the fallback.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(
                                    R.string.listening_to,
                                    StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Show track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is parked in pendingTrack before showDialog(3), because
                        // preparing that dialog is what starts the fetch.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download audio file now and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent stops the system from handing
                        // back an earlier one for an equal intent with stale extras.
                        int requestCode = IdGenerator.nextId();

                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // The play intent is wrapped in a PendingIntent for the cache service to
                        // fire when the download finishes. It carries the row index, the list id,
                        // the manager's action prefix, the title when non-empty, and a second
                        // PendingIntent that reloads the saved list into the manager.
                        Intent svcIntent = new Intent(
                                "com.zalrabex.music90s.radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        svcIntent.putExtra(
                                "com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                        svcIntent.putExtra(
                                "com.zalrabex.music90s.radio.extra.PLAYER_TYPE",
                                3);
                        if (pl != null) {
                            svcIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        svcIntent.putExtra(
                                "com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio77452_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            svcIntent.putExtra(
                                    "com.zalrabex.music90s.radio.extra.TITLE",
                                    title);
                        }
                        Intent intent = Radio77452_PlaylistManager.createLoadIntent(
                                this, "Radio77452_playlist.json");
                        svcIntent.putExtra(
                                "com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        intent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, svcIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is asked for directly;
                            // otherwise a DOWNLOAD intent with autoplay and the PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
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
            case 12: // Add audio file download to cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Same direct-or-intent choice as above, with autoplay off, so the file
                        // only lands in the cache.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // Cancel pending audio file download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups start the row at once, like a tap.
            case 14:
            case 15:
                // Play immediately.
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause.
                // Pause, stop and stop-and-clear reach the player only when this list is the one
                // playing and the row is its current track.
                if (audioService != null && playlist != null) {
                    boolean good = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        // Good, the playlist is playing.
                        if (playlist.isCurrentIndex(index)) {
                            good = true;
                        }
                    }
                    if (good) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop.
                if (audioService != null && playlist != null) {
                    boolean good = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            good = true;
                        }
                    }
                    if (good) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // Stop and clear.
                if (audioService != null && playlist != null) {
                    boolean good = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        // The playlist is playing. Determine if it is for the
                        // item in question.
                        if (playlist.isCurrentIndex(index)) {
                            good = true;
                        }
                    }

                    // Stop-and-clear zeroes the row's size in the cache whenever the cache service
                    // is bound. The player is stopped only for the current track, and the rows are
                    // redrawn when either happened.
                    boolean changed = false;
                    if (good) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or else through a DELETE intent
                        // that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalrabex.music90s.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and list, restores saved state, then either asks the manager for the
     * playlist or builds it from bundled resources. The service is not bound here; that waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The services' local broadcasts are registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio77452_activity_title);

        // The controls layout is inflated into the stub before the play, pause and stop buttons
        // are looked up below.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking one
            // from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set up play button, etc. buttons.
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

        // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so it
        // can skip a relayout on data updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local starts false and also turns true when a track-info fetch was in progress,
        // which the field alone does not record.
        boolean showingTrackInfo = false;
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start playback again from the old intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, for example after a rotation, its
        // broadcast will deliver the list, so no new request is made.
        if (!Radio77452_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is it a playlist that needs to be expanded over the network?
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio77452_track_types, R.array.Radio77452_track_files);
            if (playlistExpandable) {
                // Expand the default list or prior saved list if any.
                needRefresh = true;
                // maxAge stays 0 when track info was showing or being fetched, and is otherwise
                // one day: 1000*60*60*24 = 86,400,000 ms. That fits in an int before widening to
                // long.
                long maxAge = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 1000 * 60 * 60 * 24 * 1;
                }
                // The list itself arrives later through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast.
                loadPlaylist(maxAge);
            } else {
                // It's a fully expanded playlist that already exists in the assets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77452/radio_playlist_406541_432666_77452";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio77452_track_files,
                        R.array.Radio77452_track_titles,
                        R.array.Radio77452_track_descriptions,
                        R.array.Radio77452_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // playlist and audioService are both still null during onCreate, since binding
                // waits for onStart, so getPlaylistMode gives SEQUENTIAL here.
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio77452_track_types, R.array.Radio77452_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion restores the spinner, deferred through progressStartPending
            // until the menu exists.
            if (Radio77452_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the tint from the toolbar theme.
        applyThemeColor(-1);

    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown during a fetch; both are
     * managed dialogs opened with showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // Show track info dialog.
                trackInfoView = LayoutInflater
                        .from(this)
                        .inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way of closing clears showingTrackInfo, so
                                // onSaveInstanceState stops capturing the dialog's scroll.
                                showingTrackInfo = false;
                            } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } })
                        .create();
                return dialog;
            case 3: // Get track info dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch, clears the pending item and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (Radio77452.this.pendingTask != null) {
                            Radio77452.this.pendingTask.cancel(true);
                            Radio77452.this.pendingTask = null;
                            Radio77452.this.pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an always-shown action, and keeps the refresh item only when
     * needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem item;

        if (shareActionShown) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner asked for before the menu existed is started now, once refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A fetch still running is cancelled and the pending item dropped, and the service reference
     * is cleared.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * changed marks items handled here. Everything else, including the shuffle entries and repeat
     * choices made with no list, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced, so refreshList can
                // restore it.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, plus the track's uri when
                // remote. Next comes a description of this list's current track, and last just the
                // station name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(
                        R.string.listening_to,
                        StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                changed = true;
                break;
            case R.id.stop:
                // Stop is sent even when the service plays another list, and the item counts as
                // handled even with no service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    // Menu action Stop
                    startService(intent);
                }
                changed = true;
                break;
            default:
                break;
        }


        return changed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and current track are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the info view from the
     * trackInfo fields; for dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                int visible;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // A missing or empty title shows the no-title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = trackInfoTitle;
                    }
                    textView.setText(text);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section hides its heading, divider and text together when its
                // value is empty. setTrackInfo always empties artist, album and year, so those
                // stay hidden for results it produced.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    visible = View.VISIBLE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setVisibility(visible);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    visible = View.VISIBLE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setVisibility(visible);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    visible = View.VISIBLE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setVisibility(visible);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    visible = View.VISIBLE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(visible);
                    }
                } else {
                    visible = View.GONE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setVisibility(visible);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    visible = View.VISIBLE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(visible);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text, giving scrollTo a content height to move through.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    visible = View.GONE;
                    if (headingView != null) {
                        headingView.setVisibility(visible);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(visible);
                    }
                    if (textView != null) {
                        textView.setVisibility(visible);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackToLoad = pendingTrack;
            if (trackToLoad != null) {
                // A live stream is looked up only if its url differs from lastBadHtml; otherwise
                // empty info shows at once.
                if (trackToLoad.type.isLiveStream()) {
                    // It's a stream. See if we've previously been unable to get its info.
                    if (isUnseenHtml(trackToLoad.uri)) {
                        pendingTrack = trackToLoad;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio77452$15(this, trackToLoad));
                        pendingTask = task;
                        task.execute(new String[]{trackToLoad.uri});
                    } else {
                        showTrackInfo(trackToLoad, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = trackToLoad;
                    // Bundled assets are read through a file descriptor. The path joins the list
                    // folder and the item uri, so folder "radio" and uri "a.mp3" give
                    // "radio/a.mp3"; a null or empty folder leaves the uri alone.
                    if (trackToLoad.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(new Radio77452$16(this, trackToLoad));
                        pendingTask = loader;
                        try {
                            String name = trackToLoad.uri;
                            String relPath = playlist != null ? playlist.folder : null;
                            if (relPath != null && !"".equals(relPath)) {
                                name = relPath + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            loader.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio77452$17(this, trackToLoad));
                            }
                        }
                    } else {
                        // Other items go through StreamInfoTask with the same kind of callback as
                        // the asset loader.
                        StreamInfoTask task = new StreamInfoTask(new Radio77452$16(this, trackToLoad));
                        pendingTask = task;
                        task.execute(new String[]{trackToLoad.uri});
                    }
                }
            } else {
                // There is no track to load, so the progress dialog goes away with a toast. The
                // removal is posted so it runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Radio77452$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and map to RingtoneManager's
     * TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), with pendingRingtoneType
     * supplying the row index. A denied or empty result does nothing, and the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[], int[] grantResults) {
        int type;
        switch (requestCode) {
            case 1:
                // Set ringtone.
                type = 1;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, type);
                }
                break;
            case 2:
                // Set notification sound.
                type = 2;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, type);
                }
                break;
            case 3:
                // Set alarm.
                type = 4;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning to an expandable list refreshes it. An already expanded list is expanded again,
     * and a saved one is reloaded if no older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Radio77452_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24 * 1);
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
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The dialog's scroll offset is captured only while the
     * dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the player and registers the three receivers, then syncs the controls. The bind flags
     * and null checks stop a second bind or registration, and onStop undoes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerMode is re-read from PodcastPreferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent svcIntent = new Intent(
                    "com.zalrabex.music90s.radio.audio.action.START", null, Radio77452.this, AudioService.class);
            svcIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only after onStop unregistered and cleared the previous one, so
        // none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77452.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, syncPlayerUi does nothing; the connection callback calls it
        // again.
        syncPlayerUi();

    }
    /**
     * Releases what onStart set up and stops background work. It saves the list first, while it is
     * still current.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop, unless the manager is already busy saving or
        // expanding.
        if (playlistExpandable && !Radio77452_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed binding is undone, and both flags reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later updates look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * A swatch color of -1 means none: the controls' background is left as it is, while the icon
     * tint still updates.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarIconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(toolbarIconColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only when a service is bound, a list exists, and the service's list isSameAs ours; most
     * receivers and controls check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the share line. With no title it uses the uri; otherwise the title is followed by
     * bracketed details and, for remote items, a space and the uri. Title "Song", album "Hits", no
     * artist and year "1995" give "Song (Hits, 1995)". The result is always wrapped in the
     * listening_to string, with an empty spec for a null item.
     */
    private String describeTrack(AudioItem item) {
        String trackSpec = "";
        if (item != null) {
            if (item.title == null || item.title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackSpec = item.uri;
                }
            } else {
                String title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String details = "";

                // Details keep the order album, artist, year, joined by a comma and space, and are
                // left out entirely when all three are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    details += "(";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else if (hasYear) {
                            details += year;
                        }
                    }
                    details += ")";
                }

                boolean hasDetails = details.length() > 0;

                if (hasDetails) {
                    if (title != null && title.length() > 0) {
                        details = title + " " + details;
                    } else {
                        details = title;
                    }
                } else {
                    if (title != null && title.length() > 0) {
                        details = title;
                    }
                }

                if (item.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }

                if (details != null && details.length() > 0) {
                    trackSpec = details;
                }
            }
        }

        String message = getString(
                R.string.listening_to, trackSpec);

        return message;
    }

    /**
     * Moves this list to the row, hands the list to the service and asks it to play that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The list's current index moves even when playback cannot start below.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // With no item at that row or no service, nothing is started.
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Context context = this;
        Intent intent = new Intent(audioService.getPlayAction(),
                null, context, audioService.getClass());
        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes syncPlayerUi write the service's now-playing text, since it
        // sets the title only when titleView is null.
        titleView = null;
        // If not yet bound, the play intent doubles as the bind intent, and the connection
        // callback syncs the UI.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerUi();
        }
    }

    /**
     * Before API 23 there is no write-settings grant to check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Looks up the time label lazily, and silently does nothing when the layout has none.
     */
    private void setTimeText(String newText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(newText);
        }
    }

    /**
     * Only the fully mounted state counts; read-only or absent external storage fails.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * Callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(
                        R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(
                        R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(
                        R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Applies the mode to the service and the list, stores its enum name under REPEAT_MODE, and
     * toasts message only when non-empty. The options menu passes null to skip the toast, and
     * commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * Applies the shuffle mode to our list and, separately, to the service's list, which may be
     * another object. It then stores the enum name under PLAYLIST_MODE and toasts a non-empty
     * message.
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

    /**
     * Does nothing unless the service plays this list. An active service fills the title when
     * titleView is unset, and sets the time label, with a position of -1 showing "0:00". While
     * playing, it reschedules progressUpdater, removing any pending run first to keep one
     * one-second chain.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String sTime;
                if (seekPosition != -1) {
                    sTime = TimeFormatter.format(seekPosition);
                } else {
                    sTime = "0:00";
                }
                setTimeText(sTime);
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service plays this list;
     * every other case shows play and hides pause. Stop is never touched.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the group and row, then asks for confirmation. OK opens the system screen, and the
     * answer arrives in onActivityResult; cancel or back clears both pending values.
     */
    private void requestWriteSettingsPermission(
            final int type, final int index) {
        permissionRequestCode = type;
        pendingRingtoneType = index;
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the write-settings screen for this app,
                                // and request code 50 routes its return to onActivityResult.
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Stores the group and row, then makes sure external-storage write access is granted before
     * setRingtone runs. The permission request uses the group number as its request code.
     */
    private void requestRingtonePermission(
            final int setRingtoneType,
            final int index) {
        permissionRequestCode = setRingtoneType;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // When the system suggests a rationale, an explanation dialog asks first, and its OK
            // requests the permission with the pending group as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user and ask.
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio77452.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {

                // Ask for permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setRingtoneType);
            }
        } else {

            // Storage permission is OK.
            switch (setRingtoneType) {
                // Access is already granted, so groups 1, 2 and 3 map straight to the ringtone,
                // notification and alarm types, and the pending values are cleared.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; back or an outside tap
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Context context = this;

        Intent loadIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77452.PlaylistManager.action.LOAD", null,
                context, Radio77452_PlaylistManager.class);
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77452_playlist.json");
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Tell the audio playlist manager to load our playlist and notify us
        // when it's done.
        context.startService(loadIntent);
    }

    /**
     * Creates the adapter on first use, or hands it the current list, then restores the scroll. It
     * starts any pending auto-play once list and service are both there; otherwise auto-play waits
     * for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio77452));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Start any pending auto-play once both the list and the service are available.
        if (playlist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on another list,
            // and the request is dropped either way. For example, autoPlayTrack 4 with the service
            // paused on this list does not play, and resets to -1.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * -1 takes the tint from the toolbar theme's text color, and toolbarTint stays as before if
     * that attribute is missing. The accent derives from the same theme and defaults to the tint.
     * The tint colors the play, pause and stop icons and the title and time labels.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                toolbarTint = themeColor;
            }
        } else {
            toolbarTint = themeColor;
        }

        this.accentColor = toolbarTint;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, styleId), toolbarTint);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mode preferences live in a named file, apart from the getPreferences file used for scroll
     * and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first row, or to 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0. With a list it
     * also stores the player state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = i != -1 ? i : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTitleText(String text) {
        // Might be empty, the text message, the track title, or the error message.
        statusText = text;

        // The label is looked up lazily; statusText above is updated even when no label exists.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it under the playlist
     * file name, then shows the spinner until an EXPANDED or ERROR broadcast ends it.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77452.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio77452_PlaylistManager.class);
        Playlist.PlaylistExpander defaultList = new Playlist.PlaylistExpander(this);
        defaultList.path = "Radio77452/radio_playlist_406541_432666_77452";
        defaultList.source = Playlist.PlaylistSource.AUTOMATIC;
        defaultList.shuffleMode = getPlaylistMode();
        defaultList.repeatMode = Playlist.RepeatMode.OFF;
        defaultList.ownerClassName = getClass().getName();
        // The default list becomes the manager's current list before the EXPAND request is sent,
        // with repeat OFF and shuffle from getPlaylistMode.
        Radio77452_PlaylistManager.setCurrentPlaylist(defaultList.build());
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77452_track_files);
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77452_track_titles);
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77452_track_descriptions);
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77452_track_types);
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77452_playlist.json");
        loadIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshItem();
    }

    /**
     * Takes shuffle from our list, else from the service, else SEQUENTIAL.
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
     * Empty text shows nothing. A single Toast is created once and reused, with its text replaced
     * each time.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony. Otherwise the phone type must be other than
     * PHONE_TYPE_NONE, so devices without a phone radio return false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item it records
     * progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the pending request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Checks external storage, the list, the index and the item type in turn, toasting the first
     * failure. Live streams and, on devices without telephony, the ringtone type are refused.
     * Otherwise the item, list folder and type go to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            Context context = this;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String title =
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType));
                        Toast.makeText(context, title, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String title =
                                    getString(
                                            R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(context, title, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(context, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                            Playlist currentList = playlist;
                            intent.putExtra(
                                    "com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
                            intent.putExtra(
                                    "com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String title =
                            getString(
                                    R.string.error_could_not_get_selected_item);
                    Toast.makeText(context, title, Toast.LENGTH_LONG).show();
                }
            } else {
                String title =
                        getString(
                                R.string.error_no_playlist);
                Toast.makeText(context, title, Toast.LENGTH_LONG).show();
            }
        } else {
            String title =
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType));
            Toast.makeText(
                    Radio77452.this,
                    title,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The manager's current list is set before the SAVE request starts, so the save writes this
     * list under the playlist file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.zalrabex.music90s.radio.Radio77452.PlaylistManager.action.SAVE", null, Radio77452.this,
                Radio77452_PlaylistManager.class);
        saveIntent.putExtra(
                "com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME",
                "Radio77452_playlist.json");
        Radio77452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded list to the service, keeping its current track when it is the same list.
    private void updateServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list simply receives the new one below; index and state are
            // reconciled only when it already holds a list.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }

                    // We have the same list. Make sure we have the same current track.
                    int trackNum = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the
                    // service is actually playing. Otherwise that item is found in the new list,
                    // first by item and then by uri. For example, with service index 3 and the
                    // playing item now at 5 in newList, trackNum becomes 5.
                    if (trackNum == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackNum),
                            audioService.getCurrentItem())) {
                        // Look up the playing track in the new list, by item and then by uri.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackNum = newList.indexOf(item);
                            if (trackNum == -1) {
                                trackNum = newList.indexOfUri(item.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }

                    // If we have a valid current track, copy it over.
                    if (newList.isValidIndex(trackNum)) {
                        newList.setCurrentIndex(trackNum);
                    }
                }
                // The player's state is copied onto the list only when the service already had
                // one.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * These static entry points act on a given instance: show fetched info, clear the pending task
     * or item, or reset the dialog scroll.
     */
    static void showLiveTrackInfo(Radio77452 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77452 radio) {
        radio.pendingTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77452 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77452 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once, then posts the swap: dialog 3 is removed, the fields are
     * filled, the scroll is reset, and dialog 2 opens on the main thread.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUnseenHtml(track.uri);
                }
            });
        }
    }

    /**
     * With real info, the title gains two line separators and the song title, so "Station" and
     * "Song" give "Station\n\nSong" on Android. The listener text gives status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. TrackInfo2.empty() is compared by
     * identity.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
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
     * A name counts as available only with the cache service bound and a file existing at the path
     * it maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null url unseen.
     */
    private boolean isUnseenHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Connects the activity to AudioService: it stores the service, syncs the controls, settles
     * which Playlist object both use, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio77452 context = Radio77452.this;

            ServiceBinder binder = (ServiceBinder) service;
            context.audioService = (AudioService) binder.serviceReference.get();
            context.serviceBound = true;

            syncPlayerUi();

            if (audioService != null) {
                boolean current = isPlayingThisPlaylist();
                if (current &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (context.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list of the same identity wins, so activity and service
                // share one Playlist object. An empty or missing service list is replaced by ours,
                // and a different non-empty list is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's list if it is the same as ours.
                    if (context.playlist.isSameAs(servicePlaylist)) {
                        context.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(context.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start a track that was requested before the service was connected.
                if (context.autoPlayTrack >= 0) {
                    context.playTrack(context.autoPlayTrack);
                    context.autoPlayTrack = -1;
                    context.autoPlayPending = false;
                } else if (autoPlayPending) {
                    context.playTrack(0);
                    context.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is reset here.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, then sets its current file and preloads this station's cache
     * data.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio77452 context = Radio77452.this;

            ServiceBinder b = (ServiceBinder) service;
            context.audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            context.audioCacheService.setCurrentFile("audio_cache.dat");
            context.audioCacheService.preload("Radio77452_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    {
        // Each tick flips the time label. labelBlinkOn starts false, so the first tick hides the
        // label and the next shows it again; BlinkController decides the timing.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeView != null) {
                    timeView.setVisibility(
                            labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    labelBlinkOn = !labelBlinkOn;
                }
            }
        });
    }

    {
        // While the service reports playing, each run re-posts itself one second later, on the
        // seek bar when there is one and on the time label otherwise. A position of -1 shows
        // "0:00".
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int sPos = audioService.getPosition();
                        if (sPos != -1) {
                            seekBar.setProgress(sPos);
                            setTimeText(TimeFormatter.format(sPos));
                        } else {
                            seekBar.setProgress(sPos);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            // Keep updating while playback continues.
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        int sPos = audioService.getPosition();
                        if (sPos != -1) {
                            setTimeText(TimeFormatter.format(sPos));
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

}
