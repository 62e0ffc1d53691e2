/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, drives playback
 * through a bound AudioService, and learns about playback through local broadcasts. The playlist
 * either comes straight from string-array resources or is loaded, expanded and saved by
 * Radio77441_PlaylistManager, which passes playlists back and forth through its static
 * current-playlist slot and announces results by broadcast; PlaylistManagerReceiver then swaps the
 * `playlist` field and reconciles it with the service's copy. onStart binds the player service and
 * registers the receivers, and onStop undoes both, so these callbacks arrive only between those
 * calls. Track context-menu actions set ringtones after a permission flow, share text, manage
 * cached downloads, or fetch track info that is shown through managed dialogs 3 (progress) and 2
 * (details), whose state survives recreation through the saved-instance bundle.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so row taps and the row menu both arrive here with an adapter position.
 */
public class Radio77441 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static helper that all instances share; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper sharedState =
            new AndromoActivity.ActivityHelper();

    private static boolean firstRun = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are ready;
     * onCreate always resets it to false, and onServiceConnected and refreshPlaylistAdapter clear
     * it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it. It is
     * saved and restored with the dialog's text fields, and while it is set onCreate passes a zero
     * max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts that onPrepareDialog renders for dialog 2; a null or empty value hides that section's
     * heading, divider and text. showTrackInfo fills them and onSaveInstanceState keeps them
     * across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the
     * live view, onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for a
     * fresh dialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing; null means no fetch is
     * pending. It is saved as a parcelable and restored in onCreate, and onPrepareDialog for
     * dialog 3 starts the fetch for it or reports a failure when it is null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri compared in isNewTrackInfo; when a live stream's uri equals it, onPrepareDialog skips
     * the network fetch and shows empty info. Because it is volatile, a value written on one
     * thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * Fetch task currently running for dialog 3. It is cancelled with interruption when the
     * progress dialog is cancelled or the activity is destroyed, and showTrackInfo clears it when
     * a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string before the title is blanked on a
     * Stopped broadcast.
     */
    private String statusText;
    /**
     * Permission request code (1 to 3) of the ringtone request that waits on a dialog, a
     * permission result or the write-settings screen; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; onRequestPermissionsResult passes it to
     * setRingtoneFromTrack. -1 means none is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track to auto-play, taken from the launching intent's AutoPlayTrack extra on a fresh start
     * only; -1 means none. Whichever of onServiceConnected or refreshPlaylistAdapter first sees
     * both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when refresh progress was requested before the options menu existed; onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressOnReady;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null before the menu is built or after the
     * item is removed, and in that case showRefreshAction only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the menu. It is set when the playlist can be expanded from
     * resources, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private PendingLoader cacheServiceHolder;
    /**
     * Bound to the looper of the thread that constructs it, which for an activity is the main
     * thread, so runnables that showTrackInfo and onPrepareDialog post through it run on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Scrolls the list back to the row index stored under listIndex in this activity's private
     * preferences, or to row 0 when nothing was stored. refreshPlaylistAdapter calls it after the
     * adapter has its playlist.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row along with the playlist's player state name and current
     * index; it runs from onPause and before a manual refresh.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, so that case is saved as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Player type that onStart reads from PodcastPreferences; it stays STREAM until then.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * True only when a service is bound, this activity has a playlist, and the service holds a
     * playlist that isSameAs it. Receivers and UI updates check it so that broadcasts about some
     * other playlist leave this screen alone.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())); }

    /**
     * From API 23 (M) WRITE_SETTINGS must be granted on a system screen; on earlier versions it is
     * granted at install, so the check returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; }
    /**
     * Treats a missing TelephonyManager as having a radio, and PHONE_TYPE_NONE (for example a
     * Wi-Fi-only tablet) as not. Only ringtones depend on it: the ringtone menu entry is hidden,
     * and setRingtoneFromTrack refuses TYPE_RINGTONE, when there is no radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); }
    /**
     * External storage counts as available only in state MEDIA_MOUNTED; read-only or absent media
     * make setRingtoneFromTrack refuse with a toast.
     */
    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
    private Toast statusToast = null;
    /**
     * Reuses one Toast so that a new message replaces the text of the one on screen instead of
     * queueing another; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view while a playlist expansion runs. If the menu is not
     * built yet, startProgressOnReady records the request, and onCreateOptionsMenu calls back here
     * once refreshMenuItem exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request, so a menu built later does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressOnReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchColor of -1 means no swatch, and the controls bar keeps its background. textColor is
     * passed on unchanged; a -1 there makes applyToolbarColors read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Tint for the play, pause and stop icons and for the title and time texts. applyToolbarColors
     * replaces it with a given or themed text color, and it keeps this initial value when neither
     * exists.
     */
    private int defaultToolbarColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;
    /**
     * Resolves the text color in this order: the given color, then the toolbar theme's text color,
     * then the current defaultToolbarColor. toolbarColor then takes the theme's accent color, with
     * defaultToolbarColor passed as the default. Every control found in the layout is tinted with
     * defaultToolbarColor, and missing views are skipped.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultToolbarColor = textColor;
            }
        }
        else {
            defaultToolbarColor = textColor;
        }

        toolbarColor = defaultToolbarColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            int backgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    defaultToolbarColor);
            toolbarColor = backgroundColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color with the tint.
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(defaultToolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(defaultToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener is wired to OK and Cancel, so it has to tell them apart by its which
     * argument. The cancel listener handles dismissals such as the back key, which press neither
     * button; callers reset the pending ringtone request in both the negative and the cancel path.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Each run of this runnable flips the time view between visible and invisible, so repeated
     * runs make the elapsed time blink while paused. It is started on Paused, and wherever it is
     * stopped here the view is forced back to VISIBLE, because the last flip may have left it
     * hidden.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Brings the cache flags and states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity. It has to be assigned before execute, because doInBackground reads its
         * fields without a null check from a worker thread.
         */
        Radio77441 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns Boolean true when any cache entry changed, so that onPostExecute knows to
         * redraw. With a bound player it reconciles files, downloads and playback states; without
         * one only the file checks run; without a playlist or a cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean downloadAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The player's current item is used only when the service plays this very
                    // playlist; otherwise each row is compared against AudioItem.empty().
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nTracks = activity.playlist.size();

                    // isCancelled is checked on every pass, so the cancel from onStop ends the
                    // walk between items.
                    for (int i = 0; ((i < nTracks) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayItem = item.isSameAs(playItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    // existingFile is true only when the network is reported as
                                    // connected, the entry has a non-empty file name, and that
                                    // file exists under the cache service's path; otherwise a
                                    // cached entry loses its flag.
                                    boolean existingFile = ((networkAvailable) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!existingFile) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // An entry that finished downloading but is not yet flagged
                                    // gets the flag when its file is present, or is reset to NONE
                                    // when not; result is set either way because the entry
                                    // changed.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existingFile = ((networkAvailable) &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (existingFile) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only while downloads are
                                // allowed, and only for downloadable items that are not live
                                // streams.
                                if (downloadAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))) {
                                    if (!active || !isPlayItem) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row mirrors the player: STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused, while other player states leave
                            // the entry alone. This runs even when hasItem was false for the key.
                            if (active && isPlayItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound player, only the file checks run and playback states are left
                    // as they are.
                    int nTracks = activity.playlist.size();

                    for (int i = 0; ((i < nTracks) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    boolean existingFile = ((networkAvailable) &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!existingFile) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean existingFile = ((networkAvailable) &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (existingFile) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache skips the redraw;
         * otherwise notifyDataSetChanged rebinds every visible row to pick up the new cache
         * states.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = ((Boolean)object);

            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind twice while the
     * connection is pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Bound in onStart and when playTrack starts the service before a binding exists.
     * binder.serviceReference.get() can give null, so every use below checks audioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A playlist the service had already paused gets its blinking time back here, since
            // the receiver starts blinking only on a Paused broadcast.
            if ((audioService != null) && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds a playlist that isSameAs this one, the
                    // service's instance replaces the local one, so index, modes and state changes
                    // made through the service show directly in the adapter.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the player type value that every path in this activity sets on the
                        // service and puts in PLAYER_TYPE extras.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A missing or empty service playlist is replaced by this one, with auto-play
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending auto-play request is served once the playlist is settled. An explicit
                // index from the intent wins over autoPlayPending, and both are cleared so that a
                // later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service gets setCurrentFile with the shared file name and then
     * preload with this activity's file name, in that order; a disconnect clears the bound flag
     * and cacheServiceHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio77441_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Request codes 1 to 3 also tell the permission result and the storage-permission method which
     * sound type to set. WRITE_SETTINGS_REQUEST_CODE is kept separate from them for the settings
     * screen's activity result.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private int swatchColor;
    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * Runs the storage-permission step before a sound is set from a track. ringtoneType here
     * carries one of the SET_*_PERMISSION_REQUEST_CODE values, which also serves as the permission
     * request code, so onRequestPermissionsResult can tell the sound type from the code. The code
     * and track index are stored first, because the rationale dialog and the permission result
     * arrive later. If permission is already granted, the sound is set at once and the pending
     * pair is cleared.
     */
    private void requestStoragePermissionForRingtone(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after an earlier denial. OK then starts
            // the system request with the stored code, while Cancel or a dismissal forgets the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio77441.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Maps the request code back to a RingtoneManager type. Any other code sets nothing,
            // but the pending pair is still cleared.
            switch (ringtoneType) {
                case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Explains why the write-settings grant is needed and, on OK, opens the system screen for the
     * package named in the URI with WRITE_SETTINGS_REQUEST_CODE. onActivityResult then rechecks
     * the grant and continues into the storage step with the stored code and track index;
     * declining forgets them.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));

                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for TYPE_RINGTONE only, that a cellular radio exists;
     * each failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist's folder and the RingtoneManager type. SetRingtoneReceiver is registered for that
     * service's RINGTONE_SET and ERROR actions.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lowercases the activity type and appends a suffix, so "Radio" gives "radio_event".
     */
    private static String analyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, and
     * onContextItemSelected decodes both: 6 is track info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. An invalid position yields an empty menu; a null item gets only the
     * generic header but still receives the enabled sound and share entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text by filling listening_to with a description of the item. A titled item
     * becomes its title followed by its non-empty artist, album and year in parentheses,
     * comma-separated in that order; for example title Song, no artist, album Hits and year 1995
     * give "Song (Hits, 1995)", and a year alone gives "Song (1995)". A remote item also gets a
     * space and its uri. An untitled item uses its uri alone, and with neither the argument is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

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
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.isRemote() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Clears the task and the pending item at once, then posts the remaining work to mainHandler
     * so dialogs are touched on the UI thread. The posted step removes progress dialog 3, fills
     * the info fields and shows dialog 2, which onPrepareDialog renders. Artist, album and year
     * are emptied, so only the title, the status block and the description appear.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public final void run() {
                    Radio77441.this.removeDialog(3);

                    String title = null;
                    String category = null;
                    String description = null;

                    // Info that is null, or the same object as TrackInfo2.empty(), means no
                    // metadata: only the item title shows, and the status block is empty and
                    // therefore hidden.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String separator = System.getProperty("line.separator");

                        // With a song title, the heading becomes the item title, a blank line,
                        // then the song title.
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + trackInfo.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        // Builds five lines joined by the platform line separator: online or
                        // offline (from a non-zero status), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        category = (getString((trackInfo.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate));
                    }
                    else {
                        title = item.title;
                        category = "";
                    }

                    description = item.description;
                    Radio77441.this.infoTitle = title;
                    Radio77441.this.infoShoutcast = category;
                    Radio77441.this.infoArtist = "";
                    Radio77441.this.infoAlbum = "";
                    Radio77441.this.infoYear = "";
                    Radio77441.this.infoDescription = description;
                    Radio77441.this.trackInfoScrollY = 0;
                    Radio77441.this.showingTrackInfo = true;
                    Radio77441.this.showDialog(2);
                    Radio77441.this.isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Static wrapper that lets classes holding a Radio77441 reach the private showTrackInfo.
     */
    static void showLiveTrackInfo(Radio77441 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Like showLiveTrackInfo, these static helpers let outside code reset the track-info fields of
     * a given instance.
     */
    static void clearTrackInfoTask(Radio77441 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77441 radio) {
        radio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77441 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null uri or for one equal to lastBadHtml; onPrepareDialog then shows
     * empty info at once instead of querying that live stream.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Looks up the time view on first use and caches it; the text is dropped when the layout has
     * no such view.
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
     * Hands newPlaylist to the service while keeping playback on the right track. When the
     * service's playlist does not match the current one, the service's index is kept if it still
     * points at the service's current item; otherwise that item is looked up in newPlaylist by
     * identity and then by uri. For example, if index 4 no longer matches and the item sits at 7
     * in newPlaylist, 7 is used. newPlaylist also takes the service's player state. Nothing
     * happens without both a service and a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that is not the same playlist as newPlaylist is left in
                    // the service untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int playbackIndex = servicePlaylist.getCurrentIndex();

                    if ((playbackIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(playbackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();

                        if (newTrack != null) {
                            playbackIndex = newPlaylist.indexOf(newTrack);

                            if (playbackIndex == -1) {
                                playbackIndex = newPlaylist.indexOfUri(newTrack.uri);
                            }
                        }
                        else {
                            playbackIndex = -1;
                        }
                    }

                    // A resulting index of -1, or one out of range, leaves newPlaylist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(playbackIndex)) {
                        newPlaylist.setCurrentIndex(playbackIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks Radio77441_PlaylistManager to load the saved JSON playlist. The argument goes into the
     * MAX_AGE_MILLISECS extra, so callers pass milliseconds: onCreate's 24L * 60 * 60 * 1000 and
     * onRestart's 86400000 both equal one day. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long hoursDelay) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.LOAD",
                null, this, Radio77441_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77441_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", hoursDelay);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist slot rather than
     * through the intent, so it is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.SAVE",
                null, this, Radio77441_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77441_playlist.json");
        Radio77441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the shuffle mode from the local playlist first, then from the bound service, and falls
     * back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then persists its name
     * under PLAYLIST_MODE in the audio preferences. toastMessage is shown only when it is
     * non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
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

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode rather
     * than through its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    protected final static String PREFS_REPEAT_MODE = "REPEAT_MODE";
    protected final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Shared audio settings file, separate from the per-activity preferences that getPreferences
     * returns for the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of play and pause is visible: pause only when enablePause is true and the
     * service plays this playlist, and play otherwise. Both buttons are looked up once and then
     * cached.
     */
    private void updatePlayPauseButtons(boolean enablePause) {
        boolean showStopped = (enablePause && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showStopped) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showStopped) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Polls the position once a second and reposts itself only while the service is playing, so
     * the chain ends on its own after a pause or stop. A position of -1 is shown as 0:00.
     * updatePlaybackUi removes a pending post from the time view before it posts again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int seekPosition;

                if (seekBar != null) {
                    seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar, the time view carries the repeated post.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private TextView trackTitleView;
    /**
     * statusText records the text even when the view is missing, so onSaveInstanceState and the
     * Stopped handling see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it plays this playlist.
     * An active service shows its position and restarts the one-second polling when playing; an
     * inactive one shows 0:00.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    // The title is read from the service only when the cached title view is null,
                    // which playTrack and onStop arrange, so a title set by broadcasts is not
                    // overwritten on every call.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Pause shows while the service is playing, and play shows otherwise.
            updatePlayPauseButtons( audioService.isPlaying());
        }
    }

    /**
     * Starts playback of the row at position. The service receives this playlist first, so the
     * TRACK_INDEX extra points into it, and startService keeps the service running beyond the
     * binding. Nothing is sent when the adapter has no item at that position or no service is
     * held.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached view makes the next updatePlaybackUi rewrite the title from the
            // service.
            trackTitleView = null;

            // Without a binding yet, the play intent itself is used to bind, and the UI is brought
            // up to date in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Handles the player's local broadcasts, and ignores every one of them unless the service
     * plays this playlist. The STATE extra must name an AudioService.PlaybackState constant, since
     * valueOf throws for a null or unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing: shows the new title and the pause button, stops blinking with the
                    // time left visible, and rewinds the display to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons( true);

                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    // Playing: updatePlaybackUi starts the position polling, the pause button
                    // shows and blinking stops.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons( true);

                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // Paused: play button back, and the time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons( false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }

                        break;
                    }

                    // Stopped: resets seek bar and time, shows play and stops blinking.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            if (timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked unless it currently shows no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change rebinds the rows so they reflect the new player state.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // replaced by an empty string unless the title shows no_track, which matches the
                // Stopped handling.
                String nowPlayingText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");

                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and a null message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Radio77441_PlaylistManager. activePlaylist is worked out before
     * `playlist` is replaced, so it compares the service against the previous object. It is false
     * when no service is bound, or when the service holds some other playlist. Repeat mode is
     * kept from the current playlist on every load or expansion. Shuffle comes from getPlaylistShuffleMode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean activePlaylist = true;

            if ("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    activePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio77441_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed, so the auto-play
                    // check in refreshPlaylistAdapter sees the service already holding the new
                    // playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is saved back at once; the expanded path skips this
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // activePlaylist is false whenever audioService is null, so this branch can
                    // call the service directly.
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The UI and paused blinking are restored for the new playlist object.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    activePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio77441_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends whether or not an expanded playlist arrived.
                hideRefreshAction();
            } else if ("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING needs action:
                // it ends the refresh progress that expandPlaylist started.
                String statusValue = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio77441_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * Station index used for the fallback share text; onCreate fills in StationNames' default
     * while it is still -1.
     */
    int stationId = -1;

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The music controls are inflated from their ViewStub before the play, pause and stop buttons
     * are looked up, because the buttons live in that inflated layout. setInflatedId(View.NO_ID) lets the
     * inflated view keep the id it has in its own layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio77441_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View view = musicControls.inflate();

            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size, so it can skip
        // resizing itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean processingSavedState = false;

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        // Restores the track-info dialog state, the status title, the refresh flags and
        // expandability. processingSavedState marks that a dialog was up or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            processingSavedState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                processingSavedState = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play extra is read only on a fresh start, so a recreation does not play it
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // one-day maximum age, or with age 0 while dialog state is being restored; otherwise the
        // playlist is built directly from the resource arrays and shown.
        if (!Radio77441_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77441_track_types,
                    R.array.Radio77441_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !processingSavedState) ? (24L * 60L * 60L * 1000L) : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77441/radio_playlist_406541_432666_77441";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio77441_track_files, R.array.Radio77441_track_titles,
                        R.array.Radio77441_track_descriptions, R.array.Radio77441_track_types);
                // The resource-built playlist is marked AUTOMATIC, starts with repeat OFF and the
                // current shuffle mode, and records this class as its owner.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A manager that is already loading or expanding will broadcast its own result, so no
            // new request is made. On a fresh start expandability is still computed for the
            // refresh item, and an expansion in progress shows its progress at once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio77441_track_types,
                        R.array.Radio77441_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio77441_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Has the manager service rebuild the playlist from the resource arrays. A playlist carrying
     * path, source, modes and owner is handed over through the static slot, and the intent names
     * the four arrays; the manager saves after expanding and answers with PLAYLIST_EXPANDED or
     * ERROR. The refresh progress stays until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77441_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77441/radio_playlist_406541_432666_77441";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio77441_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77441_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77441_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77441_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77441_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio77441_playlist.json");
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then restores the saved
     * scroll row. A pending auto-play is served only when the service is stopped, or paused on
     * some other playlist, so playback already under way is not interrupted; either way the
     * request is cleared. For example, autoPlayTrack 2 with the service paused on this same
     * playlist clears the request without playing.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio77441));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the reads in onCreate key for key, including the LastBad7Html spelling, so renaming
     * a key on one side breaks restoration. The scroll offset is read from the live dialog view
     * and written only while the info dialog shows; otherwise onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels the fetch with interruption and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    private ImageButton stopButton;

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return sharedState.isReachable(this, "material"); }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when the share menu
     * is hidden. The refresh item is kept only when needRefreshAction holds, and a deferred
     * progress request is replayed now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item =
                    menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressOnReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        handled = super.onCreateOptionsMenu(menuInflater, menu, false);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh, share, stop and go-to items are consumed here, and so are repeat items when a
     * playlist exists. Shuffle items, and repeat items without a playlist, stay unhandled and
     * reach the base class as well. Mode changes are applied after the switch, without toasts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.ShuffleMode toastShuffleMode = null;
        Playlist.RepeatMode toastRepeatMode = null;

        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                // Share text: when the service is active, its now-playing text (unless it is
                // no_track) plus a remote item's uri; otherwise the description of the playlist's
                // current item; if the text is still empty, the station name.
                String message = "";

                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && item.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.shuffle_mode_off: {
                toastShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                toastShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    toastRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    toastRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    toastRepeatMode = Playlist.RepeatMode.OFF;
                    handled = true;
                }
                break;
            }

            // This item shows the no_current_track toast and does nothing else.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
        }

        if (toastShuffleMode != null)
        {
            setPlaylistMode(toastShuffleMode, null);
        }

        if (toastRepeatMode != null)
        {
            setRepeatMode(toastRepeatMode, null);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);

        switch (repeatMode) {
            case OFF: {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            }

            case ONE_TRACK: {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }

            case ALL_TRACKS: {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * After the write-settings screen, a granted permission continues into the storage step with
     * the stored code and track index, and a refusal forgets them. Every result also reaches the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks from the controls bar by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service, then sends its current index, or 0 without
            // a playlist, and player type 3.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, it changes the track. Otherwise only the
                // local selection moves and the rows redraw, without starting playback; next works
                // the same way.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action, as
     * onCreateTrackContextMenu sets them. Group 6 opens track info. Known groups return true after
     * their branch, even when a check inside made them do nothing; unknown groups and an item id
     * of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();

            if (groupId != 6) {
                boolean logEvent = false;

                switch (groupId) {
                    // Groups 1 to 3 ask for the write-settings grant first when it is missing, and
                    // otherwise go on to the storage permission; each uses its own request code.
                    case 1: {
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
                            }
                        }
                        break;
                    }

                    case 2: {
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemId);
                            }
                        }
                        break;
                    }

                    case 3: {
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForRingtone(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST_CODE, itemId);
                            }
                        }
                        break;
                    }

                    case 4: {
                        // Shares the chosen track's description, or the station name when
                        // describeItem gives nothing.
                        if (shareEnabled) {
                            Intent intent = null;

                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);

                                if (selected != null) {
                                    String message = describeItem(selected);

                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    }

                    // Group 11 downloads the track and plays it when the download is done. A PLAY
                    // PendingIntent for the service carries the index, the player type, the
                    // playlist id, the manager prefix, the title, and a nested PendingIntent that
                    // reloads the saved playlist.
                    case 11: {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);

                            if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Each PendingIntent gets its own IdGenerator request code,
                                // because Android treats PendingIntents whose intents differ only
                                // in extras as the same one and would keep the old extras.
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }

                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio77441_PlaylistManager.getActionPrefix());

                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio77441_PlaylistManager.createLoadIntent(this,
                                        "Radio77441_playlist.json");
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);

                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise a DOWNLOAD intent starts the service
                                    // with the same auto-play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    logEvent = true;
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Group 12 queues a download without auto-play, either directly or through a
                    // DOWNLOAD intent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);

                            if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else {
                                    audioCacheService.downloadFile(selected.uri);
                                }
                            }
                        }
                        break;
                    }

                    // Group 13 cancels a download, and does so only while the cache service is
                    // bound.
                    case 13: {
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem selected = playlist.getItem(itemId);

                            if (selected != null) {
                                audioCacheService.cancelDownload(selected.uri);
                            }
                        }
                        break;
                    }

                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15: {
                        playTrack(itemId);
                        logEvent = true;
                        break;
                    }

                    // Groups 16 and 17 pause or stop, and do so only when the row is the current
                    // track of the playlist the service plays.
                    case 16: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }

                    case 17: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }

                    // Group 18 stops playback directly when the row is the current track of the
                    // playing playlist, and sets the cached size of its uri to 0; the rows redraw
                    // whenever something changed.
                    case 18: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                }

                                changed = true;
                            }
                            else if (audioCacheService != null) {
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
                        break;
                    }

                    // Group 19 deletes the cached file, through a DELETE intent when the cache
                    // service is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);

                            if (selected != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                }
                                else {
                                    audioCacheService.deleteCachedFile(selected.uri);
                                }
                            }
                        }
                        break;
                    }

                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }

                if (logEvent) {
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (playlist != null) {
                // The item is remembered and progress dialog 3 is shown; onPrepareDialog for that
                // dialog starts the fetch.
                AudioItem selected = playlist.getItem(itemId);

                if (selected != null) {
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Managed dialogs, each created once per id and reused by showDialog until removeDialog. Id 2
     * inflates trackInfoView, which is kept for onPrepareDialog and onSaveInstanceState, and
     * closing it either way clears showingTrackInfo. Id 3 is an indeterminate progress dialog
     * whose cancel stops a running task and removes the dialog, so the next showDialog(3) builds a
     * fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * Runs before each showing. For id 2, each section's heading, divider and text appear only
     * when its field is non-empty; for id 3, it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The texts are applied only while showingTrackInfo holds.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(((infoTitle != null) && (infoTitle.length() > 0)) ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll offset is restored by posting to the ScrollView so it runs
                        // after layout, and this happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3) {
            // Live streams use StreamInfoTask2, unless isNewTrackInfo rejects the uri, in which
            // case empty info is shown directly. Assets use MetadataLoader on an opened asset
            // descriptor, and other items use StreamInfoTask with the uri. Each task is stored in
            // trackInfoTask so that a cancel or onDestroy can stop it.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio77441$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingTrackInfoItem = item;

                if (item.isAsset()) {
                    MetadataLoader task = new MetadataLoader(new Radio77441$16(this, item));
                    trackInfoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Joins the playlist folder and the uri with a slash, so folder "f" and
                        // uri "a.mp3" give "f/a.mp3"; a null or empty folder leaves the uri as it
                        // is.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An asset that cannot be opened clears the fetch state and posts a
                        // runnable for the item to mainHandler; no task is started.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Radio77441$17(this, item));
                        }

                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(new Radio77441$16(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // There is no pending item, for example after a recreation, so the progress dialog is
            // taken down and a toast reports the failure.
            if (mainHandler != null) {
                mainHandler.post(new Radio77441$18(this));
            }
        }
    }

    /**
     * Saves the scroll row and the player state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For codes 1 to 3, the matching sound is set for the stored track index only when the first
     * result is granted; an empty grantResults, as after an interrupted request, counts as denied.
     * The pending pair is cleared after every result, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_SOUND_PERMISSION_REQUEST_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, coming back to the activity refreshes ads and acts on the
     * manager's last status: EXPANDED runs a new expansion, SAVED reloads with a one-day (86400000
     * ms) maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77441_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds the player service once, registers the three receivers, then
     * refreshes the UI from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; bindRequested keeps a second
        // onStart from binding again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77441.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and clears both bind flags so that onStart binds again, unregisters the
     * receivers, drops the cached title view and seek bar so they are looked up again, and ends
     * the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio77441_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
