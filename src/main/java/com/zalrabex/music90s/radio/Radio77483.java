/*
 * Shows a fixed radio playlist and drives playback in a bound AudioService by sending it intents
 * and reading its state. The playlist is either built directly from resource arrays or loaded and
 * expanded by Radio77483_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. Lifecycle order matters: onCreate inflates the controls and
 * starts a load, onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them. Fields such as playlist, audioService, pendingTrack and the
 * pending ringtone pair are shared by these callbacks, the dialogs and the permission flows.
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
import android.text.format.DateUtils;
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

public class Radio77483 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialFlag = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
     * the share paths use it for their fallback text.
     */
    int stationId = -1;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The pair holds a ringtone request across permission dialogs, and -1 in either means nothing
     * is pending. Type codes 1, 2 and 3 stand for ringtone, notification and alarm, and are also
     * used as the storage-permission request codes.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Set from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one already on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB with alpha 0xDF; applyThemeColors overwrites it from the toolbar theme or the swatch
     * body color.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect. bindRequested
     * stops a second bindService while a bind is still in flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * These three flags gate the ringtone, notification and alarm context-menu entries, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private View trackInfoView;
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; -1 means none. Both
     * are consumed once, by onServiceConnected or setupPlaylistView, whichever first has both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean showShareAction = true;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be read and written off the main thread. isNewTrackHtml compares a
     * track URI against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * trackInfoShowing and the trackInfo strings feed dialog 2. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog survives recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirrors the last text given to setTrackTitleText, so the title line can be restored after
     * recreation even if the view was missing at the time.
     */
    private String statusText;

    private Playlist playlist;

    private PendingLoader cacheBinder;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistCacheTask cacheSyncTask;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private boolean blinkVisible = false;
    /**
     * Built during construction on the main thread, so posted runnables run on the UI thread after
     * the current callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips the time label between visible and invisible. BlinkController receives this
     * runnable, and it runs while playback is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;

    private int toolbarColor;

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the service's playback state, off the main thread. doInBackground returns a Boolean that
     * says whether any record changed, and onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * doInBackground dereferences this with no null check, so it must be assigned before
         * execute is called.
         */
        Radio77483 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean allowInternet;
                final boolean allowDownload;
                // Network flags are read once per run, so every item in the pass is judged against
                // the same connectivity.
                allowInternet = NetworkState.isConnected();
                allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    String uri;
                    boolean active;
                    // When this activity's playlist is not the one in the service, the empty
                    // AudioItem is used as the current item, so no row can match it and no row
                    // gets a live status.
                    active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            final boolean currentMatches = item.isSameAs(currentItem);
                            // Only items the cache service already knows are reconciled; unknown
                            // URIs are skipped.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem.CacheState state;
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag survives only if internet is allowed and the file
                                // exists. With no connection the flag is cleared even when the
                                // file is present, because allowInternet short-circuits the file
                                // check.
                                if (cacheItem.cached) {
                                    final boolean cached = allowInternet && isCachedFile(activity, cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = allowInternet && isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream. Otherwise they stay
                                // QUEUED for a later pass.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!active || !currentMatches) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's live state. A stopped service leaves its record as the
                            // earlier steps set it.
                            if (active && currentMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    String uri;
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    final boolean cached = allowInternet && isCachedFile(activity, cacheItem.fileName);
                                    if (!cached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = allowInternet && isCachedFile(activity, cacheItem.fileName);
                                    if (cached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A task cancelled in onStop must not touch views that may already be gone.
            if (isCancelled()) {
                return;
            }
            // doInBackground always returns a Boolean, so the unboxing cast cannot fail here.
            boolean modified = (Boolean) result;
            if (modified) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Connection for the playback service. Besides storing the service, it reconciles playlists
     * and runs any pending autoplay once the service is available.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceReference, and the later null checks
            // cover get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled; updatePlaybackUi does
            // nothing unless this playlist is already the service's.
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                // If the service holds a non-empty list that is the same as ours, the service's
                // instance is adopted, so its current index and state win. If it holds no list or
                // an empty one, ours is handed over. If it holds a different non-empty list,
                // nothing is handed over.
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSameAs(newList)) {
                        playlist = newList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay runs only after the service has a playlist. A specific track wins over
                // the generic flag, which plays the first row, and both are consumed so a later
                // connection will not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is given its working file name and told to preload
            // this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio77483_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Refreshes the seek bar and time label from the service's position, then reschedules itself a
     * second later only while the service is playing. A position of -1 shows "0:00", and a paused
     * or stopped service ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setTimeCurrentText(TimeFormatter.format(seekPos));
                    } else {
                        progressBar.setProgress(seekPos);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists, so the chain ends when
                        // that view is detached.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeCurrentText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        String typeName = "Radio".toLowerCase();
        return typeName + "_event";
    }

    /**
     * -1 means take the text color from the toolbar theme attribute. If that attribute is not set,
     * textColor keeps its old value, 0xDFFFFFFF by default. The accent color is derived from the
     * text color, and the text color then tints the play, pause and stop icons and both text
     * labels.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeR = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeR != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeR));
                textColor = newColor;
            }
        } else {
            textColor = newColor;
        }
        accentColor = textColor;
        int themeR = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeR != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeR), textColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with textColor.
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77483_activity_title);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper, with the "material" argument, whether the parent screen is
        // reachable.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Starts a background expansion of the playlist. A template playlist with path, modes and
     * owner class is stored in the manager before the EXPAND intent carries the resource array ids
     * and the JSON file name. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner
     * started here is stopped by those broadcasts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio77483_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio77483/radio_playlist_406541_432666_77483";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio77483_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77483_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77483_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77483_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77483_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77483_playlist.json");
        // Tells the manager to write the expanded list to Radio77483_playlist.json, so later loads
        // can reuse it.
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll row. A pending autoplay runs only when the service is stopped, or
     * paused on another playlist, so a paused track from this playlist is not restarted.
     */
    private void setupPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77483));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // If either the playlist or the service is still missing, the autoplay request is kept for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the flag clear below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed, app-private preferences file holds the shuffle and repeat modes. It is separate
     * from getPreferences, which stores this activity's scroll and track state.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(
                "com.zalrabex.music90s.radio.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Precedence is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
     * different objects, then persists it under "PLAYLIST_MODE" by enum name. commit writes
     * synchronously. The toast appears only for a non-empty message, so menu selections, which
     * pass null, stay silent.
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
        SharedPreferences prefs = getAppPreferences();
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
     * Same pattern as setPlaylistMode, except that the service gets the mode through setRepeatMode
     * rather than a direct field write. The mode is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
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
     * Stores the first fully visible row; -1, from an empty or unlaid list, becomes 0. Without a
     * layout manager nothing is written. With a playlist, the player state name and current track
     * index are stored too.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    // index is reused here, so "currentTrack" holds the playlist cursor, not the
                    // scroll row.
                    index = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", index);
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the row saved by savePlaylistState, defaulting to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The playlist is stored in the manager before the SAVE intent is sent. The manager writes it
     * to Radio77483_playlist.json and reports PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.SAVE", null, this,
                Radio77483_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77483_playlist.json");
        Radio77483_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs ours; most playback UI
     * updates and service commands depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean match = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return match;
    }

    /**
     * Below Android M there is no runtime write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // check for Write Settings permission
            final boolean permitted = Settings.System.canWrite(this);
            return permitted;
        } else {
            return true;
        }
    }

    /**
     * Records the request, then makes sure external-storage write permission is granted. If it is
     * missing, the user either sees a rationale dialog first or goes straight to the system
     * request. That request uses the type, 1 to 3, as its code and is answered in
     * onRequestPermissionsResult. If it is already granted, the type maps to a RingtoneManager
     * constant and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        final int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code equals the pending type, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio77483.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing drops the pending request, so a
                                        // later grant cannot act on stale values.
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                // Types outside 1 to 3 do nothing, but the pending pair is still cleared.
                default:
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, makes this false.
     */
    private boolean hasTelephony() {
        boolean has = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int phoneType = tm.getPhoneType();
            has = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return has;
    }

    /**
     * Checks each precondition in turn, with a long toast for the first one that fails: external
     * storage mounted, a playlist, a valid index and item, not a live stream, and telephony when a
     * ringtone is asked for. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type, and it replies through SetRingtoneReceiver's
     * broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int type) {
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringRes);
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is ignored and the permission is checked again. When it is granted, the flow
     * re-enters setRingtoneWithPermission, which may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes the control-bar buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only when this playlist is the one playing; otherwise they move
     * the local cursor and redraw the list. Shuffle and repeat change modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent, so the service plays the
                    // track at the index sent from this list.
                    audioService.setPlaylist(playlist);
                    {
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        {
                            int index = playlist != null ? playlist.getCurrentIndex() : 0;
                            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                        }
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                return;
            }
            if (id == R.id.prev) {
                // When another playlist, or none, is in the service, previous only moves this
                // list's highlighted track and plays nothing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; SEQUENTIAL
                    // switches to SHUFFLE.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                return;
            }
            if (id == R.id.indicator_repeat) {
                {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its
                    // own toast.
                    Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved dialog and title state,
     * and starts getting a playlist. The playlist comes from the manager's saved file when the
     * track types make it expandable, and is built directly from resource arrays otherwise. If the
     * manager is already busy, its broadcast will deliver the playlist later.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio77483_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated layout's root declares instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            // The buttons below are looked up after inflation; if the stub is missing, they are
            // simply not found and get no listener.
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next call dereferences it with no null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean previousDialogsOpen = false;
        if (inState != null) {
            trackInfoShowing = inState.getBoolean("ShowingTrackInfo");
            lastBadHtml = inState.getString("LastBad7Html");
            this.pendingTrack = inState.getParcelable("GettingTrackInfo");
            // A saved pending track means the progress dialog was open, so the playlist load below
            // gets a zero maximum age instead of a day.
            previousDialogsOpen = (this.pendingTrack != null);
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressPending = inState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }
        {
            final Intent intent = getIntent();
            // The autoplay extra is read only on a fresh start, so recreation after rotation does
            // not start the track again.
            if (intent != null && inState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            autoPlayPending = false;
        }
        // When the manager is idle, an expandable playlist is loaded from its saved file and the
        // refresh item is kept. A plain playlist is built right away from the four resource arrays
        // and shown.
        if (!Radio77483_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77483_track_types, R.array.Radio77483_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day normally; 0 when the track-info dialog or its progress dialog was open
                // before recreation.
                long durationMax = !trackInfoShowing && !previousDialogsOpen ? DateUtils.DAY_IN_MILLIS : 0;
                this.loadPlaylist(durationMax);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio77483/radio_playlist_406541_432666_77483";
                expander = expander.addTracks(this, R.array.Radio77483_track_files, R.array.Radio77483_track_titles, R.array.Radio77483_track_descriptions, R.array.Radio77483_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // restore already brought them back. The spinner runs only while the manager is
            // expanding.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio77483_track_types, R.array.Radio77483_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio77483_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }



        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track-info dialog, whose fields onPrepareDialog fills. Id 3 is an indeterminate
     * progress dialog shown while track info is fetched, and cancelling it cancels the fetch task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // Removing the dialog drops the cached instance, so the next
                            // showDialog(3) builds a fresh one.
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

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Inflates the options menu, pins the share action with its icon when sharing is shown, and
     * keeps or removes the refresh item according to refreshNeeded. A spinner requested earlier
     * starts here, once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * With no refresh item yet, progressPending stays true, so onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean bugWorkaround;
        if (refreshMenuItem != null) {
            bugWorkaround = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // no menu item yet; start once the options menu is created
            bugWorkaround = true;
        }
        progressPending = bugWorkaround;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items act only when a playlist exists. Refresh saves the
     * scroll state and re-expands the playlist. Share builds a line of text, and stop sends the
     * stop intent. Only items marked handled skip the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Shuffle items leave handled false, so super also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                handled = true;
                this.savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:

                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                final String no_track = getString(R.string.no_track);
                String nowPlaying = "";
                // Share text comes from the service while it is active: "listening to" plus the
                // now-playing title, with the URI of a remote current item appended. Otherwise it
                // comes from the local current item. If everything is empty, the station name is
                // used.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(no_track)) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = nowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scroll and track state is saved on every pause, so onCreate and setupPlaylistView can
     * restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 match the ringtone types passed to requestPermissions, and a grant sets
     * the matching sound. The pending pair is cleared afterwards in every case, including codes
     * handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            case 2:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When an expandable playlist comes back to the front, the manager's status decides the next
     * step: EXPANDED expands again, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77483_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text, the pending fetch item, the spinner and refresh flags and the title
     * line. The dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For dialog 2, fills each section and hides the heading, divider and text of any empty one,
     * so a track with only a title shows just that. For dialog 3, starts the background fetch for
     * pendingTrack, or closes the dialog when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows a placeholder string instead of a blank
                        // line.
                        tv.setText(R.string.track_has_no_title);
                    }
                }
                View heading;
                View line;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would not reach the saved offset.
                            sv.post(new Runnable() {

                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // A live stream whose URI is not lastBadHtml is queried with StreamInfoTask2. A
                // URI equal to lastBadHtml skips the network and shows the dialog with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        pendingTrack = item;
                        final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new Radio77483$15(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = item;
                    // Asset tracks are read from the APK through a file descriptor. When the
                    // playlist has a folder, the path becomes folder/uri, so "music" and "a.mp3"
                    // give "music/a.mp3". Without a loaded playlist no folder is prefixed.
                    if (item.isAsset()) {
                        // The loader reads metadata from the asset's file descriptor, and its
                        // callback is built from this activity and the item.
                        final MetadataLoader metadataLoader = new MetadataLoader(new Radio77483$16(this, item));
                        trackInfoTask = metadataLoader;
                        try {
                            String assetPath = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the path is not in the APK; the catch
                            // below clears the task and the pending item.
                            metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                // Posted so it runs after onPrepareDialog returns.
                                uiHandler.post(new Radio77483$17(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items are queried by URI with StreamInfoTask.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio77483$16(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed and a toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Radio77483$18(this));
                }
            }
        }
    }

    /**
     * Reads the player type, binds the playback service unless bound or already binding, and
     * registers the three local receivers. It then refreshes the controls from any state the
     * service already has.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 3 matches the value
                // this activity sets on the service everywhere else.
                Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created only when null, and onStop unregisters and nulls it, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * cache service resolves.
     */
    private static boolean isCachedFile(final Radio77483 activity, final String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getFilePath(path)).exists();
    }

    // Moves the service's current position onto the new playlist and hands it to the service.
    private void syncWithServicePlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When the service's list matches ours, the index search is skipped and only the
                // player state is copied. Otherwise the new list must be the same list as the
                // service's, or the method returns without handing it over.
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    // The old list's index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in the new list by equality,
                    // then by URI. For example, if index 3 no longer holds the playing track but
                    // the track's URI is at 5, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own cursor
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters all three receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77483_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached title view makes the next updatePlaybackUi refetch the view and
        // rewrite the now-playing title.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * Builds the share line for one item as title, then album, artist and year in parentheses,
     * comma separated and skipping empty parts, then the URI if the item is remote. For example,
     * title "Song", no album, artist "Band" and year "1995" give "Song (Band, 1995)". An item with
     * no title falls back to its URI. The result is wrapped in the listening_to string.
     */
    private String nowPlaying(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String listen = item.title;
            if (listen != null && listen.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    listen = listen + " (";
                    if (hasAlbum) {
                        listen = listen + album;
                    }
                    if (hasArtist) {
                        if (hasAlbum) {
                            listen = listen + ", " + artist;
                        } else {
                            listen = listen + artist;
                        }
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            listen = listen + ", " + year;
                        } else {
                            listen = listen + year;
                        }
                    }
                    listen = listen + ")";
                }
                nowPlaying = item.isRemote()
                ? (listen.length() > 0 ? listen + " " : listen) + item.uri
                : listen;
            } else {
                listen = item.uri;
                if (listen != null && listen.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The task and pending item are cleared right away. The dialog work is posted to the UI
     * thread, because the callbacks that call this may run elsewhere or during onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    {
                        String shoutcastText;
                        // Only real fetched info, not the shared empty instance compared by
                        // reference, adds the song title and the statistics block; otherwise the
                        // title is the item's own.
                        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                            final String lineSep = System.getProperty("line.separator");
                            // A non-empty song title is placed two line separators below the item
                            // title, giving a two-part heading.
                            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? (item.title + lineSep + lineSep + trackInfo.getSongTitle()) : item.title);
                            // A non-zero status reads as online. The current, unique, peak and
                            // maximum listener counts and the bitrate follow, one per line.
                            final StringBuilder builder = new StringBuilder().append((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSep).append(getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners})).append(lineSep).append(getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners})).append(lineSep).append(getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners})).append(lineSep);

                            final int bitrate = trackInfo.bitrate;

                            final String bitrateLine = getString(R.string.metadata_bitrate, new Object[]{bitrate});
                            shoutcastText = builder.append(bitrateLine).toString();
                        } else {
                            trackInfoTitle = item.title;
                            shoutcastText = "";
                        }
                        trackInfoShoutcast = shoutcastText;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    Radio77483.this.trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * These static entry points let the separate callback classes reach this activity's private
     * state.
     */
    static void showLiveTrackInfo(Radio77483 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77483 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77483 radio) {
        radio.pendingTrack = null;
    }

    static void resetTrackInfoScroll(Radio77483 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewTrackHtml(final String pageText) {
        boolean isNew;
        isNew = pageText != null && !pageText.equals(lastBadHtml);
        return isNew;
    }

    /**
     * A title color of -1 leaves the control bar background alone. The body color goes to
     * applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Cancel or dismissal
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                                                startActivityForResult(intent, 50);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
    }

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
     * statusText is updated even when the view is missing, so the title can be restored after
     * recreation.
     */
    private void setTrackTitleText(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxDurationMillis. The reply
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(final long maxDurationMillis) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.action.LOAD",
                null, this, Radio77483_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77483_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDurationMillis);
        startService(intent);
    }

    private void setTimeCurrentText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, takes the row item from the adapter, and starts the service on
     * that index with this playlist. playlistView must be set, since its adapter is read without a
     * check. Without an item or a service, only the cursor moves.
     */
    private void playTrackAt(final int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                item = (AudioItem) adapter.getItem(position);
            }
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only when this playlist is the service's. The title is rewritten only when no title
     * view is cached. The time label shows the position, or "0:00" when it is unknown or playback
     * is inactive. The progress chain is restarted while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            final boolean started = audioService.isActive();
            if (started) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                {
                    final int seekPos = audioService.getPosition();
                    String time;
                    if (seekPos != -1) {
                        time = TimeFormatter.format(seekPos);
                    } else {
                        time = "0:00";
                    }
                    setTimeCurrentText(time);
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing pending callbacks first keeps a single one-second progress chain
                    // instead of stacking a new one on every call.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause only while this playlist is playing in the service and shows play in every other
     * case, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean visibleState = false;
        if (playing) {
            if (isPlayingPlaylist()) {
                visibleState = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibleState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibleState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each entry's group id is its action code and its item id is the row index, so
     * onContextItemSelected gets the index back from getItemId. Track info needs a non-null item;
     * the sound and share entries depend on their flags, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null) {
           if (playlist.isValidIndex(index)) {
               AudioItem item = null;
               item = playlist.getItem(index);
               if (item != null) {
                   menu.setHeaderTitle(item.title);
                   menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                   menu.setHeaderTitle(R.string.audio_context_menu_title);
               }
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
        }
    }

    /**
     * Dispatches on the group id with the row index from the item id. An item id of -1 is not a
     * row entry and goes to super. Groups: 6 track info, 1 to 3 sound types, 4 share, 11 download
     * then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 stop and
     * zero the cached size, 19 delete the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
            return handled;
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // showDialog(3) calls onPrepareDialog, which starts the fetch for this
                        // pending track.
                        this.pendingTrack = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings permission is checked first; storage permission follows
                    // inside setRingtoneWithPermission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = nowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents from matching and
                        // overwriting earlier ones for other tracks.
                        int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77483_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                        }
                        {
                            // The load intent is nested as a PendingIntent, so the playlist can be
                            // reloaded from Radio77483_playlist.json by whoever fires the play
                            // intent.
                            Intent loadIntent = Radio77483_PlaylistManager.createLoadIntent(this, "Radio77483_playlist.json");
                            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        }
                        final PendingIntent intent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (intent != null) {
                            // With a bound cache service the download is requested directly with
                            // the play intent. Otherwise a DOWNLOAD intent starts the cache
                            // service with AUTOPLAY and the same play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                final Intent cacheIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            final String uri = audioItem.uri;
                            cacheService.downloadFile(uri);
                        } else {
                            final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop affect only the service's current track of this playlist; any
                // other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // The current track is stopped before its cached size is zeroed. For any other row
                // the size is zeroed only when the cache service is bound. The list is redrawn
                // only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            final String uri = audioItem.uri;
                            cacheService.deleteCachedFile(uri);
                        } else {
                            final Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);

        }
        return handled;
    }

    /**
     * Receives the ringtone-set and ringtone-error broadcasts; neither action changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's replies. A loaded or expanded list replaces the local one while
     * keeping the current repeat and shuffle modes, and is handed to the service if the service
     * had no list or the same one. NOT_LOADED starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so the comparison uses the list that
                // was on screen.
                boolean audioServiceMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded list keeps the current repeat mode and takes its shuffle mode from
                // getPlaylistMode, whatever the saved file held.
                Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    // The loaded list is written straight back, so the saved file holds the modes
                    // applied above.
                    savePlaylistFile();
                    if (audioServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode mode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio77483_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    if (audioServiceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zalrabex.music90s.radio.Radio77483.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String tag = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (tag != null) {
                    // The extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(tag);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but returns early unless this playlist is
     * the service's. State changes switch buttons, blinking and time, and then redraw the list.
     * Position, now-playing text and error messages update the labels.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                        break;
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                        break;
                    // Preparing shows pause immediately and resets the time, so the controls
                    // respond before audio starts.
                    case Preparing:
                    {
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                    }
                        break;
                    case Stopped:
                    {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears a real track title but leaves the no_track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    final int seekTo = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekTo);
                    setTimeCurrentText(TimeFormatter.format(seekTo));
                } else {
                    final int seekTo = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(seekTo));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitleText(nowPlaying);
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
