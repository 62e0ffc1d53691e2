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
 * The activity is its own click listener for the control bar and the adapter's track-click and
 * context-menu callback, so PlaylistAdapter routes taps into playTrack and long presses into
 * onCreateTrackContextMenu and onContextItemSelected here.
 */
public class Radio77440 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag;
    /**
     * Shared by all instances; isParentReachable passes this activity and a key to it to decide
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker;

    static {
        defaultFlag = true;
        reachabilityChecker = new AndromoActivity.ActivityHelper();
    }

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
     * both share paths use it to name the station when no track text can be built.
     */
    int stationId = -1;

    /**
     * Request codes passed to requestPermissions and stored in pendingType;
     * onRequestPermissionsResult and requestStoragePermission switch on the same values to pick
     * the RingtoneManager type. REQUEST_WRITE_SETTINGS is only used with startActivityForResult,
     * so onActivityResult can recognise the return from the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; the wait dialog runs
     * the fetch, the info dialog shows its result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int WAIT_DIALOG_ID = 3;

    /**
     * The ringtone request waiting on a permission: the REQUEST_* type and the playlist position.
     * Both are -1 when nothing is pending, and dialog cancels, negative buttons and permission
     * results reset them so a later grant cannot act on an old row.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PendingLoader pendingLoader;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Maximum file age, 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the playlist manager as
     * MAX_AGE_MILLISECS when the saved playlist file is loaded.
     */
    private static final int PLAYLIST_FILE_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Used by the load, save and expand requests and by the load intent attached to
     * download-then-play, so all of them address the same stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio77440_playlist.json";

    // Toast displayed by the show toast function.  Reused here to reduce the
    // number of toasts if you tap multiple times.
    private Toast toast = null;
    /**
     * The playlist shown by this screen; null until built or loaded. It is replaced by a loaded or
     * expanded list, or by the service's own instance when onServiceConnected finds the two are
     * the same list.
     */
    private Playlist playlist;
    /**
     * ARGB white with alpha 0xDF; applyToolbarTheme overwrites both colours from the toolbar theme
     * or the swatch foreground, and swatchColor is set only by onToolbarSwatchReady.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int swatchColor;

    // Local broadcast manager for the receivers below
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    /**
     * serviceBound flips in the connection callbacks, while bindRequested stops onStart from
     * binding a second time while a bind is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Only cancelled and dropped by onStop; its task needs its radio field set before execute,
     * since doInBackground reads everything through it.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * These views are looked up lazily and cached; onStop forgets trackTitleView and seekBar so
     * the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Menu item whose expanded action view serves as the busy indicator while a playlist expands;
     * null until the menu is built or when the menu has no refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist that must go through the manager; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Switches for the long-press menu and the options-menu share item; with these values only the
     * share and track-info entries are added to a row's menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;
    
    private boolean playOnStart;
    /**
     * Row index from the AutoPlayTrack extra on a fresh launch, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private boolean timeVisible = false;

    // Blinks the current time while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the main thread where the dialogs can be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Keys in this activity's private preferences: the scroll index read by restoreScroll, and the
     * player state name and current index written on pause.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Contents of the track-info dialog, filled by showTrackInfo and written to and read back from
     * the instance bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched and the running fetch; both go null when a
     * result arrives, when the wait dialog is cancelled, or on destroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Compared by hasNewHtml with a live stream's URI: a match makes the wait dialog skip the
     * fetch and show empty information. Marked volatile so reads see writes made on any thread,
     * and kept across recreation in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * startProgressWhenReady records that showRefreshMenu ran before the menu existed, so
     * onCreateOptionsMenu expands the refresh item once it is built; needRefreshAction decides
     * whether the menu keeps a refresh entry at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private boolean retained;

    /**
     * True while the info dialog is up; its OK button and cancel clear it, and onCreate restores
     * it from the bundle.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Lower-cases the type word and appends _event, giving radio_event.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI for remote items, all wrapped in the listening_to
     * string. For example title Song, artist A, no album and year 1995 gives Song (A, 1995). A
     * null item is formatted from an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Commas go only between fields that are present: artist, album and year give (A,
                // B, Y); album and year without artist give (B, Y); year alone gives (Y); with
                // none the bare title is used.
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            description += album;
                            if (haveYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                description += year;
                            }
                        }
                    }
                    description += ")";
                } else {
                    description = title;
                }

                String streamTitle;
                // Remote items get their URI appended after a space, so a titled stream reads
                // Title (Artist) followed by its address.
                if (item.isRemote()) {
                    streamTitle = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += streamTitle;
                }
            } else {
                // With no title the URI alone becomes the description; a remote item without a
                // title therefore shows its URI once, not twice.
                String streamTitle = item.uri;
                if (streamTitle != null && streamTitle.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE counts as without. This hides the ringtone menu entry and refuses ringtones
     * in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install time, so true is returned;
     * from Marshmallow on Settings.System.canWrite gives the real answer.
     */
    private boolean canWriteSettings() {
        // Default in case version is earlier than Marshmallow
        boolean result = true;

        // but check for it if you can
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored before playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, so onContextItemSelected reads the
        // position back with getItemId and the action with getGroupId. An invalid index adds
        // nothing; a null item at a valid index gets a generic header and no track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ITEM_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry needs both the feature switch and telephony, while notification and
            // alarm sounds only need their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_ITEM_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_ITEM_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_ITEM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_ITEM_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null any
     * non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * A file counts only when the cache service is connected, the name is non-empty and a file
     * exists at the path the service resolves for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Takes a fetch result, possibly from a task callback. It clears the in-flight task and item
     * at once, then posts the dialog swap to the main thread: remove the wait dialog, fill the
     * fields, show the info dialog.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 results) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            final TrackInfo2 result = results;
            final AudioItem fItem = item;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(WAIT_DIALOG_ID);

                    // Stream statistics appear only for a non-null result that is not the shared
                    // empty instance; otherwise only the item title is shown, and the empty
                    // trackInfoShoutcast makes onPrepareDialog hide the stream section.
                    if (result != null && result != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A reported song goes two line breaks under the item title, e.g. Station,
                        // blank line, Current Song; with no song only the item title remains.
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? (fItem.title + lineSeparator + lineSeparator + result.getSongTitle()) : fItem.title);
                        // status 0 reads as offline and any other value as online; the current,
                        // peak, max listener and bitrate lines follow, each on its own line.
                        trackInfoShoutcast = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier dialog cannot
                    // carry over, and the description scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(fItem.uri);
                }
            });
        }
    }

    /**
     * Static helpers acting on the given activity's track-info state: the first forwards a result
     * to showTrackInfo, the others clear the running task, the pending item or the saved scroll
     * offset.
     */
    static void showLiveTrackInfo(Radio77440 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Radio77440 radio) {
        radio.trackInfoTask = null;
    }

    static void clearPendingTrackInfoItem(Radio77440 radio) {
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio77440 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * Scrolls to the first fully visible index saved on the last pause, or to row 0 when nothing
     * was saved.
     */
    private void restoreScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        int listIndex = settings.getInt(LIST_INDEX, 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here, before the activity can be stopped or killed, keeps the list position and
        // current track for the next launch.
        savePlaylistState();

        retained = false;
    }

    /**
     * Stores the first fully visible row, mapping -1 (no fully visible row) to 0, plus the player
     * state name and current index when a playlist exists. Nothing is written before the layout
     * manager exists; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background pass that lines up the cache service's record of each playlist entry with the
     * files on disk: cached flags are cleared when the file or the network is missing, DOWNLOADED
     * entries become cached or fall back to NONE, queued downloads start when allowed, and
     * leftover PLAYING or STREAMING states become STOPPED. It returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio77440 radio;

        @Override
        protected Object doInBackground(Object... params) {
            AudioCacheService cacheService;
            boolean changed = false;
            boolean playlistIsPlaying;
            CacheItem cacheItem;
            String itemUri;

            // Works only when both the playlist and the cache service exist; otherwise it reports
            // no change.
            if (radio.playlist != null && radio.cacheService != null) {
                // A missing connection is treated like a missing file: cached entries lose their
                // flag and DOWNLOADED entries revert to NONE.
                boolean haveNetwork = NetworkState.isConnected();
                boolean allowCellular = NetworkState.isDownloadAllowed();
                cacheService = radio.cacheService;
                if (radio.audioService != null) {
                    // The current item only matters when the service is playing this very
                    // playlist; otherwise AudioItem.empty() is compared, so no entry is treated as
                    // current.
                    playlistIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int total = radio.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so cancelling from onStop ends the
                    // pass between items.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;

                        itemUri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        // Only entries the cache service already knows are reconciled; other
                        // entries can still get a status from the current-item block below.
                        if (cacheService.hasItem(itemUri)) {
                            cacheItem = cacheService.getCacheItem(itemUri);
                            // A cached entry keeps its flag only while its file exists and a
                            // network is present; otherwise the flag is cleared and a change
                            // recorded.
                            if (cacheItem.cached) {
                                boolean needCurrentFile = (haveNetwork && radio.isCacheFilePresent(cacheItem.fileName));
                                if (!needCurrentFile) {
                                    cacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = (haveNetwork && radio.isCacheFilePresent(cacheItem.fileName));
                                if (isDownloaded) {
                                    cacheService.setItemFlag(itemUri, true);
                                } else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Start downloading items that are waiting
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when downloads are allowed on
                            // the current network and the item is downloadable and not a live
                            // stream.
                            if (allowCellular && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playlistIsPlaying || !itemIsCurrent)) {
                                // Fix cache item that was interrupted.
                                cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Update status of current item
                        if (playlistIsPlaying && itemIsCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (radio.audioService.isPaused()) {
                                cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Dont make the cache service start downloading or streaming
                    // until we have an audio service that can track them

                    int total = radio.playlist.size();
                    changed = false;
                    // Same reconciliation of cached and DOWNLOADED entries as above, but with no
                    // downloads started and no play states touched.
                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;

                        itemUri = item.uri;
                        if (cacheService.hasItem(itemUri)) {
                            cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.cached) {
                                boolean needCurrentFile = (haveNetwork && radio.isCacheFilePresent(cacheItem.fileName));
                                if (!needCurrentFile) {
                                    cacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isDownloaded = (haveNetwork && radio.isCacheFilePresent(cacheItem.fileName));
                                if (isDownloaded) {
                                    cacheService.setItemFlag(itemUri, true);
                                } else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                cacheService = radio.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed;
            RecyclerView.Adapter adapter;

            changed = (Boolean) result;
            // Runs on the main thread; a cancelled task or a pass with no changes leaves the list
            // alone, otherwise the whole adapter is redrawn.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binding callback for AudioService. It takes the service from the binder's reference,
     * refreshes the controls, then reconciles playlists: a service with no or an empty playlist
     * receives this screen's list, while a service already holding the same list becomes the
     * shared instance. A different non-empty playlist in the service is left untouched. Pending
     * auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // Blink the time while paused
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means this screen and the service see the
                    // same current index and player state from now on, and the adapter is switched
                    // to it.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over playOnStart; each is cleared after one
                // use so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    playTrack(0); // first track
                    playOnStart = false;
                }
            }
        }

        // Called when the connection to the service is lost, not on a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService: stores the service, points it at the shared
     * audio_cache.dat file and preloads this station's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Radio77440_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingLoader is dropped together with the connection.
            cacheBound = false;

            pendingLoader = null;
        }
    };

    /**
     * Refreshes the controls from the service, but only while this playlist is the one being
     * played. An active service gets the title written when the view reference is null, the
     * position shown (0:00 for -1) and, while playing, a one-second progressUpdater loop;
     * removeCallbacks first keeps two loops from running together. An inactive service shows 0:00.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                // Update the text while playing
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();
                setTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Set play button visibility
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * The gate used throughout: true only when a service is bound and its playlist isSameAs this
     * screen's, so playback started from another screen never drives these controls.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Play and pause share one slot and exactly one of them is visible. Pause shows only while
     * playing and while this playlist is active, so a service playing another list leaves Play
     * visible here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause;

        showPause = (isPlaying && isPlaybackActive());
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
     * Expands the refresh item's action view as a busy indicator if the menu exists; otherwise it
     * sets startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshMenu() {
        boolean progress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        }
        startProgressWhenReady = progress;
    }

    /**
     * Collapses the indicator if present and clears the deferred flag, so a menu built afterwards
     * does not start showing progress.
     */
    private void hideRefreshMenu() {
        boolean progress = false;
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = progress;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist slot rather than as
     * an intent extra; only the file name goes in the SAVE intent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.action.SAVE", null, this, Radio77440_PlaylistManager.class);
        i.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio77440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Parks a playlist built by the expander (name, automatic expansion, the current shuffle mode,
     * repeat off, this class as owner) in the manager's slot, then starts EXPAND with the four
     * resource arrays describing the tracks and SAVE_AFTER_EXPANDING for PLAYLIST_FILENAME. The
     * refresh indicator stays up until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio77440_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio77440/radio_playlist_406541_432666_77440";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Read before the playlist is replaced, so an expansion keeps the shuffle mode the user
        // had.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio77440_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio77440_track_files);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio77440_track_titles);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio77440_track_descriptions);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio77440_track_types);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * Starts a LOAD of PLAYLIST_FILENAME with the given maximum age; the manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand from resources
     * instead.
     */
    private void loadPlaylist(long acceptableAge) {
        Intent intent = new Intent("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.action.LOAD", null, this, Radio77440_PlaylistManager.class);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", acceptableAge);
        startService(intent);
    }

    /**
     * One-second tick that re-posts itself only while the service is playing, so it ends on its
     * own once playback stops or pauses. With a seek bar it moves the bar as well as the time
     * label; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist's current index, then, when the adapter has an item at that position and
     * a service reference exists, hands the service this playlist and sends its play action with
     * the index. startService keeps playback running after this screen unbinds, and nulling
     * trackTitleView makes the next updatePlayerUi rewrite the title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio77440.this, audioService.getClass());
            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // Without a live binding the same intent is used to bind, and the connection callback
            // refreshes the controls; with one the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio77440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the in-content ad into the contentAdLayout container after the base class's
        // delayed ad step.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and otherwise
     * swapping its playlist, restores the saved scroll, then handles pending auto-play. A
     * requested track plays only if the service is stopped, or paused on a different playlist, so
     * a session already playing is not interrupted; the request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the track-click listener and as
            // the context-menu listener; each row uses this station's row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio77440));
        } else {
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Without a service the auto-play request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist trackPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(trackPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnStart) {
                Playlist trackPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(trackPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(0); // first track
                }
            } else {
                return;
            }
            playOnStart = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen: once the app can write settings and a
        // request is pending, it continues with the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Control-bar handler. Play hands this playlist to the service and plays from its current
     * index (0 without a playlist); pause and stop are sent to the service as actions. Prev and
     * next drive the service while this playlist is playing, otherwise they only move the
     * playlist's own index and redraw the rows so the highlight moves.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio77440.this, audioService.getClass());
                int currentPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", currentPosition);
                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio77440.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio77440.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio77440.this, audioService.getClass());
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
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio77440.this, audioService.getClass());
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change with a toast naming the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (Playlist.repeatModeOf(playlist)) {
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

    /**
     * Applies the mode to the service and to this playlist, persists its name under REPEAT_MODE in
     * the shared preferences file, and shows a toast only for a non-empty message; menu choices
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing.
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
     * Shuffle is set on this playlist and on the service's playlist object, since the two may be
     * different instances; the mode's name is persisted under PLAYLIST_MODE and the toast follows
     * the same rule as for repeat.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTimeText(String timeDisplay) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeDisplay);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation
     * through the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Colours the control bar to match the toolbar. -1 means no foreground was given: the text
     * colour then comes from the toolbar theme, and keeps its previous value if the theme
     * attribute is absent. Because -1 is also opaque white (0xFFFFFFFF), a white foreground takes
     * the theme path.
     */
    private void applyToolbarTheme(int foregroundColor) {
        int newForeground = foregroundColor;

        if (foregroundColor == -1) { // no color given, take it from the toolbar theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newForeground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = newForeground;
            }
        } else {
            toolbarTextColor = newForeground;
        }
        // The accent defaults to the text colour and is replaced by the theme's accent when a
        // toolbar theme exists.
        accentColor = toolbarTextColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            // SRC_IN tints only the icon's opaque shape, so play, pause and stop take the text
            // colour while keeping their outlines; the title and time text get the same colour.
            playButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // -1 for the swatch leaves the control bar background as it was; the foreground always
        // goes on to applyToolbarTheme, where -1 selects the theme colour.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service, ringtone and playlist receivers registered in onStart go through this
        // in-process broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio77440_activity_title);

        // The controls come from a ViewStub: radio_controls is inflated into it, and NO_ID keeps
        // whatever id the layout's own root declares. If inflation yields nothing the stub is
        // hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);

            View controlView = vs.inflate();
            if (controlView == null) {
                vs.setVisibility(View.GONE);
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

        // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, which
        // saves a relayout of the parent on each change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        // Restores the track-info state; a saved trackInfoItem means a fetch was running, which
        // also counts as getting track info for the load below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is put back into the view at once rather than waiting for a
            // service update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation after rotation does not replay
        // the request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;

        // With the manager idle, the playlist's source is chosen here: expandable resources are
        // loaded from the saved file, with the 24-hour limit or with 0 while track info is on
        // screen or being fetched; otherwise the playlist is built directly from the arrays.
        if (!Radio77440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio77440_track_types, R.array.Radio77440_track_files);
            if (playlistExpandable) { // load playlist, if any
                needRefreshAction = true;
                long acceptableAge = ((!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_FILE_MAX_AGE_MILLISECS : 0l);
                loadPlaylist(acceptableAge);
            } else { // cannot expand from this class's supplied resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio77440/radio_playlist_406541_432666_77440";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio77440_track_files,
                        R.array.Radio77440_track_titles,
                        R.array.Radio77440_track_descriptions,
                        R.array.Radio77440_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // The directly built playlist is shown at once; no manager broadcast follows for
                // it.
                this.playlist = trackExpander.build();
                refreshList();
            }

        } else {
            // The manager is already loading or expanding, so no new request is sent; its result
            // arrives through the receiver registered in onStart. On a fresh launch the expandable
            // flags are recomputed, and an expansion in progress brings the refresh indicator
            // back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio77440_track_types, R.array.Radio77440_track_files);
            }
            if (Radio77440_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme colours until onToolbarSwatchReady supplies palette colours.
        applyToolbarTheme(-1);
    }

    private int lastRotation = -1;

    /**
     * A preferences file named after AudioActivity holding REPEAT_MODE and PLAYLIST_MODE; unlike
     * getPreferences, whose file is private to this class, it is looked up by name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zalrabex.music90s.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED triggers a fresh expansion, SAVED a reload of the file
     * within 24 hours; any other status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_FILE_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what recreation needs: the in-flight item (so onCreate sees a fetch in progress), the
     * dialog fields, the live scroll offset read from the dialog's ScrollView while it shows, the
     * refresh flags, the expandable flag and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEEDS_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * One listener handles OK and Cancel by switching on the button id; back-press or an outside
     * tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage step of setting a ringtone. With WRITE_EXTERNAL_STORAGE granted it calls setRingtone
     * at once with the matching RingtoneManager type and clears the pending state. Otherwise it
     * asks for the permission, first explaining why when the system says a rationale is due, and
     * uses the request type as the request code so onRequestPermissionsResult can resume.
     */
    private void requestStoragePermission(int type, int pos) {
        pendingType = type;
        pendingItemId = pos;

        if  (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio77440.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case REQUEST_RINGTONE:
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown type sets nothing, but the pending state is still cleared below.
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * On API 23+ when the app cannot write system settings: after confirmation it opens the system
     * write-settings page for this package, and onActivityResult resumes with
     * REQUEST_WRITE_SETTINGS. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(int type, int pos) {
        pendingType = type;
        pendingItemId = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zalrabex.music90s.radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Maps the request code to the ringtone type and applies it to pendingItemId only if the first
     * result is a grant; an empty result array, as for an interrupted request, does nothing. Other
     * codes go to the base class, and the pending state is cleared afterwards in each case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while one is pending, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when missing, matching the unregistration
        // in onStop, so repeated starts do not register duplicates.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalrabex.music90s.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from a service bound in an earlier start; a fresh bind refreshes
        // them in onServiceConnected instead.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirror of onStart. The playlist is saved unless the manager is already saving or
        // expanding, the cache pass is cancelled, the service unbound and all three receivers
        // removed.
        if (playlistExpandable && !Radio77440_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forgotten views are looked up afresh on the next use, and the refresh indicator is
        // collapsed because the menu will be rebuilt.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that does not match this screen's one but isSameAs the
        // new one, the service's current track is carried over: its index is kept if the item
        // there is still the current one, otherwise the item is found in the new list by identity,
        // then by URI. If the service's playlist is unrelated, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // The current item is not at the current index, so look it up.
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

                    // An index that is not valid in the new list, including -1, is not applied,
                    // leaving the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // keep the state, though
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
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

    /**
     * Turns the service's local broadcasts into UI updates. STATE_CHANGED sets the buttons, time
     * label and blinker and ends by redrawing the rows; POSITION_CHANGED moves the time label and,
     * if known, the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message in
     * the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore updates unless this activity's playlist is the one being played
            if (!isPlaybackActive()) return;

            if ("com.zalrabex.music90s.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalrabex.music90s.radio.extra.STATE");
                intent.getIntExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name, so the
                // sender must always include a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button before sound starts, stops the blinker with
                    // the label left visible, and resets the bar and time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update play button to pause
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts blinking the time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped looks the seek bar up if needed, zeros the bar and time, shows Play,
                    // stops the blinker, and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                } else {
                    int time = intent.getIntExtra("com.zalrabex.music90s.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(time));
                }
            } else if ("com.zalrabex.music90s.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zalrabex.music90s.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text arriving after the
                // service has stopped blanks the title, except when the title already reads
                // no_track, in which case the new text is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.zalrabex.music90s.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zalrabex.music90s.radio.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing for now.
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the new playlist but keep the
     * repeat and shuffle modes of the old one, sync it into the service and redraw; NOT_LOADED
     * falls back to expanding from resources; an ERROR_EXPANDING status hides the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean samePlaylist;

            if ("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the old one, so the service is switched to the new list right after the
                // sync.
                samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio77440_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving straight after loading writes the list back with the modes just
                    // applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();

                    // Blink the time while paused
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.repeatModeOf(playlist);
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio77440_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator is hidden even when no expanded playlist came back.
                hideRefreshMenu();
            } else if ("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalrabex.music90s.radio.Radio77440.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalrabex.music90s.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Group ids for row menu entries; onContextItemSelected switches on them while the item id
     * carries the row position.
     */
    private static final int RINGTONE_ITEM_MENU = 1;
    private static final int NOTIFICATION_ITEM_MENU = 2;
    private static final int ALARM_ITEM_MENU = 3;
    private static final int SHARE_ITEM_MENU = 4;
    static final int TRACK_INFO_ITEM_MENU = 6;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Share is pinned to the action bar with its icon when enabled and removed otherwise. The
     * refresh item is kept only while needRefreshAction is set, and if a refresh began before the
     * menu existed, startProgressWhenReady makes showRefreshMenu expand it now; without a refresh
     * action the reference is dropped so show and hide do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.share) {
            processed = true;

            String message = "";
            String streamTitle;

            if (audioService != null && audioService.isActive()) {
                streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, streamTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    streamTitle = audioItem.uri;
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += streamTitle;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }
            }

            if (message.length() == 0) {
                String stationName = StationNames.getName(this, stationId);
                message = getString(R.string.listening_to, stationName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll state, then re-expands the playlist from resources with the
            // indicator showing.
            savePlaylistState();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio77440.this, audioService.getClass());
                startService(intent);
            }
            processed = true;
        }

        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position set when the menu was built and the group id the action; -1
     * goes to the base class. Ringtone-style actions first ensure write-settings access on API 23+
     * and then storage permission, carrying type and position through pendingType and
     * pendingItemId. Handled groups return true, unknown ones go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            AudioItem audioItem;

            int position = id;
            AudioItem itemToStream;

            switch (item.getGroupId()) {
                case RINGTONE_ITEM_MENU: // 1
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }

                    break;
                case NOTIFICATION_ITEM_MENU: // 2
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }

                    break;
                case ALARM_ITEM_MENU: // 3
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }

                    break;
                case SHARE_ITEM_MENU: // 4
                    if (shareEnabled) {
                        // An empty description falls back to listening_to with the station name; a
                        // missing item or playlist shows an error toast and no share sheet.
                        String message = "";
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                message = describeItem(shareItem);
                                if (message.length() == 0) {
                                    String stationName = StationNames.getName(this, stationId);
                                    message = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Radio77440.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(Radio77440.this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case TRACK_INFO_ITEM_MENU: // 6
                    // Storing the item and opening the wait dialog starts the fetch, because
                    // onPrepareDialog for WAIT_DIALOG_ID launches the task.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(WAIT_DIALOG_ID);
                        }
                    }

                    break;
                case 11: // Download, then play
                    // Builds a play intent for this row carrying the playlist id, the manager's
                    // action prefix, the title and a pending intent that reloads the playlist
                    // file, then wraps it in a PendingIntent given to the cache download with
                    // autoplay set. Each PendingIntent gets a fresh IdGenerator request code, so
                    // it is not merged with an earlier one.
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream()) {
                            int pendingId = IdGenerator.nextId();
                            Playlist thisPlaylist = playlist;
                            String title = itemToDownload.title;

                            Intent intent = new Intent("com.zalrabex.music90s.radio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.TRACK_INDEX", position);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYER_TYPE", 3);

                            if (thisPlaylist != null) {
                                intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_ID", thisPlaylist.id);
                            }

                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio77440_PlaylistManager.getActionPrefix());
                            if (title != null && (!title.isEmpty())) {
                                intent.putExtra("com.zalrabex.music90s.radio.extra.TITLE", title);
                            }

                            Intent list = Radio77440_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.zalrabex.music90s.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), list, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, pendingId, intent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service connected the download is requested
                                // directly; otherwise a DOWNLOAD intent starts the service with
                                // the same URI, autoplay flag and pending intent.
                                if (cacheService != null) {
                                    String uri = itemToDownload.uri;
                                    cacheService.download(uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", itemToDownload.uri);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                case 12: // Download
                    // Queues a downloadable, non-live item, directly when the cache service is
                    // connected or through a DOWNLOAD intent that starts it.
                    if (playlist != null) {
                        itemToStream = playlist.getItem(position);
                        if (itemToStream != null && itemToStream.isDownloadable() && !itemToStream.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String uri = itemToStream.uri;
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", uri);
                                intent.putExtra("com.zalrabex.music90s.radio.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                String uri = itemToStream.uri;
                                cacheService.downloadFile(uri);
                            }
                        }
                    }

                    break;
                case 13: // Cancel download
                    // Cancelling needs the connected cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        itemToStream = playlist.getItem(position);
                        if (itemToStream != null) {
                            String uri = itemToStream.uri;
                            cacheService.cancelDownload(uri);
                        }
                    }

                    break;
                case 14: // Play
                case 15:
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when this row is the current item of this playlist
                    // in the service, so long-pressing another row cannot pause what is playing.
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Radio77440.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Radio77440.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 18: // Reset cached item
                    // Stops playback if this row is the one playing, then sets its cached size to
                    // 0 when the cache service is connected; the rows are redrawn if anything
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) { // is current item
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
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
                case 19: // Delete cached item
                    // Deletes the cached file directly through a connected cache service, or
                    // through a DELETE intent that starts it.
                    if (playlist != null) {
                        itemToStream = playlist.getItem(position);
                        if (itemToStream != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.zalrabex.music90s.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                String uri = itemToStream.uri;
                                intent.putExtra("com.zalrabex.music90s.radio.extra.FROM_URI", uri);
                                startService(intent);
                            } else {
                                String uri = itemToStream.uri;
                                cacheService.deleteCachedFile(uri);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return (true);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title, or
     * track_has_no_title, and shows artist, album, year, stream and description each with its
     * heading and divider only when non-empty, hiding all three otherwise. For the wait dialog it
     * starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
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

                        // The scroll offset is restored in a posted runnable because the
                        // ScrollView has not been laid out yet while the dialog is being prepared.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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

        } else if (id == WAIT_DIALOG_ID) {
            // Live streams are fetched only for a URI that hasNewHtml accepts, otherwise empty
            // information is shown at once. Asset items read metadata from an AssetFileDescriptor
            // and other items are fetched by URI, with the task recorded so cancel and onDestroy
            // can stop it.
            if (trackInfoItem != null) {
                final AudioItem audioItem = trackInfoItem;

                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) { // exclude results of countless taps for same index
                        trackInfoItem = audioItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio77440$15(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    if (audioItem.isAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(new Radio77440$16(this, audioItem));
                        trackInfoTask = assetTask;
                        String uri;
                        try {
                            String filename = audioItem.uri;

                            String folderName = playlist != null ? playlist.folder : null;
                            // A folder of Radio and a file a.mp3 give Radio/a.mp3; a null or empty
                            // folder uses the file name alone.
                            uri = (folderName == null || "".equals(folderName)) ? filename : (folderName + "/" + filename);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the in-flight task and item are
                            // cleared and a runnable for the item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio77440$17(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask httpTask = new StreamInfoTask(new Radio77440$16(this, audioItem));
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to fetch, a runnable is posted to the handler instead.
                if (handler != null) {
                    handler.post(new Radio77440$18(this));
                }
            }
        }
    }

    /**
     * Each managed dialog is created once. The info dialog inflates audio_track_info and keeps the
     * view for filling; OK and cancel both clear showingTrackInfo so it is not shown again after
     * recreation. The wait dialog is an indeterminate spinner whose cancel aborts the running
     * fetch and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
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

            case WAIT_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(WAIT_DIALOG_ID);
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
     * Final step of the ringtone chain: with external storage mounted, a playlist and a valid
     * item, it sends the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Live streams are refused, and so is a ringtone (but not a notification
     * or alarm sound) on a device without telephony; each refusal shows a toast naming the sound
     * type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else item = null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalrabex.music90s.radio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight track-info fetch and drops the item and service references before
        // the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
}
