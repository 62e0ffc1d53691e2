/*
 * Runs a radio screen that lists a playlist's tracks and controls playback through a bound
 * AudioService, with an AudioCacheService for downloads and a Radio112566_PlaylistManager service
 * that loads, expands and saves Radio112566_playlist.json. onStart binds the audio service and
 * registers local broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them. The playlist is built from resource arrays or comes from the manager, which hands it over
 * through static setCurrentPlaylist/getCurrentPlaylist and reports results by broadcast. Receivers
 * and the service connection keep title, time text and play/pause buttons in step while the
 * service plays this playlist.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

public class Radio112566 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is
     * separate from the CONTEXT_MENU_TYPE values, which serve as request codes for runtime
     * permission requests.
     */
    private static final int REQUEST_CODE_FOR_WRITE_SETTINGS = 50;

    /**
     * Obtained in onCreate; all three receivers below are registered through it in onStart and
     * unregistered in onStop, so they only receive broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field doubles as a registration flag: non-null means registered. onStart
     * registers only when the field is null and onStop unregisters and nulls it, so a start/stop
     * cycle never registers a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible period of the
     * activity.
     */
    private CacheSyncTask metadataTask;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. It
     * chooses between loading through the manager and building the playlist directly, gates saving
     * in onStop and reloading in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0; it is cleared as
     * soon as it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is wanted; null otherwise, which
     * tells showRefreshAction to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Both onCreateTrackContextMenu and onContextItemSelected check these three flags, so while
     * they are false the ringtone, notification and alarm entries are neither added nor acted on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;

    /**
     * showShareMenu gates the per-track share entry in the context menu; showShareAction decides
     * whether the toolbar share item is shown as an action or removed.
     */
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the paused-time blink; flipped on every run of the blink runnable.
     */
    private boolean timeBlinkOn = false;
    // toggles the visibility of the current time while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the time view has been looked up by setTimeText.
            // startTimeBlinking starts the controller on Paused, and stopTimeBlinking stops it and
            // forces the view visible again.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The phase flips after it is applied, so runs alternate: with timeBlinkOn false
                // the first run hides the time, the next run shows it, and so on.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Created with the activity, so it posts to the main thread; track info callbacks use it to
     * change dialogs from loader results.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    /**
     * -1 means no station chosen yet; onCreate fills in the default index, which the share actions
     * use to name the station when there is no track text.
     */
    int stationId = -1;
    /**
     * True while the track info dialog should be visible; the OK button and cancel clear it, and
     * it is saved so a recreated activity can restore the dialog content.
     */
    boolean showingTrackInfo;
    /**
     * Context menu type and track index waiting on a permission step; -1 in both means nothing is
     * pending. Every path that ends the permission chain (grant, refusal, cancel) resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, just before a configuration change, and
     * reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track whose details are being fetched for the processing dialog. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track details; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a stream's URI, and saved and restored under the key
     * "LastBad7Html". Declared volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen rather
     * than queuing another one.
     */
    private Toast toast = null;
    /**
     * Background from the toolbar palette swatch. The two colours below start at a fixed value and
     * are replaced by applyToolbarColor, which onCreate calls with -1.
     */
    private int toolbarSwatchColor;
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of the service connection or updateAdapter gets to it first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives; onStart binds only when both are false and onStop clears both, so there
     * is at most one outstanding bind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;
    private PendingLoader audioCacheRef;

    // sources
    private AudioService audioService;
    /**
     * In-memory playlist shown by the list. It may be replaced by the service's equal instance on
     * connect, or by the manager's loaded or expanded playlist in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    // player UI
    private ImageButton playButton;
    /**
     * Buttons live in the layout inflated from the ViewStub in onCreate, and are looked up lazily
     * wherever they are null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Set when audioCacheConnection connects. Cache actions in the context menu fall back to
     * starting AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Connection for the audio service bound in onStart and playTrack. On connect it reconciles
     * the service playlist with this one and then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.get(); the result is
            // null-checked before most uses below.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            isTimeDisplayEnabled();
            updatePlaybackUi();
            // If the service is already paused on this playlist, the time starts blinking at once
            // rather than waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist, so
                // the play button and list clicks have something to play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                else {
                    // When both describe the same playlist, the service's instance is adopted so
                    // the current index and player state shown match what is actually playing, and
                    // the adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // replace in-memory with playlist from service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheEnabled();

                // An explicit track index takes precedence over the plain auto-play flag;
                // returning here guarantees only one playTrack call per connection.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection for the audio cache service; on connect it selects the cache file names the
     * service works with.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio112566_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheRef = null;
            isCacheEnabled();
        }
    };

    /**
     * Asks the manager to load Radio112566_playlist.json, passing maxAge in milliseconds as the
     * max age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.action.LOAD", null, this, Radio112566_PlaylistManager.class);
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112566_playlist.json");
        loadIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A backColor of -1 means no swatch was found, so the controls keep their current background;
     * the text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int titleColor) {
        if (backColor != -1) {
            toolbarSwatchColor = backColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // set control colors
        applyToolbarColor(titleColor);
    }

    /**
     * A textColor of -1 means derive it from the toolbar theme; if the theme attribute is missing
     * (resource id 0) the previous toolbarTextColor stays. The result tints play, pause and stop
     * and colours the title and time text.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int actionBarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (actionBarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, actionBarTheme));
                toolbarTextColor = textColor;
            }
        }
        else {
            toolbarTextColor = textColor;
        }

        // if no accent color yet in effect, set it to the text color
        toolbarAccentColor = toolbarTextColor;
        // The accent defaults to the text colour and is only replaced when a toolbar theme exists,
        // with the text colour passed as the fallback.
        int actionBarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (actionBarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, actionBarTheme), toolbarTextColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }

        ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio112566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Describes the playlist to the manager with an expander carrying path, source, modes and
     * owner class, but no tracks. The tracks are named through four resource arrays in the EXPAND
     * intent, and SAVE_AFTER_EXPANDING asks for the result to be written to the playlist file. The
     * result returns as a PLAYLIST_EXPANDED broadcast, which hides the refresh progress started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio112566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio112566/radio_playlist_406541_432666_112566";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The expander's playlist goes to the manager through the same static hand-over
        // savePlaylist uses, and is set before the intent is sent.
        Radio112566_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio112566_track_files);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio112566_track_titles);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio112566_track_descriptions);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio112566_track_types);
        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112566_playlist.json");

        expandIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Auto-play runs only when the service is stopped, or paused on a different
     * playlist, so it never interrupts this playlist. Both auto-play fields are cleared whether or
     * not a track started.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio112566));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // try to restore scroll position
        restoreScrollPosition();

        // handle AutoPlay
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else {
                // only consider AutoPlay flag
                if (autoPlayPending) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSamePlaylist = playlist.isSameAs(serviceList);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the "listIndex" written by saveState; a missing value scrolls to 0.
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
     * Stores the first completely visible row, the player state name and the current track index
     * in this activity's preferences. When no row is completely visible the position is -1 and is
     * stored as 0. Nothing is saved while layoutManager is null. commit writes synchronously.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences which is private to this activity; it holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the activity's playlist, then the service's setting, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the mode into both the activity's and the service's playlist so the two agree,
     * persists it as "PLAYLIST_MODE", and shows message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", mode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then the local playlist, persisted as
     * "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // replace repeat mode in both playlists
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is stored before the view lookup, so the title survives in the saved state even
     * when the view is missing. onStop and playTrack null trackTitleView, which forces the lookup
     * here again.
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
     * Last title passed to setTrackTitle; saved as "StatusText" and compared with the no_track
     * string to decide whether to blank the title on stop.
     */
    private String statusText;

    /**
     * Builds "title (artist, album, year)", listing only the non-empty parts. For example, title
     * "Song", artist "A", no album and year "1995" gives "Song (A, 1995)", while album "B" and
     * year "1996" without an artist give "Song (B, 1996)". Remote items get a space and their URI
     * appended. Without a title the URI alone is used, and the text, possibly empty, is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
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

                StringBuilder sb = new StringBuilder();
                sb.append(title);
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                title = sb.toString();
                boolean shareUri = item.isRemote();
                if (shareUri) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
                text = sb.toString();
            }
            else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Background reconciliation of the cache service's entries with the playlist, returning
     * whether any entry changed so onPostExecute can refresh the list. activity must be assigned
     * before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio112566 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // allowWifi gates the check that a cached file really exists on disk;
                // allowCellular gates starting queued downloads.
                boolean allowWifi = NetworkState.isConnected();
                boolean allowCellular = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The service's current item is only meaningful when it plays this playlist;
                    // otherwise an empty item is used, so no track counts as current.
                    boolean useService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem trackItem;
                    if (useService) {
                        trackItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        trackItem = AudioItem.empty();
                    }
                    int tracksCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < tracksCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(trackItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem fileItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry flagged as cached loses the flag when its file cannot
                                // be confirmed on disk, including whenever allowWifi is false.
                                if (fileItem.cached) {
                                    boolean allowFile = false;
                                    // check if the file is actually in the cache folder
                                    if (allowWifi) {
                                        if (activity.isCachedFileAvailable(fileItem.fileName)) {
                                            allowFile = true;
                                        }
                                    }
                                    if (!allowFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                // if status is DOWNLOADED
                                else if (fileItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag either gains it, when
                                    // the file is present, or is reset to NONE; both outcomes
                                    // count as a change.
                                    boolean allowFile = false;
                                    // check if the file is actually in the cache folder
                                    if (allowWifi) {
                                        if (activity.isCachedFileAvailable(fileItem.fileName)) {
                                            allowFile = true;
                                        }
                                    }
                                    if (allowFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read here comes from the entry fetched before the
                                // updates above, and drives the download and stop decisions that
                                // follow.
                                CacheItem.CacheState cacheState = fileItem.state;
                                // queued items are downloaded when allowed
                                if (allowCellular && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Queued entries start downloading only for downloadable
                                    // tracks that are not live streams.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                // playing/streaming items are stopped unless they are the service's current track
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the service's current one is set to STOPPED.
                                    if (!useService || !currentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // mirror the service state on the current track
                            if (useService && currentTrack) {
                                // The current track's entry copies the service state: STREAMING or
                                // PLAYING while playing, PAUSED while paused; a stopped service
                                // leaves it alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached and downloaded reconciliation runs; no
                    // downloads start and no playback state is mirrored.
                    int tracksCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < tracksCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem fileItem = activity.audioCacheService.getCacheItem(uri);
                                if (fileItem.cached) {
                                    boolean allowFile = false;
                                    // check if the file is actually in the cache folder
                                    if (allowWifi) {
                                        if (activity.isCachedFileAvailable(fileItem.fileName)) {
                                            allowFile = true;
                                        }
                                    }
                                    if (!allowFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                // if status is DOWNLOADED
                                else if (fileItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean allowFile = false;
                                    // check if the file is actually in the cache folder
                                    if (allowWifi) {
                                        if (activity.isCachedFileAvailable(fileItem.fileName)) {
                                            allowFile = true;
                                        }
                                    }
                                    if (allowFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task returns without touching the list; otherwise a change refreshes every
         * row, since any entry may have moved.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (isCancelled()) {
                return;
            }

            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets up controls and the list, restores saved dialog and title state, then obtains the
     * playlist either from the manager or directly from resource arrays. Playback cannot start
     * here, because the audio service is bound only in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio112566_activity_title);

        // set up music player controls
        ViewStub topStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates radio_controls in place of the stub. NO_ID keeps the id the inflated layout
        // declares, and a failed inflation hides the stub.
        if (topStub != null) {
            topStub.setLayoutResource(R.layout.radio_controls);
            topStub.setInflatedId(View.NO_ID);
            View inflated = topStub.inflate();
            if (inflated == null) {
                topStub.setVisibility(View.GONE);
            }
        }
        // The buttons belong to the layout just inflated, so findViewById can only find them after
        // the stub has been inflated.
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

        // The layout must contain R.id.recycler; it is used without a null check here and in later
        // list refreshes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station id is chosen only once per instance; the default index comes from
        // StationNames.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoredTrackInfo = false;
        // Restores the dialog and title state written by onSaveInstanceState. restoredTrackInfo
        // records that a detail fetch was in progress when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // note: can't start playing yet because audio service may not be ready
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // The plain auto-play flag always starts false here; only autoPlayTrackIndex can request
        // playback from the intent.
        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded through the manager,
        // otherwise it is built synchronously from the resource arrays and shown at once.
        if (!Radio112566_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio112566_track_types, R.array.Radio112566_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // | binds tighter than ?:, so this is (restoredTrackInfo | showingTrackInfo) ? 0 :
                // one day. Restored track info forces a max age of 0, otherwise 24*60*60*1000 =
                // 86,400,000 ms is passed.
                startPlaylistLoad(restoredTrackInfo | showingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            }
            else {
                // The non-expandable path builds the playlist directly with the same path, source,
                // modes and owner that expandPlaylist gives the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio112566/radio_playlist_406541_432666_112566";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio112566_track_files,
                        R.array.Radio112566_track_titles,
                        R.array.Radio112566_track_descriptions,
                        R.array.Radio112566_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        }
        // a playlist is being loaded or expanded
        else {
            // The manager is already busy, so the playlist will arrive by broadcast. A fresh
            // launch only recomputes the expandable flag, and an ongoing expansion shows the
            // refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio112566_track_types, R.array.Radio112566_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio112566_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Rotation is recorded once per creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours are applied now; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * The scroll position and current track are saved on every pause, so they survive even if the
     * process is killed afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();

        // Cleared here because onRetainCustomNonConfigurationInstance sets it only for a
        // configuration change.
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service, registers the three receivers and refreshes the playback controls.
     * onStop undoes the binding and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a change made elsewhere applies the next
        // time this screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service (creating it if needed)
        if (!audioServiceBound && !audioServiceBinding) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind again. BIND_AUTO_CREATE creates the service if it is not running.
            audioServiceBinding = true;

            Intent serviceIntent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // register audio service receiver
        if (audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver; the DEFAULT category is added to
            // each filter.
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }
        // register ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalrabex.music90s.radio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Creates the two managed dialogs. Track info inflates its view once per created dialog, and
     * both of its dismissal paths clear showingTrackInfo. Processing is an indeterminate progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState need this view
                // after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_TRACK_INFO_PROCESSING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader with interruption, and removeDialog discards
                        // the managed dialog so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROCESSING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. Filling track info here keeps it current for
     * every showing, and for the processing dialog this is where the detail fetch actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // set data right before dialog shown
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fields are only filled while showingTrackInfo is set and the view exists;
                // otherwise the dialog shows whatever it held before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString
                                (R.string.track_has_no_title));
                    }
                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text only when its
                    // value is non-empty, and hides all three otherwise. Artist, album, year,
                    // shoutcast and description all follow this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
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
                    }
                    else {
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

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text has a
                            // height; calling scrollTo immediately could land before there is
                            // anything to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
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
            }
            case DIALOG_TRACK_INFO_PROCESSING: {
                // Every showing of the processing dialog starts a new fetch for pendingTrackItem,
                // so callers set that field before calling showDialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried with StreamInfoTask2 only when its URI differs
                        // from lastBadHtml; otherwise it skips the query and shows empty info at
                        // once.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio112566$15(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        // Assets are parsed locally with MetadataLoader; any other non-live track
                        // is queried with StreamInfoTask using its URI.
                        if (item.isAsset()) {
                            MetadataLoader loader = new MetadataLoader(new Radio112566$16(this, item));
                            trackInfoTask = loader;

                            // asset name is relative to the playlist folder
                            try {
                                // The asset path is relative to the playlist folder. For example,
                                // folder "Radio112566/radio_playlist_406541_432666_112566" and URI
                                // "a.mp3" open
                                // "Radio112566/radio_playlist_406541_432666_112566/a.mp3"; a null
                                // or empty folder uses the URI alone.
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);

                                loader.execute(new AssetFileDescriptor[]{ fileDescriptor });
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the task and pending item are
                                // cleared before the failure handler is posted, so nothing waits
                                // on a loader that never started.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Radio112566$17(this, item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask loader = new StreamInfoTask(new Radio112566$16(this, item));
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending item means there is nothing to load, for example after a cancel,
                    // so Radio112566$18 removes the progress dialog and shows a toast.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio112566$18(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the task and pending item at once. It then, on the main thread, removes the progress
     * dialog, stores the details, resets the scroll to the top and shows the info dialog, in that
     * order, so the fields are ready before onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROCESSING);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Package-level static entry points that take the activity explicitly, letting the callback
     * classes passed to the loaders reach its private state.
     */
    static void showLiveTrackInfo(Radio112566 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio112566 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio112566 radio) {
        radio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Radio112566 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Stores the details that onPrepareDialog displays. Artist, album and year are always set
     * empty here, so those sections stay hidden; the description always comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // trackInfo is compared by reference with TrackInfo2.empty(). Real info puts the stream's
        // song title under the track title after a blank line, for example "Station", empty line,
        // "Artist - Song", and builds five lines: online status, current and unique listeners,
        // peak, maximum and bitrate.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // include the stream title below the track title
            String nl = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(nl);
            sb.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            sb.append(nl);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastText = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String uri) {
        boolean needToUpdate = false;
        if ((uri != null && !uri.equals(lastBadHtml))) {
            needToUpdate = true;
        }
        return needToUpdate;
    }

    /**
     * A delayed ad load reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Mirrors onStart: saves the playlist, cancels the sync task, unbinds the service and
     * unregisters all receivers. It then drops cached views so they are looked up again after the
     * next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, which avoids starting a second write of the same file.
        if (playlistExpandable && !Radio112566_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // cleanup ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Progress updates posted on the time view are removed; trackTitleView and seekBar are
        // nulled so later code looks them up again.
        trackTitleView = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        // Collapses the refresh progress; a restart shows it again if the manager is still
        // expanding.
        hideRefreshAction();
    }

    /**
     * Cancels a running detail fetch so its result is not delivered to a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On return to the screen, an expandable playlist follows the manager's status: EXPANDED
     * expands again, SAVED reloads with the same one-day max age (86,400,000 ms) onCreate uses,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio112566_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate under the same name, so renaming one means
     * renaming it in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll is only measured while it is showing; otherwise the key is not
        // written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View trackView = trackInfoView.findViewById(R.id.scrollview);
            if (trackView != null) {
                trackInfoScrollY = trackView.getScrollY();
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu, configures the share and refresh items, and defers the rest to the
     * AndromoActivity overload with an extra flag of false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action when there is room; otherwise it is removed from
        // the menu entirely.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item's reference is kept only when it is wanted. A progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Dispatches toolbar and overflow items. Only cases that set handled consume the event, so the
     * shuffle cases also reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        // Refresh saves the list state first, so the scroll position survives the playlist swap
        // that follows the expansion.
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle changes from the menu pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text while the service is active, appending the
            // URI of a remote current item. Otherwise it uses the local current track, and finally
            // falls back to the station name.
            case R.id.share: {
                String shareText = "";
                // The service is consulted whenever it is active, whichever playlist it plays.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                        shareText = trackTitle;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    // An index of -1 means no current track, so the text stays empty and the
                    // station fallback below applies.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                // Fallback text, for example listening_to formatted with the station's name for
                // stationId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Stop is sent as an intent to the service rather than as a direct call.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        // An unhandled item falls through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The menu item id is the track position and the group id is the action.
        // onCreateTrackContextMenu adds every entry as add(group, position, ...), so itemId indexes the
        // playlist and groupId picks what to do with that track. Group 6 is track info and is
        // handled in the else branch below.
        if (itemId != -1) {
            // For ringtone, notification and alarm (groups 1 to 3), writable settings lead
            // straight to the storage permission step; otherwise the write-settings screen is
            // requested first and onActivityResult continues the chain.
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (showRingtoneMenu) {
                            boolean allow = canWriteSettings();
                            if (allow) {
                                requestStoragePermission(CONTEXT_MENU_TYPE_RINGTONE, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(CONTEXT_MENU_TYPE_RINGTONE, itemId);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (showNotificationMenu) {
                            boolean allow = canWriteSettings();
                            if (allow) {
                                requestStoragePermission(CONTEXT_MENU_TYPE_NOTIFICATION, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(CONTEXT_MENU_TYPE_NOTIFICATION, itemId);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (showAlarmMenu) {
                            boolean allow = canWriteSettings();
                            if (allow) {
                                requestStoragePermission(CONTEXT_MENU_TYPE_ALARM, itemId);
                            }
                            else {
                                requestWriteSettingsPermission(CONTEXT_MENU_TYPE_ALARM, itemId);
                            }
                        }
                        break;
                    }
                    // Shares the chosen track's text, not the playing one; a missing track or
                    // playlist shows an error toast instead.
                    case 4: {
                        if (showShareMenu) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String shareText = buildNowPlayingText(track);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                    }
                                    shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    shareIntent.setType("text/plain");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    // play menu options
                    case 14:
                    // Groups 14 and 15 both play the selected track.
                    case 15: {
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause, stop and stop-and-reset (groups 16 to 18) act on the service only
                        // when it plays this playlist and the selected track is its current index;
                        // for a different track, pause and stop do nothing.
                        if (audioService != null && playlist != null) {
                            boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean servicePositionSame = serviceHasPlaylist && playlist.isCurrentIndex(itemId);
                            if (servicePositionSame) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean servicePositionSame = serviceHasPlaylist && playlist.isCurrentIndex(itemId);
                            if (servicePositionSame) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    }
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean servicePositionSame = serviceHasPlaylist && playlist.isCurrentIndex(itemId);
                            boolean foundItem = false;
                            if (servicePositionSame) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                // Resetting the cache item's size to 0 happens with or without
                                // stopping, as long as the cache service is bound; the list is
                                // refreshed only when something was reset.
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                }
                                foundItem = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                foundItem = true;
                            }
                            if (foundItem) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Download-then-play (group 11) builds a PLAY intent with the track index,
                    // playlist id, manager prefix and title, and hands it to the cache service as
                    // a PendingIntent to run after the download. Live streams and non-downloadable
                    // tracks are ignored.
                    case 11: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // download the item, then play it
                                int defaultItem = IdGenerator.nextId();
                                // When the play request runs, the playlist is known only by id and
                                // by the load intent below.
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio112566_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                                }
                                // The play intent carries a PendingIntent that reloads the
                                // playlist file, so the service can rebuild the playlist when this
                                // activity is gone.
                                Intent playlistLoadIntent = Radio112566_PlaylistManager.createLoadIntent(this, "Radio112566_playlist.json");
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so the system does not reuse an earlier one for an equal intent.
                                PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
                                playIntent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, defaultItem, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service gets the request directly; otherwise
                                    // the same request is sent as a DOWNLOAD intent with AUTOPLAY
                                    // true.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(track.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent dlIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        dlIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                        dlIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                        dlIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(dlIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Plain download (group 12): a DOWNLOAD intent with AUTOPLAY false when the
                    // cache service is not bound, a direct call otherwise; live streams and
                    // non-downloadable tracks are ignored.
                    case 12: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                Intent downloadIntent = null;
                                if (audioCacheService == null) {
                                    downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);
                                }
                                else {
                                    audioCacheService.downloadFile(track.uri);
                                }

                                if (downloadIntent != null) {
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    // Cancelling a download (group 13) needs a bound cache service; it is never
                    // sent as an intent.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    }
                    // Deleting a cached file (group 19) uses a DELETE intent when the cache
                    // service is not bound, a direct call otherwise.
                    case 19: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                }
                                else {
                                    audioCacheService.deleteFile(track.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Unknown groups go to the superclass; every handled group, track info
                    // included, returns true.
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            // track info
            else if (playlist != null) {
                // Track info only records the item; showDialog then runs onPrepareDialog, which
                // starts the fetch.
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_TRACK_INFO_PROCESSING);
                }
            }
            // don't let another handler process the menu event
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent as intents to the service class,
     * while previous and next go to the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play gives this playlist to the service first, so the index sent refers to it;
                // without a playlist the index is 0.
                case R.id.play: {
                    if (audioService != null) {
                        // sync the service with this playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // isCurrentPlaylistActive being true guarantees audioService is non-null here.
                    // Otherwise the local index moves without playing anything, and the list
                    // refreshes to show the new current row.
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    // the service plays another playlist, so only move within this one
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
                    break;
                }
                case R.id.next: {
                    if (isCurrentPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    // the service plays another playlist, so only move within this one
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
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the per-track menu with the action as group id and the track position as item id;
     * onContextItemSelected decodes the same pair.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // need playlist for any actions
        if (playlist != null) {
            // An invalid position leaves the menu empty, so no action can receive a bad index.
            if (!playlist.isValidIndex(position)) {
                return;
            }

            AudioItem itemData = playlist.getItem(position);
            if (itemData != null) {
                contextMenu.setHeaderTitle(itemData.title);
                // Track info is offered only when the item exists; without it the menu gets a
                // generic header.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // add context menu items
            if (showRingtoneMenu && hasPhone()) {
                // The ringtone entry additionally requires a device with a phone.
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Below Android M there is no write-settings permission, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * Records the pending action before asking, so onActivityResult can resume it after the
     * settings screen returns.
     */
    private void requestWriteSettingsPermission(int contextMenuType, int item) {
        pendingPermissionType = contextMenuType;
        pendingPermissionTrack = item;

        // One listener serves both buttons, so the switch on which tells OK from Cancel; cancel,
        // negative and any other button all clear the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's write-settings permission;
                        // the result returns to onActivityResult with
                        // REQUEST_CODE_FOR_WRITE_SETTINGS.
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(writeSettings, REQUEST_CODE_FOR_WRITE_SETTINGS);
                        // the storage permission is requested in onActivityResult
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The settings screen reports no useful result code, so the permission is checked again. The
     * chain continues only if it was granted and an action is still pending, and is cleared
     * otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FOR_WRITE_SETTINGS) {
            boolean allowed = canWriteSettings();
            if (allowed) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without storage permission it either shows a rationale first or requests the permission
     * directly, using the context menu type as the request code. With permission already granted
     * it sets the sound at once and clears the pending action.
     */
    private void requestStoragePermission(int contextMenuType, int item) {
        pendingPermissionType = contextMenuType;
        pendingPermissionTrack = item;

        // check if already have permission to write external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType holds the same contextMenuType value here,
                                // so the request code matches the direct request below.
                                ActivityCompat.requestPermissions(Radio112566.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, contextMenuType);
            }
        }
        // already allowed to write
        else {
            // Maps each menu type to the matching RingtoneManager type.
            switch (contextMenuType) {
                case CONTEXT_MENU_TYPE_RINGTONE:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_TYPE_NOTIFICATION:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_TYPE_ALARM:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The request code is the context menu type, and the track comes from pendingPermissionTrack.
     * The pending fields are cleared on every outcome, including unknown codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_TYPE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_TYPE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_TYPE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here closes the chain whether the permission was granted or not.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * These values serve three purposes: context menu group ids (1–3 in onCreateTrackContextMenu),
     * pending permission types, and request codes for requestPermissions.
     * onRequestPermissionsResult switches on the request code, so changing one value here means
     * changing all three uses together.
     */
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone available when the type is ringtone. Each failure shows a specific toast;
     * success hands item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeWord = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeWord), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the playlist folder as well as the item, since item
                        // URIs can be relative to it.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            String typeWord = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeWord), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means there is
     * none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted; every caller passes one of them.
     */
    private String getRingtoneTypeName(int type) {
        int typeWord;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeWord = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeWord = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeWord = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeWord);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Handles service broadcasts only while the service plays this playlist; broadcasts for any
     * other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only handle broadcasts for this playlist
            if (!isCurrentPlaylistActive()) {
                return;
            }

            // The STATE extra must hold the exact name of a PlaybackState constant, since
            // Enum.valueOf accepts nothing else.
            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the service's now-playing title, switches to the pause
                    // button, stops blinking and resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlinking();

                        // reset time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the time and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped: {
                        resetTimeDisplay();
                        updatePlayButtons(false);
                        stopTimeBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole playback display, which also schedules the
                    // once-per-second progress updates.
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayButtons(false);
                        startTimeBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change refreshes the list, since rows show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // With a seek bar, both the bar and the time text move; without one, only the time
            // text changes.
            if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }
                isTimeDisplayEnabled();
                int seekPosition = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }
            // An empty or missing text becomes no_track. A non-empty text arriving while the
            // service is stopped and a title is shown becomes empty.
            if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only ERROR does anything here, showing the error message as the title; TRACK_CHANGED
            // is received but changes nothing.
            if (!"com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; neither branch changes the
     * screen.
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

    /**
     * Forwards every received broadcast to isCacheEnabled.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the local one, keeping
     * the current repeat and shuffle modes; a missing file triggers an expansion; an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the local
                // playlist is replaced: it does when it has no playlist or the same one as before.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        serviceHasPlaylist = true;
                    }
                }

                // Modes are read from the old playlist before it is replaced, so the user's
                // settings carry over to the loaded one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio112566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles the service with the new playlist before the list is rebuilt, so
                    // the current row shown matches what is playing.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded playlist is written back through the manager, together with its
                    // carried-over modes.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    // Same resume-blinking rule as on service connect: a service paused on this
                    // playlist blinks the time at once.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without saving, since the expand request
                // already asked the manager to save afterwards; the refresh progress is hidden
                // either way.
                boolean serviceHasPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        serviceHasPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio112566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                hideRefreshAction();
            }
            else if ("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String statusValue = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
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

    // keeps the service's current track when it plays an equivalent playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers have already set playlist to loadedPlaylist, so matches(playlist) compares
        // the service's playlist with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepares Playlist's shared state before the comparisons below.
                Playlist.prepare();
                // When the two match, the index search is skipped and only the player state is
                // copied. A service playlist that is not the same as the loaded one returns early,
                // and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item equals the service's
                    // current item; otherwise the item is searched in the loaded list, first as an
                    // exact item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // try to find the same exact item as was playing
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            // For example, the service is at index 4 but its item there differs
                            // from the playing item: if the loaded list holds that item at 7,
                            // index 7 becomes current, and a URI match is tried when no exact item
                            // is found.
                            if (trackIndex == -1) {
                                // try to find an item from the same file
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An unresolved index (-1) leaves the loaded playlist's current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded playlist takes the service's playback state, so the list shows the
                // playing track correctly.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists and the early return did not happen, including
            // when the service had no playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager to write the current playlist to Radio112566_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zalrabex.music90s.radio.Radio112566.PlaylistManager.action.SAVE", null, this, Radio112566_PlaylistManager.class);
        saveIntent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", "Radio112566_playlist.json");
        // the playlist is handed over statically instead of through the intent
        Radio112566_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Negative positions, such as a click on a row that is no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index, then asks the service to play it, provided the adapter has an
     * item at that index and the service is connected. If the service is not bound yet, the same
     * intent is also used to bind it, and the connection callback refreshes the display.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate and used here without a check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        // Without a connected service, only the local index changes.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi fetch the new now-playing
            // title.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_TRACK_INFO_PROCESSING = 3;

    /**
     * Updates title, time and buttons only while the service plays this playlist; otherwise the
     * controls keep their last state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is fetched only when the view is not cached, which happens on first
                // use and after playTrack or onStop.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 means none is known and shows as 0:00.
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                // Removing before posting keeps a single pending progress update at a time.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            // The buttons show pause while playing and play otherwise, for an active and an idle
            // service alike.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs once a second while playing, rescheduling itself on the seek bar when one exists and on
     * the time view otherwise. It stops rescheduling as soon as the service is no longer playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(formatTime(currentPosition));
                    }
                    else {
                        // The -1 position goes to the seek bar as it is, while the text shows
                        // 0:00.
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // reschedule the next update while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // The time-view path runs only when no seek bar has been found.
                isTimeDisplayEnabled();
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(formatTime(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                // reschedule the next update while playing
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Shows either play or pause, never both.
     */
    private void updatePlayButtons(boolean playing) {
        // Playback by another playlist counts as not playing here, so this screen shows the play
        // button.
        playing = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the time view up lazily; a missing view makes this a no-op.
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
     * True only when the service exists, this activity has a playlist, and the service plays the
     * same one; a true result therefore guarantees both references are non-null.
     */
    private boolean isCurrentPlaylistActive() {
        // check if the service is playing the same playlist
        boolean isActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isActive;
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without a menu the request is
     * remembered and replayed in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else {
            // the menu is not created yet
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also clears any deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Blinks the current time while paused.
     */
    private void startTimeBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping only works once the time view exists. It forces the view visible so blinking never
     * leaves the time hidden.
     */
    private void stopTimeBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and resets both the bar and the text to the start.
     */
    private void resetTimeDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file that exists at the
     * service's path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The repeat mode is derived from the activity's playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.repeatModeOf(playlist);
    }

    /**
     * Fixed feature switches: the seek bar is off, time display and now-playing text are on.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Cache support is off; onServiceConnected passes this false value to the service's
     * setAutoPlay.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Empty or null messages show nothing; the single toast is created lazily and its text
     * replaced for each message.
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
     * The same click listener is used for OK and Cancel, so callers switch on the button id; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Track details filled by setTrackInfo, displayed by onPrepareDialog and saved under the
     * matching TrackInfo* keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and restored by the posted scroll in
     * onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
}
